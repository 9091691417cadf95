package ixnotia.sa.util;

import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.wserver.WebContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URL;

public class AdHTML implements WebConstants, Runnable {

	UserProfile user_profile;

	public static String defaultAdStr = "<center><a href=\"http://adserver.example/ref/ad/defadhref.phtml\" target=\"_new\"><img src=\"http://adserver.example/ref/ad/defadgif.gif\" width=468 height=60 border=\"1\"><FONT FACE=\"verdana,arial,helvetica\" SIZE=\"1\"></font></a></center>";

	public static String defaultAdServer = "http://www.portal.example/Titles/Ad?sv=SA";

	public static String expressAdServer = "http://adserver.example/ref/ad/defaultad.cgi";

	/**
	 *  If true, any GIF  used in a ad is localized to Express Server
	 *  0r if false, then the original URL is used.
	 */
	boolean cacheImage = true;

	public AdHTML(UserProfile user_profile) {
		this.user_profile = user_profile;
	}

	/**
	 *  Change the next ad that is cached. If the an ad fetch
	 *  is already in progress, no new action occurs. Those who
	 *  need to know if another is already in progress must
	 *  check the progress status by calling 
	 *  {@link UserProfile#isFetchingAd()  isFetchingAd()}.
	 */
	public synchronized void getNextAd() {
		if (user_profile != null) {
			if (user_profile.isFetchingAd()) {
				Log.error_log.println(Log.LOG_LEVEL_ALL, "Get Next ad called when already fetching an ad.");
			}
			else {
				Thread thread = new Thread(this);
				user_profile.setFetchingAd(thread);
				thread.start();
			}
		}
	}

