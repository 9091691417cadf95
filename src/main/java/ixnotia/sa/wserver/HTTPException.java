package ixnotia.sa.wserver;

import java.io.IOException;

/**
 * An HTTP error. The message begins with the status code, so "HTTP/1.0 " + getMessage()
 * is the response line.
 */
public class HTTPException extends IOException {

	public HTTPException(String message) {
		this(500, message);
	}

	public HTTPException(int status, String message) {
		super(status + " " + message);
	}
}
