/*
 * Parses the raw text of one HTTP request into its method, path, query parameters, protocol and
 * headers, then serves those values, Basic credentials and User-Agent checks to callers.
 * setRequest fills most fields, so the getters return null or defaults until it has run. The
 * search helpers (category, summary flag, start number, query attributes) read parameters together
 * with the attached UserStatus, and getCategoryID dereferences it without a check. Query
 * attributes, their string form and the highlight terms are computed once under the object's lock
 * and then cached.
 */
package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HTTPRequest implements WebConstants {

    /**
     * Blank line that ends the header block; setRequest takes the headers up to its first
     * occurrence.
     */
    private static final String CRLF2 = "\r\n\r\n";
        
    // Private Members...
    private InputStream server_in;
    private String request_string = "";
    private String request_line;
    private String method;
    private String doc;
    private String path;          // doc stripped of any query params (if any)
    private String param_str;
    private String protocol;
    // Hashtable of query parameters key/value pairs
    // If key contains multiple values, then hash.value() is the vector of values.
    private Hashtable query_params = new Hashtable();
    private Hashtable headers = new Hashtable();
    private InetAddress remote_addr;
    private UserStatus userStatus;
    /**
     * Stays -1 when the request had no Content-Length header.
     */
    private int content_len = -1;
    /**
     * Filled lazily by parseAuthorizationHeader; a non-null userid marks the header as already
     * decoded, so a failed decode is retried on each call.
     */
    private String userid;
    private String password;
    /**
     * Caches for the query-attribute helpers; each stays null until its getter first builds it.
     */
    private Hashtable query_attr_hash;
    private String query_attr;
    private String highlight_terms;

    void setRemoteAddress(InetAddress remote_addr) {
        this.remote_addr = remote_addr;
    }
    public String getRemoteAddr() {
	// With an address set, InetAddress.toString gives the "hostname/literal-address" form.
	if (remote_addr == null) return "";
        return remote_addr.toString();
    }
    public String getRemoteHost() {
        // getHostName may perform a reverse name lookup.
        return remote_addr.getHostName();
    }
    void setUserStatus(UserStatus userStatus) {
        this.userStatus = userStatus;
    }
    public UserStatus getUserStatus() {
        return userStatus;
    }

    void setInputStream(InputStream server_in) {
        this.server_in = server_in;
    }
    public InputStream getInputStream() {
        return server_in;
    }
    public String getParamString()        {return param_str;}
    public String getRequestLine()        {return request_line;}
    public String getPath()               {return path;}
    public String getRequestString()      {return request_string;}
    /**
     * Hashtable lookup, so the header name must match the parsed spelling and case exactly.
     */
    public String getHeader(String param) {return (String)headers.get(param);}
    public int getContentLength()         {return content_len;}
    public String getProtocol()           {return protocol;}

    public String getUnEscapedParameter(String param) {
        return getParameter(param, true);
    }

    public String getParameter(String param) {
        return getParameter(param, false);
    }
    /**
     * Yields the single String, or the first element when the name holds a Vector of values; for
     * example "a" holding [x, y] logs an error and returns "x".
     */
    public String getParameter(String param, boolean unescape) {
        Object result = query_params.get(param);
        if (result == null) return null;
        if (result instanceof Vector) {
            // Log & ignore duplicate params
            Log.error_log.println(
                "Unexpected duplicate (take first) for ["+param+"] in query params"
                +WebUtil.line_separator+query_params.toString());
            result = ((Vector)result).elementAt(0);
        }
        return unescape ? WebUtil.unEscape((String)result) : (String)result;
    }
    
    public Vector getUnEscapedParameterVector(String param) {
        return getParameterVector(param, true);
    }

    public Vector getParameterVector(String param) {
        return getParameterVector(param, false);
    }
    /**
     * Always returns a Vector: the stored one itself when not unescaping (so changes to it alter
     * this request), a new unescaped copy otherwise, or a new one-element Vector for a single
     * value.
     */
    public Vector getParameterVector(String param, boolean unescape) {
        Object result = query_params.get(param);
        if (result == null) return null;
        if (result instanceof Vector) {
            Vector vec = (Vector)result;
            if (unescape) {
                Vector tmp_vec = vec;
                vec = new Vector();
                for (int i=0; i<tmp_vec.size(); i++) {
                    vec.addElement(WebUtil.unEscape((String)tmp_vec.elementAt(i)));
                }
            }
            return vec;
        } else {
            Vector tmp_vec = new Vector();
            if (unescape) {
                tmp_vec.addElement(WebUtil.unEscape((String)result));
            } else {
                tmp_vec.addElement(result);
            }
            return tmp_vec;
        }
    }

    public Hashtable getParameters() {
	return query_params;
    }
    /**
     * Replaces any existing value, including a Vector of several values, with this single String.
     */
    public void setParameter(String key, String value) {
        query_params.put(key, value);
    }

    /**
     * If there is only one instance of key, the key/value is
     * accessible via getParameter()/getParameterVector().
     * If a second instance of key is added, the values are accessible
     * via getParameterVector().
     */
    public void addParameter(String key, String value) {
        // Example: adding "1" then "2" under "a" turns "1" into the Vector [1, 2]; adding "1"
        // again leaves it unchanged. A repeated value is only skipped once a Vector exists, so "1"
        // added twice gives [1, 1].
        Object oldValue = query_params.get(key);
        if (oldValue == null) {
            query_params.put(key, value);
            return;
        }
        if (oldValue instanceof Vector) {
            if(((Vector)oldValue).contains(value)) return;
            ((Vector)oldValue).addElement(value);
        } else {
            Vector vec = new Vector();
            vec.addElement(oldValue);
            vec.addElement(value);
            query_params.put(key, vec);
        }
    }
    
    /**
     * Example: "GET /s?q=a HTTP/1.0\r\nHost: x\r\n\r\n" gives method GET, doc "/s?q=a", path "/s",
     * param_str "q=a" and protocol "HTTP/1.0".
     */
    void setRequest(String request) throws HTTPException {
        // NB: Assumes all continuation lines of a same header have
        // been removed.
	Log.trace_log.println(Log.LOG_LEVEL_ALL,
            "REQUEST:"+WebUtil.line_separator+request);
        request_string = request;
	int firstCRLF = request.indexOf("\r\n");
	if (firstCRLF == -1) {
            Log.error_log.println("Error parsing HTTP request (no first CRLF): \r\n"
                                  +request);
            throw new HTTPException(400, 
                                    "Invalid request - Error in parsing HTTP request"+
				    WebUtil.line_separator+request);
	} else {
            request_line = request.substring(0, firstCRLF);
	}
	int firstSpace = request_line.indexOf(' ');
	if (firstSpace == -1) {
            Log.error_log.println("Error parsing HTTP request (no first space): \r\n"
                                  +request);
	    throw new HTTPException(400, 
                                    "Invalid request - Error in parsing HTTP request"+
                                    WebUtil.line_separator+request);
	}
        // Method is upper-cased, so "get" is stored as "GET".
        method = request_line.substring(0, firstSpace).toUpperCase();
	int secondSpace = request_line.indexOf(' ', firstSpace+1);
	if (secondSpace == -1) {
            Log.error_log.println("Error parsing HTTP request (no second space): \r\n"
                                  +request);
	    throw new HTTPException(400, 
                                    "Invalid request - Error in parsing HTTP request"+
                                    WebUtil.line_separator+request);
	}
        doc = request_line.substring(firstSpace+1, secondSpace);
        path = doc;
	// Only the first '?' splits; without one, param_str stays null and path equals doc.
	int firstParam = doc.indexOf("?");
	if (firstParam != -1) {
            param_str = doc.substring(firstParam+1);
            path = doc.substring(0, firstParam);
            WebUtil.parseNameValuePairs(query_params, param_str, "&", "=");
	} 
	// The protocol is everything after the second space up to the CRLF, so extra spaces stay in
	// it.
	protocol = request_line.substring(secondSpace+1, firstCRLF);

        // The block runs from after the request line through the CRLF closing the last header, so
        // every header line, the last included, ends with the "\r\n" separator given to the
        // parser; for the example above it is "Host: x\r\n".
        String headers_str = request.substring(
            firstCRLF+"\r\n".length(), request.indexOf(CRLF2)+"\r\n".length());
	WebUtil.parseNameValuePairs(headers, headers_str, "\r\n", ": ");
	String con_len_str = (String)headers.get("Content-Length");
	if (con_len_str != null) {
	    // A non-numeric value makes Integer.parseInt throw NumberFormatException out of
	    // setRequest.
	    content_len = Integer.parseInt(con_len_str);
	}
    }

    // Get the user id and password (if any) from the Authorization
    // header.
    private void parseAuthorizationHeader() {
        if (userid != null) return;
        Object result = headers.get("Authorization");
        String auth_str;
        // When the header was sent more than once, its last value is used.
        if (result instanceof Vector) {
            Vector vec = (Vector)result;
            auth_str = (String)vec.elementAt(vec.size()-1);
        } else {
            auth_str = (String)result;
        }
        if (auth_str == null) return;
        int space_pos = auth_str.indexOf(" ");
        if (space_pos == -1) return;
        String method = auth_str.substring(0,space_pos);
        // The scheme is compared case-insensitively, and only Basic credentials are decoded.
        if (!method.equalsIgnoreCase("Basic")) return;
        String b64 = WebUtil.decodeBase64(auth_str.substring(space_pos+1));
        int colon_pos = b64.indexOf(":");
        // The decoded text splits at the first colon, so "user:pa:ss" gives userid "user" and
        // password "pa:ss".
        if (colon_pos == -1) return;
        userid = b64.substring(0, colon_pos);
        password = b64.substring(colon_pos+1);
    }
    /**
     * Extract the user's id (if any) from the HTTP
     * Authorization header.
     * @return a String containing the user id if any 
     * otherwise null.
     */
    public String getAuthorizationUserID() {
        parseAuthorizationHeader();
        return userid;
    }

    /**
     * Extract the user's password (if any) from the HTTP
     * Authorization header.
     * @return a String containing the user's password if any 
     * otherwise null.
     */
    public String getAuthorizationPassword() {
        parseAuthorizationHeader();
        return password;
    }

    /**
     * A missing User-Agent makes getHeader return null, and the resulting NullPointerException
     * maps to false. Each check is a substring match, so "MSIE 4.01" satisfies both
     * isInternetExplorer and isIE4x.
     */
    public boolean isInternetExplorer() {
        try {
            return getHeader("User-Agent").indexOf("MSIE") == -1 ? false : true;
        } catch (NullPointerException e) {
            return false;
        }
    }
    public boolean isIE3x() {
        try {
            return getHeader("User-Agent").indexOf("MSIE 3.") == -1 ? false : true;
        } catch (NullPointerException e) {
            return false;
        }
    }
    public boolean isIE4x() {
        try {
            return getHeader("User-Agent").indexOf("MSIE 4.") == -1 ? false : true;
        } catch (NullPointerException e) {
            return false;
        }
    }
    public boolean isNetscape30() {
        try {
            return getHeader("User-Agent").indexOf("Mozilla/3.0") == -1 ? false : true;
        } catch (NullPointerException e) {
            return false;
        }
    }
    public boolean isNetscape40() {
        try {
            return getHeader("User-Agent").indexOf("Mozilla/4.0") == -1 ? false : true;
        } catch (NullPointerException e) {
            return false;
        } 
    }
    public boolean isHotJava() {
        try {
            return getHeader("User-Agent").indexOf("HotJava") == -1 ? false : true;
        } catch (NullPointerException e) {
            return false;
        }
    }
    public boolean isSunOS() {
        try {
            return getHeader("User-Agent").indexOf("SunOS") == -1 ? false : true;
        } catch (NullPointerException e) {
            return false;
        } 
    }

    /**
     * Set category ID parameter
     * and return new catID (if any)
     */
    public String getCategoryID() {
        // Passes the "cat" parameter, possibly null, to the user profile and returns whatever
        // setCategoryID returns; userStatus must be set.
        String catID = getParameter("cat");
        return userStatus.getUserProfile().setCategoryID(catID);
    }

    /**
     * Set hs (Hide Summary) parameter
     * and return new hide summary flag (if any)
     */
    public boolean showSummary() {
        String str = getParameter("hs");
        if (str == null) { // no parameter in request
	    if (userStatus != null) 
		return (userStatus.getUserProfile().getShowSummary());
	    else
		return true; // not logged in always show summary 
	}
        // "0" means show the summary; any other value hides it, for example hs=1 gives false. The
        // choice is stored in the profile when a user is attached.
        boolean showSummary = str.equals("0");
	if (userStatus != null) 
	    userStatus.getUserProfile().setShowSummary(showSummary);
        return showSummary;
    }

    /**
     * Determine the beginning position in the list of search results
     * returned for the query.
     * @return start number to begin returning results from
     * or 0 if there are no previous results or the position is invalid.
     */
    public int getStartNo() {
        try {
            String startno_str = getParameter("st");
	    // Without a user there are no earlier results, so paging starts at 0.
	    if (userStatus==null) return 0;
	    SearchResult lastResults = userStatus.getSearchResult(this, false);
            // No "st" with earlier results continues from their last start number; "st" with
            // earlier results is parsed; without earlier results the answer is 0 whether or not
            // "st" was sent.
            if (startno_str == null && lastResults != null) {
                // Param missing, assume the request is for the next page
                return lastResults.getLastStartNo();
            } else {
                if (lastResults != null) {
                    return Integer.parseInt(startno_str);
		} else {
		    return 0;
		}
            }
        } catch (NumberFormatException e) {
            // A non-numeric "st" is logged with the full request dump and falls back to 0.
            Log.error_log.print("NumberFormatException in request: "+this);
            return 0;
        } 
    }

    public void setStartNo(int startno) {
        // Overwrites any earlier "st" values, so getStartNo then parses this number.
        setParameter("st", String.valueOf(startno));
    }

    public String getReferer() {
        return getHeader("Referer");
    }

    /**
     * Query attributes of the current category merged with the request
     * parameters; cached once a category was found.
     */
    public synchronized Hashtable getQueryAttributesHash() {
        // Only a found category is cached; when getCat returns null, a new empty table is returned
        // and the lookup repeats on the next call.
        if (query_attr_hash != null) return query_attr_hash;
        Category cat = Category.getCat(getCategoryID(), true);
        if (cat == null) {
            return new Hashtable();
        } else {
            query_attr_hash = WebUtil.updateMerge(
		cat.getQueryAttributes(), query_params, false);
            // The save name comes from "sname", else from "qt", else is "".
            String sname = getParameter("sname");
            if (sname == null) {
                sname = getParameter("qt");
                if (sname == null) sname = "";
            }
            // The name is only added to a non-empty merged table, so an empty result has no
            // "sname" key.
            if (query_attr_hash.size() > 0) {
                query_attr_hash.put("sname", sname);
            }
        }
        return query_attr_hash;
    }

    public synchronized String getQueryAttributes() {
        if (query_attr != null) return query_attr;
        // The string form is cached even when the hash it came from was not.
        query_attr = WebUtil.toQueryParamString(getQueryAttributesHash());
        return query_attr;
    }

    public synchronized String getHighlightTerms() {
        if (highlight_terms != null) return highlight_terms;
        // This local table shadows the field and holds the merged category attributes. Values
        // other than those under "sname" and "opt" are joined with "%2C". For example, {a=x, b=y}
        // gives "x%2Cy" in Hashtable enumeration order. A name given more than once holds a Vector,
        // whose values are left out.
        Hashtable query_params = getQueryAttributesHash();
	Enumeration e = query_params.keys();
	StringBuffer buf = new StringBuffer();
	while (e.hasMoreElements()) {
	    String key = (String)e.nextElement();
	    Object value = query_params.get(key);
	    if (!key.equals("sname") && 
	        !key.equals("opt")) {
		// The separator is added before every key that is kept, even one whose value is a Vector,
		// so {a=x, b=[..], c=y} in that order gives "x%2C%2Cy"; a Vector met while the buffer is
		// empty adds nothing.
		if (buf.length() > 0) buf.append("%2C"); // "%2C" means ","
		if (value instanceof String)
		    buf.append(value);
	    }
	}
        highlight_terms = buf.toString();
        return highlight_terms;
    }

    public synchronized String getQuerySaveName() {
        // Returns null when the merged table is empty, since "sname" is only put into a non-empty
        // one.
        return (String)getQueryAttributesHash().get("sname");
    }

    /**
     * Multi-line dump of method, path, parameters, protocol and headers, used when errors are
     * logged; a Vector value prints through Vector.toString.
     */
    public String toString() {
	StringBuffer buf = new StringBuffer();
        buf.append("REQUEST_METHOD: ["+method+"]");
        buf.append(WebUtil.line_separator);
        buf.append("REQUEST_PATH: ["+path+"]");
        buf.append(WebUtil.line_separator);
        buf.append("QUERY PARAMETERS: ");
	Enumeration e = query_params.keys();
	while (e.hasMoreElements()) {
	    Object key = e.nextElement();
            buf.append(WebUtil.line_separator);
	    buf.append("["+key+"] ["+query_params.get(key)+"]");    
	}
        buf.append(WebUtil.line_separator);
        buf.append("REQUEST_PROTOCOL: ["+protocol+"]");
        buf.append(WebUtil.line_separator);
        buf.append("HEADERS: ");
	e = headers.keys();
	while (e.hasMoreElements()) {
	    Object key = e.nextElement(); 
            buf.append(WebUtil.line_separator);
	    buf.append("["+key+"] ["+headers.get(key)+"]");    
	}
	return new String(buf);
    }

}
