package ixnotia.sa.parser;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.StringValue;
import ixnotia.sa.dsearch.Value;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Universal SortItem item that extends DocItem , but instead of having individual fields it has a hashtable of all the values
*
* @see GenericItem
*/

public class SortItem extends DocItem
{
	public Hashtable valueHash;   //hash mapping columnName to Value (which can be various types)
	private boolean completeDeDupe = true;  //if true, we'll compare against all fields when trying to de-dupe

	public SortItem(String url, String title, String srcID, Hashtable values)
	{
	super(url , title , "" , "" , "" , "" , srcID);
	this.value = this.hl_title = sanitise(title);  //the databasetext we will index on is the title field.
	this.valueHash = values;
	if (srcID != null)
	    {
	    SearchEngine se = SearchEngine.getSource(srcID);
	    if (se != null)
		valueHash.put("Source" , new StringValue("[" + se.getName() + "]"));
	    }
	}

	public void setCompleteDeDupe(boolean value)  //sets de-dupe level
	{
		completeDeDupe = value;
	}
	
	public boolean getCompleteDeDupe() //gets de-dupe level
	{
		return completeDeDupe;
	}

	private static boolean colorStrip = false;
	public static synchronized void flipColor() { colorStrip = !colorStrip; }
	public static synchronized boolean getColorStrip() { return colorStrip; }
	public static synchronized boolean getColorStripAndFlip()
	{
	  colorStrip = !colorStrip;
	  if (colorStrip) return false;
	  return true;
	}

	//html represenation 
	public String toHTML(HTTPRequest req) 
	{
	try {
	    StringBuffer sb = new StringBuffer();

	    //get the category so we know how to display the values
	    String catID = req.getCategoryID();
	    Category cat = Category.getCat(catID,true);
	    
	    boolean colorStrip = getColorStripAndFlip();
	    if (colorStrip)
		sb.append("<tr bgcolor=\"#eeeeee\">");
	    else
		sb.append("<tr>");

	    sb.append("<td align=left valign=center width=61>");
	    String checked = "select.gif";
	    String docId = scriptName(req.getParameter("__doc_id__"));
	    sb.append("<SCRIPT LANGUAGE=\"JavaScript\">\r\n<!--\r\nvar " + docId + "URL = '" + scriptString(String.valueOf(key)) + "';\r\n//-->\r\n</SCRIPT>");
	    sb.append("<img src=\"/images/dot_clear.gif\" width=10 height=1><a href=\"javascript:checkItem(document." + docId + " , document." + docId + ".src.match(/select.gif$/) , " + docId + "URL);\"><img src=\"images/" + ((getStatus(STATUS_SELECTED)) ? "selected.gif" : checked) + "\" name='" + docId + "' border=0 width=51 height=15></a>");

	    sb.append("</td>");
	    sb.append("<td>");
	    if (getStatus(STATUS_VIEWED))
	    sb.append("<img src=\"/images/checkmark.gif\" width=14 height=16 alt=\"Checked because you've viewed this result\" border=0>");
	    
	    sb.append("<a href=\"/View?pg=" + WebUtil.escape(key) + "&ht=" + WebUtil.escape(String.valueOf(req.getParameter("sname"))) + "\"><font size=\"2\" face=\"Ms Sans Serif, Arial, Helvetica\"><b>" + ((hl_title == null) ? "No title" : hl_title) + "</font></a></b>\r\n");
	    
	    String[] colNames = cat.getColNames();
	    String colName;
	    Value val;
	    
	    if (colNames != null && colNames.length > 0)
		{
		for (int i=0 ; i<colNames.length ; i++)
		    {
		    colName = colNames[i];
		    if ((val = (Value)valueHash.get(colName)) != null)
			{
			// column property bits select the cell alignment
			if ((cat.getColProperty(colNames[i]) & Category.COLUMN_ALIGN_LEFT) == Category.COLUMN_ALIGN_LEFT)
			    sb.append("<td align=left>");
			else if ((cat.getColProperty(colNames[i]) & Category.COLUMN_ALIGN_RIGHT) == Category.COLUMN_ALIGN_RIGHT)
			    sb.append("<td align=right>");
			else if ((cat.getColProperty(colNames[i]) & Category.COLUMN_ALIGN_CENTER) == Category.COLUMN_ALIGN_CENTER)
			    sb.append("<td align=center>");
			else
			    sb.append("<td>");
			sb.append("<font face=\"Arial, Helvetica\" size=\"2\">" + val.toString() + "</font></td>");
			}
		    else sb.append("<td align=center>&nbsp;-&nbsp;</td>");
		    }
		}
	    
	    sb.append("</td>");
	    
	    sb.append("</tr>");
	    
	    return new String(sb);
	} catch (Exception e)
	    {
	    Log.error_log.println("SortItem::toHTML exception " + e.getMessage());
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	    }
	    return "";
	}
	
