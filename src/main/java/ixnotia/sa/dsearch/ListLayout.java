package ixnotia.sa.dsearch;

import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;

/**
 * Defines methods used by List layout
 * <br>
 */
public interface ListLayout {
   /**
    * Implementations write the whole result page to response and report failures as HTTPException.
    */
   public abstract void writeResultPage(HTTPRequest request, HTTPResponse response) throws HTTPException;
   
}
