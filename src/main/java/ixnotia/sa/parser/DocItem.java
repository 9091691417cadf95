package ixnotia.sa.parser;

import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.HTMLHighlighter;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;

import java.util.Vector;

/**
 *
 * DocItem corresponds to each hitlist summary item shown in the
 * UI. DocItem represents a doc document item with title,
 * description, key, source, etc.
 *
 */
public class DocItem extends GenericItem {
    
    // descrption of the doc item
    private String summary;
    
    // internal/source scores of the doc item
    private Vector score = new Vector();   
    
    // size of the page
    private Vector size = new Vector();    
    
    // short date format
    private String date;            
    
    // value that controls the length of the URL display
    final int LEN_URL_DISPLAY = 60; 

    // highlighted title and description
    protected String hl_summary;
    protected String hl_title; 

    // highlight counts used to manipulate the rank value
    protected int no_highlights; 
    
    // manipulate the rank value; used to boost docs with high highlighted counts
    protected int BASE_SCORE = 1000000;
    
    /**
     * Creates a doc item with its url, title, summary, score, size,
     * date and source.
     */
    public DocItem(String url, String title, String summary, String score,
		   String size, String date, String src) {
	// Call the super's constructor so as to cache all the common
        // item instance methods here.
        super("hit", url, title, src);
        hl_title = sanitise(title);
        this.value = this.hl_title;
        hl_summary = sanitise(summary);
        this.summary = hl_summary;
	// Append the score and size for the first source of this doc
	// item. Additional scores and sizes will be appended later on
	// in the merge() method.
	this.score.addElement(score);
	this.size.addElement(size);
        this.date = date;
    }

    private int requestMethod = WebConstants.HTTP_GET;
    public void setRequestMethod(int method) {requestMethod = method;}
    private String requestData = "";
    public void setRequestData(String data) {requestData = data;}
    public int getRequestMethod(){return requestMethod;}
    public String getRequestData(){return requestData;}
    
    /**
     * Returns a cloned object of this DocItem.  The clone has the
     * same contents so modifying it will not affect this DocItem.
     */
    public Object clone() {
        DocItem clone = new DocItem( this.key, this.value,
				     this.summary, null, null, this.date, null);
	clone.rank = this.rank;
	// Clone(Shallow copy) all scores, size, and sources as well.  
	// Doing shallow clone here does not prevent another copy of DocItem
	// to access all cloned data. As all the data are well-defined
	// upon construction of the instance and either append-only or
	// constant after that.
	clone.sources = (Vector) this.sources.clone();
	clone.score = (Vector) this.score.clone();
	clone.size = (Vector) this.size.clone();
        clone.hl_title = this.hl_title;
        clone.hl_summary = this.hl_summary;
        clone.no_highlights = this.no_highlights;

        return clone;
    }

    /**
     * Merges in the data from another GenericItem.  For example, if
     * the other has new sources they will be added to the sources
     * associated with this object.
     */
    public void merge(Item another) {
	if (another == null) return;
	// Only perform merges if they pass the test for equality
	if (this.equals(another)) {
	    Log.trace_log.println(Log.LOG_LEVEL_ALL, "Merge doc item: old item: " 
		+ this + " with another item: " + another);
	    // Compare sources in this object with the new states contained
	    // in "another" object.        
            DocItem docItem    = (DocItem) another; // cast it	
	    Vector oth_sources = docItem.sources;
	    int n = oth_sources.size();
	    for (int s = 0; s < n; s++) {
		Object src = oth_sources.elementAt(s);
		// If this does not have the source, append it.
		if (!sources.contains(src)){
		    sources.addElement(src);
		    // Adjust the rank and sum up the metrics
		    rank += docItem.rank;
		    score.addElement( docItem.score.elementAt(s) );
		    size.addElement( docItem.size.elementAt(s) );
		}
	    }	    
	    Log.trace_log.println(Log.LOG_LEVEL_ALL, "After merge doc item: " 
		+ this);
	} else {
		return;
	}
    }
    
