package ixnotia.sa.parser;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.wserver.HTTPRequest;

/*
 * Item interface represents the object that is contained in a
 * hitlist. It can be one of the following but nor limited to: Html
 * Hits, Ad's, Collections, News items etc.
 */

/**
 * 
 * It can be one of <b>DocItem</b>, <b>AdAttribute</b>,
 * <b>TotalAttribute</b>, <b>NextPageItem</b>, <b>NewsAttribute</b>,
 * etc.
 * 
 */
public interface Item {
    /**
     * Document Item's Type.
     */
    public static final String TYPE_HIT = "hit";

    /**
     * Collection Item's Type.
     */
    public static final String TYPE_COLLECTION = "collection";

    /**
     * Total Attribute's Type.
     */
    public static final String TYPE_TOTAL_HITS = "total number of hits";

    /**
     * Topics Attribute's Type.
     */
    public static final String TYPE_TOPICS = "Related Topics";

    /**
     * Next Page's Attribute's Type.
     */
    public static final String TYPE_NEXTPAGE = "Next Page";

    /**
     * Similar Searches Attribute's Type.
     */
    public static final String TYPE_SIMILAR_SEARCHES = "Similar searches";

    /**
     * Related Content Attribute's Type.
     */
    public static final String TYPE_RELATED_CONTENT = "Related content";

    /**
     * Advertisement Attribute's Type.
     */
    public static final String TYPE_AD = "ad";

    /**
     * Sort by Title.
     */
    public static final String TITLE_SORT = "_title";

    /**
     * Name for Document Title Column.
     */
    public static final String TITLE_COL_NAME = "Title";

    /**
     * Sort by Relevance.
     */
    public static final String RELEVANCE_SORT = "_rel";

    /**
     * Name for Document Relevance Column.
     */
    public static final String RELEVANCE_SORT_NAME = "Relevance";

    /**
     * Name for Document Source Column.
     */
    public static final String SOURCE_COL_NAME = "Source";
    
    /**
     * Mark that this item was selected.
     */
    public static final int STATUS_SELECTED = 1;
    
    /**
     * Mark that this item was viewed.
     */
    public static final int STATUS_VIEWED = 2;

    /**
     * Gets the attribute of the Item. For example, an Item could be a
     * News group item and attribute "News Group", whereas another TV
     * program examples is "TV Program" item. Not all sub-class
     * classes support this method.
     */
    public Object getAttribute();

    /**
     * Gets the unique identifier for the Item base on its attribute. For
     * example, an News item can have an unique identifier as its URL
     * path, whereas the TV program uuse by are-match and key-match:
     * Channel: Date: Time.
     */
    public Object getKey();

    /**
     * Gets the value of this object. For example, it could be HTML
     * hypertext, or MIME type object etc.
     */
    public Object getValue();

    /**
     * Returns a copy of the object. The clone has the same contents so
     * modifying it will not affect this object. Not all subclasses
     * support this method. The sources list is also cloned.
     */
    public Object clone();

    /**
     * Returns the 'major' data source that contributed this item to the
     * result list.
     */
    public Object getMajorSource();

    /**
     * Returns all data sources that contributed this item to the result.
     * If the source is not in this object then a null is returned
     * otherwise a tuple (of sources) is given back.
     */
    public Object[] getSources();

    /**
     * highlight the item element specified by the user's
     * preferences. For example, URL item could be weakly
     * highlighted, whereas title could be strongly highlighted, and
     * keywords could be highlighted with keywords the user entered.
     */
    public void highlight(String query, UserProfile profile);

    /**
     * Returns the relative ranking for this object used by the merge
     * method.
     */
    public int getRank();

    /**
     * Sets the relative ranking for this object.
     */
    public void setRank(int pos);

     /**
     * Merges in the data from another item. There objects have to be of
     * the same type. For example, if the other has new sources they will
     * be added to the sources associated with this object. If this
     * object does not have an attribute which the other has, this
     * attribute may be added.
     */
    public void merge(Item another);

    /**
     * Compares this object to another item
     * 
     * 
     * @param another
     *            the object to compare to.
     * @param field
     *            the current sorting order - doesn't really matter here.
     * 
     * @return <P> -1000, null parameter. </P>
     *        <P> 1, another has bigger rank. </P> <P> -1, another has
     *        smaller value. </P> <P> 0, otherwise. </P>
     */
    public int compare(Item another, String field);

    /**
     * Converts the object into a form that is suited to be shown back
     * to the end user.
     */
    public String toHTML(HTTPRequest http_req);
    
    /**
     * Clears an action performed as indicated by the parameter passed in.
     */
    public void clearStatus(long stat);
    
    /**
     * Sets an action performed as indicated by the parameter passed in.
     */
    public void setStatus(long stat);
    
    /**
     * Returns whether an action has been performed as indicated by the
     * parameter passed in.
     */
    public boolean getStatus(long stat);

}
