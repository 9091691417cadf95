package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.util.Vector;

/**
 * Handler class for the category directory: /CategorySearch lists the root categories,
 * /CategorySearch?f=<folder id> the children of that folder. A category links to
 * /GoCategory, which subscribes the user to it; a folder links to its own list.
 */
public class CategorySearchHandler implements RequestHandler, WebConstants {

    public void service(HTTPRequest req, HTTPResponse res) throws IOException {
	res.setExpires(ALWAYS_EXPIRE);
	// getRootCategories also gives each folder its children.
	Vector ids = Category.getRootCategories();
	Category folder = Category.getCat(req.getUnEscapedParameter("f"), true);
	if (folder != null)
	    ids = folder.getChildren();

	StringBuffer list = new StringBuffer();
	for (int i = 0; i < ids.size(); i++) {
	    Category cat = Category.getCat((String)ids.elementAt(i), false);
	    if (cat == null)
		continue;
	    String href = cat.isFolder() ? "/CategorySearch?f=" : "/GoCategory?id=";
	    list.append("<li><a href=\"" + href + WebUtil.escape(cat.getID()) + "\">"
			+ WebUtil.htmlEscape(cat.getName()) + "</a> "
			+ WebUtil.htmlEscape(cat.getDescription()) + "\r\n");
	}

	String[] names = {"$EXP_PATH", "$EXP_CATEGORIES"};
	String[] values = {HTTPResponse.getCrumbStr(folder), list.toString()};
	res.sendResponseFromTemplate("cat_search_tmpl.htm", names, values,
				     req.getUserStatus().getUserProfile());
    }
}
