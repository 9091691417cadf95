package ixnotia.sa.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An object that writes itself into a tagged RandomAccessFile block and reads it back.
 * read must consume exactly the bytes save wrote.
 */
public interface RAFSerializable {
	public void read(RandomAccessFile raf) throws IOException;
	public void save(RandomAccessFile raf) throws IOException;
}
