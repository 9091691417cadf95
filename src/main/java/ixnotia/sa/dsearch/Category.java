/*
 * Keeps every search channel ("category") in one static registry, ordered by name and keyed by ID,
 * and moves categories between memory, per-category folders under the data directory, a plain-text
 * guide, import/export bundles and text reports. The static categories field starts out null, so
 * reset must run before anything that reads or registers a category. getCat reads a category's
 * properties.dat through read(String) when it is missing or only a guide stub, then hands it to
 * addCat, which places it by name. Each category serializes itself as a length-prefixed run of
 * tagged records, and export and getUpdateFromFile wrap those records, together with search
 * engines and files, in a bundle of the same shape. The static methods near the end drive
 * command-line tools that check, list and rebuild the category set.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.parser.Item;
import ixnotia.sa.util.AdHTML;
import ixnotia.sa.util.ChannelFile;
import ixnotia.sa.util.HashQueue;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.NamedSite;
import ixnotia.sa.util.RAFSerializable;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.WebContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each instance is one category: its type and matching profile object, source IDs, templates, tree
 * links and update state. Every instance method is synchronized on the category, and
 * read/save(RandomAccessFile) supply the RAFSerializable form used inside bundles.
 */
public class Category implements WebConstants, RAFSerializable
{
	
	/**
	 * read compares this against the version string stored in each record and skips the whole
	 * record when they differ, so changing it makes every previously saved category unreadable.
	 */
	public static String VERSION = "1.0";
	
	/**
	 * Type codes double as indexes into profile_class_names and type_description, so both arrays
	 * must keep this order. A type of -1 means "not set", and save refuses to write such a
	 * category.
	 */
	public final static int TYPE_DS = 0;
	public final static int TYPE_SEARCH_LINK = 1;
	public final static int TYPE_CONTENT = 2;
	public final static int TYPE_FOLDER = 3;
	
	// column property
	public final static int COLUMN_SORTABLE = 0x02;
	/**
	 * Column flags that parseSortProperty ORs together for each column; each is a separate bit, so
	 * a column can be sortable and aligned at once, e.g. 0x02|0x04 = 0x06.
	 */
	public final static int COLUMN_ALIGN_RIGHT = 0x04;
	public final static int COLUMN_ALIGN_LEFT = 0x08;
	public final static int COLUMN_ALIGN_CENTER = 0x10;
	
	// property bits
	private static int FILL_LAST = 0x02;
	/**
	 * Bits of the property field, which is saved as one int under the Property tag. UNLOADED marks
	 * a stub made from the guide whose full properties have not been read yet.
	 */
	private static int PRIVATE = 0x04;
	private static int UNLOADED = 0x08;

	// status
	public final static int STATUS_OK = 0;
	public final static int STATUS_UPDATE_ERROR = 1;
	public final static int STATUS_UPDATE_REMOVED = 2;
	
	/**
	 * Indexed by the STATUS_ codes in getStatusString, so a new status code needs a matching entry
	 * at the same position.
	 */
	public static final String[] statusDescriptions = 
	{
		"successful",
		"error",
		"removed by creator",
	};
	
	/**
	 * Set to STATUS_UPDATE_REMOVED by updateFromCreator and getUpdateFromFile when the creator no
	 * longer offers the category; it is saved with the category.
	 */
	private int status = STATUS_OK;

	private String id = "";
	private String name = "";	

	private int type = -1;
	private String parent = "";
	private Vector children = new Vector();
	/**
	 * Defaults to this server's "name:port"; updateFromCreator compares the stored creator with
	 * the same string to tell its own categories from remote ones.
	 */
	private String creator = WebContext.getServerName() + ":" + WebContext.getPort();
	
	/**
	 * lastUpdateTime records when the category was last fetched or confirmed, lastModifyTime when
	 * its content last changed; export compares lastModifyTime against what the requester already
	 * has.
	 */
	private long lastUpdateTime = System.currentTimeMillis();
	private long lastModifyTime = System.currentTimeMillis();
	
	private String splashPage = "";
	private String template = "";
	private String searchFieldTemplate = "";
	private String customizeTemplate = "";
	private String image = "";
	
	private String description = "";
	private Vector keywords = new Vector();
	private String example = "";
	private String instructions = "";

	// collection
	private boolean sortable = false;
	private String sortProperty = "";
	private String listLayoutClass = "";
	private String helperClassFolder = "";
	
	/**
	 * colPropertyHash and colNames are derived from sortProperty by parseSortProperty and are
	 * never saved themselves; read rebuilds them when it reaches the Sort Property tag.
	 */
	private Hashtable colPropertyHash = new Hashtable();
	private Vector colNames = new Vector();
	
	// mandatory
	private String titleColName = "Title";
	/**
	 * Column names that parseSortProperty may replace from "Title=..." and "Source=..." entries;
	 * they are not saved on their own.
	 */
	private String sourceColName = "Source";
	private Vector related_catids = new Vector();
	
	/**
	 * IDs of the search engines this category uses; setType empties it when the type becomes
	 * content or folder.
	 */
	private Vector src_ids = new Vector();
	/**
	 * Built by setSearchFieldTemplate: a checkbox name maps to a Vector of checked values, and
	 * every other input or select name maps to one String value.
	 */
	private Hashtable attr_hash = new Hashtable();
	
	/**
	 * Bits 0x02, 0x04 and 0x08 correspond to the FILL_LAST, PRIVATE and UNLOADED constants above.
	 */
	private int property; // bit 1: fill with last parameters, 2: private, 3: unloaded

	private Profile profile;
	
	private String tipsFile = "";
	private Vector tips = new Vector();
	
	/**
	 * Milliseconds; mergeGuide sets it to 0 for guide stubs and generateCats reads it as whole
	 * days times ONE_DAY.
	 */
	private long updateFrequency = 604800000L; // one week
	private String helpFile = "";

	// tags
	private static String ID = "ID";
    /**
     * Record tag names written by save and matched by read. Renaming one makes existing files fall
     * into read's "Ignore tag" branch, so that field silently keeps its default.
     */
    private static String TYPE = "Type";
    private static String NAME = "Name";
    private static String TEMPLATE = "Template";
    private static String SEARCH_FIELD_TEMPLATE = "Search Field Template";
    private static String IMAGE = "Image";
    private static String DESCRIPTION = "Description";
    private static String EXAMPLE = "Example";
    private static String INSTRUCTIONS = "Instructions";
    private static String SOURCE_IDS = "Sources";
    private static String PROFILE = "Profile";
    private static String TIPS_FILE = "Tips file";
    private static String PROPERTY = "Property";
    private static String RELATED = "Related";
	private static String CUSTOMIZE_TEMPLATE = "Customize Template";
    private static String KEYWORDS = "Keywords";
    private static String PARENT = "Parent";
    private static String CREATOR = "Creator";
    private static String UPDATETIME = "Update time";
    private static String CHILDREN = "Sub Channels";
    private static String SPLASH_PAGE = "Custom Start Page";
	private static String FREQUENCY = "Frequency";
	private static String HELP_FILE = "Help";
	private static String STATUS = "Status";
    private static String MODIFYTIME = "Modify time";
    
	private static String SORTABLE = "Sortable";
	private static String SORT_PROPERTY = "Sort Property";
	private static String LIST_LAYOUT_CLASS = "List Layout Class";
	private static String HELPERCLASS_FOLDER = "Helper Class Folder";

    /**
     * A non-null thread marks an update in progress. getCat will not reread an unloaded category
     * from disk while it is set, and getUpdateFromFile clears it when a reply says the category is
     * gone or unchanged.
     */
    private Thread updateThread;
    /**
     * Mirrors whether the ".local" marker file exists in the category folder; initLocalStatus
     * reads it and setLocal writes or deletes it.
     */
    private boolean local = false; // take note that this attribute is only a indication.

	public String toString()
	{
		return "ID: " + id + "NAME: " + name + " TYPE: " + type;
	}

	/**
	 * Builds an ID from the directory-safe form of the name plus "-" and a random number, e.g. a
	 * name that makeDirName turns into "news" could give "news-48213".
	 */
	public static String getUniqueID(String name)
	{
		return WebUtil.makeDirName(name) + "-" + Math.abs(WebContext.randomGenerator.nextInt()); 
	}

	public synchronized boolean isFolder()
	{
		if (type != TYPE_FOLDER)
			return false;
		else
			return true;
	}

	public synchronized boolean isUpdating()
	{
		if (updateThread == null)
			return false;
		else
			return true;
	}
	
	public synchronized void setUpdating(Thread t)
	{
        updateThread = t;
	}
	
	public synchronized Thread getUpdateThread()
	{
		return updateThread;
	}

    public synchronized Hashtable getQueryAttributes()
    {
        return attr_hash;
    }

	public static String[] profile_class_names = 
	{
		"ixnotia.sa.dsearch.DSProfile", 
		"ixnotia.sa.dsearch.SLProfile",
		"ixnotia.sa.dsearch.GenericProfile",
		"ixnotia.sa.dsearch.GenericProfile", // folder
	};
	
	public static String[] type_description = 
	{
		"Distributed Search",
		"Search Link",
		"Content", 
		"Folder",
	};

	private static HashQueue categories;
	
	/**
	 * Swapping the type also swaps the profile: the class at profile_class_names[aType] is created
	 * by reflection and bound to this ID. Between two GenericProfile types the sites are copied
	 * over, so changing Search Link to Content keeps the site list. Content profiles are marked
	 * expanded, and content and folder types drop their source IDs. If creation fails, for example
	 * with an index outside the array, type keeps the new value while profile becomes null.
	 */
	public synchronized void setType(int aType)
	{
		if (type == aType)
			return;
			
		Profile old_profile = profile;
		
		type = aType;
		try
		{
			// Needs a public no-argument constructor on the named class; the cast fails if it is
			// not a Profile.
			profile = (Profile)Class.forName(profile_class_names[type]).newInstance();
			profile.setCatID(id);
			
			if (old_profile != null 
				&& old_profile instanceof GenericProfile
				&& profile instanceof GenericProfile)
			{
				GenericProfile.copySites((GenericProfile)profile, (GenericProfile)old_profile);
			}
			
			if (aType == TYPE_CONTENT)
				((GenericProfile)profile).setExpanded(true);
			if (aType == TYPE_CONTENT || aType == TYPE_FOLDER)
				src_ids = new Vector();
		}
		catch (Exception e)
		{
			Log.error_log.println("Error setting category type to " + aType + " ID: [" + id + "]");
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			profile = null;
		}
	}
	
	public synchronized int getType() {return type;}
	
	public synchronized String getTipsFile() {return tipsFile;}
	
	/**
	 * Passing null clears both the file name and the loaded tips; any other name is kept and its
	 * file is read at once.
	 */
	public synchronized void setTipsFile(String f)
	{
		if (f == null)
		{
			tipsFile = "";
			tips = new Vector();
		}
		else
		{
			tipsFile = f;
			loadTips();
		}
	}
	
	/**
	 * One tip per line of a file in this category's folder. The list is emptied first, so a
	 * missing or rejected file leaves no tips rather than the old ones. isCategoryFile turns away
	 * any name that resolves outside the category folder, such as one containing "..".
	 */
	private void loadTips()
	{
		DataInputStream f = null;
		final String filename = WebContext.DIR_DATA + File.separator + "categories" + File.separator + id + File.separator + tipsFile;
		try
		{
			tips = new Vector();
			// A file that does not exist is ignored without logging; other I/O errors are logged
			// and keep whatever lines were read before the error.
			if (!isCategoryFile(filename))
				return;
			f = new DataInputStream(new FileInputStream(filename));
			String line;
			
			while ((line = f.readLine()) != null)
			{
				tips.addElement(line);
			}
			
			f.close();
		}
		catch (FileNotFoundException fnf)
		{
		}
		catch (IOException e)
		{
			Log.error_log.println(Log.LOG_LEVEL_ALL, "I/O Error reading tips file [" + tipsFile + "].");
		}
		finally
		{
			try
			{
				if (f != null)
					f.close();
			}
			catch (IOException e1) {}
		}
	}
	
	/**
	 * Picks a tip at random; an empty list gives "" so callers can print the result without
	 * checks.
	 */
	public synchronized String getOneTip()
	{
		if (tips == null || tips.size() == 0)
			return "";
		else
		{
			// The absolute value is taken before the modulo so the index is never negative; with 3
			// tips a draw of -7 gives 7 % 3 = 1, the second tip.
			int i = Math.abs(WebContext.randomGenerator.nextInt()) % tips.size();
			return (String)tips.elementAt(i);
		}
	}
	
	/**
	 * Re-registers the category, because addCat places entries by name and a new name can change
	 * its position.
	 */
	public synchronized void setName(String aName)
	{
		name = aName;
		addCat(this);
	}
	public synchronized String getName() {return name;}

