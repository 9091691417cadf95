package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.UserInfo;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

//
// Class to process incoming HTTP requests.
//
class WebThread extends Thread {

    private Socket sock; 
    private HTTPRequest request;
    private HTTPResponse response;

    WebThread(Socket sock) {
	super("WebThread");
	this.sock = sock;
	request = new HTTPRequest();
	response = new HTTPResponse();
    }

    //
    // Reads the HTTP request line and headers up to the first empty line.
    //
    private void getRequest() throws IOException {
	DataInputStream in = new DataInputStream(request.getInputStream());
	String lineIn;
	StringBuffer sb = new StringBuffer(128);
	while ((lineIn = in.readLine()) != null) {
	    sb.append (lineIn + "\r\n");
	    if (lineIn.equals("")) break;
	}

	request.setRequest(sb.toString());
    }

    private void handleRequest() throws IOException {
	String className = "";
	try {
	    className = WebContext.getHandler(request.getPath());

	    ((RequestHandler)Class.forName(className).newInstance())
		.service(request, response);

	} catch (ClassNotFoundException e) {
	    Log.error_log.println("WebThread::handleRequest exception " + e.getMessage());
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	    throw new HTTPException("Couldn't find class: " + className);
	} catch (InstantiationException e) {
	    Log.error_log.println("WebThread::handleRequest exception " + e.getMessage());
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	    throw new HTTPException("Couldn't instantiate class: " + className);
	} catch (IllegalAccessException e) {
	    Log.error_log.println("WebThread::handleRequest exception " + e.getMessage());
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	    throw new HTTPException(className + " is not accessible");
	} catch (IllegalArgumentException e) {
	    Log.error_log.println("WebThread::handleRequest exception " + e.getMessage());
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	    throw new HTTPException("Illegal argument, request handler name is : " + className);
	}
    }

    private void sendErrorResponse(Exception e) {
	String statusLine = "HTTP/1.0 " + e.getMessage();
	response.setResponseLine(statusLine);
	String text = "<pre>" + WebUtil.htmlEscape(request.getRequestString()) + "<pre>" +
	    "<h2>" + WebUtil.htmlEscape(e.getMessage()) + "</h2>";
	response.flushHeaders();
	PrintStream ps = response.getPrintStream();
	ps.println(text + "<p><pre>");
	StringWriter trace = new StringWriter();
	e.printStackTrace(new PrintWriter(trace));
	ps.println(WebUtil.htmlEscape(trace.toString()));
	ps.println("</pre>");
    }
	