	//keeps only the characters allowed in a script identifier
	private static String scriptName(String name)
	{
		if (name == null) return "null";
		StringBuffer sb = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '$')
				sb.append(c);
		}
		return sb.toString();
	}

	//escapes text for use inside a quoted script string
	private static String scriptString(String text)
	{
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20)
			{
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++)
					sb.append('0');
				sb.append(hex);
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public Object clone()
	{
		SortItem si = new SortItem(this.key, this.value, null, (Hashtable) valueHash.clone());
		si.rank = this.rank;
		si.sources = (Vector) this.sources.clone();
		si.hl_title = this.hl_title;
		si.setCompleteDeDupe(this.getCompleteDeDupe());
		si.no_highlights = this.no_highlights;
		return si;
	}

	public void merge(Item item)
	{
		if (item == null) return;
		if (equals(item))
		{
			Log.trace_log.println(Log.LOG_LEVEL_ALL, "Merge doc item: old item: "+this + " with another item: "+item);
			SortItem another_doc_item = (SortItem) item;
			Vector another_item_srcs = another_doc_item.sources;
			int size = another_item_srcs.size();
			for (int i=0;i<size;i++)
			{
				Object src = another_item_srcs.elementAt(i); //this is the key (sourceid(docid))
				if (!sources.contains(src))
				{
					sources.addElement(src);
					rank += another_doc_item.rank;
				}
			}
			//now fix it up -- update the "Source" value in the hashtable
			StringBuffer sb = new StringBuffer();
			int topN = 3;
			int act_topN = Math.min(topN, sources.size());
			SearchEngine se;
			sb.append("[");
			for (int i=0;i<act_topN;i++)
			{
			    se = SearchEngine.getSource(sources.elementAt(i));
			    if (i != 0)
			    {
				sb.append(",");
				sb.append("&nbsp;");
			    }
			    if (se != null)
				sb.append(WebUtil.htmlEscape(se.getName()));
			    else sb.append(WebUtil.htmlEscape((String)sources.elementAt(i)));
			}
			sb.append("]");
			StringValue val = new StringValue(sb.toString());
			valueHash.put("Source",val);
			Log.trace_log.println(Log.LOG_LEVEL_ALL, "After merge doc item: "+this);
		}
		else return;  //nothing to merge
	}

	  /**
	   * Asumptions: We assume that the following combinations are enough to consider dedupe two sortItems
	   * otherwise somebody has to modify either this code or the command to force us to check more fields
	   * When in doubt, we will not de-dupe two items (so the command to console will probably be to set
	   * dedupe=0 (which forces us to compare two items by only their URL) 
	   */
	public boolean equals(Object o)
	{
		if (o == null) return false;

		if (o instanceof SortItem)
		{
			SortItem di = (SortItem) o;
			boolean b = ((String)getKey()).equalsIgnoreCase((String)di.getKey());
			if (b == false && completeDeDupe)  //not equal, and we're being asked to check all fields (requires more attention -- when in doubt don't dedupe
				{
				if (value != null && value.equals(di.value))  //equal databasetexts
					b = true;  //not equal, but databasetext are the same (since we have no other fields to check, we'll claim they're equal)
				else if (value == null && di.value == null)
					b = true;  //resort to checking rest of columns
				else
					return false;

				//now go on to compare and values of each column
				if (valueHash.size() > 0)
				    {
					String[] colHeads = new String[valueHash.size()];
					int i=0;

					Enumeration e = valueHash.keys();
					while (e.hasMoreElements())
						colHeads[i++] = (String) e.nextElement();

					Value val1,val2;
					for (i=0 ; b && i<colHeads.length ; i++)
					{
						if ((val1 = (Value)valueHash.get(colHeads[i])) != null && (val2 = (Value)di.valueHash.get(colHeads[i])) != null) //if they both have it but values are different, then false
							b = val1.equals(val2);
					}
				    }
				}
			return b;
		} else
		return false;
	}

	//overloaded toString
	public String toString()
	    {
	    StringBuffer sb = new StringBuffer();
	    sb.append("Hit\r\nTitle\t: [" + value + "]\r\n");
	    sb.append("URL\t" + ": [" + key + "]");
	    return new String(sb);
	    }

	public int compare(Item item2compare, String columnHead)  //return negative if item is lesser in the column, 0 if equal, positive if item is greater
	{
		if (columnHead == null || columnHead.length() == 0) return WebConstants.COMPARE_FAIL;

		if (item2compare instanceof SortItem)
		{
			SortItem di = (SortItem) item2compare;
			Object val1=null,val2=null;
			if (columnHead.equals("_title"))
			{
				int result = (value.toLowerCase()).compareTo((di.value.toLowerCase())); //compare databasetext
				if (result < 0) return -1;
				else if (result > 0) return 1;
				return 0;
			}
			else if (columnHead.equals("_rel"))
			{
				if (item2compare.getRank() < this.getRank()) return -1;
				else if (item2compare.getRank() > this.getRank()) return 1;
				return 0;
			}
			else
			{
			    val1 = valueHash.get(columnHead);  //look up value of that column for both items
			    val2 = di.valueHash.get(columnHead);
		    
			    if (val1 == null && val2 == null) return 0;
			    if (val2 == null) return -1; //so items with no values go to the bottom
			    if (val1 == null) return 1;
			}

			if (val1 instanceof Value && val2 instanceof Value)
			{
			    return ((Value)val1).compare((Value)val2);
			}
			else return WebConstants.COMPARE_FAIL;
		}
		return WebConstants.COMPARE_FAIL;
	}
}
