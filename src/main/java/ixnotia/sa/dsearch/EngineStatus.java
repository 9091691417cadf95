package ixnotia.sa.dsearch;

import ixnotia.sa.parser.Item;

import java.util.Hashtable;
import java.util.Vector;

/**
 * What one engine gave for one query: its items by attribute, its status and the number
 * of pages fetched. Status codes: 0 done, 1 error, 3 reading, 4 connecting, 6 no next page.
 */
public class EngineStatus {

	private Hashtable results = new Hashtable();
	private int status = 0;
	private int pageCount = 0;
	private int hitRank = 1000;

	public EngineStatus(String id) {
	}

	public synchronized Hashtable getResults() {
		return results;
	}

	public synchronized void addItem(Item item) {
		Vector v = (Vector) results.get(item.getAttribute());
		if (v == null)
			results.put(item.getAttribute(), v = new Vector());
		v.addElement(item);
	}

	public synchronized int getStatus() {
		return status;
	}

	public synchronized void setStatus(int s) {
		status = s;
	}

	public synchronized void increasePageCount() {
		pageCount++;
	}

	public synchronized int getPageCount() {
		return pageCount;
	}

	/**
	 * A rank lower than every rank given before, so this engine's first hits rank highest.
	 */
	public synchronized int getNewHitRank() {
		return --hitRank;
	}
}
