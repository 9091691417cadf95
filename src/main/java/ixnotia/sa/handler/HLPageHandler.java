/*
 * Serves highlighted copies of result pages and records page selection for one user's search.
 * service stores the request, response, user state, highlight terms and category in fields, picks
 * the host base URL, then sends /HLPage requests to sendHighlightPage and every other path to
 * selectPage, which may go on to sendImagePage. Both senders get an HLPage for the pg URL and wait
 * on its SyncObject in slices of up to 10 seconds, within 120 seconds in all. While they wait they
 * print single spaces to keep the connection busy, then stream the file from the data directory's
 * hldocs folder. The fields hold one request's state, so every other method needs service to have
 * run first.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.HLPage;
import ixnotia.sa.util.HTMLHighlighter;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.SyncObject;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * One instance carries one request's state in its fields, so it must not serve two requests at the
 * same time.
 */
public class HLPageHandler implements RequestHandler, WebConstants {
    HTTPRequest req;
    HTTPResponse res;
    UserStatus user_status;
    UserProfile user_profile;
    String catid;
    String hl_string;
    /**
     * Base URL written in place of each $EXP_HOST_SERVER in text pages. It is chosen per request
     * from the client's address.
     */
    String expHostServer;

    /**
     * default service
     * available parameters:
     * catid : category id (used to get the results to be displayed)
     * pg : the url is passed in
     * ht : highlighting terms
     * op : option
     * value = 0, turn off the select button
     * value = 1, turn on the slect button
     * value = 2, send the highlighted page
     **/
    public void service(HTTPRequest req, HTTPResponse res) throws IOException {
        this.req = req;
        this.res = res;
        user_status = req.getUserStatus();
        user_profile = user_status.getUserProfile();

        // Highlight terms, passed unchanged to every HLPage.getHLPage call made in this handler.
        hl_string = req.getParameter("ht");

        catid = req.getCategoryID();

        String path = req.getPath();

        if ( req.getRemoteAddr().equals("localhost/127.0.0.1")) {
           expHostServer = "http://localhost:" + WebContext.getPort();
        }
        else {
           expHostServer = "http://" + WebContext.getServerRealIP() + ":" + WebContext.getPort();
        }
        
        if (path.equals("/HLPage"))
            sendHighlightPage();
        else
            selectPage();
    }


    /**
     * Waits for the highlighter to finish with the page, then sends the cached image file named
     * after the page URL. If no such file exists, it sends only "ok".
     */
    void sendImagePage() throws IOException {

        OutputStream out = res.getOutputStream();
        PrintStream pright = res.getPrintStream();
        long time_start = System.currentTimeMillis();
        long time_out = 120000L;		// timeout in millisecond

        String pg = req.getUnEscapedParameter("pg");
        int get_method = HTTP_GET;
        String req_data = null;
        if (req.getUnEscapedParameter("method") != null && req.getUnEscapedParameter("method").equals("POST")) {
          get_method = HTTP_POST;
          req_data = req.getUnEscapedParameter("reqdata");
        }
        // method=POST switches the fetch to POST with the reqdata body. Any other value, or none,
        // keeps GET with no body.
        HLPage hp = HLPage.getHLPage(pg, hl_string, get_method, req_data, user_profile);
        SyncObject so = hp.getProgressNotification();

        FileInputStream fis = null;
        File file = null ;
        String time_out_message = new StringBuffer("Timeout (")
                .append(time_out/1000)
                .append(" seconds) expires for highlighting ")
                .append(hp.getURLString())
                .append(" [")
                .append(hp.getTermsString())
                .append("]")
                .toString();
        // Each wait slice is at most 10 seconds, so a space goes out at least that often until the
        // 120 second limit.
        long wait_time = 10 * 1000;		// wait for 10 second
        try {
            res.sendResponseLine();

	    // To make sure the browser doesn't time out while waiting
	    respond:
	    {
		long elapsed_time =
		    System.currentTimeMillis() - time_start;
		long remaining_time = time_out - elapsed_time;
		// The slice is the smaller of the time left and 10 seconds. After 115 seconds, 5000 ms are
		// left and the last slice is 5 seconds. At 120 seconds the slice is 0 and the loop stops.
		long pause_time =
		    (remaining_time < wait_time) ? remaining_time : wait_time;
		while (true) {
		    pright.print(" ");
		    pright.flush();

		    if (pause_time > 0) {
			so.waitForNotify(pause_time);

			elapsed_time = System.currentTimeMillis() - time_start;
			remaining_time = time_out - elapsed_time;
			pause_time =
			    (remaining_time < wait_time) ? remaining_time : wait_time;
		    }

		    // The loop ends when highlighting is done, the time is used up, or the client
		    // connection has failed, as checkError reports.
		    if (so.isDone() || pause_time <= 0 || pright.checkError())
			break respond;
		}
	    }

            res.setHeader("Content-Type", hp.getContentType());
	    res.flushHeaders();

            // send the prefetched image file to the client
            String hash_code = HTMLHighlighter.getCacheName(hp.getURLString());
            // The directory part of the cache name is dropped and IMGFILE is put in front, so the
            // image is looked up in hldocs under that prefixed name.
            hash_code = hash_code.substring(hash_code.lastIndexOf(File.separator) + 1);
            hash_code = new StringBuffer().append(HTMLHighlighter.IMGFILE).append(hash_code).toString();
            try {
                file = new File(new StringBuffer()
	                    .append(WebContext.DIR_DATA)
        	            .append(File.separator)
                	    .append("hldocs")
	                    .append(File.separator)
	                    .append(hash_code)
        	            .toString());
                fis = new FileInputStream(file);
            }
            catch (FileNotFoundException e) {
                // send OK
                pright.println("ok");
                // A missing image file is not an error: the client gets "ok" and no image bytes.
                return;
            }

	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = fis.read(buf)) != -1)
		out.write(buf, 0, len);

