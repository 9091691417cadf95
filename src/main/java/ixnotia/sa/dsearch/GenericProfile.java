/*
 * Keeps one user's generic search settings (current category, saved searches, recent queries,
 * selected and deselected sources, personal sites with their display order, default parameters,
 * start page, keyword and a word of flag bits) and stores them in a RandomAccessFile as one
 * length-prefixed, versioned block of tagged records. save writes a placeholder length, the
 * version and each tagged field, then seeks back to fill in the real length; read checks the
 * version and dispatches on each tag, seeking to the end of every record whether or not it
 * consumed it. Methods are synchronized, and most mutators report changes to the owning
 * UserProfile through setModified. Parallel structures are kept in step: saved-search names and
 * values share indexes, selectSource and deSelectSource move an id between the two source queues,
 * and site names move between the order list and the non-selected list.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.util.HashQueue;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.NamedSite;
import ixnotia.sa.util.RAFSerializable;
import ixnotia.sa.util.WebUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds user specific data in generic search
 * <br>
 */
public class GenericProfile implements Profile, Cloneable, RAFSerializable {
   public static String VERSION = "1.0";
   public final static String searchLabel = "_search";
   public final static String splashLabel = "_splash";
   
   /**
    * Owner that setModified notifies; while it is null, changes are made but never reported.
    */
   private UserProfile user_profile;

   // user state which is saved into personal profile
   String cat_id = ""; // users' current category
   /**
    * Cap on saved-search pairs; when exceeded, adjustSavedSearchSize drops entries from index 0,
    * the oldest end.
    */
   int maxSavedSearchSize = 10;   
   /**
    * Names and URLs are parallel: the name at index i belongs to the URL at index i, so every
    * insert or removal touches both vectors at the same index.
    */
   private Vector savedSearchNames = new Vector(); 
   private Vector savedSearchValues = new Vector();
   /**
    * Cap on recentQuery, trimmed from the front like the saved searches.
    */
   int size_recent = 25;  // recent query history size
   private Vector recentQuery = new Vector(); 
   /**
    * Both queues use the raw source id as key and value; the key order returned by keys() is what
    * save writes and what getSelectedSources returns.
    */
   private HashQueue selected = new HashQueue();
   private HashQueue not_selected = new HashQueue();
   /**
    * Holds NamedSite objects, while site_order and non_selected_sites hold only site names,
    * matched to sites by NamedSite.name.
    */
   private Vector sites = new Vector();
   private Vector site_order = new Vector();
   private Vector non_selected_sites = new Vector();
   private String startPage = "";

   //Runtime only information to pass data around
   private String currentSelection; // category selection
   /**
    * Runtime-only, like currentSelection: neither field is written by save or restored by read.
    */
   private int site_startIndex;
   

   /**
    * Parameter name to value; saved and read as a single tagged hashtable record.
    */
   private Hashtable defaultParams = new Hashtable();

   // property
   public final static int PROPERTY_EXPANDED = 0x01;
   public final static int PROPERTY_SHOW_RECENTQUERY = 0x02;
   public final static int PROPERTY_HIDE_SOURCES = 0x04;
   public final static int PROPERTY_HIGHLIGHT = 0x08;  // 0: enable, 1: disable
   public final static int PROPERTY_LAST_QUERY = 0x10; // 0: enable, 1: disable
   /**
    * Bit set built from the PROPERTY_ masks; it starts at 0, so expanded, show-recent-query and
    * hide-sources begin false while highlight and last-query begin enabled, because those two bits
    * mean disabled when set.
    */
   private int property;

