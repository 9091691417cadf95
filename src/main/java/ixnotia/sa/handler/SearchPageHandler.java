/*
 * Builds the per-category search page and handles a few related request paths, all routed by the
 * request path in service. A path of /SiteClick logs a related-site click and redirects. Every
 * other path first makes sure the category is loaded and the user has a profile for it, and sends
 * an error template if not. /SearchBand lists the user's subscribed categories, and /AddSaveSearch
 * stores a saved search and answers "ok". Any other path fills an array of template placeholder
 * values by LABEL_ index, using getCollections and getModeString for the source and mode widgets,
 * and renders a template file.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.DSProfile;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.SLProfile;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.AdHTML;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.NamedSite;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.UpdateThread;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SearchPageHandler implements RequestHandler, WebConstants {

	/**
	 * Each LABEL_ value is the position of its placeholder in exp_args inside service, so the two
	 * must stay in step; for example LABEL_AD is 12 and the thirteenth entry of exp_args is
	 * "$EXP_AD".
	 */
	private static int LABEL_HISTORY = 0;
	private static int LABEL_SERIAL_NO = 1; 
	private static int LABEL_COLLECTIONS = 2;
	private static int LABEL_ACTION = 3;
	private static int LABEL_RECENT_QUERY = 4;
	private static int LABEL_INIT_RECENT_QUERY = 5;
	private static int LABEL_TOTAL_RECENT = 6;
	private static int LABEL_RESULT_PAGE_TABS = 7;
	private static int LABEL_RECENT_RESULT_TAB = 8;
	private static int LABEL_FIELD_TEMPLATE = 9;
	private static int LABEL_MODE = 10;
	private static final int LABEL_SITES = 11;
	private static final int LABEL_AD = 12;
	private static final int LABEL_SAVESEARCH_LINKS = 13;
    private static final int LABEL_SOURCES_MODE = 14;
    private static final int LABEL_USE_LAST_QUERY = 15;

	/**
	 * Per-request state that service assigns at its start and reads through the rest of the call.
	 */
	private UserStatus userStatus;
	private UserProfile user_profile;
	private String cat_id;
	private Category cat;
	private GenericProfile profile;

	private HTTPRequest req;
	private HTTPResponse res;

	// extract the saved search name (or the query text) from a query url
	private String getQueryName(String qt) {
		
		// "sname=" is preferred over "qt="; for "/Titles?qt=a%20b&sn=3" the value runs from after
		// "qt=" up to the next '&', and "a%20b" is then passed through WebUtil.unEscape.
		String key = "sname=";
		int n1 = qt.indexOf(key);
		if (n1 == -1) {
			key = "qt=";
			n1 = qt.indexOf(key);
		}
		if (n1 == -1) {
			// With neither key present, the whole string is returned unchanged and is used as the
			// display label.
			return qt;
		}
		int n2 = qt.indexOf("&", n1);
		// When the parameter is the last one, there is no '&' after it and the value runs to the
		// end of the string.
		n2 = n2 == -1 ? qt.length() : n2;
		qt =  WebUtil.unEscape(qt.substring(n1 + key.length(), n2));
		return qt;
	}

	/**
	 * Turns one stored query URL into JavaScript assignments of the form name[index] = 'value';
	 * and records each new parameter name in vars so service can declare it once. For example,
	 * "/Titles?qt=cars&sn=3" with index 0 appends qt[0] = 'cars'; and sn[0] = '3';, in the
	 * Hashtable's key order.
	 */
	static void initJavascriptVar(StringBuffer sb, Vector vars, 
			int recentQueryCnt, String url) {
		// Only the part after '?' is parsed; a string without '?' is parsed whole.
		int n1 = url.indexOf("?");
		if ( n1 != -1) {
			url = url.substring(n1 + 1);
		}
		
		Hashtable tbl = new Hashtable();
		WebUtil.parseNameValuePairs(tbl, url, "&", "=");
		
		Enumeration keys = tbl.keys();
		while(keys.hasMoreElements()) {
			Object key = keys.nextElement();
			// Only names that can be script variables are kept.
			if (!((String)key).matches("[A-Za-z_$][A-Za-z0-9_$]*")) continue;
			// vars keeps first-seen order and holds each name once across all calls made for one
			// page.
			if (!vars.contains(key)) {
				vars.addElement(key);
			}
			// a name given more than once holds a Vector of its values
			Object value = tbl.get(key);
			// The value is unescaped from URL form and then escaped for a single-quoted JavaScript
			// literal, so quotes in a query cannot end the string early.
			sb.append(key + "[" + recentQueryCnt + "] = '" +
					WebUtil.javascriptEscape(WebUtil.unEscape(value instanceof Vector ? WebUtil.getString((Vector)value) : (String)value)) + "';\r\n");
		}
		// A blank line separates the block of each query.
		sb.append("\r\n");
	}


	/**
	 * Handles every path routed here; the path decides the branch, and each branch ends by sending
	 * exactly one response.
	 */
	public void service(HTTPRequest req, HTTPResponse res) throws IOException {
		// no cache
		res.setExpires(ALWAYS_EXPIRE);

		this.req = req;
		this.res = res;

		userStatus = req.getUserStatus();
		user_profile = userStatus.getUserProfile();

		cat_id = req.getCategoryID();
		cat = Category.getCat(cat_id, true);

		String relatedSiteID;

		// Handled before the load check, so a link click is logged and redirected even while the
		// category is not loaded; the log entry is written only when both name and url are given.
		if(req.getPath().equals("/SiteClick")) {
			relatedSiteID = req.getUnEscapedParameter("name");
			String url = req.getUnEscapedParameter("url");
			if(relatedSiteID!=null && url!=null) {
				Log.event_log.println(user_profile.getUserId() + ", " 
						+ "FINDER" + ", " 
						+ cat.getID() + ", " 
						+ cat.getName() 
						+ ", " + "RelatedSite"
						+ ", " + relatedSiteID
						+ ", " + url);
			}
			// With no url parameter the user is sent to the site root.
			if(url!=null)
				res.sendRedirect(url);
			else
				res.sendRedirect("/");
			return;
		}
		
		// An unloaded category is asked to update before the checks below, and the category is
		// then fetched again so the checks see the current object.
		if (cat != null && !cat.isLoaded()) {
			cat.updateFromCreator(true,30000L);
		}
		cat = Category.getCat(cat_id, true);
		// The checks run in order: a missing category gives cat_notexist, one still updating gives
		// cat_notready, a removed one gives cat_notexist again, and any other unloaded state gives
		// cat_err.
		if(cat==null || !cat.isLoaded()) {
			if (cat==null) {
				res.sendResponseFromTemplate("cat_notexist.htm", null, null, user_profile);
				return;
			}
			if (cat.isUpdating()) {
				res.sendResponseFromTemplate("cat_notready.htm", null, null, user_profile);
				return;
			}
			if (cat.getStatus() == Category.STATUS_UPDATE_REMOVED) {
				res.sendResponseFromTemplate("cat_notexist.htm", null, null, user_profile);
				return;
			}
			res.sendResponseFromTemplate("cat_err.htm", null, null, user_profile);
			return;
		} else {
			// A null profile means the user has no usable profile for this category; the page then
			// shows diagnostics instead of the search form.
			profile = (GenericProfile)user_profile.getProfile(cat_id);
			if(profile==null) {
				// erroneous category type
				if(cat.getType() == -1) {
					Log.trace_log.println("Remove errorneous category: " + cat_id);
					Category.removeCat(cat_id);
				}

				String[] exp_args = {"$EXP_ERROR_INFO", "$EXP_RECOMMEND"};
				String[] exp_vals = new String[exp_args.length];

				// The separators are the literal text backslash-r-backslash-n, meant for a
				// JavaScript string in the template. Frequency is divided by ONE_DAY with integer
				// division, so any partial day is dropped.
				exp_vals[0] =   "ID: " +  cat.getID() + "\\r\\n"
						+ "Name: " + WebUtil.javascriptEscape(cat.getName()) + "\\r\\n" 
						+ "Parent ID: " + cat.getParent() + "\\r\\n"
						+ "Type: " + cat.getType() + "\\r\\n"
						+ "Creator: " + WebUtil.javascriptEscape(cat.getCreator()) + "\\r\\n" 
						+ "Sharing: " + (
								cat.isPrivate()
								? "Private"
										: ("Public\\r\\n"
												+ "Status: " + (cat.isLocal()?"local":(cat.isLoaded()?"loaded":"unloaded")) + "\\r\\n"
												+ "Last modified: " + WebUtil.htmlEscape((new Date(cat.getLastModifyTime())).toString()) + "\\r\\n" 
												+ "Last updated: " + (cat.isUpdating()
														? "updating now..."
																: WebUtil.htmlEscape((new Date(cat.getLastUpdateTime())).toString()) + " (" + WebUtil.htmlEscape(cat.getStatusString()) + ")" )
										)) + "\\r\\n"
										+ "Frequency: " + Long.toString(cat.getFrequency()/ONE_DAY) + "\\r\\n"
										+ "Keywords: " + WebUtil.javascriptEscape(WebUtil.getString(cat.getKeywords())) + "\\r\\n" 
										+ "Description: " + WebUtil.javascriptEscape(cat.getDescription()) + "\\r\\n";

				// "$EXP_ID" is left as text in the link; it is not among exp_args here.
				exp_vals[1] = cat.isLocal() 
						? "<p>This category has been modified locally. " 
						+ "Please make sure the category has been properly configured in " 
						+ "<a href=\"javascript:displayDoc('Preference', '/admin/',570,425);\">Category Administration</a>."
						: "<p>We recommend that you "
						+ "<a href=\"/UpdateNow?catid=$EXP_ID&rd=%2FSearchPage\">update</a> this category now.";

						res.sendResponseFromTemplate("cat_unknown_err.htm", exp_args, exp_vals, user_profile);
						return;
			}
			String action = req.getPath();
			// TYPE_DS and TYPE_SEARCH_LINK are the search types; everything else is a sites category
			boolean isSitesType = (cat.getType() != Category.TYPE_DS && cat.getType() != Category.TYPE_SEARCH_LINK);

			// For each of these flags, "1" means on, any other value means off, and an absent
			// parameter leaves the stored setting unchanged.
			String showrecent_flag = req.getParameter("showrecent");
			if(showrecent_flag != null) {
				boolean showRecentQueryFlag = showrecent_flag.equals("1");
				profile.setShowRecentQuery(showRecentQueryFlag);
			}
			String disablerecent_flag = req.getParameter("disablerecent");
			if(disablerecent_flag != null) {
				if(disablerecent_flag.equals("1")) {
					user_profile.disableRecentQueries(cat_id);
				}
				else {
					user_profile.enableRecentQueries(cat_id);
				}
			}
			String showsource_flag = req.getParameter("showsource");
			if(showsource_flag != null) {
				// showsource is stored inverted, as hideSources.
				boolean hideSourceFlag = !showsource_flag.equals("1");
				profile.setHideSources(hideSourceFlag);		
			}




			// The subscription list is cloned, so removing "Web" only affects this listing.
			// "_guide" is also unsubscribed from the user's profile. Folders and unknown IDs are
			// skipped.
			if(action.equals("/SearchBand")) {
				String[] exp_args = {"$EXP_MY_CAT"};
				String[] exp_vals = new String[exp_args.length];
				StringBuffer sb = new StringBuffer(); 
				Vector v = (Vector)user_profile.getCategoryList().clone();
				if (v.contains("_guide")) {
					v.removeElement("_guide");
					user_profile.unSubscribeCategory("_guide");
				}
				v.removeElement("Web");
				for(int i= 0; i<v.size(); i++) {
					Category sc = Category.getCat((String)v.elementAt(i), false);
					if (sc!=null && !sc.isFolder())
						sb.append("<tr><td width=5><img src=\"/images/dot_clear.gif\" width=5 height=1></td>"
								+ "<td><a class=\"WHITE\" style=\"color: white\" target=\"_main\" href=\"/?catpg=" 
								+ WebUtil.escape("/SearchPage?cat=" + sc.getID() + "&hidenav=1") 
								+ "\""
								+ "><font color=\"#ffffff\"  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">" 
								+ WebUtil.htmlEscape(sc.getName()) + "</font></a></td></tr>");
				}
				exp_vals[0] = "<table cellspacing=0 cellpadding=2 borde=0>" 
								+ sb.toString() + "</table>";
				res.sendResponseFromTemplate("searchband_tmpl.htm", exp_args, exp_vals, user_profile);
				return;
			}

			// The saved search is persisted with userStatus.save before the plain "ok" reply,
			// which follows flushed headers.
			if(action.equals("/AddSaveSearch")) {
				String  sname = req.getUnEscapedParameter("sname");
				String  pg = req.getUnEscapedParameter("pg");
				profile.addSavedSearch(sname, pg);
				userStatus.save();

				res.flushHeaders();
				PrintStream out = res.getPrintStream();
				out.println("ok");

				Log.event_log.println(user_profile.getUserId() + ", " 
						+ "FINDER" + ", " 
						+ cat.getID() + ", " 
						+ cat.getName() 
						+ ", " + "SaveQuery");
				return;
			}

			// When srecent is not set, its value is left unchanged
			String srecent_flag = req.getUnEscapedParameter("srecent");
			// srecent is applied after showrecent, so when a request carries both, srecent decides
			// the stored value.
			if(srecent_flag!=null) {
				boolean showRecentQueryFlag = srecent_flag.equals("1");
				profile.setShowRecentQuery(showRecentQueryFlag);
			}

			// The order here must match the LABEL_ constants, because exp_vals is filled by those
			// indices.
			String[] exp_args = { 
                                             "$EXP_HISTORY",
                                             "$EXP_SERIAL_NO",
                                             "$EXP_COLLECTIONS",
                                             "$EXP_ACTION",
                                             "$EXP_RECENT_QUERY",
                                             "$EXP_INIT_RECENT_QUERY",
                                             "$EXP_TOTAL_RECENT",
                                             "$EXP_RESULT_PAGE_TABS",
                                             "$EXP_RECENT_RESULT_TAB",
                                             "$EXP_INCLUDE_FIELD_TEMPLATE",
                                             "$EXP_MODE",
                                             "$EXP_SITES",
                                             "$EXP_AD",
                                             "$EXP_SAVESEARCH_LINKS",
                                             "$EXP_SOURCES_MODE",
                                             "$EXP_USE_LAST_QUERY" };
			// Slots not assigned stay null. The result-tab slot is set only for DS categories, the
			// recent-result tab only for search-link categories, and the serial number is not set
			// for sites categories.
			String[] exp_vals = new String[exp_args.length];

			// set hideCatList from the hidenav parameter
			String hidenav_flag = req.getUnEscapedParameter("hidenav");
			// Only an explicit hidenav parameter changes the stored hide-category-list setting.
			if(hidenav_flag!=null) {
				user_profile.setHideCatList(hidenav_flag.equals("1"));
			}

            String ad_str = "";
            if (user_profile != null) {
                ad_str = user_profile.getAd();
            } else {
                ad_str = AdHTML.getDefaultAd();
            }


            // The ad cell is followed by a spacer cell and then WebContext.promo.
            exp_vals[LABEL_AD] 
                = "<table cellspacing=0 cellpadding=0 border=0><tr>"
                + "<td  valign=center >" + ad_str + "</td>"
                + "<td width=20>"
			    + "<spacer type=block width=10 height=1></td><td valign=center >"
			    + WebContext.promo
                + "</td>"
				+ "</tr></table>";

			String templateFile = cat.getSearchFieldTemplate();
			if(templateFile.length()>0)
				exp_vals[LABEL_FIELD_TEMPLATE] = "$EXP_FILE_INCLUDE \"" + 
					WebContext.DIR_DATA + File.separator+"categories" + File.separator + cat.getID() + File.separator + templateFile + "\"";
			else
				exp_vals[LABEL_FIELD_TEMPLATE] = "$EXP_INCLUDE \"field_qt_tmpl.htm\"";

            // Use last finder query 
            if (profile.getLastQueryFlag()) {
                                // Passed to the template as "1" or "0".
                                exp_vals[LABEL_USE_LAST_QUERY] = "1";
            } else {
                                exp_vals[LABEL_USE_LAST_QUERY] = "0";
            }

			Vector rq = profile.getRecentQuery();
			int rq_size = rq.size();

			int catType = cat.getType();
			// DS categories post to /Titles with a fresh serial number in a hidden field. The
			// results and pages tabs become links only when a previous search result exists for
			// this category. The View link gets a random rand parameter, so each page carries a
			// distinct URL.
			if(catType == Category.TYPE_DS) {
				exp_vals[LABEL_ACTION] = "/Titles";
				exp_vals[LABEL_SERIAL_NO] =	
						"<input type=hidden name=\"sn\" value=\"" 
						+ userStatus.getNewSerialNo(cat_id) + "\">";	

				SearchResult sr = userStatus.getSearchResult(cat_id);
				if(sr==null) {
					exp_vals[LABEL_RESULT_PAGE_TABS] = "<img src=\"/images/dot_clear.gif\" width=3 height=1>"
							+ "<img src=\"/images/tabs/tab_list_off.gif\"  alt=\"results\" width=44 height=19 border=0>"
							+ "<img src=\"/images/dot_clear.gif\" width=3 height=1>"
							+ "<img src=\"/images/tabs/tab_view_off.gif\"  alt=\"pages\" width=49 height=19 border=0>";
				}
				else
					exp_vals[LABEL_RESULT_PAGE_TABS] = "<img src=\"/images/dot_clear.gif\" width=3 height=1>"
							+ "<a href=\"/" + "Titles?" + sr.getQueryAttributes()
							+ "\"><img src=\"/images/tabs/tab_list_off.gif\"  alt=\"results\" width=44 height=19 border=0></a>"
							+ "<img src=\"/images/dot_clear.gif\" width=3 height=1>"
							+ "<a href=\"/" + "View?" + sr.getQueryAttributes() + "&rand=" + Math.abs(WebContext.randomGenerator.nextInt()) + "\">"
							+ "<img src=\"/images/tabs/tab_view_off.gif\"  alt=\"pages\" width=49 height=19 border=0></a>";

			}
			else if(catType == Category.TYPE_SEARCH_LINK) {
				// Search-link categories post to /SearchLink with no serial number, and show a
				// single view tab that links to the last result if there is one.
				exp_vals[LABEL_ACTION] = "/SearchLink";
				exp_vals[LABEL_SERIAL_NO] = "";
				SearchResult sr = userStatus.getSearchResult(cat_id);
				if(sr!=null)
					exp_vals[LABEL_RECENT_RESULT_TAB] = "<img src=\"/images/dot_clear.gif\" width=3 height=1>"
							+ "<a href=\"/" + "View?" + sr.getQueryAttributes()
							+ "\"><img src=\"/images/tabs/tab_view_off.gif\"  alt=\"results\" width=49 height=19 border=0></a>";
				else
					exp_vals[LABEL_RECENT_RESULT_TAB] = "<img src=\"/images/dot_clear.gif\" width=3 height=1>"
							+ "<img src=\"/images/tabs/tab_view_off.gif\"  alt=\"results\" width=49 height=19 border=0>";
			}
			else
				exp_vals[LABEL_ACTION] = "/";


			StringBuffer sb1 = new StringBuffer();
			Vector saveSearchNames = profile.getSavedSearchNames();
			// Walked from the last element to the first, so the last stored saved search is listed
			// first. A name whose URL lookup returns null is left out.
			for(int i=saveSearchNames.size()-1; i>=0; i--) {
				String sv_name = (String)saveSearchNames.elementAt(i);
				String sv_url = profile.getSavedSearchURL(sv_name);
				if (sv_url != null) {
					sb1.append("<font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\">"
							+ "<a href=\"javascript:redoSavedSearch('"
							+ WebUtil.javascriptEscape(sv_url)
							+ "');\" " 
							+ "onclick=\"redoSavedSearch('"
							+ WebUtil.javascriptEscape(sv_url)
							+ "'); return false;\">" 
							+ WebUtil.htmlEscape(sv_name) 
							+ "</a>"
							+ "</font><br>\r\n");
				}
			}

			// Left empty when there are no entries, so the links layout below can test its length
			// to decide what to show.
			if (sb1.length()==0) {
				exp_vals[LABEL_HISTORY] = "";
			} else {
				exp_vals[LABEL_HISTORY] = "<table bgcolor=\"#9999cc\" border=0 cellpadding=2 cellspacing=0 width=\"100%\">"
							+ "<tr><td width=5><img src=\"/images/dot_clear.gif\" width=1 height=1></td>"
							+ "<td align=left><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\"><b>Saved searches</b>"
							+ "</font></td><td align=right>"
							+ "<a href=\"javascript: displayDoc('Preference', '/SavedSearch',570,425);\"><img src=\"/images/edit_btn.gif\" alt=\"edit\" width=29 height=15 border=0></a><img src=\"/images/dot_clear.gif\" width=2 height=1></td></tr>"
							+ "<tr><td width=5  bgcolor=\"#ffffff\"><img src=\"/images/dot_clear.gif\" width=1 height=1></td>"
							+ "<td bgcolor=\"#ffffff\" colspan=2 align=left width=99%>"
							+ sb1.toString()
							+ "</td></tr>"
							+ "</table>";
			}

			exp_vals[LABEL_TOTAL_RECENT] = String.valueOf(rq_size);

			exp_vals[LABEL_INIT_RECENT_QUERY] = "";
			StringBuffer sb = new StringBuffer();
			StringBuffer varValues = new StringBuffer();
			Vector vars = new Vector();
			// Walked from the newest entry, so option k of the select shows rq element rq_size-1-k
			// and its values are written at JavaScript index k. With rq_size 3, element 2 becomes
			// index 0, which lets selectRecentQuery(selectedIndex) find the matching values.
			// Labels are cut to 35 characters.
			for(int i=rq_size-1; i>=0; i--) {
				String qt = (String)rq.elementAt(i);
				sb.append("<OPTION  value=\"\"> "
						+ WebUtil.htmlEscape(WebUtil.truncate(getQueryName(qt), 35)));
				initJavascriptVar(varValues, vars, rq_size - i -1, qt);
			}
			// When the user profile reports zero recent queries for this category, the select is
			// replaced by an enable link. The JavaScript arrays are still built from rq.
			if(user_profile.getRecentQuerySize(cat_id)==0) {
				exp_vals[LABEL_RECENT_QUERY] =
						"<td><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
						+ "<td colspan=2><font  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">"
						+ "<a href=\"/SearchPage?disablerecent=0\">Enable &quot;Recent queries&quot;</a></td>";
			}
			else {

				// The trailing blank option pads the width of the select, and its index equals
				// rq_size.
				exp_vals[LABEL_RECENT_QUERY] = 
						"<table cellspacing=0 cellpadding=0 border=0 width=\"400\">"
						+ "<tr><td><img src=\"/images/dot_clear.gif\" width=110 height=1 border=0></td>"
						+ "<td><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td></tr>"
						+ "<tr><td width=110 valign=center align=right><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\"><b>Recent queries:&nbsp;</b></font></td>"
						+ "<td width=\"290\" valign=top>&nbsp;<SELECT name=recent "
						+ "onChange=\"selectRecentQuery(this.options.selectedIndex);\">" 
						+ sb.toString()
						+ "<OPTION value=\"\">"
						+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + 
						"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + 
						"</SELECT></td></tr></table>";
				exp_vals[LABEL_RECENT_QUERY] = "<td>" + exp_vals[LABEL_RECENT_QUERY] + "</td>"
						+ "<td colspan=2>"
						+ "<font  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">"
						+ "<a href=\"/SearchPage?disablerecent=1\">Disable &quot;Recent queries&quot;</a></td>";
			}

			// Each collected name is declared as an Object, and slot rq_size is set to '' so
			// choosing the trailing blank option gives empty values. The declarations are placed
			// before the assignments built earlier.
			StringBuffer varDecls = new StringBuffer();
			for(int i =0; i<vars.size(); i++) {
				String var = (String)vars.elementAt(i);
				varDecls.append("var " + var + " = new Object();\r\n");
				varDecls.append(var + "[" + rq_size + "] = '';\r\n");
			}
			exp_vals[LABEL_INIT_RECENT_QUERY] = varDecls.toString() + "\r\n" + varValues.toString();

			exp_vals[LABEL_COLLECTIONS] = getCollections(user_profile, cat);

			String searchTemplate;

			// A sites category uses ROOT/template/sites.htm. Other categories use their own search
			// template under DIR_DATA/categories/<id> when one is named, otherwise sl_tmpl.htm for
			// an SLProfile and ds_tmpl.htm for anything else.
			if(isSitesType) {
				searchTemplate = WebContext.ROOT + File.separator + "template"+ File.separator + "sites.htm";
			} else {
				String tmpl = cat.getSearchTemplate();
				if(tmpl==null || tmpl.length()==0) {
					String tmplfile;
					if(profile instanceof SLProfile)
						tmplfile="sl_tmpl.htm";
					else
						tmplfile="ds_tmpl.htm";

					searchTemplate = WebContext.ROOT + File.separator + "template"+ File.separator + tmplfile;
				} else
					searchTemplate = WebContext.DIR_DATA + File.separator+"categories" + File.separator + cat_id + File.separator + tmpl;
			}

			// Empty unless the profile is a DSProfile, in which case the "Where to search" table
			// gets a search-mode row.
			exp_vals[LABEL_MODE] = getModeString(user_profile, cat);

			// When sources are hidden, only a 1-pixel spacer is rendered; otherwise the
			// collections widget and the mode row share a 400-wide table.
			if(profile.getHideSources()) 
				exp_vals[LABEL_SOURCES_MODE] = "<img src=\"/images/dot_clear.gif\" width=1 height=1>" ;
			else
				exp_vals[LABEL_SOURCES_MODE] = "<table border=0 cellpadding=0 cellspacing=0 width=400><tr><td width=110 valign=top align=right><b>" +
					"<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">Where to search:&nbsp;</font></b></td><td width=290 align=left >" +
					exp_vals[LABEL_COLLECTIONS] + "</td></tr>" + exp_vals[LABEL_MODE] + "</table>";

			// The toggle link flips the current state: it sends showsource=1 when sources are
			// hidden and showsource=0 when they are shown.
			exp_vals[LABEL_SOURCES_MODE] = "<td>" + exp_vals[LABEL_SOURCES_MODE] + "</td>"
				+ "<td colspan=2 valign=top>"
				+ "<font  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">"
				+ (profile.getHideSources() ? "<a href=\"/SearchPage?showsource=1\">Show &quot;Where to search&quot;</a>" : "<a href=\"/SearchPage?showsource=0\">Hide &quot;Where to search&quot;</a>")
				+ "</font></td>";


			StringBuffer show = new StringBuffer();

			// Select the category's sites that the user has not deselected
			GenericProfile catProfile = (GenericProfile)cat.getProfile();
			// Each site the category names is marked selected in the user's profile unless the
			// user deselected it, so sites added to the category show up for the user on the next
			// page view.
			if (catProfile != null) {
				Vector catSourceIDs = catProfile.getSiteOrder();
				for (int i = 0; i < catSourceIDs.size(); i++) {
					String sourceID = (String)catSourceIDs.elementAt(i);
					if (catProfile.getNamedSite(sourceID) != null) {
						if (!profile.isSiteDeselected(sourceID)) {
							profile.selectSite(sourceID);
						}
					}
				}
			}

			// Links follow the user's site order. A site with no entry in either profile is
			// skipped.
			Vector siteOrder = profile.getSiteOrder();
			for(int i=0; i<siteOrder.size(); i++) {
				String key = (String)siteOrder.elementAt(i);

				NamedSite ns = profile.getNamedSite(key);
				// fall back to the category's own entry for the site
				if (ns == null && catProfile != null) {
					ns = catProfile.getNamedSite(key);
				}
				if(ns != null) {
					show.append("<tr><td width=5  bgcolor=\"#ffffff\"><img src=\"/images/dot_clear.gif\" width=1 height=1></td>"
							+ "<td bgcolor=\"#ffffff\" colspan=2 align=left width=99%>");
					show.append("<a target=\"");
					// Links whose URL does not start with '/' open in the top frame, while
					// site-relative links use the default target. The URL must be non-empty for
					// charAt(0).
					if(ns.url.charAt(0)!='/')
						show.append("_top");
					// Every link points at /SiteClick, which logs the click at the top of service
					// and then redirects to the real URL.
					show.append("\" href=\"/SiteClick?name=" + WebUtil.escape(ns.name) 
							+ "&url=" + WebUtil.escape(ns.url) 
							+ "\"><font  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">"
							+ WebUtil.htmlEscape(ns.name) + "</font></a><br>" 
							+ (isSitesType && ns.description.length()>0?
									"<font size=1 face=\"MS Sans Serif, Arial, Helvetica\">" + WebUtil.htmlEscape(ns.description) 
									+ "</font><br>"
									+ "<table cellspacing=0 cellpadding=0 border=0><tr><td><img src=\"images/dot_clear.gif\" width=1 height=5></td></tr></table>" : ""));
					show.append("</td></tr>");
				}
			}

			exp_vals[LABEL_SITES] = show.toString();
			// The "My links" box with its edit button is added only when at least one link was
			// built.
			if(exp_vals[LABEL_SITES].length()>0)
				exp_vals[LABEL_SITES] = "<table bgcolor=\"#9999cc\" border=0 cellpadding=2 cellspacing=0 width=\"100%\">"
                        + "<tr><td width=5><img src=\"/images/dot_clear.gif\" width=1 height=1></td>"
                        + "<td align=left><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\"><b>My links</b>"
                        + "</font></td><td align=right>"
                        + "<a href=\"javascript: displayDoc('Preference', '/RelatedSites',570,425);\"><img src=\"/images/edit_btn.gif\" alt=\"edit\" width=29 height=15 border=0></a><img src=\"/images/dot_clear.gif\" width=2 height=1></td></tr>"
                        + exp_vals[LABEL_SITES] 
                        + "</table>";
			// When both boxes exist they sit side by side in 50% columns; otherwise whichever one
			// exists is used, or an empty string.
			if(exp_vals[LABEL_SITES].length()>0 && exp_vals[LABEL_HISTORY].length()>0)
				exp_vals[LABEL_SAVESEARCH_LINKS] = "<table border=0 cellpadding=0 cellspacing=0 width=\"100%\"><tr>"
					+ "<td valign=top width=\"50%\">"
					+ exp_vals[LABEL_HISTORY]
					+ "</td>"
					+ "<td>&nbsp;&nbsp;</td>"
					+ "<td valign=top width=\"50%\">"
					+ exp_vals[LABEL_SITES]
					+ "</td></tr></table>";
			else if(exp_vals[LABEL_SITES].length()>0)
				exp_vals[LABEL_SAVESEARCH_LINKS] =  exp_vals[LABEL_SITES] ;
			else if(exp_vals[LABEL_HISTORY].length()>0)
				exp_vals[LABEL_SAVESEARCH_LINKS] =  exp_vals[LABEL_HISTORY] ;
			else
				exp_vals[LABEL_SAVESEARCH_LINKS] =  "" ;

			// A hidden setsrc field reports the sources setting with the form: 0 when hidden, 1
			// when shown.
			if(profile.getHideSources())
				exp_vals[LABEL_SAVESEARCH_LINKS] += "<input type=hidden name=\"setsrc\" value=\"0\">";			
			else
				exp_vals[LABEL_SAVESEARCH_LINKS] += "<input type=hidden name=\"setsrc\" value=\"1\">";			

			// The page is rendered first, then logged, and the category is then queued for a
			// background update on every page view.
			res.sendResponseFromTemplateFile(searchTemplate, exp_args, exp_vals, user_profile);
			Log.event_log.println(user_profile.getUserId() + ", " 
					+ "FINDER" + ", " 
					+ cat.getID() + ", " 
					+ cat.getName() 
					+ ", " + "SearchPage");

			UpdateThread.addCatToUpdate(cat_id);

		} 
	}

	/**
	 * Returns a search-mode radio row only for a DSProfile. A user mode of 0 checks Relevance
	 * (smode 0), and any other mode checks Speed (smode 1). For other profiles it returns "", so
	 * the sources table has no mode row.
	 */
	String getModeString( UserProfile user_profile, Category cat) {
		String out = "";
		GenericProfile profile = (GenericProfile)user_profile.getProfile(cat.getID());
		if (profile instanceof DSProfile) {
			int user_mode = user_profile.getMode();
			if(user_mode==0) {
				out = "<tr><td width=110 valign=center align=right><b>"
						+ "<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">Search mode:&nbsp;&nbsp;</font>"
						+ "</b></td><td width=290 align=left >"
						+ "<input type=radio name=smode value=\"1\">"
						+ "<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >&nbsp;Speed&nbsp;&nbsp;&nbsp;&nbsp;</font>"
						+ "<input type=radio name=smode value=\"0\" checked><font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >&nbsp;Relevance</font>"
						+ "</td></tr>";
			} else {
				out = "<tr><td width=110 valign=center align=right><b>"
						+ "<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">Search mode:&nbsp;&nbsp;</font>"
						+ "</b></td><td width=290 align=left >" 
						+ "<input type=radio name=smode value=\"1\" checked>"
						+ "<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >&nbsp;Speed&nbsp;&nbsp;&nbsp;&nbsp;</font>"
						+ "<input type=radio name=smode value=\"0\" ><font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >&nbsp;Relevance</font>"
						+ "</td></tr>";
			}
		}
		return out;
	}

	/**
	 * Builds the source-selection widget from the category's source IDs and skips IDs that
	 * SearchEngine cannot resolve. A DSProfile gets a four-column checkbox table named sel, and an
	 * SLProfile gets radio buttons named col. Any other profile gets an empty string.
	 */
	String getCollections(UserProfile user_profile, Category cat) {
		GenericProfile profile = (GenericProfile)user_profile.getProfile(cat.getID());

		StringBuffer out = new StringBuffer();
		Vector v = cat.getSourceIDs();
		int sz = v.size();
		SearchEngine source;
		if(profile instanceof DSProfile) {
			DSProfile dsprofile = (DSProfile) profile;
			DSProfile cat_profile = (DSProfile) cat.getProfile();
			out.append("<table cellspacing=0 cellpadding=0 border=0 width=225>");
			out.append("<tr><td width=20 height=1 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
                            + "<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
                            + "<td width=25 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
                            + "<td width=175 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td></tr>");
			for(int i = 0; i<sz; i++) {
				String sourceID = (String)v.elementAt(i);
				source = SearchEngine.getSource(sourceID);
				if(source!=null) {
					out.append("<tr>");
					int type = source.getType();
					// An Ultraseek source expands into one checkbox per collection, keyed sourceID
					// + '.' + collection key; source "s1" with collection "news" gives "s1.news".
					if(type == SearchEngine.TYPE_ULTRASEEK) {
						StringBuffer sb = new StringBuffer();
						Item cols[] = source.getCollections();
						int szj = cols.length;
						for(int j = 0; j<szj; j++) {
							String key = sourceID + '.' + cols[j].getKey();
							sb.append("<tr>");
							// A box is checked when the user selected it, or when it is new to the
							// user and the category's own profile selects it, so defaults reach
							// users who have not chosen yet.
							if(dsprofile.isSourceSelected(key) 
									|| (dsprofile.isNewSource(key) && cat_profile.isSourceSelected(key)))
                                                            sb.append("<td>&nbsp;</td>"
                                                            + "<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
                                                            + "<td><input type=checkbox name=sel value=\"" 
                                                            + key + "\" checked"
                                                            + "><img src=\"/images/dot_clear.gif\" width=5 height=1 border=0></td>");
                                                        else
                                                            sb.append("<td>&nbsp;</td>"
                                                            + "<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
                                                            + "<td ><input type=checkbox name=sel value=\""
                                                            + key + "\" unchecked"
                                                            + "><img src=\"/images/dot_clear.gif\" width=5 height=1 border=0></td>");
							dsprofile.isNewSource(key);

							sb.append("<td  width=175 align=left>"
                                                                + "<font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\" >"
								+ WebUtil.htmlEscape((String)cols[j].getValue())
                                                                  + "</font></td></tr>");
						}
						// The source heading and its collection rows are added only when the
						// source has at least one collection; otherwise the row stays empty.
						if (sb.length() > 0) {
							out.append("<td align=right>"
							+ "<img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
							+ "<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
							+ "<td  colspan=2 align=left>"
							+ "<font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\" ><b>" 
							+ WebUtil.htmlEscape(source.getName()) + "</font></b>" 
							+ sb + "</td>");
						}
					} else if(type == SearchEngine.TYPE_GENERAL) {
						// General sources get a single checkbox keyed by the source ID, checked by
						// the same rule as collections.
						if(dsprofile.isSourceSelected(sourceID) 
								|| (dsprofile.isNewSource(sourceID) && cat_profile.isSourceSelected(sourceID))) {
							out.append("<td width=20 align=right><input type=checkbox name=sel value=\"" 
							+ sourceID + "\" checked"
							+">"
							+ "</td>"
							+ "<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
							+ "<td  colspan=2  width=200 align=left >");
						}
						else
							out.append("<td width=20 align=right><input type=checkbox name=sel value=\"" 
							+ sourceID + "\" unchecked"
							+ ">"
							+ "</td>"
							+ "<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
							+ "<td  colspan=2  width=200 align=left  >");

						dsprofile.isNewSource(sourceID);
						out.append("<font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\" >" 
							+ WebUtil.htmlEscape(source.getName()) + "</font></td>"); 
					}
					out.append("</tr>");
				}				
			}
			out.append("</table>");
		} else if(profile instanceof SLProfile) {
			SLProfile slprofile = (SLProfile)profile;
			String selSource = slprofile.getPreferredSource();
			out = new StringBuffer();
			for(int i=0; i<sz; i++) {
				String sourceID = (String)v.elementAt(i);
				source = SearchEngine.getSource(sourceID);
				// Only general sources get a radio button in search-link mode.
				if(source!=null && source.getType() == SearchEngine.TYPE_GENERAL) {
					if(i>0)
						out.append("<br>");
					// The preferred source is checked. With no preference, the first entry of the
					// category's source list is checked. selSource must be non-null for length().
					if(sourceID.equals(selSource) || (selSource.length()==0 && i==0))
						out.append("<input type=radio name=col value=\"" 
						+ sourceID + "\" checked"
						+"> ");
					else
						out.append("<input type=radio name=col value=\"" 
						+ sourceID + "\" "
						+"> ");
					slprofile.isNewSource(sourceID);
					out.append(" <font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" color=\"#000000\" >" + WebUtil.htmlEscape(source.getName()) + "</font>");
				}
			}
		}
		return out.toString();
	}	
}
