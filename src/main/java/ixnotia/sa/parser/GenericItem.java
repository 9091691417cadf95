package ixnotia.sa.parser;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.RAFSerializable;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 *
 * GenericItem corresponds to each item shown in the UI.  GenericItem
 * represents a generic item with an atttribute, key and value pair
 * the subclasses will further elaborate this item through additional
 * properties.
 *
 */


public class GenericItem implements Item, Cloneable, RAFSerializable {
    
    // the serializable version 
    public static String VERSION = "1.0";
    
    // keys for serialization
    private static String RANK="Rank";
    private static String KEY="Key";
    private static String ATTRIBUTE="Attribute";
    private static String VALUE="Value";
    private static String SOURCES="Sources";
    
    /**
     * Rank of this item, used for ordering.
     */
    int rank; 
    
    /**
     * Unique identifier for the object
     */
    String key;
  
    /**
     * Attribute of the item. Att may not be unique but key is.
     */
    String attr; 
    
    String value;

    /**
     * list of sources where this item was found
     */
    Vector sources = new Vector(); 

    /**
     * actions performed on this item
     */
    long status;

    /**
     * No-argument constructor do-nothing.
     */
    public GenericItem() {}    

    /**
     * Creates an instance of this base class.
     * 
     * @param a
     *           attribute used in further parsing of this item
     * @param k
     *           unique identifier
     * @param v
     *           value of the item i.e. the summary from the source
     * @param source
     *           source from which this item resulted.  If this is a null
     *           object then no source information is stored.
     */ 
    public GenericItem(String a, String k, String v, Object source) {
        key = k;
        attr= a;
        value=v;
        if (source != null) {
            sources.addElement(source);
        }
    }
    
    /**
     * Gets the attribute of the item
     */
    public Object getAttribute() {
        return attr;
    }
    
    /**
     * Gets a unique identifer of the item
     */
    public Object getKey() {
        return key;
    }
 
    /**
     * Gets a the value of the item
     */
    public Object getValue() {
        return value;
    }
        
    /**
     * Returns the 'major' data source that contributed this item to the
     *  result list.
     */
    public Object getMajorSource() {
        Object maj_src = null;
        if (sources != null && !sources.isEmpty()) {
           maj_src = sources.elementAt(0); 
        }
        return maj_src;
    }

    /**
     * Returns all data sources that contributed this item to the result.
     */
    public Object[] getSources() {
        if (sources == null) return null;
        Object[] ret = new Object[sources.size()];
        sources.copyInto(ret);
        return ret;
    }
     
    /**
     * Returns the rank for this object.
     */
    public int getRank() {
        return rank;
    }

    /**
     * Sets the rank for this object.
     */
    public void setRank(int r) {
        rank = r;
    }    

  
    /**
     * generate the HTML block for the item 
     */
    public String toHTML(HTTPRequest http_req) {
        return value.toString();
    }

    public void clearStatus(long stat) {
	status &= ~stat;
    }

    public void setStatus(long stat) {
	status |= stat;
    }

    public boolean getStatus(long stat) {
	return (status & stat)==0L ? false : true;
    }

    /**
     * highlights the item based on search keywords
     */
    public void highlight(String query, UserProfile profile) {
    }

    /**
     * Compares 2 Item objects to see if their Key fields are equal.
     */
    public boolean equals(Object obj) {
        if (obj == null) return false;
	// Item must at least implement Item interface.
        boolean is_equal = false;
	if (obj instanceof Item) {
	    Item another = (Item) obj;
            is_equal =  getAttribute().equals( another.getAttribute() ) 
	                &&
                        getKey().equals( another.getKey() );
	}
	return is_equal;
    }
    
    /**
     * Merges in the data from another GenericItem.  For example, if
     * the other has new sources they will be added to the sources
     * associated with this object.
     */
    public void merge(Item another) {
        // check to see if this item and another item is the same
        // then we should merge with another item
        if (another instanceof GenericItem && this.equals(another)) {
	    Log.trace_log.println(Log.LOG_LEVEL_ALL, "Merge generic item: old item: " 
		+ this + " with another item: " + another);
	    // Compare sources in this object with the new states contained
	    // in "another" object.  
            GenericItem g_item   = (GenericItem) another;
	    Vector oth_sources = g_item.sources;
	    int n = oth_sources.size();
	    for (int s = 0; s < n; s++) {
		Object src = oth_sources.elementAt(s);
		// If this does not have the source, append it.
		if (!sources.contains(src))
		    sources.addElement(src);
	    }
            // use the newer value
            value = g_item.value;

	    Log.trace_log.println(Log.LOG_LEVEL_ALL, "After merge generic item: " 
		+ this);
	} else {
	    // do nothing
	    return;
	}
    }
    
