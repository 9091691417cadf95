/*
 * Loads the server's settings in init and keeps them in static fields that the rest of the server
 * reads through the getters. Each init call creates the log objects, the handler map and a fresh
 * user-status table. The program configuration gives the port, folders, flags and handlers. The
 * data configuration gives distributor details and per-category exclusions. getUserStatus fills
 * the status cache, and saveUserStatuses and cleanUp write it back. Content types are mapped both
 * ways through one extension table.
 */
package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.ExcludeInfo;
import ixnotia.sa.dsearch.UserInfo;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.HLPage;
import ixnotia.sa.util.HTMLHighlighter;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The server's configuration and shared state, read by init from the program
 * configuration (configFile) and the data configuration (DIR_DATA/admin/config.txt).
 */
public class WebContext implements WebConstants {

	public static String configFile = "config" + File.separator + "express.txt";

	public static final String EXPRESS_VERSION = "2.2.01012000";
	public static String EXPRESS_ID = "";
	public static String ROOT = "html";
	public static String DIR_DATA = "data";
	public static final String DIR_USER_AD_CACHE = "adcache";
	public static final String DIR_USER_LOG = "userlog";

	public static Random randomGenerator = new Random();
	public static UserProfile defaultUserProfile;

	// set from the guide
	public static String promo = "";
	public static String guide_promo = "";
	public static long guideUpdateFrequency = ONE_DAY;
	public static long adTimeout = 5000;
	public static long idle_time = 60000;

	// data configuration
	public static String distributor_id = "";
	public static boolean hasDistributorLogo = false;
	public static String distributorLogoFilename = "";
	public static String oldCreator = "";
	public static String newCreator = "";
	public static Hashtable excludes = new Hashtable();

	public static String helpURL;
	public static String reportURL;
	public static long lastStatusReport;

	public static String OS = System.getProperty("os.name") + " " + System.getProperty("os.version");
	public static String JVM = System.getProperty("java.vendor") + " " + System.getProperty("java.version");
	public static String server_ip = "127.0.0.1";

	private static int port = 8080;
	private static String serverName;
	private static InetAddress localAddress;
	private static boolean externalAccess = false;
	private static boolean cookieRequired = false;
	private static boolean lockDown = false;
	private static boolean resolveClientAddress = false;
	private static int logLevel = Log.LOG_LEVEL_NORMAL;
	private static Hashtable handlers = new Hashtable();
	private static Hashtable userStatuses = new Hashtable();

