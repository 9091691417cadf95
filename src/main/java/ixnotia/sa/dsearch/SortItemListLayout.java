/*
 * Writes the HTML table header and the control rows for a result list. Each sortable column header
 * links back to /Titles with the same request parameters, a reset start offset and a sort order.
 * The column the list is currently sorted by gets a lighter background and an arrow, and its link
 * asks for the opposite order, so repeated clicks toggle between orders 1 and -1. The header opens
 * a table that only the footer closes, so the two must be written as a pair around the rows.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.util.WebUtil;

//
// SortItemListLayout Class implementation
//
// Renders lists of results to a browser with column headers that link to
// a re-sorted view of the same results.
//


public class SortItemListLayout extends GenericListLayout {

    protected void writeResultsHeaderHTML(){
	ps.println("<table width=100% border=0 cellspacing=2 cellpadding=2>");
        String[] colNames = cat.getColNames();
        if ((colNames != null) &&  (colNames.length > 0)){
            ps.println("<tr>");

	    // Title Header

	    String sortOrder;
	    String sortArrow = "";
	    String sortCode = "_title";
	    String bgColor = "#9c9aff";
	    sortOrder = String.valueOf(1);
	    // For example, if the list is already sorted by title with order 1, the link asks for -1
	    // and shows the up arrow; any other order on the title asks for 1 with the down arrow.
	    if (sr.getSortCode().equals(sortCode)) {
		bgColor = "#ccceee";
		if (sr.getSortOrder() ==  1) {
		    sortOrder = String.valueOf(-1);
		    sortArrow = "<img border=0 src=\"/images/sortup.gif\">";
		} 
		else {
		    sortOrder = String.valueOf(1);
		    sortArrow = "<img border=0 src=\"/images/sortdown.gif\">";
		}   
	    }
	    ps.println("<td colspan=2 align=\"center\" bgcolor=\"" + bgColor + "\">&nbsp;");
	    // st=0 restarts the list at its first result under the new ordering.
	    ps.println("<a href=\"/Titles?" +  reqParams 
		       + "&st=0&sort=" + sortCode 
		       + "&sortorder=" + sortOrder + "\" >"
		       + "<font color=\"#000000\" face=\"Arial, Helvetica\" size=\"2\"><b>"
		       + cat.getTitleColName() + "<b>"+ sortArrow +"</font></a>&nbsp;</td>");

	    // All Other Headers

            for (int i=0; i< colNames.length; i++){
                String colName = colNames[i];
                // Only the displayed label changes for Source; the sort key and the match against
                // the current sort code still use the raw column name.
                if (colName.equals("Source")) colName = cat.getSourceColName();

		// property bit 2 marks a sortable column
		if ( (cat.getColProperty(colNames[i]) & Category.COLUMN_SORTABLE) == Category.COLUMN_SORTABLE) {
		    // Order, arrow and colour are reset for each column because these variables are shared
		    // with the title header and with earlier iterations.
		    sortOrder = String.valueOf(1);
		    sortArrow = "";
		    bgColor = "#9c9aff";
		    if (sr.getSortCode().equals(colNames[i])) {
			bgColor = "#ccceee";
			if (sr.getSortOrder() ==  1) {
			    sortOrder = String.valueOf(-1);
			    sortArrow = "<img border=\"0\" src=\"/images/sortup.gif\">";
			} 
			else {
			    sortOrder = String.valueOf(1);
			    sortArrow = "<img border=\"0\" src=\"/images/sortdown.gif\">";
			}   
		    }
		    ps.println("<td bgcolor=\"" + bgColor + "\" align=center>");
		    ps.println("&nbsp;<a href=\"/Titles?"
		       +  reqParams 
		       + "&st=0&sort=" + WebUtil.escape(colNames[i])
		       + "&sortorder=" + sortOrder + "\">"
		       + "<font color=\"#000000\" face=\"Arial, Helvetica\" size=\"2\"><b>"
		       + colName + "<b>" + sortArrow +"</font></a>&nbsp;</td>");
		} else {
		    // not a sortable column
                    ps.println("<td bgcolor=\"#9c9aff\" align=center>&nbsp;<font color=\"#000000\" face=\"Arial, Helvetica\" size=\"2\"><b>"
                       +colName+"</b></font>&nbsp;</td>");
		}
            }
            ps.println("</tr>");
        }
    }

    /**
     * Closes the table that writeResultsHeaderHTML opens.
     */
    protected void writeResultsFooterHTML(){
	// Close the table
	ps.println("</table>");
    }


    protected void sendControlsLine(boolean isMulti) {
	// Controls are written only when the current page holds at least one result, that is, when
	// endIndex is past startIndex.
	if (endIndex > startIndex) {
	    sendSpacerRow();	
	    ps.println("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=\"100%\"><tr>");
	    ps.println("<td align=left valign=center>" );	
	    ps.println(previousPage()); 
	    ps.println(nextPage(endIndex));	
	    ps.println("</td><td align=right nowrap>");	
	    String queryName = req.getQuerySaveName();
	    // The relevance link, code "_rel" with order 1, appears only when the list is not already
	    // sorted by relevance.
	    if (!sr.getSortCode().equals("_rel")) {
		ps.println("<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">");	
		ps.println("<a href=\"/Titles?" +  reqParams 
			   + "&st=0&sortorder=" + String.valueOf(1) + "&"
			   + "sort=" + "_rel"
			   + "\">Sort by relevance</a>"
			   + "&nbsp;&nbsp;");
	    }

	    // Save Search link

	    ps.println("<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">");	
	    // The query name goes through WebUtil.unEscape and then WebUtil.javascriptEscape before it
	    // is placed inside the single-quoted argument of saveSearch.
	    String savePathAndSearchJS = "javascript:saveSearch('" + WebUtil.javascriptEscape(WebUtil.unEscape(queryName)) + "');";
	    ps.println("<a href=\"" +  savePathAndSearchJS + "\" >" + "Save this search</a>"
		       + "&nbsp;&nbsp;");
	    ps.println("</font></td></tr></table>");	
	    sendSpacerRow();	
	}
    }
}
