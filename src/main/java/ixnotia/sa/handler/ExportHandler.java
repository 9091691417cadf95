package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handler class for Export requests of the servers that took categories from this one:
 * /Export?export=1&id=A&id=B&A=<last modified of A> answers with the file Category.export
 * writes for those categories.
 */
public class ExportHandler implements RequestHandler, WebConstants {

    public void service(HTTPRequest req, HTTPResponse res) throws IOException {
	Vector ids = req.getUnEscapedParameterVector("id");
	if (ids == null)
	    ids = new Vector();
	// The last modify time the caller holds for a category is sent under its id.
	Hashtable lastModified = new Hashtable();
	for (int i = 0; i < ids.size(); i++) {
	    String modified = req.getParameter((String)ids.elementAt(i));
	    if (modified != null)
		lastModified.put(ids.elementAt(i), modified);
	}
	String dir = WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_LOG;
	String filename = dir + File.separator + WebUtil.randomFilename("export", "bin", dir);
	Category.export(filename, ids, lastModified);
	if (!new File(filename).exists())
	    throw new HTTPException("Export of " + ids + " failed");
	try {
	    res.setExpires(ALWAYS_EXPIRE);
	    res.sendFile(filename);
	} finally {
	    new File(filename).delete();
	}
    }
}