   /**
    * Tag strings written ahead of each record; read matches them by equals, so renaming one makes
    * previously stored records of that field fall into the unknown-tag branch and be skipped.
    */
   private static String CATEGORY_ID = "Category ID";
   private static String SAVED_SEARCH_SIZE = "SaveSearchSize";
   private static String SAVED_SEARCH_NAME = "SaveSearchName";
   private static String SAVED_SEARCH_VALUE = "SavedSearchValue";
   private static String SELECTED_ENGINE = "Selected Engine";
   private static String NON_SELECTED_ENGINE = "Not Selected Engine";
   private static String RECENT_SIZE = "Recent query size";
   private static String RECENT_QUERY = "Recent query";
   private static String PARAM = "Default param";
   private static String PERSONAL_SITE = "Personal site";
   private static String SITE_ORDER = "Site order";
   private static String NON_SELECTED_SITES = "Non selected sites";
   private static String START_PAGE = "Start Page";
   private static String PROPERTY = "Property";
   private static String KEYWORD = "Keyword";

   private String keyword = "";
   
   /**
    * Reads a block laid out as: long block size measured from the start of that long, UTF version,
    * then records of UTF tag, long record size measured from the start of that long, and the
    * payload.
    */
   public synchronized void read(RandomAccessFile raf) throws IOException
   {
      // Source queues are rebuilt from scratch; the vectors filled below are appended to as they
      // stand, except site_order which is replaced.
      selected = new HashQueue(); // we're going to read from input, clear whatever from memory first
      not_selected = new HashQueue();
      long startPos = raf.getFilePointer();
      // Read before the version so that a block of any version can be skipped as a whole.
      long blockSize = raf.readLong(); // block size need to be readed even if incoming version mismatches. This allow us to skip over the rest of this block.

      String version = raf.readUTF();
      // On a version mismatch nothing is loaded; the pointer moves past the block so the caller's
      // next read starts at the following block.
      if (!version.equals(VERSION)) {
         raf.seek(startPos + blockSize);
         return;
      }
      long pos = raf.getFilePointer();
      while(pos < startPos + blockSize) {
         String tag = raf.readUTF();
         long tagStartPos = raf.getFilePointer();
         // Record size counts from tagStartPos, so tagStartPos + tagSize is the first byte of the
         // next tag.
         long tagSize = raf.readLong();
         // read data based on different tag
         if (tag.equals(CATEGORY_ID)) {
            cat_id = raf.readUTF();
         }
         else if (tag.equals(SAVED_SEARCH_SIZE)) {
            maxSavedSearchSize = raf.readInt();
         }
         else if (tag.equals(RECENT_SIZE)) {
            size_recent = raf.readInt();
         }
         else if (tag.equals(SAVED_SEARCH_NAME)) {
            WebUtil.readRAFVector(raf, savedSearchNames);
         }
         else if (tag.equals(SAVED_SEARCH_VALUE)) {
            WebUtil.readRAFVector(raf, savedSearchValues);
         }
         else if (tag.equals(RECENT_QUERY)) {
            WebUtil.readRAFVector(raf, recentQuery);
         }
		 else if (tag.equals(PERSONAL_SITE)) {
			 NamedSite site = new NamedSite();
			 site.read(raf);
			 // Each PERSONAL_SITE record carries one site, so several records with the same tag
			 // accumulate in file order.
			 sites.addElement(site);
		 }
		 else if (tag.equals(SITE_ORDER)) {
			 site_order = new Vector();
			 WebUtil.readRAFVector(raf, site_order);
		 }
		 else if (tag.equals(START_PAGE)) {
            startPage = raf.readUTF();
         }		 
         else if (tag.equals(NON_SELECTED_SITES)) {
			 WebUtil.readRAFVector(raf, non_selected_sites);
         }
         else if (tag.equals(SELECTED_ENGINE)) {
            // reconstruct hashqueue
            Vector v = new Vector();
            WebUtil.readRAFVector(raf, v);
            for(int i = 0; i < v.size(); i++) {
               // Records hold only the ordered ids; each id is re-added as both key and value,
               // keeping the stored order.
               selected.add(v.elementAt(i), v.elementAt(i));
            }
         }
         else if (tag.equals(NON_SELECTED_ENGINE)) {
            Vector v = new Vector();
            WebUtil.readRAFVector(raf, v);
            for(int i = 0; i < v.size(); i++) {
               not_selected.add(v.elementAt(i), v.elementAt(i));
            }
         }
         else if (tag.equals(PARAM)) {
            WebUtil.readRAFHashtable(raf, this.defaultParams);
         }
         else if (tag.equals(PROPERTY)) {
            property = raf.readInt();
         }
         else if (tag.equals(KEYWORD))
         {
             keyword = raf.readUTF();
         }
         else {// unknow tags, just consume it
            // Unknown tags are logged and skipped by the seek below, letting blocks that contain
            // extra records still load.
            Log.trace_log.println(Log.LOG_LEVEL_ALL, "Ignore tag: " + tag + " size: " + tagSize);
         }
         // Seeking to the recorded end, not trusting how much the branch read, keeps the loop
         // aligned even when a payload is only partly consumed or not read at all.
         raf.seek(tagStartPos + tagSize);
         pos = tagStartPos + tagSize;
      }
   }
   
