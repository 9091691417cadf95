package ixnotia.sa.util;

import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file of a category (template, image, parser class) carried in an export file:
 * its path relative to the data folder, with separator between the parts, and its bytes.
 * read writes the file into this server's data folder, and nowhere outside it.
 */
public class ChannelFile implements RAFSerializable {

	public static final String separator = "/";
	public static String VERSION = "1.0";
	private static String NAME = "Name";
	private static String DATA = "Data";

	private String name = "";

	public ChannelFile() {
	}

	public ChannelFile(String name) {
		this.name = name;
	}

	private String getLocalPath() {
		return WebContext.DIR_DATA + File.separator + name.replace(separator.charAt(0), File.separatorChar);
	}

	public boolean equals(Object o) {
		return (o instanceof ChannelFile) && ((ChannelFile) o).name.equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public void save(RandomAccessFile raf) throws IOException {
		File f = new File(getLocalPath());
		byte[] data = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		int n = 0, r;
		while (n < data.length && (r = in.read(data, n, data.length - n)) != -1)
			n += r;
		in.close();

		long start = raf.getFilePointer();
		raf.writeLong(start);
		raf.writeUTF(VERSION);
		WebUtil.writeRAF(raf, NAME, name);
		raf.writeUTF(DATA);
		long dataStart = raf.getFilePointer();
		raf.writeLong(0);
		raf.writeInt(n);
		raf.write(data, 0, n);
		long end = raf.getFilePointer();
		raf.seek(dataStart);
		raf.writeLong(end - dataStart);
		raf.seek(start);
		raf.writeLong(end - start);
		raf.seek(end);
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
				if (tag.equals(NAME)) {
					name = raf.readUTF();
				} else if (tag.equals(DATA)) {
					byte[] data = new byte[raf.readInt()];
					raf.readFully(data);
					File f = new File(getLocalPath());
					// a file named outside the data folder is not written
					if (f.getCanonicalPath().startsWith(new File(WebContext.DIR_DATA).getCanonicalPath() + File.separator)) {
						f.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(f);
						out.write(data);
						out.close();
					}
				}
				raf.seek(tagStart + tagSize);
			}
		}
		raf.seek(start + size);
	}
}
