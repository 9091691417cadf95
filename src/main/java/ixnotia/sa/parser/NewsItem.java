package ixnotia.sa.parser;

import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.HTMLHighlighter;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;

import java.util.Vector;

/**
 * 
 * NewsItem extends GenericItem. It corresponds to the news item
 * displayed by the client.
 * 
 */
public class NewsItem extends GenericItem {
    private String date; // date of post

    private String author; // name of author

    private String group; // news group

    private String hl_subject;

    /**
     * Creates an instance of this base class.
     * 
     * @param key
     *            key of the news item
     * @param subject
     *            subject of the news item
     * @param group
     *            news group
     * @param author
     *            author of post
     * @param date
     *            date of post
     * @param source
     *            source from which this item resulted.
     */
    public NewsItem(String key, String subject, String group, String author,
            String date, Object source) {
        super("hit", key, subject, source);
        this.date = date;
        this.author = author;
        this.group = group;
        hl_subject = subject;
    }

    /**
     * Returns a clone of this item.
     */
    public Object clone() {
        NewsItem clone = new NewsItem(key, value, group, author,
                date, null);
        clone.rank = rank;
        clone.sources = (Vector) sources.clone();
        clone.hl_subject = hl_subject;
        return clone;
    }

    /**
     * highlight the subject base on the keywords
     * 
     * @param query
     *            keywords used to search in the search engine
     * @param profile
     *            user's profile related with this highlighting
     */
    public void highlight(String query, UserProfile profile) {
        if (value == null || !(value instanceof String)) {
            return;
        }
        HTMLHighlighter hl = new HTMLHighlighter(profile);
        hl_subject = hl.highlightString(value, query);
    }

    /**
     * NewsItem contains group, date, subject, author etc. These
     * attributes are enclosed with HTML block tag.
     */
    public String toHTML(HTTPRequest http_req) {
        StringBuffer buf = new StringBuffer();
        buf
                .append("<table  bgcolor=\"#ffffff\" cellspacing=0 cellpadding=0 border=0 width=619>");
        buf.append("<tr><td bgcolor=\"#cccccc\" width=99 valign=top align=right>");
        buf
                .append("<table celspacing=0 cellpadding=0 border=0 width=\"100%\">\r\n");
        buf.append("<tr><td align=right valign=top>");
        buf.append("<input type=checkbox name=select value=\""
                + WebUtil.htmlEscape(WebUtil.escape(key)) + "\"");

        if (getStatus(STATUS_SELECTED)) {
            buf.append(" checked ");
        } else {
            buf.append(" unchecked ");
        }

        buf.append("onclick=\"selectDoc(this.checked, this.value)\";>");
        buf.append("</td></tr>");

        if (http_req.showSummary()) {
            int lim_source = 3; // limit the number of sources to display
            int nsource = Math.min(lim_source, sources.size());
            for (int i = 0; i < nsource; i++) {
                buf.append("<tr><td align=right><font size=\"-1\">");
                String src_id = (String) sources.elementAt(i);
                SearchEngine source = SearchEngine.getSource(src_id);
                if (source != null) {
                    buf.append(WebUtil.htmlEscape(source.getName()));
                } else {
                    buf.append(WebUtil.htmlEscape(src_id));
                }
                buf.append("</font></td></tr>");
            }
        }
        buf.append("</table>");
        buf
                .append("</td><td valign=top align=left width=5>&nbsp;");

        buf.append("</td><td valign=top align=left width=515>");
        // check if we should show the full information
        if (http_req.showSummary()) {
            buf.append("<font size=\"+1\"><b>");
        } else {
            buf.append("<table cellspacing=0 cellpadding=0 border=0 width=\"100%\"><tr><td width=230>");
        }
        if (getStatus(STATUS_VIEWED))
            buf
                    .append("<img src=\"/images/checkmark.gif\" width=14 height=16  alt=\"Checked because you've viewed this result\" border=0>");
        buf.append("<b><a target=\"_parent\" href=\"/View?pg="
                + WebUtil.escape(key) + "&ht="
                + WebUtil.escape(String.valueOf(http_req.getParameter("sname"))) + "\">" + hl_subject + "</a></b>\r\n");
        if (http_req.showSummary()) {
            buf.append("<br>");
            buf.append("</b></font>");
        }
        // show the additional attributes of news item - ie source
        if (!http_req.showSummary()) {
            buf.append("</td><td width=160>" + WebUtil.htmlEscape(group) + "</td><td width=66>&nbsp;"
                    + WebUtil.htmlEscape(date) + "</td><td width=140>&nbsp;");
            // show the sources from where this item is found
            int nsource = Math.min(3, sources.size());
            buf.append("[");
            for (int i = 0; i < nsource; i++) {
                SearchEngine source = SearchEngine
                        .getSource(sources
                                .elementAt(i));
                if (i != 0) buf.append(" - ");
                if (source != null) {
                    buf.append(WebUtil.htmlEscape(source.getName()));
                } else {
                    buf.append(WebUtil
                            .htmlEscape((String) sources.elementAt(i)));
                }
            }
            buf.append("]");
            buf.append("</td></tr></table>");
        } else {
            buf.append("<table cellspacing=0 cellpadding=0 border=0 width=\"100%\"><tr>");
            buf.append("<td width=160>" + WebUtil.htmlEscape(group)
                    + "</td><td width=140>" + WebUtil.htmlEscape(author)
                    + "</td><td width=66>" + WebUtil.htmlEscape(date) + "</td> ");
            buf.append("</tr></table>");
        }

        buf.append("</td></tr>");
        buf.append("</table>");
        if (http_req.showSummary()) {
            buf
                    .append("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=99>");
            buf
                    .append("<tr><td bgcolor=\"#cccccc\" width=99><img src=\"/images/dot_clear.gif\" width=1 height=10>");
            buf.append("</td></tr></table>");
        }
        // convert the buffer to string
        return new String(buf);
    }

    /**
     * Returns a string representation of this object that can be used
     * for debugging purposes.
     */
    public String toString() {
        return attr + "\t: [" + value + "]" + "\t [" + group + "] \t" + author
                + " \t [" + date + "]";
    }
}
