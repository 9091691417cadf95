/*
 * Holds one search engine's settings and the collections it reported, and keeps a static cache of
 * engines by id that fills from the files in the data folder's sources directory. getSource reads
 * a file at most once and keeps the result, addToSourceList puts an engine built elsewhere into
 * the cache, and reset drops the cache so later lookups read the files again. save and read share
 * a record layout: a long record size, a version string, then tagged fields, each with its own
 * size. updateCollections writes the file only when the de-duplicated list differs from the one
 * held.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.parser.GenericItem;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.RAFSerializable;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A search engine, kept in its own file data/sources/<id> in the tagged format. hostDoc is
 * the URL template and postData the body template of a POST engine; each "$name" in them
 * takes the query field of that name.
 */
public class SearchEngine implements RAFSerializable {

	/**
	 * read parses fields only when the stored version equals this one; a file with any other
	 * version leaves every field at its initial value.
	 */
	public static String VERSION = "1.0";

	public final static int GET = 0;
	public final static int POST = 1;
	public final static int TYPE_GENERAL = 0;
	public final static int TYPE_ULTRASEEK = 1;

	/**
	 * Each field is written under one of these tag strings; renaming one makes files saved earlier
	 * skip that field on reading.
	 */
	private static String ID = "ID";
	private static String NAME = "Name";
	private static String DESCRIPTION = "Description";
	private static String HOME = "Home";
	private static String HOST_DOC = "Host Doc";
	private static String POST_DATA = "Post Data";
	private static String METHOD = "Method";
	private static String TYPE = "Type";
	private static String PARSER = "Parser";
	private static String INPUT_PARSER = "Input Parser";
	private static String COLLECTION = "Collection";

	/**
	 * Cache keyed by engine id; each method that touches it is a static synchronized method.
	 */
	private static Hashtable sources = new Hashtable();

	private String id = "";
	private String name = "";
	private String description = "";
	private String home = "";
	private String hostDoc = "";
	private String postData = "";
	private int method = GET;
	private int type = TYPE_GENERAL;
	private String parser = "";
	private String inputParser = "";
	private Vector collections = new Vector();

	public synchronized static void reset() {
		// Engines already handed out stay usable; only later lookups go back to the files.
		sources = new Hashtable();
	}

	/**
	 * The engine with this id, read from its file the first time; null when there is none.
	 */
	public synchronized static SearchEngine getSource(Object id) {
		if (id == null)
			return null;
		SearchEngine se = (SearchEngine) sources.get(id);
		// The id is turned into a file name by string concatenation, so any object's toString
		// works as the key.
		File f = new File(WebContext.DIR_DATA + File.separator + "sources" + File.separator + id);
		// The file is read only on a cache miss, so a cached engine is returned even after its
		// file changes or is removed.
		if (se == null && f.isFile()) {
			try {
				RandomAccessFile raf = new RandomAccessFile(f, "r");
				se = new SearchEngine();
				se.read(raf);
				raf.close();
				sources.put(id, se);
			} catch (IOException e) {
				Log.error_log.println("Error reading source: " + id);
				// Nothing is cached on a failed read, so the next call tries the file again.
				se = null;
			}
		}
		return se;
	}

	public synchronized static void addToSourceList(SearchEngine e) {
		// An engine with the same id is replaced.
		sources.put(e.getID(), e);
	}

	public static String[] getAllSourceIDs() {
		String[] ids = new File(WebContext.DIR_DATA + File.separator + "sources").list();
		// File.list gives null when the directory is missing or cannot be read; an empty array is
		// returned then.
		return ids == null ? new String[0] : ids;
	}

	/**
	 * Adds the collection to the engine URL; several collections share one request.
	 */
	public static String mergeUltraseekCollection(String url, String coll) {
		return url + (url.indexOf('?') == -1 ? "?" : "&") + "col=" + WebUtil.escape(coll);
	}

	public String getID() {return id;}
	public String getName() {return name;}
	public String getDescription() {return description;}
	public String getHome() {return home;}
	public String getHostDoc() {return hostDoc;}
	public String getPostData() {return postData;}
	public int getMethod() {return method;}
	public int getType() {return type;}
	public String getParser() {return parser;}
	public String getInputParser() {return inputParser;}

	public synchronized Item[] getCollections() {
		// The array is a copy of the list, so replacing the list later does not change what
		// callers hold; the items are the same objects.
		Item[] items = new Item[collections.size()];
		collections.copyInto(items);
		return items;
	}