    /**
     * Sanitises the text fields if they are too long. It adds the
     * ellipsis(...) at the end.
     */
    public String sanitise(String field) {
        if (field==null) 
            return field;

        boolean sep = false;
        int cnt=0;
        StringBuffer buf=new StringBuffer();
        for (int i=0; i < field.length(); i++) {
            buf.append(field.charAt(i));
            if (field.charAt(i) == ' ') {
                cnt =0;
            } else {
                cnt ++;
            }
            if (field.charAt(i) == '<' )
	        sep = true;
            else if (field.charAt(i) == '>') {
		sep=false;
                // Reset the counter after we see closing tag
                cnt=0;
            }
            if (cnt>50 && !sep) {
                buf.append("...");
                return buf.toString();
            }    
        }
        return buf.toString();
    }

    /**
     * Returns a highlighted version of this object given a search
     * term.  The search term is highlighted via HTML tags on the
     * Item.
     */
    public void highlight(String query, UserProfile usr_profile) {
        HTMLHighlighter hl = new HTMLHighlighter(usr_profile);
        if (value!=null) {
            hl_title = hl.highlightString(value, query);
            no_highlights += hl.getTotalMatch();
        }
        if (summary!=null) {
            hl_summary = hl.highlightString(summary, query);
            no_highlights += hl.getTotalMatch();
        }
    }

    /**
     * DocItem contains title, url, abstract, size, date etc.  These
     * attributes have to be enclosed within the HTML block tags.
     */
    public String toHTML(HTTPRequest http_req) {
        try {
            StringBuffer buf = new StringBuffer();
            UserProfile profile = http_req.getUserStatus().getUserProfile();
            
	    // Wrap the document, title, url and date in table with block width.
	    buf.append("<table cellspacing=0 cellpadding=0 border=0 width=\"100%\"><tr>");
	    buf.append("<td align=right valign=top>");

            String did = identifierChars(http_req.getParameter("__doc_id__"));
            buf.append("<SCRIPT LANGUAGE=\"JavaScript\">\r\n");
            buf.append("<!--\r\n");
            buf.append("var " + did + "URL = '" + jsStringChars(key) + "';\r\n");
            buf.append("//-->\r\n");
            buf.append("</SCRIPT>");

            buf.append("<img src=\"/images/dot_clear.gif\" width=10 height=1>");
            buf.append("<a href=\"javascript:checkItem(document." + did + " , "
                       + "document." + did +".src.match(/select.gif$/) , "
                       + did + "URL);\">");
            buf.append("<img src=\"images/" + 
		       ( getStatus(STATUS_SELECTED) ? "selected.gif" : "select.gif" ) 
		       + "\" name='" + did + "' border=0 width=51 height=15></a>");
            
	    buf.append("</td><td><img src=\"/images/dot_clear.gif\" width=5 height=1></td>");

	    buf.append("<td width=\"100%\">"); //hot column

            if (getStatus(STATUS_VIEWED))
	         buf.append("<img src=\"/images/checkmark.gif\" width=14 height=16 alt=\"Checked because you've viewed this result\" border=0>");

            buf.append("<a href=\"/View?pg=" + WebUtil.escape(key) +
                        "&ht="+WebUtil.escape(String.valueOf(http_req.getParameter("sname")))+"\"><font size=\"2\" face=\"Ms Sans Serif, Arial, Helvetica\"><b>" +
                       (hl_title==null? "No title" : hl_title) +
		       "</font></a></b>\r\n");

	    int lim_source = 3; // limit the number of sources to display
            int nsource = Math.min(lim_source, sources.size());
	    buf.append("<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">"
		+ "&nbsp;&nbsp;&nbsp;&nbsp;[");
	    for (int i = 0; i < nsource; i++) {
		SearchEngine source = 
		    SearchEngine.getSource(sources.elementAt(i));
		if (i != 0) buf.append(",");
		buf.append("&nbsp;");
		if (source != null) {
		    buf.append( WebUtil.htmlEscape(source.getName()) );
		} else {
		    buf.append( WebUtil.htmlEscape((String) sources.elementAt(i)) );
		}
                if (profile.getShowScore() && score.elementAt(i)!=null) {
                    buf.append( " <b>" + score.elementAt(i) + "</b>");
                }
            }
            buf.append("]</font><br>");
	    
	    if (http_req.showSummary()) {
	        if (hl_summary != null) {
		    buf.append("<font size=\"2\" face=\"Ms Sans Serif, Arial, Helvetica\">"
                               + hl_summary + "</font><br>");
                } else {
		    buf.append("<font  size=\"2\" face=\"Ms Sans Serif, Arial, Helvetica\">No summary.</font><br>");
                }

	        buf.append("<font size=\"1\" face=\"Arial, Helvetica\">");
		buf.append(WebUtil.htmlEscape(WebUtil.truncate(key,LEN_URL_DISPLAY)) +"&nbsp; ");
		for (int i = 0; i < sources.size(); i++) {
		    String tmpsize =(String) size.elementAt(i);
		    if (tmpsize != null) {
		        buf.append(" - &nbsp;Size "  + tmpsize + " ");
			break;
		    }
		}
                if (date != null) {
		    buf.append(" - &nbsp;" + date + " ");
                }
	        buf.append("</font>\r\n");
	    }
	    buf.append("</td>");
	    buf.append("</tr></table>");

	    if (http_req.showSummary()) {
		buf.append("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=100%>");
		buf.append("<tr><td height=8><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>");
		buf.append("</tr></table>");
	    }  
            
            // convert the buffer to string 
            return new String(buf);
      
        } catch (Exception e) {
            // write to error log
            Log.error_log.println(
	      "DocItem::toHTML exception " + e.getMessage());
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	    return "";
        }
    }