	    out.flush();

	    // The timeout message is appended after the bytes whenever the highlighter had not
	    // signalled done by this point.
	    if (so.isDone())
		return;
	    else
		pright.println(time_out_message);
        }
	catch (NullPointerException e) {
	    // The message shown depends on whether highlighting finished: a done page gets an I/O
	    // error naming the file, and an unfinished one gets the timeout text.
	    res.flushHeaders();

	    if (so.isDone())
		pright.println(new StringBuffer().append("I/O Error on ")
				.append(file.getAbsolutePath()).toString());
	    else
		pright.println(time_out_message);
        }
        finally {
            // The file stream is closed on every path, including the "ok" return and the
            // NullPointerException branch.
            if (fis != null)
				fis.close();
        }
    }



    /**
     * send Highlighted Page to client
     **/
    
    void sendHighlightPage()
            throws IOException {
        res.setExpires(ALWAYS_EXPIRE);
        OutputStream out = res.getOutputStream();
        PrintStream pright = res.getPrintStream();
        long time_start = System.currentTimeMillis();
        long time_out = 120000L;		// timeout in millisecond

        String pg = req.getUnEscapedParameter("pg");

        int get_method = HTTP_GET;
        String req_data = null;
        if (req.getUnEscapedParameter("method") != null && req.getUnEscapedParameter("method").equals("POST")) {
          get_method = HTTP_POST;
          if (req.getUnEscapedParameter("reqdata") != null)
            req_data = req.getUnEscapedParameter("reqdata");
        }

        // mark current page as the last viewed page. Used for 'Back to last viewed result'
        SearchResult sr = user_status.getSearchResult(req, false);
        // The page is recorded as last viewed only when it is a hit in the current search result,
        // so pages opened from outside the list leave that record alone.
        Item item = sr == null ? null : sr.getHitItem(pg);
        if (item != null)
            user_status.setLastViewPage(catid, pg);

        HLPage hp = HLPage.getHLPage(pg, hl_string, get_method, req_data, user_profile);
        SyncObject so = hp.getProgressNotification();

        FileInputStream fis = null;
        File file = null ;
        String time_out_message = new StringBuffer("Timeout (")
                .append(time_out/1000)
                .append(" seconds) expires for highlighting ")
                .append(hp.getURLString())
                .append(" [")
                .append(hp.getTermsString())
                .append("]")
                .toString();
        long wait_time = 10 * 1000;		// wait for 10 second
    try {
            res.sendResponseLine();
            // Polls for the highlighted document. The done flag read before each open attempt
            // stops the loop once the highlighter has finished but left no file behind.
            while (true) {
	    // read before the attempt: a highlighter done after it may have named the document since
	    boolean done = so.isDone();
	    try {
		String doc_name = hp.getHLDocName();
		file = new File(new StringBuffer()
		    .append(WebContext.DIR_DATA)
		    .append(File.separator)
		    .append("hldocs")
		    .append(File.separator)
		    .append(doc_name)
		    .toString());
		fis = new FileInputStream(file);
		// The open succeeded, so streaming can start while the highlighter may still be writing
		// the file.
		break;
	    }
	    catch (FileNotFoundException exc) {
		long elapsed_time =
		    System.currentTimeMillis() - time_start;
		long remaining_time = time_out - elapsed_time;
		long pause_time =
		    (remaining_time < wait_time) ? remaining_time : wait_time;

		pright.print(" ");
		pright.flush();

		// Same exits as the wait loop above: done, time used up, or the client gone. After any of
		// them fis stays null, and the first read below throws a NullPointerException, which the
		// catch at the end handles.
		if (done || pause_time <= 0 || pright.checkError())
		    break;

		so.waitForNotify(pause_time);
	    }
	    }

	    res.setHeader("Content-Type", hp.getContentType());
	    res.flushHeaders();

	    byte[] buf = new byte[1024];
	    // keep sending while the highlighter is still writing the document
	    if (hp.getContentType().equals("text/html") ||
		hp.getContentType().equals("text/plain")) {
		// DataInputStream.readLine turns each byte into one char. processAndWrite keeps only the
		// low byte of each char, so bytes pass through unchanged, but every line ending comes out
		// as CRLF.
		DataInputStream dis = new DataInputStream(fis);
		String line;
		while (true) {
		    // Reading past the current end of the file does not end the page. It flushes and waits
		    // for the highlighter to add more, much like following a growing log.
		    if ((line = dis.readLine()) != null) {
			processAndWrite(new StringBuffer().append(line).append("\r\n").toString(), out);
			continue;
		    }

		    out.flush();

		    long elapsed_time =
			System.currentTimeMillis() - time_start;
		    long remaining_time = time_out - elapsed_time;
		    long pause_time =
			(remaining_time < wait_time) ? remaining_time : wait_time;
		    if (pause_time > 0) {
			so.waitForNotify(pause_time);

			elapsed_time = System.currentTimeMillis() - time_start;
			remaining_time = time_out - elapsed_time;
			pause_time =
			    (remaining_time < wait_time) ? remaining_time : wait_time;
		    }

		    // Keeps following the file while the highlighter is unfinished and time remains.
		    // Otherwise one last drain picks up whatever was written since the previous read, and
		    // then streaming stops.
		    if (!so.isDone() && pause_time > 0)
			continue;

		    while ((line = dis.readLine()) != null)
			processAndWrite(new StringBuffer().append(line).append("\r\n").toString(), out);
		    break;
		}
	    } else {
		int len;
		while (true) {
		    // Other content types get the same follow-and-drain loop, copying raw 1024-byte chunks
		    // with no placeholder substitution.
		    if ((len = fis.read(buf)) != -1) {
			out.write(buf, 0, len);
			continue;
		    }

		    out.flush();

		    long elapsed_time =
			System.currentTimeMillis() - time_start;
		    long remaining_time = time_out - elapsed_time;
		    long pause_time =
			(remaining_time < wait_time) ? remaining_time : wait_time;
		    if (pause_time > 0) {
			so.waitForNotify(pause_time);

			elapsed_time = System.currentTimeMillis() - time_start;
			remaining_time = time_out - elapsed_time;
			pause_time =
			    (remaining_time < wait_time) ? remaining_time : wait_time;
		    }

		    if (!so.isDone() && pause_time > 0)
			continue;

		    while ((len = fis.read(buf)) != -1)
			out.write(buf, 0, len);
		    break;
		}
	    }

	    out.flush();

	    // The timeout text is appended to the page body only when the 120 seconds ran out before
	    // the highlighter finished.
	    if (!so.isDone())
		pright.println(time_out_message);
        }
	catch (NullPointerException e) {
	    res.flushHeaders();

	    if (so.isDone())
		pright.println(new StringBuffer().append("I/O Error on ")
			       .append(file.getAbsolutePath()).toString());
	    else
		pright.println(time_out_message);
	}
        finally {
            if (fis != null)
		fis.close();

            // set the view flag only if not in preview mode
            if (req.getParameter("preview") == null) {
                // Runs even after a timeout or error, and is skipped only when a preview parameter
                // is present. setViewFlag itself returns early if the client connection failed.
                setViewFlag(req, res);
                if (hp != null)
                    hp.setViewStatus(HLPage.STATUS_VIEWED);
            }
        }
    }

    /**
     * Marks the pg hit as viewed and writes one comma-separated line to the event log: user id,
     * FINDER, category id and name, ViewDocument, the [query name], the URL, and the [sources].
     */
    static void setViewFlag(HTTPRequest req, HTTPResponse res) {
        UserProfile user_profile = req.getUserStatus().getUserProfile();
        String catid = req.getCategoryID();
        String pg = req.getUnEscapedParameter("pg");

        // A failed client stream means the page did not reach the user, so it is not counted as
        // viewed.
        if (res.getPrintStream().checkError())
            return;

        SearchResult sr = req.getUserStatus().getSearchResult(req, false);
        Item item = sr == null ? null : sr.getHitItem(pg);
        if (item != null) {
            // mark document as viewed
            item.setStatus(Item.STATUS_VIEWED);
            Object[] srcs = item.getSources();
            StringBuffer src_buf = new StringBuffer();
            int i;
            // Joins the display names of the item's sources with ", ". Sources A and B give "A,
            // B"; a single source gives just its name.
            for (i=0; i<srcs.length; i++) {
                if (i>0)
                    src_buf.append(", ");
                src_buf.append(SearchEngine.getSource((String)srcs[i]).getName());
            }
            String buf =
                    new StringBuffer()
                    .append(user_profile.getUserId())
                    .append(", ")
                    .append("FINDER")
                    .append(", ")
                    .append(Category.getCat(catid).getID())
                    .append(", ")
                    .append(Category.getCat(catid).getName())
                    .append(", ")
                    .append("ViewDocument")
                    .append(", ")
                    .append("[")
                    .append(WebUtil.unEscape(sr.getQuerySaveName()))
                    .append("]")
                    .append(", ")
                    .append(pg) //url of the page
                    .append(", ")
                    .append("[")
                    .append(src_buf)
                    .append("]")
                    .toString();
            Log.event_log.println(buf);
        }
    }

    /**
     * op null or "1" selects the hit, "0" deselects it, and "2" only prefetches. Any other op
     * value writes no reply body.
     */
    void selectPage()
            throws IOException {
        res.setExpires(ALWAYS_EXPIRE);
        SearchResult sr = user_status.getSearchResult(req, false);
        String pg = req.getUnEscapedParameter("pg"); //not escaped
        String op = req.getParameter("op");

        int get_method = HTTP_GET;
        String req_data = null;
        if (req.getUnEscapedParameter("method") != null &&
            req.getUnEscapedParameter("method").equals("POST")) {
          get_method = HTTP_POST;
          if (req.getUnEscapedParameter("reqdata") != null) {
            req_data = req.getUnEscapedParameter("reqdata");
	    }
        }

        // Both the URL and a current search result are required, because every branch below looks
        // the hit up in that result.
        if (pg == null || sr == null) {
            res.flushHeaders();
            res.getPrintStream().println("incorrect parameters");
            return;
        }

        Item item = sr.getHitItem(pg);
        if (item == null) {
            // selected a page that doesn't exist in the result list, ignore
            Log.trace_log.println(
                    "Select a page not in result list - Ignored [" + pg + "]");
            // A page outside the result list is still fetched so it is ready to view, but no
            // selection state changes.
            HLPage.getHLPage(pg, hl_string, get_method, req_data, user_profile);
            res.flushHeaders();
            res.getPrintStream().println("ok - page not in result list");
            return;
        }

        // mark document as selected, reset `viewed' flag
        if (op == null || op.equals("1")) {
            // The selected count is taken before this item is marked, and prefetching happens only
            // while it is below the look-ahead. With a look-ahead of 3, the third selection (2
            // already selected) prefetches and the fourth does not.
            Vector selected = user_status.getSelectedDocuments(req.getCategoryID(), true);
            int selected_num = selected.size();
            item.setStatus(Item.STATUS_SELECTED);
            item.clearStatus(Item.STATUS_VIEWED);
            user_profile.setEnableHint(false); // disable hints
            if (selected_num < user_profile.getLookAhead()) {
                HLPage.getHLPage(pg, hl_string, get_method, req_data, user_profile); // prefetch
                if (user_profile.getPrefetchGraphics()) {
                    // With graphics prefetch on, the reply becomes the image stream from
                    // sendImagePage instead of "ok".
                    sendImagePage();
                    return;
                }
            }
            res.flushHeaders();
            res.getPrintStream().println("ok");
            return;
        }

        if (op.equals("0")) {
            // remove this page from the selected list
            item.clearStatus(Item.STATUS_SELECTED);
            res.flushHeaders();
            res.getPrintStream().println("ok");
            return;
        }

        if (op.equals("2")) {
            HLPage.getHLPage(pg, hl_string, get_method, req_data, user_profile);
            if (user_profile.getPrefetchGraphics()) {
                sendImagePage();
                return;
            }
            res.flushHeaders();
            res.getPrintStream().println("ok");
            return;
        }

    }

    /**
     * Process html content and substitute : $EXP_HOST_SERVER
     * with the current value of expHostServer and write to the output stream
     **/
    private void processAndWrite(String str, OutputStream out)
	throws IOException {
      int indx = 0;
      String tmp_str = str;
      while ((indx = tmp_str.indexOf("$EXP_HOST_SERVER")) != -1) {
        String tmp = tmp_str.substring(0, indx);
        tmp = new StringBuffer()
              .append(tmp)
              .append(expHostServer)
              .append(tmp_str.substring(indx + "$EXP_HOST_SERVER".length()))
              .toString();
        tmp_str = tmp;
      }

      byte[] b = new byte[tmp_str.length()];
      // This deprecated getBytes form keeps only the low 8 bits of each char. That matches the
      // one-byte-per-char strings produced by readLine.
      tmp_str.getBytes(0, tmp_str.length(), b, 0);
      out.write(b);
    }
}
