/*
 * Fetches a web page, or reads it from a local disk cache keyed by URL plus any POST data, and
 * streams it byte by byte through a small hand-written HTML scanner. The scanner writes up to
 * three files: a highlighted copy, an unmodified copy that becomes the cache, and a file holding
 * only base and img tags. processData dispatches tags to doTag, which tracks nesting flags,
 * rewrites link, frame, applet and meta URLs, and inserts a base tag, a banner script and a
 * match-frame script at most once each; text runs go to checkTerms, which wraps each search-term
 * match in anchor and font markup and counts it. The field data holds the current lookahead byte,
 * so every handler must leave it on the first unconsumed character. initCache must run before
 * highlight(), and highlightString reuses the same scanner on an in-memory string.
 */
package ixnotia.sa.util;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.wserver.WebContext;
import ixnotia.sa.wserver.WebServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.BitSet;
import java.util.Hashtable;

/**
 * HTMLHighlighter takes in an hlpage object and parses it from I/O Stream,
 * cache it to disk. highlights the words and highlight the logic to iterate
 * around the matching key words in the cached document
 */

public class HTMLHighlighter implements Runnable {

    /**
     * Process-wide map from a URL key (the page URL, plus the escaped POST data for POST requests)
     * to the path of the cached original document. It is null until initCache runs, and every
     * access goes through the synchronized static helpers further down.
     */
    public static HashQueue urlCache;


    /**
     * checkTerms appends the running match count to this prefix, so the first match in a page gets
     * the anchor name _EXP_M0, the second _EXP_M1, and so on.
     */
    static public final String MATCH_NAME_PREFIX = "_EXP_M";
    /**
     * The image-tag file is created beside the cache file, with this prefix added in front of the
     * cache file's name.
     */
    static public String IMGFILE = "img_";
    private HLPage hlpage;
    private UserProfile user_profile;
    /**
     * Taken from the page in highlight(); notifyProgress signals it after each flush, and
     * highlight's finally block marks it done.
     */
    private SyncObject progressNotify;
    /**
     * Source of every byte the scanner reads: the network response, a cached file or an in-memory
     * string.
     */
    private BufferedInputStream bis;
    /**
     * Highlighted output; every write goes here.
     */
    private BufferedOutputStream bosHLDoc;
    /**
     * Original copy that becomes the cache entry; null when highlighting from the cache, from a
     * string or for non-HTML content, and then writes to it are skipped.
     */
    private BufferedOutputStream bosDoc;
    /**
     * Receives only base and img tags, plus the HTML wrapper for plain-text pages.
     */
    private BufferedOutputStream bosImgDoc;
    private String baseURL;
    private String baseHost;
    /**
     * Search terms; checkTerms matches a term case-insensitively only when the term is all
     * lowercase.
     */
    private String[] terms;
    /**
     * Defaults used when no profile is given; configHighlightOptions and the setters replace them.
     */
    private boolean bold = true;
    private boolean raiseFont = false;
    private boolean changeColor = true;
    private boolean blink = false;
    private String color = "FF0000";
    private static final String spaceChars = " \r\n\t";
    private static final String spaceEquivChars = " \r\n\t:/.";

    /**
     * Current lookahead byte, -1 at end of stream; set by read() and consumed by whichever handler
     * processes it.
     */
    private int data;
    private int total_match;
    /**
     * Cleared by highlightString, so string output gets no named anchors before matches.
     */
    private boolean addLocalAnchor = true;

    private boolean isPostURL = false;
    private String postData;

    /**
     * hasBase records that the page carries its own base href; doneBase records that the one-time
     * decision to insert a base tag has been made.
     */
    private boolean hasBase = false;
    private boolean doneBase = false;
    /**
     * Nesting flags are set and cleared by doTag as it meets opening and closing tags; they are
     * simple booleans, so nested tags of the same kind are not counted.
     */
    private boolean inBold = false;
    private boolean inFrameSet = false;
    private boolean inNoFrames = false;
    private boolean inApplet = false;

    private boolean inBody = false;
    private boolean endBody = false;

    private boolean inAnchor = false;
    private boolean inStyle = false;
    /**
     * Full text of the most recent opening anchor tag, used by checkTerms to reopen the link after
     * inserting a match anchor inside it.
     */
    private String lastAnchorString;

    /**
     * True when reading from a cache file; lets the banner and match-frame scripts still be
     * written even though bosDoc is null.
     */
    private boolean highlight_cache = false;
    /**
     * Once set by a frameset tag it stays set, suppressing the banner and sending frame=1 in the
     * match-frame URL.
     */
    private boolean foundFrameset = false;

    private boolean doneAd = false;
    private boolean writeBaseFlag = true;
    private boolean doneMatchFrame = false;

    /**
     * length is the number of bytes known to have arrived (consumed plus what the stream reported
     * available); content_length comes from the connection and stays -1 for cached files; consumed
     * counts bytes returned by read().
     */
    private long length;
    private long content_length = -1;
    private long consumed;


    /**
     * Filled with the logo markup in highlight(); stays empty for highlightString.
     */
    private String logo_str = "";
    /**
     * When false, doTag copies tags unchanged and skips all state tracking and rewriting.
     */
    private boolean modify_tags = true;


    /**
     * Constructor for HTMLHighlighter.
     *
     * @param hlpage        The HTML Document to be parsed and highlighted.
     * @param user_profile  The user's highlight options, may be null.
     */
    public HTMLHighlighter(HLPage hlpage, UserProfile user_profile) {
        this.hlpage = hlpage;
        this.user_profile = user_profile;
        // Profile options override the field defaults; a null profile keeps them.
        configHighlightOptions(user_profile);
    }


    /**
     * Builds a highlighter without a page; highlight() returns 0 at once for it, so only
     * highlightString is useful.
     */
    public HTMLHighlighter(UserProfile user_profile) {
        this.user_profile = user_profile;
        configHighlightOptions(user_profile);
    }

    private void configHighlightOptions(UserProfile user_profile) {
        if (user_profile != null) {
            bold = user_profile.getBold();
            raiseFont = user_profile.getRaiseFont();
            blink = user_profile.getBlink();
            changeColor = user_profile.getChangeColor();
            // Stored as a hex string without '#'; checkTerms adds the '#' when it writes the color
            // attribute.
            color = WebUtil.toHexColorString(user_profile.getColor());
        }
    }

    /**
     * Turn on/off bold for the highlighted word
     *
     * @param bold Whether to turn bold on or not
     */

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    /**
     * Turn on/off RaiseFont option for the highlighted word
     *
     * @param raiseFont Whether to turn RaiseFont on or not
     */
    public void setRaiseFont(boolean raiseFont) {
        this.raiseFont = raiseFont;
    }

    /**
     * Turn on/off Blink option for the highlighted word
     *
     * @param blink Whether to turn blink on or not
     */
    public void setBlink(boolean blink) {
        this.blink = blink;
    }

