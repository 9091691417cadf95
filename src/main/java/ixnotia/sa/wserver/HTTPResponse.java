package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.AdHTML;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 
 *  Encapsulates HTTP Response for the requests.
 *  Contains convenient functions to send HTTP response headers and data back to the client
 */
public class HTTPResponse
    implements WebConstants
{
	// Default response
	private String response_line = "HTTP/1.0 200 document follows";
	// Hashtable for HTTP headers
	private Hashtable headers = new Hashtable();
	// Flag to indicate status of whether the headers were sent or not.  If headers were sent, no more headers can be send to the client
	private boolean bHeadersFlushed = false;
	// Output stream to the client
	private OutputStream server_out;
	private PrintStream server_out_ps;
	// Flag that indicates that the datarequest should be restarted
	private boolean restartFlag = false;
	// Flag that indicates if the response line was sent
	private boolean bSentResponseLine = false;
	private String userAgent;
	// HTTPRequest
	private HTTPRequest request;

	public HTTPResponse()
	{
		headers.put("Server", "Express Server");
		headers.put("Content-Type", "text/html");
	}

	public void setUserAgent(String ua)
	{
    	userAgent = ua;
	}

	public String getUserAgent()
	{
   		return userAgent;
	}

	public void setOutputStream(OutputStream out)
	{
		server_out = out;
		server_out_ps = new PrintStream(out);
	}


	/**
	 * Set the header's name and value
	 */
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	/**
	 * Returns true if the data request should be restarted, false otherwise
	 */
	public boolean getRestartFlag()
	{
		return restartFlag;
	}

	/**
	 * Set restart flag for the data request
	 */
	public void setRestartFlag(boolean flag)
	{
		restartFlag = flag;
	}

	/**
	 * Set the cache expiration time in millisecond
	 */
	public void setExpires(long timeout /* in millisecond */)
	{
		headers.put("Expires", WebUtil.toHTTPDateString(System.currentTimeMillis() + timeout));
	}

	/**
	 * Set the reference to the request
	 */
	public void setRequest(HTTPRequest req)
	{
    	request = req;
	}

	/**
	 * Get the reference to the request
	 */
	public HTTPRequest getRequest()
	{
    	return request;
	}

	/**
	 * Send the response line if not sent
	*/
	public void sendResponseLine()
	{
        if(!bSentResponseLine)
        {
		    bSentResponseLine = true;
			server_out_ps.print(response_line);
		}
	}

	public boolean getHeadersFlushed()
	{
		return bHeadersFlushed;
	}

	/**
	 * Set headers flush flag
	 */
	public void setHeadersFlushed(boolean bHF)
	{
	    bHeadersFlushed = bHF;
	}  

	/**
	 * Send HTTP header to the client
	 */
	public void flushHeaders()
	{
		if (bHeadersFlushed) return;
		bHeadersFlushed = true;
		// Always send the response line first, unless already sent
		sendResponseLine();
		server_out_ps.print("\r\n");	// Separate the headers and the response line

		Enumeration keys = headers.keys();
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			// Construct  header line
			server_out_ps.print(key + ": " + headers.get(key) + "\r\n");
		}
		server_out_ps.print("\r\n");	// Header/Data boundary
        server_out_ps.flush();

		if (WebContext.getLogLevel() >= Log.LOG_LEVEL_ALL)
		{
			StringBuffer msg = new StringBuffer();
			msg.append(response_line + WebUtil.line_separator);
			Enumeration keysTrace = headers.keys();
			while (keysTrace.hasMoreElements())
			{
				String key = (String)keysTrace.nextElement();
				msg.append(key + ": " + headers.get(key)
					+ WebUtil.line_separator);
			}
			Log.trace_log.println(Log.LOG_LEVEL_ALL, "RESPONSE:"
				+ WebUtil.line_separator + msg);
		}
	}

	/** 
	 * Set the response line that will be sent to the client
	 */
	public void setResponseLine(String response_line)
	{
		this.response_line = response_line;
	}

	public OutputStream getOutputStream()
	{
		return server_out;
	}

	public PrintStream getPrintStream()
	{
		return server_out_ps;
	}

	/**
	 * Send redirect request back to the client
	 */
	public void sendRedirect(String url)
	{
		// Send response line
		setResponseLine("HTTP/1.0 302 Moved Temporarily");
		// Send location header
		setHeader("Location", url);
		// Flush headers
		flushHeaders();
	}

	/**
	 * Send unauthorized access request
	 */
	public void sendUnauthorizedAccess(String realm)
	{
		// Send response line
		setResponseLine("HTTP/1.0 401 Unthorized Access");
		// Send WWW-Authenticate header
		headers.put("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
		// Flush headers
		flushHeaders();
		server_out_ps.println("<html><head><title>Not Authorized</title></head><body><h1>Not Authorized</h1>You are not authorized to access the given URI<p>Note: user name should not contain characters that are not letters or digits</body></html>");
	}

	/**
	 * Checks if any error had occured in the output stream
	 */
	public boolean checkError()
	{
    	return (server_out_ps.checkError());
	}

	/**
	 * Process and send the specified HTML template file to the client
	 * $EXP -- directive for the HTML server
	 * The following directives are available to the users:
	 *		   $EXP_INCLUDE  -- includes other HTML file into the current page
	 *		   $EXP_NAME  -- category name
	 *		   $EXP_ID -- category ID
	 *		   $EXP_ADVANCED_BUTTON -- removed from the output
	 *		   $EXP_CHANNEL_BANNER
	 *		   $EXP_FILE_INCLUDE -- includes the named file into the current page
	 *		   $EXP_FIRSTNAME -- FirstName
	 *		   $EXP_LASTNAME -- LastName
	 *		   $EXP_EMAIL -- user's e-mail address
	 *		   $EXP_ZIPCODE -- Zip Code
	 *
	 * names & values - variable arrays which holds names and values of substitute
	 */
	public void sendResponseFromTemplate(String f, String[] names, String[] values)
		throws HTTPException
	{
		sendResponseFromTemplateFile(WebContext.ROOT + File.separator + "template" + File.separator + f, names, values, null);
	}

	/**
	 * Same as above but with UserProfile specified
	 */
	public void sendResponseFromTemplate(String f, String[] names, String[] values, UserProfile up)
		throws HTTPException
	{
		sendResponseFromTemplateFile(WebContext.ROOT + File.separator + "template" + File.separator + f, names, values, up);
	}

	/**
	 * Process and send the specified HTML file to the client
	 * $EXP -- directive for the HTML server
	 * The following directives are available to the users:
	 *		   $EXP_INCLUDE  -- includes other HTML file into the current page
	 *		   $EXP_NAME  -- category name
	 *		   $EXP_ID -- category ID
	 *		   $EXP_ADVANCED_BUTTON -- removed from the output
	 *		   $EXP_CHANNEL_BANNER 
	 *		   $EXP_FILE_INCLUDE -- includes the named file into the current page
	 *		   $EXP_FIRSTNAME -- FirstName
	 *		   $EXP_LASTNAME -- LastName
	 *		   $EXP_EMAIL -- user's e-mail address
	 *		   $EXP_ZIPCODE -- Zip Code
	 *
	 * names & values - variables arrays which holds names and values of substitute
	 */
	public void sendResponseFromTemplateFile(String f, String[] names, String[] values, UserProfile up)
		throws HTTPException
	{
		DataInputStream dis = null;
	    try
		{
			// Check arguments
			int length = 0;
			// If any names were specified, values must also be specified
			if (names != null)
			{
				length = names.length;
				if (values == null || length != values.length)
				{
					Log.error_log.println("Processing HMTL template file " + f + " , names.length != values.length");
					throw new HTTPException(500, "Server Error - Processing HMTL template file " + f + " , names.length != values.length");
				}
			}
			// Open input file
			dis = new DataInputStream(new FileInputStream(f));
			flushHeaders();
			// Process file
			String line;
			while ((line = dis.readLine()) != null)
			{
				int p;
				// Replace $PARAM with value first
				for (int i = 0; i < length; i++)
				{
					p = 0;
					while ((p = line.indexOf(names[i], p)) != -1)
					{
						line = line.substring(0, p) + values[i] + line.substring(p + names[i].length());
						p += String.valueOf(values[i]).length();
					}
				}
			   if ((p = line.indexOf("$EXP_INCLUDE")) != -1)
			   {
					server_out_ps.print(line.substring(0, p));
					int p1 = line.indexOf("\"", p);
					int p2;
					if (p1 == -1 || (p2 = line.indexOf("\"", p1 + 1)) == -1)
						p2 = p + "$EXP_INCLUDE".length() - 1;
					else
						sendResponseFromTemplate(line.substring(p1 + 1, p2), names, values, up);
					server_out_ps.print(line.substring(p2 + 1));
				}
				else
				if ((p = line.indexOf("$EXP_FILE_INCLUDE")) != -1)
				{
					server_out_ps.print(line.substring(0, p));
					int p1 = line.indexOf("\"", p);
					int p2 = line.indexOf("\"", p1 + 1);
					if (p1 == -1 || p2 == -1)
						p2 = p + "$EXP_FILE_INCLUDE".length() - 1;
					else	
						sendResponseFromTemplateFile(line.substring(p1 + 1, p2), names, values, up);
					server_out_ps.print(line.substring(p2 + 1));
				}
				else
				if ((p = line.indexOf("$EXP_NAME")) != -1)
				{
					server_out_ps.print(line.substring(0, p));
					if(up != null)
					{
						Category cat;
						if ((cat = Category.getCat(up.getCategoryID(), false)) != null) server_out_ps.print(WebUtil.htmlEscape(cat.getName()));
                    }
					server_out_ps.println(line.substring(p + "$EXP_NAME".length()));
				}
				else
				// Outputs the instructions of the category
				if ((p = line.indexOf("$EXP_INSTRUCTIONS")) != -1) 
				{
					server_out_ps.print(line.substring(0, p));
					if(up != null)
					{
                        Category cat;
                        if((cat = Category.getCat(up.getCategoryID(), false)) != null) server_out_ps.print(cat.getInstructions());
					}
					server_out_ps.println(line.substring(p + "$EXP_INSTRUCTIONS".length()));
				}
				else
				if ((p = line.indexOf("$EXP_DESCRIPTION")) != -1) 
				{
					server_out_ps.print(line.substring(0, p));
					if(up != null)
					{
                        Category cat;
                        if((cat = Category.getCat(up.getCategoryID(), false)) != null) server_out_ps.print(WebUtil.htmlEscape(cat.getDescription()));
					}
					server_out_ps.println(line.substring(p + "$EXP_DESCRIPTION".length()));
				}
				else
				if ((p = line.indexOf("$EXP_EXAMPLE")) != -1) 
				{
					server_out_ps.print(line.substring(0, p));
					String addStr;
					if(up != null)
					{
                        Category cat;
                        if((cat = Category.getCat(up.getCategoryID(), false)) != null)
                        {
                            if ((addStr = cat.getExample()).length() > 0)
                                server_out_ps.print("Example:&nbsp;&nbsp;<b>" + WebUtil.htmlEscape(cat.getExample()) + "</b>");
						}
					}
					server_out_ps.println(line.substring(p + "$EXP_EXAMPLE".length()));
				}
				else
					if ((p = line.indexOf("$EXP_ID")) != -1)
					{
						server_out_ps.print(line.substring(0, p));
						if(up != null) server_out_ps.print(up.getCategoryID());
						server_out_ps.println(line.substring(p + "$EXP_ID".length()));
					}
				else
					if ((p = line.indexOf("$EXP_ADVANCED_BUTTON")) != -1)
					{
						server_out_ps.print(line.substring(0, p));
						server_out_ps.println(line.substring(p + "$EXP_ADVANCED_BUTTON".length()));
					}
				else
					if ((p = line.indexOf("$EXP_CHANNEL_BANNER")) != -1)
					{
						server_out_ps.print(line.substring(0, p));
						Category cat = null;
						// Output banner 
						if (up != null && (cat = Category.getCat(up.getCategoryID(), false)) != null)
						{
        					if (cat.getHTMLImage().length() == 0)
        					{
        						// Print name of the channel
    							server_out_ps.print("<font face=\"Arial, Helvetica\" color=\"#ffffff\" size=\"3\"><b><i>" + WebUtil.htmlEscape(cat.getName()) + "</i></b></font>");
        					}
        					else
							{
								// Print banner image
            					server_out_ps.print("<img src=\"/categories/" + cat.getID() + "/" + cat.getHTMLImage() + "\" width=357 height=23>");
							}
						}
						server_out_ps.println(line.substring(p + "$EXP_CHANNEL_BANNER".length()));
					}
					else
						if ((p = line.indexOf("$EXP_DISTRIBUTOR")) != -1)
						{
							server_out_ps.print(line.substring(0, p));
							if (WebContext.hasDistributorLogo)
								server_out_ps.print("<table bgcolor=\"#ffffff\" cellspacing=0 cellpadding=0 border=0 width=2000><tr><td align=left><a href=\"javascript:switchCat('_distributor');\"><img src=\"/categories/" + WebContext.distributorLogoFilename + "\" border=0></a></td></tr></table>");
							server_out_ps.println(line.substring(p + "$EXP_DISTRIBUTOR".length()));
						}
					else
						if ((p = line.indexOf("$EXP_FIRSTNAME")) != -1)
						{
							server_out_ps.print(line.substring(0, p));
							if(up != null)
							{
                                server_out_ps.print(WebUtil.htmlEscape(up.getFirstName()));
							}
							server_out_ps.println(line.substring(p + "$EXP_FIRSTNAME".length()));
						}
					else
						if ((p = line.indexOf("$EXP_LASTNAME")) != -1)
						{
							server_out_ps.print(line.substring(0, p));
							if(up != null)
							{
                                server_out_ps.print(WebUtil.htmlEscape(up.getLastName()));
							}
							server_out_ps.println(line.substring(p + "$EXP_LASTNAME".length()));
						}
					else
						if ((p = line.indexOf("$EXP_EMAIL")) != -1)
						{
							server_out_ps.print(line.substring(0, p));
							if(up != null)
							{
                                server_out_ps.print(WebUtil.htmlEscape(up.getEmailAddress()));
							}
							server_out_ps.println(line.substring(p + "$EXP_EMAIL".length()));
						}
					else
						if ((p = line.indexOf("$EXP_ZIPCODE")) != -1)
						{
							server_out_ps.print(line.substring(0, p));
							if(up != null)
							{
                                server_out_ps.print(WebUtil.htmlEscape(up.getZipCode()));
							}
							server_out_ps.println(line.substring(p + "$EXP_ZIPCODE".length()));
						}
					else
  						if ((p = line.indexOf("$EXP_HELPURL")) != -1)
						{
							server_out_ps.print(line.substring(0, p));
							// Send help URL
							if (WebContext.helpURL != null) server_out_ps.print(WebUtil.htmlEscape(WebContext.helpURL));
							server_out_ps.println(line.substring(p + "$EXP_HELPURL".length()));
						}
  					else
						if ((p = line.indexOf("$EXP_AD")) != -1)
						{
							server_out_ps.print(line.substring(0, p));
							// Output advertisement
							if (up != null)
								server_out_ps.print(up.getAd());
							else
								server_out_ps.print(AdHTML.getDefaultAd());
							server_out_ps.println(line.substring(p + "$EXP_AD".length()));
						}
// Replace $EXP_HOST_SERVER with "http://localhost:port" or "http://IP:port"
						else
						if ((p = line.indexOf("$EXP_HOST_SERVER")) != -1)
						{
							// Output HOST SERVER name
							String repl = null;
							if (request != null && request.getRemoteAddr().equals("localhost/127.0.0.1"))
							{
                                // return 'http://localhost'
								repl =  "http://localhost:" + WebContext.getPort();
							}
							else
								repl = "http://" + WebContext.getServerRealIP() + ":" + WebContext.getPort();
							// Replace all $EXP_HOST_SERVER tags with APPROPRIATE  http://name(or IP):port
							line = line.substring(0, p) + repl + line.substring(p+"$EXP_HOST_SERVER".length());
							while ((p = line.indexOf("$EXP_HOST_SERVER")) != -1)
								line = line.substring(0, p) + repl + line.substring(p+"$EXP_HOST_SERVER".length());
							// Finally output the line after all substitutions
							server_out_ps.print(line);
						}
// Breadcrumb trail
					else
						if ((p = line.indexOf("$EXP_CRUMB")) != -1)
						{
							server_out_ps.print(line.substring(0, p));
							Category cat = null;
							String crumb_str = "";
							if (up != null)
							{
								cat = Category.getCat(up.getCategoryID(), false);
								crumb_str = getCrumbStr(cat);
							}
							server_out_ps.print(crumb_str);
							server_out_ps.println(line.substring(p + "$EXP_CRUMB".length()));
						}
// Favorites panel
					else
						if ((p = line.indexOf("$EXP_FAVORITES")) != -1)
						{
							server_out_ps.print(line.substring(0, p));
							if (up != null) server_out_ps.print(getFavoritesStr(up, up.getCategoryID()));
							server_out_ps.println(line.substring(p + "$EXP_FAVORITES".length()));
						}
					else
						if ((p = line.indexOf("$EXP_NAV")) != -1)
						{
							server_out_ps.print(line.substring(0, p));
							if (up != null && !up.getHideCatList())
							{
								server_out_ps.print("<td bgcolor=\"#6666cc\" valign=top  width=141>");
								sendResponseFromTemplate("navframe_tmpl.htm", names, values, up);
								server_out_ps.print("</td><td bgcolor=\"#ffffff\" width=15><img src=\"/images/dot_clear.gif\" width=15 height=1></td>");
							}
							server_out_ps.println(line.substring(p + "$EXP_NAV".length()));
						}
 					else
						if ((p = line.indexOf("$EXP_SYSTEM_CONFIG")) != -1)
						{
							server_out_ps.print(line.substring(0, p));
							server_out_ps.println("ExpressVersion: " + WebContext.EXPRESS_VERSION);
							server_out_ps.println("UserAgent: " + WebUtil.htmlEscape(String.valueOf(userAgent)));
							server_out_ps.println("Distributor: " + WebContext.distributor_id);
							server_out_ps.println("OS: " + WebContext.OS);
							server_out_ps.println("JVM: " + WebContext.JVM);
							server_out_ps.println("Location: http://" + WebContext.server_ip + ":" + WebContext.getPort());
							server_out_ps.println("------------ Data configuration ------------");
							sendFile(WebContext.DIR_DATA + File.separator + "admin" + File.separator + "config.txt");
  							server_out_ps.println("------------ Program configuration ------------");
   							sendFile("config" + File.separator + "express.txt");
							if (up != null)
							{
								String categoryID = up.getCategoryID();
								Category cat = Category.getCat(categoryID);
  								server_out_ps.println("------------ User setting ------------");
								server_out_ps.println("CurrentCategory: " + (cat != null ? "[" + WebUtil.htmlEscape(cat.getName()) + "] " : " ") + WebUtil.htmlEscape(String.valueOf(categoryID)));
								server_out_ps.println("Login: " + WebUtil.htmlEscape(String.valueOf(up.getUserId())) + " [" + WebUtil.htmlEscape(up.getFirstName()) + " " + WebUtil.htmlEscape(up.getLastName()) + "]" + " [" + WebUtil.htmlEscape(up.getZipCode()) + "]" + " [" + WebUtil.htmlEscape(up.getEmailAddress()) + "]");
								server_out_ps.println("Setting: TO[" + up.getTimeout() / 1000 + "] " + (up.getMode() == 1 ? "SP" : "RV") + " SS(" + (up.getShowSummary() ? "S " : " ") + up.getNoDocsShowSummary() + ") HS(" + (up.getShowSummary() ? "" : "S ") + up.getNoDocsHideSummary() + ") SC[" + (up.getShowScore() ? "S" : "H") + "]" + " PRE[" + (up.getPrefetchGraphics() ? "E" : "D") + "] LA[" + up.getLookAhead() + "] HL[" + (up.getBold() ? "B" : "") + (up.getRaiseFont() ? "R" : "") + (up.getBlink() ? "K" : "") + (up.getChangeColor() ? "C" : "") + " " + WebUtil.toHexColorString(up.getColor()) + "]");
							}
							server_out_ps.println(line.substring(p + "$EXP_SYSTEM_CONFIG".length()));
						}
  						else
						if ((p = line.indexOf("$EXP_INFO_CAT")) != -1)
						{
							server_out_ps.print(line.substring(0, p));
							Vector catIDs = Category.getCategories(true);
							Category cat = null;
							int totalCat = 0;
							int totalF = 0, totalC = 0, totalD = 0, totalL = 0;
 							server_out_ps.println("------------ Loaded categories ------------");
							for (int i = 0; i < catIDs.size(); i++)
							{
								cat = Category.getCat((String)catIDs.elementAt(i));
								if (cat != null && cat.isLoaded())
									{
										totalCat++;
										// Output category status
										if (cat.isLocal())
											server_out_ps.print("L");
										else
											server_out_ps.print("R");
										// Output category type
										int type = cat.getType();
										if (type == Category.TYPE_DS)
										{
											server_out_ps.print("D");
											totalD++;
										}
										else if (type == Category.TYPE_SEARCH_LINK)
										{
											server_out_ps.print("L");
											totalL++;
										}
										else if (type == Category.TYPE_CONTENT)
										{
											server_out_ps.print("C");
											totalC++;
										}
										else if (type == Category.TYPE_FOLDER)
										{
											server_out_ps.print("F");
											totalF++;
										}
										else
										{
											server_out_ps.print("O");
										}
										// Output accessibility type
										if (cat.isPrivate())
											server_out_ps.print("V");
										else
											server_out_ps.print("U");
										// Output last modify time of the category
										server_out_ps.print(" M[" + new Date(cat.getLastModifyTime()) + "] ");
										// Output last update time of the category
										if (!cat.isLocal())
											server_out_ps.print("U[" + new Date(cat.getLastUpdateTime()) + "] ");
										if (up != null && up.isSubscribed(cat.getID()))
											server_out_ps.print("S");
										else
											server_out_ps.print(" ");
										// Output category name
										server_out_ps.print("[" + WebUtil.htmlEscape(cat.getName()) + "] ");
										// Output category id 
										server_out_ps.print(cat.getID() + " ");
										// Output category owner
										server_out_ps.println(WebUtil.htmlEscape(String.valueOf(cat.getCreator())));
									}
							}
 							server_out_ps.println("------------ Category total: " + totalCat + " F(" + totalF + ") C(" + totalC + ") D(" + totalD + ") L(" + totalL + ") ------------");
							server_out_ps.println(line.substring(p + "$EXP_INFO_CAT".length()));
						}
					else
						// Output original line
						server_out_ps.println(line);
			}
			// Make sure the data has been sent
			server_out_ps.flush();
	    }
	    catch (FileNotFoundException e)
		{
			Log.error_log.println("HTTPResponse::sendResponseFromTemplateFile exception " + e.getMessage());
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			// Return 404 error
			throw new HTTPException(404, "File Not Found - Couldn't open file " + f);
		}
		catch (IOException e)
		{
			Log.error_log.println("HTTPResponse::sendResponseFromTemplateFile exception " + e.getMessage());
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			// Return 404 error
			throw new HTTPException(404, "File I/O Error:" + f);
		}
		finally
		{
			try
			{
				if (dis != null)
                	dis.close();
			}
			catch (Exception e)
			{
			   // Do nothing
			}
		}
	}

	/**
	 * Sends the given file to the output stream
	 */
   	public void sendFile(String fileName)
		throws HTTPException
	{
		FilterInputStream in = null;
		// Send the file
	    try
		{
 			// Set the content-type
			setHeader("Content-Type", WebContext.guessContentType(fileName));
			// Flush headers
			flushHeaders();
			// Copy file
			in = new BufferedInputStream(new FileInputStream(fileName));
			byte[] buffer = new byte[1024];
			int nread;
            // Read and write data from the input to our output stream
            while ((nread = in.read(buffer)) != -1)
            {
                server_out.write(buffer, 0, nread);
            }
			// Make sure the data has been sent
			server_out.flush();
		}
		catch (FileNotFoundException e)
		{
			Log.error_log.println("HTTPResponse::sendFile exception " + e.getMessage());
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			// Return 404 error
			throw new HTTPException(404, "File Not Found - Couldn't open file " + fileName);
		}
		catch (IOException e)
		{
			Log.error_log.println("HTTPResponse::sendFile exception " + e.getMessage());
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			// Return 404 error
			throw new HTTPException(404, "File I/O Error:" + fileName);
		}
		finally
		{
			try
			{
				if (in != null) in.close();
			}
			catch (Exception e)
			{
				// Do nothing
			}
		}
	}

	/** 
	 * Returns HTML string for the breadcrumb trail for the current category
	 **/
	public static String getCrumbStr(Category cat)
	{
		if (cat == null)
		{
			return "<a href=\"http://www.portal.example/?svx=express_logo\" target=\"_top\"><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">GO</font></a> &gt; <a href=\"/CategorySearch?\"><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">Express Search</font></a> &gt; ";
		}
		StringBuffer tmpSB = new StringBuffer();
		Category tmpCat = Category.getCat(cat.getParent(), false);
		while (tmpCat != null)
		{
			tmpSB.insert(0, " <a href=\"/CategorySearch?f=" + tmpCat.getID() + "\"><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">" + WebUtil.htmlEscape(tmpCat.getName()) + "</font></a> &gt;");
			tmpCat = Category.getCat(tmpCat.getParent(), false);
		}
		return "<a href=\"http://www.portal.example/?svx=express_logo\" target=\"_top\"><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">GO</font></a> &gt; <a href=\"/CategorySearch?\"><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">Express Search</font></a> &gt; " + tmpSB.toString() + "<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\"> " + WebUtil.htmlEscape(cat.getName()) + "</font>";
	}

	/**
 	 * Returns HTML string containing links to favorite categories of this user
	 **/
	public static String getFavoritesStr(UserProfile up, String curCatID)
	{
		// Put the portion of the HTML text for the Favorites panel here
		boolean bSelected = false;
		StringBuffer retHTML = new StringBuffer();
		Vector favorites = (Vector)up.getCategoryList().clone();
		Category cat;

		// Add current category to the top of the vector if it's not already there
		if (!favorites.contains(curCatID))
			favorites.insertElementAt(curCatID, 0);

 		// Remove guide category from the favorites if it is there
		if (favorites.contains("_guide"))
		{
			// Remove guide from the vector and also remove it from user's settings
			favorites.removeElement("_guide");
			up.unSubscribeCategory("_guide");
		}

		// Remove Web category if exists
		favorites.removeElement("Web");

		// Always put the web category at the top
		cat = Category.getCat("Web", true);
		// Draw Web entry with the proper leading dot image
		retHTML.append("<tr><td width=10><img src=\"/images/dot_clear.gif\" width=10 height=1></td>");
		if (cat.getID().equals(curCatID))
		{
			// Draw Web entry with background color (since Web is the current category)
			retHTML.append("<td  width=\"99%\" bgcolor = \"#ffffff\">");

			retHTML.append("<a class=\"BLACK\" style=\"color: #6666cc\" href=\"/Category?cat=" + cat.getID() + "\"" + "><font  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><b>" + WebUtil.htmlEscape(cat.getName()) + "</b></font></a></td>");
			bSelected = true;	// This flag will be set because 'More..' won't have background color
		}
		else
		{
            retHTML.append("<td width=\"99%\" >");
			retHTML.append("<a class=\"WHITE\" style=\"color: white\" href=\"/Category?cat=" + cat.getID() + "\"" + "><font color=\"#ffffff\"  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">" + WebUtil.htmlEscape(cat.getName()) + "</font></a></td>");
        }
		retHTML.append("</tr>\r\n");
		// Insert a little spacer
		retHTML.append("<tr><td colspan=2 height=5><spacer type=block height=5></td></tr>");

		for (int i = 0; i < favorites.size(); i++)
		{
			String catID = (String)favorites.elementAt(i);
			cat = Category.getCat(catID, false);
			if (cat != null && !cat.isFolder())
			{
				// Indent all elements besides current
				retHTML.append("<tr><td width=10><img src=\"/images/dot_clear.gif\" width=10 height=1></td>");
				if (cat.getID().equals(curCatID))
				{
					retHTML.append("<td width=\"99%\" bgcolor = \"#ffffff\">");
					retHTML.append("<a class=\"BLACK\" style=\"color: #6666cc\" href=\"/Category?cat=" + cat.getID() + "\"" + "><font  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><b>" + WebUtil.htmlEscape(cat.getName()) + "</b></font></a></td>");
					bSelected = true;	// This flag will be set because 'More..' won't have background color
				}
				else
				{
                	retHTML.append("<td width=\"99%\" >");
					retHTML.append("<a class=\"WHITE\" style=\"color: white\" href=\"/Category?cat=" + cat.getID() + "\"" + "><font color=\"#ffffff\"  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">" + WebUtil.htmlEscape(cat.getName()) + "</font></a></td>");
                }
				retHTML.append("</tr>\r\n");
			}
		}
		// Insert a little spacer
		retHTML.append("<tr><td colspan=2 height=10><spacer type=block height=10></td></tr>");

		// Draw 'More..' entry with the proper leading dot image
		retHTML.append("<tr><td width=10><img src=\"/images/dot_clear.gif\" width=10 height=1></td>");
		if (!bSelected)
		{
			retHTML.append("<td  width=\"99%\" bgcolor = \"#ffffff\" align=right>");
			retHTML.append("<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><a class=\"BLACK\" style=\"color: #6666cc\" href=\"/CategorySearch\"><b>More...</a></b>&nbsp;&nbsp;&nbsp;</font></td>");
		}
		else
		{
	        retHTML.append("<td width=\"99%\" align=right>");
			retHTML.append("<font color=\"#ffffff\"  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><a class=\"WHITE\" style=\"color: white\" href=\"/CategorySearch\">More...</a>&nbsp;&nbsp;&nbsp;</font></td>");
		}
		retHTML.append("</tr>\r\n");
		// Insert a little spacer
		retHTML.append("<tr><td colspan=2 height=2><spacer type=block width=2></td></tr>\r\n");

		return retHTML.toString();
	}
}
