package ixnotia.sa.dsearch;

import ixnotia.sa.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * class describes important information about a category
 * for an individual user.
 *
 */
public class DSProfile extends GenericProfile {
    public static String VERSION = "1.0"; // version of the class
    
    /**
     * make a copy of a profile
     */
    public synchronized Object clone() {
	DSProfile profile = new DSProfile();
	copy(profile,this);
	return profile;
    }  	

    /**
     * read the profile from a file
     */
    public synchronized void read(RandomAccessFile in) throws IOException {
	// Layout after the base fields: a long size counted from the start of this long, then the
	// version, then tagged entries.
	super.read(in);
	long start_pos = in.getFilePointer();
	long size = in.readLong();
	String version = in.readUTF();
	if (!version.equals(VERSION)) // means this profile was saved by
	    in.seek(start_pos + size); // another version, skip it
	else {
	    long end_pos = start_pos + size;
	    long curr_pos = in.getFilePointer();
	    while (curr_pos < end_pos) {
		String tag = in.readUTF();
		long pos = in.getFilePointer();
		long tag_size = in.readLong();
		Log.trace_log.println(Log.LOG_LEVEL_ALL, "Ignore tag: " + tag + " size: " + tag_size);
		// Each tag's size is counted from its own size field, so this seeks past the entire entry.
		in.seek(pos + tag_size);
		curr_pos = in.getFilePointer();
	    }
	}
    }
	
    /**
     * write out the profile to a file
     */
    public synchronized void save(RandomAccessFile out) throws IOException {
	super.save(out);
	long start_pos = out.getFilePointer();
	// Placeholder, patched below. With version "1.0" the block is 8 + 5 = 13 bytes.
	out.writeLong(start_pos);  // this will be replaced by the size
	out.writeUTF(VERSION); // write out the version of save
	long end_pos = out.getFilePointer();
	out.seek(start_pos);
	out.writeLong(end_pos - start_pos);
	out.seek(end_pos);
    }
  
    /**
     * to be used for display
     */
    public synchronized String toString() {
	return "DSProfile CATID: " + cat_id; 
    }
    
}
