/*
 * Shows and saves the options of one category: which search sources or collections are picked, a
 * few display flags and the recent-query size. service picks the target by path. Admin paths edit
 * the category's own profile through the default user profile and save the category. Other paths
 * edit the caller's copy of the profile and save their user profile. Saving runs changeOptions and
 * then redirects back to the options page, while viewing runs sendOptionsPage, which fills a label
 * array for the template. /UpdateNow starts a category refresh.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.ChannelUpdateThread;
import ixnotia.sa.dsearch.DSProfile;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.Profile;
import ixnotia.sa.dsearch.SLProfile;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  ChannelOptionsHandler class is used to update the user profile with 
 parameters selected on the category options page.
*/

public class ChannelOptionsHandler implements RequestHandler, WebConstants {

    /**
     * Never assigned, so it stays 0, the index of "$EXP_CATEGORY" in the exports array of
     * sendOptionsPage.
     */
    private static int LABEL_CATEGORY; // Export label for <SELECT> OPTIONS for
				      // categories to choose from

    public ChannelOptionsHandler() {
    }

    public void service(HTTPRequest req, HTTPResponse res)
	throws IOException {

	res.setExpires(ALWAYS_EXPIRE); // one day ago
	String page = req.getPath();
	// An explicit catid parameter wins over the category the request is already in.
	String catid = req.getUnEscapedParameter("catid");

	if(catid == null)
	    catid = req.getCategoryID();
	
	Category cat = Category.getCat(catid, true);
	UserProfile user_profile = null;
	Profile prof = null;

	// Admin pages edit the category's own profile and save it with cat.save. User pages edit the
	// user's profile for this category and save it with user_profile.update.
	if(page.indexOf("/admin/") != -1) {
	    user_profile = WebContext.defaultUserProfile;
	    prof = cat.getProfile();  
	}
	else {
	    user_profile = req.getUserStatus().getUserProfile();
	    prof = user_profile.getProfile(catid);
	}
	
	// Options are changed before the redirect is sent and saved after it. "ok" adds closeme=1 so
	// the page that is sent back knows to close its window; "apply" stays open.
	if(page.equals("/admin/DoCategoryOptions")) {   
	    changeOptions(req, prof);
	    if(req.getParameter("ok") != null)  
		res.sendRedirect("/admin/CategoryOptions?update=1&closeme=1&catid="+catid);   
	    else  
		res.sendRedirect("/admin/CategoryOptions?update=1&catid="+catid);   
	    cat.save(true);
	}
	else if(page.equals("/DoCategoryOptions")) {
	    changeOptions(req, prof);
	    if(req.getParameter("ok") != null)  
		res.sendRedirect("/CategoryOptions?update=1&closeme=1&catid="+catid);
	    else    
		res.sendRedirect("/CategoryOptions?update=1&catid="+catid); 
	    user_profile.update();
	}	
	else if(page.equals("/admin/CategoryOptions")) {
	    // A view of the admin options page also writes an ADMIN entry to the event log.
	    sendOptionsPage("admin_op_config.htm",prof, req, res, user_profile, true);
	    Log.event_log.println(user_profile.getUserId()+", "+"ADMIN"+", "+"Sources");
	}
	else if(page.equals("/UpdateNow")) {
	    Vector v = new Vector();
	    v.addElement(catid);
	    String owner = cat.getCreator();
	    Log.channel_log.println("Update category from "+owner+" "+v);
	    // The one-element vector holds only this category, and the update runs under the category
	    // creator's name.
	    Thread updateThread = new ChannelUpdateThread(owner, v, true);
	    try {
		// Waits at most one second for the update thread, so the redirect is not held up by a long
		// refresh.
		updateThread.join(1000);
	    } catch(InterruptedException e) {
		e.printStackTrace();
	    }
	    String rd = req.getUnEscapedParameter("rd");
	    // A missing rd, or one that fails isLocalPath, falls back to this category's options page.
	    if(rd == null || !isLocalPath(rd))
		res.sendRedirect("/CategoryOptions?catid="+catid); 
	    else
		res.sendRedirect(rd);
	}
	else {
	    // Any other path, such as /CategoryOptions, shows the user options page.
	    sendOptionsPage("usr_op_config_tmpl.htm", prof, req, res, user_profile, false);
	    Log.event_log.println(user_profile.getUserId()+", "+"PREFS"+", "+"Sources");
	}

    }  

