/*
 * Serves the admin pages that view, create, edit, copy, remove and report on categories. service
 * stores the request, the response, the category ID and the category it looks up in instance
 * fields, then branches on the request path. Saving and copying end in a redirect back to
 * /admin/EditCategory with update, closeme, tmpl and err parameters, which the page builders read
 * to fill template placeholders. The page builders fill a label array whose positions are fixed by
 * the LABEL_ constants. The report writes category listings to the response and to a file in the
 * data directory.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.ChannelUpdateThread;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Vector;

public class EditCategoryHandler implements RequestHandler, WebConstants {

	/**
	 * The helper methods read these four fields instead of taking parameters, so service must
	 * assign them before any helper runs.
	 */
	HTTPRequest req;
	HTTPResponse res;
	String catid;
	Category cat;

	/**
	 * Codes returned by modifyConfig and sent back in the redirect's err parameter, where
	 * sendConfigPage turns them into a message.
	 */
	static int NO_ERROR = 0;
	static int INVALID_NAME = -1;
	static int INVALID_FREQUENCY = -2;

	public void service(HTTPRequest req, HTTPResponse res) throws IOException {
		this.req = req;
		this.res = res;

		catid = req.getUnEscapedParameter("catid");
		// Falls back to the request's own category ID when no catid parameter is given.
		if (catid == null)
			catid = req.getCategoryID();
		// Can be null for an unknown or empty ID; sendConfigPage then shows the blank form for
		// adding a category.
		cat = Category.getCat(catid);
		// Any tmpl parameter counts, even an empty one, and picks the template variants of the
		// save and page steps.
		boolean template = req.getParameter("tmpl") == null ? false : true;
		String contextPath = req.getPath();
		// Any path other than the four handled here renders the template page or the edit page.
		if (contextPath.equals("/admin/UpdateNow")) {
			Vector catIDs = new Vector();
			catIDs.addElement(catid);
			String creator = cat.getCreator();
			Log.channel_log.println("Update category from "+creator+" "+catIDs);
			Thread updateThread = new ChannelUpdateThread(creator, catIDs, true);
			try {
				// Waits at most one second for the update thread, then redirects whether or not
				// the update has finished.
				updateThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			res.sendRedirect("/admin/EditCategory?update=1&catid=" + catid);
		} else if (contextPath.equals("/admin/DoEditCategory")) {

			// A report request is answered directly, with no save and no redirect.
			if (req.getParameter("report") != null) {
				sendReport();
				return;
			}

			String param = "";
			int err_code = NO_ERROR;
			
			// The tmpl=1 parameter brings the redirect back to the template page rather than the
			// main edit page.
			if (template) {
				param = "&tmpl=1";
				modifyTemplateConfig();
			} else {
				err_code = modifyConfig();
			}
			if (req.getParameter("ok") != null) {
				// The closeme=1 flag reaches the page as $EXP_CLOSEME = "1".
				res.sendRedirect("/admin/EditCategory?update=1&closeme=1&catid=" + catid + param + "&err=" + err_code);
			} else {
				res.sendRedirect("/admin/EditCategory?update=1&catid=" + catid + param + "&err=" +  err_code);
			}
		} else if (contextPath.equals("/admin/CopyCategory")) {
			copyCategory();
			res.sendRedirect("/admin/EditCategory?catid=" + catid);
		} else if (contextPath.equals("/admin/RemoveCategory")) {
			// The category is removed from the registry and unsubscribed from the default profile;
			// the profile update runs after the redirect has been sent.
			Category.removeCat(catid);
			WebContext.defaultUserProfile.unSubscribeCategory(catid);
			res.sendRedirect("/admin/EditCategory?update=1");
			WebContext.defaultUserProfile.update();
		} else {
			if (template)
				sendTemplateConfigPage();
			else
				sendConfigPage();
		}
	}

	/**
	 * Each constant is the position of its placeholder in the labels array of
	 * sendTemplateConfigPage, so positions 0 to 11 here match its 12 entries. A new placeholder
	 * needs an entry in the array and a constant at the same position.
	 */
	private static int LABEL_UPDATE = 0;
	private static int LABEL_CLOSEME = LABEL_UPDATE + 1;
	private static int LABEL_CAT_ID = LABEL_CLOSEME + 1 ;
	private static int LABEL_CAT_SELECTION = LABEL_CAT_ID + 1;
	private static int LABEL_SEARCH_PAGE = LABEL_CAT_SELECTION + 1;
	private static int	LABEL_FIELD_TEMPLATE = LABEL_SEARCH_PAGE + 1;
	private static int	LABEL_CUSTOMIZE_TEMPLATE = LABEL_FIELD_TEMPLATE + 1;
	private static int LABEL_SPLASH_PAGE = LABEL_CUSTOMIZE_TEMPLATE + 1;
	private static int LABEL_HELP = LABEL_SPLASH_PAGE + 1;
	private static int LABEL_IMAGE = LABEL_HELP + 1;
	private static int LABEL_INSTRUCTIONS = LABEL_IMAGE + 1;
	private static int LABEL_EXAMPLE = LABEL_INSTRUCTIONS + 1;
void sendTemplateConfigPage() throws IOException {
	// expire one day in the past
	res.setExpires(ALWAYS_EXPIRE);
	String[] labels = new String[] {
			"$EXP_UPDATE_OPENER",
			"$EXP_CLOSEME", 
			"$EXP_ID", 
			"$EXP_CATEGORY", 
			"$EXP_SEARCH_PAGE", 
			"$EXP_FIELD_TEMPLATE", 
			"$EXP_CUSTOMIZE_TEMPLATE",
			"$EXP_SPLASH_PAGE", 
			"$EXP_HELP", 
			"$EXP_IMAGE",
			"$EXP_INSTRUCTIONS", 
			"$EXP_EXAMPLE", 
			};

	// Sized to labels, so each LABEL_ constant addresses the value for its placeholder.
	String[] label_strings = new String[labels.length];

	// pass update and closeme flags to the page
	if (req.getParameter("update") != null)
		label_strings[LABEL_UPDATE] = "1";
	else
		label_strings[LABEL_UPDATE] = "0";
	if (req.getParameter("closeme") != null)
		label_strings[LABEL_CLOSEME] = "1";
	else
		label_strings[LABEL_CLOSEME] = "0";

	// category id and selection list
	label_strings[LABEL_CAT_ID] = WebUtil.htmlEscape(catid != null && catid.length() != 0 ? catid : req.getCategoryID());
	label_strings[LABEL_CAT_SELECTION] = getHTMLCategorySelection(catid);

	// templates
	label_strings[LABEL_SEARCH_PAGE] = WebUtil.htmlEscape(cat.getSearchTemplate());
	label_strings[LABEL_FIELD_TEMPLATE] = WebUtil.htmlEscape(cat.getSearchFieldTemplate());
	label_strings[LABEL_SPLASH_PAGE] = WebUtil.htmlEscape(cat.getSplashPage());
	label_strings[LABEL_HELP] = WebUtil.htmlEscape(cat.getHelpFile());
	label_strings[LABEL_IMAGE] = WebUtil.htmlEscape(cat.getHTMLImage());
	label_strings[LABEL_INSTRUCTIONS] = WebUtil.htmlEscape(cat.getInstructions());
	label_strings[LABEL_EXAMPLE] = WebUtil.htmlEscape(cat.getExample());

	res.sendResponseFromTemplate("admin_cat_tmpl.htm", labels, label_strings);
}

	/**
	 * The edit page shares positions 0 to 3 with the template page and continues from 4: NAME is 4
	 * and HELPERCLASS_FOLDER is 18, matching the 19 entries of the labels array in sendConfigPage.
	 */
	private static int LABEL_NAME = LABEL_CAT_SELECTION + 1;
	private static int LABEL_TYPE = LABEL_NAME + 1;
	private static int LABEL_PARENT =LABEL_TYPE + 1; ;
	private static int LABEL_FREQUENCY =LABEL_PARENT + 1; ;
	private static int LABEL_KEYWORDS = LABEL_FREQUENCY + 1;
	private static int LABEL_DESCRIPTION = LABEL_KEYWORDS + 1;
	private static int LABEL_SHARING = LABEL_DESCRIPTION + 1; 
	private static int LABEL_CREATOR = LABEL_SHARING + 1; 
	private static int LABEL_ADDREMOVE = LABEL_CREATOR + 1; 
	private static int LABEL_INFO = LABEL_ADDREMOVE + 1; 
	private static int LABEL_STATUS = LABEL_INFO + 1; 
	private static int LABEL_SORTABLE = LABEL_STATUS + 1; 
	private static int LABEL_SORT_PROPERTY = LABEL_SORTABLE + 1; 
	private static int LABEL_LIST_LAYOUT = LABEL_SORT_PROPERTY + 1; 
	private static int LABEL_HELPERCLASS_FOLDER = LABEL_LIST_LAYOUT + 1; 
	void sendConfigPage() throws IOException {
		// expire one day in the past
		res.setExpires(ALWAYS_EXPIRE);
		String[] labels = new String[] {
			"$EXP_UPDATE_OPENER",
			"$EXP_CLOSEME", 
			"$EXP_ID", 
			"$EXP_CATEGORY", 
			"$EXP_NAME", 
			"$EXP_TYPE", 
			"$EXP_PARENT", 
			"$EXP_FREQUENCY", 
			"$EXP_KEYWORDS", 
			"$EXP_DESCRIPTION", 
			"$EXP_SHARING", 
			"$EXP_CREATOR", 
			"$EXP_ADDREMOVE", 
			"$EXP_INFO", 
			"$EXP_STATUS",
			"$EXP_SORTABLE",
			"$EXP_SORT_PROPERTY", 
			"$EXP_LIST_LAYOUT",
			"$EXP_HELPERCLASS_FOLDER",
		};

		String[] label_strings = new String[labels.length];

	// pass update and closeme flags to the page
	if (req.getParameter("update") != null)
		label_strings[LABEL_UPDATE] = "1";
	else
		label_strings[LABEL_UPDATE] = "0";
	if (req.getParameter("closeme") != null)
		label_strings[LABEL_CLOSEME] = "1";
	else
		label_strings[LABEL_CLOSEME] = "0";
	 
	// A missing or non-numeric err leaves the info text empty, since the parse exception is caught
	// and ignored.
	String error_code = req.getUnEscapedParameter("err");
	label_strings[LABEL_INFO] = "";
		
	if (error_code != null) {
		try {		
			int err = Integer.parseInt(error_code); 
			if (err != NO_ERROR) {
				if (err == INVALID_FREQUENCY) {
					label_strings[LABEL_INFO] = "Update frequency must be integer.";
				} else if (err == INVALID_NAME) {
					label_strings[LABEL_INFO] = "Category name can not be empty.";
				} 
			}
		} catch (Exception e) {				
		}
	}	
	
	// category id and selection list
	label_strings[LABEL_CAT_ID] = WebUtil.htmlEscape(catid != null && catid.length() != 0 ? catid : req.getCategoryID());
	// The first option has an empty value, so choosing it reloads the page with no catid and the
	// blank add form.
	label_strings[LABEL_CAT_SELECTION] = "<OPTION value=\"\"> ~ New Category ~ \r\n" +
									     getHTMLCategorySelection(catid);
	
	// With no category the form is blank, preselects type 2 and Private, and shows an Add button
	// named "add"; modifyConfig checks that name to create a new category.
	if (cat == null) {
		label_strings[LABEL_NAME] = "";
		label_strings[LABEL_TYPE] = getCatTypes(2);
		label_strings[LABEL_PARENT] = "<OPTION SELECTED value=\"\">None\r\n" +  
									  getHTMLCategoryParents(null, catid);
		// The frequency is shown and entered in days.
		label_strings[LABEL_FREQUENCY] = "7"; // default 7 days update frequency
		label_strings[LABEL_KEYWORDS] = "";
		label_strings[LABEL_DESCRIPTION] = "";
		label_strings[LABEL_SHARING] = "<SELECT name=\"private\">" +
									   "<OPTION SELECTED value=1>Private &nbsp;&nbsp;\r\n" +
									   "<OPTION value=0>Public &nbsp;&nbsp;</SELECT>";

		label_strings[LABEL_CREATOR] = "";
		// The creator field is left out here, so a new category's creator falls back to
		// server:port in modifyConfig.
		label_strings[LABEL_ADDREMOVE] = "<input type=submit name=\"add\" value=\"  Add  \" >&nbsp;&nbsp;";
		label_strings[LABEL_STATUS] = "";
		label_strings[LABEL_SORTABLE] = "unchecked";
		label_strings[LABEL_SORT_PROPERTY] = "";		
		label_strings[LABEL_LIST_LAYOUT] = "";
		label_strings[LABEL_HELPERCLASS_FOLDER] = "";
		
	} else {
		label_strings[LABEL_NAME] = WebUtil.htmlEscape(cat.getName());
		label_strings[LABEL_TYPE] = getCatTypes( cat.getType() );
		// The parent list selects the current parent and leaves out the category itself and any
		// non-folder.
		label_strings[LABEL_PARENT] = "<OPTION value=\"\">None\r\n" +
									  getHTMLCategoryParents(cat.getParent(), catid);
		// Whole days by long division, the inverse of the multiplication by ONE_DAY in
		// modifyConfig; any part of a day is truncated.
		label_strings[LABEL_FREQUENCY] = Long.toString(cat.getFrequency()/ONE_DAY);
		label_strings[LABEL_KEYWORDS] = WebUtil.htmlEscape(WebUtil.getString(cat.getKeywords()));
		label_strings[LABEL_DESCRIPTION] = WebUtil.htmlEscape(cat.getDescription());
		// The select is named "private" and sends 1 or 0, which modifyConfig compares with "1".
		label_strings[LABEL_SHARING] = 	"<SELECT name=\"private\">" +
		(cat.isPrivate() ? "<OPTION SELECTED value=1> Private&nbsp;&nbsp;\r\n" +
						   "<OPTION value=0>Public &nbsp;&nbsp;" :
						   "<OPTION value=1>Private\r\n" +
			    		   "<OPTION SELECTED value=0>Public") + "</SELECT>";

		label_strings[LABEL_CREATOR] = "<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Creator:&nbsp;</font>" + 
									   "<input type=text name=\"creator\" value=\"" + 
									   WebUtil.htmlEscape(cat.getCreator()) + "\" size=25>"; 
		label_strings[LABEL_ADDREMOVE] = "<input type=button value=\"Remove\" onClick=\"removeMe();\">&nbsp;&nbsp;";
		// Local categories show "local"; others show "loaded" or "unloaded" and get a Last updated
		// row, which reads "updating now" with a refresh link while an update is running.
		String status = "<tr><td align=right><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">ID:&nbsp;</font></td><td align=left><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">" +
						WebUtil.htmlEscape(catid) +
						"</font></td>" + 
						"<td align=right><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Status:&nbsp;</font></td>" +
						"<td align=left><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">" +
						(cat.isLocal() ? "local" : cat.isLoaded() ? "loaded" : "unloaded" ) + "</font></td></tr>" +
						"<tr><td align=right><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Last modified:&nbsp;</font></td>" +
						"<td align=left colspan=3><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">" +
						WebUtil.htmlEscape((new Date( cat.getLastModifyTime() )).toString()) + "</font></td></tr>" + 
						(cat.isLocal() ? "" : 
	"<tr><td align=right><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Last updated:&nbsp;</font></td>" +
	                    "<td align=left colspan=3><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">" + 
	                       (cat.isUpdating() ? "updating now... <a href=\"/admin/EditCategory?catid=" + WebUtil.htmlEscape(catid) + "\">refresh stats</a>" : 
	                        WebUtil.htmlEscape((new Date(cat.getLastUpdateTime())).toString()) +
						  	" (" + WebUtil.htmlEscape(cat.getStatusString()) +")" ) + 
	                    "</font></td></tr>" ); 		
		label_strings[LABEL_STATUS] = status;
		// The template receives the word "checked" or "unchecked".
		label_strings[LABEL_SORTABLE] = cat.isSortable() ? "checked" : "unchecked";
		label_strings[LABEL_SORT_PROPERTY] = WebUtil.htmlEscape(cat.getSortProperty());
		label_strings[LABEL_LIST_LAYOUT] = WebUtil.htmlEscape(cat.getListLayoutClass());
		label_strings[LABEL_HELPERCLASS_FOLDER] = WebUtil.htmlEscape(cat.getHelperClassFolder());
	}

	res.sendResponseFromTemplate("admin_cat_edit.htm", labels, label_strings);
	}

void copyCategory() {
	String newid = req.getUnEscapedParameter("newid");
	// With no newid nothing is copied, and the redirect opens the original category.
	if (newid == null) return;

	// Reads a fresh instance of the original, saves it under the new ID and registers it, so the
	// original stays as it was. catid is then updated so the redirect opens the copy.
	cat = Category.read(WebContext.DIR_DATA + File.separator + "categories" + File.separator + catid + File.separator + "properties.dat");
	cat.setID(newid);
	// The copy is marked local, loaded and OK before it is saved and registered under the new ID.
	cat.initLocalStatus();
	cat.setLocal(true);
	cat.setLoaded(true);
	cat.setStatus(Category.STATUS_OK);
	cat.save(true);
	Category.addCat(cat);
	catid = newid;
}

int modifyConfig() {
	String name;

	int err_code = NO_ERROR;
	
	// An empty or missing name returns INVALID_NAME before the category is touched.
	if ((name = req.getUnEscapedParameter("name")) == null || name.length() == 0)
		return INVALID_NAME;

	// The Add button, or a catid that matches no category, creates a new category whose ID comes
	// from getUniqueID(name).
	if (cat == null || req.getParameter("add") != null) {
		cat = new Category();
		cat.setID( Category.getUniqueID(name) );
	}

	// catid follows the saved category, so the redirect in service opens it, new ID included.
	catid = cat.getID();

	cat.setName(name);
	// The type must be an integer; a non-numeric value throws out of this method before the
	// category is saved.
	cat.setType(Integer.parseInt(req.getUnEscapedParameter("type")));
	String parent = req.getUnEscapedParameter("parent");
	Category catParent = Category.getCat(parent, true);
	// Detach from the old parent; attach to the new parent only if it exists locally
	Category oldParentCat = Category.getCat(cat.getParent(), true);
	// When the parent is unchanged, the child is removed and then added back to that same parent,
	// and each parent is saved.
	if (oldParentCat != null) {
		oldParentCat.removeChild(catid);
		oldParentCat.save(true);
	}
	if (catParent != null) {

		cat.setParent(parent);

		catParent.addChild(catid);
		catParent.save(true);
	} else {
		cat.setParent("");
	}
	try {
		// For example freq "7" stores 7 * ONE_DAY.
		long freq = Long.parseLong(req.getParameter("freq"));
		// frequency is given in days
		cat.setFrequency(freq*ONE_DAY);
	} catch (NumberFormatException e) {		
		// A bad frequency keeps the previous value, or the new Category's value, and the rest of
		// the form is still saved.
		err_code = INVALID_FREQUENCY;
	}  
	cat.setKeywords(WebUtil.getString(WebUtil.parseTerms(req.getParameter("keywords"))));

	cat.setDescription(req.getUnEscapedParameter("description"));
	cat.setPrivate(req.getParameter("private").equals("1"));


	// Sort and list-layout settings are only read for TYPE_DS; other types keep their stored
	// values.
	if (cat.getType() == Category.TYPE_DS) {

		if(req.getParameter("sortable") != null) {
		// Only the value "1" makes the category sortable; an absent parameter clears it.
		cat.setSortable(req.getParameter("sortable").equals("1"));
		} else {
			cat.setSortable(false);
		}
		
		if(req.getParameter("sortproperty") != null) {		
			cat.setSortProperty(req.getUnEscapedParameter("sortproperty"));
		} else {
			cat.setSortProperty("");
		}

		cat.setListLayoutClass(req.getUnEscapedParameter("listlayout"));
		
	}
	
	cat.setHelperClassFolder(req.getUnEscapedParameter("helperclassfolder"));
	

	String creator = req.getUnEscapedParameter("creator");
	// The creator field is only on the form for existing categories, so a new category gets the
	// server name and port, such as "name:80".
	if (creator != null)
		cat.setCreator(creator);
	else
		cat.setCreator(WebContext.getServerName() + ":" + WebContext.getPort());

	// now create a new category or replace an existing one
	cat.setLocal(true);
	cat.setLoaded(true);
	cat.setStatus(Category.STATUS_OK);

	cat.save(true);
	Category.addCat(cat);	

	
	// Called after the save, so the report sees the stored state.
	sendConfigToMaster(cat);
				
	return err_code;
}



/**
 * Works on the existing category in cat; unlike modifyConfig it neither registers the category
 * again nor reports it to the master.
 */
void modifyTemplateConfig() {

	cat.setSearchTemplate(req.getUnEscapedParameter("searchtmpl"));
	cat.setSearchFieldTemplate(req.getUnEscapedParameter("fieldtmpl"));
	cat.setSplashPage(req.getUnEscapedParameter("splash"));
	cat.setHelpFile(req.getUnEscapedParameter("help"));
	cat.setHTMLImage(req.getUnEscapedParameter("image"));
	cat.setInstructions(req.getUnEscapedParameter("instructions"));
	cat.setExample(req.getUnEscapedParameter("example"));

	cat.setLocal(true);
	cat.setLoaded(true);
	cat.setStatus(Category.STATUS_OK);

	cat.save(true);
	
}

static void sendConfigToMaster(Category cat) {
	// Only local, public categories are reported.
	if (cat.isLocal() && !cat.isPrivate()) {
		// send report to master - do not need to wait.
		new ReportThread(cat);
	}
}


/**
 * Lists only loaded categories, as options whose value is the ID and whose text is the name, and
 * marks currentId as selected.
 */
static String getHTMLCategorySelection(String currentId) {
	StringBuffer buffer = new StringBuffer();
	Category cat;

	Vector cats = Category.getCategories(true);
	int n = cats.size();
	for (int i = 0; i < n; i++) {
		cat = Category.getCat((String)cats.elementAt(i));
		if (cat.isLoaded() ) {
			buffer.append("<OPTION ");
			if (currentId != null && cat.getID().equals(currentId))
				buffer.append(" SELECTED ");
			buffer.append(" VALUE=\"" + WebUtil.htmlEscape(cat.getID()) + "\" >" + WebUtil.htmlEscape(cat.getName()) + "&nbsp;&nbsp;&nbsp;\r\n");
		}
	}
	return buffer.toString();
}


/**
 * Lists folders only and skips currentId, so a category cannot be offered as its own parent;
 * loaded state is not checked here.
 */
static String getHTMLCategoryParents(String parent, String currentId) {
	StringBuffer buffer = new StringBuffer();
	String catID;
	Category cat;

	Vector cats = Category.getCategories(true);
	int n = cats.size();
	for (int i = 0; i < n; i++) {
		catID = (String) cats.elementAt(i);
		cat = Category.getCat(catID);

		if (currentId != null && catID.equals(currentId))
			continue;

		if (!cat.isFolder())
			continue;

		buffer.append("<OPTION ");
		if (parent != null && catID.equals(parent))
			buffer.append(" SELECTED ");
		buffer.append(" VALUE=\"" + WebUtil.htmlEscape(cat.getID()) + "\" >" + WebUtil.htmlEscape(cat.getName()) + "&nbsp;&nbsp;&nbsp;\r\n");
	}
	return buffer.toString();
}

/**
 * The option value is the index into Category.type_description, which is also how the report looks
 * up a category's type text.
 */
String getCatTypes(int currentType) {
	StringBuffer buffer = new StringBuffer();

	for (int i = 0; i < Category.type_description.length; i++) {
		buffer.append("<OPTION ");
		if (i == currentType) 
			buffer.append(" SELECTED ");
		buffer.append(" value="+ i + ">" + WebUtil.htmlEscape(Category.type_description[i]) + "&nbsp;&nbsp;");
	}
	return buffer.toString();
}



void sendReport() throws IOException {
	// expire one day in the past
	res.setExpires(ALWAYS_EXPIRE);

	// output as HTML table or plain text
	String def = req.getUnEscapedParameter("table");
	// Only table=1 gives HTML; any other value or none gives plain text.
	boolean table = def != null && def.equals("1") ? true : false;

	PrintStream ps = res.getPrintStream();
	// cat_rep.txt in the data directory is overwritten on each report; in guide mode nothing is
	// written to it, so it is left empty.
	PrintStream catfile = new PrintStream(new FileOutputStream(WebContext.DIR_DATA+File.separator+"cat_rep.txt"));
	

	if (!table)
		res.setHeader("Content-Type", "text/plain");
	// Headers go out before the body, so the content type must be set by this point.
	res.flushHeaders();

	

	Category cat;
	Vector cats = Category.getCategories(true);

	int total = 0;
	int folders = 0;
	Vector defaultList = WebContext.defaultUserProfile.getCategoryList();
	String def_flag = req.getUnEscapedParameter("def");
	// def=1 keeps only categories in the default profile's list; nondef=1 keeps only those outside
	// it; both together keep none.
	boolean def_only = def_flag != null && def_flag.equals("1") ? true : false;
	String nondef_flag = req.getUnEscapedParameter("nondef");
	boolean nondef_only = nondef_flag != null && nondef_flag.equals("1") ? true : false;


	if (req.getParameter("guide") != null) {
		// The guide frequency divided by 1000, so 86400000 prints as update_frequency=86400.
		ps.println("update_frequency="+WebContext.guideUpdateFrequency/1000L);
		ps.println();
	} else {
		// send report header
		if (table) {
			ps.println("<center><h2>Category Report</h2></center>");
			ps.println("<table cellspacing=2 cellpadding=2 border=1>");	
			ps.println("<tr><td><b>Name</b></td><td><b>ID</b></td><td><b>Type</b></td><td><b>Parent Name</b></td><td><b>Creator</b></td></tr>");
		}
	}
	int n=0;
	for (int i = 0; i < cats.size(); i++) {
		String catID = (String)cats.elementAt(i);
		cat = Category.getCat(catID);
		if (cat == null)
			continue;
		
		if (req.getParameter("guide") != null) {
			// write public categories in guide format
			if (!cat.isPrivate()) {
				Category.toGuideFormat(ps, cat);
				if (req.getParameter("send") != null) {
					new ReportThread(cat);
					n++;
				}
			}
		} else {
			// The def and nondef filters apply only to the normal report, not to guide mode.
			if (!(def_only && !defaultList.contains(catID)) && !(nondef_only && defaultList.contains(catID)) ) {
		
				if (cat.isFolder()) 
					folders++;
				total++;

				// generate category description
				if (!table) {
					Category.toReportFormat(ps, cat);
				} else {
					Category parent = Category.getCat(cat.getParent());
					ps.println( "<tr><td>" + WebUtil.htmlEscape(cat.getName()) + "</td><td>" +
								 WebUtil.htmlEscape(cat.getID()) + "</td><td>" + 
								 WebUtil.htmlEscape(Category.type_description[cat.getType()]) + "</td><td>" + 
								 (parent != null ? WebUtil.htmlEscape(parent.getName()) : "&nbsp;")  + "</td><td>" + 
								 WebUtil.htmlEscape(cat.getCreator()) + "</td></tr>");
				}

				Category.toReportFormat(catfile, cat);
			}
		}
	}
	
	if (req.getParameter("guide") == null) {
		if (table) {
			ps.println("</table>");
			// Categories is total minus folders, so 10 listed with 3 folders prints "Total : 10
			// Folder: 3 Categories: 7".
			ps.println("Total : " + total + " Folder: "+folders+ " Categories: "+ (total - folders));
		} else {
			ps.println("Total : " + total + " Folder: "+folders+ " Categories: "+ (total - folders));
		}
	}
	catfile.close();
}

}
