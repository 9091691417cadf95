package ixnotia.sa.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A table that keeps its keys in order: the order they were added, or the position given
 * to addAt. Used as an ordered set and as a cache whose oldest entries adjustSize drops.
 */
public class HashQueue implements Cloneable {

	public static final int MAX_CACHE_SIZE = 500;

	private Hashtable table = new Hashtable();
	private Vector order = new Vector();

	/**
	 * Appends the key; a key already held keeps its place and takes the new value.
	 */
	public synchronized void add(Object key, Object value) {
		if (!table.containsKey(key))
			order.addElement(key);
		table.put(key, value);
	}

	/**
	 * Puts the key at the given position, or at the end when index is past it.
	 */
	public synchronized void addAt(Object key, Object value, int index) {
		order.removeElement(key);
		if (index > order.size())
			index = order.size();
		order.insertElementAt(key, index);
		table.put(key, value);
	}

	/**
	 * Puts the key at the end as the newest entry, moving it there if it is held already.
	 */
	public synchronized void put(Object key, Object value) {
		order.removeElement(key);
		order.addElement(key);
		table.put(key, value);
	}

	public synchronized Object get(Object key) {
		return key == null ? null : table.get(key);
	}

	public synchronized boolean remove(Object key) {
		if (key == null || table.remove(key) == null)
			return false;
		order.removeElement(key);
		return true;
	}

	public synchronized boolean contains(Object key) {
		return key != null && table.containsKey(key);
	}

	/**
	 * A copy of the keys, in order.
	 */
	public synchronized Vector keys() {
		return (Vector) order.clone();
	}

	public synchronized int size() {
		return order.size();
	}

	/**
	 * Drops the oldest entries until at most MAX_CACHE_SIZE are left.
	 */
	public synchronized void adjustSize() {
		while (order.size() > MAX_CACHE_SIZE) {
			table.remove(order.elementAt(0));
			order.removeElementAt(0);
		}
	}

	public synchronized Object clone() {
		HashQueue q = new HashQueue();
		q.table = (Hashtable) table.clone();
		q.order = (Vector) order.clone();
		return q;
	}
}
