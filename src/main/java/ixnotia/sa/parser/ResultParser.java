package ixnotia.sa.parser;

import java.net.URL;

/**
 * ResultParser parses the result returned by the source servers and
 * summarize the results. The summary returned is to be shown back to
 * the client.
 * 
 */

public interface ResultParser {
    /**
     * Gets the source ID of the parser
     */   
    public String getSourceID();
    
    /**
     * Sets the source ID of the parser
     */   
    public void setSourceID(String sid);
    
    /**
     * Gets the source server URL (without the query parameters).
     */
    public URL getDocURL();
    
    /**
     * Sets the source server URL.
     */
    public void setDocURL(URL url);
    
    /**
     * Returns the host:port portion of the URL.  The port is given only
     * if it is specified in the <code>URL</code>. 
     * 
     * @return
     *       <code>String</code> containing the host and the port.
     */    
    public String getHostPort();
    
    /**
     * Gets whether this parser should end further reads from an 
     * input stream carrying data from the source. 
     */
    public boolean endOfParsing();
    
    /**
     * Sets that it is end of reading the stream. 
     */    
    public void setEndOfParsing();    
    
    /**
     * Parses a stream.
     * 
     * @return the summary of the results
     * 
     * @throws ParseException
     */
    public Item[] parse(String instream) throws ParseException;
}
