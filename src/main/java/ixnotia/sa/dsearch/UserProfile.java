/*
 * Holds one user's display and search settings, the subscribed categories and one Profile per
 * category, and saves them all in one file in a tagged, length-prefixed layout. The constructor
 * loads the user's own file or, for a user without one, the default profile's file, then marks the
 * object modified so the new user's file gets written. Setters mark the object modified, and
 * update rewrites the whole file only while that flag is set. getProfile makes category profiles
 * on demand from the category, links them back to this object and caches them for saving. The ad
 * text and the fetching-thread marker are shared with AdHTML, which getAd starts for the next ad.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.util.AdHTML;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.RAFSerializable;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A user's settings, subscribed categories and one profile per category, saved in one
 * file in the tagged format. A new user starts from the saved default profile
 * (WebContext.defaultUserProfile), which the administrator edits.
 */
public class UserProfile {

	/**
	 * A file with another version loads no fields, yet read still returns true.
	 */
	public static String VERSION = "1.0";
	/**
	 * The size enableRecentQueries restores.
	 */
	public static final int DEFAULT_RECENT_QUERY_SIZE = 25;

	/**
	 * Tag strings written before each field; renaming one makes files saved earlier skip that
	 * field.
	 */
	private static String ADMIN = "Admin";
	private static String CATEGORY_ID = "Category ID";
	private static String CATEGORY_LIST = "Category list";
	private static String TIMEOUT = "Timeout";
	private static String SHOW_SUMMARY = "Show summary";
	private static String NO_DOCS_SHOW_SUMMARY = "Docs with summary";
	private static String NO_DOCS_HIDE_SUMMARY = "Docs without summary";
	private static String MODE = "Mode";
	private static String SHOW_SCORE = "Show score";
	private static String BEGINNER_MODE = "Beginner mode";
	private static String MAX_SAVED_QUERY_SIZE = "Saved query size";
	private static String PREFETCH_GRAPHICS = "Prefetch graphics";
	private static String LOOK_AHEAD = "Look ahead";
	private static String BOLD = "Bold";
	private static String RAISE_FONT = "Raise font";
	private static String CHANGE_COLOR = "Change color";
	private static String BLINK = "Blink";
	private static String COLOR = "Color";
	private static String HIDE_CAT_LIST = "Hide category list";
	private static String ENABLE_HINT = "Enable hint";
	private static String FIRST_NAME = "First name";
	private static String LAST_NAME = "Last name";
	private static String EMAIL = "Email";
	private static String ZIP_CODE = "Zip code";
	private static String PROFILE_CLASS = "Profile class";
	private static String PROFILE = "Profile";

	/**
	 * Null for an object that is not a user's, such as the default profile; such an object never
	 * falls back to the default file.
	 */
	private String userId;
	/**
	 * The file update writes to.
	 */
	private String filename;
	/**
	 * Volatile because setModified takes no lock while update reads the flag under the lock.
	 */
	private volatile boolean modified = false;

	private boolean admin = false;
	private String categoryID = Category.WEB_ID;
	private Vector categoryList = new Vector();
	private int timeout = 10000; // milliseconds
	private boolean showSummary = true;
	/**
	 * Hits a page shows with summaries; the next field is the count without them, and
	 * getNoHitsToShow picks one.
	 */
	private int noDocsShowSummary = 10;
	private int noDocsHideSummary = 20;
	private int mode = 0; // 0: relevance, 1: speed
	private boolean showScore = false;
	private boolean beginnerMode = true;
	private int maxSavedQuerySize = 10;
	private boolean prefetchGraphics = false;
	private int lookAhead = 5;
	private boolean bold = true;
	private boolean raiseFont = false;
	private boolean changeColor = true;
	private boolean blink = false;
	private int color = 0xFF0000;
	private boolean hideCatList = false;
	private boolean enableHint = true;
	private String firstName = "";
	private String lastName = "";
	private String emailAddress = "";
	private String zipCode = "";

