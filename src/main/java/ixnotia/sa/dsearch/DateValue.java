/*
 * Wraps a java.util.Date as a Value: it formats the date as month/day/year, adding the time when
 * full display is set, orders dates by instant, and maps month names to 0-based numbers through a
 * static table filled once when the class loads.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.util.WebConstants;

import java.util.Hashtable;

public class DateValue implements Value
{
    private java.util.Date value;
    private boolean fulldisplay = false;
    private static final Hashtable monthTable = new Hashtable();
    static String[] monthvalues = { "jan", "feb", "mar", "apr", "may", "jun", "jul","aug", "sep", "oct", "nov", "dec"};

    static {
	for (int i=0; i< monthvalues.length; i++) {
	    monthTable.put (monthvalues[i], new Integer(i));
	}
    }
    
    /**
     * Only the first three letters count, lowercased, so "September" becomes "sep" and gives 8;
     * null, strings shorter than three letters and unknown prefixes give -1.
     */
    public static int getMonthNumber (String month) {
    	if (month == null || month.length() <3) {
	    return -1;
    	}
    	String threeLetter = month.substring(0, 3).toLowerCase();
    	Integer num;
    	if ( (num = (Integer) monthTable.get(threeLetter)) == null) {
	    return -1;
    	}
    	else 
	    return num.intValue();
    }
    
    public DateValue (java.util.Date d) {
	value = d;
    }
    
    public String toString() {
	String str;
	// getMonth is 0-based, hence the +1; getYear returns the year minus 1900, so a stored 101
	// prints as 2001.
	str = String.valueOf(value.getMonth()+1);
	str = str + "/";	
	str = str + String.valueOf(value.getDate());
	str = str + "/";
	if (value.getYear() <1900) {
	    str = str + String.valueOf(value.getYear() + 1900);
	}
	else
	    str = str + String.valueOf(value.getYear());

	if (fulldisplay) {
	    // Time fields are not zero-padded, so 09:05:03 prints as 9:5:3.
	    str = str + " " + String.valueOf(value.getHours());
	    str = str + ":" + String.valueOf(value.getMinutes());
	    str = str + ":" + String.valueOf(value.getSeconds());
	}
	
	return str;
    }
	
    public java.util.Date getValue() {
	return value;
    }

    public void setValue(java.util.Date v) {
	value = v;
    }

    public void setFullDisplay(boolean full) {
	fulldisplay = full;
    }

    public boolean getFullDisplay() {
	return fulldisplay;
    }

    public int compare(Object param) {

	if (param instanceof DateValue) {
	    DateValue p1 = (DateValue)param;
	    // Returns -1, 1 or 0 as this date falls before, after or at the same instant as the other.
	    if (value.before(p1.getValue())) {
		return -1;
	    }
	    else if (value.after(p1.getValue())) {
		return 1;
	    }
	    else {
		return 0;
	    }
	}
	else {
	    // Any non-DateValue gives COMPARE_FAIL, so equals returns false for it.
	    return WebConstants.COMPARE_FAIL;  /* error: not a DateValue */
	}
    }

    public boolean equals(Object param) {
	if (compare(param) == 0) 
	    return true;
	else
	    return false;
    }
    
}
