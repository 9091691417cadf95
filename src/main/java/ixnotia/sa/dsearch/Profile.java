package ixnotia.sa.dsearch;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * User profile for a specific layout
 * Each layout implements this interface
 * <br>
 */
public interface Profile {
   /**
    * read must consume exactly the bytes save wrote, leaving the pointer where the next block
    * starts.
    */
   public abstract void read(RandomAccessFile raf) throws IOException;
   public abstract void save(RandomAccessFile raf) throws IOException;
   public abstract Object clone();
    
   public abstract void setUserProfile(UserProfile profile);
   public abstract UserProfile getUserProfile();
   public abstract String getCatID();
   public abstract void setCatID(String id);
}