	/**
	 * Takes the collections the engine reported, and saves the engine when they changed.
	 */
	public void updateCollections(Vector reported) {
		synchronized (this) {
			if (reported == null || reported.size() == 0)
				return;
			// Every page of a search reports the collections again; one item is kept per key.
			Vector unique = new Vector();
			// Duplicates are found with the items' equals; example: reported [A, B, A] keeps [A,
			// B].
			for (int i = 0; i < reported.size(); i++)
				if (!unique.contains(reported.elementAt(i)))
					unique.addElement(reported.elementAt(i));
			// Vector.equals compares element by element in order, so the same items in another
			// order count as a change and are saved.
			if (unique.equals(collections))
				return;
			collections = unique;
		}
		// Called after leaving the block; save takes the lock again itself.
		save();
	}

	/**
	 * Writes the engine to data/sources/<id>.
	 */
	public synchronized void save() {
		try {
			RandomAccessFile raf = new RandomAccessFile(WebContext.DIR_DATA + File.separator + "sources" + File.separator + id, "rw");
			// Truncating first keeps a shorter record from leaving the old file's tail behind.
			raf.setLength(0);
			save(raf);
			raf.close();
		} catch (IOException e) {
			Log.error_log.println("Error saving source: " + id);
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
		}
	}

	public synchronized void save(RandomAccessFile raf) throws IOException {
		long start = raf.getFilePointer();
		// A placeholder for the size, patched once the end is known; the size counts these 8 bytes
		// too, matching read's start + size bound.
		raf.writeLong(start);
		raf.writeUTF(VERSION);
		WebUtil.writeRAF(raf, ID, id);
		WebUtil.writeRAF(raf, NAME, name);
		WebUtil.writeRAF(raf, DESCRIPTION, description);
		WebUtil.writeRAF(raf, HOME, home);
		WebUtil.writeRAF(raf, HOST_DOC, hostDoc);
		WebUtil.writeRAF(raf, POST_DATA, postData);
		WebUtil.writeRAF(raf, METHOD, method);
		WebUtil.writeRAF(raf, TYPE, type);
		WebUtil.writeRAF(raf, PARSER, parser);
		WebUtil.writeRAF(raf, INPUT_PARSER, inputParser);
		// One COLLECTION tag per item; read adds one item per tag in file order, and each item
		// must be RAFSerializable.
		for (int i = 0; i < collections.size(); i++)
			WebUtil.writeRAF(raf, COLLECTION, (RAFSerializable) collections.elementAt(i));
		long end = raf.getFilePointer();
		raf.seek(start);
		raf.writeLong(end - start);
		// Leaves the pointer after the record so another record can follow in the same file.
		raf.seek(end);
	}

	public synchronized void read(RandomAccessFile raf) throws IOException {
		long start = raf.getFilePointer();
		long size = raf.readLong();
		String version = raf.readUTF();
		// Cleared first so reading into an engine that already has collections does not append to
		// them.
		collections = new Vector();
		while (version.equals(VERSION) && raf.getFilePointer() < start + size) {
			String tag = raf.readUTF();
			long tagStart = raf.getFilePointer();
			long tagSize = raf.readLong();
			if (tag.equals(ID)) id = raf.readUTF();
			else if (tag.equals(NAME)) name = raf.readUTF();
			else if (tag.equals(DESCRIPTION)) description = raf.readUTF();
			else if (tag.equals(HOME)) home = raf.readUTF();
			else if (tag.equals(HOST_DOC)) hostDoc = raf.readUTF();
			else if (tag.equals(POST_DATA)) postData = raf.readUTF();
			else if (tag.equals(METHOD)) method = raf.readInt();
			else if (tag.equals(TYPE)) type = raf.readInt();
			else if (tag.equals(PARSER)) parser = raf.readUTF();
			else if (tag.equals(INPUT_PARSER)) inputParser = raf.readUTF();
			else if (tag.equals(COLLECTION)) {
				GenericItem item = new GenericItem();
				item.read(raf);
				collections.addElement(item);
			}
			// Jumps to the end of the tag whatever the branch consumed, so unknown tags are passed
			// over.
			raf.seek(tagStart + tagSize);
		}
		// Ends after the record even when the version did not match and nothing was parsed.
		raf.seek(start + size);
	}
}
