/*
 * Reads and renders a profile's search and highlight preferences. service picks the profile first:
 * a path containing "/admin/" uses WebContext.defaultUserProfile, and every other path uses the
 * requesting user's profile. The four Do* paths copy form fields into that profile through
 * setSearchOptions or setHighlightOptions. They then redirect back to the matching display page
 * with update=1, plus closeme=1 when "ok" was posted, and call update(). Display paths fill a
 * template's placeholders from the profile and write an event-log line; any unmatched path gets
 * the user search options page.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.IOException;

public class GeneralOptionsHandler implements RequestHandler, WebConstants {
    
  public void service(HTTPRequest request, HTTPResponse response)
    throws IOException {
    
    response.setExpires(ALWAYS_EXPIRE);
    UserProfile userProf;

    String path = request.getPath();
    // This is indexOf, not a prefix test, so "/admin/" anywhere in the path selects the shared
    // default profile.
    if (path.indexOf("/admin/")!=-1) {
      userProf = WebContext.defaultUserProfile;
    } else {
      userProf = request.getUserStatus().getUserProfile();            
    } // else

    if (path.equals("/DoSearchOptions")) {
        
      setSearchOptions(userProf, request);

      if (request.getParameter("ok") != null) {
        // The redirect is issued before userProf.update() is called. Each Do* branch keeps this
        // order.
        response.sendRedirect("/SearchOptions?update=1&closeme=1");
      } else {
        response.sendRedirect("/SearchOptions?update=1");
      }
      
      userProf.update();

    } else if (path.equals("/admin/DoSearchOptions")) {
        
      setSearchOptions(userProf, request);

      if (request.getParameter("ok") != null) {
        response.sendRedirect("/admin/SearchOptions?update=1&closeme=1");
      } else {
        response.sendRedirect("/admin/SearchOptions?update=1");
      }

      userProf.update();

    } else if (path.equals("/DoHighlightOptions")) {

      setHighlightOptions(userProf, request);

      if (request.getParameter("ok") != null) {
        response.sendRedirect("/HighlightOptions?update=1&closeme=1");
      } else {
        response.sendRedirect("/HighlightOptions?update=1");
      }
      
      userProf.update();

    } else if (path.equals("/admin/DoHighlightOptions")) {

      setHighlightOptions(userProf, request);

      if (request.getParameter("ok") != null) {
        response.sendRedirect("/admin/HighlightOptions?update=1&closeme=1");
      } else {
        response.sendRedirect("/admin/HighlightOptions?update=1");
      }
      
      userProf.update();

    } else if (path.equals("/HighlightOptions")) {

      sendHighlightOptions("usr_op_highlight.htm", userProf, request, response);
      // Event line format: the user ID, then PREFS for user pages or ADMIN for admin pages, then
      // the page name.
      Log.event_log.println(userProf.getUserId() + ", " +
                            "PREFS" + ", " +
                            "Highlight");    // SEARCH, PREFS, ADMIN
                            
    } else if (path.equals("/admin/HighlightOptions")) {
        sendHighlightOptions("admin_op_highlight.htm", userProf, request, response);
        Log.event_log.println(userProf.getUserId() + ", " + 
                              "ADMIN" + ", " +
                              "Highlight");    // SEARCH, PREFS, ADMIN

    } else if (path.equals("/admin/SearchOptions")) {
            
        sendSearchOptions("admin_op_search.htm", userProf, request, response);
        Log.event_log.println(userProf.getUserId() + ", " + 
                                "ADMIN" + ", " +
                                "General");    // SEARCH, PREFS, ADMIN

    } else {
        sendSearchOptions("usr_op_search.htm", userProf, request, response);
        Log.event_log.println(userProf.getUserId() + ", " + 
                                "PREFS" + ", " +
                                "General");    // SEARCH, PREFS, ADMIN
    } 
      
  } // service

  /**
   * Each LABEL constant is an index into both the exp and act arrays and must equal the position
   * of its placeholder in exp. UPDATE and CLOSEME, at 0 and 1, are used by both option pages.
   */
  static private int LABEL_UPDATE = 0;
  static private int LABEL_CLOSEME = 1; 
  static private int LABEL_LOOKAHEAD = 2;
  static private int LABEL_SHOW_SUMMARY = 3;
  static private int LABEL_TIMEOUT = 4;
  static private int LABEL_NOSHOW_SUMMARY = 5;
  static private int LABEL_NOHIDE_SUMMARY = 6;
  static private int LABEL_RELEVANCE_MODE = 7;
  static private int LABEL_SIZE_SAVEDQUERY = 8;
  static private int LABEL_HIDE_SUMMARY = 9;
  static private int LABEL_SPEED_MODE = 10;
  static private int LABEL_SIZE_RECENT = 11;
  static private int LABEL_PREFETCH_DISABLED = 12;
  static private int LABEL_PREFETCH_ENABLED = 13;
  static private int LABEL_SHOWSCORE = 14;
  static private int LABEL_EXPERT = 15;

  /**
   * Fills all sixteen act slots from the profile, then expands the template with the profile. Each
   * pair of radio buttons gets complementary values, one "checked" and one "unchecked", so exactly
   * one of the pair is marked.
   */
  private static void sendSearchOptions(String optionPageType, UserProfile userProf, HTTPRequest request,
    HTTPResponse response) throws HTTPException {
    String[] exp = {
        "$EXP_UPDATE_OPENER",
        "$EXP_CLOSEME",
        "$EXP_LOOKAHEAD",    // LABEL_LOOKAHEAD
        "$EXP_SHOW_SUMMARY", // LABEL_SHOW_SUMMARY
        "$EXP_TIMEOUT",
        "$EXP_NOSHOW_SUMMARY",
        "$EXP_NOHIDE_SUMMARY",
        "$EXP_RELEVANCE_MODE",
        "$EXP_SIZE_SAVEDQUERY",
        "$EXP_HIDE_SUMMARY",
        "$EXP_SPEED_MODE",
        "$EXP_SIZE_RECENT",
        "$EXP_PREFETCH_DISABLED",
        "$EXP_PREFETCH_ENABLED",
        "$EXP_SHOWSCORE",
        "$EXP_EXPERT"
    };

    String[] act = new String[exp.length];

    // Update when requested
    if (request.getParameter("update") != null) {
      // The value is "1" when the update parameter is present with any value and "0" otherwise;
      // closeme works the same way.
      act[LABEL_UPDATE] = "1";
    } else {
      act[LABEL_UPDATE] = "0";
    }

    // Closeme when requested 
    if (request.getParameter("closeme") != null) {
      act[LABEL_CLOSEME] = "1";
    } else {
      act[LABEL_CLOSEME] = "0";
    }

    // Lookahead
    act[LABEL_LOOKAHEAD] = String.valueOf(userProf.getLookAhead());

    // Show Summary
    if (userProf.getShowSummary()) {
      act[LABEL_SHOW_SUMMARY] = "checked";
      act[LABEL_HIDE_SUMMARY] = "unchecked";
    } else {
      act[LABEL_SHOW_SUMMARY] = "unchecked";
      act[LABEL_HIDE_SUMMARY] = "checked";
    } // else

    // Timeout
    int timeout = userProf.getTimeout();
    // The profile keeps the timeout in milliseconds, and it is shown in seconds by integer
    // division: 30000 shows "30" and 1500 shows "1".
    act[LABEL_TIMEOUT] = String.valueOf(timeout/1000);

    // No of docs to elide
    act[LABEL_NOSHOW_SUMMARY] = String.valueOf(userProf.getNoDocsShowSummary());
    act[LABEL_NOHIDE_SUMMARY] = String.valueOf(userProf.getNoDocsHideSummary());

    // show score
    boolean showscore = userProf.getShowScore();
    if (showscore) {
        act[LABEL_SHOWSCORE] = "checked";
    } else {
        act[LABEL_SHOWSCORE] = "unchecked";
    }
    
    // Beginner
    act[LABEL_EXPERT] = (!userProf.getBeginnerMode()) ? "checked" : "unchecked";
    
    // Mode (0 is relevance mode)
    if (userProf.getMode()==0) {
      act[LABEL_RELEVANCE_MODE] = "checked";
      act[LABEL_SPEED_MODE] = "unchecked";
    } else {
      act[LABEL_RELEVANCE_MODE] = "unchecked";
      act[LABEL_SPEED_MODE] = "checked";
    } // else

    // Size saved queries
    act[LABEL_SIZE_SAVEDQUERY] = String.valueOf(userProf.getMaxSavedQuerySize());

    // Prefetch graphics
    boolean cg = userProf.getPrefetchGraphics();
    if (cg) {
        act[LABEL_PREFETCH_ENABLED] = "checked";
        act[LABEL_PREFETCH_DISABLED] = "unchecked";
    } else {
        act[LABEL_PREFETCH_ENABLED] = "unchecked";
        act[LABEL_PREFETCH_DISABLED] = "checked";
    }

    response.sendResponseFromTemplate(optionPageType, exp, act, 
                                      userProf);
  }

  /**
   * The highlight page's indices reuse 2 through 6, which the search page also uses. This works
   * because each page builds its own exp array, and only UPDATE and CLOSEME are shared.
   */
  static private int LABEL_BOLD = 2;
  static private int LABEL_RAISEFONT = 3;
  static private int LABEL_CHANGE_COLOR = 4;
  static private int LABEL_BLINK = 5;
  static private int LABEL_COLOR_CHOICES = 6;
  /**
   * colorValues and colorNames are parallel: colorNames[i] labels the swatch whose value is
   * colorValues[i], so both need the same length and order.
   */
  private static final String[] colorValues = { "000000", "008000", "00FF00", "78F0B4", "DB9370", 
                                                "004080", "800080", "FF0000", "FF7F00", "808040" };
  private static final String[] colorNames = { "Black", "Green", "Lime", "Aqua", "Tan",
                                               "Navy", "Purple", "Red", "Coral", "Olive" };

  /**
   * Uses the same update and closeme handling as the search page, four checkboxes, and a generated
   * grid of radio buttons for the color.
   */
  private static void sendHighlightOptions(String optionPageType, UserProfile userProf, HTTPRequest request,
                                           HTTPResponse response) throws HTTPException {
    String[] exp = {
        "$EXP_UPDATE_OPENER",
        "$EXP_CLOSEME",
        "$EXP_BOLD",         // LABEL_BOLD
        "$EXP_RAISEFONT",    // LABEL_RAISEFONT
        "$EXP_CHANGE_COLOR",
        "$EXP_BLINK",
        "$EXP_COLOR_CHOICES",
    };

    String[] act = new String[exp.length];

    // Update when requested
    if (request.getParameter("update") != null) {
      act[LABEL_UPDATE] = "1";
    } else {
      act[LABEL_UPDATE] = "0";
    }

    // Closeme when requested 
    if (request.getParameter("closeme") != null) {
      act[LABEL_CLOSEME] = "1";
    } else {
      act[LABEL_CLOSEME] = "0";
    }

    // Bold
    act[LABEL_BOLD] = userProf.getBold() ? "checked" : "unchecked";

    // Color
    String color = WebUtil.toHexColorString(userProf.getColor());

    // Raise font
    act[LABEL_RAISEFONT] = userProf.getRaiseFont() ? "checked" : "unchecked";

    // Change color
    act[LABEL_CHANGE_COLOR] = userProf.getChangeColor() ? "checked" : "unchecked";

    // Blink
    act[LABEL_BLINK] = userProf.getBlink() ? "checked" : "unchecked";

    StringBuffer cbuf = new StringBuffer();
    int numBreaks = 5;
    for (int i = 0; i < colorValues.length; i++) {
        // With numBreaks 5, indices 0 and 5 open a row that starts with a spacer cell. Indices 4
        // and 9 close it with a spacer row spanning 6 columns, which gives two rows of five for
        // the ten colors.
        if (i % numBreaks == 0) cbuf.append("<tr><td width=40>&nbsp;</td>");
        // A radio is preselected only when the profile color's string from
        // WebUtil.toHexColorString equals an entry exactly; otherwise none is checked. The value
        // attribute's closing quote comes from cchecked in both cases.
        String cchecked = (colorValues[i].equals(color)) ? "\" checked" : "\" " ;
        cbuf.append("<td><input type=radio name=color value=\"" + colorValues[i] + cchecked + 
                    " onClick=\"window.changed=true;\">" + 
                    "<font  face=\"MS Sans Serif, Arial, Helvetica\" color=\"#" + colorValues[i] + 
                    "\" size=\"2\">" + colorNames[i] + "</font>&nbsp;&nbsp;&nbsp;</td>\r\n");

        if (i%numBreaks==numBreaks-1) {
            cbuf.append("</tr><tr><td colspan=" + (numBreaks+1) + 
                        "><img src=\"/images/dot_clear.gif\" " + "width=1 height=2" + "" + 
                        "></td></tr>\r\n");
        } // if
    } // for

    act[LABEL_COLOR_CHOICES] = cbuf.toString();
    response.sendResponseFromTemplate(optionPageType, exp, act, userProf);
  }

  /**
   * Checkbox-style fields are reset when absent, since an unchecked box is not posted: score and
   * cg become false, while beginner mode and show summary become true. The number fields no_ss,
   * no_hs, mode, size_saved and la keep their old values when absent.
   */
  private static void setSearchOptions(UserProfile userProf, HTTPRequest request) throws HTTPException {
    String timeout;
    if ((timeout=request.getParameter("timeout"))!=null) {
      try {
        // Seconds become milliseconds in int arithmetic, so "45" stores 45000. Only this parse is
        // caught. A bad value in a later numeric field throws NumberFormatException after the
        // earlier fields have already been set on the profile.
        int newTimeOut = Integer.parseInt(timeout)*1000;
        userProf.setTimeout(newTimeOut);
      } catch (NumberFormatException e) {
        // an empty or non-numeric timeout keeps the old one
      }
    } //if
    String hs;
    if ((hs=request.getParameter("hs"))!=null) {
      // An hs value of "0" shows summaries, and any other posted value hides them.
      userProf.setShowSummary(hs.equals("0"));
    } else {
      userProf.setShowSummary(true);
    } // if
    String no_ss;
    if ((no_ss = request.getParameter("no_ss"))!=null) {
      int newNum=Integer.parseInt(no_ss);
      userProf.setNoDocsShowSummary(newNum);
    } //if
    String no_hs;
    if ((no_hs = request.getParameter("no_hs"))!=null) {
      int newNum=Integer.parseInt(no_hs);
      userProf.setNoDocsHideSummary(newNum);
    } //if
    String mode;
    if ((mode = request.getParameter("mode"))!=null) {
      userProf.setMode(Integer.parseInt(mode));
    } //if
    String score;
    if ((score = request.getParameter("score"))!=null) {
      userProf.setShowScore(score.equals("1"));
    } else {
      userProf.setShowScore(false);
    } // else
    String expert;
    if ((expert = request.getParameter("expert"))!=null) {
      userProf.setBeginnerMode(!expert.equals("1"));
    } else {
      userProf.setBeginnerMode(true);
    } // else
    String size_saved;
    if ((size_saved = request.getParameter("size_saved"))!=null) {
      int newSize = Integer.parseInt(size_saved);
      userProf.setMaxSavedQuerySize(newSize);
    } // if
    String cg = request.getParameter("cg");
    if (cg != null) {
      userProf.setPrefetchGraphics(cg.equals("1"));
    } else {
      userProf.setPrefetchGraphics(false);
    } // if
    String la = request.getParameter("la");
    if (la!=null) {
      int newLevel = Integer.parseInt(la);
      userProf.setLookAhead(newLevel);
    } // if
  } // setSearchOptions

  /**
   * bold, rfont, ccolor and blink are true only for "1" and false when absent, while an absent
   * color keeps the old one.
   */
  private static void setHighlightOptions(UserProfile userProf, HTTPRequest request) throws HTTPException {
    String bold;
    if ((bold=request.getParameter("bold"))!=null) {
      userProf.setBold(bold.equals("1"));
    } else {
      userProf.setBold(false);
    } // if
    String color;
    if ((color=request.getParameter("color"))!=null) {
      // The color is parsed as base 16, so "00FF00" stores 65280. A value that is not hex throws
      // NumberFormatException after bold has already been set.
      userProf.setColor(Integer.parseInt(color, 0x10));
    } // if
    String raiseFont;
    if ((raiseFont = request.getParameter("rfont"))!=null) {
      userProf.setRaiseFont(raiseFont.equals("1"));
    } else {
      userProf.setRaiseFont(false);
    } // if
    String changeColor;
    if ((changeColor=request.getParameter("ccolor"))!=null) {
      userProf.setChangeColor(changeColor.equals("1"));
    } else {
      userProf.setChangeColor(false);
    } // if
    String blink;
    if ((blink=request.getParameter("blink"))!=null) {
      userProf.setBlink(blink.equals("1"));
    } else {
      userProf.setBlink(false);
    } // if
  } // setHighlightOptions
} // class GeneralOptionsHandler
