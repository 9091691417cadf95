/*
 * Renders one HTML page of search results for a request and writes it to the response stream.
 * writeResultPage calls initialize first, which caches the request, response, user status,
 * profiles, category, print stream, search result, timeout and query parameters in fields that
 * every later method reads. The header is filled into the res_ds_head.htm template. prepareResults
 * then fixes the window of hits to show, and sendResultList prints those hits, waiting on the
 * search result for late hits until the timeout runs out. A status message, the search form, the
 * save-search script and the ads follow. Protected hooks, some of them empty, let subclasses
 * replace parts of the list.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.parser.Item;
import ixnotia.sa.util.AdHTML;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds per-request state in package-private fields set by initialize and prepareResults;
 * writeResultPage overwrites them all, so an instance renders one page at a time.
 */
public class GenericListLayout implements ListLayout, WebConstants {
	HTTPRequest req;
	HTTPResponse res;

	UserProfile user_profile;
	UserStatus userStatus;
	DSProfile profile;
	SearchResult sr;

	PrintStream ps;
	Category cat;

	String catid;

	/**
	 * Half-open window [startIndex, endIndex) of absolute hit numbers; prepareResults sets both,
	 * and sendResultList lowers endIndex to the point actually written.
	 */
	int startIndex;
	int endIndex;

	/**
	 * Both are in milliseconds; sendResultList waits for missing hits only while timeout minus the
	 * time elapsed since start_time is positive.
	 */
	long start_time;
	long timeout;
	String searchForString = "";

	Vector results;

	boolean showSummary;
	/**
	 * Set by prepareResults when the page reaches the end of the sorted list; writeResultItems and
	 * nextPage read it to drop the next link and offer a re-sort instead.
	 */
	boolean sortListTruncate = false;
	/**
	 * Filled by getMaxTotalHitsNo just before the top controls line is written; stays "" when no
	 * usable count is found.
	 */
	String bigNum = ""; // total number of documents

	/**
	 * Page size taken from the user profile; it drives the window end, the previous-page start and
	 * the "fewer than a page" status checks.
	 */
	int numHits;
	/**
	 * Encoded query attributes of the request; every generated link to Titles, View or SearchLink
	 * starts from this string.
	 */
	String reqParams;

	/**
	 * Positions in the label and value arrays of writeHeaderChrome; each constant must match the
	 * index of its placeholder in the label array.
	 */
	private static final int LABEL_QUERY_STRING = 0;
	private static final int LABEL_PREVIEW = 1;
	private static final int LABEL_ESCAPED_QUERY = 2;
	private static final int LABEL_PARAM = 3;
	private static final int LABEL_RELATED_CATEGORY = 4;
	private static final int LABEL_FIRST_AD = 5;
	private static final int LABEL_FORM_ESCAPED_QUERY = 6;
	private static final int LABEL_SAVE_URL = 7;

	/**
	 * Writes a full result page: header, result items and footer
	 */
	public void writeResultPage(HTTPRequest hr, HTTPResponse response)
			throws HTTPException {
		// Must run first, because the header, items and footer all read the fields it sets.
		initialize(hr, response);

		writeHeaderChrome();
		// Items go straight to the print stream between the two templates, so this call order is
		// the order of the page.
		writeResultItems(hr, response);
		writeFooterChrome();
	}