    /**
     * Returns a copy of this object. The clone has the same contents
     * so modifying it will not affect this object.
     */
    public Object clone() {
        GenericItem clone = new GenericItem(attr, key, value,null);
        clone.rank = rank;
        clone.status = status;
	if (sources!=null) {
	    // Clone (Shallow copy should be ok)
	    clone.sources = (Vector) sources.clone();
	}
        return clone;
    }
    
    /**
     * Returns a string representation of this object.
     */
    public String toString() {
        return attr +"\t: [" + value + "]";
    }
    
    
  /**
   * Saves this object to a random access file object.
   *
   * @param raf
   *           a random access file.
   */ 
  public void save(RandomAccessFile raf)
                    throws IOException {
    
    // save the current file pointer
    long curPtr=raf.getFilePointer();
    
    // reserve space for the size of the entry
    raf.writeLong(curPtr);
    
    // write the version number
    raf.writeUTF(VERSION);
    
    // attribute 
    WebUtil.writeRAF(raf,ATTRIBUTE,attr);
    
    // the key
    WebUtil.writeRAF(raf,KEY,key);
    
    // the value
    WebUtil.writeRAF(raf,VALUE,value);
    
    // the rank
    WebUtil.writeRAF(raf,RANK,rank);
    
    // the sources
    WebUtil.writeRAF(raf,SOURCES,sources);

    long endPtr=raf.getFilePointer();
    
    // now write the size
    raf.seek(curPtr);
    raf.writeLong(endPtr-curPtr);
    raf.seek(endPtr);
  }
  
  /**
   * Reads the object from a random access file. It assumes  
   * that the curent file pointer is already set.
   *
   * @param raf
   *           a random access file.
   */
  public void read(RandomAccessFile raf)
                    throws IOException {

    long startPtr=raf.getFilePointer();
    // read the size
    long size=raf.readLong();
    
    // read the version 
    String version=raf.readUTF();
    
    // if the current version is not the same then skip this object 
    if (!version.equals(VERSION)) {
      // skip to the maximum file pointer
      raf.seek(startPtr+size);
      return;
    }
    
    // if it is 
    long curPtr=raf.getFilePointer();
    while (curPtr < (startPtr+size)) {
      // get the tag
      String tag=raf.readUTF();
      long tagPtr=raf.getFilePointer();
      
      // the size of the tag
      long tsize=raf.readLong();
      
      if (tag.equals(RANK)) {
        // read the rank
        rank=raf.readInt();
      } else if (tag.equals(KEY)) {
        // read the key
        key=raf.readUTF();
      } else if (tag.equals(ATTRIBUTE)) {
        // read the attribute
        attr=raf.readUTF();
      } else if (tag.equals(VALUE)) {
        // read the value
        value=raf.readUTF();
      } else if (tag.equals(SOURCES)) {
        // read the sources
        WebUtil.readRAFVector(raf,sources);
      } else {
        // ignore the tag
        Log.trace_log.println(Log.LOG_LEVEL_ALL,
              "Ignore tag: " + tag+ " size: " + tsize);
        raf.seek(tagPtr+tsize);
      }
      curPtr=raf.getFilePointer();
    }
  }
  
  /**
   * Compares this object to another GenericItem
   *
   * @param another
   *           the object to compare to.
   * @param field
   *           the current sorting order - doesn't really matter here.
   *
   * @return
   *    <P> -1000, null parameter. </P>
   *    <P> -1, another has smaller rank. </P>
   *    <P>  1, another has bigger rank. </P>
   *    <P>  0, otherwise. </P>
   */
  public int compare(Item another, String field) {
    if (another == null) 
      return WebConstants.COMPARE_FAIL;
    if (another.getRank() < this.getRank())
      return -1;
    else if (another.getRank() > this.getRank())
      return 1;
    else 
      return 0;
  }
}
