package ixnotia.sa.util;

import ixnotia.sa.dsearch.UserProfile;

/*
	This class is used to hold the information about a retrieval and
	highlighting state of a page.  It is useful so that we can reuse
	the highlighted page between two requests from a user.
*/
public class HLPage{
	
	private static HashQueue hlDocCache;		

	public final static int STATUS_INIT=0;
	public final static int STATUS_CONTACTING=1;
	public final static int STATUS_CONTACTED=2;
	public final static int STATUS_RETRIEVING=3;
	public final static int STATUS_DONE=4;
	public final static int STATUS_ERROR=5;

	public static final int STATUS_PREVIEW = 0;
	public static final int STATUS_VIEWED = 1;
	
	private final static String[] statusString={"Initializing...",
												"Contacting host...",
												"Waiting for data...",
												"Retrieving...",
												"Done!",
												"Error!"};
		
	
	private int total_match = -1; // number of matches in the hl'd doc, -1 if not known yet.
	private String hldoc_name;  // filename of the locally cached HL'd file.
	private int status = STATUS_INIT;
	private String urlString;
	private String retrieveStatus = "0%";
	private SyncObject progressNotify = new SyncObject();
	private String[] terms;  
	private String termsString;
	private String content_type = "text/html";
	private int requestMethod = WebConstants.HTTP_GET; // GET or POST
	private String requestData;
	private int viewStatus = STATUS_PREVIEW;

	
	public HLPage(String urlString, int reqMethod, 
				  String data, String[] terms){
		this.urlString = urlString;
		this.terms = terms;
		this.requestData = data;
		this.requestMethod = reqMethod;
		this.termsString = WebUtil.getString(terms);
	}

	public HLPage(String urlString, String[] terms){
		this.urlString = urlString;
		this.terms = terms;
		this.requestData = "";
		this.requestMethod = WebConstants.HTTP_GET;
		this.termsString = WebUtil.getString(terms);
	}

	public SyncObject getProgressNotification(){
		return progressNotify;
	}
	
	public synchronized String getHLDocName(){
		return hldoc_name;
	}

	public synchronized void setHLDocName(String name){
		hldoc_name=name;
	}

	public synchronized String[] getTerms(){
		return terms;
	}

	public synchronized String getTermsString(){
		return termsString;
	}
	
	public String getURLString(){
		return urlString;
	}

	public int getRequestMethod(){
		return requestMethod;
	}

	public String getRequestData(){
		return requestData;
	}

	public synchronized int getTotalMatch(){
		return total_match;
	}

	public synchronized String getContentType(){
		return content_type;
	}

	public synchronized void setContentType(String type){
		this.content_type=type;

	}
	public synchronized String getRetrieveStatus(){
		return retrieveStatus;
	}

	public synchronized int getStatus(){
		return status;
	}

	public synchronized String getStatusString(){
		return statusString[status];
	}

	public String getStatusString(int status){
		return statusString[status];
	}

	public int getViewStatus(){
		return viewStatus;
	}

	
	public synchronized boolean isDone(){
		return (status == STATUS_DONE || status == STATUS_ERROR);
	}

	public void setViewStatus(int stat){
		viewStatus = stat;

	}
	
	public synchronized void setStatus(int stat){
		status = stat;
		notifyAll();
	}

	public synchronized void setRetrieveStatus(String stat){
		retrieveStatus = stat;
		notifyAll();
	}

	public synchronized void setTotalMatch(int m){
		this.total_match = m;
	}

	/**
	 * Wait till the status changed or return immediately if done
	 * @param myStatus - the status of the caller.  If it is changed by 
	 *		another thread, then return immediately.
	 * @param time - the number of milliseconds to wait
	 * @returns the current status.
	 **/
	public synchronized int waitForStatusChange(int myStatus,long time){
		if(!isDone()){
			if(status == myStatus){
				try{
					wait(time);
				}catch(Exception ie){
					Log.error_log.println("Exception waitForStatusChange " + ie.getMessage() );
					Log.error_log.print(Log.LOG_LEVEL_ALL, ie);
				}
			}
		}
		return status;
	}

	/**
	 * wait until one of the status done is reached or
	 * time expires.
	 * @param time - the amount of time to wait for
	 * @returns the status
	 */
	public synchronized int waitTillDone(long time){
		long start = System.currentTimeMillis();
		long timeLeft = time - (System.currentTimeMillis() - start);
		try{
			while(!isDone() && timeLeft > 0){
				wait(timeLeft);
				timeLeft = time - (System.currentTimeMillis()- start);
			}
		}catch(Exception ex){
			Log.error_log.println("Exception HLPage::waitTillDone " + ex.getMessage() );
			Log.error_log.print(Log.LOG_LEVEL_ALL, ex);
		}
		return status;
	}
	
	/**
	 * toString
	 */
	public String toString(){
		return urlString + "[" + termsString +"] " + hldoc_name; 
	}

	/**
	 *  get HLPage object from cache
	 */
	public synchronized static HLPage get(String key){
		return (HLPage)hlDocCache.get(key);
	}

	/**
	 * remove HLPage object from cache
	 */
	public synchronized static boolean remove(String key){
		return hlDocCache.remove(key);
	}
	
	/**
	 *  put HLPage object in cache
	 */
	public synchronized static void put(String key, HLPage page){
		hlDocCache.put(key,page);
	}
	
	/**
	 * getHLPage retrieves the highlighted HLPage from the cache
	 * or creates a new one and starts it.
	 * Note that in all cases this method will return immediately and will
	 * start a new thread to do the work if necessary.
	 * @param queryString   the original query string passed from the user
	 *                       this is generated from the form.
	 * @returns          the HLPage object for the request
	 */
	public static synchronized HLPage getHLPage(String filename, String queryString, int requestMethod, String requestData, UserProfile u_profile){
		// build the cache key from the parsed terms
		String[] terms = WebUtil.parseTerms(queryString);
		String term_string = WebUtil.getString(terms);
		String key= filename + "?" + WebUtil.escape(term_string);
		HLPage hlp = HLPage.get(key);
		if(hlp!=null){
			return hlp;
		}else{
			hlp = new HLPage(filename,requestMethod,requestData,terms);
			Thread highlightThread = new Thread(new HTMLHighlighter(hlp, u_profile));
			highlightThread.start();	
			HLPage.put(key, hlp);
			return hlp;
		}
	}

	/**
	 *  adjust the cache size
	 */
	public synchronized static void adjustCacheSize(){
		hlDocCache.adjustSize();
	}
	
	/**
	 * init the cache
	 */
	public synchronized static void initCache(){
		hlDocCache = new HashQueue();
	}
	
}