   /**
    * Writes the block that read expects; the record order here does not matter to read, which
    * dispatches on each tag.
    */
   public synchronized void save(RandomAccessFile raf) throws IOException
   {
      long startPos = raf.getFilePointer();
      // Only a placeholder eight bytes wide; its value is overwritten once the block length is
      // known.
      raf.writeLong(startPos); // will be filled the blocksize after data is written
      // write version
      raf.writeUTF(VERSION);
      
      // write data
      // category id
      WebUtil.writeRAF(raf, CATEGORY_ID, cat_id);
      // saved search size
      WebUtil.writeRAF(raf, SAVED_SEARCH_SIZE, maxSavedSearchSize);
      // saved search names
      WebUtil.writeRAF(raf, SAVED_SEARCH_NAME, savedSearchNames);
      // saved search value
      WebUtil.writeRAF(raf, SAVED_SEARCH_VALUE, savedSearchValues);
      // recent query size
      WebUtil.writeRAF(raf, RECENT_SIZE, size_recent);  
      // recent query
      WebUtil.writeRAF(raf, RECENT_QUERY, recentQuery);
      // param lists
      WebUtil.writeRAF(raf, PARAM, defaultParams);
      // engines
      Vector orderedSelected = selected.keys();
      // keys() gives ids in queue order, so the saved order is the order read rebuilds.
      Vector orderedNonSelected = not_selected.keys();
      WebUtil.writeRAF(raf, SELECTED_ENGINE, orderedSelected);
      WebUtil.writeRAF(raf, NON_SELECTED_ENGINE, orderedNonSelected);
      // sites
      WebUtil.writeRAF(raf, SITE_ORDER, site_order);
      WebUtil.writeRAF(raf, NON_SELECTED_SITES, non_selected_sites);
      // startpage
      WebUtil.writeRAF(raf, START_PAGE, startPage);
	  // sites
	  for (int i = 0; i < sites.size(); i++) {
          // One PERSONAL_SITE record per site, matching read's append per record.
          WebUtil.writeRAF(raf, PERSONAL_SITE, ((NamedSite)sites.elementAt(i)));
	  }
	  
      // save propery      
      WebUtil.writeRAF(raf, PROPERTY, property);
      
      WebUtil.writeRAF(raf, KEYWORD, keyword);
      
      long endPos = raf.getFilePointer();
      raf.seek(startPos);
      // Length includes the eight-byte length field itself: a block starting at 100 and ending at
      // 260 stores 160, and read stops at 100 + 160 = 260.
      raf.writeLong(endPos - startPos); // blocksize
      raf.seek(endPos);
   }

   /**
    * Builds a new profile and fills it through copy, which clones the collections it carries, so
    * adding or removing elements in the copy leaves this profile's collections unchanged.
    */
   public synchronized Object clone()
   {
      GenericProfile tmp = new GenericProfile();
      copy(tmp, this);
      return tmp;
   }
   
   
   /**
    * Clones the three site collections of newProf into tmp; Vector.clone is shallow, so NamedSite
    * objects are shared.
    */
   static synchronized void copySites(GenericProfile tmp, GenericProfile newProf) {
	   tmp.sites = (Vector) newProf.sites.clone();
	   tmp.site_order = (Vector) newProf.site_order.clone();
	   tmp.non_selected_sites = (Vector) newProf.non_selected_sites.clone();
   }
   