	private static final String[][] contentTypes = {
		{ "htm", "text/html" }, { "html", "text/html" }, { "txt", "text/plain" },
		{ "gif", "image/gif" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" },
		{ "png", "image/png" }, { "js", "application/x-javascript" }, { "css", "text/css" },
		{ "pdf", "application/pdf" }, { "bin", "application/octet-stream" } };

	/**
	 * Reads key=value lines, trimming keys and values. It skips a line that starts with '#' or has
	 * no '=' after its first character. A later duplicate key replaces an earlier one. A missing
	 * or unreadable file yields an empty or partial table rather than an error, so each setting
	 * falls back to its default.
	 */
	private static Hashtable readProperties(String filename) {
		Hashtable props = new Hashtable();
		try {
			BufferedReader in = new BufferedReader(new FileReader(filename));
			String line;
			while ((line = in.readLine()) != null) {
				int i = line.indexOf('=');
				if (i > 0 && !line.startsWith("#"))
					props.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
			in.close();
		} catch (IOException e) {
		}
		return props;
	}

	/**
	 * An absent key and an empty value both give def, so "port=" in the file still yields 8080.
	 */
	private static String get(Hashtable props, String key, String def) {
		String v = (String) props.get(key);
		return v == null || v.length() == 0 ? def : v;
	}

	/**
	 * Runs of spaces produce no empty tokens, and an empty string gives an empty vector.
	 */
	private static Vector split(String s) {
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(s, " ");
		while (st.hasMoreTokens())
			v.addElement(st.nextToken());
		return v;
	}

	/**
	 * Reads the configuration, creates the run-time folders, opens the logs, loads the
	 * categories and the profiles; the first start creates the administrator.
	 */
	public static synchronized void init() throws IOException {
		Hashtable conf = readProperties(configFile);
		// A non-numeric port or log_level makes parseInt throw NumberFormatException out of init.
		port = Integer.parseInt(get(conf, "port", "8080"));
		ROOT = get(conf, "root", "html");
		DIR_DATA = get(conf, "data", "data");
		// Each flag is on only for the exact value "1"; "true" or "yes" leave it off.
		externalAccess = get(conf, "external_access", "0").equals("1");
		cookieRequired = get(conf, "cookie_required", "0").equals("1");
		lockDown = get(conf, "lock_down", "0").equals("1");
		resolveClientAddress = get(conf, "resolve_client_address", "0").equals("1");
		logLevel = Integer.parseInt(get(conf, "log_level", String.valueOf(Log.LOG_LEVEL_NORMAL)));
		// These two bypass get, so an absent key gives null and an empty value stays "".
		reportURL = (String) conf.get("report_url");
		helpURL = (String) conf.get("help_url");
		// Rebuilt on each call, so a handler key removed from the file stops mapping. For example
		// "handler./search=X" maps the path "/search" to X.
		handlers = new Hashtable();
		Enumeration e = conf.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (key.startsWith("handler."))
				handlers.put(key.substring("handler.".length()), conf.get(key));
		}
		// When the local host cannot be resolved, localAddress becomes null and server_ip keeps
		// its previous value. serverName then falls back to "localhost" unless server_name is set.
		try {
			localAddress = InetAddress.getLocalHost();
			server_ip = localAddress.getHostAddress();
		} catch (IOException ex) {
			localAddress = null;
		}
		serverName = get(conf, "server_name", localAddress != null ? localAddress.getHostName() : "localhost");

		// The folders are made before the logs open, because the logs are written under
		// DIR_DATA/logs; mkdirs leaves existing folders as they are.
		String[] dirs = { "users", "hldocs", "import", "logs", "admin", "categories", "sources", DIR_USER_AD_CACHE, DIR_USER_LOG };
		for (int i = 0; i < dirs.length; i++)
			new File(DIR_DATA + File.separator + dirs[i]).mkdirs();
		String logs = DIR_DATA + File.separator + "logs" + File.separator;
		Log.access_log = new Log(logs + "access.log");
		Log.error_log = new Log(logs + "error.log");
		Log.trace_log = new Log(logs + "trace.log");
		Log.channel_log = new Log(logs + "channel.log");
		Log.event_log = new Log(logs + "event.log");
		Log[] all = { Log.access_log, Log.error_log, Log.trace_log, Log.channel_log, Log.event_log };
		for (int i = 0; i < all.length; i++)
			all[i].setLevel(logLevel);

		String admin = DIR_DATA + File.separator + "admin" + File.separator;
		Hashtable data = readProperties(admin + "config.txt");
		distributor_id = get(data, "distributor_id", "");
		EXPRESS_ID = get(data, "express_id", "");
		distributorLogoFilename = get(data, "distributor_logo", "");
		hasDistributorLogo = distributorLogoFilename.length() > 0;
		oldCreator = get(data, "old_creator", "");
		newCreator = get(data, "new_creator", "");
		excludes = new Hashtable();
		e = data.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (key.startsWith("exclude.")) {
				// exclude.<category id>=<site URLs>;<source IDs>;<default sources>
				String[] parts = (data.get(key) + ";;;").split(";");
				excludes.put(key.substring("exclude.".length()), new ExcludeInfo(split(parts[0]), split(parts[1]), split(parts[2])));
			}
		}
		// The last status report time survives restarts through context.txt, which saveContext
		// writes; a missing file or key gives 0.
		lastStatusReport = Long.parseLong(get(readProperties(admin + "context.txt"), "last_status_report", "0"));

		HLPage.initCache();
		HTMLHighlighter.initCache();
		// Categories are reset and then loaded, the same order UpdateThread uses when it reloads
		// them.
		Category.reset();
		Category.init();

		defaultUserProfile = new UserProfile(null, admin + "default_profile");
		// The status table is replaced, so statuses held from an earlier init are dropped without
		// being saved here.
		userStatuses = new Hashtable();
		// On the first start, with no users yet, an "admin" status is built through getUserStatus
		// with load and create set.
		if (UserInfo.getNumberOfUsers() == 0)
			getUserStatus("admin", true, true);
	}

