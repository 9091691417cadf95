package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.parser.DocItem;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.HLPage;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.util.Vector;

/**
 * HitNavigationHandler is a request handler used to
 * provide navigation support for http://www:port/HitNavigation
 */
public class HitNavigationHandler implements RequestHandler, WebConstants {
    private UserStatus status;
    private UserProfile user_profile;
    private HTTPRequest req;

    int total_docs, current;
    private StringBuffer str_buf_docs = new StringBuffer();
    private StringBuffer str_buf_titles = new StringBuffer();
    private StringBuffer str_buf_srcs = new StringBuffer();
    private StringBuffer str_buf_reqMethod = new StringBuffer();
    private StringBuffer str_buf_reqData = new StringBuffer();

    private String hl_string, page;
    private boolean isSearchLink = false;
    private boolean previousPage = false, nextPage = false;
    private SearchResult sr;

    private int title_len = 36;

    /**
     * labels used in templates that will be
     * replaced with their corresponding values
     */

    private static final int LABEL_TOTAL = 0;
    private static final int LABEL_CURRENT = 1;
    private static final int LABEL_INIT_DOCS = 2;
    private static final int LABEL_QUERY_STRING = 3;
    private static final int LABEL_TITLES = 4;
    private static final int LABEL_LOOKAHEAD = 5;
    private static final int LABEL_PREVIEW = 6;
    private static final int LABEL_HIDE_HIGHLIGHTER = 7;
    private static final int LABEL_BOOKMARK = 8;
    private static final int LABEL_CATID = 9;
    private static final int LABEL_HIDESHOW = 10;
    private static final int LABEL_ISSL = 11;
    private static final int LABEL_LIST_PAGE = 12;
    private static final int LABEL_HIGHLIGHT_ST = 13;  //whether applet should display highlighting checkbox
    private static final int LABEL_QUERY_ATTRIBUTE = 14;
    private static final int LABEL_SAVESEARCH = 15;
    private static final int LABEL_SAVEURL = 16;



    private static final String[] names = { "$EXP_TOTAL",
                                            "$EXP_CURRENT",
                                            "$EXP_INIT_DOCS",
                                            "$EXP_QUERY_STRING",
                                            "$EXP_TITLES",
                                            "$EXP_LOOKAHEAD",
                                            "$EXP_PREVIEW",
                                            "$EXP_HIDE_HIGHLIGHTER",
                                            "$EXP_BOOKMARK",
                                            "$EXP_CATID",
                                            "$EXP_HIDESHOW",
                                            "$EXP_ISSL",
                                            "$EXP_LIST_PAGE",
                                            "$EXP_HIGHLIGHT_ST",
                                            "$EXP_QUERY_ATTRIBUTE",
                                            "$EXP_SAVESEARCH",
                                            "$EXP_SAVEURL"};
    private String[] values = new String[names.length];

    /**
     * populate HitNavigationApplet's page list
     * the page list varies based on the followings:
     * 1. the page list is initially based on the selected pages
     * 2. one more condition is the "ALL" clicked
     * 3. if the current page is part of selcted pages, the rest of
     *    the pages are not included on the page list.
     * 4. If "prev" or "next" is set, the page next to / before the
     *    requested page is marked as the current page.
     **/
    private void getHits(Vector source, int n) {
        int i;
        String checkURL=null;

        for (i = 0; i < n; i++) {
            //called each time to get one doc
            Item item = (Item)source.elementAt(i);
            String url = (String)item.getKey();
            String next_url = null;
            if (i < n - 1) {
                next_url = (String)((Item)source.elementAt(i + 1)).getKey();
            }

            // mark current item
            if (previousPage && next_url!= null && next_url.equals(page) ||  //if "prev" button is clicked, check if next page is a match for "Go" or "Prev" button
                    nextPage && checkURL!=null && checkURL.equals(page) ||      //if "next" button is clicked, check if previous page is a match for "Go" button
                    page!=null && !previousPage && !nextPage && url.equals(page) ) {            //if "Go" button is clicked, check if this page is a match

                current = i;
                str_buf_titles.
                        append("<OPTION value=\"").
                        append(WebUtil.htmlEscape((String)item.getValue())).
                        append("\" SELECTED> ");
            }
            else {      //not the current item
                str_buf_titles.
                        append("<OPTION value=\"").
                        append(WebUtil.htmlEscape((String)item.getValue())).
                        append("\"> ");
            }

            str_buf_titles.
                    append(total_docs+1).
                    append(". ").
                    append(WebUtil.cutString((String)item.getValue(), title_len)).
                    append(WebUtil.genSpaces(((int)(1.3*(title_len - ((String)item.getValue()).length()))))).
                    append("\r\n");

            str_buf_docs.
                    append("pgs[").
                    append(total_docs).
                    append("] = '").
                    append(WebUtil.javascriptEscape((String)item.getKey())).
                    append("';\r\n");
            str_buf_srcs.
                    append("srcs[").
                    append(total_docs).
                    append("] = '").
                    append(item.getMajorSource()).
                    append("';\r\n");

            if (isSearchLink) {
              //populate request method
              if (((DocItem)item).getRequestMethod() == HTTP_POST)
                str_buf_reqMethod.append("reqMethod[").append(total_docs).append("] = 'POST';\r\n");
              else str_buf_reqMethod.append("reqMethod[").append(total_docs).append("] = 'GET';\r\n");

              //populate request data
              if (((DocItem)item).getRequestData() != null)
                str_buf_reqData.
                   append("reqData[").
                   append(total_docs).
                   append("] = \"").
                   append(WebUtil.javascriptEscape(((DocItem)item).getRequestData())).
                   append("\";\r\n");
              else str_buf_reqData.append("reqData[").append(total_docs).append("] = \"\";\r\n");
            }

            total_docs++;
            checkURL = url;
        }
    }


