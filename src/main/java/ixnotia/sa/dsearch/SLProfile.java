package ixnotia.sa.dsearch;

import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

/* Each user has a profile for Source Selection layout
 * extends GenericProfile and add extra data
 */
public class SLProfile extends GenericProfile {
   /**
    * This is checked against this class's own block only. It hides GenericProfile.VERSION.
    */
   public static String VERSION = "1.0";
   private String prefered_source_id = ""; // preferred source ID for future query

   private static String PREFERED_SOURCE = "PreferredSource";
   
   public synchronized Object clone()
   {
      SLProfile tmp = new SLProfile();
      GenericProfile.copy(tmp, this);

      tmp.prefered_source_id = prefered_source_id;

      return tmp;
   }

   public synchronized String getPreferredSource()
   {
      return prefered_source_id;
   }
   
   public synchronized void setPreferredSource(String selection)
   {
      prefered_source_id = selection;
      setModified();
   }
   
   public synchronized void read(RandomAccessFile raf) throws IOException 
   {
      // The generic block comes first, so this block starts where super.read left the pointer.
      super.read(raf); // read generic part
      long startPos = raf.getFilePointer();
      long blockSize = raf.readLong(); // block size need to be read even if incoming version mismatches. This allow us to skip over the rest of this block.

      String version = raf.readUTF();
      if (!version.equals(VERSION)) {
         // A mismatch skips only this block. The generic fields read above are kept.
         raf.seek(startPos + blockSize);
         return;
      }
      long pos = raf.getFilePointer();
      while(pos < startPos + blockSize) {
         String tag = raf.readUTF();
         long tagStartPos = raf.getFilePointer();
         long tagSize = raf.readLong();
         
         if (tag.equals(PREFERED_SOURCE))
            prefered_source_id = raf.readUTF();
         else {// unknow tags, just consume it
            Log.trace_log.println(Log.LOG_LEVEL_ALL, "Ignore tag: " + tag + " size: " + tagSize);
            raf.seek(tagStartPos + tagSize);
         }
         pos = raf.getFilePointer();
      }
   }
   
   public synchronized void save(RandomAccessFile raf) throws IOException
   {
      // This block is written after the generic block, in the order read expects.
      super.save(raf); // write generic part
      long startPos = raf.getFilePointer();
      raf.writeLong(startPos); // will be filled the blocksize after data is written
      // write version
      raf.writeUTF(VERSION);

      // write data
      // selected preferred source
      WebUtil.writeRAF(raf, PREFERED_SOURCE, prefered_source_id);
      
      long endPos = raf.getFilePointer();
      raf.seek(startPos);
      raf.writeLong(endPos - startPos); // blocksize
      raf.seek(endPos);
   }

   public synchronized String toString()
   {
      return "SLProfile CATID: " + cat_id;
   }
}