    private static boolean isLocalPath(String path) {
	if(path.length() == 0 || path.charAt(0) != '/')
	    return false;
	if(path.length() > 1 && (path.charAt(1) == '/' || path.charAt(1) == '\\'))
	    return false;
	for(int i = 0; i < path.length(); i++) {
	    if(Character.isISOControl(path.charAt(i)))
		return false;
	}
	return true;
    }

    /**
     * Each index selects the slot in labels that replaces the export at the same position in the
     * exports array of sendOptionsPage.
     */
    private static int LABEL_COLLECTION_SELECTION = 1;
    private static int LABEL_DEFAULT_PARAMS = 2;
    private static int LABEL_CUSTOMIZE = 3;
    private static int LABEL_DEFAULT_SELECTION = 4;
    private static int LABEL_CHANNEL_CONFIG = 5;
    private static int LABEL_UPDATE = 6;
    private static int LABEL_CLOSEME = 7;
    private static int LABEL_ID = 8;
    private static int LABEL_ENABLE_RECENT = 9;
    private static int LABEL_SHOW_SOURCES = 10;
    private static int LABEL_UPDATE_NOW = 11;
    private static int LABEL_STATUS = 12;
    private static int LABEL_LAST_QUERY = 13;
    private static int LABEL_HIGHLIGHT = 14;
    private static int LABEL_RECENT_QUERY_SIZE = 15;

