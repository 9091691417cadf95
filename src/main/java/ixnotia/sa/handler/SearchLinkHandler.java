/*
 * Handles a search-link request by running the query against every source of a category and then
 * redirecting the user to the preferred source's page. The category is fetched from the cache, and
 * if it is not loaded yet an update from its creator is requested before it is fetched again. The
 * preferred source comes from the "col" parameter, then from the profile, and finally from the
 * first resolvable source, and it is saved back into the profile. On the "/SearchLink" path, each
 * source gets a DocItem stored in the user's cleared search result, and the response redirects to
 * "/View". A missing or unready category gets a template page instead.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.SLProfile;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.parser.DocItem;
import ixnotia.sa.parser.InputParser;
import ixnotia.sa.util.HLPage;
import ixnotia.sa.util.HTMLHighlighter;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handler class for search link request. Search will be carried out and after
 * that the page is redirected to the result of the preferred source.
 *
 **/

public class SearchLinkHandler implements RequestHandler, WebConstants {

    private static final int LABEL_TOP_PARAM = 0;
    private static final int LABEL_DOC_URL = 1;

    private static final int LABEL_PARAM = 0;
    private static final int LABEL_ALTERNATIVES = 1;
    private static final int LABEL_RELATED_CATEGORY = 2;
    private static final int LABEL_TOTAL = 3;
    private static final int LABEL_BOOKMARK = 4;
    private static final int LABEL_BOTTOM_URL = 5;
    private static final int LABEL_BOTTOM_TITLE = 6;
    private static final int LABEL_SAVE_URL = 7;

