/*
 * Gathers the merged results of one user query that is sent to several search engines at once,
 * each page fetched on its own SearchThread. start() builds one request per selected engine and
 * launches the threads. Each thread passes parsed items back through addItem and reports through
 * notifyThreadFinish. That method files the engine in the error, done or idle queue, or starts a
 * fetch of its next page. Readers call getHitResults, which waits on this object's monitor until
 * enough hits exist or the timeout runs out. All shared state is guarded by the instance lock, and
 * notifyAll wakes waiting readers.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.parser.InputParser;
import ixnotia.sa.parser.Item;
import ixnotia.sa.parser.NextPageItem;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;

import java.util.Hashtable;
import java.util.Vector;

public class SearchResult {

	private Profile profile;
	private UserProfile user_profile;
	private Hashtable params;
	private String paramStr;
	private HTTPRequest req;
	private int stop_no = 1;
	private int min = 1;
	/**
	 * Only a default: the constructor replaces it with the user's timeout, which getHitResults
	 * compares against elapsed currentTimeMillis differences, so it is in milliseconds.
	 */
	private long timeout = 5000; // 5 seconds
	/**
	 * True when the user mode is 0; in that mode hits are placed by rank and readers also wait
	 * until every engine has returned its first page.
	 */
	private boolean byRelevance;

	/**
	 * Engines in start order; startedEnginesTable keys the same engines by ID, which is also each
	 * SearchThread's name.
	 */
	private Vector startedEngines = new Vector();
	private Hashtable startedEnginesTable = new Hashtable();
	/**
	 * addToQueue keeps each engine at most once per queue; isAllDone compares done plus error
	 * sizes with the started count.
	 */
	private Vector idleQueue = new Vector();
	private Vector errorQueue = new Vector();
	private Vector doneQueue = new Vector();
	/**
	 * Threads still expected to report; notifyThreadFinish ignores any thread no longer listed, so
	 * threads cleared by stop() are not processed again.
	 */
	private Vector activeThreads = new Vector();
	/**
	 * Number of engines whose first page thread has finished, checked by getHitResults in
	 * relevance mode.
	 */
	private int doneFirstPage;

	private Hashtable docItems = new Hashtable();
	private Hashtable engine_results = new Hashtable();
	/**
	 * Maps an item attribute to its Vector of items; the "hit" entry is the same Vector as
	 * hit_results until resort replaces both.
	 */
	private Hashtable results = new Hashtable();
	private Vector hit_results;
	/**
	 * High-water mark of hits handed to readers; only resort lowers it, and addItem never moves an
	 * item placed before this index.
	 */
	private int hitsViewed;
	private int hitsPerPage = 10;
	private boolean allUltraseek = false;
	private int lastStartNo;

	private String sortCode = "";
	private int sortOrder = 0;
	/**
	 * Count of leading hits ordered by the last resort; while it is above zero addItem appends new
	 * items instead of ranking them.
	 */
	private int sortedResultsNumber;

	SearchResult(HTTPRequest req) {
		this.req = req;
		user_profile = req.getUserStatus().getUserProfile();
		profile = user_profile.getProfile(req.getCategoryID());
		paramStr = req.getQueryAttributes();
		timeout = user_profile.getTimeout();
		hitsPerPage = user_profile.getNoHitsToShow(req);
		byRelevance = user_profile.getMode() == 0;
		// The standard attributes get vectors up front, so lookups for them never return null.
		results.put("hit", hit_results = new Vector());
		results.put("ad", new Vector());
		results.put("total number of hits", new Vector());
		results.put("Next Page", new Vector());
		results.put("Similar searches", new Vector());
		results.put("Related content", new Vector());
	}

	public synchronized DSProfile getProfile() {
		if (profile instanceof DSProfile) return (DSProfile) profile;
		else return null;
	}

	public synchronized UserProfile getUserProfile() {
		return user_profile;
	}

	public synchronized String getQuerySaveName() {
		return (String) req.getQueryAttributesHash().get("sname");
	}

	public synchronized String getHighlightTerms() {
		return req.getHighlightTerms();
	}

	public synchronized String getQueryString() {
		return (String) req.getQueryAttributesHash().get("qt");
	}

	public synchronized String getQueryAttributes() {
		return req.getQueryAttributes();
	}

	public synchronized Hashtable getQueryAttributesHash() {
		return req.getQueryAttributesHash();
	}

	public synchronized HTTPRequest getRequest() {
		return req;
	}

	public synchronized int getLastStartNo() {
		return lastStartNo;
	}

	public synchronized void setLastStartNo(int i) {
		lastStartNo = i;
	}

	public synchronized int getTotalHitNo() {
		return hit_results.size();
	}

	public synchronized boolean isAllUltraseek() {
		return allUltraseek;
	}

	public synchronized Hashtable getResults() {
		return results;
	}

	public synchronized Hashtable getEngineResults(String id) {
		return ((EngineStatus) engine_results.get(id)).getResults();
	}

	public synchronized EngineStatus getEngineStatus(String id) {
		return (EngineStatus) engine_results.get(id);
	}

	public synchronized boolean isAllDone() {
		// With no engines started both sides are zero, so this is true immediately.
		if (doneQueue.size() + errorQueue.size() != startedEngines.size()) return false;
		else return true;
	}

	public synchronized Vector getStartedEngines() {
		return startedEngines;
	}
	
	public synchronized void setHitsViewed(int v) {
		// Only raises the mark, so rereading an earlier page does not lower it.
		if (v > hitsViewed) hitsViewed = v;
	}


	public synchronized int getHitsViewed() {
		return hitsViewed;
	}

	public synchronized Item getHitItem(String itemKey) {
		return (Item) docItems.get(itemKey);
	}

	private synchronized boolean enoughHits() {
		// True when at least one page of hits lies beyond those already viewed; notifyThreadFinish
		// uses it to park an engine as idle instead of fetching more.
		if (hit_results.size() - hitsViewed < user_profile.getNoHitsToShow())
			return false;
		else
			return true;
	}

	private synchronized boolean enoughHits(int from, int nh) {
		// E.g. from 20, nh 10 and 25 hits: 5 < 10, so false.
		if (hit_results.size() - from < nh)
			return false;
		else
			return true;
	}

	// called by parent thread to start searches in other threads
	synchronized void start() {
		// Without a DSProfile no engine starts, so isAllDone is true right away.
		if (!(profile instanceof DSProfile)) return;
		int s;
		Hashtable queryParams = new Hashtable();
		WebUtil.parseNameValuePairs(queryParams, paramStr, "&", "=");
		String sname = (String) queryParams.get("sname");
		
		// A saved-query name in the query string becomes the profile keyword.
		if (sname != null)
			((DSProfile) profile).setKeyword(WebUtil.unEscape(sname));
		
		((DSProfile) profile).addRecentQuery("/Titles?" + req.getQueryAttributes());

		Category curCat = Category.getCat(profile.getCatID(), true);
		GenericProfile cat_profile = (DSProfile) curCat.getProfile();
		String[] sources = curCat.getEngineAndCollections();
		Hashtable profileParams = ((DSProfile) profile).getDefaultParams();
		Vector urls = new Vector();
		Vector postDatas = new Vector();

		// ses, urls and postDatas are parallel vectors with one entry per distinct engine, so
		// several collections of one engine share one request.
		Vector ses = new Vector();
		StringBuffer name = new StringBuffer();
		int k, size = sources.length;
		int noUltra = 0;
		int noSrc = 0;
		for (k = 0; k < size; k++) {
			String paramStr;
			String src;
			String se_name;
			String coll = null;;

			se_name = src = sources[k];
			// Skip sources the user has not selected, unless they are new sources selected in the
			// category's own profile.
			if (!(((DSProfile) profile).isSourceSelected(src) || (((DSProfile) profile).isNewSource(src) && cat_profile.isSourceSelected(src)))) continue;
			// "engine.collection" selects a single collection of an engine
			if ((s = src.indexOf(".")) != -1) {
				se_name = src.substring(0, s);
				if (coll == null) coll = src.substring(s + 1);
			}
			SearchEngine se = SearchEngine.getSource(se_name);
			if (se == null) continue;
			// An engine's input parser rewrites the query string for that engine; a null result or
			// a failure to create the parser skips only this source.
			String ps = se.getInputParser();
			if (ps.length() > 0) {
				try {
					paramStr = ((InputParser) Class.forName(ps).newInstance()).parse(this.paramStr);
					if (paramStr == null) {
						Log.error_log.println("Parser " + ps + " return null on [" + this.paramStr + "]");
						continue;
					}
				} catch (Exception e) {
					Log
						.error_log
						.print(
							"Error instantiating input parser: " + ps + " [" + se.getName() + "]");
					Log.error_log.print(Log.LOG_LEVEL_ALL, e);
					continue;
				}
			} else
				paramStr = this.paramStr;
			params = new Hashtable();
			WebUtil.parseNameValuePairs(params, paramStr, "&", "=");

			int ind = ses.indexOf(se);
			String url, postData;
			// Engine already seen: take its pending request out so this collection can be merged
			// in; it is reinserted at the same index below, keeping the three vectors aligned.
			if (ind != -1) {
				url = (String) urls.elementAt(ind);
				postData = (String) postDatas.elementAt(ind);
				urls.removeElementAt(ind);
				postDatas.removeElementAt(ind);
				ses.removeElementAt(ind);
			} else {
				postData = se.getPostData();
				// For GET the query and then the profile defaults go onto the host URL; for POST
				// they extend the engine's post data template and the URL stays the host document.
				if (se.getMethod() == SearchEngine.GET) {
					url = WebUtil.toQueryParamString(se.getHostDoc(), params);
					url = WebUtil.toQueryParamString(url, profileParams);
				} else {
					url = se.getHostDoc();
					postData = WebUtil.toQueryParamString(se.getPostData(), params);
					postData = WebUtil.toQueryParamString(postData, profileParams);
				}
			}

			if (coll != null) {
				url = SearchEngine.mergeUltraseekCollection(url, coll);
			}

			// The display name and the noSrc and noUltra counts change only on an engine's first
			// source.
			if (ind == -1) {
				urls.addElement(url);
				postDatas.addElement(postData);
				ses.addElement(se);
				if (name.length() > 0) name.append(", ");
				name.append(se.getName());
				noSrc++;
				if (se.getType() == SearchEngine.TYPE_ULTRASEEK) noUltra++;
			} else {
				urls.insertElementAt(url, ind);
				postDatas.insertElementAt(postData, ind);
				ses.insertElementAt(se, ind);
			}

		} // end of for (k=0; k<size ....

		// True when every distinct engine is of Ultraseek type, and also when none was added.
		if (noSrc == noUltra) allUltraseek = true;

		for (k = 0; k < ses.size(); k++) {
			SearchEngine se = (SearchEngine) ses.elementAt(k);
			startedEngines.addElement(se);
			String seID = se.getID();
			startedEnginesTable.put(seID, se);
			// The status is registered before the thread is built, because the SearchThread
			// constructor looks it up by engine ID.
			EngineStatus es = new EngineStatus(seID);
			engine_results.put(se.getID(), es);
			SearchThread st = new SearchThread(se, (String) urls.elementAt(k), (String) postDatas.elementAt(k), SearchResult.this);
			activeThreads.addElement(st);
			st.start();
		}

		Log
			.event_log
			.println(
				new StringBuffer(String.valueOf(user_profile.getUserId())).append(", ").append("FINDER").append(", ")
					.append(curCat.getID())
					.append(", ")
					.append(curCat.getName())
					.append(", ")
					.append("NewQuery")
					.append(", ")
					.append("[")
					.append(WebUtil.unEscape(getQueryString()))
					.append("]")
					.append(", ")
					.append("[")
					.append(name.toString())
					.append("]")
					.toString());

	}

	/**
	 * Stops live threads and files every listed engine as an error; clearing activeThreads makes
	 * the stopped threads' later finish reports return at once.
	 */
	synchronized void stop() {
		int size = activeThreads.size();
		for (int i = 0; i < size; i++) {
			SearchThread d = (SearchThread) activeThreads.elementAt(i);
			if (d.isAlive()) d.stop();
			addToQueue(errorQueue, startedEnginesTable.get(d.getName()));

		}
		activeThreads.removeAllElements();
	}

	public synchronized boolean isSpeedMode() {
		if (byRelevance) {
			return false;
		} else {
			return true;
		}
	}

	public synchronized boolean isSpeedModeFirstPage() {
		// Speed mode while hits fit in one page; readers then get hits without waiting, and
		// addItem appends new hits instead of ranking them.
		if (byRelevance || hit_results.size() > hitsPerPage)
			return false;
		else
			return true;
	}
	private void addToQueue(Vector v, Object o) {
		if (!v.contains(o)) v.addElement(o);
	}

	public synchronized void checkup(int from, int nh) {
		if (!enoughHits(from, nh)) {
			// The size is taken before the loop and the head is removed each time, so every engine
			// idle at entry gets its next page requested once.
			for (int k = 0, size = idleQueue.size(); k < size; k++) {
				sendRequest((SearchEngine) idleQueue.elementAt(0));
				idleQueue.removeElementAt(0);
			}
			return;
		} else {
			return;
		}
	}

	synchronized void notifyThreadFinish(SearchThread d) {
		// Finish handling: status 1 means error; no next-page link means done; otherwise park the
		// engine idle if enough hits are waiting, or fetch the next page now.
		if (!activeThreads.contains(d)) return;
		activeThreads.removeElement(d);
		String eid = d.getName();
		EngineStatus se_result = getEngineStatus(eid);
		SearchEngine se = (SearchEngine) startedEnginesTable.get(eid);
		se_result.increasePageCount();
		// A first page is counted once per engine, when its page count reaches 1.
		if (se_result.getPageCount() == 1) doneFirstPage++;

		if (se_result.getStatus() == 1) {
			Log.trace_log.println(Log.LOG_LEVEL_ALL, "Put [" + se.getName() + "] in error queue");
			addToQueue(errorQueue, se);
		} else {
			Item next_page = getNextPage(se);
			if (next_page == null) {
				Log.trace_log.println(Log.LOG_LEVEL_ALL, "Put [" + se.getName() + "] in done queue");
				addToQueue(doneQueue, se);
			} else {
				if (enoughHits()) {
					Log.trace_log.println(Log.LOG_LEVEL_ALL, "Put [" + se.getName() + "] in idle queue");
					addToQueue(idleQueue, se);
				} else
					sendRequest(se, next_page);
			}
		}
		// Wakes readers blocked in getHitResults or waitForNotify so they recheck their
		// conditions.
		notifyAll();
	}

	private synchronized boolean sendRequest(SearchEngine se) {
		Item next_page = getNextPage(se);
		if (next_page != null) {
			return sendRequest(se, next_page);
		} else {
			Log.trace_log.println(Log.LOG_LEVEL_ALL, "Delayed Put [" +se.getName()+ "] in done queue - Shouldn't happen?!");
			addToQueue(doneQueue, se);
			return false;
		}

	}

	/**
	 * Reads the first "Next Page" item from the engine's own results, which SearchThread clears at
	 * the start of each page, so it reflects only the latest page. With none, it sets status 6.
	 */
	private synchronized Item getNextPage(SearchEngine se) {
		EngineStatus se_result = getEngineStatus(se.getID());
		Vector next_pages = (Vector) se_result.getResults().get("Next Page");
		Item next_page = (next_pages == null || next_pages.size() == 0 ) ? null : (Item) next_pages.elementAt(0);
		if (next_page == null)
			se_result.setStatus(6);
		return next_page;
	}

	private synchronized boolean sendRequest(SearchEngine se, Item next_page) {
		if (next_page == null)
			return false;
		else {
			Log.trace_log.println(Log.LOG_LEVEL_ALL, "Start another trip to ["+se.getName()+"] (total: "+hit_results.size()+" viewed: "+hitsViewed+")");
		    // Only a NextPageItem carries post data; otherwise null is passed, and SearchThread
		    // posts only when the engine uses POST and the data is not null.
		    String postData = (next_page instanceof NextPageItem) ? ((NextPageItem) next_page).getPostData() : null;
			SearchThread next = new SearchThread(se, (String) next_page.getValue(), postData, SearchResult.this);
			addToQueue(activeThreads, next);
			next.start();
			return true;
		}
	}

	public synchronized void waitForNotify(long t) {
		// Returns at once when nothing can still call notifyAll.
		if (isAllDone() || activeThreads.size() == 0) return;
		try {
			wait(t);
		} catch (InterruptedException e) {
			Log.error_log.println("SearchResult::waitForNotify is interrupted.");
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
		}
	}
	public synchronized Vector getHitResults(int from, int nh) {
		long start;

		start = System.currentTimeMillis();

		// from equal to the total is allowed and only returns null when it is beyond the total.
		if (from > hit_results.size() ) {
			Log.error_log.println(Log.LOG_LEVEL_ALL,
				new StringBuffer("getHitResults return null - request start: ")
					.append(from)
					.append(" total: ")
					.append(hit_results.size())
					.toString());
			return null;
		}
		// Returns immediately in speed mode on the first page and does not update hitsViewed.
		if (isSpeedModeFirstPage()) {
			return hit_results;
		}

		// Reader waits until there are enough hits and, in relevance mode, until every engine has
		// finished its first page. Idle engines are woken first. E.g. timeout 5000 ms with 1200 ms
		// gone leaves a wait of at most 3800 ms, recomputed after each wake.
		if (!enoughHits(from, nh) || (byRelevance && doneFirstPage < startedEngines.size())) {
			Log.trace_log.println(Log.LOG_LEVEL_ALL,
				new StringBuffer("getHitResults not enough (total: ")
					.append(hit_results.size())
					.append(" viewed: ")
					.append(hitsViewed)
					.append(" nh: ")
					.append(nh)
					.append(")")
					.append(" wait: ").append(timeout).append(" ms")
					.toString());
			checkup(from, nh);
			long time_left = timeout - (System.currentTimeMillis() - start);
			while ( !isAllDone()
					&& time_left > 0
					&& (!enoughHits(from, nh) || (byRelevance && doneFirstPage < startedEngines.size()))) {
				try {
					wait(time_left);
					time_left = timeout - (System.currentTimeMillis() - start);
				} catch (InterruptedException e) {
                    Log.error_log.print(e);
				}
			}
		}

		// E.g. from 10, nh 10 and 14 hits marks 14 as viewed. The whole vector is returned, not a
		// slice.
		setHitsViewed(Math.min((from + nh), hit_results.size()));

		return hit_results;
	}

	public synchronized void resort(String key, int order) {
		// Repeating the current key and order does nothing.
		if (sortCode.equals(key) && sortOrder == order)
			return;

		hitsViewed = 0;
		Vector v = new Vector();
		int size = hit_results.size();
		// After an earlier resort only that many leading hits are reordered, so later hits keep
		// arrival order after them.
		if (sortedResultsNumber > 0 && size > sortedResultsNumber)
			size = sortedResultsNumber;
			
	// Insertion sort: each item goes before the first element whose compare on the key returns the
	// requested order, or at the end.
	for (int k = 0; k < size; k++) {
			Item item = (Item) hit_results.elementAt(k);
			int i;
			for (i = 0; i < v.size(); i++) {
				Item it = (Item) v.elementAt(i);
				int c = it.compare(item, key);
				// COMPARE_FAIL means the items cannot be compared on this key
				if (c != WebConstants.COMPARE_FAIL && c == order)
					break;
			}
			v.insertElementAt(item, i);
		}
		// Hits past the sorted prefix are appended unchanged.
		if (hit_results.size() > sortedResultsNumber) {
			for (int k = size; k < hit_results.size(); k++) {
				v.addElement( (Item) hit_results.elementAt(k) );
			}
		}
		hit_results = v;
		// Replaces the "hit" entry too, so getResults sees the reordered vector.
		results.put("hit", hit_results);
		sortCode = key;
		sortOrder = order;
		sortedResultsNumber = size;
	}

	public synchronized String getSortCode() {
		return sortCode;
	}

	public synchronized void setSortCode(String s) {
		sortCode = s;
	}

	public synchronized int getSortOrder() {
		return sortOrder;
	}

	public synchronized void setSortOrder(int i) {
		sortOrder = i;
	}

	public synchronized int getSortedResultsNumber() {
		return sortedResultsNumber;
	}

	public synchronized void setSortedResultsNumber(int i) {
		sortedResultsNumber = i;
	}

	// called by SearchThread to add items to the result queue
	// can be called simultaneously, therefore synchronized
	public synchronized void addItem(Item newItem) {
		String attr = (String) newItem.getAttribute();
		Vector attr_res = (Vector) results.get(attr);
		if (attr_res == null) results.put(attr, attr_res = new Vector());
		int pos = 0;
		int idx = hitsViewed;
		Item item;
		// An equal item already present is merged into it. A hit not yet viewed is moved: in
		// relevance mode it is re-ranked anywhere after the viewed part; in speed mode only when
		// past the first page, with its new place kept below max(hitsViewed, hitsPerPage). Other
		// duplicates stay where they are.
		if ((pos = attr_res.indexOf(newItem)) != -1) {
			item = (Item) attr_res.elementAt(pos);
			item.merge(newItem);
			newItem = item;
			if (attr.equals("hit") && pos >= hitsViewed) {
				if (byRelevance)
					attr_res.removeElementAt(pos);
				else if (pos >= hitsPerPage) {
					attr_res.removeElementAt(pos);
					idx = Math.max(hitsViewed, hitsPerPage);
				} else
					return;
			} else {
				return;
			}
		}

		// Ranked placement scans from the end toward idx past lower ranks. E.g. ranks [9,7,4], idx
		// 0 and a new rank 5 stop at 7 and give [9,7,5,4].
		if (sortedResultsNumber <= 0 && (pos != -1 || !isSpeedModeFirstPage())) {
			// insert by rank, never in front of the lower bound idx
			int i = attr_res.size() - 1;
			while (i >= idx && ( (Item) attr_res.elementAt(i)).getRank() < newItem.getRank())
				i--;
			attr_res.insertElementAt(newItem, i + 1);
		} else {
			attr_res.addElement(newItem);
		}

		if (attr.equals("hit")) {
			docItems.put(newItem.getKey(), newItem);
			// Only a new hit wakes readers, since a merge does not change the count.
			if (pos == -1) notifyAll();
		}
	}

	public String toString() {
		return new StringBuffer("SearchResult: Query: [")
				.append(getQueryAttributes())
				.append("] total hits: ")
				.append(getTotalHitNo())
				.toString();
		}

}