    /**
     * Builds one label per export and hands both arrays to the template. The source list comes
     * from the category itself, but checked states come from the given profile. The admin flag
     * decides whether the category selector lists all categories or only the user's subscriptions.
     */
    static void sendOptionsPage(String filename, Profile prof, HTTPRequest req,
				HTTPResponse res, UserProfile user_profile, boolean admin) 
	throws IOException {
	String update, closeme;	
	String[] exports = {"$EXP_CATEGORY",
			    "$EXP_COLLECTION_SELECTION",
			    "$EXP_DEFAULT_PARAMS",
			    "$EXP_CUSTOMIZE",
			    "$EXP_DEFAULT_SELECTION",
			    "$EXP_CHANNEL_CONFIG",
			    "$EXP_UPDATE_OPENER",
			    "$EXP_CLOSEME",
			    "$EXP_ID",
			    "$EXP_ENABLE_RECENT",
			    "$EXP_SHOW_SOURCES",
			    "$EXP_UPDATE_NOW",
			    "$EXP_STATUS",
			    "$EXP_LAST_QUERY", 
			    "$EXP_HIGHLIGHT",
			    "$EXP_RECENT_QUERY_SIZE"};
	String[] labels = new String[exports.length];
	
	String catid = prof.getCatID();
	labels[LABEL_ID] = catid;
	
	update = req.getParameter("update");
	if(update != null)
	    labels[LABEL_UPDATE] = "1";
	else
	    labels[LABEL_UPDATE] = "0";
	closeme = req.getParameter("closeme");
	if(closeme != null)
	    labels[LABEL_CLOSEME] = "1";
	else 
	    labels[LABEL_CLOSEME] = "0";

	GenericProfile gprof = (GenericProfile)prof;
	
	if(admin == true)
	    labels[LABEL_CATEGORY] = EditCategoryHandler.getHTMLCategorySelection(catid);
	else
	    labels[LABEL_CATEGORY] = getHTMLSubscribedChannels(user_profile, catid);

	// The stored flag hides sources, so the box is checked when it is false.
	labels[LABEL_SHOW_SOURCES] = (gprof.getHideSources())? "unchecked":"checked";
	labels[LABEL_LAST_QUERY] = (gprof.getLastQueryFlag())? "checked":"unchecked";
	labels[LABEL_HIGHLIGHT] = (gprof.getHighlightFlag())? "checked":"unchecked";

	Category c=Category.getCat(catid, true);
	// Holds the category's own profile, used as a default. When it is the same object as gprof, no
	// default applies.
	GenericProfile cprof=(GenericProfile)c.getProfile();

	StringBuffer temp_buf=new StringBuffer("");
	String type; 
	StringBuffer options=new StringBuffer(""); 	
	String preferred_source=null;

	// Only a single-choice profile has a preferred source, so options stays empty for the other
	// types.
	if (prof instanceof  SLProfile)     
	    preferred_source=((SLProfile)gprof).getPreferredSource();

	Vector sources=c.getSourceIDs();
	// A single-choice profile gets radio buttons, and every other profile gets check boxes.
	if (gprof instanceof SLProfile)
	    type="radio";
	else
	    type="checkbox";

	for(int j=0;j<sources.size();j++)
	    {
		String ssid=(String)sources.elementAt(j);
		SearchEngine se = SearchEngine.getSource(ssid);
		
		// Ids that do not resolve to a search engine are skipped without output.
		if(se == null)
		    continue;

		String descr = se.getDescription();
		// This source type gets one input per collection rather than one for the whole source.
		if(se.getType() == SearchEngine.TYPE_ULTRASEEK) {
		    temp_buf.append("<tr>" +
				    "<td valign=top>&#160;</td>"
				+ "<td valign=top>"
				+ "<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">"
				+ "<b>"+WebUtil.htmlEscape(se.getName())+"</b>" 
				+ "<br>"
				+ (descr.length() > 0 ? WebUtil.htmlEscape(descr)+"<br>" : "")
				);
		    Item [] arr = se.getCollections();
		    int len = arr.length;
		    for(int k=0; k < len; k++) {
			// The value is "<source id>.<collection key>", so source "s1" with key "news" gives
			// "s1.news". changeOptions matches against the same form.
			String id_key = ssid+".";
			id_key += arr[k].getKey();
			temp_buf.append("<input type="+type+" name=col value="+id_key);

			// Checked if this profile selects the collection. It is also checked if isNewSource
			// reports it new here, this profile is not the category's own, and the category's
			// profile selects it.
			if( (gprof.isSourceSelected(id_key)) 
			    || ( (gprof.isNewSource(id_key))&&
				 (cprof!=gprof) && cprof.isSourceSelected(id_key)) )  
			    {
				temp_buf.append(" checked");
			    }
			else
			    temp_buf.append(" unchecked");
			temp_buf.append("  onClick=\"window.changed=true;\">&#160;");

			if((gprof.isNewSource(id_key))&&(gprof instanceof DSProfile))
			    temp_buf.append("");
			else
			    temp_buf.append("");
			temp_buf.append(WebUtil.htmlEscape((String)arr[k].getValue())+"\r\n<br>");  
			if (preferred_source!=null)
			    {
				options.append("<OPTION value=\""+id_key+"\"");
				if(preferred_source.equals(id_key))
				    options.append(" SELECTED");
				options.append("> "+WebUtil.htmlEscape((String)arr[k].getValue())+"&nbsp;&nbsp;");
			    }
		    }

		    temp_buf.append("</font></td></tr>");
		}
		else { 
		    temp_buf.append("<tr>"
				    +"<td valign=top><input type="+type+" "
				    +" name=col value="+ssid);

		    // This check uses the same rule as for collections, applied to the whole source id.
		    if( gprof instanceof DSProfile)  
			{
			    if((gprof.isSourceSelected(ssid))||((gprof.isNewSource(ssid)&&(cprof!=gprof)&&cprof.isSourceSelected(ssid))))
				{
				    temp_buf.append(" checked");
				}
			    else 
				temp_buf.append(" unchecked");
			}
		    else if( gprof instanceof SLProfile)
			if ((ssid.equals(preferred_source))||((preferred_source.length()==0)&&(j==0)))
			    temp_buf.append(" checked");
		
		    temp_buf.append("   onClick=\"window.changed=true;\">&#160;</td>"
				    +"<td valign=top>"
				    +"<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">");
		    if((gprof.isNewSource(ssid))&&(gprof instanceof DSProfile))
			temp_buf.append("");
		    else
			temp_buf.append("");

		    temp_buf.append("<b>"+WebUtil.htmlEscape(se.getName())+"</b>"+"");
		    if (gprof instanceof SLProfile)
			{
			    temp_buf.append("<br>"+WebUtil.htmlEscape(se.getDescription())+"\r\n");
			}
		    else
			{
			    temp_buf.append("<br>"+WebUtil.htmlEscape(se.getDescription())+"\r\n");
			}
		
		    if (preferred_source!=null)
			{
			    options.append("<OPTION value=\""+ssid+"\"");
			    if(preferred_source.equals(ssid))
				options.append(" SELECTED");
			    options.append("> "+WebUtil.htmlEscape(se.getName())+"&nbsp;&nbsp;");
			}

		    temp_buf.append("</font></td></tr>");

		}
	    }

	// If any rows were added they are wrapped in a table; otherwise a notice says the category has
	// no sources.
	if(temp_buf.length() > 0)
	    temp_buf.insert(0, "<table cellspacing=0 cellpadding=0>");
	if(temp_buf.length() > 0)
	    temp_buf.append("</table>");
        else
	    temp_buf.append("<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">No sources have been configured for this category.</font>");
	labels[LABEL_COLLECTION_SELECTION] = temp_buf.toString();

	labels[LABEL_DEFAULT_PARAMS] = initDefaultParams(gprof);
	labels[LABEL_CUSTOMIZE] = initCustomize(c); 

	// Both profile types with selectable sources include the same sub-page, and any other type
	// gets the content page.
	if(gprof instanceof DSProfile)
	    labels[LABEL_CHANNEL_CONFIG] = "$EXP_INCLUDE \"op_ds.htm\"";
	else if(gprof instanceof SLProfile)
	    labels[LABEL_CHANNEL_CONFIG] = "$EXP_INCLUDE \"op_ds.htm\"";
	else 
	    labels[LABEL_CHANNEL_CONFIG] = "$EXP_INCLUDE \"op_content.htm\"";  

	// A local category shows its last modify time. Any other category shows its last update time
	// with a status string, or "updating now..." with a refresh link while a refresh runs.
	if(c.isLocal())
	    labels[LABEL_UPDATE_NOW] ="<tr><td>"
		+"<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Last modified:&nbsp;"
		+ "</font><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">"
		+ WebUtil.htmlEscape(new Date(c.getLastModifyTime()).toString()) 
		+ "</font>";
	else
	    labels[LABEL_UPDATE_NOW] = "<tr><td><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Last updated:&nbsp;&nbsp;</font><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">"
		+ (c.isUpdating() ? 
		   "updating now..."
		   + " <a href=\"/CategoryOptions?catid="+catid+"\">refresh stats</a>" :  
		   WebUtil.htmlEscape((new Date(c.getLastUpdateTime())).toString()) 
		   +" ("+WebUtil.htmlEscape(c.getStatusString())+")" )
		+"</font></td>"; 

	
	// The Update button, which goes to /UpdateNow, is shown only when the category is not local
	// and not already updating.
	if(c.isLocal() || c.isUpdating())
	    labels[LABEL_UPDATE_NOW] += "<td>&nbsp;</td></tr>"; 
	else
	    labels[LABEL_UPDATE_NOW] += "<td align=right><input type=button name=update value=\"Update category\" "+
		"onclick=\"self.location='/UpdateNow?catid="+catid+"';\">"+
		"&nbsp;&nbsp;</td></tr>"; 

	// A recent-query size of 0 leaves the box unchecked.
	labels[LABEL_ENABLE_RECENT] = (user_profile.getRecentQuerySize(catid)==0) ? "unchecked":"checked";
	labels[LABEL_RECENT_QUERY_SIZE] = String.valueOf(user_profile.getRecentQuerySize(catid));

	res.sendResponseFromTemplate(filename, exports, labels, user_profile);


    }

    /**
     * Turns each default parameter into a JavaScript assignment, so key lang with value "en" gives
     * lang='en';. Keys come out in Hashtable order, with no fixed sequence.
     */
    static String initDefaultParams(GenericProfile gprof) {
	StringBuffer buf= new StringBuffer("");
	Hashtable defaultParams=gprof.getDefaultParams();

	for(Enumeration e=defaultParams.keys();e.hasMoreElements();)
	    {
		Object k=e.nextElement();
		Object v=defaultParams.get(k);
		// Entries whose key is an empty string are left out.
		if(((String)k).length()>0)
		    {
			buf.append(k+"='"+WebUtil.javascriptEscape(WebUtil.unEscape((String)v))+"';\r\n");
		    }
	    };
	return buf.toString();
    }
    
    /**
     * Returns an include directive for the category's customize template, found under
     * DIR_DATA/categories/<category id>/. It returns "" when no template is set.
     */
    static String initCustomize(Category c) {
	String temp = c.getCustomizeTemplate();
	if(temp != null && temp.length() > 0) {
	    temp = "$EXP_FILE_INCLUDE \"" + WebContext.DIR_DATA +
		File.separator + "categories" +
		File.separator + c.getID() +
		File.separator + temp + "\"\r\n";
	} else 
	    temp = "";
	return temp;
    }

    static void changeOptions(HTTPRequest req, Profile prof) {
	Hashtable init_params = (Hashtable)req.getParameters().clone();
	String catid = req.getUnEscapedParameter("catid");

        if(catid == null)
            catid = req.getCategoryID();

	UserProfile user_prof = (req.getPath().indexOf("/admin/") != -1) ?
	    WebContext.defaultUserProfile : req.getUserStatus().getUserProfile();

	// The list of sources to update comes from the category. Ids that are posted but not in that
	// list are ignored.
	String collections[] = Category.getCat(prof.getCatID(), true).getEngineAndCollections(); 
	GenericProfile gprof = (GenericProfile)prof;
	Vector new_cols = req.getParameterVector("col");
	if(new_cols == null)
	    new_cols = new Vector();

	// Check boxes send only checked values, so each listed collection missing from "col" is
	// deselected. No "col" at all deselects every one.
	if(gprof instanceof DSProfile) {
	    int len = collections.length;	    
	    String collection;
	    for(int i=0; i < len; i++) {
		collection = collections[i];
		       
		if(new_cols.contains(collection)) {
		    gprof.selectSource(collection);
		}
		else {
		    gprof.deSelectSource(collection);
		}	    
	    }
	}
	else if(gprof instanceof SLProfile) {
	    // A radio group sends at most one value, and only the first is used. With no value, the
	    // old preferred source is kept.
	    if(new_cols.size() > 0)
		((SLProfile) gprof).setPreferredSource(
				     (String)new_cols.elementAt(0)); // first one;
	}
	    
	init_params.remove("col");
	init_params.remove("def");
	init_params.remove("catid");
	init_params.remove("cat");
	init_params.remove("update");
	init_params.remove("closeme");
	init_params.remove("ok");

	String s = null;
	// Unchecked boxes are not sent, so a missing flag sets it to false. Only the value "1" sets it
	// true.
	if((s = req.getParameter("lastquery")) != null)
	    gprof.setLastQueryFlag(s.equals("1"));
	else
	    gprof.setLastQueryFlag(false);
	
	if((s = req.getParameter("highlight")) != null)
	    gprof.setHighlightFlag(s.equals("1"));
	else
	    gprof.setHighlightFlag(false);

	if((s = req.getParameter("recentquerysize")) != null)
	    try {
		// The size is stored on the user profile for this category, not on gprof.
		user_prof.setRecentQuerySize((new Integer(s)).intValue(), catid);
	    } catch (NumberFormatException e) {
		// an empty or non-numeric size keeps the old one
	    }
    }

    /**
     * Builds one OPTION per subscribed category and marks catid as SELECTED.
     */
    static String getHTMLSubscribedChannels(UserProfile user_profile,
					    String catid) {
	StringBuffer temp_buf = new StringBuffer("");
	// The list is cloned so inserting the default category does not change the profile's own list.
	Vector v = (Vector)user_profile.getCategoryList().clone();
	String def = user_profile.getCategoryID();
	
	// The user's default category is put first when it is not among the subscriptions.
	if(!v.contains(def))
	    v.insertElementAt(def, 0);

	int j = v.size();
	Category cat = null;
	for(int i = 0; i < j; i++) {
	    cat = Category.getCat((String)v.elementAt(i), true);

	    // Ids that Category.getCat does not resolve to a category are left out of the list.
	    if(cat != null) {
		temp_buf.append("<OPTION ");
		if(cat.getID().equals(catid))
		  temp_buf.append(" SELECTED ");
		temp_buf.append(" VALUE=\""+cat.getID()+"\" >"+
				WebUtil.htmlEscape(cat.getName())+"&nbsp;&nbsp;&nbsp;\r\n");		
	    }
	}
	
	return temp_buf.toString();
    }
}
