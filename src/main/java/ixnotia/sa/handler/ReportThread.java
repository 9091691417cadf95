package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.util.Log;
import ixnotia.sa.wserver.WebContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports a category to the master server: posts it in guide format to the configured
 * report_url. Like ChannelUpdateThread it starts itself; the outcome goes to the channel log.
 */
class ReportThread extends Thread {

	private Category cat;

	ReportThread(Category cat) {
		super("ReportThread");
		this.cat = cat;
		start();
	}

	public void run() {
		try {
			ByteArrayOutputStream report = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(report);
			Category.toGuideFormat(ps, cat);
			ps.flush();

			HttpURLConnection conn = (HttpURLConnection) new URL(WebContext.reportURL).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			OutputStream out = conn.getOutputStream();
			out.write(report.toByteArray());
			out.close();
			InputStream in = conn.getInputStream();
			while (in.read() != -1)
				;
			in.close();
			Log.channel_log.println("Reported [" + cat.getName() + "] (" + cat.getID() + ") to " + WebContext.reportURL + ": " + conn.getResponseCode());
		} catch (Exception e) {
			Log.channel_log.println("Error reporting [" + cat.getName() + "] (" + cat.getID() + ") to " + WebContext.reportURL + ": " + e);
		}
	}
}
