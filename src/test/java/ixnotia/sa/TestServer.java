/*
 * Runs the web server as a child process for tests, each run in its own copy of the project's
 * folders under a temporary folder. The constructor makes the copy, picks a port and writes it
 * into the configuration file, and start() launches the server there and waits until the port
 * accepts connections. get() and request() send raw HTTP text over a new socket and parse the
 * reply into a Response. A test calls start() before any request and stop() when done; creator()
 * adds a second server that shares the same folder.
 */
package ixnotia.sa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * A server started as a child process, in a copy of config/, html/, data/ and creator/ under a
 * temporary folder, on a free port. The stub engine must run on port 8091.
 */
public class TestServer {

	/**
	 * The root of the copied folders; the child process runs with this as its working folder.
	 */
	public final Path dir;
	/**
	 * Written into the configuration file, so it stays the same across restart().
	 */
	public final int port;
	/**
	 * The configuration file path relative to dir, given to the server as its only argument.
	 */
	private final String config;
	/**
	 * Null until start(); stop() checks for null, but pid() needs start() to have run.
	 */
	private Process process;

	public TestServer() throws IOException {
		this(copy(), "config/express.txt");
	}

	/**
	 * Copies the four folders from the current working folder, so tests must run from the project
	 * root.
	 */
	private static Path copy() throws IOException {
		Path dir = Files.createTempDirectory("express");
		for (String d : new String[] { "config", "html", "data", "creator" })
			copy(Paths.get(d), dir.resolve(d));
		return dir;
	}

	/**
	 * Binds the server to its port through the file: with the (?m) flag every line "port=8080"
	 * becomes, for example, "port=9123". If the file does not exist, nothing is written.
	 */
	private TestServer(Path dir, String config) throws IOException {
		this.dir = dir;
		this.config = config;
		this.port = freePort();
		Path conf = dir.resolve(config);
		if (Files.exists(conf))
			Files.writeString(conf, Files.readString(conf).replaceAll("(?m)^port=.*$", "port=" + port));
	}

	/** The creator server of this server's remote category, in the same folder. */
	public TestServer creator() throws IOException {
		// Reuses this server's folder with the creator configuration, so both servers see the same
		// data and creator folders.
		TestServer creator = new TestServer(dir, "config/creator.txt");
		// Appends lines that send requests for the creator at localhost:8081 to the new creator's
		// port.
		Files.writeString(dir.resolve("data/admin/config.txt"),
			"old_creator=localhost:8081\nnew_creator=localhost:" + creator.port + "\n", java.nio.file.StandardOpenOption.APPEND);
		Path guide = dir.resolve("data/admin/guide.txt");
		// Every mention of localhost:8081 in the guide is changed too.
		Files.writeString(guide, Files.readString(guide).replace("localhost:8081", "localhost:" + creator.port));
		return creator;
	}

	/** Copies a folder, without the run-time folders of a data folder. */
	public static void copy(Path from, Path to) throws IOException {
		// The walk lists parents before their children, so each folder exists before its files are
		// copied; try-with-resources closes the stream.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// For the root itself rel is the empty string, so the first step creates the
				// target folder.
				String rel = from.relativize(f).toString();
				// Skips each run-time folder and everything below it, for example "logs" and
				// "logs/access.log", but not "catalogs".
				if (rel.matches("(users|logs|hldocs|import|adcache|userlog)(/.*)?"))
					continue;
				Path t = to.resolve(rel);
				if (Files.isDirectory(f))
					Files.createDirectories(t);
				else
					Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** A free port of four digits, so that it can take the place of 8091 in an engine file. */
	public static int freePort() throws IOException {
		for (int p = 9000 + (int) (Math.random() * 900); ; p++) {
			try (ServerSocket s = new ServerSocket(p, 1, InetAddress.getByName("127.0.0.1"))) {
				return p;
			} catch (IOException e) {
			}
		}
	}

	public TestServer start() throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Uses the same Java installation as the tests and the compiled classes in target/classes.
		// Output and errors go to server-<port>.out in the copy.
		process = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(),
			"ixnotia.sa.wserver.WebServer", config).directory(dir.toFile()).redirectErrorStream(true)
			.redirectOutput(dir.resolve("server-" + port + ".out").toFile()).start();
		// Tries to connect 200 times, 100 ms apart, which allows about 20 seconds for startup.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return this;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		// The server's output goes into the message so the reason it failed appears in the test
		// report.
		throw new IOException("server did not start: " + Files.readString(dir.resolve("server-" + port + ".out")));
	}

	public void stop() throws Exception {
		if (process != null) {
			// destroy() asks the process to end, and waitFor() blocks until it has exited, so the
			// next start() can bind the same port.
			process.destroy();
			process.waitFor();
		}
	}

	public long pid() {
		return process.pid();
	}

	/**
	 * Keeps the same folder and port, so anything the server saved to disk is read again at the
	 * new start.
	 */
	public TestServer restart() throws Exception {
		stop();
		return start();
	}

	public String read(String file) throws IOException {
		// ISO-8859-1 maps every byte to one character, so any file can be read without a decoding
		// error.
		return Files.readString(dir.resolve(file), StandardCharsets.ISO_8859_1);
	}

	/** The response to a request: its status line, headers and body. */
	public static class Response {
		public final String head;
		public final String body;

		/**
		 * Splits at the first blank line; for "HTTP/1.0 200 OK\r\nA: b\r\n\r\nhi" the head is the
		 * first two lines and the body is "hi". With no blank line, all of the text is the head.
		 */
		Response(String text) {
			int p = text.indexOf("\r\n\r\n");
			head = p == -1 ? text : text.substring(0, p);
			body = p == -1 ? "" : text.substring(p + 4);
		}

		public int status() {
			// For "HTTP/1.0 302 Found" the second word gives 302.
			return Integer.parseInt(head.trim().split(" ")[1]);
		}

		/**
		 * Matches the name with its exact case and returns the first such line's value, or null
		 * when no line matches.
		 */
		public String header(String name) {
			for (String line : head.split("\r\n"))
				if (line.startsWith(name + ": "))
					return line.substring(name.length() + 2);
			return null;
		}
	}

	public Response get(String path) throws IOException {
		// An HTTP/1.0 request with no headers. request() reads until the stream ends, so it relies
		// on the server closing the connection after it answers.
		return request("GET " + path + " HTTP/1.0\r\n\r\n", null);
	}

	public Response request(String request, InetAddress from) throws IOException {
		// from is the local address the connection comes from, so a test can send a request from a
		// chosen address; null lets the system pick one, and port 0 picks any free local port.
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, from, 0)) {
			// A read that waits more than 60 seconds throws SocketTimeoutException and fails the
			// test.
			s.setSoTimeout(60000);
			OutputStream out = s.getOutputStream();
			out.write(request.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			return new Response(buf.toString(StandardCharsets.ISO_8859_1));
		}
	}
}