	public synchronized void setHTMLImage(String file) {image = file;}
	public synchronized String getHTMLImage() {return image;}

	public synchronized void setDescription(String descr){description = descr;}
	public synchronized void setExample(String example){this.example = example;}
	public synchronized void setInstructions(String instr){this.instructions = instr;}
	public synchronized String getDescription(){return description;}
	public synchronized String getExample(){return example;}
	public synchronized String getInstructions(){return instructions;}
	
	public synchronized String getID() {return id;}
	
	/**
	 * The profile learns the new ID as well, and addCat files the category under it; an entry
	 * already stored under the previous ID is not removed here.
	 */
	public synchronized void setID(String catID)
	{
		id = catID;
		if (profile != null)
			profile.setCatID(id);
		addCat(this);
	}
	
	public synchronized Profile getProfile() {return profile;}
	/**
	 * Returns a copy from the profile's clone method, or null when setType failed or was never
	 * called.
	 */
	public synchronized Profile getClonedProfile()
	{
		if (profile != null)
			return (Profile)profile.clone();
		else
			return null;
	}

	public synchronized void setCustomizeTemplate(String t) {customizeTemplate = t;}
	public synchronized String getCustomizeTemplate() {return customizeTemplate;}

	public synchronized void setHelpFile(String t) {helpFile = t;}
	public synchronized String getHelpFile() {return helpFile;}

	public synchronized void setFrequency(long freq) {updateFrequency = freq;}
	public synchronized long getFrequency() {return updateFrequency;}

	public synchronized void setStatus(int s) {status = s;}
	public synchronized int getStatus() {return status;}

	public synchronized boolean isSortable() {return sortable;}
	public synchronized void setSortable(boolean s) {sortable = s;}
	
	public synchronized String getSortProperty() {return sortProperty;}
	/**
	 * Reparsing right away keeps colNames, colPropertyHash and the title and source column names
	 * in step with the string.
	 */
	public synchronized void setSortProperty(String aSortProperty)
	{
		this.sortProperty = aSortProperty;
		parseSortProperty(sortProperty);
	}
	
	public synchronized String getListLayoutClass() {return listLayoutClass;}
	public synchronized void setListLayoutClass(String s) {listLayoutClass = s;}
	
	public synchronized String getHelperClassFolder() {return helperClassFolder;}
	public synchronized void setHelperClassFolder(String s) {
		helperClassFolder = s;
	}

	public synchronized String getStatusString() {return statusDescriptions[status];}
	
	public synchronized Vector getKeywords(){return keywords;}
	/**
	 * Null clears the keywords; otherwise WebUtil.parsePhrases splits the string into its phrases.
	 */
	public synchronized void setKeywords(String str)
	{
		keywords = (str == null ? new Vector() : WebUtil.parsePhrases(str));
	}

	public synchronized void setSearchTemplate(String t) {template = t;}
	public synchronized String getSearchTemplate() {return template;}

