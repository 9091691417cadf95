package ixnotia.sa.dsearch;

import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.UpdateThread;
import ixnotia.sa.wserver.WebContext;
import ixnotia.sa.wserver.WebServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.net.URL;
import java.util.Vector;

/**
 * Class to do updating of a channel or VC that is filtering
 * a number of sources or other VC's.
 */

public class ChannelUpdateThread extends Thread
{

    String creator;
    Vector ids;
    String params = "";
    Vector cats = new Vector();
    String tempFilePath = WebContext.DIR_DATA + File.separator + "import";
    boolean merge = false;

    public ChannelUpdateThread(String creator, Vector ids, boolean merge) {
	super("ChannelUpdateThread");
	this.creator = creator;
	this.ids = ids;
	this.merge = merge;
	setPriority(Thread.MIN_PRIORITY);
	// The thread starts itself, so every field must be set before this call; callers must not
	// start it again.
	start();	// start the thread
    }
	
    public void run() {
	File file = null;
	try {
	    
	    // A creator equal to this server's own "name:port" is never fetched over HTTP; only the
	    // local timestamps and status are refreshed.
	    if (!creator.equals(WebContext.getServerName() + ":" + WebContext.getPort())) { 
		// you don't want to try to do this on
		// your local server
		for (int i = 0; i < ids.size(); i++) {
		    String id = (String)ids.elementAt(i);
		    params += "&id=" + id; 
		    Category cat = Category.getCat(id,true); 
		    if (cat != null) { // have a local category
			cat.setUpdating(this);
			// add the cat timestamp for the query
			params += "&" + id + "=" + cat.getLastModifyTime();
		    }
		    else { // need to create a dummy category since it doesn't exist
			// Registers a TYPE_CONTENT placeholder, not yet loaded, so the id exists locally and is
			// marked as updating while the download runs.
			cat = new Category();
			cat.setID(id);
			cat.setType(Category.TYPE_CONTENT);
			cat.setName(id);
			cat.setCreator(creator);
			cat.setLoaded(false);
			cat.setUpdating(this);
			Category.addCat(cat); // add dummy cat
		    }
		    cats.addElement(cat);
		}
		URL url = new URL("http://" + creator
				  + "/Export?export=1" + params);
		// get a stream from URL
		Log.channel_log.println(Log.LOG_LEVEL_ALL, "ChannelUpdateThread: " + url);
		String fileName = WebUtil.randomFilename(null,"cat",tempFilePath);
		file = new File(tempFilePath + File.separator + fileName);
		try (FilterInputStream in = new BufferedInputStream(url.openStream());
		     FileOutputStream out = new FileOutputStream(file)) {
		    byte[] buf = new byte[1024];
		    int read_size;
		    while ((read_size = in.read(buf)) != -1) {
			out.write(buf,0,read_size);
		    }
		}
		if (merge) {
		    // A file that is applied is deleted; otherwise it is moved into the user log
		    // directory. Without merge, the file stays in the import directory.
		    if (Category.getUpdateFromFile(tempFilePath + File.separator + fileName)) {
			file.delete();  // this file is updated
		    } else {   // file to be updated in user log
			file.renameTo(new File(WebContext.DIR_DATA + 
					       File.separator + WebContext.DIR_USER_LOG +
					       File.separator + fileName));
		    }
		}
		// Set after any successful download, whether or not it was merged.
		UpdateThread.needToRestart = true;
	    } else { // just try to update the timestamp
		for (int i = 0; i < ids.size(); i++) {
		    Category cat = Category.getCat((String)ids.elementAt(i),true);
		    cat.setLastUpdateTime();
		    if (!cat.isLoaded()) {
			cat.setStatus(Category.STATUS_UPDATE_ERROR);
		    }
		    cat.setUpdating(null);	    
		}
		Log.channel_log.println("Ignore getting category from itself " + ids);
	    }
	}
	catch (Exception e) {
	    // Only categories already added to cats are reset. Clearing the updating mark keeps a
	    // failed fetch from leaving them marked as updating.
	    for (int i = 0; i < cats.size(); i++) {
		Category cat = (Category)cats.elementAt(i);
		cat.setLastUpdateTime();
		cat.setStatus(Category.STATUS_UPDATE_ERROR);	    
		cat.setUpdating(null);
	    }
	    Log.channel_log.println("Error getting categories from http://" + creator +
				    "/Export?export=1" + params);
	    Log.channel_log.print(Log.LOG_LEVEL_ALL, e);
	    if (file != null && file.exists()) {
		file.delete();
	    }
	    return;
	}
	finally {
	    // Runs on every path, including the return from the catch block.
	    WebServer.setActiveTimestamp();
	}
    }
    
}
