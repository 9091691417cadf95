package ixnotia.sa.parser;

import java.net.URL;

/**
 * GenericParser parses the result returned by the source servers and
 * summarize the results. GenericParser is a base parser and is
 * derived by the different classes according to their source.
 * 
 */

public class GenericParser implements ResultParser {

  // source server URL
  private URL url;  
  
  // source id of the result parser
  private String src_id="";
  
  // end of file flag
  private boolean end=false;
  
  /**
   * No-argument constructor.
   */
  protected GenericParser() { };
    
  /**
   * Gets the source ID of the parser
   */
  public String getSourceID() {
      return src_id;
  }
    
  /**
   * Sets the source ID of the parser
   */
  public void setSourceID(String sid) {
      this.src_id = sid;
  }

  /**
   * Returns the host portion of the URL.
   */ 
  public String getHostPort() {
    if (url == null) return null;
    String host=url.getHost();
    int port=url.getPort();
    if (port == -1) return host;
    return host+":"+port;
  }
    
  /**
   * Gets the source server URL.
   */
  public URL getDocURL() {
      return url;
  }
    
  /**
   * Sets the source server URL.
   */
  public void setDocURL(URL url) {
      this.url = url;
  }
    
  /**
   * Gets whether this parser should end further reads from input streams. 
   */
  public boolean endOfParsing() {
      return end;
   }  
  
  /**
   * Parses a string of results from a source; needs to be overriden
   * by the different parsers.
   */
  public Item[] parse(String content) throws ParseException {
      return null;
  }
  
  /**
   * Sets that it is end of reading the stream. 
   */
  public void setEndOfParsing()  {
      end=true;
  }  
 
}