   /**
    * Copies newProf's values into tmp; collections are cloned rather than shared.
    */
   static synchronized void copy(GenericProfile tmp, GenericProfile newProf)
   {
      tmp.cat_id = newProf.cat_id;
      tmp.maxSavedSearchSize = newProf.maxSavedSearchSize;
      
      tmp.size_recent = newProf.size_recent;
      tmp.selected = (HashQueue)newProf.selected.clone();
      tmp.not_selected = (HashQueue)newProf.not_selected.clone();

      tmp.site_order = (Vector)newProf.site_order.clone();
      tmp.non_selected_sites = (Vector)newProf.non_selected_sites.clone();
      tmp.startPage = newProf.startPage;

      tmp.defaultParams = (Hashtable)newProf.defaultParams.clone();
      tmp.property = newProf.property;
   }
   
   public synchronized String getCurrentSelection()
   {
      // Falls back to startPage the first time it is read while no selection is set, and keeps
      // that value afterwards.
      if (currentSelection == null)
         currentSelection = this.startPage;
      return currentSelection;
   }

   public synchronized void setCurrentSelection(String catID)
   {
      currentSelection = catID;
   }
   
   public synchronized int getSiteStartIndex()
   {
      return site_startIndex;
   }
   
   public synchronized void setSiteStartIndex(int index)
   {
      site_startIndex = index;
   }
   public synchronized Hashtable getDefaultParams()
   {
      return defaultParams;
   }
   
   public synchronized void setDefaultParam(String key, String value)
   {
      defaultParams.put(key, value);
      setModified();
   }
   
   public synchronized void setDefaultParams(Hashtable defaultParams)
   {
      // Stores the given table itself, so later changes the caller makes to it reach this profile
      // without setModified.
      this.defaultParams = defaultParams;
      setModified();
   }
   
   public synchronized void setUserProfile(UserProfile p)
   {
      this.user_profile = p;
   }

   public synchronized UserProfile getUserProfile()
   {
      return user_profile;
   }

   public synchronized String getCatID()
   {
      return cat_id;
   }
   public synchronized void setCatID(String id)
   {
      // Compares references: an equal string held in a different object is still assigned and
      // still marks the owner modified.
      if (cat_id != id) {
         cat_id = id;
         setModified();
      }
   }

   /**
    * Forwards to the owning UserProfile; with no owner set this does nothing.
    */
   synchronized void setModified()
   {
      if (user_profile != null) {
         user_profile.setModified();
      }      
   }
   
   /**
    * True when the PROPERTY_EXPANDED bit is set; for example property 0x09 gives true here while
    * getHighlightFlag returns false.
    */
   public synchronized boolean isExpanded() {
      if ((property & PROPERTY_EXPANDED) == 0)
         return false;
      return true;
   }
   
   public synchronized void setExpanded(boolean flag) {
      if (flag)
         property |= PROPERTY_EXPANDED;
      else
         property &= ~PROPERTY_EXPANDED;
      setModified();
   }

   public synchronized String getStartPage()
   {
      return startPage;
   }
   
   public synchronized void setStartPage(String page)
   {
       if (page == null)
          startPage = "";
       else
          startPage = page;
       setModified();
   }
   
   public String toString()
   {
      return "GenericProfile CATID: " + cat_id;
   }

   /**************************************************************************/
   public synchronized void addSavedSearch(String name, String url)
   {
      // Re-adding an existing name moves it to the end as the newest entry, then the list is
      // trimmed from the front; with a cap of 10 and 10 entries, a new name makes 11 and the entry
      // at index 0 is dropped.
      int index = savedSearchNames.indexOf(name);
      if (index != -1) { // find a match, replace it
         savedSearchNames.removeElementAt(index);
         savedSearchValues.removeElementAt(index);
      }
      // append name/value at the end
      savedSearchNames.addElement(name);
      savedSearchValues.addElement(url);
      
      adjustSavedSearchSize();
      setModified();
   }

