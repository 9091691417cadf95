package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.DSProfile;
import ixnotia.sa.dsearch.GenericListLayout;
import ixnotia.sa.dsearch.ListLayout;
import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.SortItemListLayout;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handler class for Titles request (search result).
 *
 **/

public class TitlesHandler implements RequestHandler, WebConstants {

    /**
     * These fields are set at the start of each service call and read by the helper methods, so
     * they describe only the request being served.
     */
    private HTTPRequest req;
    private HTTPResponse res;
    private UserStatus userStatus;
    private UserProfile user_profile;

    private DSProfile profile;

    private PrintStream ps;
    private Category cat;
    private String catid;
    private String query_attr;
    private SearchResult sr;
    private Vector ads;

    public void service(HTTPRequest req, HTTPResponse res) throws IOException {
        this.req = req;
        this.res = res;
	this.userStatus = req.getUserStatus();
        this.user_profile = userStatus.getUserProfile();
	this.profile = (DSProfile)userStatus.getProfile(req);
        this.catid = req.getCategoryID();
	// Try to get this category from the web cache; load it from the
	// creator if it is not loaded yet.
	this.cat = Category.getCat(catid, true);
        this.query_attr = req.getQueryAttributes();

	if (cat != null && !cat.isLoaded()) {
	    cat.updateFromCreator(true, 30000);
	}
	cat = Category.getCat(catid, true);

        if (cat != null && cat.isLoaded()) {
            ps = res.getPrintStream();
            
	    // Check if this is a search within request
	    String within = req.getUnEscapedParameter("within");
	    // Only the exact value "1" turns on search-within.
	    boolean isSearchWithin = (within != null && within.equals("1"));
   
            if (isSearchWithin) {
                String oldq = req.getParameter("oq");
                String q = req.getParameter("qt");
                // An empty new term skips the merge, and the normal result page is shown.
                if (q != null && q.length() > 0) {
                    if (oldq != null)
                        q = oldq+"%2C+"+q;
                    // A copy is edited so the request's own attribute table is left unchanged;
                    // sname is dropped from the redirect.
                    Hashtable qat = (Hashtable)req.getQueryAttributesHash().clone();
                    qat.put("qt", q);
                    qat.remove("sname");
                    res.sendRedirect("/Titles?"+WebUtil.toQueryParamString(qat));
                    return;
                }
            }

            if (query_attr == null || query_attr.length() == 0) {
                res.sendRedirect("/SearchPage");
            } else {
                // The value is minus one day in milliseconds.
                res.setExpires(ALWAYS_EXPIRE);
                sendResultPage();
            }
        } else if (cat == null) {
	    res.sendResponseFromTemplate("cat_notexist.htm", null, null, user_profile);
	} else if (cat.isUpdating()) {
	    res.sendResponseFromTemplate("cat_notready.htm", null, null, user_profile);
	} else if (cat.getStatus() == Category.STATUS_UPDATE_REMOVED) {
	    res.sendResponseFromTemplate("cat_notexist.htm", null, null, user_profile);
	} else {
	    res.sendResponseFromTemplate("cat_err.htm", null, null, user_profile);
	}
    }

    /*==========================================================================
     *		Generating Search Results
     *=========================================================================*/

    void sendResultPage() throws HTTPException {

	userStatus.setLastViewPage(catid, "");

	// Get the show mode ("hide site" or "show site")
        String smode = req.getParameter("smode");
        // Any smode other than "1" selects mode 0, and an absent smode keeps the current mode.
        if (smode != null) {
            if (smode.equals("1"))
                user_profile.setMode(1);
            else
                user_profile.setMode(0);
        }

	// Get the SearchResult object from the users' status

	// Check the default sources in user's profile
	checkSources();

        // Source selection from the request is applied to the profile before the search result is
        // fetched.
        sr = userStatus.getSearchResult(req, true);
	int totalHits = sr.getTotalHitNo();

        // If the st number going through the request is bigger than
        // the totalHitNo, no results will be returned. Redirect
        // to the last page instead.
        if (req.getStartNo() > totalHits) {
            // A start number past the total is clamped to the total, e.g. st=55 with 40 hits
            // redirects with st=40.
            res.sendRedirect("/Titles?" + getDocParam(totalHits));
            return;
        }

	// Mark should or should not sort again.
	String resort = req.getUnEscapedParameter("resort");
	if (resort != null && resort.equals("1")) {
	    // Clearing the sort code and sorted count makes the result sort again from scratch.
	    sr.setSortCode("");
	    sr.setSortedResultsNumber(0);
	}

	// Give SearchResult another chance to sort the results.
	// Re-sort using a different code every time user clicks on
	// the sort button.
	String sort = req.getUnEscapedParameter("sort");
	if (sort != null) {
   	    String sortorder = req.getParameter("sortorder");
	    // Real sorting is done in the search result.
	    if (sortorder != null) {
		// A sortorder that is not numeric throws NumberFormatException from this method.
		sr.resort(sort, Integer.parseInt(sortorder));
	    } else {
		// Without sortorder, order 1 is used.
		sr.resort(sort, 1);
	    }
	}

        // First create the layout object
        ListLayout llo = null;
        String llc = cat.getListLayoutClass();

        // A layout class configured on the category is tried first; if it fails to load, it is
        // logged and the built-in layouts are used.
        if (llc != null && llc.length() > 0) {
            try {
                Class lc = Class.forName(llc);
                llo = (ListLayout)lc.newInstance();
            } catch (Exception e) {
                Log.error_log.println("Layout class mentioned but could not load for the category "+cat.getName()+" ID:"+catid);
            }
        }

        if (llo == null) {
            // Create a suitable run time list layout according the Category
            if (cat.isSortable()) {
                llo = new SortItemListLayout();
            } else {
                llo = new GenericListLayout();
            }
        }
        
        llo.writeResultPage(req, res);
    }


    /*==========================================================================
     *		Utility Functions
     *=========================================================================*/

    /**
     * Get the parameters starting with a st number
     *
     * @param startNo The start hit number
     * @return the parameter string
     */
    private String getDocParam(int startNo) {
        // For example, getDocParam(40) with query "qt=x" and category 7 gives "qt=x&st=40&cat=7".
        return query_attr + "&" + "st" + "=" + startNo
                + "&cat="+cat.getID();
    }

    /**
     * Get the parameters with a startNo and highlight setting
     *
     * @param startNo The start hit number
     * @param highlight true is highlight is on
     * @return the parameter string
     */
    private String getDocParam(int startNo, boolean highlight) {
        return query_attr + "&" + "st" + "=" + startNo
                + "&cat="+cat.getID() + "&" + "hs" + "="
                + (highlight ? "1" : "0");
    }

    /**
     * Runs only when setsrc is present and not "0"; each category source is then selected exactly
     * when it is listed in "sel", and with no "sel" every source is deselected.
     */
    private void checkSources() {
	String src = req.getParameter("setsrc");
	if ((src == null) || (src.equals("0"))){
	    return;
	}
        String[] srcArr = cat.getEngineAndCollections();
	Vector srcs = req.getParameterVector("sel");
	if (srcs == null){
	    srcs = new Vector();
	}
	for (int i = 0; i < srcArr.length; i++){
	    String s = srcArr[i];
            if (srcs.contains(s)){
		profile.selectSource(s);
	    } else {
		profile.deSelectSource(s);
	    }
	}
    }

}
