package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The server: java ixnotia.sa.wserver.WebServer [configuration file], run from the
 * project root. One WebThread serves each connection.
 */
public class WebServer {

	/** The time of the last activity, read by UpdateThread to find idle periods. */
	static long activeTimestamp = System.currentTimeMillis();

	public static void main(String[] args) throws IOException {
		// IPv4 only: WebThread knows this machine by 127.0.0.1, so clients must not come over ::1
		System.setProperty("java.net.preferIPv4Stack", "true");
		if (args.length > 0)
			WebContext.configFile = args[0];
		WebContext.init();
		Category.checkUpdate();
		new UpdateThread().start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				WebContext.cleanUp();
			}
		});

		ServerSocket server = new ServerSocket(WebContext.getPort());
		Log.access_log.println("Express server started on port " + WebContext.getPort());
		System.out.println("Express server started on port " + WebContext.getPort());
		while (true) {
			Socket sock = server.accept();
			new WebThread(sock).start();
		}
	}

	public static void setActiveTimestamp() {
		activeTimestamp = System.currentTimeMillis();
	}
}