	/**
	 * Fills attr_hash with a form's default values. A non-empty name selects a file in this
	 * category's folder, skipped if it resolves outside it. An empty name uses the shared default
	 * field template, but only for types that have a search page. A null argument changes nothing.
	 * Entries already in attr_hash from an earlier call are kept, and lines are scanned one at a
	 * time, so each tag must sit on one line.
	 */
	public synchronized void setSearchFieldTemplate(String t)
	{
		if (t == null)
			return;
			
		searchFieldTemplate = t;
		
		String filename = null;
		if (searchFieldTemplate.length() > 0)
		{
			filename = WebContext.DIR_DATA + File.separator + "categories" + File.separator + id + File.separator + searchFieldTemplate;
			if (!isCategoryFile(filename))
				return;
		}
		else
		{
			if (getSearchPage() == null)
				return;
			filename = WebContext.ROOT + File.separator + "template" + File.separator + "field_qt_tmpl.htm";
		}

		DataInputStream f = null;
		
		try
		{
			f = new DataInputStream(new FileInputStream(filename));
			String line;
			String menuName = null;
			
			while ((line = f.readLine()) != null)
			{
				// Keywords are matched in a lower-case copy, while name and value are cut from the
				// original line at the same offsets so their case is kept.
				String tmp = line.toLowerCase();
				int start, end;
				String name = "";
				String value = "";
				String type = "";
				boolean checked = false;

				// An input line is used only if it has type=, name="..." and value="..."; e.g.
				// <input type=checkbox name="lang" value="en" checked> adds "en" to the Vector
				// stored under "lang". A type value must be followed by a space, so "type=text>"
				// with no space skips the line.
				if ((start = tmp.indexOf("input")) != -1)
				{
					if ((start = tmp.indexOf("type=")) != -1)
					{
						int tmpStart = start + "type=".length();
						if ((end = tmp.indexOf(" ", tmpStart)) != -1)
						{
							type = tmp.substring(tmpStart, end);
						}
						else
							continue;
					}
					else
						continue;
						
					if ((start = tmp.indexOf("name=\"")) != -1)
					{
						int tmpStart = start + "name=\"".length();
						if ((end = tmp.indexOf("\"", tmpStart)) != -1)
						{
							name = line.substring(tmpStart, end);
						}
						else
							continue;
					}
					else
						continue;

					if ((start = tmp.indexOf("value=\"")) != -1)
					{
						int tmpStart = start + "value=\"".length();
						if ((end = tmp.indexOf("\"", tmpStart)) != -1)
						{
							// The value is HTML-unescaped and then run through WebUtil.escape, so
							// it is stored in the escaped form.
							value = WebUtil.escape(WebUtil.htmlUnEscape(line.substring(tmpStart, end)));
						}
						else
							continue;
					}
					else
						continue;
					
					if (tmp.indexOf("checked") != -1)
						checked = true;
						
					if (type.equals("checkbox"))
					{
						// Checkbox: the name always gets a Vector, even if empty, and only checked
						// boxes add their value, so several checked boxes of one name gather into
						// one list.
						Vector values = (Vector)attr_hash.get(name);
						if (values == null)
						{
							values = new Vector();
							attr_hash.put(name, values);
						}
						
						if (checked)
							values.addElement(value);
					}
					else
					{
						// Radio and other inputs: the first time a name appears it maps to "", and
						// a checked one replaces it, so the last checked radio in the file wins.
						if (attr_hash.get(name) == null)
							attr_hash.put(name, "");
						if (checked)
							attr_hash.put(name, value);
					}
				}
				else if ((start = tmp.indexOf("select")) != -1 && tmp.indexOf("selected") == -1)
				{
					// A select line that does not also contain "selected" names the menu whose
					// option lines follow; a line that does contain it falls through to the option
					// branch instead.
					if ((start = tmp.indexOf("name=\"")) != -1)
					{
						int tmpStart = start + "name=\"".length();
						if ((end = tmp.indexOf("\"", tmpStart)) != -1)
						{
							menuName = line.substring(tmpStart, end);
						}
					}
				}
				else if ((start = tmp.indexOf("option")) != -1)
				{
					// Options before any select line are ignored. The first option of a menu
					// becomes its value, and a later one replaces it only when marked selected:
					// options "a" then "b" selected leave "b", options "a" then "b" leave "a".
					if (menuName != null)
					{
						if ((start = tmp.indexOf("value=\"")) != -1)
						{
							int tmpStart = start + "value=\"".length();
							if ((end = tmp.indexOf("\"", tmpStart)) != -1)
							{
								value = WebUtil.escape(WebUtil.htmlUnEscape(line.substring(tmpStart, end)));
							}
							else
								continue;
						}
						else
							continue;

						if (tmp.indexOf("selected") != -1)
							checked = true;
							
						if (attr_hash.get(menuName) != null && !checked)
							continue;
						attr_hash.put(menuName, value);
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// Any parse or read failure is only logged; entries gathered up to that line stay in
			// attr_hash.
			Log.error_log.println("Error parsing query attributes: " + filename);
		}
		finally
		{
			try
			{
				if (f != null)
					f.close();
			}
			catch (Exception e)
			{
				;
			}
		}
	}
	
	public synchronized String getSearchFieldTemplate() {return searchFieldTemplate;}

	/**
	 * Only distributed-search and search-link categories have a search page; for the others this
	 * is null, which setSearchFieldTemplate uses to skip the default template.
	 */
	public synchronized String getSearchPage()
	{
		if (type == TYPE_DS || type == TYPE_SEARCH_LINK)
			return "/SearchPage?cat=" + id;
		else
			return null;
	}
	
	public synchronized String getParent() {return parent;}
	/**
	 * A category cannot be made its own parent; such a call leaves the parent unchanged.
	 */
	public synchronized void setParent(String p) {if (!id.equals(p)) parent = p;}
	
	public synchronized  String getCreator(){return creator;}
	public synchronized void setCreator(String aCreator){creator = aCreator;}
	
	public synchronized Vector getChildren(){return children;}
	/**
	 * Duplicates are ignored, so reading the same child list twice does not repeat IDs.
	 */
	public synchronized void addChild(String catID) 
	{
		if (!children.contains(catID))
            children.addElement(catID);
    }
    public synchronized void removeChild(String catID) {children.removeElement(catID);}
    /**
     * Stores a copy so later changes to the caller's Vector do not reorder the children; null
     * leaves the order as is.
     */
    public synchronized void resetChildOrder(Vector newKeys)
    {
        if (newKeys != null) children = (Vector)newKeys.clone();
    }
	
	public synchronized String getSplashPage() {return splashPage;}
	public synchronized void setSplashPage(String aSplash) {this.splashPage = aSplash;}
	
	public synchronized long getLastUpdateTime(){return lastUpdateTime;}
	public synchronized void setLastUpdateTime(){lastUpdateTime = System.currentTimeMillis();}
	public synchronized void setLastUpdateTime(long ltime){lastUpdateTime = ltime;}
	
	public synchronized long getLastModifyTime(){return lastModifyTime;}
	public synchronized void setModifiedTime(){setModifiedTime(System.currentTimeMillis(), true);}
	/**
	 * With update true the update time moves too, so a local edit also counts as fresh;
	 * generateCats passes false to restore only the saved modify time.
	 */
	public synchronized void setModifiedTime(long time, boolean update){lastModifyTime = time; if (update) lastUpdateTime = time;}

	public synchronized Vector getSourceIDs(){return src_ids;}
	/**
	 * Stores a copy of the given order; like setRelatedCatOrder, a null argument throws.
	 */
	public synchronized void setSourceOrder(Vector order){src_ids = (Vector)order.clone();}
	public synchronized void addSource(String srcID)
	{
		if (!src_ids.contains(srcID))
        	src_ids.addElement(srcID);
    }
	public synchronized void removeSource(String s)
	{
		src_ids.removeElement(s);
    }
	public synchronized boolean isSourceSelected(String source) {return src_ids.contains(source);}

	public synchronized Vector getRelatedCatIDs(){return related_catids;}
	public synchronized void setRelatedCatOrder(Vector order){related_catids = (Vector)order.clone();}
	public synchronized void addRelatedCat(String catID){if (!related_catids.contains(catID)) related_catids.addElement(catID);}
	public synchronized void removeRelatedCat(String catID){related_catids.removeElement(catID);}
	public synchronized boolean isCatRelated(String catID){return related_catids.contains(catID);}

	/**
	 * Loaded is the absence of the UNLOADED bit, so a new Category, whose property is 0, counts as
	 * loaded.
	 */
	public synchronized boolean isLoaded()
	{
		if ((property&UNLOADED) != 0) return false;
		else return true;
	}
	public synchronized void setLoaded(boolean loaded)
	{
		if (loaded) property &= ~UNLOADED;
		else property |= UNLOADED;
	}
	public synchronized boolean isLocal() {return local;}
	/**
	 * Reads the ".local" marker in the category folder; read(String) calls this after loading
	 * because the flag is not part of properties.dat.
	 */
	public synchronized void initLocalStatus()
	{
		local = (new File(WebContext.DIR_DATA + File.separator + "categories" + File.separator + id + File.separator + ".local")).exists();
	}

	/**
	 * The marker file holds "Local=1"; clearing deletes it. The in-memory flag is set to the
	 * requested value even when writing the marker fails.
	 */
	public synchronized void setLocal(boolean isLocal)
	{
		if (isLocal == local) return;
		if (isLocal)
		{
			try
			{
				// a new category's folder is made by save, which may come after this
				new File(WebContext.DIR_DATA + File.separator + "categories" + File.separator + id).mkdirs();
				PrintStream f = new PrintStream(new FileOutputStream(WebContext.DIR_DATA + File.separator + "categories" + File.separator + id + File.separator + ".local"));
				f.println("Local=1");
				f.close();
			}
			catch (Exception e)
			{
				Log.error_log.println("Error set category [" + id + "] status to local");
				Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			}
		}
		else
		{
			(new File(WebContext.DIR_DATA + File.separator + "categories" + File.separator + id + File.separator + ".local")).delete();
		}
		local = isLocal;
	}

	/**
	 * Bit 0x02 of property; the report shows it as "Use most recent parameter".
	 */
	public synchronized boolean isFillWithLastParameters()
	{
		if ((property&FILL_LAST) == 0) return false;
		else return true;
	}
	public synchronized void setFillWithLastParameters(boolean fillLast)
	{
		if (fillLast) property |= FILL_LAST;
		else property &= ~FILL_LAST;
	}

	public synchronized boolean isPrivate()
	{
		if ((property&PRIVATE) == 0) return false;
		else return true;
	}
	public synchronized void setPrivate(boolean isPrivate)
	{
		if (isPrivate) property |= PRIVATE;
		else property &= ~PRIVATE;
	}

	/*
		fix id of ultraseek collections.
		return source ids (source id + collection key)
	*/
	
	public synchronized String[] getEngineAndCollections()
	{
		// Turns the source IDs into query targets. Engines that expose collections expand to one
		// "id.key" per collection, others stay as the plain ID, and IDs with no engine are
		// dropped. For src_ids [a, b] where a has collections k1 and k2: [a.k1, a.k2, b].
		Vector v = new Vector();
		String id;
	
		for (int i = 0; i < src_ids.size(); i++)
		{
			id = (String)src_ids.elementAt(i);
				
			SearchEngine source = SearchEngine.getSource(id);
			
			if (source != null)
			{
				if (source.getType() == SearchEngine.TYPE_ULTRASEEK)
				{
					Item[] collections = source.getCollections();
					for (int j = 0, length = collections.length; j < length; j++)
					{
						v.addElement(id + "." + collections[j].getKey());
					}
						
				}
				else
					v.addElement(id);
			}
		}
		String src_id_array[] = new String[v.size()];
		v.copyInto(src_id_array);
		return src_id_array;
	}
		
	/**
	 * Record layout: a long total size counted from the record's first byte, the version string,
	 * then repeated tags, each a UTF name, a long size counted from just after the name, and the
	 * value. With start 0 and total 500, tags are read until the position reaches 500.
	 */
	public synchronized void read(RandomAccessFile f) throws IOException
	{
		long start = f.getFilePointer();
		long totalSize = f.readLong();
		String version = f.readUTF();

		// A record of another version is skipped as a whole, leaving type at -1, which callers
		// treat as "not read".
		if (!version.equals(VERSION))
			{f.seek(start+totalSize); return;}

		long pos = f.getFilePointer();
		String tagName;
		long size;
		long tagPtr;

		while (pos < start + totalSize)
		{
			tagName = f.readUTF();
			tagPtr = f.getFilePointer();
			size = f.readLong();
			
			if (tagName.equals(ID))
				id = f.readUTF();
			else if (tagName.equals(NAME))
				name = f.readUTF();
			else if (tagName.equals(TYPE))
				setType(f.readInt());
			else if (tagName.equals(TEMPLATE))
				template = f.readUTF();
			else if (tagName.equals(SEARCH_FIELD_TEMPLATE))
				setSearchFieldTemplate(f.readUTF());
			else if (tagName.equals(CUSTOMIZE_TEMPLATE))
				customizeTemplate = f.readUTF();
			else if (tagName.equals(IMAGE))
				image = f.readUTF();
			else if (tagName.equals(DESCRIPTION))
				description = f.readUTF();
			else if (tagName.equals(EXAMPLE))
				example = f.readUTF();
			else if (tagName.equals(INSTRUCTIONS))
				instructions = f.readUTF();
			else if (tagName.equals(TIPS_FILE))
				tipsFile = f.readUTF();
			else if (tagName.equals(PROPERTY))
				property = f.readInt();
			else if (tagName.equals(SOURCE_IDS))
			{
				// Sources go through addSource, which drops duplicates and appends to any IDs
				// already held.
				Vector v = new Vector();

				WebUtil.readRAFVector(f, v);
				for (int i = 0; i < v.size(); i++)
				{
					addSource((String)v.elementAt(i));
				}
			}
			else if (tagName.equals(KEYWORDS))
			{
				keywords = new Vector();
				WebUtil.readRAFVector(f, keywords);
			}
			else if (tagName.equals(PARENT))
				parent = f.readUTF();
			else if (tagName.equals(CHILDREN))
			{
				// Children are appended to the existing list rather than replacing it.
				WebUtil.readRAFVector(f, children);
			}
			else if (tagName.equals(SPLASH_PAGE))
				splashPage = f.readUTF();
			else if (tagName.equals(CREATOR))
			{
				creator = f.readUTF();
				// A creator equal to WebContext.oldCreator is rewritten to newCreator, so renamed
				// servers keep owning their categories.
				if (creator.equals(WebContext.oldCreator))
					creator = WebContext.newCreator;
			}
			else if (tagName.equals(UPDATETIME))
				lastUpdateTime = f.readLong();
			else if (tagName.equals(MODIFYTIME))
				lastModifyTime = f.readLong();
			else if (tagName.equals(RELATED))
			{
				related_catids = new Vector();
				WebUtil.readRAFVector(f, related_catids);
			}
			else if (tagName.equals(FREQUENCY))
			{
				updateFrequency = f.readLong();
			}
			else if (tagName.equals(HELP_FILE))
			{
				helpFile = f.readUTF();
			}
			else if (tagName.equals(STATUS))
			{
				status = f.readInt();
			}
			else if (tagName.equals(PROFILE))
			{
				if (profile != null)
					profile.read(f);
			}
			else if (tagName.equals(SORTABLE))
			{
				sortable = f.readBoolean();
			}
			else if (tagName.equals(SORT_PROPERTY))
			{
				setSortProperty(f.readUTF());
			}
			else if (tagName.equals(LIST_LAYOUT_CLASS))
			{
				listLayoutClass = f.readUTF();
			}
			else if (tagName.equals(HELPERCLASS_FOLDER))
			{
				helperClassFolder = f.readUTF();
			}
			else 
			{
				Log.trace_log.println(Log.LOG_LEVEL_ALL, "Ignore tag: " + tagName + " size: " + size);
			}

			// Jumping by the stored size, not the bytes actually read, keeps the loop aligned even
			// for ignored tags or values that read fewer bytes.
			pos = tagPtr + size;
			f.seek(pos);
		}
		
		// Tips are loaded last because both id and tipsFile must be known to build the file path.
		loadTips();
	}

	/**
	 * Any failure, including a missing file, gives null; getCat then keeps whatever it already had
	 * in memory.
	 */
	public static Category read(String filename)
	{
		try (RandomAccessFile f = new RandomAccessFile(filename, "r"))
		{
			Category c = new Category();
			c.read(f);
			c.initLocalStatus();
			return c;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Writes properties.dat in the category folder, creating the folder if needed. Categories
	 * without a type or whose ID would point outside the categories directory are logged and not
	 * written. With setModifiedTime true both modify and update times move to now first.
	 */
	public synchronized void save(boolean setModifiedTime)
	{
		if (type == -1)
		{
			Log.error_log.println("Incorrect category type for ID: " + id + " Name: [" + name + "]");
			return;
		}
		if (!isCategoryID(id))
		{
			Log.error_log.println("Incorrect category ID: " + id + " Name: [" + name + "]");
			return;
		}
		RandomAccessFile f;
		
		try
		{
			if (setModifiedTime)
				setModifiedTime();
				
			File dir = new File(WebContext.DIR_DATA + File.separator + "categories" + File.separator + id);

			if (!dir.exists())
				dir.mkdir();

			// Mode "rw" does not shorten an existing file, so bytes left after a smaller record
			// stay; read stops at the stored total size and never reaches them.
			f = new RandomAccessFile(WebContext.DIR_DATA + File.separator + "categories" + File.separator + id + File.separator + "properties.dat", "rw");
			try
			{
				save(f);
			}
			finally
			{
				f.close();
			}
			System.out.println("saved category ID: " + id + " Name: [" + name + "]");
		}
		catch (IOException e)
		{
			Log.error_log.println("Error saving category [" + id + "]");
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			System.out.println("error saving category ID: " + id + " Name: [" + name + "]");
			return;
		}
	}

	/**
	 * The first long is written as a placeholder and patched once all tags are out: with start 0
	 * and the final position 812, the header becomes 812. The caller must leave the file pointer
	 * where the record should begin, since the header is placed there.
	 */
	public synchronized void save(RandomAccessFile f) throws IOException
	{
		long start = f.getFilePointer();

		f.writeLong(start);
		f.writeUTF(VERSION);

		WebUtil.writeRAF(f, ID, id);
		WebUtil.writeRAF(f, NAME, name);
		WebUtil.writeRAF(f, TYPE, type);
		WebUtil.writeRAF(f, TEMPLATE, template);
		WebUtil.writeRAF(f, SEARCH_FIELD_TEMPLATE, searchFieldTemplate);
		WebUtil.writeRAF(f, CUSTOMIZE_TEMPLATE, customizeTemplate);
		WebUtil.writeRAF(f, IMAGE, image);
		WebUtil.writeRAF(f, DESCRIPTION, description);
		WebUtil.writeRAF(f, EXAMPLE, example);
		WebUtil.writeRAF(f, INSTRUCTIONS, instructions);
		WebUtil.writeRAF(f, TIPS_FILE, tipsFile);
		WebUtil.writeRAF(f, PROPERTY, property);
		WebUtil.writeRAF(f, SOURCE_IDS, src_ids);
		WebUtil.writeRAF(f, RELATED, related_catids);
		WebUtil.writeRAF(f, KEYWORDS, keywords);
		WebUtil.writeRAF(f, PARENT, parent);
		WebUtil.writeRAF(f, CREATOR, creator);
		WebUtil.writeRAF(f, UPDATETIME, lastUpdateTime);
		WebUtil.writeRAF(f, MODIFYTIME, lastModifyTime);
		WebUtil.writeRAF(f, CHILDREN, children);
		WebUtil.writeRAF(f, SPLASH_PAGE, splashPage);
		WebUtil.writeRAF(f, FREQUENCY, updateFrequency);
		WebUtil.writeRAF(f, HELP_FILE, helpFile);
		WebUtil.writeRAF(f, STATUS, status);
		WebUtil.writeRAF(f, SORTABLE, sortable);
		WebUtil.writeRAF(f, SORT_PROPERTY, sortProperty);
		WebUtil.writeRAF(f, LIST_LAYOUT_CLASS, listLayoutClass);
		WebUtil.writeRAF(f, HELPERCLASS_FOLDER, helperClassFolder);
		
		if (profile != null && profile instanceof RAFSerializable)
			WebUtil.writeRAF(f, PROFILE, (RAFSerializable)profile);

		long pos = f.getFilePointer();
		f.seek(start);
		f.writeLong(pos - start);
		f.seek(pos);
	}
	
	/**
	 * Applies the exclusion entry kept for this ID in WebContext.excludes to categories from other
	 * servers: sites whose URLs start with the listed prefixes and the listed source IDs are
	 * removed. The first default source becomes the preferred source of a search-link profile,
	 * while a distributed-search profile gets the whole list as its selection.
	 */
	public synchronized void checkExclude()
	{
		if (local)
			return;
		
		ExcludeInfo e = (ExcludeInfo)WebContext.excludes.get(id);
		if (e == null)
			return;
			
		if (profile instanceof GenericProfile)
		{
			GenericProfile profile = (GenericProfile)this.profile;
			profile.removeSitesStartsWith(e.siteURLs);
			for (int i = 0; i < e.sourceIDs.size(); i++)
			{
				removeSource((String)(e.sourceIDs.elementAt(i)));
			}
			if (e.defaultSources.size() > 0)
			{
				if (profile instanceof SLProfile)
				{
					((SLProfile)this.profile).setPreferredSource((String)e.defaultSources.elementAt(0));
				}
				else if (profile instanceof DSProfile)
				{
					profile.resetSelectedSources(e.defaultSources);
				}
			}
		}
	}
	
    /**
     * Local categories need nothing. A category whose creator is this server cannot be fetched
     * from anywhere; if it is only a stub it is marked removed. Otherwise a ChannelUpdateThread
     * for this one ID is registered as the update thread unless one is already set. With wait true
     * the caller then blocks for at most timeout milliseconds.
     */
    public void updateFromCreator(boolean wait, long timeout)
    {
    	/* this is for local category */
    	if (isLocal())
    		return;

    	/* this for remote category */
    	if (getCreator().equals(WebContext.getServerName() + ":" + WebContext.getPort()))
    	{
    		if (isLoaded())
            	return;
			setStatus(STATUS_UPDATE_REMOVED);
    		return;
    	}
    	
    	if (!isUpdating())
    	{
    		Vector catList = new Vector();
    		
    		catList.addElement(id);
    		Log.channel_log.println("Get category from " + creator + " [" + id + "]");
    		setUpdating(new ChannelUpdateThread(creator, catList, true));
    	}
    	
    	if (!wait)
    		return;
    	
    	try
    	{
    		Thread t = getUpdateThread();
    		// the update may have ended already
    		if (t != null)
    			t.join(timeout);
    	}
    	catch (InterruptedException ie) {}
    }
    
    /**
     * Bundle format: CATS_VERSION heads the bundle, and the other names tag its records: a whole
     * category, a search engine, a missing or unchanged category ID, and a data file.
     */
    private static String CATS_VERSION = "1.0";
    private static String CATEGORY_ENTRY = "Category";
    private static String ENGINE = "Engine";
    private static String NON_EXIST = "Non-exist";
    private static String NON_MODIFIED = "Not-modified";
    private static String FILE = "File";
    
	public final static String guideFilename = "guide.txt";

    private static final String HIGHLIGHT_CHANNEL_NAME = "Highlight";
    public static final String HIGHLIGHT_CHANNEL_ID = "_highlight";
    public static final String GUIDE_NAME = "More...";
    public static final String GUIDE_ID = "_guide";
    public static final String HOME_ID = "_home";
    public static final String WEB_ID = "Web";
    public static final String UPDATE_CAT_ID = "_update";

	/**
	 * Set once loadAll has scanned the categories directory; reset clears it so the next loadAll
	 * scans again.
	 */
	private static boolean loadedAll = false;

	/**
	 * Labels of the text report written by toReportFormat and read back by generateCats.
	 * generateCats tests them in a fixed order and takes the first label found anywhere in the
	 * line, so "Sort Property:" must be tested before "Property:".
	 */
	public final static String TAG_ID = "ID:";
	public final static String TAG_NAME = "Name:";
	public final static String TAG_UPDATE_FREQ	= "Update Freq:";
	public final static String TAG_TYPE = "Type:";
	public final static String TAG_PARENT = "Parent:";
	public final static String TAG_CHILDREN	= "Children:";
	public final static String TAG_KEYWORDS	= "Keywords:";
	public final static String TAG_DESCRIPTION = "Description:";
	public final static String TAG_CREATOR = "Creator:";
	public final static String TAG_SOURCES = "Sources:";
	public final static String TAG_INSTRUCTIONS = "Instructions:";
	public final static String TAG_EXAMPLE = "Example:";
	public final static String TAG_SEARCH_TEMPLATE = "Search template:";
	public final static String TAG_SEARCH_FIELD_TEMPLATE = "Search field tmpl:";
	public final static String TAG_CUSTOMISE_TEMPLATE = "Customize tmpl:";
	public final static String TAG_SPLASH_PAGE = "Splash page tmpl:";
	public final static String TAG_HELP_FILE = "Help file:";
	public final static String TAG_TIPS_FILE = "Tips file:";
	public final static String TAG_IMAGE = "Image:";
	public final static String TAG_RELATED = "Related:";

	public final static String TAG_DEFAULT_SOURCE = "Default source:";
	public final static String TAG_SELECTED_SOURCES	= "Selected sources:";
	public final static String TAG_SITES = "Sites:";
	public final static String TAG_END_SITES = "End Sites:";
	public final static String TAG_SITE_NAME = "Site Name:";
	public final static String TAG_SITE_URL	= "Site URL:";
	public final static String TAG_SITE_DESCRIPTION	= "Site Description:";
	public final static String TAG_PROPERTY	= "Property:";
	public final static String TAG_START_PAGE = "Start Page:";
	public final static String TAG_SHOW_TOOLBAR	= "Show Toolbar:";

	public final static String TAG_LAST_MODIFIED = "Last Modified:";
	public final static String TAG_LAST_UPDATED = "Last Updated:";

	public final static String TAG_SORTABLE = "Sortable:";
	public final static String TAG_SORT_PROPERTY = "Sort Property:";
	public final static String TAG_LIST_LAYOUT_CLASS = "List Layout Class:";
	public final static String TAG_HELPERCLASS_FOLDER = "Helper Class Folder:";
	
	/**
	 * A line containing this string ends one category in the report; generateCats saves the
	 * category it has built when it meets one.
	 */
	public static final String CAT_SEPARATOR = "==========================================================";
	public final static String catReportFile = "cat_rep.txt";

    /**
     * reset all categories and sources
     */
	public synchronized static void reset()
	{
		// Until this runs the registry is null, so reset must come before init, getCat or any
		// setter that registers a category. Sources are reset together with categories.
		categories = new HashQueue();
		loadedAll = false;
		SearchEngine.reset();
	}

    /**
     * init all categories and sources
     */
	public synchronized static void init()
	{
		// The guide supplies unloaded stubs first; then the Web category is looked up with
		// loading, so it is read in full from disk if present.
		long start = System.currentTimeMillis();
		
		mergeGuide();
		getCat(WEB_ID, true);
		
		Log.trace_log.println(Log.LOG_LEVEL_ALL, "Category,init: " + (System.currentTimeMillis() - start));
	}
	
	/**
	 * merge with guide message
	 */
	public synchronized static void mergeGuide()
	{
		// Guide format: key=value lines, with a blank line closing each entry. An entry is kept
		// only if it has an ID, a name and a valid type, e.g. id=x, name=X, type=1, then a blank
		// line. Kept entries become unloaded remote stubs with zero times and frequency. An entry
		// that fails these checks is not discarded, so its fields carry into the following lines.
		try (DataInputStream f = new DataInputStream(new FileInputStream(WebContext.DIR_DATA + File.separator + "admin" + File.separator + Category.guideFilename)))
		{
			String line;
			int numCats = 0;
			Category cat = new Category();
			
			while ((line = f.readLine()) != null)
			{
				if (line.length() == 0)
				{
					if (cat.id.length() > 0 && cat.name.length() > 0 && cat.type >= 0 && cat.type < profile_class_names.length)
					{
						cat.setLocal(false);
						cat.lastUpdateTime = 0L;
						cat.lastModifyTime = 0L;
						cat.updateFrequency = 0L;
						cat.setLoaded(false);
						Category.addCat(cat);
						numCats++;
						cat = new Category();
					}
				}
				else
				{
					// Lines without "=" are skipped; the value is everything after the first "=",
					// so values may themselves contain "=".
					int i = line.indexOf("=");
					if (i == -1) continue;
					String tag = line.substring(0, i);
					String value = line.substring(i + 1);
					
					if (tag.equals("name")) cat.name = value;
					else if (tag.equals("id")) cat.id = value;
					else if (tag.equals("keywords")) cat.setKeywords(value);
					else if (tag.equals("creator"))
					{
						cat.creator = value;
						if (cat.creator.equals(WebContext.oldCreator))
							cat.creator = WebContext.newCreator;
					}
					else if (tag.equals("description")) cat.description = value;
					else if (tag.equals("parent_id")) cat.parent = value;
					else if (tag.equals("parent_name")) ;
					else if (tag.equals("type")) cat.setType(Integer.parseInt(value));
					else if (tag.equals("sortable")) cat.setSortable(value.equals("1"));
					else if (tag.equals("sort_property")) cat.setSortProperty(value);
					else if (tag.equals("list_layout_class")) cat.setListLayoutClass(value);
					else if (tag.equals("helperclass_folder")) cat.setHelperClassFolder(value);
					else if (tag.equals("update_frequency")) WebContext.guideUpdateFrequency = Long.parseLong(value)*1000;
					else if (tag.equals("timeout")) WebContext.adTimeout = Long.parseLong(value)*1000;
					else if (tag.equals("idle_time")) WebContext.idle_time = Long.parseLong(value)*1000;
					else if (tag.equals("promo")) WebContext.promo = value;
					else if (tag.equals("guide_promo")) WebContext.guide_promo = value;
					else if (tag.equals("default_ad")) AdHTML.defaultAdStr = value;
					else if (tag.equals("ad_url")) AdHTML.defaultAdServer = value;
					else if (tag.equals("express_ad_url")) AdHTML.expressAdServer = value;
				}
			}
		}
		catch (Exception e)
		{
			Log.error_log.println("Error merging guide");
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
		}
	}

    /**
     * read the update file for categories from import
     */
	public synchronized static boolean checkUpdate()
	{
		// Applies every file in the import directory and deletes each one afterwards whether or
		// not it applied; the result is true when at least one file was found.
		boolean updated  = false;
		File update = new File(WebContext.DIR_DATA + File.separator + "import");
		if (!update.isDirectory())
			return false;
			
		String filenames[] = update.list();

		if (filenames == null)
			return false;
		
		String dir = update.getPath() + File.separator;

		for (int i = 0; i < filenames.length; i++)
		{
			getUpdateFromFile(dir + filenames[i]);
			(new File(dir + filenames[i])).delete();
			updated = true;
		}
		return updated;
	}
	
    /**
     * read the update file for categories
     */
	public static boolean getUpdateFromFile(String filename)
	{
		// Reads a bundle in the same length-prefixed, tagged layout as a single category and
		// applies each record in file order. A bundle of another version returns false at once; an
		// I/O error is logged and also gives false.
		RandomAccessFile f = null;
		boolean success = true;
		
		try
		{
			f = new RandomAccessFile(filename, "r");
			long start = f.getFilePointer();
			long totalSize = f.readLong();
			String version = f.readUTF();

			if (!version.equals(CATS_VERSION))
			{
				f.seek(start + totalSize);
				return false;
			}

			long pos = f.getFilePointer();
			String tagName;
			long size;
			long tagPtr;

			while (pos < start + totalSize)
			{
				tagName = f.readUTF();
				tagPtr = f.getFilePointer();
				size = f.readLong();
				
				if (tagName.equals(CATEGORY_ENTRY))
				{
					Category cat = new Category();
					cat.read(f);
					// A type of -1 after read means the record's version did not match or it
					// carried no type, so nothing is stored.
					if (cat.type == -1) // type == -1 means category was not read
					{
					}
					else if (!isCategoryID(cat.id))
					{
						Log.error_log.println("Ignore category with invalid ID: [" + cat.id + "]");
					}
					else
					{
						// An incoming record may carry the UNLOADED bit in its properties, so it
						// is cleared here to register a full category. The category is saved,
						// marked as remote and trimmed by the exclusion list before it replaces
						// any stub in the registry.
						cat.setLoaded(true);
						cat.setLastUpdateTime();
						Log.channel_log.println("Updated [" + (cat.getName()) + "] (" + cat.getID() + ") from " + (cat.getCreator()));
						cat.save(false);
						cat.setLocal(false);
						cat.checkExclude();
						Category.addCat(cat);
					}
				}
				else if (tagName.equals(NON_EXIST))
				{
					// The creator no longer has this category: it is marked removed and its update
					// flag cleared. A loaded copy is kept and saved with the new status, while a
					// mere stub is deleted from registry and disk.
					String catID = f.readUTF();
					Category cat;
					if ((cat = Category.getCat(catID, true)) != null)
					{
						cat.setLastUpdateTime();
						cat.setStatus(Category.STATUS_UPDATE_REMOVED);
						Log.channel_log.println("[" + (cat.getName()) + "] (" + cat.getID() + ") - removed" + " from " + (cat.getCreator()));
						cat.setUpdating(null);
						if (cat.isLoaded())
							cat.save(false);
						else
							Category.removeCat(cat.getID());
					}
				}
				else if (tagName.equals(NON_MODIFIED))
				{
					// The creator reports no change, so only the update time moves and the update
					// flag is cleared before saving.
					String catID = f.readUTF();
					Category cat;
					if ((cat = Category.getCat(catID, true)) != null)
					{
						cat.setLastUpdateTime();
						Log.channel_log.println("[" + (cat.getName()) + "] (" + cat.getID() + ") - not modified from " + (cat.getCreator()));
						cat.setUpdating(null);
						cat.save(false);
					}
				}
				else if (tagName.equals(ENGINE))
				{
					SearchEngine e = new SearchEngine();
					e.read(f);
					e.save();
					SearchEngine.addToSourceList(e);
				}
				else if (tagName.equals(FILE))
				{
					// ChannelFile.read is expected to store the file itself; nothing else happens
					// with the object here.
					ChannelFile file = new ChannelFile();
					file.read(f);
				}
				else 
				{
					Log.trace_log.println(Log.LOG_LEVEL_ALL, "Ignore tag: " + tagName + " size: " + size);
				}

				// Same skip-by-size step as in read, so unknown tags and partly read values do not
				// derail the loop.
				pos = tagPtr + size;
				f.seek(pos);
			}
			
			return true;
		}
		catch (IOException e)
		{
			Log.error_log.println("Error getting update from: " + filename);
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			success = false;
		}
		finally
		{
			try
			{
				if (f != null)
				{
					f.close();
				}
			}
			catch (Exception ee)
			{
			}
		}
		return success;
	}
	
    /**
     * export categories together with their sources and files
     * @param filename
     * @param catIDs category IDs
     * @param lastModified last modify times by category ID; categories with an unchanged time are exported as not modified
     */
    public static void export(String filename, Vector catIDs, Hashtable lastModified)
    {
    	// Builds a bundle for the given IDs. A category whose modify time equals the string in
    	// lastModified, e.g. "1000" against 1000, becomes a Not-modified record; an ID that cannot
    	// be found becomes Non-exist. All others are exported with their engines, the parser class
    	// files those engines name, the files in their folder except .local and properties.dat,
    	// and their helper class files.
    	boolean succeed = true;
        RandomAccessFile f = null;

		try
		{
			f = new RandomAccessFile(filename, "rw");
			long start = f.getFilePointer();
			
			// Placeholder for the total size, patched at the end like in save(RandomAccessFile).
			f.writeLong(start);
			f.writeUTF(CATS_VERSION);

			String catID;
			int size = catIDs.size();
			Category cat;
			Vector engines = new Vector();
			Vector files = new Vector();
			Vector categories = new Vector();
			
			for (int i = 0; i < size; i++)
			{
				catID = (String)catIDs.elementAt(i);
				if ((cat = getCat(catID, true)) != null)
				{
					String previousModified;
					if (lastModified != null && (previousModified = (String)lastModified.get(catID)) != null
						&& Long.parseLong(previousModified) == cat.getLastModifyTime())
					{
						WebUtil.writeRAF(f, NON_MODIFIED, catID);
					}
					else
					{
						categories.addElement(cat);
						
						Vector v = cat.getSourceIDs();
						for (int j = 0; j < v.size(); j++)
						{
							String id = (String)v.elementAt(j);
							if (!engines.contains(id))
								engines.addElement(id);
						}
						
						// category files
						String list[] = (new File(WebContext.DIR_DATA + File.separator + "categories" + File.separator + catID)).list();
						// Only direct entries of the category folder are listed, not deeper
						// subfolders.
						if (list != null)
						{
							for (int j = 0; j < list.length; j++)
							{
								if (list[j].equals(".local") || list[j].equals("properties.dat"))
									continue;
								ChannelFile file = new ChannelFile("categories" + ChannelFile.separator + catID + ChannelFile.separator + list[j]);
								if (!files.contains(file))
									files.addElement(file);
							}
						}
						
						/* get helper class files */
						String helperClassFolder = cat.getHelperClassFolder();
						// split the folder list at ";"
						int k;
						Vector helperClassFullPaths = new Vector();
						
						// Helper folders are separated by ";" and empty pieces are dropped:
						// "a\\b;;c" gives "a\\b" and "c".
						while ((k = helperClassFolder.indexOf(";")) != -1)
						{
							String s = helperClassFolder.substring(0, k);
							if (s.length() > 0)
							{
								helperClassFullPaths.addElement(s);
							}
							if (k+1 < helperClassFolder.length())
							{
								helperClassFolder = helperClassFolder.substring(k+1);
							}
							else
							{
								helperClassFolder = "";
							}
						}
						if (helperClassFolder.length() > 0)
						{
							helperClassFullPaths.addElement(helperClassFolder);
						}
						
						for (k = 0; k < helperClassFullPaths.size(); k++)
						{
							String helperClassFolderName = (String)helperClassFullPaths.elementAt(k);
							helperClassFolderName = helperClassFolderName.trim();
							if (helperClassFolderName.length() == 0)
							{
								continue;
							}
							
							String folderPath = WebContext.DIR_DATA + File.separator + "classes";
							String channelFolderName = "classes";
							
							// folderPath: absolute path under classes, channelFolderName: the same path joined with ChannelFile.separator
							int j;
							// Backslashes split a helper folder into parts that are rebuilt twice,
							// once with the platform separator for the disk and once with
							// ChannelFile.separator for the bundle: "a\\b" maps to
							// DIR_DATA/classes/a/b and "classes" + sep + "a" + sep + "b".
							while ((j = helperClassFolderName.indexOf("\\")) != -1)
							{
								String part = helperClassFolderName.substring(0, j);
								if (part.length() > 0)
								{
									folderPath += File.separator + part;
									channelFolderName += ChannelFile.separator + part;
								}
								if (j+1 < helperClassFolderName.length())
								{
									helperClassFolderName = helperClassFolderName.substring(j+1);
								}
								else
								{
									helperClassFolderName = "";
								}
							}
							if (helperClassFolderName.length() > 0)
							{
								folderPath += File.separator + helperClassFolderName;
								channelFolderName += ChannelFile.separator + helperClassFolderName;
							}
				
							File targetDir = new File(folderPath);
							// a folder outside the classes folder is not exported
							if (!(targetDir.getCanonicalPath() + File.separator).startsWith(new File(WebContext.DIR_DATA + File.separator + "classes").getCanonicalPath() + File.separator))
								continue;
							// Only files directly inside the helper folder are exported;
							// subfolders are listed as entries but not walked.
							String[] javafiles = targetDir.list();
							if (javafiles != null)
							{
								for (j = 0; j < javafiles.length; j++)
								{
									ChannelFile file = new ChannelFile(channelFolderName + ChannelFile.separator + javafiles[j]);
									if (!files.contains(file))
										files.addElement(file);
								}
							}
							else
							{
								// not a directory; export it if it is a single file
								if (targetDir.isFile())
								{
									ChannelFile helperClsFile = new ChannelFile(channelFolderName);
									if (!files.contains(helperClsFile))
									{
										files.addElement(helperClsFile);
									}
								}
							}
						}
					}
				}
				else
				{
					WebUtil.writeRAF(f, NON_EXIST, catID);
				}
			}

			// Engines are deduplicated across all exported categories, and their parser classes
			// are added as class files under "classes".
			for (int i = 0; i < engines.size(); i++)
			{
				SearchEngine engine = SearchEngine.getSource((String)engines.elementAt(i));
				if (engine != null)
				{
					WebUtil.writeRAF(f, ENGINE, engine);
					String parser = engine.getParser();
					if (parser.length() > 0)
					{
						ChannelFile file = new ChannelFile("classes" + ChannelFile.separator + getClassFilename(parser));
						if (!files.contains(file))
						{
							files.addElement(file);
						}
					}
					parser = engine.getInputParser();
					if (parser.length() > 0)
					{
						ChannelFile file = new ChannelFile("classes" + ChannelFile.separator + getClassFilename(parser));
						if (!files.contains(file))
						{
							files.addElement(file);
						}
					}
				}
				else
				{
					Log.error_log.println("Exporting: Source id: " + engines.elementAt(i) + " does not exist.");
				}
			}

			// Files and engines come before the categories, so an import that applies records in
			// order has them in place before the categories that refer to them.
			for (int i = 0; i < files.size(); i++)
			{
				WebUtil.writeRAF(f, FILE, (ChannelFile)files.elementAt(i));
			}
			
			for (int i = 0; i < categories.size(); i++)
			{
				cat = (Category)categories.elementAt(i);
				WebUtil.writeRAF(f, CATEGORY_ENTRY, cat);
			}
			
			long pos = f.getFilePointer();
			f.seek(start);
			f.writeLong(pos - start);
			f.seek(pos);
		}
		catch (IOException e)
		{
			Log.error_log.println("Error exporting " + catIDs);
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			succeed = false;
		}
		catch (Exception e)
		{
			Log.error_log.println("Error exporting " + catIDs);
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			succeed = false;
		}
		finally
		{
			try
			{
				if (f != null)
					f.close();
			}
			catch (IOException e1) {}
			// A failed export deletes the partly written file so no broken bundle is left behind.
			if (!succeed)
				new File(filename).delete();
		}
    }
    
    /**
    	save all categories. If a category is not loaded, it will be loaded first.
    */
	public synchronized static void saveAll()
	{
		// Every category found on disk is loaded first, then each registry entry is written
		// without changing its modify time.
		int size;
		Vector catIDs;

		loadAll();

		catIDs = categories.keys();
		size = catIDs.size();
		for (int i = 0; i < size; i++)
			Category.getCat((String)catIDs.elementAt(i), false).save(false);
	}

	/**
	 * Only loaded categories become local; stubs are skipped. Each one gets a new modify time
	 * first.
	 */
	public synchronized static void setLocalAll()
	{
		int size;
		Vector catIDs;

		loadAll();

		catIDs = categories.keys();
		size = catIDs.size();
		for (int i = 0; i < size; i++)
		{
			Category c = Category.getCat((String)catIDs.elementAt(i), false);
			if (c.isLoaded())
			{
				c.setModifiedTime();
				c.setLocal(true);
			}
		}
	}

	/**
	 * Only local categories get the new creator, together with a new modify time.
	 */
	public synchronized static void setCreatorAll(String creator)
	{
		int size;
		Vector catIDs;

		loadAll();

		catIDs = categories.keys();
		size = catIDs.size();
		for (int i = 0; i < size; i++)
		{
			Category c = Category.getCat((String)catIDs.elementAt(i), false);
			if (c.isLocal())
			{
				c.setModifiedTime();
				c.setCreator(creator);
			}
		}
	}

	/**
	 * The start page follows the type: search types get "_search", content gets "_splash", folders
	 * "". The modify time is left alone, and every local category's profile must be a
	 * GenericProfile for the cast.
	 */
	public synchronized static void setStartPageAll()
	{
		int size;
		Vector catIDs;

		loadAll();

		catIDs = categories.keys();
		size = catIDs.size();
		for (int i = 0; i < size; i++)
		{
			Category c = Category.getCat((String)catIDs.elementAt(i), false);
			if (c.isLocal())
			{
				final int type = c.getType();
				if (type == Category.TYPE_DS || type == Category.TYPE_SEARCH_LINK)
					((GenericProfile)c.getProfile()).setStartPage("_search");
				else if (type == Category.TYPE_CONTENT)
					((GenericProfile)c.getProfile()).setStartPage("_splash");
				else 
					((GenericProfile)c.getProfile()).setStartPage("");
			}
		}
	}
	
	/**
	 * Only local categories are changed, each with a new modify time.
	 */
	public synchronized static void setUpdateFrequencyAll(long freq)
	{
		int size;
		Vector catIDs;

		loadAll();

		catIDs = categories.keys();
		size = catIDs.size();
		for (int i = 0; i < size; i++)
		{
			Category c = Category.getCat((String)catIDs.elementAt(i), false);
			if (c.isLocal())
			{
				c.setModifiedTime();
				c.setFrequency(freq);
			}
		}
	}
	
	public static Category getCat(String catID)
	{
		return getCat(catID, true);
	}

	private synchronized static Category get(String catID)
	{
		return (Category)categories.get(catID);
	}

	/**
	 * Decides when to read properties.dat. With loadIfNotAlready true, it reads when the category
	 * is missing, or is an unloaded stub with no update running; with false, only when it is
	 * missing. Either way the ID must resolve inside the categories directory. A successful read
	 * is registered and returned, after exclusions for a loaded one; a failed read returns the
	 * in-memory entry, which may be null.
	 */
	public static Category getCat(String catID, boolean loadIfNotAlready)
	{
		if (catID == null || catID.length() == 0)
			return null;
			
		Category cat = get(catID);
		
		// if cannot find in memory and not previous try, then readin from disk
		if (((cat == null || (cat.isLoaded() == false && cat.isUpdating() == false))
			&& loadIfNotAlready || (!loadIfNotAlready && cat == null)) && isCategoryID(catID))
		{
			Log.trace_log.println("try loading category: " + catID);
			String filename = WebContext.DIR_DATA + File.separator + "categories" + File.separator + catID + File.separator + "properties.dat";
			Category c = read(filename);
			
			if (c != null)
			{
				if (c.isLoaded())
				{
					c.checkExclude();
					Log.trace_log.println("---loaded category: " + catID);
				}
				addCat(c);
				return c;
			}
		}
		
		return cat;
	}

	/**
	 * Keeps the registry ordered by name: the entry is removed and reinserted before the first
	 * name that sorts after it, e.g. Beta goes between Alpha and Gamma. Order uses
	 * String.compareTo, so upper case sorts before lower case. A loaded category is never replaced
	 * by an unloaded one under the same ID.
	 */
	public synchronized static void addCat(Category c)
	{
		Category old_cat = (Category)categories.get(c.id);
		
		if (old_cat != null && old_cat.isLoaded() && c.isLoaded() == false)
			return;
			
		categories.remove(c.id);
		Vector v = categories.keys();
		int size = v.size();
		int i;
		
		for (i = 0; i < size; i++)
		{
			if (((Category)categories.get(v.elementAt(i))).name.compareTo(c.name) > 0)
				break;
		}
		categories.addAt(c.id, c, i);
	}

	/**
	 * The registry entry is always removed. Files are deleted only for an ID that resolves inside
	 * the categories directory, and only the folder's direct entries; the folder itself is deleted
	 * last, which works only once it is empty.
	 */
	public synchronized static void removeCat(String catID)
	{
		if (catID != null)
		{
			categories.remove(catID);
			if (!isCategoryID(catID))
				return;
			final String pathname = WebContext.DIR_DATA + File.separator + "categories" + File.separator + catID;
			File f = new File(pathname);
			String entries[] = f.list();
			
			if (entries != null)
			{
				for (int i = 0; i < entries.length; i++)
					(new File(pathname, entries[i])).delete();
			}
			f.delete();
		}
	}

	/**
     * get default category
     */
	public synchronized static String getDefaultCatID()
	{
		// Prefers the first category in the default user profile, then the first registry entry,
		// which is the first by name; with neither the result is "".
		String catID = "";
		
		Vector v = WebContext.defaultUserProfile.getCategoryList();
        if (v.size() > 0)
            catID = (String)v.elementAt(0);
		
		if (catID.length() == 0 && categories.size() > 0)
			catID = (String)categories.keys().elementAt(0);

		return catID;
	}

	public synchronized static Vector getCategories(boolean loadAll)
	{
		if (loadAll)
			loadAll();
		return categories.keys();
	}

	/**
	 * Loads everything, then returns the IDs of categories whose parent is empty or not in the
	 * registry, sorted by name. As a side effect each other category is added to its parent's
	 * child list, so parent links rebuild the children lists.
	 */
	public synchronized static Vector getRootCategories()
	{
		loadAll();
		
		Vector seq = new Vector();

		Vector keys = categories.keys();
		String id, parentID;
		Category c, parent;
		int i, j;
		
		for (i = 0; i < keys.size(); i++)
		{
			id = (String)keys.elementAt(i);
			c = (Category)categories.get(id);
			if (c != null)
			{
				parentID = c.getParent();
				if (parentID.length() > 0 && (parent = (Category)categories.get(parentID)) != null)
					parent.addChild(id);
				else if (!seq.contains(id))
				{
					for (j = 0; j < seq.size(); j++)
					{
						if (((Category)categories.get((String)seq.elementAt(j))).getName().compareTo(c.getName()) > 0)
							break;
					}
					seq.insertElementAt(id, j);
				}
			}
		}
		return seq;
	}
	
    /* load all categories from directory */
	static synchronized void loadAll()
	{
		if (loadedAll)
			return;
			
		try
		{
			final String path = WebContext.DIR_DATA + File.separator + "categories";
			final String[] list = (new File(path)).list();
			
			if (list != null)
			{
				for (int i = 0; i < list.length; i++)
				{
					if (get(list[i]) == null)
					{
						Log.trace_log.println("loadAll: category not in guide: [" + list[i] + "]");
						getCat(list[i], true);
					}
				}
			}
			
		}
		catch (Exception e)
		{
			Log.error_log.println("Exception when initialzation categories");
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
		}
		finally
		{
			loadedAll = true;
		}
	}
	
	private static File categoriesDir()
	{
		return new File(WebContext.DIR_DATA + File.separator + "categories");
	}

	/**
	 * Compares canonical paths with a trailing separator, so "categories2" is not taken as inside
	 * "categories" and "x/../.." style names resolve before the test.
	 */
	private static boolean isWithin(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return path.startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * An ID is accepted only if the folder it names would lie inside the categories directory.
	 */
	private static boolean isCategoryID(String catID)
	{
		return catID != null && isWithin(categoriesDir(), new File(categoriesDir(), catID));
	}

	/**
	 * Checks both that this category's ID is acceptable and that the file resolves inside its
	 * folder.
	 */
	private boolean isCategoryFile(String filename)
	{
		return isCategoryID(id) && isWithin(new File(categoriesDir(), id), new File(filename));
	}

	/**
	 * Maps a class name to its class file path: "p.q.Parser" becomes "p" + sep + "q" + sep +
	 * "Parser.class", with sep being ChannelFile.separator.
	 */
	private static String getClassFilename(String className)
	{
		StringBuffer sb = new StringBuffer(className.length());
		int start = 0, end;
		
		while ((end = className.indexOf(".", start)) != -1)
		{
			sb.append(className.substring(start, end) + ChannelFile.separator);
			start = end + 1;
		}
		
		sb.append(className.substring(start) + ".class");
		
		return sb.toString();
	}
	
	/* the following is for command line options */
	public static void toGuideFormat(PrintStream out, Category cat)
	{
		// Writes one entry in the key=value form mergeGuide reads, ending with the blank line that
		// closes the entry. parent_name is written for readers only; mergeGuide ignores it.
		out.println("name=" + cat.getName());
		out.println("id=" + cat.getID());
		out.println("description=" + cat.getDescription());
		out.println("keywords=" + WebUtil.getString(cat.getKeywords()));
		Category p = Category.getCat(cat.getParent(), false);
		out.println("parent_id=" + cat.getParent());
		if (p != null)
			out.println("parent_name=" + p.getName());
		else
			out.println("parent_name=");
		out.println("type=" + cat.getType());
        if(cat.isSortable())
            out.println("sortable=1");
        else
            out.println("sortable=0");
        out.println("sort_property=" + cat.getSortProperty());
        out.println("list_layout_class=" + cat.getListLayoutClass());
        out.println("helperclass_folder=" + cat.getHelperClassFolder());
		out.println("creator=" + cat.getCreator());
		out.println();
	}
	
	/**
	 * Writes the labeled report that generateCats parses back. Frequency is printed in whole days,
	 * times as milliseconds followed by a readable date, and the property line begins with
	 * "Private" or "Public" because generateCats reads only that first word. The profile must be a
	 * GenericProfile, and the cast throws otherwise.
	 */
	public static void toReportFormat(PrintStream out, Category cat)
	{
		String id = cat.getID();
		
		out.println("Name: \t\t" + cat.getName());
		out.println("ID: \t\t" + id);
		out.println("Type: \t\t" + type_description[cat.getType()]);
		Category p = Category.getCat(cat.getParent(), false);
		out.println("Parent: \t" + cat.getParent());

		Vector children = cat.getChildren();
		if (children.size() > 0)
		{
			out.print("Children: \t");
			for (int j = 0; j < children.size(); j++)
			{
				if (j > 0)
					out.print(" ");
				out.print(children.elementAt(j));
			}
			out.println();
		}
		out.println("Update Freq: \t" + cat.getFrequency()/ONE_DAY);
		out.println("Sortable: \t" + (cat.isSortable() ? "1" : "0"));
		out.println("Sort Property: \t" + cat.getSortProperty());
		out.println("List Layout Class: \t" + cat.getListLayoutClass());
		out.println("Helper Class Folder: \t" + cat.getHelperClassFolder());
		out.println("Keywords: \t" + WebUtil.getString(cat.getKeywords()));
		out.println("Description: \t" + cat.getDescription());
		out.println("Creator: \t" + cat.getCreator());
		out.println("Instructions: \t" + cat.getInstructions());
		out.println("Example: \t" + cat.getExample());
		out.println("Search template: \t" + cat.getSearchTemplate());
		out.println("Search field tmpl: \t" + cat.getSearchFieldTemplate());
		out.println("Splash page tmpl: \t" + cat.getSplashPage());
		out.println("Help file: \t" + cat.getHelpFile());
		out.println("Image: \t" + cat.getHTMLImage());
		out.print("Related: \t");
		Vector related = cat.getRelatedCatIDs();
        for (int j = 0; j < related.size(); j++)
            out.print(related.elementAt(j) + " ");
		out.println();

		out.print("Sources: \t");
		GenericProfile profile = (GenericProfile)cat.getProfile();
        Vector sources = cat.getSourceIDs();
        Vector selectedSources = new Vector();
        
        for (int j = 0; j < sources.size(); j++)
        {
			String source = (String)sources.elementAt(j);
			SearchEngine engine = SearchEngine.getSource(source);
			
			out.print(source + " ");
			
			if (engine != null)
			{
				// Selected sources are checked per collection as "id.key" for engines with
				// collections and by plain ID otherwise, matching the form getEngineAndCollections
				// produces.
				if (engine.getType() == SearchEngine.TYPE_ULTRASEEK)
				{
					Item collections[] = engine.getCollections();
					for (int k = 0, length = collections.length; k < length; k++)
					{
						source = (String)sources.elementAt(j) + "." + collections[k].getKey();
						if (profile.isSourceSelected(source))
							selectedSources.addElement(source);
					}
				}
				else
				{
					if (profile.isSourceSelected((String)sources.elementAt(j)))
						selectedSources.addElement(engine.getID());
				}
			}
		}
		out.println();
		
		if (profile instanceof DSProfile)
		{
			out.print("Selected sources:\t");
			for (int j = 0; j < selectedSources.size(); j++)
				out.print(selectedSources.elementAt(j) + " ");
			out.println();
		}
		else if (profile instanceof SLProfile)
		{
			SearchEngine defaultSource = SearchEngine.getSource(((SLProfile)profile).getPreferredSource());
			out.println("Default source: " + (defaultSource != null ? defaultSource.getID() : ""));
		}
		
		Vector sites = profile.getSiteOrder();
		out.println("Start Page:\t" + profile.getStartPage());
		out.println("Show Toolbar:\t" + (profile.isExpanded() ? "1" : "0"));
		out.println("Sites:");
		for (int j = 0; j < sites.size(); j++)
		{
			NamedSite site = profile.getNamedSite((String)sites.elementAt(j));
			if (site != null)
			{
				out.println("\tSite Name:\t\t" + site.name);
				out.println("\tSite URL:\t\t" + site.url);
				out.println("\tSite Description:\t" + site.description);
			}
			out.println();
		}
		out.println("End Sites:");

		out.println("Property: \t" + (cat.isPrivate() ? "Private " : "Public ") + (cat.isLocal() ? "Local " : "Remote ") + cat.getStatus() + "(" + cat.getStatusString() + ")" + (cat.isFillWithLastParameters() ? " Use most recent parameter" : ""));
		out.println("Last Updated: \t" + cat.getLastUpdateTime() + " " + new Date(cat.getLastUpdateTime()).toString());
		out.println("Last Modified: \t" + cat.getLastModifyTime() + " " + new Date(cat.getLastModifyTime()).toString());

		out.println(CAT_SEPARATOR);
	}
	
	/**
	 * Settings for the command-line tools; defaultDir is the reference tree that generateDefault
	 * compares against.
	 */
	static String option = "";
	static String defaultDir = "..\\Default";
	static String guideDir = WebContext.DIR_DATA;
	
	static void printUsage()
	{
		System.out.println("Usage:");
		System.out.println("jview ixnotia.sa.dsearch.Category -default ");
		System.out.println("jview ixnotia.sa.dsearch.Category -guide ");
		System.out.println("jview ixnotia.sa.dsearch.Category -check ");
		System.out.println("jview ixnotia.sa.dsearch.Category -generate");
		System.out.println("jview ixnotia.sa.dsearch.Category -modify");
	}
	
	/**
	 * Runs one tool chosen by the first argument and always exits the VM at the end; with no
	 * argument it prints usage and exits.
	 */
	public static void main(String args[])
	{
		try
		{
			try
			{
				option = args[0];
			}
			catch (Exception e) {printUsage(); System.exit(0);}
				
			if (option.equals("-default"))
				generateDefault();
			else if (option.equals("-guide"))
				generateGuide();
			else if (option.equals("-check"))
				checkAllCats();
			else if (option.equals("-generate"))
			{
				String filename = WebContext.DIR_DATA + File.separator + "categories.txt";
				try
				{
					// An optional second argument replaces the default report file name.
					filename = args[1];
				}
				catch (Exception e) {}
				generateCats(filename);
			}
			else if (option.equals("-modify"))
				modifyCats();
			else 
			{
				System.out.println("Invalid options");
				printUsage();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * Writes guide.txt: the global timings converted back to seconds, the first line of promo.txt
	 * if present, a blank line, then every public, loaded category except the update category.
	 */
	static void generateGuide() throws IOException
	{
		WebContext.init();
		guideDir = WebContext.DIR_DATA;
		
		File f;
		f = new File(guideDir);
		
		if (!f.exists())
			f.mkdir();
		
		f = new File(guideDir + File.separator + "guide.txt");

		// get promo
		String promoStr = "";
		try
		{
			DataInputStream promo_f = new DataInputStream(new FileInputStream(guideDir + File.separator + "promo.txt"));
			promoStr = promo_f.readLine();
			promo_f.close();
		}
		catch (IOException e) {}
		
		try
		{
			PrintStream out = new PrintStream(new FileOutputStream(f));
			Vector catIDs = getCategories(true);
			
			out.println("update_frequency=" + WebContext.guideUpdateFrequency/1000);
			out.println("timeout=" + WebContext.adTimeout/1000);
			out.println("idle_time=" + WebContext.idle_time/1000);
			out.println("promo=" + promoStr);
			out.println();
		
			for (int i = 0; i < catIDs.size(); i++)
			{
				String catID = (String)catIDs.elementAt(i);
				Category c;
				if ((c = Category.getCat(catID, true)) != null && c.isPrivate() == false && c.isLoaded() && !catID.equals(UPDATE_CAT_ID))
					toGuideFormat(out, c);
			}
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Checks the default user's categories plus Web against the reference tree: categories or
	 * files present on only one side, sources missing or unused, and the parsers those sources
	 * need. Results are only printed; nothing is changed.
	 */
	static void generateDefault() throws IOException
	{
		WebContext.init();
	
		Vector ids = WebContext.defaultUserProfile.getCategoryList();
		if (!ids.contains(WEB_ID))
			ids.addElement(WEB_ID);
		else
			System.out.println("default contains Web category");
	
		int totalSources = 0;
		int totalCats = 0;
		Vector parsers = new Vector();
		Vector engines = new Vector();
		Vector missingCats = new Vector();
		Vector subFiles = new Vector();
		Vector outdatedFiles = new Vector();
		
		// check categories
		for (int i = 0; i < ids.size(); i++)
		{
			String catID = (String)ids.elementAt(i);
				
			Category c;
			if ((c = Category.getCat(catID, true)) != null && c.isLoaded())
			{
				Vector sources = c.getSourceIDs();
				for (int j = 0; j < sources.size(); j++)
				{
					String source = (String)sources.elementAt(j);
					
					// check if the source exist
					File sourceFile = new File(WebContext.DIR_DATA + File.separator + "sources" + File.separator + source);
					SearchEngine engine = SearchEngine.getSource(source);
					if (engine != null)
					{
						WebUtil.insertInOrder(engines, source);
						String parser = engine.getInputParser();
						if (parser.length() > 0)
							WebUtil.insertInOrder(parsers, parser);
						parser = engine.getParser();
						if (parser.length() > 0)
							WebUtil.insertInOrder(parsers, parser);
							
						totalSources++;
					}
					else
					{
						System.out.println("\t1234 Non exist source: " + source);
					}
				}
				
				// check if files under this category are different with default version
				File catDir = new File(WebContext.DIR_DATA + File.separator + "categories" + File.separator + catID);
				File catDefaultDir = new File(defaultDir + File.separator + "categories" + File.separator + catID);
				
				if (!catDefaultDir.exists())
				{
					WebUtil.insertInOrder(missingCats, catID);
				}
				else
				{
					// will the default file replace the curent one?
					String filenames[] = catDir.list();
					if (filenames != null)
					{
						for (int j = 0; j < filenames.length; j++)
						{
							File defaultFile = new File(defaultDir + File.separator + "categories" + File.separator + catID + File.separator + filenames[j]);
							if (!defaultFile.exists())
								WebUtil.insertInOrder(outdatedFiles, catID + File.separator + filenames[j]);
						}
					}
					
					// will there be subfiles under the directory?
					File subDir;
					if ((subDir = new File(defaultDir + File.separator + "categories" + File.separator + catID)) != null)
					{
						filenames = subDir.list();
						if (filenames != null)
						{
							String catsDirPath = WebContext.DIR_DATA + File.separator + "categories" + File.separator + catID + File.separator;
							for (int j = 0; j < filenames.length; j++)
							{
								File destFile = new File(catsDirPath + filenames[j]);
								if (!destFile.exists())
									WebUtil.insertInOrder(subFiles, catID + File.separator + filenames[j]);
							}
						}
					}
				}
				
				totalCats++;
			}
			else
			{
				System.out.println("\t1234 Non exist category: " + catID);
			}
		}
		
		if (missingCats.size() > 0)
		{
			System.out.println("---------------------------------------------------------------------");
			System.out.println("Default categories missing in VSS default: (" + missingCats.size() + ")");
			for (int i = 0; i < missingCats.size(); i++)
				System.out.println("\t" + missingCats.elementAt(i));
		}
		System.out.println("---------------------------------------------------------------------");
		System.out.println("Non default categories, but in VSS default: ");
		String filenames[] = (new File(defaultDir + File.separator + "categories" + File.separator)).list();
		
		if (filenames != null)
		{
			for (int i = 0; i < filenames.length; i++)
				if (!ids.contains(filenames[i]))
					System.out.println("\t" + filenames[i]);
		}
		
		if (outdatedFiles.size() > 0)
		{
			System.out.println("---------------------------------------------------------------------");
			System.out.println("Categorie files missing in VSS default: (" + outdatedFiles.size() + ")");
			for (int i = 0; i < outdatedFiles.size(); i++)
				System.out.println("\t" + outdatedFiles.elementAt(i));
		}
		
		if (subFiles.size() > 0)
		{
			System.out.println("---------------------------------------------------------------------");
			System.out.println("Categorie files not used, but in VSS default: (" + subFiles.size() + ")");
			for (int i = 0; i < subFiles.size(); i++)
				System.out.println("\t" + subFiles.elementAt(i));
		}

		System.out.println("---------------------------------------------------------------------");
		System.out.println("Sources missing in VSS default: ");
		for (int i = 0; i < engines.size(); i++)
		{
			String source = (String)engines.elementAt(i);
			if (!(new File(defaultDir + File.separator + "sources" + File.separator + source)).exists())
				System.out.println("\t" + source);
		}
		
		filenames = (new File(defaultDir + File.separator + "sources" + File.separator)).list();
		if (filenames != null)
		{
			System.out.println("---------------------------------------------------------------------");
			System.out.println("Sources not used but in VSS default: ");
			for (int i = 0; i < filenames.length; i++)
				if (!engines.contains(filenames[i]))
					System.out.println("\t" + filenames[i]);
		}
		System.out.println("---------------------------------------------------------------------");
		System.out.println("Total default categories: " + totalCats + " total sources used: " + totalSources);
		System.out.println("---------------------------------------------------------------------");
		System.out.println("Required parsers: " + "(total: " + parsers.size() + ")");
		for (int i = 0; i < parsers.size(); i++)
			System.out.println(parsers.elementAt(i));
	}

	/**
	 * Loads every category and prints those whose frequency, creator or start page differ from the
	 * expected values, search categories with no usable default source, sources that are missing,
	 * unused or lack a home page, and counts per type.
	 */
	static void checkAllCats() throws IOException
	{
		WebContext.init();
		Vector catIDs = getCategories(true);
		Vector parsers = new Vector();
		Vector usedSources = new Vector();
		Vector nonUsedSources = new Vector();
		Vector nonExistSources = new Vector();
		Vector nonExistDefaultSources = new Vector();
		
		int totalFolders = 0;
		int totalDS = 0;
		int totalSL = 0;
		int totalCC = 0;
		
		for (int i = 0; i < catIDs.size(); i++)
		{
			String catID = (String)catIDs.elementAt(i);
			Category cat = getCat(catID, true);
			// Assumes every category has a GenericProfile; a category whose profile failed to load
			// throws here.
			GenericProfile catProfile = (GenericProfile)cat.getProfile();

			// check update frequency
			if (cat.getFrequency() != ONE_DAY)
			{
				System.out.println(cat.getName() + " [" + catID + "] update frequency: " + (cat.getFrequency()/ONE_DAY));
			}

			// check creator
			if (!cat.getCreator().equals("express-update.example"))
			{
				System.out.println(cat.getName() + " [" + catID + "] creator: " + cat.getCreator());
			}
		
			// check if all sources exist
			Vector sources = cat.getSourceIDs();
			for (int j = 0; j < sources.size(); j++)
			{
				String source = (String)sources.elementAt(j);
				
				SearchEngine engine;
				if ((engine = SearchEngine.getSource(source)) != null)
				{
					WebUtil.insertInOrder(usedSources, source);
					String parser = engine.getInputParser();
					if (parser.length() > 0)
						WebUtil.insertInOrder(parsers, parser);
					parser = engine.getParser();
					if (parser.length() > 0)
						WebUtil.insertInOrder(parsers, parser);
				}
				else
				{
					WebUtil.insertInOrder(nonExistSources, source);
				}
			}
			
			// check start page
			int type = cat.getType();
			if (type == Category.TYPE_SEARCH_LINK)
			{
				if (!catProfile.getStartPage().equals("_search"))
					System.out.println(cat.getName() + " [" + catID + "] start page: " + catProfile.getStartPage());

				String preferredSource = ((SLProfile)catProfile).getPreferredSource();
				if (preferredSource == null || preferredSource.length() == 0)
					WebUtil.insertInOrder(nonExistDefaultSources, catID);
				else if (SearchEngine.getSource(preferredSource) == null)
					WebUtil.insertInOrder(nonExistDefaultSources, catID);
				
				totalSL++;
			}
			else if (type == Category.TYPE_DS)
			{
				if (!catProfile.getStartPage().equals("_search"))
					System.out.println(cat.getName() + " [" + catID + "] start page: " + catProfile.getStartPage());

				Vector src_ids = ((DSProfile)catProfile).getSelectedSources();
				int valid = 0;
				
				for (int j = 0; j < src_ids.size(); j++)
				{
					if (SearchEngine.getSource((String)src_ids.elementAt(j)) != null)
						valid++;
				}
				if (valid == 0)
					WebUtil.insertInOrder(nonExistDefaultSources, catID);
				totalDS++;
			}
			else if (type == Category.TYPE_CONTENT)
			{
				if (!catProfile.getStartPage().equals("_splash"))
					System.out.println(cat.getName() + " [" + catID + "] start page: " + catProfile.getStartPage());

				totalCC++;
			}
			else if (type == Category.TYPE_FOLDER)
			{
				totalFolders++;
			}
		}
		
		System.out.println("---------------------------------------------------------------------");
		System.out.println("Source without home page:");
		
		String[] sourceIDs = SearchEngine.getAllSourceIDs();
		for (int i = 0; i < sourceIDs.length; i++)
		{
			if (!usedSources.contains(sourceIDs[i]))
				WebUtil.insertInOrder(nonUsedSources, sourceIDs[i]);
			SearchEngine engine = SearchEngine.getSource(sourceIDs[i]);
			if (engine.getHome().length() == 0)
				System.out.println((engine.getMethod() == SearchEngine.POST ? "POST" : "GET") + " " + engine.getName() + " [" + engine.getID() + "]");
		}

		System.out.println("Required parsers: " + "(" + parsers.size() + ")");
		for (int i = 0; i < parsers.size(); i++)
			System.out.println("\t" + parsers.elementAt(i));
		
		if (nonExistDefaultSources.size() > 0)
		{
			System.out.println("---------------------------------------------------------------------");
			System.out.println("Categories without default source(s): " + "(" + nonExistDefaultSources.size() + ")");
			for (int i = 0; i < nonExistDefaultSources.size(); i++)
			{
				String catID = (String)nonExistDefaultSources.elementAt(i);
				Category cat = getCat(catID, true);
				System.out.println("\t" + cat.getName() + "\t[" + catID + "]");
			}
		}
		
		if (nonExistSources.size() > 0)
		{
			System.out.println("---------------------------------------------------------------------");
			System.out.println("Source IDs used in category configuration, but do not  exist: " + "(" + nonExistSources.size() + ")");
			System.out.println("Possible cause: not checked in OR removed.");
			for (int i = 0; i < nonExistSources.size(); i++)
			{
				System.out.println("\t[" + nonExistSources.elementAt(i) + "]");
			}
		}
		
		if (nonUsedSources.size() > 0)
		{
			System.out.println("---------------------------------------------------------------------");
			System.out.println("The following sources are in VSS, but not used: " + "(" + nonUsedSources.size() + ")");
			for (int i = 0; i < nonUsedSources.size(); i++)
			{
				String src_id = (String)nonUsedSources.elementAt(i);
				SearchEngine engine = SearchEngine.getSource(src_id);
				System.out.println("\t" + engine.getName() + "\t[" + src_id + "]");
			}
		}
		
		System.out.println("---------------------------------------------------------------------");
		System.out.println("Total sources checked: " + (usedSources.size() + nonUsedSources.size() + nonExistSources.size()));
		System.out.println("\tUsed:\t\t" + usedSources.size());
		System.out.println("\tNot Used:\t" + nonUsedSources.size());
		System.out.println("\tNon-exist:\t" + nonExistSources.size());

		System.out.println("---------------------------------------------------------------------");
		System.out.println("Total categories checked: " + catIDs.size());
		System.out.println("\tFolders:\t" + totalFolders);
		System.out.println("\tDistributed Search:\t" + totalDS);
		System.out.println("\tSearch Link:\t\t" + totalSL);
		System.out.println("\tContent:\t" + totalCC);
	}

	/**
	 * Rebuilds categories from a report file. Fields are set on the current category line by line.
	 * At a separator line it is saved if it has an ID and a name, and a fresh one begins, so a
	 * category not followed by a separator is not saved. Lines before the Type line that need the
	 * profile will fail because profile is still null.
	 */
	static void generateCats(String filename) throws IOException
	{
		WebContext.init();
    
		DataInputStream f = null;
		
		try
		{
			String line;
			int start;
			
			f = new DataInputStream(new FileInputStream(filename));
			Category cat = new Category();
			GenericProfile profile = null;
			
			while ((line = f.readLine()) != null)
			{
				if ((start = line.indexOf(Category.CAT_SEPARATOR)) != -1)
				{
					if (cat.getID().length() > 0 && cat.getName().length() > 0)
						cat.save(false);
					cat = new Category();
					continue;
				}

				if ((start = line.indexOf(Category.TAG_NAME)) != -1)
				{
					cat.setName(line.substring(start + Category.TAG_NAME.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_ID)) != -1)
				{
					cat.setID(line.substring(start + Category.TAG_ID.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_TYPE)) != -1)
				{
					String t = line.substring(start + Category.TAG_TYPE.length()).trim();
					int i;
					for (i = 0; i < Category.type_description.length; i++)
					{
						if (Category.type_description[i].equals(t))
							break;
					}
					if (i == Category.type_description.length)
						System.out.println("Invalid: " + t);
					else
						cat.setType(i);
					profile = (GenericProfile)cat.getProfile();
				}
				else if ((start = line.indexOf(Category.TAG_PARENT)) != -1)
				{
					cat.setParent(line.substring(start + Category.TAG_PARENT.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_CHILDREN)) != -1)
				{
					String t = line.substring(start + Category.TAG_CHILDREN.length()).trim();
					StringTokenizer st = new StringTokenizer(t, " ");
					while (st.hasMoreTokens())
						cat.addChild(st.nextToken());
				}
				else if ((start = line.indexOf(Category.TAG_UPDATE_FREQ)) != -1)
				{
					String t = line.substring(start + Category.TAG_UPDATE_FREQ.length()).trim();
					try
					{
						cat.setFrequency(Long.parseLong(t) * ONE_DAY);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if ((start = line.indexOf(Category.TAG_KEYWORDS)) != -1)
				{
					cat.setKeywords(line.substring(start + Category.TAG_KEYWORDS.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_SORTABLE)) != -1)
				{
					cat.setSortable(line.substring(start + Category.TAG_SORTABLE.length()).trim().equals("1"));
				}
				else if ((start = line.indexOf(Category.TAG_SORT_PROPERTY)) != -1)
				{
					cat.setSortProperty(line.substring(start + Category.TAG_SORT_PROPERTY.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_DESCRIPTION)) != -1)
				{
					cat.setDescription(line.substring(start + Category.TAG_DESCRIPTION.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_CREATOR)) != -1)
				{
					cat.setCreator(line.substring(start + Category.TAG_CREATOR.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_INSTRUCTIONS)) != -1)
				{
					cat.setInstructions(line.substring(start + Category.TAG_INSTRUCTIONS.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_EXAMPLE)) != -1)
				{
					cat.setExample(line.substring(start + Category.TAG_EXAMPLE.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_SEARCH_TEMPLATE)) != -1)
				{
					cat.setSearchTemplate(line.substring(start + Category.TAG_SEARCH_TEMPLATE.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_SEARCH_FIELD_TEMPLATE)) != -1)
				{
					cat.setSearchFieldTemplate(line.substring(start + Category.TAG_SEARCH_FIELD_TEMPLATE.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_SPLASH_PAGE)) != -1)
				{
					cat.setSplashPage(line.substring(start + Category.TAG_SPLASH_PAGE.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_HELP_FILE)) != -1)
				{
					cat.setHelpFile(line.substring(start + Category.TAG_HELP_FILE.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_IMAGE)) != -1)
				{
					cat.setHTMLImage(line.substring(start + Category.TAG_IMAGE.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_RELATED)) != -1)
				{
					String t = line.substring(start + Category.TAG_RELATED.length()).trim();
					StringTokenizer st = new StringTokenizer(t, " ");
					while (st.hasMoreTokens())
						cat.addRelatedCat(st.nextToken());
				}
				else if ((start = line.indexOf(Category.TAG_SOURCES)) != -1)
				{
					String t = line.substring(start + Category.TAG_SOURCES.length()).trim();
					StringTokenizer st = new StringTokenizer(t, " ");
					while (st.hasMoreTokens())
						cat.addSource(st.nextToken());
				}
				else if ((start = line.indexOf(Category.TAG_LAST_MODIFIED)) != -1)
				{
					String t = line.substring(start + Category.TAG_LAST_MODIFIED.length()).trim();
					// The stored time is the number before the first space, e.g. "1000 Thu ..."
					// gives 1000; a line without a space throws.
					cat.setModifiedTime(Long.parseLong(t.substring(0, t.indexOf(" "))), false);
				}
				else if ((start = line.indexOf(Category.TAG_LAST_UPDATED)) != -1)
				{
					String t = line.substring(start + Category.TAG_LAST_UPDATED.length()).trim();
					cat.setLastUpdateTime(Long.parseLong(t.substring(0, t.indexOf(" "))));
				}
				else if ((start = line.indexOf(Category.TAG_PROPERTY)) != -1)
				{
					final String t = line.substring(start + Category.TAG_PROPERTY.length()).trim();
					cat.setPrivate(t.substring(0, t.indexOf(" ")).equals("Private"));
				}
				else if ((start = line.indexOf(Category.TAG_SITES)) != -1)
				{
					String siteDesc = "";
					String siteURL = "";
					String siteName = "";
					
					// Sites are read until "End Sites:"; a blank line adds the site gathered so
					// far if it has a name and URL, then clears the fields.
					while ((line = f.readLine()) != null)
					{
						if (line.length() == 0)
						{
							if (siteName.length() > 0 && siteURL.length() > 0)
							{
								profile.addSite(siteName, siteURL, siteDesc);
								profile.selectSite(siteName);
							}
							siteDesc = siteURL = siteName = "";
							continue;
						}
						
						if ((start = line.indexOf(Category.TAG_END_SITES)) != -1)
							break;
							
						if ((start = line.indexOf(Category.TAG_SITE_NAME)) != -1)
							siteName = line.substring(start + Category.TAG_SITE_NAME.length()).trim();
						else if ((start = line.indexOf(Category.TAG_SITE_URL)) != -1)
							siteURL = line.substring(start + Category.TAG_SITE_URL.length()).trim();
						else if ((start = line.indexOf(Category.TAG_SITE_DESCRIPTION)) != -1)
							siteDesc = line.substring(start + Category.TAG_SITE_DESCRIPTION.length()).trim();
						else
							System.out.println("Ignore: " + line);
					}
						
				}
				else if ((start = line.indexOf(Category.TAG_DEFAULT_SOURCE)) != -1)
				{
					String s = line.substring(start + Category.TAG_DEFAULT_SOURCE.length()).trim();
					if (profile instanceof SLProfile)
						((SLProfile)profile).setPreferredSource(s);
				}
				else if ((start = line.indexOf(Category.TAG_SELECTED_SOURCES)) != -1)
				{
					String t = line.substring(start + Category.TAG_SELECTED_SOURCES.length()).trim();
					if (profile instanceof DSProfile)
					{
						StringTokenizer st = new StringTokenizer(t, " ");
						while (st.hasMoreTokens())
						{
							profile.selectSource(st.nextToken());
						}
					}
				}
				else if ((start = line.indexOf(Category.TAG_START_PAGE)) != -1)
				{
					profile.setStartPage(line.substring(start + Category.TAG_START_PAGE.length()).trim());
				}
				else if ((start = line.indexOf(Category.TAG_SHOW_TOOLBAR)) != -1)
				{
					profile.setExpanded(line.substring(start + Category.TAG_SHOW_TOOLBAR.length()).trim().equals("1"));
				}
				else
				{
					System.out.println("Ignore: " + line);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (f != null)
				f.close();
		}
	}

	/**
	 * Order matters: categories are made local first, so the following steps, which touch only
	 * local ones, apply to them; saveAll then writes everything.
	 */
	static void modifyCats() throws IOException
	{
		WebContext.init();
	
		Category.setLocalAll();
		Category.setUpdateFrequencyAll(ONE_DAY);
		Category.setCreatorAll("express-update.example");
		Category.setStartPageAll();
		Category.saveAll();
	}

	/**
	 * Splits the string at ";" into columns, each optionally "name=label" and followed by {s},
	 * {align_right}, {align_left} or {align_center}. For
	 * "Title=Headline;Date{s}{align_right};Source=Site;Author" the title column becomes
	 * "Headline", and the columns are Date (0x06), Source (0) and Author (0). The Title entry
	 * renames the title column but is never listed itself. Text before "{" is not trimmed, so
	 * "Date {s}" yields "Date " with a trailing space.
	 */
	private synchronized void parseSortProperty(String inputSortProperty)
	{
		this.colPropertyHash.clear();
		this.colNames.removeAllElements();
		
		String sortProperty = inputSortProperty;
		if(sortProperty != null && sortProperty.length() > 0)
		{
			// the last column needs no closing semicolon
			if (!sortProperty.endsWith(";"))
				sortProperty += ";";
			int index;
			while((index = sortProperty.indexOf(";")) != -1)
			{
				String temp = sortProperty.substring(0, index).trim();
				if(index + 1 < sortProperty.length())
				{
					sortProperty = sortProperty.substring(index + 1);
				}
				else
				{
					sortProperty = "";
				}
				
				if(temp == null || temp.length() <= 0)
				{
					continue;
				}
				
				String left = temp;
				int property = 0;
				
				if((index = temp.indexOf("{")) != -1)
				{
					String rightPart = temp.substring(index);
					left = temp.substring(0, index);
					rightPart = rightPart.toLowerCase();
					if(rightPart.indexOf("{s}") != -1)
					{
						property |= COLUMN_SORTABLE;
					}
					if(rightPart.indexOf("{align_right}") != -1)
					{
						property |= COLUMN_ALIGN_RIGHT;
					}
					if(rightPart.indexOf("{align_left}") != -1)
					{
						property |= COLUMN_ALIGN_LEFT;
					}
					if(rightPart.indexOf("{align_center}") != -1)
					{
						property |= COLUMN_ALIGN_CENTER;
					}
				}
				
				if((index = left.indexOf("=")) != -1)
				{
					String leftPart = left.substring(0, index);
					String rightPart = null;
					if(index + 1 < left.length())
					{
						rightPart = left.substring(index + 1);
					}
					left = leftPart;
					if(rightPart != null)
					{
						if(leftPart.equals("Title"))
						{
							this.setTitleColName(rightPart);
						}
						else if(leftPart.equals("Source"))
						{
							this.setSourceColName(rightPart);
						}
					}
				}
				
				if(left.length() > 0 && !left.equals("Title"))
				{
					this.colNames.addElement(left);
					this.colPropertyHash.put(left, new Integer(property));
				}
			}
		}
	}

	public synchronized Hashtable getColPropertyHash()
	{
		return this.colPropertyHash;
	}
	
	/**
	 * Returns a fresh array, so callers may change it without touching colNames.
	 */
	public synchronized String[] getColNames()
	{
		String[] ret = new String[this.colNames.size()];
		this.colNames.copyInto(ret);
		return ret;
	}
	
	/**
	 * if there is no property, then return integer 0,
	 * actually. use this return value without Null Pointer
	 * checking.
	 * bit value is mapped with static final attribute .
	 */
	public synchronized int getColProperty(String colName)
	{
		// A column missing from the table reports 0; e.g. after the parse in parseSortProperty,
		// "Date" gives 6, and 6 & COLUMN_SORTABLE is non-zero.
		Integer iProperty = (Integer)this.colPropertyHash.get(colName);
		if(iProperty != null)
		{
			return iProperty.intValue();
		}
		return 0;
	}

	public synchronized String getTitleColName()
	{
		return this.titleColName;
	}
	public synchronized void setTitleColName(String input)
	{
		this.titleColName = input;
	}
	
	public synchronized String getSourceColName()
	{
		return this.sourceColName;
	}
	public synchronized void setSourceColName(String input)
	{
		this.sourceColName = input;
	}
}