    public int getRank() {
       return rank + no_highlights * BASE_SCORE;
    }  

    /**
     * Keeps only the characters of a script identifier.
     */
    private static String identifierChars(String s) {
        if (s == null) return "null";
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '$')
                buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Encodes text for use inside a quoted script string.
     */
    private static String jsStringChars(String s) {
        if (s == null) return "null";
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c > 0x7e || c == '\\' || c == '\'' || c == '"'
                || c == '<' || c == '>' || c == '&' || c == '/') {
                String hex = Integer.toHexString(c);
                buf.append("\\u");
                for (int p = hex.length(); p < 4; p++) buf.append('0');
                buf.append(hex);
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }
    

    /**
     * Returns a string representation of this object that can be used
     * for debugging purposes.
     */
    public String toString() {
      return "Hit\r\n" +
             "Title\t" + ": [" + value + "]\r\n" +
             "Summary\t" + ": [" + summary + "]\r\n" +
	     "URL\t" + ": [" + key + "]";
    }

    /**
     * Compares 2 Item objects to see if their Key fields are equal.
     */
    public boolean equals(Object obj) {
        if (obj == null) 
	    return false;
	// Only if the classes match may this object even be equal.
	boolean eq = false;
	if (obj instanceof DocItem) {
	    DocItem another = (DocItem) obj;
	    // First try to equate items using the URL.
	    eq = WebUtil.isSameURL( (String) this.getKey(), 
				    (String) another.getKey() );
	    // If nothing matched, now try to equate the items using the title and summary.
	    if (!eq) {
		// A null title is equivalent to another null title.
		boolean has_title = 
		     value != null && value.equals( another.value)
		     ||
		     value == null && another.value == null;
		// A null summary is equivalent to another null summary.
		boolean has_summary = 
		     summary != null && summary.equals( another.summary )
		     ||
		     summary == null && another.summary == null;
		// If title and summary matched, just treat the two items as equal.
		eq = has_title && has_summary;
	    }
	} 
	return eq;
    }
}
