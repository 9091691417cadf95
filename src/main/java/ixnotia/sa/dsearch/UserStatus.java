package ixnotia.sa.dsearch;

import ixnotia.sa.parser.Item;
import ixnotia.sa.util.Saveable;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.WebContext;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The User Status stores info that tracks the status of a particular user
 * across page views, including their current search status, and
 * their stored profile information.
 */

public class UserStatus implements WebConstants, Saveable
{

    UserProfile user_profile;

    Hashtable searchResults = new Hashtable();
    Hashtable serial_no = new Hashtable();
    Hashtable last_page = new Hashtable(); 	// current page of results the user is looking at

    /**
     * The cookie duration is 4 months, specified in milliseconds
     */

    public static final long COOKIE_DURATION = 120L * 24 * 3600 * 1000;
	public static final String COOKIE_NAME = "IxnotiaExpressId";

    /**
     * Construct a User Status with user profile
     *
     * @param profile
     */

    public UserStatus(UserProfile profile){
	user_profile = profile;
    }


    /**
     * Stops every search still held for this user when the object is collected.
     */
    protected void finalize() {
         Enumeration keys = searchResults.keys();
	 while (keys.hasMoreElements()) {
	     ((SearchResult)searchResults.get(keys.nextElement())).stop();
	 }
    }

    /**
     * Save the user status data to persistent store.
     */

    public void save() {
	 user_profile.update();
    }


    /* Getters and Setters */

    public synchronized String getLastViewPage(String cat_id){
		return (String)last_page.get(cat_id);
    }

    public synchronized void setLastViewPage(String cat_id, String pos){
		last_page.put(cat_id, pos);
    }



	public Profile getProfile(HTTPRequest req){
		return user_profile.getProfile(req.getCategoryID());
    }

    public UserProfile getUserProfile(){
		return user_profile;
    }

    // NB: Set number in HTML page when you display the results
    // so that the user's "Next" link will send that number back as the
    // "sn" parameter

    public synchronized int getNewSerialNo(String cat_id){
		// A random draw equal to the stored serial for this category is bumped by one, so the
		// result differs from it. Nothing is stored here.
		int sn = Math.abs(WebContext.randomGenerator.nextInt());
		Integer currentSN = (Integer) serial_no.get(cat_id);
		if(currentSN == null) return (sn);

		if (sn == currentSN.intValue()) {
	    	sn++;
		}
		return (sn);
    }

    public synchronized void clearSearchResults(String cat_id){
		SearchResult sr = getSearchResult(cat_id);
		if(sr != null) sr.stop();
	
		searchResults.remove(cat_id);
    }

    public synchronized SearchResult getSearchResult(String cat_id){
		if (cat_id == null) return null;
		return (SearchResult) searchResults.get(cat_id);
    }


    public synchronized SearchResult getSearchResult(HTTPRequest params, boolean replace){

		SearchResult sr;
		String qa;
	
		String cat_id = params.getCategoryID();
		sr = getSearchResult(cat_id);

		qa = params.getQueryAttributes();
		if (qa == null || qa.length() == 0 ){
	    	if (sr != null) qa = sr.getQueryAttributes();
		}
		if (qa == null) return null;

		// A request without "sn" takes the stored serial, or a fresh random one if none is stored,
		// so it matches the held result. A non-numeric "sn" makes parseInt throw
		// NumberFormatException.
		String snParam = params.getParameter("sn");
		int storedSN = 0;
		Integer sn = (Integer)serial_no.get(cat_id);

		if(sn == null){
	    	storedSN = Math.abs(WebContext.randomGenerator.nextInt());
		}else{
	    	storedSN = sn.intValue();
		}
		if(snParam == null)  snParam = String.valueOf(storedSN);

		int requestedSN = Integer.parseInt(snParam);
	
		// Changed query attributes or serial invalidate the held result. Without replace, the call
		// returns null and leaves both the result and the serial as they were.
		if((sr != null) && (!qa.equals(sr.getQueryAttributes()) || (requestedSN != storedSN))){
	    	if(!replace) return null;
	    	clearSearchResults(cat_id);
	    	sr = null;
		}

		serial_no.put(cat_id, new Integer(requestedSN));
	
		// A new result always starts at the first hit.
		if((sr == null) && replace){
			params.setStartNo(0);
			sr = new SearchResult(params);
			searchResults.put(cat_id, sr);
			sr.start();
	    	return (sr);
		}
		return (sr);
    }

    public synchronized Vector getSelectedDocuments(String cat_id, boolean include_seen){
		Vector docs = new Vector();
	
		SearchResult sr = getSearchResult(cat_id);
		if(sr == null) return docs;
		Vector hits = sr.getHitResults(0, sr.getTotalHitNo());
		int hitsViewed = sr.getHitsViewed();
		Item tmp = null;
		// Only the first getHitsViewed() hits are scanned. An item needs STATUS_SELECTED, and items
		// with STATUS_VIEWED are skipped unless include_seen is set.
		for(int i=0; i<hitsViewed; i++){
	    	tmp = (Item)hits.elementAt(i);
	    	if(tmp.getStatus(Item.STATUS_SELECTED)){
				if(include_seen||!tmp.getStatus(Item.STATUS_VIEWED))
		    	docs.addElement(tmp);
	    	}
		}

		return (docs);
    }

}
