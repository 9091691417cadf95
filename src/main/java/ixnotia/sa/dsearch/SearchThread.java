/*
 * Fetches one page of results from one search engine on its own thread and passes the parsed items
 * to both the engine's EngineStatus and the shared SearchResult. The thread is named after the
 * engine ID, which SearchResult uses to find the engine and its status again. run() clears the
 * engine's next-page list, opens the URL, posting data for POST engines, and feeds each line to
 * the engine's result parser. Whatever the outcome, it reports back through notifyThreadFinish, so
 * the coordinator can queue the engine or request its next page.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.parser.Item;
import ixnotia.sa.parser.ResultParser;
import ixnotia.sa.util.Log;
import ixnotia.sa.wserver.WebServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

class SearchThread extends Thread {

	private SearchResult sr;
	private String urlStr;
	private EngineStatus engineStatus;
	private String parserName;
	private SearchEngine engine;
	private DSProfile profile;
	private UserProfile userProfile;
	private String postData;

	SearchThread(SearchEngine engine, String url, String postData, SearchResult sr) {
		this.sr = sr;
		urlStr = url;
		this.engine = engine;
		this.postData = postData;
		String seID = engine.getID();
		setName(seID);
		parserName = engine.getParser();
	
		// With no parser configured, the Ultraseek parser class is loaded by name.
		if (parserName.length() == 0) 
			parserName = "ixnotia.sa.parser.UltraseekParser";
		// The status must already be registered under this ID before the thread is built.
		engineStatus = sr.getEngineStatus(seID);
		profile = sr.getProfile();
		userProfile = sr.getUserProfile();
	}

	public void run() {
		Log.trace_log.println("Start SearchThread "+engine.getName()+" ["+urlStr+"]");

		Item item;
		Hashtable results = engineStatus.getResults();
		Vector next_pages = (Vector) results.get("Next Page");
		if (next_pages != null) {
			// Cleared so that only this page's next-page link can be found by getNextPage
			// afterwards.
			next_pages.removeAllElements();
		}
		DataInputStream dis = null;
		int k = 0, size;
		Item[] items;
		try {
			ResultParser rParser = (ResultParser) Class.forName(parserName).newInstance();
			URL url = new URL(urlStr);

			engineStatus.setStatus(4);
			URLConnection uconn = url.openConnection ();
			if (engine.getMethod() == SearchEngine.POST && postData != null) {
				uconn.setDoOutput(true);
				PrintStream ps = new PrintStream(uconn.getOutputStream());
				ps.print(postData);
				ps.close();
			}
			dis = new DataInputStream(new BufferedInputStream (uconn.getInputStream ()));
			rParser.setSourceID(engine.getID());
			rParser.setDocURL(new URL(uconn.getURL().toString()));
			String line;
			engineStatus.setStatus(3);
			while ((line = dis.readLine()) != null) {
			    items = rParser.parse(line);

				if (items != null ) {
					for (k = 0, size = items.length; k < size; k++) {
						item = items[k];

						if ("hit".equals(item.getAttribute())) {
							item.highlight(sr.getQuerySaveName(), userProfile);
							// When engines are mixed, hits get ranks from the engine status.
							// SearchResult gets a clone, so its merging and reordering leave the
							// engine's own copy untouched.
							if (!sr.isAllUltraseek())
								item.setRank(engineStatus.getNewHitRank());
						}	
						engineStatus.addItem(item);
					    sr.addItem( (Item) item.clone());
					}
					// Reading stops as soon as the parser reports it needs no more input.
					if (rParser.endOfParsing()) {
						break;
					}
				}
			}
			engineStatus.setStatus(0);
		} catch (Exception e) {
			Log.error_log.println(getName() + " " + e.getMessage());
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			// Status 1 makes notifyThreadFinish put the engine in the error queue.
			engineStatus.setStatus(1);
		
		} catch (ThreadDeath td) {
			Log.error_log.println(getName() + " ThreadDeath " + td.getMessage());
			engineStatus.setStatus(1);
			// Rethrown after marking the error so the stopped thread still ends; the finally block
			// reports it first.
			throw td;
		} finally {
			try { if(dis!=null) dis.close(); } catch(IOException e) {}
			// The engine's collections are updated only after a successful fetch.
			if (engineStatus.getStatus() == 0)
				engine.updateCollections((Vector) results.get("collection"));
			Log.trace_log.println(Log.LOG_LEVEL_ALL, "End SearchThread: " +engine.getName());
			sr.notifyThreadFinish(this);
			WebServer.setActiveTimestamp();
		}
	}
	
}