    /**
     * Change the color of the highlighted word.
     * Call this method if changeColor is set to true.
     *
     * @param i which Color to use.
     */
    public void setColor(int i) {
        this.color = WebUtil.toHexColorString(i);
    }

    /**
     * Whether to chane color.  The highlighted word is bigger and boldface.
     * You can change the color of the string by sensing the color field to
     * (0xRRGGBB).  If the changeColor option set to be false, the highlighted
     * word still appear large and bold, but it will be at the same color as
     * the original one.
     *
     * @param changeColor Whether to change the color of the highlighted word.
     *                    Else the highlighted word will be bigger and bolder
     *                    using the original color inside the doc.
     */
    public void setChangeColor(boolean changeColor) {
        this.changeColor = changeColor;
    }

    private String resolveRelativeURL(String str) {
        if (baseURL == null || baseURL.length() <= 0) {
            return null;
        }
        if (str.length() > 0) {
            if (str.indexOf("http://") == 0) {
                return str;
            }
            if (str.charAt(0) == '/') {
                return "http://" + baseHost + str;
            }

            if (str.indexOf("./") == 0) {
                if (str.length() > "./".length()) {
                    str = str.substring("./".length());
                } else {
                    str = "";
                }
            }
            int dots = 0;
            while (str.indexOf("../") == 0) {
                dots++;
                if (str.length() > "../".length()) {
                    str = str.substring("../".length());
                } else {
                    str = "";
                }
            }

            String retval = baseURL;
            try {
                if (dots > 0) { /* strip trailing subdirectories, if any */
                    int i;
                    if (retval.charAt(retval.length() - 1) == '/') {
                        retval = retval.substring(0, retval.length() - 1);
                    }
                    // Each counted "../" removes one trailing path segment; the loop stops early
                    // once no slash remains.
                    while (dots > 0 && (i = retval.lastIndexOf("/")) != -1) {
                        dots--;
                        retval = retval.substring(0, i);
                    }
                }
                // Ensures exactly one slash joins the base and the relative part when the base
                // does not already end in one.
                if (retval.charAt(retval.length() - 1) != '/') {
                    if (str.length() > 0 && str.charAt(0) != '/') {
                        str = "/" + str;
                    }
                }
            } catch (StringIndexOutOfBoundsException e) {
                retval = "";
            }
            return retval + str;
        }
        // An empty relative path refers to the current page, so the base itself is returned.
        return baseURL;       /* empty relative path, i.e. reference to current page */
    }

    /**
     * Read one byte from this.bis, increment consumed and update the
     * retrieve status when new data has arrived.
     *
     * @return the byte read, or -1 at the end of the stream
     * @exception IOException
     */
    private int read() throws IOException {
        // When consumed passes length, notifyRetrieveStatusChange adds the bytes already buffered
        // to length, so the status is refreshed once per newly arrived chunk rather than per byte.
        // Example: with length 0 and 511 more bytes available, the first read makes length 512,
        // and the next 511 reads report nothing.
        int d = bis.read();
        if (d == -1)
            return d;
        if (++consumed > length) {
            length++;
            notifyRetrieveStatusChange();
        }
        return d;
    }

    /**
     * Copies one byte unchanged to both the highlighted document and the original copy.
     */
    private void write(int b) throws IOException {
        bosHLDoc.write(b);
        if (bosDoc != null)
            bosDoc.write(b);
    }

    /**
     * The getBytes(int, int, byte[], int) form keeps only the low byte of each char, matching
     * read(), which turns each byte into one char.
     */
    private void write(String str) throws IOException {
        byte[] buf;
        buf = new byte[str.length()];
        str.getBytes(0, str.length(), buf, 0);
        bosHLDoc.write(buf);
        if (bosDoc != null)
            bosDoc.write(buf);
    }

    /**
     * Writes only to the original copy; used when the highlighted copy gets a rewritten or
     * marked-up version of the same text.
     */
    private void writeOrg(String str) throws IOException {
        byte[] buf;
        buf = new byte[str.length()];
        str.getBytes(0, str.length(), buf, 0);
        if (bosDoc != null)
            bosDoc.write(buf);
    }

    /**
     * Writes only to the highlighted copy, so inserted markup never reaches the cache file.
     */
    private void writeHL(String str) throws IOException {
        byte[] buf;
        buf = new byte[str.length()];
        str.getBytes(0, str.length(), buf, 0);
        bosHLDoc.write(buf);
    }

    private void writeImg(String str) throws IOException {
        if (bosImgDoc != null) {
            byte[] buf;
            buf = new byte[str.length()];
            str.getBytes(0, str.length(), buf, 0);
            bosImgDoc.write(buf);
        }
    }


    /**
     * Writes the banner script once per page into the highlighted copy only. It is skipped for
     * string highlighting, where there is no original copy and no cache, and for frameset pages.
     * The script shows the logo and the ad when the page is the top window, and the ad alone when
     * it sits in a parent frame whose pageName starts with a fixed prefix.
     */
    private void writeAd() throws IOException {
        if (doneAd)
            return;
        if ((bosDoc == null) && !highlight_cache)
            return;
        if (foundFrameset)
            return;

        // The profile's ad is used when a profile exists, otherwise the default; processAdString
        // removes CR and LF and escapes single quotes so the ad fits inside document.write('...').
        String adstr = "";
        StringBuffer sb;
        String adEntry = null;
        if (user_profile != null) {
            adEntry = user_profile.getAd();
        } else {
            adEntry = AdHTML.getDefaultAd();
        }
        if (adEntry != null) {
            adstr = processAdString(adEntry);
        }

        /* Script that writes the ad banner at the top of the page */
        sb = new StringBuffer();
        sb.append("<SCRIPT LANGUAGE=\"JavaScript\">\r\n");
        sb.append("<!--\r\n");

        sb.append("\tif (self == top ){\r\n");
        sb.append("\t\tdocument.write('<table bgcolor=\"#cccccc\" cellspacing=0 cellpadding=0 border=0 width=\"100%\"><tr><td colspan=2  height=3><img src=\"$EXP_HOST_SERVER/images/dot_clear.gif\" width=1 height=1></td></tr><tr><td align=center valign=top nowrap>" + logo_str + "<img src=\"$EXP_HOST_SERVER/images/dot_clear.gif\" width=5 height=1></td><td align=center>');\r\n");
        sb.append("document.write('" + adstr + "');\r\n");
        sb.append("document.write('</td></tr><tr><td colspan=2 height=4><img src=\"$EXP_HOST_SERVER/images/dot_clear.gif\" width=1 height=1></td></tr><tr><td  colspan=2 height=1 bgcolor=\"#000000\"><img src=\"$EXP_HOST_SERVER/images/dot_clear.gif\" width=1 height=1></td></tr></table>');\r\n");
        sb.append("} else {\r\n");
        sb.append("\tif ((self.parent) &&(self.parent.pageName) && (self.parent.pageName.indexOf(\"GO_Network_Express_View_Page\") == 0)){\r\n");
        sb.append("\tdocument.write('<table bgcolor=\"#cccccc\" cellspacing=0 cellpadding=0 border=0 width=\"100%\"><tr><td colspan=2  height=3><img src=\"$EXP_HOST_SERVER/images/dot_clear.gif\" width=1 height=1></td></tr><tr><td align=center valign=top nowrap><img src=\"$EXP_HOST_SERVER/images/dot_clear.gif\" width=5 height=1></td><td align=center>');\r\n");
        sb.append("document.write('" + adstr + "');\r\n");
        sb.append("document.write('</td></tr><tr><td colspan=2 height=4><img src=\"$EXP_HOST_SERVER/images/dot_clear.gif\" width=1 height=1></td></tr><tr><td  colspan=2 height=1 bgcolor=\"#000000\"><img src=\"$EXP_HOST_SERVER/images/dot_clear.gif\" width=1 height=1></td></tr></table>');\r\n");
        sb.append("\t}\r\n");

        sb.append("}\r\n");
        sb.append("//-->\r\n");
        sb.append("</SCRIPT>\r\n");
        writeHL(sb.toString());
        doneAd = true;
    }


