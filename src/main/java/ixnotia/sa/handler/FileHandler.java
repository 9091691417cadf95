/*
 * Serves files and file-backed pages, choosing the source by the path's prefix. service rejects
 * any path with a ".." segment, then routes it: the root, /GoCategory and /TitlesHome go to
 * sendHomePage, /login/GetReady returns a clear image and loads the user's categories, and the
 * other prefixes map onto WebContext.DIR_DATA or WebContext.ROOT. HTML under the categories,
 * template, hldocs and help trees is expanded as a template with the user's profile. When a file
 * cannot be opened, sendApproxURL either renders a not-found page with a suggested link or a 404
 * is thrown.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class FileHandler implements RequestHandler, WebConstants {
  /**
   * File requests
   */
  public void service(HTTPRequest request, HTTPResponse response)
    throws IOException {

    String path = request.getPath();

    // This runs before any branch, so each prefix below is joined to its base directory only after
    // ".." segments are ruled out; "/help/../x" gets a 404 here.
    if (hasParentSegment(path)) {
      throw new HTTPException(404, "File Not Found");
    }
       
    if (path.equals("/") || path.equals("/GoCategory") || 
                             path.equals("/TitlesHome") || 
                             path.equals("/login/GetReady")) {
      if (path.equals("/login/GetReady")) {

          // dot_clear.gif should be in cache, right? :)
        String filename = "/images/dot_clear.gif";
        String contentType = WebContext.guessContentType(filename);
        response.setHeader("Content-Type", contentType);
        response.setExpires(ALWAYS_EXPIRE);  
        response.sendFile(WebContext.ROOT+filename);
        
        // The image is handed to the response first. With no uid parameter, or no status for it,
        // nothing more happens; otherwise Category.getCat is called with true for each category ID
        // in the profile, in list order.
        String uid = request.getUnEscapedParameter("uid");
        if (uid != null) {
          UserStatus userstatus = WebContext.getUserStatus(uid, true, false);
          if (userstatus != null) {
            Vector catList =  userstatus.getUserProfile().getCategoryList();
            for (int i=0; i< catList.size(); i++)
              Category.getCat((String)catList.elementAt(i), true);
          }
        }

      } else
        sendHomePage(request, response);

    } 
    else if (path.indexOf("/" + WebContext.DIR_USER_AD_CACHE + "/") == 0 ||
        path.indexOf("/" + WebContext.DIR_USER_LOG + "/") == 0) {
            
        // The prefix must sit at index 0, and the whole request path, prefix included, is appended
        // to DIR_DATA.
        String contentType = WebContext.guessContentType(path);
        response.setHeader("Content-Type", contentType);
        response.setExpires(ONE_DAY);  
        response.sendFile(WebContext.DIR_DATA+path);
        
    } 
    else if (path.indexOf("/categories/") == 0) {
            
        String contentType = WebContext.guessContentType(path);
        response.setHeader("Content-Type", contentType);
        response.setExpires(ONE_DAY);  

        // Only an exact "text/html" type is expanded as a template with the user's profile, so
        // this needs request.getUserStatus() to be non-null; other types are sent byte for byte.
        if (contentType.equals("text/html")) {
            response.sendResponseFromTemplateFile(WebContext.DIR_DATA+path, 
                                                  null, null,
                                                  request.getUserStatus().getUserProfile());
        } else
            response.sendFile(WebContext.DIR_DATA+path);

    }
    // files in the template, hldocs or help directories
    else if (path.indexOf("/template/") == 0 || 
             path.indexOf("/hldocs/") == 0 || 
             path.indexOf("/help/") == 0) {

        String filename = null;

        String contentType = WebContext.guessContentType(path);
        
        // Only hldocs is read from DIR_DATA; template and help resolve against ROOT.
        if (path.indexOf("/hldocs/") == 0) {
          filename = WebContext.DIR_DATA+path;
        } else {  // template or help
          filename = WebContext.ROOT+path;            
        }
        response.setHeader("Content-Type", contentType);
        response.setExpires(ONE_DAY);  
        
        if (contentType.equals("text/html")) {
            response.sendResponseFromTemplateFile(filename, 
                                                  null, null,
                                                  request.getUserStatus().getUserProfile());
        } else
            response.sendFile(filename);

    } // if
    else {      
      try {        
        OutputStream out = response.getOutputStream();
        String filename = WebContext.ROOT+path;
        File f = new File(filename);
        // The stream is opened before any header is set. A missing file, or a directory, then
        // throws FileNotFoundException while the response is still untouched, so sendApproxURL can
        // send its own page.
        FileInputStream fis = new FileInputStream(f);

        // set content-type and content-length
        String contentType = WebContext.guessContentType(f.getName());
        response.setHeader("Content-Type", contentType);
        response.setHeader("Content-Length", Long.toString(f.length()));
        response.setExpires(ONE_DAY);
        // Headers, including a Content-Length taken from File.length(), are flushed before the
        // 1024-byte copy loop writes the body. The finally closes the input even if a write fails.
        response.flushHeaders();

        // send file
        int nread;
        byte []buf = new byte[1024];
        try {
          while((nread = fis.read(buf)) != -1) {
            out.write(buf, 0, nread);
          } 
        } finally {
          fis.close();
        }
      } catch (FileNotFoundException e2) {
        // false comes back only for paths that WebUtil.isHTMLPage rejects, and those become a 404
        // naming the path.
        boolean sendApprox =  sendApproxURL(request, response);
        if (!sendApprox) {
          throw new HTTPException(404, "File Not Found - Couldn't open file " + path);
        } // if
      }

    } // else

  } // service

  /**
   * On /GoCategory each "id" value is subscribed, walking the vector from last to first. hidenav
   * "1" hides the category list, and any other value, or none, shows it. The single template
   * placeholder then receives the URL for the finder page.
   */
  private void sendHomePage(HTTPRequest request, HTTPResponse response)
	  throws HTTPException
  {
    String path = request.getPath();

    // the user's profile
    UserProfile userProf = request.getUserStatus().getUserProfile();
    
    // Check for category ID.  Only do this for proper path
    if (path.equals("/GoCategory")) {
        Vector catIDs = request.getUnEscapedParameterVector("id");
        if (catIDs != null) {
            int numCats = catIDs.size();
            for (int i=numCats-1; 0<=i; i--) {
                String catID = (String) catIDs.elementAt(i);
                userProf.subscribeCategory(catID);
            } // for
        }
    } // if

    // Get param that project wants 
    String catpg = request.getUnEscapedParameter("catpg");

    // Used with catpg with both result pages
    String data = request.getParamString();

    response.setExpires(ONE_DAY);  

    String[] exp = {
        "$EXP_FINDER_PAGE",    // PUT THE APPROPRIATE HTML IN THIS
    };
    String[] act = new String[exp.length];

    // set hide category page boolean for user
    String hide = request.getUnEscapedParameter("hidenav");
    if (hide != null) {
        userProf.setHideCatList(hide.equals("1"));
    } else {
        userProf.setHideCatList(false);
    }

    // /TitlesHome takes precedence over catpg, and catpg over the Category default. Only catpg is
    // escaped; the parameter string is appended as given. If getParamString returns "q=x" the
    // default is "/Category?q=x", and it is "/Category?" when it returns null.
    if (path.equals("/TitlesHome")) {
        act[0] = "/Titles?";
        if (data != null)
            act[0] += data;
    } else if (catpg != null) {  // Pass catpg through, escaped for the attribute
        act[0] = WebUtil.htmlEscape(catpg);
    }
    else {
        act[0] = "/Category?";
        if (data != null)
            act[0] += data;
    }

    response.sendResponseFromTemplate("home_tmpl.htm", exp, act);
  }

  private String getAbsoluteURL(String pgURL, String path) {
    if (pgURL == null || pgURL.length() == 0) {
        return path;
    } else if (path == null || path.length() == 0) {
        return pgURL;
    }
    int prefixLen = 0;
    String pgLC = pgURL.toLowerCase();
    if (pgLC.indexOf("http://") == 0) {
        prefixLen += "http://".length();
        pgLC = pgLC.substring(prefixLen);
    }
    int lastSlashIndex = pgLC.lastIndexOf("/");
    String pgWithoutImage;
    String pgWithoutPath;
    if (lastSlashIndex != -1) {
        pgWithoutImage = pgURL.substring(0, prefixLen+lastSlashIndex);
        pgWithoutPath = pgURL.substring(0, prefixLen+pgLC.indexOf("/"));
    } else {
        pgWithoutImage = pgWithoutPath = pgURL;
    }
    char pathChar = path.charAt(0);

    if (pathChar == '/') {
        if (!pgWithoutPath.endsWith("/")) {
            return pgWithoutPath + path;
        }
        return pgWithoutPath.substring(0, pgWithoutPath.length()-1) + path;
    } else {
        return pgWithoutImage + path;
    }
  }

  /**
   * Takes the "pg" parameter from the referer's query string, unescapes it and resolves it against
   * the missing path. With no referer, query or pg, the page shows only the path. Path and URL are
   * escaped before they enter the HTML. Returns true whenever the page was sent.
   */
  private boolean sendApproxURL(HTTPRequest request, HTTPResponse response)
    throws HTTPException {
    String path = request.getPath();
    if (!WebUtil.isHTMLPage(path)) return false;

    String referer = request.getReferer();
    String approxURL = "";

   // Parse the referer's query parameters
    if (referer != null) {
        int queryStrStart = referer.indexOf("?");
        if (queryStrStart != -1) {
            String paramStr = referer.substring(queryStrStart+1);
            Hashtable params = new Hashtable();
            WebUtil.parseNameValuePairs(params, paramStr, "&", "=");
            String approxPageEscaped = (String) params.get("pg");
            if (approxPageEscaped != null) {
                String approxPage = WebUtil.unEscape(approxPageEscaped);
                approxURL = getAbsoluteURL(approxPage, path);
            }
        }
    }

    String exp[] = {"$EXP_FILE_NOT_FOUND"};
    String act[] = new String[exp.length];

    response.setExpires(ALWAYS_EXPIRE);
    String safePath = escapeHtml(path);
    String safeURL = escapeHtml(approxURL);
    if (approxURL.length() > 0) {
        act[0] = safePath + "<p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
            "Try this <a href=\"" + safeURL + "\">" + safeURL + "</a> " +
            "or navigate to the page using the above &quot;URL&quot; link.";
    } else {
        // Needs <p> to separate text from path
        act[0] = safePath + "<p>";
    }

    response.sendResponseFromTemplate("filenotfound_tmpl.htm", exp, act);
    return true;
  }

  // Tells whether the path has a ".." segment that would leave its base directory
  private static boolean hasParentSegment(String path) {
    // Splits on both '/' and '\', so "/a/../b" and "a\..\b" match, while a segment such as "a..b"
    // does not.
    StringTokenizer st = new StringTokenizer(path, "/\\");
    while (st.hasMoreTokens()) {
      if (st.nextToken().equals("..")) return true;
    }
    return false;
  }

  // Escapes the characters that are special in HTML text and attributes
  private static String escapeHtml(String s) {
    // Each of the five characters becomes an entity, so <a href="x"> turns into &lt;a
    // href=&quot;x&quot;&gt;.
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '<') buf.append("&lt;");
      else if (c == '>') buf.append("&gt;");
      else if (c == '&') buf.append("&amp;");
      else if (c == '"') buf.append("&quot;");
      else if (c == '\'') buf.append("&#39;");
      else buf.append(c);
    }
    return buf.toString();
  }

} // class FileHandler