	/**
	 * Writes the HTML that is common at the top of every list, before the
	 * listings themselves.
	 */
	private void writeHeaderChrome() throws HTTPException {
		// label[i] is replaced by value[i] in the template, so both arrays must stay in step with
		// the LABEL_ constants.
		String[] label = { "$EXP_QUERY_STRING", "$EXP_PREVIEW",
				"$EXP_ESCAPED_QUERY", "$EXP_PARAM", "$EXP_RELATED_CATEGORY",
				"$EXP_AD", "$EXP_FORM_ESCAPED_QUERY", "$EXP_SAVE_URL" };

		String[] value = new String[label.length];

		value[LABEL_PARAM] = reqParams;

		// related categories HTML
		Vector cat_id_vector = cat.getRelatedCatIDs();

		StringBuffer temp_string = new StringBuffer();
		// Builds one small link per related category id; ids for which Category.getCat returns
		// null are skipped without output.
		for (int i = 0; i < cat_id_vector.size(); i++) {
			String catID = (String) (cat_id_vector.elementAt(i));
			Category rel_cat = Category.getCat(catID, false);
			if (rel_cat != null) {
				temp_string
						.append("<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"> &nbsp;&nbsp; </font>");

				// The link target depends on the category type: TYPE_DS reruns the current query
				// in Titles, TYPE_SEARCH_LINK goes to SearchLink with the query, and any other
				// type opens the Category page with only the id.
				if (rel_cat.getType() == Category.TYPE_DS) {
					temp_string.append("<a href=\"/Titles?" + reqParams
							+ "&cat=" + catID + "\">");
				} else if (rel_cat.getType() == Category.TYPE_SEARCH_LINK) {
					temp_string.append("<a href=\"/SearchLink?" + reqParams
							+ "&cat=" + catID + "\">");
				} else {
					temp_string.append("<a href=\"/Category?cat=" + catID
							+ "\">");
				}

				temp_string
						.append("<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">"
								+ WebUtil.htmlEscape(rel_cat.getName())
								+ "</font></a>");
			}
		}

		// Queries longer than 80 characters are cut for display; a 100-character query shows its
		// first 80 characters followed by "...", and that branch also ends with a line break.
		if (searchForString.length() > 80) {
			value[LABEL_RELATED_CATEGORY] = "<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >&nbsp;&nbsp;You searched for &nbsp;<b><font size=2>"
					+ WebUtil.htmlEscape(searchForString.substring(0,
							80))
					+ "... </font></b>.</font><br>";
		} else {
			value[LABEL_RELATED_CATEGORY] = "<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >&nbsp;&nbsp;You searched for &nbsp;<b><font size=2>"
					+ WebUtil.htmlEscape(searchForString)
					+ "</font></b>.</font>";
		}

		// The "Repeat search with categories" text is added only when at least one related
		// category produced a link.
		if (temp_string.length() > 0) {
			value[LABEL_RELATED_CATEGORY] += "<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >&nbsp;&nbsp;Repeat search with categories: </font>"
					+ temp_string.toString();
		}

		value[LABEL_QUERY_STRING] = (WebUtil.htmlEscape(searchForString));
		// The template gets "1" when the profile prefetches graphics and "0" otherwise.
		value[LABEL_PREVIEW] = (user_profile.getPrefetchGraphics() ? "1" : "0");
		value[LABEL_ESCAPED_QUERY] = (WebUtil.javascriptEscape(req
				.getQuerySaveName()));
		// A random number is appended as rand so that the form URL differs on each page.
		value[LABEL_FORM_ESCAPED_QUERY] = reqParams + "&rand="
				+ java.lang.Math.abs(WebContext.randomGenerator.nextInt());

		// Uses the profile's ad when a profile exists, otherwise the default ad.
		if (user_profile != null) {
			value[LABEL_FIRST_AD] = user_profile.getAd();
		} else {
			value[LABEL_FIRST_AD] = AdHTML.getDefaultAd();
		}

		res.sendResponseFromTemplate("res_ds_head.htm", label, value, req
				.getUserStatus().getUserProfile());
	}

	/**
	 * Writes the common trailing HTML that appears after the list
	 */
	protected void writeFooterChrome() throws HTTPException {

		// search form carrying the current query parameters as hidden fields
		Hashtable query_hash = req.getQueryAttributesHash();
		// The search form is written only when the request carries a qt parameter.
		String query_string = (String) (query_hash.get("qt"));

		if (query_string != null) {
			String oper_value = (String) (query_hash.get("opt"));
			boolean and_oper = false;
			// Only an opt value of exactly "AND" selects the search-within template; any other
			// value, or none, selects the new-search template.
			if ((oper_value != null) && oper_value.equals("AND"))
				and_oper = true;

			String[] label = { "$EXP_QUERY_STRING", "$EXP_PROMO",
					"$EXP_HIDDEN_VARS", };
			String[] value = new String[label.length];

			// The query is URL-unescaped first and then HTML-escaped, so it displays as typed and
			// cannot break the markup.
			value[0] = WebUtil.htmlEscape(WebUtil.unEscape(query_string));
			value[1] = WebContext.promo;

			StringBuffer buffer = new StringBuffer();
			// Every other parameter becomes a hidden input. qt and sname are skipped, and the
			// query reaches the form through $EXP_QUERY_STRING instead.
			Enumeration enu = query_hash.keys();
			while (enu.hasMoreElements()) {
				Object param_key = enu.nextElement();
				Object param_value = query_hash.get(param_key);

				if (param_key.equals("qt") || param_key.equals("sname"))
					continue;

				// A Vector value yields one hidden input per String element, so multi-valued
				// parameters keep all their values; non-String elements and other value types are
				// dropped.
				if (param_value instanceof Vector) {
					Vector v = (Vector) param_value;
					for (int i = 0; i < v.size(); i++) {
						Object elem = v.elementAt(i);
						if (elem instanceof String) {
							buffer.append("<input type=hidden name=\""
									+ WebUtil.htmlEscape(String.valueOf(param_key))
									+ "\" value=\""
									+ WebUtil.htmlEscape(WebUtil
											.unEscape((String) elem)) + "\">\n");
						}
					}
				} else if (param_value instanceof String) {
					buffer.append("<input type=hidden name=\""
							+ WebUtil.htmlEscape(String.valueOf(param_key))
							+ "\" value=\""
							+ WebUtil.htmlEscape(WebUtil.unEscape((String) param_value))
							+ "\">\n");
				}
			}

			value[2] = buffer.toString();

			if (and_oper) {
				res.sendResponseFromTemplate("search_within_tmpl.htm", label,
						value, user_profile);
			} else {
				res.sendResponseFromTemplate("new_search_tmpl.htm", label,
						value, user_profile);
			}
		}

		// the unescaped_query should be protected from attack here for
		// JAVASCRIPT
		String url = "/AddSaveSearch?cat=" + WebUtil.htmlEscape(catid)
				+ "&pg="
				+ WebUtil.escape("/Titles?" + reqParams);
        String unescaped_query = req.getQuerySaveName();
		// saveURL and def_sname are printed ahead of the savesearch.js template; the "Save this
		// search" link written by sendControlsLine calls saveSearch(def_sname).
		ps.println("<SCRIPT LANGUAGE=\"JavaScript\"><!--  \n "
				+ "var saveURL = \"" + WebUtil.javascriptEscape(url) + "\"; \n");
		ps.print("var def_sname = '");
		ps.print(WebUtil.javascriptEscape(WebUtil.unEscape(unescaped_query)));
		ps.println("';");
		ps.println("//--></SCRIPT>");
		res.sendResponseFromTemplate("savesearch.js", null, null, null);

		ps
				.println("<center><table cellspacing=5 cellpadding=0 border=0>");

		// ads from engines other than Ixnotia
		Vector ad_vector = (Vector) sr.getResults().get("ad");
		// Lists the "ad" results of the search, skipping those whose engine name equals the
		// literal in the check and those whose HTML is empty.
		if (ad_vector != null) {
			for (int k = 0; k < ad_vector.size(); k++) {
				Item ad_item = (Item) ad_vector.elementAt(k);
				SearchEngine ad_engine = SearchEngine.getSource(ad_item
						.getMajorSource());
				if (!ad_engine.getName().equals("Ixnotia")) {
					String ad = ad_item.toHTML(req);
					if (ad.length() > 0) {
						ps
								.println("<tr><td align=right><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">Ad from "
										+ ad_engine.getName()
										+ "&nbsp;&nbsp;&nbsp;&nbsp; </font></td><td>"
										+ ad + "</td></tr>");
					}
				}
			}
		}
		ps.println("</table></center>");
	}

	/**
	 * Writes the result items and the status message below them
	 */
	protected void writeResultItems(HTTPRequest hr, HTTPResponse response)
			throws HTTPException {
		// checkError flushes the stream and reports an earlier write failure, such as a closed
		// client connection. Returning early skips the status message and the updates to sr.
		prepareResults();
		if (ps.checkError())
			return;
		int result_sent = sendResultList();
		if (ps.checkError())
			return;

		// This message appears when the window was cut at the end of the sorted list, unless the
		// search is finished and the window reaches the total hit count. Its link restarts at st=0
		// with resort=1.
		if (sortListTruncate && !(sr.isAllDone() && endIndex == sr.getTotalHitNo())) {
			ps
					.println("&nbsp;<img src=\"/images/redarrow.gif\"><font color=\"#ff0000\" face=\"Arial, Helvetica\" size=\"2\"><b>You have reached the end of the current sorted list. </b></font><a href=\"/Titles?"
							+ reqParams
							+ "&st=0&sort="
							+ WebUtil.htmlEscape(sr.getSortCode())
							+ "&sortorder="
							+ String.valueOf(sr.getSortOrder())
							+ "&resort=1\" ><font face=\"Arial, Helvetica\" size=\"2\">"
							+ "<b>Get more results and sort again.</b></font></a>");
		} else if (result_sent < numHits) {
			if (!sr.isAllDone()) {
				int rand = java.lang.Math.abs(WebContext.randomGenerator
						.nextInt());
				String grueens = "&nbsp;<br>"; // engines that responded
				String redens = "&nbsp;<br>"; // engines that have not responded
				Vector started_engine_vector = sr.getStartedEngines();
				for (int i = 0; i < started_engine_vector.size(); i++) {
					SearchEngine e = (SearchEngine) started_engine_vector
							.elementAt(i);

					// Engines whose status equals 6 go into the first list and all others into the
					// second, matching the existing comments on grueens and redens.
					if (sr.getEngineStatus(e.getID()).getStatus() == 6) {
						grueens += ("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + e
								.getName());
					} else {
						redens += ("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + e
								.getName());
					}
				}

				// Under lockdown, non-admin users get the same message without the link that opens
				// the search options to raise the wait time. The "Wait longer" link reloads the
				// same start index.
				if (WebContext.getLockDown() && !user_profile.isAdmin()) {
					// timeout / 1000 turns milliseconds into whole seconds, so 30000 prints "30".
					ps
							.println(formatMessage("Express has waited for "
									+ (timeout / 1000)
									+ " seconds for search engines to respond.<p>"
									+ "<img src=/images/greenarrow.gif><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\" color=\"#008000\">"
									+ "These search engines responded, but found few (if&nbsp;any) results for your query:"
									+ "</font><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\" color=\"#000000\">"
									+ grueens
									+ "</font>"
									+ "<p><img src=\"/images/redarrow.gif\"><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\" color=\"#ff0000\">"
									+ "These search engines have not fully responded within the "
									+ (timeout / 1000)
									+ " second time period:"
									+ "</font>"
									+ "<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\" color=\"#000000\">"
									+ redens
									+ "</font>"
									+ "<br>"
									+ "<b>You can:</b><br>"
									+ "<li><a href=\"/Titles?rand="
									+ rand
									+ "&"
									+ getDocParam(startIndex)
									+ "\">Wait longer</a> for results from the search engines that did not respond.<br>"
									+ "<li>Refine your search on the <a href=\"/SearchPage\">Search Page</a>.  You may need to add commas between words and phrases.<br>")
									+ "<br><br>");
				} else {
					ps
							.println(formatMessage("Express has waited for "
									+ (timeout / 1000)
									+ " seconds for search engines to respond.<p>"
									+ "<img src=/images/greenarrow.gif><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\" color=\"#008000\">"
									+ "These search engines responded, but found few (if&nbsp;any) results for your query:"
									+ "</font><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\" color=\"#000000\">"
									+ grueens
									+ "</font>"
									+ "<p><img src=\"/images/redarrow.gif\"><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\" color=\"#ff0000\">"
									+ "These search engines have not fully responded within the "
									+ (timeout / 1000)
									+ " second time period:"
									+ "</font>"
									+ "<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\" color=\"#000000\">"
									+ redens
									+ "</font>"
									+ "<br>"
									+ "<p><b>You can:</b><br>"
									+ "<li><a href=\"/Titles?rand="
									+ rand
									+ "&"
									+ getDocParam(startIndex)
									+ "\">Wait longer</a> for results from the search engines that did not respond.<br>"
									+ "<li>Refine your search on the <a href=\"/SearchPage\">Search Page</a>.  You may need to add commas between words and phrases.<br>"
									+ "<li><a href=\"javascript:displayDoc('Preference', '/SearchOptions', 570, 425);\"> Increase the time period</a> that Express waits for search results<br>")
									+ "<br><br>");
				}
			} else if (endIndex == sr.getTotalHitNo()) {
				// When the search is finished and no hits exist at all, the no_result.htm file is
				// sent instead of a message.
				if (endIndex == 0) {
					// search all done and there are no results
					response.sendFile(WebContext.ROOT
							+ File.separator + "no_result.htm");
				} else {
					// The back link starts one page before the end, clamped at 0. With endIndex 25
					// and numHits 10, st is 15 and a link is written for a page starting at 20.
					// With endIndex 5, st is 0, which equals startIndex 0, so only "View
					// documents" is offered.
					int st = endIndex - numHits;
					if (st < 0)
						st = 0;
					String msg = "No more results from selected sources.  ";
					if (st != startIndex) {
						msg += "You can go back to previous <a href=\"/Titles?"
								+ getDocParam(st)
								+ "\">result list</a> or <a href=\"/View?"
								+ reqParams + "\">view documents</a>.";
					} else {
						msg += "<a href=\"/View?" + reqParams
								+ "\">View documents</a>.";
					}
					ps.println(formatMessage(msg));
				}
			} else {
				// The search is finished but more hits exist past endIndex, so the "More results"
				// link starts exactly there.
				ps.println(formatMessage("<a href=\"/Titles?"
						+ getDocParam(endIndex) + "\">More results...</a>"));
			}
		}

		// Records how far the user has seen; the last start number is stored only when this page
		// wrote at least one hit.
		sr.setHitsViewed(endIndex);
		if (result_sent > 0)
			sr.setLastStartNo(startIndex);
		sr.checkup(endIndex, numHits);

	}

	/**
	 * Returns the HTTPResponse for this page
	 */
	public HTTPResponse getHttpResponse() {
		return this.res;
	}

	/**
	 * Returns the HTTPRequest for this page
	 */
	public HTTPRequest getHttpRequest() {
		return this.req;
	}

	/**
	 * Sets the HTTPRequest for this page
	 */
	public void setHttpRequest(HTTPRequest req) {
		this.req = req;
	}

	/**
	 * Sets the HTTPResponse for this page
	 */
	public void setHttpResponse(HTTPResponse res) {
		this.res = res;
	}

	/**
	 * Initializes common information for displaying pages of results
	 */
	protected void initialize(HTTPRequest hr, HTTPResponse response) {
		// setup objects
		setHttpRequest(hr);
		setHttpResponse(response);
		userStatus = hr.getUserStatus();
		profile = (DSProfile) userStatus.getProfile(hr);
		user_profile = userStatus.getUserProfile();

		// setup parameters

		catid = hr.getCategoryID();
		cat = Category.getCat(catid, true);

		ps = response.getPrintStream();
		sr = userStatus.getSearchResult(hr, false);
		start_time = System.currentTimeMillis();
		timeout = user_profile.getTimeout();

		searchForString = hr.getUnEscapedParameter("qt");
		if (searchForString == null) {
			searchForString = WebUtil.unEscape(hr.getQuerySaveName());
		}
		// set summary flag
		showSummary = hr.showSummary();

		reqParams = hr.getQueryAttributes();
	}

	/**
	 * Retrieve the hit results
	 */
	protected void prepareResults() {
		// get info from SearchResult
		startIndex = req.getStartNo();
		// results is indexed by absolute hit number, since both the loop below and sendResultList
		// call elementAt with indexes counted from 0 and from startIndex.
		numHits = user_profile.getNoHitsToShow(req);

		results = sr.getHitResults(startIndex, numHits);

		// on already viewed hits, clear STATUS_SELECTED where STATUS_VIEWED is set
		int hitsViewed = sr.getHitsViewed();
		// For hits already viewed, the selected flag is cleared on items that carry the viewed
		// flag.
		for (int index = 0; index < hitsViewed; index++) {
			Item tmp_item = (Item) results.elementAt(index);
			if (tmp_item.getStatus(Item.STATUS_VIEWED))
				tmp_item.clearStatus(Item.STATUS_SELECTED);
		}

		// On a speed-mode first page the window is a full page, capped at the total only when the
		// search is finished. With start 0, 10 hits per page and a finished total of 7, endIndex
		// is 7; if the search is unfinished, endIndex is 10 and sendResultList waits for the rest.
		if (sr.isSpeedModeFirstPage()) {
			endIndex = startIndex + numHits;

			if (sr.isAllDone()) {
				endIndex = Math.min(endIndex, sr.getTotalHitNo());
			}
		} else {
			// Otherwise the window ends at the hits viewed so far. The cap to the sorted count
			// sets the truncate flag: with 25 sorted results and endIndex 30, endIndex becomes 25.
			// An exact match such as 25 and 25 also sets the flag.
			endIndex = Math.min(sr.getHitsViewed(), startIndex + numHits);

			if (sr.getSortedResultsNumber() > 0
					&& endIndex >= sr.getSortedResultsNumber()) {
				endIndex = sr.getSortedResultsNumber();
				sortListTruncate = true;
			}
		}
	}

	/**
	 * Write the related content HTML, if any.
	 */
	protected void writeRelatedContentHTML() {
		// Each item value must be a String; it is printed raw, followed by a line break. This is
		// called only for the page starting at hit 0.
		Vector cer_vec = (Vector) sr.getResults().get("Related content");
		if (cer_vec == null || cer_vec.size() <= 0)
			return;

		for (int i = 0, size = cer_vec.size(); i < size; i++) {
			Item tmp_item = (Item) cer_vec.elementAt(i);
			String tmp_cd = (String) tmp_item.getValue();

			ps.println(tmp_cd + "<br>");
		}
	}

	/**
	 * Write search suggestions HTML
	 */
	protected void writeSimilarSearchesHTML() {
		Vector ss_vec = (Vector) sr.getResults().get("Similar searches");

		if ((ss_vec == null) || (ss_vec.size() <= 0))
			return;

		int tmp_size = ss_vec.size();
		// At most ten suggestions show, five per row. Up to five use one row, more use two, and
		// anything past ten is ignored. Seven suggestions give two rows, with three empty cell
		// pairs padding the second.
		int rows = (tmp_size > 5 ? 2 : 1);

		int cursor_i = 0;

		ps
				.println("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#eeeeee\"><tr><td width=120 valign=top nowrap><table  border=\"0\" cellpadding=\"2\" cellspacing=\"4\"><tr><td><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\"><b>Related searches:</b></font></td></tr></table></td><td valign=top align=left><table  border=\"0\" cellpadding=\"2\" cellspacing=\"4\">");

		// The table is cloned, so replacing qt and sname for each suggestion leaves the request's
		// own parameter table unchanged.
		Hashtable query_hash = (Hashtable) (req.getQueryAttributesHash())
				.clone();
		for (int i = 0; i < rows; i++) {
			ps.println("<tr>");
			for (int j = 0; j < 5; j++) {
				if (cursor_i < tmp_size) {
					Item s_item = (Item) ss_vec.elementAt(cursor_i);
					String s = (String) s_item.getValue();
					ps
							.println(" <td valign=top align=right><font size=1>&#149;</font></td><td valign=top align=left><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">");
					// Each suggestion link reruns the search with the suggestion as both qt and
					// sname. All other parameters are kept, and the current category is added.
					query_hash.put("qt", WebUtil.escape(s));
					query_hash.put("sname", WebUtil.escape(s));
					ps.println("<a href=\"/Titles?"
							+ WebUtil.toQueryParamString(query_hash) + "&cat="
							+ cat.getID() + "\">" + WebUtil.htmlEscape(s) + "</a></font></td>");
				} else {
					ps.println("<td>&nbsp;</td><td>&nbsp;</td>");
				}
				cursor_i++;
			}
			ps.println("</tr>");
		}

		ps
				.println("</table></td><td>&nbsp;</td></tr><tr><td bgcolor=\"#cccccc\" colspan=3><img src=\"/images/dot_clear.gif\" width=1 height=1></td></tr></table>");
	}

	/**
	 * Write HTML that tells users how to maximize their search experience.
	 * Empty hook for subclasses
	 */
	protected void writeResultPageTipsHTML() {
	}

	/**
	 * Writes the functions line: next & prev page, etc.
	 */
	protected void writeFunctionHeaderHTML() {
		// true marks the controls line above the list.
		sendControlsLine(true);
	}

	/**
	 * Writes result list header. Empty hook for subclasses
	 */
	protected void writeResultsHeaderHTML() {
	}

	/**
	 * Sends the output to the browser through the PrintStream and returns the
	 * number of items written
	 */
	protected int sendResultList() throws HTTPException {
		Item tmp_item;

		// Items are read from results by absolute index. An index past the current end throws
		// ArrayIndexOutOfBoundsException, which is handled below.
		int i = startIndex;
		while (i < endIndex) {
			try {
				tmp_item = (Item) results.elementAt(i);
				// The page extras and the top controls are written only once the first hit is
				// available, so an empty window prints none of them.
				if (i == startIndex) {
					writeSimilarSearchesHTML();
					if (startIndex == 0) {
						writeRelatedContentHTML();
					}
					writeResultPageTipsHTML();
					bigNum = getMaxTotalHitsNo();
					writeFunctionHeaderHTML();
					writeResultsHeaderHTML();
				}

				// outputs the item in HTML format
				req.setParameter("__doc_id__", "check" + i);
				ps.println(tmp_item.toHTML(req));
				i++;
			} catch (ArrayIndexOutOfBoundsException e) {
				// A finished search means no more hits will come. Otherwise the loop waits for a
				// notification for the rest of the timeout and then retries the same index, and it
				// stops once the timeout is used up.
				if (sr.isAllDone())
					break;
				else {
					// wait for the notification, then retry the same item
					long sleepTime = timeout
							- (System.currentTimeMillis() - start_time);
					if (sleepTime > 0) {
						sr.waitForNotify(sleepTime);
					} else {
						break;// out of the loop
					}
				}
			}
		}

		// endIndex now counts only the hits actually written, which writeResultItems and the
		// bottom controls rely on.
		endIndex = i;

		if (endIndex > startIndex) {
			writeResultsFooterHTML();
			writeFunctionFooterHTML();
			writeExtraHTML();
		}

		return (endIndex - startIndex);
	}

	/**
	 * Writes what goes in result list footer
	 */
	protected void writeResultsFooterHTML() {
		ps.println("");
	}

	/**
	 * Writes the functions line below the results
	 */
	protected void writeFunctionFooterHTML() {
		sendControlsLine(false);
	}

	/**
	 * Appends any extra code
	 */
	protected void writeExtraHTML() {
		ps.println("");
	}

	/**
	 * Returns the total number of hits
	 */
	protected String getMaxTotalHitsNo() {
		String item_value;

		// Returns the first hit count whose rendered HTML contains digits other than a bare "0",
		// so "About 1,234 results" yields "1234". It returns "" when there is no such item or none
		// qualifies.
		Vector eff_vec = (Vector) sr.getResults().get("total number of hits");
		for (int i = 0; eff_vec != null && i < eff_vec.size(); i++) {
			Item tmp_item = (Item) eff_vec.elementAt(i);

			item_value = parseComma(tmp_item.toHTML(req));

			if (item_value.length() > 0 && !(item_value.equals("0"))) {
				return item_value;
			}
		}
		return "";
	}

	/**
	 * Writes HTML that contains links for next/prev pages
	 */
	protected void sendControlsLine(boolean toptag) {
		// Nothing is written when the page has no hits.
		if (endIndex > startIndex) {
			sendSpacerRow();
			ps
					.println("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=\"100%\"><tr>");

			// previous next page buttons
			ps.println("<td align=left valign=center>");
			ps.println(previousPage());
			ps.println(nextPage(endIndex));
			ps.println("</td><td align=right nowrap>");

			// sort, save search and show summary links
			if (user_profile.getMode() != 0
					&& !sr.getSortCode().equals("_rel")) {
				ps
						.println("<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">");
				ps.println("<a href=\"/Titles?" + reqParams + "&st=0"
						+ "&sortorder=" + String.valueOf(1) + "&sort="
						+ "_rel" + "\">Sort by relevance</a>&nbsp;&nbsp;");
			}

			ps
					.println("<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">");
			ps.println("<a href=\""
					+ "javascript:saveSearch(def_sname);"
					+ "\" >" + "Save this search</a>&nbsp;&nbsp;");
			// The link label follows the profile's summary setting, while the hs value it sends
			// comes from the request's showSummary flag.
			if (user_profile.getShowSummary()) {
				ps.println("<a href=\"/Titles?"
						+ getDocParam(startIndex, showSummary)
						+ "\">Hide Summaries</a>");
			} else {
				ps.println("<a href=\"/Titles?"
						+ getDocParam(startIndex, showSummary)
						+ "\">Show Summaries</a>");
			}
			ps.println("</font></td></tr></table>");
			sendSpacerRow();
		}

	}

	/**
	 * Writes HTML message for the given String
	 */
	protected String formatMessage(String s) {
		// s is inserted unescaped, so callers pass ready-made HTML.
		return ("<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">&nbsp;&nbsp;"
				+ s + "</font>");
	}

	/**
	 * Writes a spacer table row
	 */
	protected void sendSpacerRow() {
		ps
				.println("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=100%>");
		ps
				.println("<tr><td height=5><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>");
		ps.println("</tr></table>");
	}

	/**
	 * next page function
	 */
	protected String nextPage(int nextstart) {
		StringBuffer nextp = new StringBuffer();
		String sortcode = sr.getSortCode();
		int sorted_no = sr.getSortedResultsNumber();

		// Prints the last hit number of the page: a page showing hits 11 to 20 reads "11 - 20"
		// together with previousPage.
		nextp.append("<font face=\"Arial, Helvetica\" size=\"2\"> - "
				+ String.valueOf(nextstart) + "</font>");

		// Without a sort code, or when the page starts past the sorted results, the next arrow is
		// omitted only when the search is finished and nextstart reaches the total.
		if (sortcode == null || sortcode.length() <= 0
				|| startIndex >= sorted_no) {
			nextp
					.append("&nbsp;</td>\r\n<td align=left valign=center  nowrap>");

			if (sr.isAllDone() && nextstart >= sr.getTotalHitNo()) {
				nextp.append("&nbsp;");
			} else {
				nextp.append("<a href=\"/Titles?" + getDocParam(nextstart)
						+ "\">"
						+ "<img src=\"/images/next.gif\" border=0  "
						+ "width=43 height=15 alt=\"next\">" + "</a>");
			}
		} else {

			String verbose_sort;

			if (sortcode.equals("_title")) {
				verbose_sort = cat.getTitleColName();
			} else if (sortcode.equals("_rel")) {
				verbose_sort = "Relevance";
			} else if (sortcode.equals("Source")) {
				verbose_sort = cat.getSourceColName();
			} else {
				verbose_sort = WebUtil.htmlEscape(sortcode);
			}

			// With a sort in effect, the sorted count and the sort column are shown, for example "
			// of 1,234 sorted by Relevance". The next arrow is also dropped when the list was
			// truncated.
			nextp.append("<font face=\"Arial, Helvetica\" size=\"2\"> of "
					+ commaNumber(String.valueOf(sorted_no)) + " sorted by "
					+ verbose_sort + "&nbsp;" + "</font></td>\r\n"
					+ "<td align=left valign=center  nowrap>");

			if ((sr.isAllDone() && nextstart >= sr.getTotalHitNo())
					|| sortListTruncate) {
				nextp.append("&nbsp;");
			} else {
				nextp.append("<a href=\"/Titles?" + getDocParam(nextstart)
						+ "\">"
						+ "<img src=\"/images/next.gif\" border=0  "
						+ "width=43 height=15 alt=\"next\">" + "</a>");
			}
		}

		// Closes the row and table that previousPage opened, so the two strings must be printed in
		// that order.
		nextp.append("</tr></table>\r\n");
		return nextp.toString();
	}

	/**
	 * Gets the "standard", encoded query string, plus start no & category info
	 */
	protected String getDocParam(int index) {
		// With reqParams "qt=x", index 20 and category "7", this gives "qt=x&st=20&cat=7".
		return reqParams + "&" + "st" + "=" + index + "&cat=" + cat.getID();
	}

	/**
	 * Gets the "standard", encoded query string, plus start no & category info,
	 * plus summary flag
	 */
	protected String getDocParam(int index, boolean useSummary) {
		// Same as the version above, plus hs=1 or hs=0, for example "qt=x&st=20&cat=7&hs=1".
		return (reqParams + '&' + "st" + "=" + index + "&cat=" + cat.getID()
				+ '&' + "hs" + "=" + (useSummary ? '1' : '0'));
	}

	/**
	 * 1234567890 => "1,234,567,890"
	 */
	protected String commaNumber(String number) {
		int len = number.length();

		if (len < 4)
			return number;

		// One comma goes before each full group of three digits counted from the right. For
		// "1234567", len is 7 and step is 2: "567" then "234" are prepended with commas, and the
		// remaining "1" gives "1,234,567".
		int step = (len - 1) / 3;
		StringBuffer commaed = new StringBuffer();

		int i = len;
		while (step > 0) {
			commaed.insert(0, number.substring(i - 3, i));
			commaed.insert(0, ",");
			step -= 1;
			i -= 3;
		}
		commaed.insert(0, number.substring(0, i));

		return commaed.toString();
	}

	/**
	 * Parses the '1,212' format into '1212'
	 */
	protected String parseComma(String str) {

		StringBuffer newStr = new StringBuffer();

		// Keeps only ASCII digits and drops every other character, not just commas. "1,212"
		// becomes "1212", and a string with no digits becomes "".
		for (int i = 0; i < str.length(); i++)
			if (str.charAt(i) >= '0' && str.charAt(i) <= '9')
				newStr.append(str.charAt(i));

		return newStr.toString();
	}

	/**
	 * Prev Page function
	 */
	protected String previousPage() {
		StringBuffer nextp = new StringBuffer();
		nextp.append("<table cellspacing=0 cellpadding=0 border=0>");
		nextp.append("<tr>");
		// The rand value is random, so the View link URL differs on each page.
		nextp
				.append("<td align=left><td><img src=\"/images/dot_clear.gif\" width=10 height=1>"
						+ "<a href=\"/View?"
						+ reqParams
						+ "&rand="
						+ java.lang.Math.abs(WebContext.randomGenerator
								.nextInt())
						+ "\"><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\"><b>View selected results</b></font></a>"
						+ "</td>");
		nextp.append("<td width=20><spacer type=block width=20 height=1></td>");
		nextp.append("<td align=right  nowrap>");
		// The previous start is clamped at 0: with start 5 and 10 hits per page it is 0. The first
		// page shows a same-sized transparent image instead of the arrow so the layout does not
		// shift.
		if (startIndex > 0) {
			int prev_startno = Math.max(startIndex - numHits, 0);
			nextp.append("<a href=\"/Titles?" + getDocParam(prev_startno)
					+ "\">");
			nextp.append("<img src=\"/images/prev.gif\" border=0  "
					+ "width=43 height=15 alt=\"previous\">" + "</a>");
		} else {
			nextp.append("<img src=\"/images/dot_clear.gif\" border=0  "
					+ "width=43 height=15>");
		}
		nextp.append("</td>\r\n");
		// Shows the first hit of the page as a 1-based number and leaves the table open for
		// nextPage to close.
		nextp.append("<td nowrap><font face=\"Arial, Helvetica\" size=\"2\">"
				+ "&nbsp;" + (startIndex + 1) + "</font>");

		return nextp.toString();
	}
}
