/*
 * Serves the control frame shown next to a fetched page whose query terms are highlighted. service
 * copies the request parameters into fields, and sendControlFrame and its helpers then read them,
 * so service must run first. With highlighting on, highlightPage starts or finds an HLPage and
 * waits for it while sending spaces. Once the page is done, the template gets the match count and
 * document name; otherwise only "&nbsp;" is sent. With highlighting off, the template is sent at
 * once with a count of 0.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.HLPage;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

public class ControlFrameHandler implements RequestHandler, WebConstants {

    private HTTPRequest req;
    private HTTPResponse res;

    String page;
    String displayURL;
    String query_string;
    UserProfile user_profile;
    String mode;
    PrintStream ps;
    HLPage hl_page;

    boolean isPost=false;
    int requestMethod = HTTP_GET; //default to GET
    String requestData; 
    boolean highlightFlag = true;

    public ControlFrameHandler() {
    }

    public void service(HTTPRequest req, HTTPResponse res) 
	throws IOException {
	
	this.req = req;
	this.res = res;

	page = req.getUnEscapedParameter("pg");
	if(page.indexOf("://") == -1)
	    page = "http://"+page;

	// The URL shown to the user may differ from the one fetched, and defaults to it.
	if (req.getParameter("display_url") != null)
	    displayURL = req.getUnEscapedParameter("display_url");
	else
	    displayURL = page;

	if( (req.getParameter("method") != null)
	    &&(req.getUnEscapedParameter("method").equals("POST")))
	    requestMethod = HTTP_POST;
	else
	    requestMethod = HTTP_GET;

	if( (req.getParameter("reqdata") != null) )
	    requestData = req.getUnEscapedParameter("reqdata");

	if(req.getParameter("noHighlight") != null &&
	   req.getUnEscapedParameter("noHighlight").equals("1"))
	    highlightFlag = false;

	query_string = req.getParameter("ht");
	user_profile = req.getUserStatus().getUserProfile();

	ps = res.getPrintStream();

	sendControlFrame();
    }

    /**
     * highlightPage has already sent the response line, so the headers are flushed only after
     * waiting.
     */
    void sendControlFrame() throws HTTPException {
	
	if(highlightFlag) {// if highlight flag is on
	    highlightPage();

	    res.flushHeaders(); // flush the headers.
	
	    // The template is sent only after highlighting has finished in time.
	    if(!hl_page.isDone()) {
		ps.println("&nbsp;");
	    }
	    else {
		String docname = hl_page.getHLDocName();
		sendCtrlFrameTemplate(hl_page.getTotalMatch(),
				      docname);
	    }
	}
	else {
	    sendCtrlFrameTemplate(0, null);
	}	
    }
    
    private static final int LABEL_MAX = 0;
    private static final int LABEL_QUERY_STRING = 1;
    private static final int LABEL_ORIGINAL_DOC = 2;
    private static final int LABEL_DOCNAME = 3;
    private static final int LABEL_PREFIX = 4;
    private static final int LABEL_SOURCE = 5;
    private static final int LABEL_SRC_ID = 6;
    private static final int LABEL_DISPLAY_URL = 7;
    private static final int LABEL_IS_POST = 8;
    private static final int LABEL_POST_DATA = 9;
    private static final int LABEL_DISP_QUERY_STRING = 10;


    /**
     * Each LABEL_ index names the slot in label that replaces the export at the same position.
     */
    private void sendCtrlFrameTemplate(int total, String docname) 
	throws HTTPException {
	
	String[] export = {"$EXP_MAX",
			   "$EXP_QUERY_STRING",
			   "$EXP_ORIGINAL_DOC", 
			   "$EXP_DOCNAME",
			   "$EXP_PREFIX",
			   "$EXP_SOURCE",
			   "$EXP_SRC_ID", 
			   "$EXP_DISPLAY_URL", 
			   "$EXP_IS_POST", 
			   "$EXP_POST_DATA",
			   "$EXP_DISP_QUERY_STRING"};
	String[] label = new String[export.length];
	
	Vector tokens = WebUtil.parseTerms(query_string, false);
	
	String term_string = WebUtil.getString(tokens);
		
	label[LABEL_MAX] = String.valueOf(total);
	label[LABEL_QUERY_STRING] = WebUtil.htmlEscape(term_string);
	// Query text longer than 19 characters is cut for display, so 25 characters become 19 plus
	// "..", 21 in all.
	if(term_string.length() > 19)
	    label[LABEL_DISP_QUERY_STRING] = WebUtil.htmlEscape(
			  new StringBuffer().
			  append(term_string.substring(0, 19))
			  .append("..")
			  .toString());
	else
	    label[LABEL_DISP_QUERY_STRING] = WebUtil.htmlEscape(term_string);

	label[LABEL_ORIGINAL_DOC] = WebUtil.htmlEscape(page);
	label[LABEL_DISPLAY_URL] = WebUtil.htmlEscape(displayURL);
	label[LABEL_DOCNAME] = "hldocs/"+docname;
	label[LABEL_PREFIX] = "_EXP_M";
	label[LABEL_IS_POST] = (requestMethod==HTTP_POST)?"1":"0";
	label[LABEL_POST_DATA] = (requestData == null) ? null : WebUtil.htmlEscape(requestData);
	String srcid = req.getParameter("src");
	SearchEngine src = (srcid==null)?null:SearchEngine.getSource(srcid);

	// An unknown or missing src id leaves both source labels empty.
	if(src != null) {
	    label[LABEL_SOURCE] = WebUtil.htmlEscape(src.getName());
	    label[LABEL_SRC_ID] = srcid;
	}
	else {
	    label[LABEL_SRC_ID] = "";
	    label[LABEL_SOURCE] = "";
	}

	res.sendResponseFromTemplate("ctl_frame_ns_tmpl.htm",export,label);
    }
    
    /**
     * Starts or looks up highlighting for this page and query, then waits for it to finish.
     */
    void highlightPage() {
	long start_time = System.currentTimeMillis();
	long total_time_allowed = 300000L; // 5 minutes
	long time_to_wait = 10 * 1000; //wait for 10 seconds;

	hl_page = HLPage.getHLPage( 
	    page, 
	    query_string, 
	    requestMethod, // 0:GET, 1:POST
	    requestData,
	    user_profile);

	res.setExpires(ALWAYS_EXPIRE); // 24 hour ago
	res.sendResponseLine();

	// Maximum total_time_allowed
	
	time_to_wait = Math.min( total_time_allowed - 
			 (System.currentTimeMillis() - start_time), 
			 time_to_wait);

	while(time_to_wait > 0 && !hl_page.isDone()) {
	    // A space is sent before each wait so the client sees data arriving. checkError then
	    // detects a closed connection, and the method stops waiting.
	    ps.print(" ");
	    ps.flush();
	    if(ps.checkError()) {
		return;
	    }
	    hl_page.waitTillDone(time_to_wait);
	    time_to_wait = Math.min(total_time_allowed - 
			(System.currentTimeMillis() - start_time), 
			time_to_wait);
	}	    
    }
}