    /**
     * service method is required by RequestHandler interface, called by the
     * server
     */
    public void service(HTTPRequest req, HTTPResponse res)
            throws IOException {
        this.req = req;
        this.status = req.getUserStatus();
        this.user_profile = status.getUserProfile();
        String catid = req.getCategoryID();
        GenericProfile genericProfile =
               (GenericProfile) user_profile.getProfile(catid);

        if (Category.getCat(catid).getType() == Category.TYPE_SEARCH_LINK) isSearchLink = true;

        page = req.getUnEscapedParameter("pg");

        String last_viewed_file = status.getLastViewPage(catid);
        // if no `pg' parameter but last_viewed_file exists
        if (page == null && last_viewed_file != null &&
                last_viewed_file.length() > 0)
            page = last_viewed_file;
        boolean show_all = req.getParameter("all") == null ? false : true;

        sr = status.getSearchResult(req, false);
        hl_string = sr.getHighlightTerms();

        String prev_page = req.getUnEscapedParameter("prev");
        String next_page = req.getUnEscapedParameter("next");
        previousPage = prev_page != null && prev_page.equals("1");
        nextPage = next_page != null && next_page.equals("1");

        Vector results = new Vector();  //vector to store page list

        // For SearchLink, prefetch the current page
        if (isSearchLink) {
            if (page != null) {
              Item item = sr != null ? sr.getHitItem(page) : null;
              if (item != null && item instanceof DocItem)
                HLPage.getHLPage(page, hl_string, ((DocItem)item).getRequestMethod(), ((DocItem)item).getRequestData(), user_profile);
              else HLPage.getHLPage(page, hl_string, HTTP_GET, "", user_profile); // prefetch
            }
        }
        else {
          Vector selected = status.getSelectedDocuments(req.getCategoryID(), true);

          if (page != null) {
          Item item = null;
          if (selected.size() > 0) {
              item = sr != null ? sr.getHitItem(page) : null;
            if (item != null) {    //if current page among search result,
                item.setStatus(Item.STATUS_SELECTED);    //make current page as the last selected page
            }
          }
          HLPage.getHLPage(page, hl_string, HTTP_GET, "", user_profile);  //prefetch
          }
          results = status.getSelectedDocuments(req.getCategoryID(), true);  //vector to store result page list
        }

        int n = results.size();

        /*if there are selected pages and
        user doesn't choose "ALL" to view all pages,
        build the page list from the selected pages */
        if (n != 0 && !show_all)  {
            // display selected pages only
            current = 0;
            getHits(results, n);
        }
        else {
            int next = 1;
            int number = sr.getTotalHitNo();
            results = sr.getHitResults(0, number);
            current = sr.getLastStartNo();
            getHits(results, number);
        }

        values[LABEL_QUERY_ATTRIBUTE] = sr.getQueryAttributes();
        values[LABEL_TOTAL] = String.valueOf(total_docs);
        values[LABEL_CURRENT] = String.valueOf(current);
        values[LABEL_INIT_DOCS] = new StringBuffer().append(str_buf_docs.toString()).append(str_buf_srcs.toString())
                                    .append(str_buf_reqMethod.toString()).append(str_buf_reqData.toString()).toString();
        values[LABEL_TITLES] = str_buf_titles.toString();
        values[LABEL_HIDE_HIGHLIGHTER] = "0";
        values[LABEL_QUERY_STRING] = hl_string;
        values[LABEL_LOOKAHEAD] =
                String.valueOf(user_profile.getLookAhead());
        values[LABEL_PREVIEW] =
                user_profile.getPrefetchGraphics() ? "1" : "0";
        values[LABEL_BOOKMARK] = req.isInternetExplorer() ?
                "<a href=\"javascript:addIEFavorite();\">Add to favorites</a>" :
                "<a href=\"javascript:addLink();\">Add to my links</a>";
        String querySaveName = sr.getQuerySaveName();
        values[LABEL_CATID] = req.getCategoryID();
        values[LABEL_HIDESHOW] = "";

        values[LABEL_ISSL] = isSearchLink ? "1" : "0";

        values[LABEL_LIST_PAGE] = isSearchLink ?
                                  "" :
                                  "<img src=\"/images/dot_clear.gif\" width=3 height=1 border=0><a href=\"javascript:gotoResultList();\" ><img SRC=\"/images/tabs/tab_list_off.gif\" ALT=\"results\" width=44 height=19 BORDER=0 valign=bottom></a>";

        if (isSearchLink) {

           values[LABEL_SAVESEARCH] = new StringBuffer()
                                      .append("<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\"><a href=\"javascript:saveSearch('")
                                      .append(WebUtil.javascriptEscape(WebUtil.unEscape( querySaveName)))
                                      .append("');").append("\" >").append("Save this search</a>&nbsp;&nbsp;")
                                      .toString();
           values[LABEL_SAVEURL] = new StringBuffer()
                                   .append("/AddSaveSearch?cat=")
                                   .append(catid)
                                   .append("&pg=")
                                   .append(WebUtil.escape(new StringBuffer().append("/SearchLink?")
                                       .append(sr.getQueryAttributes()).toString()))
                                   .toString();
        }
        else  {
           values[LABEL_SAVESEARCH] = "";
           values[LABEL_SAVEURL] = "";
       }


        if (genericProfile.getHighlightFlag())
          values[LABEL_HIGHLIGHT_ST] = "1";
        else
          values[LABEL_HIGHLIGHT_ST] = "0";

        res.setExpires(ALWAYS_EXPIRE);
        res.sendResponseFromTemplate("hit_frame_tmpl.htm", this.names, this.values,
                                     user_profile);
    }
}