   public synchronized void adjustSavedSearchSize()
   {
      // Negative or zero when under the cap, so the loop does not run; both vectors lose index 0
      // together to stay aligned.
      int remove_size = savedSearchNames.size() - maxSavedSearchSize;
      for(int i = 0; i < remove_size; i++) {
         savedSearchNames.removeElementAt(0);
         savedSearchValues.removeElementAt(0);
      }
      if (remove_size > 0)
         setModified();
   }
   
   public synchronized void removeSavedSearch(String name)
   {
      int index = savedSearchNames.indexOf(name);
      if (index != -1) {
         savedSearchNames.removeElementAt(index);
         savedSearchValues.removeElementAt(index);
         setModified();
      }
   }
   
   public synchronized Vector getSavedSearchNames()
   {
      return this.savedSearchNames;
   }
   
   public synchronized String getSavedSearchURL(String name)
   {
      int index = savedSearchNames.indexOf(name);
      if (index != -1) {
         return (String)savedSearchValues.elementAt(index);
      }
      return null;
   }
   
   public synchronized void replaceSavedSearch(String orig_name, String name, String value)
   {
      // A found name keeps its position with the new name and value; an unknown orig_name appends
      // instead and may trim the oldest entries.
      int index = savedSearchNames.indexOf(orig_name);
      if (index != -1) {
         savedSearchNames.removeElementAt(index);
         savedSearchValues.removeElementAt(index);
         savedSearchNames.insertElementAt(name, index);
         savedSearchValues.insertElementAt(value, index);
         
      }
      else { // append
         savedSearchNames.addElement(name);
         savedSearchValues.addElement(value);
         adjustSavedSearchSize();
      }      
      setModified();
   }

   public synchronized int getMaxSavedSearchSize()
   {
      return maxSavedSearchSize;
   }

   public synchronized void setMaxSavedSearchSize(int size)
   {
      // Negative sizes become 0, which empties the saved searches; an unchanged size returns
      // before trimming or marking modified.
      if (size < 0)
         size = 0;
      if (maxSavedSearchSize == size)
         return;
      maxSavedSearchSize = size;
      
      // truncate saved_search
      adjustSavedSearchSize();
      setModified();
   }

   /**************************************************************************/
   public synchronized void addRecentQuery(String query)
   {
      // Duplicates are moved rather than repeated, so each query appears once with the newest at
      // the end.
      int index = recentQuery.indexOf(query);
      if (index != -1) {
         recentQuery.removeElementAt(index);
      }
      recentQuery.addElement(query); // append at the end
      adjustRecentQuerySize();
      setModified();
   }

   public synchronized void adjustRecentQuerySize()
   {
      // With size_recent 25 and 26 queries, one query is removed from index 0, the oldest.
      int remove_size = recentQuery.size() - size_recent;
      for(int i = 0; i < remove_size; i++) {
         recentQuery.removeElementAt(0); // always remove first
      }
      if (remove_size > 0)
         setModified();
   }

   public synchronized Vector getRecentQuery()
   {
      return recentQuery;
   }

   public synchronized int getRecentQuerySize()
   {
      return size_recent;
   }

   public synchronized void setRecentQuerySize(int size)
   {
      if (size < 0)
         size = 0;
      if (size_recent == size) // no change
         return;
      size_recent = size;
      
      // truncate recent
      adjustRecentQuerySize();
      setModified();
   }

   /****************************************************************************/
   public synchronized boolean isSourceSelected(String raw_sourceid)
   {
      return selected.contains(raw_sourceid);
   }
   