    /**
     * Writes, once, a script that records the page URL and, when the parent frame's pageName has
     * the fixed prefix and this page was loaded through an HLPage URL, points the parent's second
     * frame at ControlFrame. That frame URL carries the page, the terms, the display URL, the
     * frameset flag and any POST data.
     */
    private void writeMatchFrameLogic() throws IOException {
        if (doneMatchFrame)
            return;
        if ((bosDoc == null) && !highlight_cache)
            return;
        String hl_display_url;
        StringBuffer sb;
        // POST pages show only their host as the display URL; other pages show the full page URL.
        if (isPostURL) {
            hl_display_url = "http://" + baseHost;
        } else {
            hl_display_url = hlpage.getURLString();
        }
        sb = new StringBuffer();
        sb.append("<SCRIPT LANGUAGE=\"JavaScript\">\r\n");
        sb.append("<!--\r\n");

        // put original url
        sb.append("\tvar e_docURL =\"" + jsStringEncode(hlpage.getURLString()) + "\";\r\n");

        // Put out match frame URL, if parent is GO_Network_Express_View_Page
        sb.append("\tif ((self.parent) && (self.parent.pageName) && (self.parent.pageName.indexOf(\"GO_Network_Express_View_Page\") == 0)){\r\n");
        sb.append("\t\tvar e_matchURL = \"" + "$EXP_HOST_SERVER/ControlFrame?pg=" + WebUtil.escape(hlpage.getURLString()) + "&ht=" + WebUtil.escape(hlpage.getTermsString()) + "&display_url=" + WebUtil.escape(hl_display_url));

        if (foundFrameset) {
            sb.append("&frame=1");
        } else {
            sb.append("&frame=0");
        }
        if (isPostURL) {
            sb.append("&method=POST");
            if (postData != null) {

                sb.append("&reqdata=" + WebUtil.escape(postData));
            }
        }
        sb.append("\";\r\n");
        sb.append(" if (self.location.href.indexOf(\"HLPage?\") != -1) parent.frames[1].location.replace(e_matchURL);\r\n");
        sb.append("\t}\r\n");
        sb.append("//-->\r\n");
        sb.append("</SCRIPT>\r\n");
        writeHL(sb.toString());
        doneMatchFrame = true;
    }

    /**
     * Inserts a base href into both copies and into the image file, unless the page had its own
     * base. doneBase is set even when nothing is written, so the decision is taken only once.
     */
    private void checkAndWriteBase() throws IOException {
        if (!hasBase && !doneBase && (baseURL != null)) {
            write("<BASE HREF=\"" + baseURL + "\">\r\n");
            if (bosImgDoc != null) {
                writeImg("<BASE HREF=\"" + baseURL + "\">\r\n");
            }
        }
        doneBase = true;
    }


    /**
     * Update the retrieve status to the original HTTP connection
     *
     * @exception IOException Normal I/O errors.
     */
    private void notifyRetrieveStatusChange() throws IOException {
        // Reports a percentage when the content length is known and the estimate is at most 100.
        // Otherwise it falls back to a byte count: with length 1500 and content_length 1000 the
        // percentage would be 150, so "1500 bytes" is shown instead.
        length += bis.available();
        if (hlpage != null) {
            if (content_length > 0) {
                int percent = (int) ((100.0 * length) / content_length);
                if (percent <= 100) {
                    hlpage.setRetrieveStatus(percent + "%");
                    return;
                }
            }
            hlpage.setRetrieveStatus(length + " bytes");
        }
    }


    private void notifyStatusChange(int statusCode) {
        if (hlpage != null) {
            hlpage.setStatus(statusCode);
        }
    }


    /**
     * Flushing all open outputs before notifying lets whoever waits on progressNotify read
     * everything written so far.
     */
    private void notifyProgress() throws IOException {

        if (bosHLDoc != null) {
            bosHLDoc.flush();
        }

        if (bosDoc != null) {
            bosDoc.flush();
        }
        if (bosImgDoc != null) {
            bosImgDoc.flush();
        }

        if (progressNotify != null) {
            progressNotify.notifyChange();
        }
    }

