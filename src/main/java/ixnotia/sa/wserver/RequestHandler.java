package ixnotia.sa.wserver;

import java.io.IOException;

/**
 * A class that serves the requests of the paths WebContext.getHandler maps to it.
 */
public interface RequestHandler {
	public void service(HTTPRequest request, HTTPResponse response) throws IOException;
}