	/**
	 * The lookup matches the path exactly, with no prefix matching. Unmapped paths go to the file
	 * handler.
	 */
	public static String getHandler(String path) {
		String handler = (String) handlers.get(path);
		return handler != null ? handler : "ixnotia.sa.handler.FileHandler";
	}

	/**
	 * The status of the user uid: held in memory, or with load read from data/users; with
	 * create an unknown user is made from the default profile. null when there is none.
	 */
	public static synchronized UserStatus getUserStatus(String uid, boolean load, boolean create) {
		UserStatus status = (UserStatus) userStatuses.get(uid);
		// A cached status is returned whatever load is. With load false, an uncached user gives
		// null without reading anything.
		if (status != null || !load)
			return status;
		boolean known = UserInfo.isValid(uid, "") == UserInfo.SUCCESS;
		if (!known && !create)
			return null;
		UserProfile profile = new UserProfile(uid, DIR_DATA + File.separator + "users" + File.separator + uid);
		// Only a user who is not known reaches here, and only when create is set; profile.update
		// runs at once for that new profile.
		if (!known)
			profile.update();
		status = new UserStatus(profile);
		// Cached after the first load, so later calls return this same object until the next init.
		userStatuses.put(uid, status);
		return status;
	}

	/**
	 * Saves every user's profile that has changed since it was last saved.
	 */
	static synchronized void saveUserStatuses() {
		// Calls save on each cached status and then updates the default profile. UpdateThread does
		// this once a second, and cleanUp once more at stop.
		Enumeration e = userStatuses.elements();
		while (e.hasMoreElements())
			((UserStatus) e.nextElement()).save();
		defaultUserProfile.update();
	}

	public static String guessContentType(String filename) {
		// Only the last path segment is examined. "a.b/page" has no dot there and gives text/html,
		// and "pic.JPG" gives image/jpeg.
		String name = filename.substring(filename.lastIndexOf('/') + 1);
		int p = name.lastIndexOf('.');
		if (p == -1)
			return "text/html";
		String ext = name.substring(p + 1).toLowerCase();
		for (int i = 0; i < contentTypes.length; i++)
			if (contentTypes[i][0].equals(ext))
				return contentTypes[i][1];
		// An extension that is not in the table falls back to the generic binary type.
		return "application/octet-stream";
	}

	public static String getContentTypeSuffix(String contentType) {
		// The first matching row wins, so "text/html" gives "htm", not "html". The match ignores
		// case, and null or unlisted types give "bin".
		for (int i = 0; contentType != null && i < contentTypes.length; i++)
			if (contentTypes[i][1].equalsIgnoreCase(contentType))
				return contentTypes[i][0];
		return "bin";
	}

	/**
	 * Writes the context that outlives a start: the time of the last status report.
	 */
	public static void saveContext() {
		try {
			// Overwrites the whole file with the one key that init reads back; a write failure is
			// logged, not thrown.
			PrintWriter out = new PrintWriter(new FileWriter(DIR_DATA + File.separator + "admin" + File.separator + "context.txt"));
			out.println("last_status_report=" + lastStatusReport);
			out.close();
		} catch (IOException e) {
			Log.error_log.println("Error saving the context: " + e.getMessage());
		}
	}

	/**
	 * Saves the profiles and the context and closes the logs, before the server stops.
	 */
	public static void cleanUp() {
		saveUserStatuses();
		// saveContext logs its failures through error_log, so it must run before the logs are
		// closed below.
		saveContext();
		Log[] all = { Log.access_log, Log.error_log, Log.trace_log, Log.channel_log, Log.event_log };
		for (int i = 0; i < all.length; i++)
			all[i].close();
	}

	public static int getPort() {
		return port;
	}

	public static String getServerName() {
		return serverName;
	}

	public static String getServerRealIP() {
		return server_ip;
	}

	public static InetAddress getLocalAddress() {
		return localAddress;
	}

	public static boolean getExternalAccess() {
		return externalAccess;
	}

	public static boolean getCookieRequired() {
		return cookieRequired;
	}

	public static boolean getLockDown() {
		return lockDown;
	}

	public static boolean getResolveClientAddress() {
		return resolveClientAddress;
	}

	public static int getLogLevel() {
		return logLevel;
	}
}
