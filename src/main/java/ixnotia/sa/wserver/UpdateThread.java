package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.ChannelUpdateThread;
import ixnotia.sa.util.HLPage;
import ixnotia.sa.util.HTMLHighlighter;
import ixnotia.sa.util.Log;

import java.util.Vector;

/**
 * Background work of the server, once a second: updates the remote categories viewed
 * since the last round whose update time has passed, reloads the categories after a
 * download once the server is idle, saves changed profiles and trims the caches.
 */
public class UpdateThread extends Thread {

	/** Set after a category download: the categories are reloaded when the server is idle. */
	public static boolean needToRestart = false;

	private static Vector queue = new Vector();

	public UpdateThread() {
		super("UpdateThread");
		setDaemon(true);
		setPriority(Thread.MIN_PRIORITY);
	}

	/**
	 * Queues a category that was viewed, to be updated if its update time has passed.
	 */
	public static synchronized void addCatToUpdate(String catID) {
		if (!queue.contains(catID))
			queue.addElement(catID);
	}

	private static synchronized Vector takeQueue() {
		Vector v = queue;
		queue = new Vector();
		return v;
	}

	public void run() {
		while (true) {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			try {
				Vector ids = takeQueue();
				for (int i = 0; i < ids.size(); i++) {
					Category cat = Category.getCat((String) ids.elementAt(i), false);
					if (cat != null && !cat.isLocal() && !cat.isUpdating()
							&& cat.getLastUpdateTime() + cat.getFrequency() < System.currentTimeMillis()) {
						Vector v = new Vector();
						v.addElement(cat.getID());
						Log.channel_log.println("Update category from " + cat.getCreator() + " " + v);
						cat.setUpdating(new ChannelUpdateThread(cat.getCreator(), v, true));
					}
				}
				if (needToRestart && System.currentTimeMillis() - WebServer.activeTimestamp > WebContext.idle_time) {
					needToRestart = false;
					Log.channel_log.println("Reloading the categories");
					Category.checkUpdate();
					Category.reset();
					Category.init();
				}
				WebContext.saveUserStatuses();
				HLPage.adjustCacheSize();
				HTMLHighlighter.adjustCacheSize();
			} catch (Exception e) {
				Log.error_log.println("UpdateThread exception " + e.getMessage());
				Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			}
		}
	}
}