	/**
	 * None of these four fields is written by update; they live only as long as this object.
	 */
	private String browser;
	private String ad;
	private Thread fetchingAd;
	/**
	 * Category profiles keyed by category id.
	 */
	private Hashtable profiles = new Hashtable();

	/**
	 * The profile saved in filename; a user (userId not null) without one starts from the
	 * default profile, and the first user is the administrator.
	 */
	public UserProfile(String userId, String filename) {
		this.userId = userId;
		this.filename = filename;
		// read fails for a missing file or any read error; the default profile's file is then read
		// into the same fields.
		if (!read(filename) && userId != null && WebContext.defaultUserProfile != null) {
			read(WebContext.defaultUserProfile.filename);
			// Set after the default file is read, so an admin flag stored there never carries
			// over; true only while no user file exists in the users folder.
			admin = UserInfo.getNumberOfUsers() == 0;
			// Marks the new user's settings for writing on the next update.
			setModified();
		}
	}

	/*==================== persistence ====================*/

	public void setModified() {
		// Only raises the flag; nothing is written until update.
		modified = true;
	}

	/**
	 * Returns false on a missing file or any exception; fields read before the failure keep the
	 * values they got.
	 */
	private synchronized boolean read(String file) {
		if (!new File(file).isFile())
			return false;
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			long start = raf.getFilePointer();
			long size = raf.readLong();
			String version = raf.readUTF();
			// Each PROFILE tag needs a PROFILE_CLASS tag before it, as update writes them in
			// pairs; without one Class.forName gets null, the read fails and returns false.
			String profileClass = null;
			while (version.equals(VERSION) && raf.getFilePointer() < start + size) {
				String tag = raf.readUTF();
				long tagStart = raf.getFilePointer();
				long tagSize = raf.readLong();
				if (tag.equals(ADMIN)) admin = raf.readBoolean();
				else if (tag.equals(CATEGORY_ID)) categoryID = raf.readUTF();
				else if (tag.equals(CATEGORY_LIST)) {
					// Replaced rather than appended to, so the stored list is not mixed with the
					// defaults.
					categoryList = new Vector();
					WebUtil.readRAFVector(raf, categoryList);
				}
				else if (tag.equals(TIMEOUT)) timeout = raf.readInt();
				else if (tag.equals(SHOW_SUMMARY)) showSummary = raf.readBoolean();
				else if (tag.equals(NO_DOCS_SHOW_SUMMARY)) noDocsShowSummary = raf.readInt();
				else if (tag.equals(NO_DOCS_HIDE_SUMMARY)) noDocsHideSummary = raf.readInt();
				else if (tag.equals(MODE)) mode = raf.readInt();
				else if (tag.equals(SHOW_SCORE)) showScore = raf.readBoolean();
				else if (tag.equals(BEGINNER_MODE)) beginnerMode = raf.readBoolean();
				else if (tag.equals(MAX_SAVED_QUERY_SIZE)) maxSavedQuerySize = raf.readInt();
				else if (tag.equals(PREFETCH_GRAPHICS)) prefetchGraphics = raf.readBoolean();
				else if (tag.equals(LOOK_AHEAD)) lookAhead = raf.readInt();
				else if (tag.equals(BOLD)) bold = raf.readBoolean();
				else if (tag.equals(RAISE_FONT)) raiseFont = raf.readBoolean();
				else if (tag.equals(CHANGE_COLOR)) changeColor = raf.readBoolean();
				else if (tag.equals(BLINK)) blink = raf.readBoolean();
				else if (tag.equals(COLOR)) color = raf.readInt();
				else if (tag.equals(HIDE_CAT_LIST)) hideCatList = raf.readBoolean();
				else if (tag.equals(ENABLE_HINT)) enableHint = raf.readBoolean();
				else if (tag.equals(FIRST_NAME)) firstName = raf.readUTF();
				else if (tag.equals(LAST_NAME)) lastName = raf.readUTF();
				else if (tag.equals(EMAIL)) emailAddress = raf.readUTF();
				else if (tag.equals(ZIP_CODE)) zipCode = raf.readUTF();
				else if (tag.equals(PROFILE_CLASS)) profileClass = raf.readUTF();
				else if (tag.equals(PROFILE)) {
					// The class named in the file is made through its public no-argument
					// constructor.
					Profile p = (Profile) Class.forName(profileClass).newInstance();
					p.read(raf);
					p.setUserProfile(this);
					// A later profile with the same category id replaces an earlier one.
					profiles.put(p.getCatID(), p);
				}
				// Jumps to the tag's end whatever the branch consumed, so unknown tags are passed
				// over.
				raf.seek(tagStart + tagSize);
			}
			raf.close();
			return true;
		} catch (Exception e) {
			Log.error_log.println("Error reading profile " + file);
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			return false;
		}
	}

	/**
	 * Writes the profile, with each category profile, if it changed since it was last written.
	 */
	public synchronized void update() {
		if (!modified)
			return;
		// Cleared before writing and raised again on failure, so a failed write is retried by the
		// next update.
		modified = false;
		try {
			RandomAccessFile raf = new RandomAccessFile(filename, "rw");
			raf.setLength(0);
			// A placeholder size at offset 0, patched at the end; since the record starts at 0 the
			// size is the file length, e.g. end 900 lets read parse tags while the pointer is
			// below 900.
			raf.writeLong(0);
			raf.writeUTF(VERSION);
			WebUtil.writeRAF(raf, ADMIN, admin);
			WebUtil.writeRAF(raf, CATEGORY_ID, categoryID);
			WebUtil.writeRAF(raf, CATEGORY_LIST, categoryList);
			WebUtil.writeRAF(raf, TIMEOUT, timeout);
			WebUtil.writeRAF(raf, SHOW_SUMMARY, showSummary);
			WebUtil.writeRAF(raf, NO_DOCS_SHOW_SUMMARY, noDocsShowSummary);
			WebUtil.writeRAF(raf, NO_DOCS_HIDE_SUMMARY, noDocsHideSummary);
			WebUtil.writeRAF(raf, MODE, mode);
			WebUtil.writeRAF(raf, SHOW_SCORE, showScore);
			WebUtil.writeRAF(raf, BEGINNER_MODE, beginnerMode);
			WebUtil.writeRAF(raf, MAX_SAVED_QUERY_SIZE, maxSavedQuerySize);
			WebUtil.writeRAF(raf, PREFETCH_GRAPHICS, prefetchGraphics);
			WebUtil.writeRAF(raf, LOOK_AHEAD, lookAhead);
			WebUtil.writeRAF(raf, BOLD, bold);
			WebUtil.writeRAF(raf, RAISE_FONT, raiseFont);
			WebUtil.writeRAF(raf, CHANGE_COLOR, changeColor);
			WebUtil.writeRAF(raf, BLINK, blink);
			WebUtil.writeRAF(raf, COLOR, color);
			WebUtil.writeRAF(raf, HIDE_CAT_LIST, hideCatList);
			WebUtil.writeRAF(raf, ENABLE_HINT, enableHint);
			WebUtil.writeRAF(raf, FIRST_NAME, firstName);
			WebUtil.writeRAF(raf, LAST_NAME, lastName);
			WebUtil.writeRAF(raf, EMAIL, emailAddress);
			WebUtil.writeRAF(raf, ZIP_CODE, zipCode);
			// Hashtable order is arbitrary, but each class name is written right before its
			// profile, the pairing read depends on.
			Enumeration e = profiles.elements();
			while (e.hasMoreElements()) {
				Profile p = (Profile) e.nextElement();
				WebUtil.writeRAF(raf, PROFILE_CLASS, p.getClass().getName());
				// Each Profile implementation must be RAFSerializable for this cast.
				WebUtil.writeRAF(raf, PROFILE, (RAFSerializable) p);
			}
			long end = raf.getFilePointer();
			raf.seek(0);
			raf.writeLong(end);
			raf.close();
		} catch (IOException e) {
			modified = true;
			Log.error_log.println("Error saving profile " + filename);
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
		}
	}

	/*==================== categories ====================*/

	/**
	 * The user's profile for the category, made from the category's own profile the first
	 * time; null when the category is unknown.
	 */
	public synchronized Profile getProfile(String catID) {
		if (catID == null)
			return null;
		Profile p = (Profile) profiles.get(catID);
		if (p == null) {
			// A category profile is made only on the first request for that category.
			Category cat = Category.getCat(catID, true);
			// Nothing is cached for an unknown category or one without a profile, so later calls
			// try again.
			if (cat == null || (p = cat.getClonedProfile()) == null)
				return null;
			p.setUserProfile(this);
			// The user's saved-search limit is applied to new profiles too, not only those present
			// when setMaxSavedQuerySize ran.
			if (p instanceof GenericProfile)
				((GenericProfile) p).setMaxSavedSearchSize(maxSavedQuerySize);
			profiles.put(catID, p);
			// The new profile is written by the next update.
			setModified();
		}
		return p;
	}

	public synchronized String getCategoryID() {
		return categoryID;
	}

	/**
	 * Makes catID the current category, when given, and returns the current category.
	 */
	public synchronized String setCategoryID(String catID) {
		// Null keeps the current category, and setting the same id does not mark the object
		// modified.
		if (catID != null && !catID.equals(categoryID)) {
			categoryID = catID;
			setModified();
		}
		return categoryID;
	}

	public synchronized Vector getCategoryList() {
		// The list itself, not a copy; changes made through it are not marked for saving.
		return categoryList;
	}

	/**
	 * Puts the category at the top of the subscribed categories.
	 */
	public synchronized void subscribeCategory(String catID) {
		// Removing first keeps ids unique; example: [a, b, c] with c subscribed gives [c, a, b],
		// and with d gives [d, c, a, b].
		categoryList.removeElement(catID);
		categoryList.insertElementAt(catID, 0);
		setModified();
	}

	public synchronized void unSubscribeCategory(String catID) {
		// Marks modified only when the category was in the list.
		if (categoryList.removeElement(catID))
			setModified();
	}

	public synchronized boolean isSubscribed(String catID) {
		return categoryList.contains(catID);
	}

	public int getRecentQuerySize(String catID) {
		// Assumes the category's profile is a GenericProfile; any other Profile type fails the
		// cast.
		GenericProfile p = (GenericProfile) getProfile(catID);
		return p == null ? 0 : p.getRecentQuerySize();
	}

	public void setRecentQuerySize(int size, String catID) {
		GenericProfile p = (GenericProfile) getProfile(catID);
		if (p != null)
			p.setRecentQuerySize(size);
	}

	public void disableRecentQueries(String catID) {
		// Size 0 is what enableRecentQueries treats as disabled.
		setRecentQuerySize(0, catID);
	}

	public void enableRecentQueries(String catID) {
		// Only a size of 0 is replaced, so a custom nonzero size stays; an unknown category reads
		// 0 and the set does nothing.
		if (getRecentQuerySize(catID) == 0)
			setRecentQuerySize(DEFAULT_RECENT_QUERY_SIZE, catID);
	}

	/*==================== ads ====================*/

	/**
	 * The ad to show now; fetching the next one starts in the background.
	 */
	public String getAd() {
		String current;
		synchronized (this) {
			// Only the read of the ad is locked; AdHTML is started outside the lock.
			current = ad;
		}
		new AdHTML(this).getNextAd();
		// The ad returned is the one held before this call, so the one being fetched shows on a
		// later call; the default ad stands in until one arrives.
		return current != null ? current : AdHTML.getDefaultAd();
	}

	public synchronized void putAd(String ad) {
		this.ad = ad;
	}

	public synchronized boolean isFetchingAd() {
		// A thread stays recorded until setFetchingAd(null) clears it.
		return fetchingAd != null;
	}

	public synchronized void setFetchingAd(Thread t) {
		fetchingAd = t;
	}

	/*==================== settings ====================*/

	public String getUserId() {return userId;}
	public synchronized boolean isAdmin() {return admin;}
	/**
	 * The browser value is not saved.
	 */
	public synchronized void setBrowser(String b) {browser = b;}
	public synchronized void setEnableHint(boolean b) {enableHint = b; setModified();}

	public synchronized int getTimeout() {return timeout;}
	public synchronized void setTimeout(int t) {timeout = t; setModified();}

	public synchronized boolean getShowSummary() {return showSummary;}
	/**
	 * Marks modified only when the value changes.
	 */
	public synchronized void setShowSummary(boolean b) {if (showSummary != b) {showSummary = b; setModified();}}

	public synchronized int getNoDocsShowSummary() {return noDocsShowSummary;}
	public synchronized void setNoDocsShowSummary(int n) {noDocsShowSummary = n; setModified();}
	public synchronized int getNoDocsHideSummary() {return noDocsHideSummary;}
	public synchronized void setNoDocsHideSummary(int n) {noDocsHideSummary = n; setModified();}

	/**
	 * The number of hits a page shows, with or without summaries.
	 */
	public synchronized int getNoHitsToShow() {
		// Example: with summaries on and 10 with, 20 without, a page shows 10; with summaries off
		// it shows 20.
		return showSummary ? noDocsShowSummary : noDocsHideSummary;
	}

	public int getNoHitsToShow(HTTPRequest req) {
		// Uses the request's choice instead of the saved showSummary; the request is read before
		// taking the lock.
		boolean summary = req.showSummary();
		synchronized (this) {
			return summary ? noDocsShowSummary : noDocsHideSummary;
		}
	}

	public synchronized int getMode() {return mode;}
	public synchronized void setMode(int m) {if (mode != m) {mode = m; setModified();}}

	public synchronized boolean getShowScore() {return showScore;}
	public synchronized void setShowScore(boolean b) {showScore = b; setModified();}

	public synchronized boolean getBeginnerMode() {return beginnerMode;}
	public synchronized void setBeginnerMode(boolean b) {beginnerMode = b; setModified();}

	public synchronized int getMaxSavedQuerySize() {return maxSavedQuerySize;}

	/**
	 * Sets how many saved searches each category keeps.
	 */
	public synchronized void setMaxSavedQuerySize(int n) {
		maxSavedQuerySize = n;
		// Pushes the new limit to each cached GenericProfile; profiles made later get it in
		// getProfile.
		Enumeration e = profiles.elements();
		while (e.hasMoreElements()) {
			Object p = e.nextElement();
			if (p instanceof GenericProfile)
				((GenericProfile) p).setMaxSavedSearchSize(n);
		}
		setModified();
	}

	public synchronized boolean getPrefetchGraphics() {return prefetchGraphics;}
	public synchronized void setPrefetchGraphics(boolean b) {prefetchGraphics = b; setModified();}

	public synchronized int getLookAhead() {return lookAhead;}
	public synchronized void setLookAhead(int n) {lookAhead = n; setModified();}

	public synchronized boolean getBold() {return bold;}
	public synchronized void setBold(boolean b) {bold = b; setModified();}
	public synchronized boolean getRaiseFont() {return raiseFont;}
	public synchronized void setRaiseFont(boolean b) {raiseFont = b; setModified();}
	public synchronized boolean getChangeColor() {return changeColor;}
	public synchronized void setChangeColor(boolean b) {changeColor = b; setModified();}
	public synchronized boolean getBlink() {return blink;}
	public synchronized void setBlink(boolean b) {blink = b; setModified();}
	public synchronized int getColor() {return color;}
	public synchronized void setColor(int c) {color = c; setModified();}

	public synchronized boolean getHideCatList() {return hideCatList;}
	public synchronized void setHideCatList(boolean b) {if (hideCatList != b) {hideCatList = b; setModified();}}

	/**
	 * These fields have no setters here; only read and the field defaults give them values.
	 */
	public synchronized String getFirstName() {return firstName;}
	public synchronized String getLastName() {return lastName;}
	public synchronized String getEmailAddress() {return emailAddress;}
	public synchronized String getZipCode() {return zipCode;}
}
