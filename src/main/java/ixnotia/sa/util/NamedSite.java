/*
 * Holds one named link and stores it as a self-sized block. The block is a long giving its length
 * counted from that long, the version string, then one tagged field per member written by
 * WebUtil.writeRAF. read walks the tags and skips any it does not know. It skips the whole block
 * when the version differs.
 */
package ixnotia.sa.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A link kept in a category or user profile: a name, its URL and a description.
 */
public class NamedSite implements RAFSerializable {

	public static String VERSION = "1.0";
	private static String NAME = "Name";
	private static String URL = "URL";
	private static String DESCRIPTION = "Description";

	public String name = "";
	public String url = "";
	public String description = "";

	public NamedSite() {
	}

	public NamedSite(String name, String url, String description) {
		this.name = name;
		this.url = url;
		this.description = description == null ? "" : description;
	}

	public void read(RandomAccessFile raf) throws IOException {
		long start = raf.getFilePointer();
		long size = raf.readLong();
		String version = raf.readUTF();
		if (version.equals(VERSION)) {
			while (raf.getFilePointer() < start + size) {
				String tag = raf.readUTF();
				long tagStart = raf.getFilePointer();
				long tagSize = raf.readLong();
				if (tag.equals(NAME))
					name = raf.readUTF();
				else if (tag.equals(URL))
					url = raf.readUTF();
				else if (tag.equals(DESCRIPTION))
					description = raf.readUTF();
				raf.seek(tagStart + tagSize);
			}
		}
		raf.seek(start + size);
	}

	public void save(RandomAccessFile raf) throws IOException {
		long start = raf.getFilePointer();
		// The start offset only reserves the eight bytes; the real length is patched in here once
		// all fields are written.
		raf.writeLong(start);
		raf.writeUTF(VERSION);
		WebUtil.writeRAF(raf, NAME, name);
		WebUtil.writeRAF(raf, URL, url);
		WebUtil.writeRAF(raf, DESCRIPTION, description);
		long end = raf.getFilePointer();
		raf.seek(start);
		raf.writeLong(end - start);
		raf.seek(end);
	}
}