    /* doTag assumes data holds the opening '<' on entry; on exit data holds
       the character following the closing '>' */
    private void doTag() throws IOException {
        // s captures the tag name: the text up to the first char after '<' that is neither a
        // letter, a digit nor '/'. For "<a href=x>" s is "<a"; for "</b>" it is "</b"; for "<br>"
        // it is "<br". The whole tag, including '>', accumulates in sb.
        String s = null;
        StringBuffer sb;

        try {
            sb = new StringBuffer();
            sb.append((char) data);
            while ((data = read()) != -1) {
                if (s == null) {
                    if (!Character.isLetterOrDigit((char) data) && data != 0x2f) {
                        s = new String(sb); /* s contains the tag name */
                    }
                }
                sb.append((char) data);
                if (data == '>') {
                    int len = sb.length();
                    try {
                        /* Check for comments. */
                        if (sb.charAt(1) == '!' && sb.charAt(2) == '-' && sb.charAt(3) == '-') {
                            if (sb.charAt(len - 2) != '-' || sb.charAt(len - 3) != '-') {
                                continue; /* keep scanning */
                            }
                            s = "<!--";
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                    }
                    break;
                }
            }
            // Moves data to the first char after '>', as the callers expect.
            if (data != -1) {
                data = read(); /* skip '>' */
            }
            String tag = new String(sb);
            // String mode passes tags through untouched.
            if (!modify_tags) {
                write(tag);
                return;
            }
            // Updates the nesting flags used by processData, checkTerms and isDisplay; only the
            // listed tag names change state.
            if (s.equalsIgnoreCase("<b")) {
                inBold = true;
            } else if (s.equalsIgnoreCase("</b")) {
                inBold = false;
            } else if (s.equalsIgnoreCase("<base") && tag.toLowerCase().indexOf("href=") != -1) {
                hasBase = true;
            } else if (s.equalsIgnoreCase("<applet")) {
                inApplet = true;
            } else if (s.equalsIgnoreCase("</applet")) {
                inApplet = false;
            } else if (s.equalsIgnoreCase("<frameset")) {
                inFrameSet = true;
                foundFrameset = true;
            } else if (s.equalsIgnoreCase("</frameset")) {
                inFrameSet = false;
            } else if (s.equalsIgnoreCase("<noframes")) {
                inNoFrames = true;
            } else if (s.equalsIgnoreCase("</noframes")) {
                inNoFrames = false;
            } else if (s.equalsIgnoreCase("<a")) {
                inAnchor = true;
                lastAnchorString = tag;
            } else if (s.equalsIgnoreCase("</a")) {
                inAnchor = false;
            } else if (s.equalsIgnoreCase("<style")) {
                inStyle = true;
            } else if (s.equalsIgnoreCase("</style")) {
                inStyle = false;
            } else if (s.equalsIgnoreCase("<body")) {
                inBody = true;
            } else if (s.equalsIgnoreCase("</body")) {
                inBody = false;
                endBody = true;
            }
            // Any base tag updates baseURL and baseHost for later link resolution and is copied to
            // the image file.
            if (s.equalsIgnoreCase("<base")) {
                getBaseURL(tag);
            }
            // The base tag is inserted before the first tag that is not a head-level element or a
            // comment, so it lands ahead of any link it must affect.
            if (!doneBase && !s.equalsIgnoreCase("<title") && !s.equalsIgnoreCase("</title")
                    && !s.equalsIgnoreCase("<head") && !s.equalsIgnoreCase("</head")
                    && !s.equalsIgnoreCase("<html") && !s.equalsIgnoreCase("<isindex") && !s.equalsIgnoreCase("<meta")
                    && !s.equalsIgnoreCase("<link") && !s.equalsIgnoreCase("<base") && !s.equalsIgnoreCase("</base")
                    && !s.equalsIgnoreCase("<name") && !s.equalsIgnoreCase("<!--")) {
                checkAndWriteBase();
            }
            // The match-frame script goes out at the end of the body or page, or at a frameset;
            // writeMatchFrameLogic ignores later calls.
            if (s.equalsIgnoreCase("</body") || s.equalsIgnoreCase("</html") || s.equalsIgnoreCase("<frameset")) {
                writeMatchFrameLogic();
            }
            if (s.equalsIgnoreCase("<img")) {
                writeImg(tag);
            }
            // A handled applet tag is already written; otherwise it falls through to the plain
            // write below.
            if (s.equalsIgnoreCase("<applet")) {
                if (handleAppletTag(tag)) {
                    return;
                } /* else fall bellow write(tag) */
            } else if (s.equalsIgnoreCase("<link")) {
                handleLinkTag(tag);
                return;
            } else if (s.equalsIgnoreCase("<meta")) {
                handleMetaTag(tag);
                return;
            } else if (s.equalsIgnoreCase("<script")) {
                handleScriptTag(tag);
                return;
            } else if (s.equalsIgnoreCase("<title")) {
                handleTitleTag(tag);
                return;
            } else if (s.equalsIgnoreCase("<!--")) {
                write(tag);
                return;
            } else if ((s.equalsIgnoreCase("<a") || s.equalsIgnoreCase("<area")) && handleAnchorTag(tag)) {
                return;
            } else if (s.equalsIgnoreCase("<frame") && handleFrameTag(tag)) {
                return;
            }
            // The banner is written before the first displayable tag, except for body, where it
            // follows the body tag so it lands inside the body.
            if (isDisplay(s) && !doneAd) {
                // first check if this is a body global attribute
                if (s.equalsIgnoreCase("<body")) {
                    write(tag);
                    writeAd();
                    return;
                }
                writeAd();
            }
            write(tag);
        } finally {
            // Runs even when an exception leaves doTag, so partial output is flushed and waiting
            // readers are woken.
            notifyProgress();
        }
    }

    /**
     * Tells whether a tag belongs to visible content. Head-level, title, link, script, style,
     * base, meta, html, comment and frameset tags, a bare "<", and any tag seen while inside a
     * style block return false. A null name returns true.
     */
    boolean isDisplay(String s) {
        if (s == null) {
            return true;
        }
        if (s.equalsIgnoreCase("<head")) {
            return false;
        }
        if (s.equalsIgnoreCase("</head")) {
            return false;
        }
        if (s.equalsIgnoreCase("<title")) {
            return false;
        }
        if (s.equalsIgnoreCase("</title")) {
            return false;
        }
        if (s.equalsIgnoreCase("<link")) {
            return false;
        }
        if (s.equalsIgnoreCase("<style")) {
            return false;
        }
        if (s.equalsIgnoreCase("<script")) {
            return false;
        }
        if (s.equalsIgnoreCase("</script")) {
            return false;
        }
        if (s.equalsIgnoreCase("</style")) {
            return false;
        }
        if (s.equalsIgnoreCase("<base")) {
            return false;
        }
        if (s.equalsIgnoreCase("<meta")) {
            return false;
        }
        if (s.equalsIgnoreCase("<html")) {
            return false;
        }
        if (s.equalsIgnoreCase("<!--")) {
            return false;
        }
        if (s.equalsIgnoreCase("<frameset")) {
            return false;
        }
        if (s.equalsIgnoreCase("<")) {
            return false;
        }
        if (inStyle) {
            return false;
        }
        return true;
    }

    /**
     * Accepts a match only when the text after it is empty, starts with a non-alphanumeric char,
     * or starts with one of the WebUtil.stemming entries. For example, "run" inside "running"
     * passes only if some entry equals a prefix of "ning".
     */
    private boolean checkStemming(String s, int start) {
        int slen = s.length();
        if (start >= slen || !Character.isLetterOrDigit(s.charAt(start))) {
            return true;
        }
        for (int i = 0; i < WebUtil.stemming.length; i++) {
            int len = WebUtil.stemming[i].length();
            if (len + start <= slen) {
                if (WebUtil.stemming[i].equals(s.substring(start, start + len))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If the text matches any of the keywords insert the highlight HTML code
     *
     * @exception IOException Normal I/O errors.
     */
    private void checkTerms() throws IOException {
        String text, collapsed;


        // Text met before any body tag is treated as the start of the body, and the base tag is
        // inserted first.
        if (!inBody && !endBody) {
            inBody = true;
            checkAndWriteBase();
        }

        // processData only calls this method when data is neither a space char, '<' nor end of
        // stream, so text always holds at least one char.
        StringBuffer textBuf = new StringBuffer();
        StringBuffer collapsedBuf = new StringBuffer();
        boolean skip_space = false;
        /* Read until the start of the next html tag.  Also copy the text
           but collapse runs of space characters into one space */
        while (data != -1 && data != '<') {
            // Each run of space, CR, LF or tab becomes one space in collapsed: "a \r\n b" gives "a
            // b". Term positions are found in collapsed, so matches can span line breaks.
            textBuf.append((char) data);
            if (spaceChars.indexOf(data) != -1) {
                if (!skip_space) {
                    skip_space = true;
                    collapsedBuf.append(' ');
                }
            } else {
                skip_space = false;
                collapsedBuf.append((char) data);
            }
            data = read();
        }

        text = new String(textBuf);
        collapsed = new String(collapsedBuf);

        /* Note: the term positions are indexes into collapsed, not into text */
        BitSet startTermArray = new BitSet(collapsed.length() + 1);
        BitSet endTermArray = new BitSet(collapsed.length() + 1);
        for (int t = 0; t < terms.length; t++) {
            int start = 0;
            int index;
            String term = terms[t];
            String matchText = collapsed;
            // An all-lowercase term is compared against lowercased text; a term with any capital
            // letter must match exactly.
            if (term.toLowerCase().equals(term)) {
                matchText = collapsed.toLowerCase();
            }
            while (start < matchText.length()) {
                index = matchText.indexOf(term, start);
                if (index == -1) {
                    break;
                }
                // start moves past the match even when it is rejected, so the same position is not
                // retried.
                start = index + term.length();
                // Rejects matches that begin in the middle of a word.
                if (index != 0 && Character.isLetterOrDigit(matchText.charAt(index - 1))) {
                    continue;
                }
                if (!checkStemming(matchText, index + term.length())) {
                    continue;
                }
                startTermArray.set(index);
                endTermArray.set(index + term.length());
            }
        }

        // output the original text, wrapping the matched words in highlight markup
        int cur_st = 0;
        int original_st = 0;
        while (true) {
            if (startTermArray.get(cur_st)) {
                // Outside a link, an empty named anchor is written. Inside a link, the open link
                // is closed first; if that link has no name attribute, the marker anchor is closed
                // and the saved link tag reopened. Otherwise the marker stays open until the
                // page's own closing tag.
                if (addLocalAnchor) {
                    String anchorStr = "<a name=\"" + MATCH_NAME_PREFIX + total_match + "\">";
                    if (inAnchor) {
                        if (lastAnchorString.toLowerCase().indexOf("name=") != -1) {
                            writeHL("</a>" + anchorStr);
                        } else {
                            writeHL("</a>" + anchorStr + "</a>" + lastAnchorString);
                        }
                    } else {
                        writeHL(anchorStr + "</a>");
                    }
                }
                total_match++;
                if (raiseFont) {
                    writeHL("<BIG>");
                }
                // No extra B tag is added inside an existing bold run.
                if (!inBold && bold) {
                    writeHL("<B>");
                }
                writeHL("<font STYLE=\"background:#ffff00\" ");
                if (changeColor) {
                    writeHL("color=\"#" + color + "\"");
                }
                writeHL(">");
                if (blink) {
                    writeHL("<blink>");
                }
            }
            write(text.charAt(original_st));
            // The end bit one position ahead means the match ends with the char just written, so
            // the closing tags go after it.
            if (endTermArray.get(cur_st + 1)) {
                if (blink) {
                    writeHL("</blink>");
                }
                writeHL("</font>");
                if (!inBold && bold) {
                    writeHL("</B>");
                }
                if (raiseFont) {
                    writeHL("</BIG>");
                }
            }
            if (original_st + 1 == text.length()) {
                break;
            }
            // A char followed by another whitespace char shares its collapsed index, so cur_st
            // stays put.
            if ((spaceChars.indexOf(text.charAt(original_st)) == -1) ||
                    (spaceChars.indexOf(text.charAt(original_st + 1)) == -1)) {
                cur_st++;
            }
            original_st++;
        }
        notifyProgress();
    }

    // Thread interface

    /**
     * Runs the highlighting of the page.
     */
    public void run() {
        // Runs the highlighting on the calling thread, then records the server's activity
        // timestamp.
        highlight();
        WebServer.setActiveTimestamp();
    }


    /**
     * Dispatches on the lookahead byte. Text inside applets, framesets, noframes and style blocks,
     * and every whitespace byte, is copied verbatim without term matching.
     */
    private void processData() throws IOException {
        while (data != -1) {
            if (data == '<') {
                doTag();
            } else if (inApplet || inFrameSet || inNoFrames || inStyle || spaceChars.indexOf(data) != -1) {
                write(data);
                data = read();
            } else {
                checkTerms();
            }
        }
    }

    /**
     * Writes an error message in place of the page and flags the error to the page and to
     * progressNotify.
     */
    private void setErrorStatus(String errordocstr) {
        // Create the highlight document if it does not exist yet, so the
        // error message can be shown in its place.
        try {
            // The highlight file is created here only when the failure came before highlight()
            // opened it, so the error text always has a file to go into.
            if (bosHLDoc == null && hlpage != null) {

                hlpage.setHLDocName(WebUtil.randomFilename("t", "htm", WebContext.DIR_DATA + File.separator + "hldocs"));
                bosHLDoc = new BufferedOutputStream(new FileOutputStream(WebContext.DIR_DATA + File.separator + "hldocs" + File.separator + hlpage.getHLDocName()), 4096);
            }

            write(errordocstr);
        } catch (IOException ex) {
            Log.error_log.println("HTMLHighlighter::setErrorStatus exception " + ex.getMessage());
            Log.error_log.print(Log.LOG_LEVEL_ALL, ex);
        }

        if (hlpage != null) {
            hlpage.setTotalMatch(total_match);
        }
        if (progressNotify != null) {
            progressNotify.setError(true);
        }
        notifyStatusChange(HLPage.STATUS_ERROR); /* Error connecting to URL */
    }


    public int highlight() {
        String pageURL;
        String contentType = "text/html";
        String cacheFilename = null;


        // The count is reset so a reused highlighter starts from zero.
        total_match = 0; // set intial match count to Zero

        if (hlpage == null) {
            return total_match;
        }
        progressNotify = hlpage.getProgressNotification();
        terms = hlpage.getTerms();

        logo_str = "<a href=\"$EXP_HOST_SERVER\"><img src=\"$EXP_HOST_SERVER/images/express_gray.jpg\" width=144 height=41 border=0></a><br><table cellspacing=0 cellpadding=0 border=0><tr><td valign=center><font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" color=\"#000000\"><b>&nbsp;View page: &nbsp;</b></font></td><td><a href=\"$EXP_HOST_SERVER/?catpg=%2FView%3Fprev%3D1\"><img src=\"$EXP_HOST_SERVER/images/prev.gif\" alt=\"next\" width=43 height=15 border=0></a></td><td>&nbsp;&nbsp;</td><td><a href=\"$EXP_HOST_SERVER/?catpg=%2FView%3Fnext%3D1\"><img src=\"$EXP_HOST_SERVER/images/next.gif\" alt=\"next\" width=43 height=15 border=0></a></td></tr></table>";

        pageURL = hlpage.getURLString();
        if (isURLHttp(pageURL) && pageURL.toLowerCase().indexOf("http://") != 0) {
            pageURL = "http://" + pageURL;
        }
        if (hlpage != null) {
            if (hlpage.getRequestMethod() == WebConstants.HTTP_POST) {
                isPostURL = true;
                if (hlpage.getRequestData() != null) {
                    postData = hlpage.getRequestData();
                }
            }
        }
        String urlKey;
        // POST keys include the escaped request data, so different form submissions get separate
        // cache entries.
        if (isPostURL) {
            urlKey = pageURL + WebUtil.escape(postData);
        } else {
            urlKey = pageURL;
        }
        String cachedName = getCacheName(urlKey);
        try {
            URLConnection urlc;

            // Cache miss: the page is fetched over the network and copied into a new cache file as
            // it streams.
            if (cachedName == null) {

                Log.trace_log.println("Highlighting: " + pageURL + " [" + hlpage.getTermsString() + "]");
                urlc = (new URL(pageURL)).openConnection();
                notifyStatusChange(HLPage.STATUS_CONTACTING); /* Connecting to URL */
                // The request body must be written and closed before getInputStream, which sends
                // the request and opens the response.
                if (isPostURL) {
                    urlc.setDoOutput(true);
                    PrintStream ps = new PrintStream(urlc.getOutputStream());
                    if (postData != null) {
                        ps.print(postData);
                    }
                    ps.close();
                    isPostURL = true;
                }
                bis = new BufferedInputStream(urlc.getInputStream());
                notifyStatusChange(HLPage.STATUS_CONTACTED); /* Notify server is found */
                content_length = urlc.getContentLength();

                contentType = urlc.getContentType();
                // Drops parameters such as charset: "text/html; charset=UTF-8" becomes
                // "text/html".
                if (contentType != null) {
                    int scIndex = contentType.indexOf(";");
                    if (scIndex != -1) {
                        contentType = contentType.substring(0, scIndex);
                    }
                }
                if (contentType == null || contentType.length() == 0 || contentType.equalsIgnoreCase("unknown/unknown")) {
                    contentType = "text/html";
                }

                URL url = urlc.getURL();
                String orgURLStr = url.toString();
                baseURL = orgURLStr.substring(0, orgURLStr.lastIndexOf("/") + 1);
                baseHost = url.getAuthority();

                /* Cache the connect data the fisrt time we open */
                String temp_filename = WebUtil.randomFilename("o", WebContext.getContentTypeSuffix(contentType), WebContext.DIR_DATA + File.separator + "hldocs");
                cacheFilename = WebContext.DIR_DATA + File.separator + "hldocs" + File.separator + temp_filename;
                bosDoc = new BufferedOutputStream(new FileOutputStream(cacheFilename), 4096);
                String tmpCacheImgFilename = WebContext.DIR_DATA + File.separator + "hldocs" + File.separator + IMGFILE + temp_filename;
                bosImgDoc = new BufferedOutputStream(new FileOutputStream(tmpCacheImgFilename), 4096);

            } else {


                Log.trace_log.println("Highlighting: " + pageURL + " [" + hlpage.getTermsString() + "] from local : " + cachedName);
                File cachef = new File(cachedName);
                // Cache hit: content that is neither HTML nor plain text is served straight from
                // the cached file with zero matches.
                contentType = WebContext.guessContentType(cachedName);
                if (!contentType.equals("text/html") && !contentType.equals("text/plain")) {
                    hlpage.setContentType(contentType);
                    hlpage.setHLDocName(cachef.getName());
                    hlpage.setTotalMatch(total_match);
                    notifyStatusChange(HLPage.STATUS_DONE); /* Complete or unhighlightable page, finished loading */
                    return total_match;
                }
                bis = new BufferedInputStream(new FileInputStream(cachedName), 4096);
                highlight_cache = true;
            }
            data = read(); // read the first character

            /* Some web servers send the HTTP/1.1 status line and headers inside the body */
            String mustMatch = "HTTP/1.1";
            int mustMatchLen = mustMatch.length();
            int numMatch = 0;
            StringBuffer ignoreHeaderSB = new StringBuffer();
            while (numMatch < mustMatchLen) {
                boolean eqIgnCase = (data == mustMatch.charAt(numMatch++));
                if (eqIgnCase == true) {
                    ignoreHeaderSB.append((char) data);
                    data = read();
                } else {
                    break;
                }
            }
            if (numMatch > 1) {
                if (numMatch >= mustMatchLen) {
                    // readLine reads from the same buffered stream, bypassing read(), so header
                    // bytes do not count toward consumed. The char already read after "HTTP/1.1"
                    // is put back into the buffer before the lines are read.
                    DataInputStream dis = new DataInputStream(bis);
                    ignoreHeaderSB.append((char) data);
                    String line;
                    while ((line = dis.readLine()) != null) {
                        ignoreHeaderSB.append(line + "\r\n");
                        if (line.equals("")) break;
                    }
                    Log.trace_log.println("Highlighting [HTTP/1.1 workaround]: " + pageURL + " Ignore header: [\r\n" + ignoreHeaderSB + "]");
                    // Header lines are split on ": ", and only the exact key Content-Type
                    // overrides the content type.
                    Hashtable headers = new Hashtable();
                    WebUtil.parseNameValuePairs(headers, ignoreHeaderSB.toString(), "\r\n", ": ");
                    String raw_contentType = (String) headers.get("Content-Type");
                    if (raw_contentType != null) {
                        contentType = raw_contentType;
                    }
                    hlpage.setContentType(contentType);
                    // Loads the first body byte after the blank line that ends the headers.
                    data = read();
                } else {
                    Log.trace_log.println("Highlighting [HTTP/1.1 workaround check]: " + pageURL + " Direct Output: [" + ignoreHeaderSB + "]");
                    // we cannot find HTTP/1.1 string
                    inBody = true;
                    checkAndWriteBase();
                    write(ignoreHeaderSB.toString());
                }
            }

            // Non-HTML content is copied raw: the cache file becomes the displayed document, no
            // original copy is kept, and the image file is closed. The lookahead byte is written
            // first because it was read before the bulk loop.
            if (!contentType.equals("text/html") && !contentType.equals("text/plain")) {
                hlpage.setHLDocName(new File(cacheFilename).getName());
                hlpage.setContentType(contentType);
                bosHLDoc = bosDoc;
                bosDoc = null;
                bosImgDoc.close();
                bosImgDoc = null;
                notifyProgress();
                notifyStatusChange(HLPage.STATUS_RETRIEVING); /* Retrieval complete, highlighting */
                byte[] bs = new byte[1024];
                bosHLDoc.write(data);
                int rcount;
                while ((rcount = bis.read(bs)) != -1) {
                    bosHLDoc.write(bs, 0, rcount);
                    notifyProgress();
                }
            } else {
                // The highlight file name takes its suffix from the page's stored content type.
                hlpage.setHLDocName(WebUtil.randomFilename("t", WebContext.getContentTypeSuffix(hlpage.getContentType()), WebContext.DIR_DATA + File.separator + "hldocs"));
                bosHLDoc = new BufferedOutputStream(new FileOutputStream(WebContext.DIR_DATA + File.separator + "hldocs" + File.separator + hlpage.getHLDocName()), 4096);
                /* Wrap plain text documents in HTML */
                if (contentType.equals("text/plain")) {
                    writeHL("<HTML>");
                    writeImg("<HTML>");
                    checkAndWriteBase();
                    writeAd();
                    writeHL("<pre>");
                    baseURL = null;
                    baseHost = null;
                }
                notifyProgress();
                notifyStatusChange(HLPage.STATUS_RETRIEVING); /* Retrieval complete, highlighting */
                processData();
                // Covers pages that never showed a closing body or html tag or a frameset; it does
                // nothing if the script was already written.
                writeMatchFrameLogic();
                if (contentType.equals("text/plain")) {
                    writeHL("</pre> </HTML>");
                    writeImg("</HTML>");
                }
            }
            hlpage.setTotalMatch(total_match);
            notifyStatusChange(HLPage.STATUS_DONE); /* Complete or unhighlightable page, finished loading */
        } catch (MalformedURLException e) {

            setErrorStatus("<a href=\"" + htmlEncode(pageURL) + "\"> " + htmlEncode(pageURL) + "</a><br>" + "Malformed URL or Unsupported Protocol.");

        } catch (IOException e) {

            // The message opens with a closing anchor, so a link left open by partial output ends
            // before the error text.
            setErrorStatus("</a><br><h2>The web page you want to display is not available:</h2>" +
                    "Address:<a href=\"" + htmlEncode(pageURL) + "\"> " + htmlEncode(pageURL) + "</a>" +
                    "<br>The web page may be outdated, or the server that should display the web" +
                    " page may be malfunctioning.");
            Log.error_log.println("HTMLHighlighter::highlight exception" + e.getMessage());
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);

        } catch (Throwable e1) {

            setErrorStatus("<a href=\"" + htmlEncode(pageURL) + "\"> " + htmlEncode(pageURL) + "</a><br>" +
                    "Error loading page. You may still be able to load the page by " +
                    "clicking on the hyperlink above.");
            Log.error_log.println("HTMLHighlighter::hihglight Throwable");
            Log.error_log.print(Log.LOG_LEVEL_ALL, e1);

        } finally {
            // Closes every stream whether or not highlighting succeeded. A fetched page
            // (cacheFilename set) is then registered in the cache, even after an error, under the
            // page URL plus any escaped POST data.
            try {
                if (bis != null) {
                    bis.close();
                    bis = null;
                }
                if (bosHLDoc != null) {
                    bosHLDoc.close();
                    bosHLDoc = null;
                }
                if (bosDoc != null) {
                    bosDoc.close();
                    bosDoc = null;
                }
                if (bosImgDoc != null) {
                    bosImgDoc.close();
                    bosImgDoc = null;
                }
                if (cacheFilename != null) {
                    if (postData != null) {
                        putCache(pageURL + WebUtil.escape(postData), cacheFilename);
                    } else {
                        putCache(pageURL, cacheFilename);
                    }
                }
            } catch (IOException e) {
            }
            // Wakes waiting readers one final time with the done flag set.
            if (progressNotify != null) {
                progressNotify.setDone(true);
                progressNotify.notifyChange();
            }
        }
        return total_match;
    }

    /**
     * return the total match count
     *
     * @return int
     */
    public int getTotalMatch() {
        return total_match;
    }

    // return the highlighted document in as a String
    public String highlightString(String input, String keyTerms) {
        String result;
        total_match = 0; // set intial match count to Zero
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream(input.length());
            terms = WebUtil.parseTerms(keyTerms);
            // StringBufferInputStream yields the low byte of each char, and baos.toString decodes
            // with the platform default charset.
            bis = new BufferedInputStream(new StringBufferInputStream(input));
            bosHLDoc = new BufferedOutputStream(baos);
            bosDoc = null;
            bosImgDoc = null;
            baseURL = null;
            baseHost = null;
            addLocalAnchor = false;
            modify_tags = false;
            data = read();
            processData();
            writeMatchFrameLogic();
        } catch (Exception ex) {
            Log.error_log.println("HTMLHighlight::highlightString exception " + ex.getMessage());
            Log.error_log.print(Log.LOG_LEVEL_ALL, ex);
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                    bis = null;
                }
                if (bosHLDoc != null) {
                    bosHLDoc.close();
                    bosHLDoc = null;
                }
            } catch (IOException ex) {
            }
        }

        if (baos != null) {
            result = baos.toString();
        } else {
            result = "";
        }
        return result;
    }

    /**
     * These synchronized statics guard the shared cache map across highlighter threads.
     */
    public static synchronized void adjustCacheSize() {
        urlCache.adjustSize();
    }

    public static synchronized void initCache() {
        urlCache = new HashQueue();
    }

    public static synchronized void putCache(String urlStr, String tempFilename) {
        urlCache.put(urlStr, tempFilename);
    }

    public static synchronized String getCacheName(String urlStr) {
        return (String) urlCache.get(urlStr);
    }

    public static synchronized void removeCache(String urlStr) {
        urlCache.remove(urlStr);
    }

    private void getBaseURL(String tag) throws IOException {
        writeImg(tag);
        String ltag = tag.toLowerCase();
        int href, p1;
        if ((href = ltag.indexOf("href=")) != -1) {

            p1 = href + "href=".length();
            while (p1 < ltag.length() && (ltag.charAt(p1) == '\"' || ltag.charAt(p1) == ' ')) p1++;
            baseURL = tag.substring(p1, ltag.lastIndexOf("/") + 1);
            if (baseURL.indexOf("http://") == 0) {
                baseHost = baseURL.substring("http://".length(), baseURL.indexOf("/", "http://".length() + 1));
            }
        }
    }


    /**
     * This routime append "codebase=http://<currentserver> to the applet tag
     */

    private boolean handleAppletTag(String tag) throws IOException {
        String ltag = tag.toLowerCase();
        if (ltag.indexOf("codebase=") == -1 && baseURL != null) {
            write(tag.substring(0, "<applet".length()));
            write(" codebase=\"" + baseURL + "\" ");
            write(tag.substring("<applet".length()));
            return true;
        }
        return false;
    }


    /**
     * Fetch the value of the given attribute: skips quotes, '=' and spaces
     * after the attribute name and stops at a quote, space or >
     */
    private String getTagValue(String tag, String tagStr) {
        // Finds the first occurrence of the attribute name anywhere in the lowercased tag. For
        // href in <a href="x.htm">, the '=' and quote are skipped and the value ends at the next
        // quote, giving "x.htm". An empty value gives null.
        String str = tag.toLowerCase();
        String tagStrLC = tagStr.toLowerCase();
        String space1 = "'\"= ";
        String space2 = "'\" >";
        int pstart, pend;
        if ((pstart = str.indexOf(tagStrLC)) == -1) {
            return null;
        }
        pstart += tagStrLC.length();
        while (space1.indexOf(str.charAt(pstart)) != -1) ++pstart;
        pend = pstart;
        while (space2.indexOf(str.charAt(pend)) == -1) ++pend;
        if (pend > pstart) {
            return tag.substring(pstart, pend);
        } else {
            return null;
        }
    }

    /**
     * Relative URLs (no colon) and http URLs return true; any other scheme, such as mailto:,
     * returns false.
     */
    private boolean isURLHttp(String str) {
        if (str.indexOf(":") == -1) {
            return true;
        }
        if (str.toLowerCase().indexOf("http://") == 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasLocalAnchor(String str) {
        if (str.indexOf("#") != -1) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the first occurrence of the attribute's value in the tag with its resolved absolute
     * form; the tag is returned unchanged when the value is missing or not http.
     */
    private String changeURLToAbsolute(String tag, String tagStr) {
        String valueStr;
        if ((valueStr = getTagValue(tag, tagStr)) == null) {
            return tag;
        }

        if (!isURLHttp(valueStr)) {
            return tag;
        }
        String v = resolveRelativeURL(valueStr);

        int index;
        if ((index = tag.indexOf(valueStr)) != -1) {
            return tag.substring(0, index) + v + tag.substring(index + valueStr.length());
        }
        return tag;
    }


    /**
     * Returns a rewritten tag, the unchanged tag, or null. A value with a query string gives back
     * the tag itself, so the caller writes it unchanged to both copies. Null means the caller
     * writes the tag normally. Otherwise the link is pointed at HLPage with the escaped absolute
     * URL and the terms, so following it highlights the target page too.
     */
    private String changeHTMLViaExpress(String tag, String tagStr)
            throws IOException {
        String valueStr;

        if ((valueStr = getTagValue(tag, tagStr)) == null) {
            return null; /* just copy it */
        }

        if (valueStr.indexOf("?") != -1) {
            return tag;
        }

        if (!isURLHttp(valueStr)) {
            return null;
        }

        if (hasLocalAnchor(valueStr)) {
            return null;
        }

        /* We need to treat this URL as relative to whatever is the current base */
        String v = resolveRelativeURL(WebUtil.htmlUnEscape(valueStr));

        int index;
        if (WebUtil.isHTMLPage(v) && (index = tag.indexOf(valueStr)) != -1) {
            String an = "$EXP_HOST_SERVER/HLPage?pg=" + WebUtil.escape(v) + "&ht=" + WebUtil.escape(hlpage.getTermsString());
            String tmp = tag.substring(0, index) + an + tag.substring(index + valueStr.length());
            // Keeps the saved anchor in step, so checkTerms reopens the rewritten link rather than
            // the original one after a match.
            if (lastAnchorString != null && lastAnchorString.compareTo(tag) == 0) {
                lastAnchorString = tmp;
            }
            return tmp;
        }
        return null;
    }


    private void handleLinkTag(String tag) throws IOException {
        write(changeURLToAbsolute(tag, "href"));
    }

    /**
     * An odd number of double quotes means the '>' that ended the tag lies inside a quoted value,
     * so reading continues until the quotes balance and a '>' follows. The url attribute is then
     * resolved: content="0; url=next.htm" yields "next.htm" for resolution.
     */
    private void handleMetaTag(String tag) throws IOException {

        //	defer input until reach closing tag '>'
        String mtag;
        int count = tag.length();
        boolean insq = false;
        for (int i = 0; i < count; i++) {
            if (tag.charAt(i) == '"') {
                insq = !insq;
            }
        }

        if (insq) {
            StringBuffer sb = new StringBuffer();
            sb.append(tag);
            while ((data = read()) != -1) {
                sb.append((char) data);
                if (data == '"') {
                    insq = !insq;
                }
                if (!insq && data == '>') {
                    break;
                }
            }
            if (data != -1) { // skip >
                data = read();
            }
            mtag = sb.toString();
        } else {
            mtag = tag;
        }
        write(changeURLToAbsolute(mtag, "url"));
    }

    /**
     * The highlighted copy gets the HLPage link and the cache keeps the original tag; returns
     * false when no rewrite applies.
     */
    private boolean handleAnchorTag(String tag) throws IOException {
        String newTag;
        if ((newTag = changeHTMLViaExpress(tag, "href")) != null) {
            writeHL(newTag);
            writeOrg(tag);
            return true;
        } else {
            return false;
        }
    }


    private boolean handleFrameTag(String tag) throws IOException {
        String newTag;
        if ((newTag = changeHTMLViaExpress(tag, "src")) != null) {
            writeHL(newTag);
            writeOrg(tag);
            return true;
        } else {
            return false;
        }
    }

    private static String htmlEncode(String s) {
        // String.valueOf makes a null argument encode as the text "null".
        String str = String.valueOf(s);
        StringBuffer sb = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String jsStringEncode(String s) {
        String str = String.valueOf(s);
        StringBuffer sb = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < 0x20 || c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>'
                    || c == '&' || c == '\u2028' || c == '\u2029') {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String processAdString(String ad) {
        int count = ad.length();
        StringBuffer sb = new StringBuffer();
        String exclude = "\r\n";
        for (int i = 0; i < count; i++) {
            char c = ad.charAt(i);
            if (exclude.indexOf(c) != -1) {
                continue;
            }
            if (c == '\'') {
                sb.append("\\");
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Copies the text, starting with the lookahead byte, to both outputs without highlighting
     * until the lowercased buffer contains matchStr, which must be given in lowercase. It stops
     * early at end of stream and always returns true.
     */
    private boolean readUntilString(String matchStr)
            throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append((char) data);
        while (sb.toString().toLowerCase().indexOf(matchStr) == -1) {
            if ((data = read()) == -1) {
                break;
            }
            sb.append((char) data);
        }
        writeHL(sb.toString());
        writeOrg(sb.toString());
        // The last char appended closes the match, so data moves on to the next unread byte.
        if (data != -1) { //skip > character
            data = read();
        }
        return true;
    }

    /**
     * Script bodies are copied unmarked through the closing tag, so terms inside code are never
     * wrapped in markup.
     */
    private boolean handleScriptTag(String tag) throws IOException {
        writeHL(tag);
        writeOrg(tag);
        return readUntilString("</script>");
    }

    /**
     * Title text is copied unmarked, since markup is not rendered inside a title.
     */
    private boolean handleTitleTag(String tag) throws IOException {
        writeHL(tag);
        writeOrg(tag);
        return readUntilString("</title>");
    }


}
