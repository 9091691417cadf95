package ixnotia.sa.parser;

import ixnotia.sa.wserver.HTTPRequest;

import java.util.Vector;

/**
 * 
 * NextPageItem corresponds to the all the pages that has a NextPage. It
 * contains the NextPage url and the post data
 * 
 */

public class NextPageItem extends GenericItem {
    String postData;

    /**
     * Creates a next page item with its URL, post data and source.
     */
    public NextPageItem(String furl, String pdata, String src) {
        super(Item.TYPE_NEXTPAGE, src, furl, src);
        postData = pdata;
    }

    public String getPostData() {
        return postData;
    }

    /**
     * returns a clone object of NextPageItem
     */
    public Object clone() {
        if (sources == null) return null;
        GenericItem clone = new NextPageItem(value, postData,
                (String) sources.elementAt(0));
        clone.sources = (Vector) sources.clone();
        return clone;
    }

    /**
     * returns the next page URL
     */
    public String toHTML(HTTPRequest http_req) {
        return value;
    }
    
    // debugging purpose
    public String toString() {
        return "NextPage\r\n" + "fURL\t" + ": [" + value + "]\r\n"
                + "PostData\t" + ": [" + postData + "]";
    }
}