   public synchronized boolean isNewSource(String raw_sourceid)
   {
      // New means the id is in neither queue, that is, the user has never selected or deselected
      // it.
      if (selected.contains(raw_sourceid) || not_selected.contains(raw_sourceid))
         return false;
      return true;
   }
   
   public synchronized void selectSource(String raw_sourceid)
   {
      // Adding to one queue and removing from the other keeps an id in a single queue;
      // deSelectSource mirrors this.
      selected.add(raw_sourceid, raw_sourceid);
      not_selected.remove(raw_sourceid);
      setModified();
   }
   
   public synchronized void deSelectSource(String raw_sourceid)
   {
      not_selected.add(raw_sourceid, raw_sourceid);
      selected.remove(raw_sourceid);
      setModified();
   }
   
   public synchronized void removeSource(String raw_sourceid)
   {
      selected.remove(raw_sourceid);
      not_selected.remove(raw_sourceid);
      setModified();
   }
   
   public synchronized Vector getSelectedSources()
   {
      return this.selected.keys();
   }

   public synchronized void resetSelectedSources(Vector new_selection)
   {
      // Replaces only the selected queue; each id passed through selectSource is also removed from
      // not_selected, and an empty input leaves nothing selected without calling setModified.
      selected = new HashQueue();
      for (int i = 0; i < new_selection.size(); i++) {
         selectSource((String)new_selection.elementAt(i));
      }
   }

   public synchronized void resetSelectedSources(String[] new_selection)
   {
      selected = new HashQueue();
      for (int i = 0; i < new_selection.length; i++) {
         selectSource(new_selection[i]);
      }
   }

   public synchronized Vector getSites()
   {
      return sites;
   }

   /****************************************************************************/
   public synchronized void selectSite(String name)
   {
      // Appends the name to the display order only if absent and clears it from the deselected
      // list; no setModified call is made here.
      if (!site_order.contains(name)) site_order.addElement(name);
      non_selected_sites.removeElement(name);
   }
   /****************************************************************************/
   public synchronized void selectSiteAt(String name, int index)
   {
      site_order.removeElement(name);
      // Removal first keeps one copy of the name; the index refers to the list after removal and
      // must be from 0 to its size, or Vector throws ArrayIndexOutOfBoundsException.
      site_order.insertElementAt(name, index);
      non_selected_sites.removeElement(name);
   }
   public synchronized boolean addSite(String name, String url, String description)
   {
	   if (url == null || url.length() == 0) return false;
	   // Removing any site of the same name also drops that name from site_order and
	   // non_selected_sites, so a re-added site starts in neither list.
	   removeSite(name);
	   if (url.indexOf("://") == -1 && url.charAt(0) != '/') {
		   url = "http://" + url;
	   }
	   sites.addElement(new NamedSite(name, url, description));
	   setModified();
	   return true;
   }
   /****************************************************************************/
   public synchronized int removeSite(String name)
   {
	   int idx = getNamedSiteIndex(name);
	   NamedSite site = null;
	   if (idx != -1) {
	      site = ((NamedSite)sites.elementAt(idx));
	  	  sites.removeElementAt(idx);
	   }
	   non_selected_sites.removeElement(name);
	   
	   // Returns the position the site's name held in site_order before removal, or -1 when no
	   // such site existed or its name was not in the order, which lets a caller put a replacement
	   // back at that position with selectSiteAt.
	   int site_order_index = (site == null) ? -1 : site_order.indexOf(site.name);
	   site_order.removeElement(name);
	   setModified();
	   return site_order_index;
   }
   /****************************************************************************/
   // removes every site whose URL starts with one of the given prefixes
   public synchronized void removeSitesStartsWith(Vector autodiscover) {
	   String name, url;
	   int i = 0;
	   while (i < sites.size()) {
		   name = ((NamedSite)sites.elementAt(i)).name;
		   url = ((NamedSite)sites.elementAt(i)).url;
		   int j = 0;
		   for (; j < autodiscover.size(); j++) {
			   // indexOf equal to 0 means the prefix matches at the start of the URL; the first
			   // matching prefix removes the site and stops checking prefixes.
			   if (url.indexOf((String)autodiscover.elementAt(j)) == 0) {
				   sites.removeElementAt(i);
				   non_selected_sites.removeElement(name);

				   site_order.removeElement(name);
				   break;
			   }
		   }
		   // The index advances only when no prefix matched, because a removal shifts the next
		   // site into position i.
		   if (j == autodiscover.size()) i++;
	   }
	   setModified();
   }
   /****************************************************************************/
   public synchronized Vector getSiteOrder()
   {
      return site_order;
   }
   public synchronized void resetSiteOrder(Vector order)
   {
      site_order = (Vector)order.clone();
      setModified();
   }
   public synchronized Vector getNonSelectedSites()
   {
      return non_selected_sites;
   }

