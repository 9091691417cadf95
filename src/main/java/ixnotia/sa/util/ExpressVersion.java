package ixnotia.sa.util;

import ixnotia.sa.wserver.WebContext;

import java.util.Date;

/**
 * This class is used to determine if something is of the same
 * version as the express version installed.  This is useful
 * for backward compatibility.
 */
public class ExpressVersion{

    public static String defaultVersion = "2.2.01012000";

    public static Date versionDate = null;


    static {
        // use the version from the web context if it is set
        if(WebContext.EXPRESS_VERSION.length() != 0){
            defaultVersion = WebContext.EXPRESS_VERSION;
        }
		int index;
		if((index = defaultVersion.lastIndexOf(".")) != -1) {
			String date_str = defaultVersion.substring(index + 1);
			if(date_str.length() >= 8) {
				int date = Integer.parseInt(date_str.substring(0,2));
				int month = Integer.parseInt(date_str.substring(2,4));
				int year = Integer.parseInt(date_str.substring(4,8));
				versionDate = new Date(year, month-1, date);
			}
		}
    }

    public static int VERSION_UNKNOWN=-2;
    public static int VERSION_SMALLER=-1;
    public static int VERSION_EQUAL=0;
    public static int VERSION_GREATER=1;

	/**
	 * Should be passed the express version.  This should be a full version
	 * number with minor release and special name.  E.g. 2.1.2.12032000.
	 * "12032000" is the serialized version date
	 * @param version - the version to compare with this version
	 */
	public static int compare(String version){
		try{

			int index;
			if((versionDate != null) && (index = version.lastIndexOf(".")) != -1) {
				String date_str = version.substring(index + 1);
				if(date_str.length() >= 8){
					int date = Integer.parseInt(date_str.substring(0,2));
					int month = Integer.parseInt(date_str.substring(2,4));
					int year = Integer.parseInt(date_str.substring(4,8));
					Date comparedDate = new Date(year,month-1, date);
					if(comparedDate != null){
						if(versionDate.before(comparedDate)){
							return VERSION_GREATER;
						}else if(versionDate.after(comparedDate)){
							return VERSION_SMALLER;
						}else if(versionDate.equals(comparedDate)){
							return VERSION_EQUAL;
						}
					}
				}
			} 
		}catch(Exception e){
		}
		return VERSION_UNKNOWN;
	}
}