    public void service(HTTPRequest req, HTTPResponse res) throws IOException {
	UserStatus userStatus = req.getUserStatus();
        UserProfile user_profile = userStatus.getUserProfile();
        String catid = req.getCategoryID();
	// Try to get this category from the web cache; load it from the
	// creator if it is not loaded yet.
	Category cat = Category.getCat(catid, true);

	if (cat != null && !cat.isLoaded()) {
	    cat.updateFromCreator(true, 30000);
	}
	// Fetched again so the checks below see the category's state after the update attempt, not the
	// stale reference.
	cat = Category.getCat(catid, true);

        if (cat != null && cat.isLoaded()) {
            SLProfile profile = (SLProfile) userStatus.getProfile(req);
            String keyword = req.getQuerySaveName();
            if (keyword != null) {
                profile.setKeyword(WebUtil.unEscape(keyword));
            }
            String query_attr = req.getQueryAttributes();
            StringBuffer param = null;
            // Source IDs that have no registered SearchEngine are dropped, so srcs can be shorter
            // than sources and holds only usable engines.
            Vector sources = cat.getSourceIDs();

       	    Vector srcs = new Vector();

            int	n = sources.size();
            for(int i=0;i<n;i++) {    
       	        SearchEngine se = 
                    SearchEngine.getSource((String)sources.elementAt(i));
                if (se != null)
       	            srcs.addElement(se);
            }

            String req_path = req.getPath();
            param = new StringBuffer();
            param.append("/SearchLink?");

            // The recent-query entry is "/SearchLink?" followed by the raw query attributes, so
            // replaying it repeats this same request.
            profile.addRecentQuery(param.append(query_attr).toString());

            String pref_source = req.getUnEscapedParameter("col");
            if(pref_source == null) {
        	// get it from the profile
        	pref_source = profile.getPreferredSource();
            }

            // theoretically the following should succeed
            if(!sources.contains(pref_source)) {
        	pref_source = "";
            }
            SearchEngine pref_se = SearchEngine.getSource(pref_source);
            if(pref_se == null && srcs.size() > 0) {
        	// pick the first one as the source
        	pref_se = (SearchEngine)srcs.elementAt(0);
        	pref_source = pref_se.getID();
            }

            // Storing the resolved choice lets a later request without "col" reuse it.
            profile.setPreferredSource(pref_source);
            query_attr = req.getQueryAttributes();

	    // Get the appended parameters
	    Hashtable appendedParams = profile.getDefaultParams();
            if (req_path.equals("/SearchLink")) {
		
                // when no results existed for the search, clear the userStatus
		// otherwise, they will still use the previous results.
		userStatus.clearSearchResults(catid);
                // Fetched after clearing, so the items added below start from an empty result
                // rather than the previous search.
                SearchResult sr = userStatus.getSearchResult(req, true);

		String firstURL = "";

                int lsrc = srcs.size();
                for(int s=0;s<lsrc;s++) {
            	    SearchEngine se = (SearchEngine)srcs.elementAt(s);
		    String parsedQuery = query_attr;
                    String parser = se.getInputParser();
		    int reqMethod = HTTP_GET;
		    String reqData = "";
                    // An empty parser name keeps the query unchanged. If the parser class cannot
                    // be loaded or throws, the error is logged and the raw query attributes are
                    // used.
                    if(parser.length() > 0) {
                        try {
                            InputParser p = (InputParser)Class.forName(parser).newInstance();
                    	    parsedQuery = p.parse(query_attr);     
                        } catch(Exception e) {
                	    Log.error_log.println("Error instantiating parser "+parser);
                	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
                        }
                    }
                    boolean formatError = false;		    
		    String hostPage;
            	    // A parser returning null means the query does not apply to this source, so
            	    // the no-result page becomes its host page.
            	    if (parsedQuery == null) {
                        hostPage = "/no_result_sl.htm";
		    } else {
                        Hashtable newParamTable = new Hashtable();
                        // The parsed query is split on "&" and "=" into the values substituted
                        // into the host document or the POST body.
                        WebUtil.parseNameValuePairs(newParamTable, parsedQuery, "&", "=");
			if (se.getMethod() == SearchEngine.GET) {
                    	    hostPage = se.getHostDoc();
                            hostPage = WebUtil.toQueryParamString(hostPage, newParamTable);
                    	    hostPage = WebUtil.toQueryParamString(hostPage, appendedParams);
                    	    reqMethod = HTTP_GET;
                    	    // Any "$" left after both substitutions is treated as a format error
                    	    // for this source.
                    	    if (hostPage.indexOf("$") != -1) {
		        	formatError = true;
                    	    }
                            // The highlighter cache is keyed by the full GET URL here, while for
                            // POST it is keyed by the host page plus the escaped body, so each key
                            // matches how that page is fetched.
                            HTMLHighlighter.removeCache(hostPage);
			} else {
                    	    reqData = se.getPostData();
                            reqData = WebUtil.toQueryParamString(reqData, newParamTable);
                    	    reqData = WebUtil.toQueryParamString(reqData, appendedParams);
                    	    hostPage = se.getHostDoc();
                    	    reqMethod = HTTP_POST;
                    	    if (reqData.indexOf("$") != -1) {
			        formatError = true;
                    	    }
			    HTMLHighlighter.removeCache(hostPage+WebUtil.escape(reqData));
			}
		    }		

		    // The first source with a format error ends the whole request, and items already added
		    // for earlier sources stay in the search result.
		    if (formatError) {
            		// Format error, no results
            		res.sendRedirect(cat.getSearchPage() + "&" + query_attr);
            		return;
		    } else {
                        String terms = WebUtil.getString(WebUtil.parseTerms(req.getQuerySaveName()));
                        // Drops any highlighted page cached under the host page plus the escaped
                        // query terms, so the page is built again for this search.
                        HLPage.remove(hostPage + "?" + WebUtil.escape(terms));
                        DocItem item = new DocItem(hostPage, se.getName() + ": " +
			    WebUtil.unEscape(req.getQuerySaveName()), "", null, null, null, se.getID());
	    
		        // HTTP_GET or HTTP_POST, as set in reqMethod above.
		        item.setRequestMethod(reqMethod);
        	        item.setRequestData(reqData);
                        sr.addItem(item);

	                // We're redirecting to the host page of the
	                // selected preferred search engine

	                if (pref_se.getID() == se.getID()) {
			    // Only the preferred engine sets firstURL. If no engine matches, the redirect
			    // below carries an empty "pg".
			    firstURL = hostPage;
		        }
		    }

                    // One event line is written per source, each naming the preferred source, not
                    // the current one.
                    Log.event_log.println(user_profile.getUserId() + ", "
                	+ "FINDER" + ", " + cat.getID() + ", " + cat.getName()
                	+ ", " + "ViewDocument"
                	+ ", "  + "[" + WebUtil.unEscape(keyword) + "]"
                	+ ", " + hostPage
                	+ ", " + "[" + SearchEngine.getSource(pref_source).getName() + "]"
            	    );
		}
                // hide=1 and the escaped host page of the preferred source are appended to the
                // original query attributes.
                res.sendRedirect("/View?" + query_attr + "&hide=1&pg="
				+ WebUtil.escape(firstURL));
	    }
	} else if (cat == null) {
	    res.sendResponseFromTemplate("cat_notexist.htm", null, null, user_profile);
	} else if (cat.isUpdating()) {
	    // A category that is still updating gets the "not ready" page, while a removed one is
	    // reported as not existing.
	    res.sendResponseFromTemplate("cat_notready.htm", null, null, user_profile);
	} else if (cat.getStatus() == Category.STATUS_UPDATE_REMOVED) {
	    res.sendResponseFromTemplate("cat_notexist.htm", null, null, user_profile);
	} else {
	    res.sendResponseFromTemplate("cat_err.htm", null, null, user_profile);
	}
    }

}