   public synchronized void resetNonSelectedSites(Vector selections)
   {
      non_selected_sites = (Vector)selections.clone();
      setModified();
   }

   /****************************************************************************/
   public synchronized void deSelectSite(String name)
   {
      if (!non_selected_sites.contains(name))
         non_selected_sites.addElement(name);
      site_order.removeElement(name);
      setModified();
   }

   public synchronized boolean isSiteDeselected(String name) {
      return non_selected_sites.contains(name);
   }
   
   public synchronized boolean isSiteSelected(String name) {
      return site_order.contains(name);
   }

   /****************************************************************************/
   public synchronized NamedSite getNamedSite(String name)
   {
      int index = getNamedSiteIndex(name);
      if (index != -1)
         return ((NamedSite)sites.elementAt(index));
      else
         return null;
   }

   public synchronized int getNamedSiteIndex(String name)
   {
      int i;
      for (i=0; i<sites.size(); i++) {
      	// Linear scan by name; the first match wins and -1 means no site has that name.
      	if(((NamedSite)sites.elementAt(i)).name.equals(name)) break;
      }
      if (i == sites.size()) return -1;
      else return i;
   }

/*******************************Getter/Setters **********************************/   
   public synchronized boolean getShowRecentQuery()
   {
      if ((property & PROPERTY_SHOW_RECENTQUERY) == 0) // bit is not set
         return false;
      return true;
   }
   
   public synchronized void setShowRecentQuery(boolean b) {
      if (b)
         property |= PROPERTY_SHOW_RECENTQUERY;
      else
         property &= ~PROPERTY_SHOW_RECENTQUERY;
      setModified();
   }

   public synchronized boolean getHideSources()
   {
      if ((property & PROPERTY_HIDE_SOURCES) == 0) // bit is not set
         return false;
      return true;
   } 

   public synchronized void setHideSources(boolean b) {
      if (b)
         property |= PROPERTY_HIDE_SOURCES;
      else
         property &= ~PROPERTY_HIDE_SOURCES;
      setModified();
   }

   public synchronized boolean getHighlightFlag()
   {
      // Inverted bit: clear means enabled, so a set PROPERTY_HIGHLIGHT bit turns highlighting off;
      // getLastQueryFlag works the same way.
      return (property & PROPERTY_HIGHLIGHT) == 0;
   } 

   public synchronized void setHighlightFlag(boolean b) {
      if (b)
         property &= ~PROPERTY_HIGHLIGHT;
      else
         property |= PROPERTY_HIGHLIGHT;
      setModified();
   }

   public synchronized boolean getLastQueryFlag()
   {
      return (property & PROPERTY_LAST_QUERY) == 0;
   } 

   public synchronized void setLastQueryFlag(boolean b) {
      if (b)
         property &= ~PROPERTY_LAST_QUERY;
      else
         property |= PROPERTY_LAST_QUERY;
      setModified();
   }
    
   public synchronized String getKeyword()
   {
       return keyword;
   }
   
   public synchronized void setKeyword(String keyword)
   {
       // A null keyword is ignored, leaving the current value and the modified state untouched.
       if (keyword != null)
       {
           this.keyword = keyword;
           setModified();
       }
   }
   
}
