package ixnotia.sa.dsearch;

import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.util.Arrays;

/**
 * The known users: one profile file a user in data/users, named by the user id.
 */
public class UserInfo {

	public static final int SUCCESS = 0;
	public static final int UNKNOWN_USER = 1;

	private static String[] getUserIDs() {
		String[] ids = new File(WebContext.DIR_DATA + File.separator + "users").list();
		if (ids == null)
			return new String[0];
		Arrays.sort(ids);
		return ids;
	}

	public static int getNumberOfUsers() {
		return getUserIDs().length;
	}

	/**
	 * The first user id, or null when there is no user.
	 */
	public static String getDefaultUserID() {
		String[] ids = getUserIDs();
		return ids.length > 0 ? ids[0] : null;
	}

	/**
	 * SUCCESS for a known user id. There is no password store, so the password is not read.
	 */
	public static int isValid(String uid, String password) {
		if (uid != null && uid.length() > 0
				&& new File(WebContext.DIR_DATA + File.separator + "users" + File.separator + uid).isFile())
			return SUCCESS;
		return UNKNOWN_USER;
	}
}