    //
    // Process the HTTP request
    //
    public void run() {

	String pathStr = "";	
	long startTime = System.currentTimeMillis();
	    
	try {
	    request.setInputStream(new BufferedInputStream(sock.getInputStream()));
	    response.setOutputStream(new BufferedOutputStream(sock.getOutputStream()));

	    // Get the request
	    getRequest();
            response.setUserAgent(request.getHeader("User-Agent"));
            response.setRequest(request);
	    
	    pathStr = request.getPath();
	    Log.access_log.println("\"" + pathStr + "\"");

	    request.setRemoteAddress(sock.getInetAddress());
	    
	    // See if this is from an allowed host
	    if (!WebContext.getExternalAccess()) {
		InetAddress remote = sock.getInetAddress();
		byte []remoteAddr = remote.getAddress();
		boolean isLocal = (remoteAddr.length == 4 && 
				   remoteAddr[0] == 127 && 
				   remoteAddr[1] == 0 && 
				   remoteAddr[2] == 0 && 
				   remoteAddr[3] == 1);

		if (!isLocal) {
		    InetAddress local = WebContext.getLocalAddress();
		    if ((local != null) && !remote.equals(local)) {
			response.sendFile(WebContext.ROOT + File.separator + "forbidden.htm");
			return;
		    }
		}
	    }

	    // Don't allow ".." in path
	    if (request.getPath().indexOf("..") != -1) {
		response.sendFile(WebContext.ROOT + File.separator + "forbidden.htm");
		return;
	    }

	    UserStatus status = null;

	    // Get uid.  Value in 'uid' param will win.
	    String uid = request.getUnEscapedParameter("uid");

	    // Get cookie
	    String cookieUid = null;
	    String cookie = request.getHeader("Cookie");
	    if (cookie != null) {
		Hashtable cookies = new Hashtable();
		WebUtil.parseNameValuePairs (cookies, cookie, "; ", "=");
		cookieUid = (String) cookies.get("IxnotiaExpressId");
	    }
	    
	    if (uid == null) {
		if (cookieUid != null) {
		    // Use cookie
		    uid = cookieUid;
		} else {
		    // Use default if cookie isn't required - but only if 
		    // there is just one user
		    if (!WebContext.getCookieRequired() && 
			UserInfo.getNumberOfUsers() == 1) {
			uid = UserInfo.getDefaultUserID();
		    }
		}
	    } else {

		// If the uid query parameter does not match the cookie, verify that it is
		// valid
		if ((cookieUid == null || !uid.equals(cookieUid)) && 
		    UserInfo.isValid(uid, "")!=UserInfo.SUCCESS) {

  		    // Ignore DSearch related URLs when there is no valid uid
		    if (!(pathStr.indexOf("/help/")==0|| 
		        pathStr.indexOf("/images/")==0|| 
		        pathStr.indexOf("/Import")==0|| 
		        pathStr.indexOf("/Export")==0|| 
		        pathStr.indexOf("/login/")==0)) {
  
			// Try logging in		 
			response.sendRedirect("/login/Login?login=" + WebUtil.escape(uid) +
					      "&rd=" + WebUtil.escape(request.getPath() + "?" + request.getParamString()));
			return;
		    } else {
			// Invalid uid: continue without a user and don't save it in the cookie
			uid = null;
		    }
		}

		// Save uid as a cookie.  Set expires for 120 days from now.
		String expires = WebUtil.toHTTPDateString(System.currentTimeMillis() + UserStatus.COOKIE_DURATION);
		if (uid != null) 
		    response.setHeader("Set-Cookie", "IxnotiaExpressId=" + uid +
				       "; path=/" + "; expires=" + expires);
	    }
			
	    // Validate uid and set user status
	    if (uid != null) status = WebContext.getUserStatus(uid, true, false);
	    
	    if (status == null) {
		// Either the Help files, Import, Export, or Login

		if (pathStr.indexOf("/help/") == 0 || 
		    pathStr.indexOf("/" + WebContext.DIR_USER_AD_CACHE + "/") == 0 || 
		    pathStr.indexOf("/images/") == 0) {
		    // Help file, image file, or pref table
		    // We know that these will not change often
		    String mimetype = WebContext.guessContentType(pathStr);
		    response.setHeader("Content-Type", mimetype);
		    response.setExpires(WebConstants.ONE_DAY); 
		    if (!mimetype.equals("text/html")) { 
			String filename;
			if ( pathStr.indexOf("/" + WebContext.DIR_USER_AD_CACHE + "/") == 0)
			    filename =  WebContext.DIR_DATA + pathStr;
			else
			    filename =  WebContext.ROOT + pathStr;
			response.sendFile(filename);
		    } else {
			response.sendResponseFromTemplateFile(WebContext.ROOT + pathStr, null, null, null);
		    }
		    return;
		} else if (pathStr.indexOf("/Import")!=-1 || pathStr.indexOf("/Export")!=-1 ||
		    pathStr.indexOf ("/" + WebContext.DIR_USER_AD_CACHE + "/")!=-1 ||
		    pathStr.indexOf ("/login/")==0) {
		    // Import, Export, cached ad files and login pages are handled without a user
		} else {
		    response.sendRedirect("/login/Welcome");
		    return;
		}

	    } else {
		request.setUserStatus(status);
		status.getUserProfile().setBrowser(request.getHeader("User-Agent"));
	    }
	    
	        // Administrator Section
			if(pathStr.indexOf("/admin/")==0) {
				if(status==null||!status.getUserProfile().isAdmin()) {
					response.sendRedirect("/not_admin.htm");
				}
				else {
					handleRequest();
				}
			}
			// End Administrator Section.
			else {
				handleRequest();			
			}
	} catch (HTTPException e) {
            if (e.getMessage().indexOf("406") != 0) {
		Log.error_log.println("WebThread::run HTTPException " + e.getMessage());
		Log.error_log.print(Log.LOG_LEVEL_ALL, e);
		sendErrorResponse(e);
	    }
	} catch (Exception e) {
	    Log.error_log.println("WebThread::run exception " + e.getMessage());
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	    sendErrorResponse(e);
	} finally {
            try {
		String abortedFlag = "";
		if (response.checkError()) abortedFlag = "ABORTED - ";
		sock.close();
		Log.access_log.println ("\"" + 
					request.getPath() + 
					"\" - " + abortedFlag + 
					(System.currentTimeMillis() - startTime) +
					(WebContext.getResolveClientAddress() ? " - " + request.getRemoteAddr() : ""));

		// Check for server restart
		if (response.getRestartFlag()) {
		    Log.access_log.println("Server configuration has changed, restarting...");
		    WebContext.cleanUp();
		    System.exit(1);
		}

	    } catch (IOException e) {
	    }
	    if (!pathStr.startsWith ("/login/")) WebServer.setActiveTimestamp();
        }
    }
}