	/**
	 *  run
	 */
	public void run() {
		if (user_profile != null) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			String cateID = user_profile.getCategoryID();
			GenericProfile guided_profile = (GenericProfile) user_profile.getProfile(cateID);
			long start_time = System.currentTimeMillis();
			/**
			 * The mechanism is:
			 * 1) Build an ad for the ad server.
			 * 2) If it is not supported, ask the express server for one.
			 * 3) If there is still none, use the default ad.
			 */
			try {
				/* disable caching of image in ad. */
				cacheImage = false;
				/* 1) Use the ad server */
				String new_ad = getAd(guided_profile.getKeyword(), cateID);
				/* 2) Check whether the ad can be shown by Express */
				if (!isSupportedByExpress(new_ad)) {
					// Ask the Express Server for an ad
					new_ad = getAdFromExpress(guided_profile.getKeyword(), cateID);
				}
				if (new_ad != null) {
					if (cacheImage) {
						String cached_ad = getCachedAdVersion(new_ad);
						user_profile.putAd(cached_ad);
					}
					else {
						user_profile.putAd(new_ad);
					}
				}
				else {
					// 3) No ad found, so use the default ad.
					user_profile.putAd(getDefaultAd());
				}

			}
			catch (Exception e) {
				Log.error_log.println(
					"Exception when getting new ad " + (System.currentTimeMillis() - start_time) + "ms");
				Log.error_log.print(Log.LOG_LEVEL_ALL, e);
				user_profile.putAd(getDefaultAd());
			}
			finally {
				user_profile.setFetchingAd(null);
			}
		}
	}

	/**
	 *  get Ad from the DoubleClick ad server
	 */
	public static String getAd(String keyword, String category) throws IOException {
		int rnd = Math.abs(WebContext.randomGenerator.nextInt());
		String kw = (keyword == null) ? null : WebUtil.escape(keyword);
		return  "<a target=\"_new\" href=\"http://ad.doubleclick.net/jump/express.vd.seek/;ord=" + rnd + ";kw=" + kw + ";cat=" + category + "\">" + "<img src=\"http://ad.doubleclick.net/ad/express.vd.seek/;ord=" + rnd + ";kw=" + kw + ";cat=" + category + "\" border=\"1\" width=\"468\" height=\"60\"></a>";
	}

	/*
	* get an Ad from Express Server
	*/
	public static String getAdFromExpress(String keyword, String category) throws IOException {
		StringBuffer ad_url = new StringBuffer();
		ad_url.append(expressAdServer).append("?cat=").append(category).append("&qt=").append(WebUtil.escape(keyword));
		String html_str = getHTML(ad_url.toString());
		return  html_str;
	}

	/**
	 *  get the content at the URL at urlAddress.
	 *  @param urlAddress	  URL to the document
	 *  @return  the content at the URL
	 */
	private static String getHTML(String urlAddress) throws IOException {
		BufferedInputStream in = null;
		StringBuffer out_buf = new StringBuffer();
		URL url = new URL(urlAddress);
		in = new BufferedInputStream(url.openStream());
		int i = -1;
		try {
			while ((i = in.read()) != -1) {
				out_buf.append((char) i);
			}
		} finally {
			in.close();
		}
		return  out_buf.toString();
	}

	public static String getCachedAdVersion(String adhtml) throws IOException {

		BufferedInputStream in = null;
		FileOutputStream out = null;
		URL url = null;
		String imgSrc = null;
		String adhtml_lower = adhtml.toLowerCase();
		String key = "<img src";
		int idx, startIdx, endIdx = 0;
		String startDel = "\"= ";
		String endDel = "\"> ";
		int len = adhtml.length();
		//image source not found here, so return.
		if ((idx = adhtml_lower.indexOf(key)) == -1) {
			return  adhtml;
		}
		idx += key.length(); // skip past the key
		// find the beginning
		for (; idx < len && startDel.indexOf(adhtml.charAt(idx)) != -1; idx++) {
		}
		startIdx = idx;
		// find the end
		for (; idx < len && endDel.indexOf(adhtml.charAt(idx)) == -1; idx++) {
		}
		endIdx = idx;
		if (endIdx < len && startIdx < endIdx) {
			imgSrc = adhtml.substring(startIdx, endIdx);
		}
		if (imgSrc != null && imgSrc.length() > 0) { // if img  exists
			String dir = WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_AD_CACHE;
			String filename = "o";
			String ext ="gif";
			filename = WebUtil.randomFilename(filename,ext, dir);
			File f = new File(dir + File.separator + filename);
			url = new URL(imgSrc);
			in = new BufferedInputStream(url.openStream());
			try {
				out = new FileOutputStream(f);
				byte buf[] = new byte[1024];
				int len1 = -1;
				while ((len1 = in.read(buf)) != -1) {
					out.write(buf, 0, len1);
				}
			} finally {
				in.close();
				if (out != null) {
					out.close();
				}
			}
			StringBuffer adhtml_buf = new StringBuffer();
			adhtml_buf.append(adhtml.substring(0, startIdx));
			adhtml_buf.append("$EXP_HOST_SERVER/").append(WebContext.DIR_USER_AD_CACHE).append("/").append(filename).append(adhtml.substring(endIdx));
			adhtml = adhtml_buf.toString();
		}
		return  adhtml;
	}

	public static String getDefaultAd() {
		int rnd = Math.abs(WebContext.randomGenerator.nextInt());
		return  "<a target=\"_new\" href=\"http://ad.doubleclick.net/jump/express.vd.seek/;ord=" + rnd + "\">" + "<img src=\"http://ad.doubleclick.net/ad/express.vd.seek/;ord=" + rnd + "\" border=\"1\" width=\"468\" height=\"60\"></a>";
	}

	public static boolean isSupportedByExpress(String adhtml) {
		if (adhtml == null) {
			return  false;
		}
		adhtml = adhtml.toLowerCase();
		if (adhtml.indexOf("<script") != -1) {
			// contains JavaScript
			return  false;
		}
		if (adhtml.indexOf("<form") != -1) {
			// contains a form
			return  false;
		}
		return  true;
	}
}
