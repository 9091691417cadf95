/*
 * Checks the test server's start and its plain file serving. It covers the home page and the
 * administrator user and access log that exist after start, GIF files, and the file-not-found page
 * with the path escaped. It also covers the Forbidden answer to parent paths and to clients
 * connecting from another local address.
 */
package ixnotia.sa.wserver;

import static org.junit.jupiter.api.Assertions.*;

import ixnotia.sa.ServerTest;
import ixnotia.sa.TestServer.Response;

import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The start of the server, its files and its refusals. */
class WebServerTest extends ServerTest {

	@Test
	void startCreatesTheAdministratorAndServesTheHomePage() throws Exception {
		Response home = server.get("/");
		assertEquals(200, home.status());
		assertEquals("text/html", home.header("Content-Type"));
		assertTrue(home.body.contains("name=\"_main\" src=\"/Category?\""));
		// catpg is placed into the frame's src attribute with its quote and angle brackets turned
		// into entities.
		assertTrue(server.get("/?catpg=%22%3E%3Cb%3E").body.contains("src=\"&quot;&gt;&lt;b&gt;\""));
		assertTrue(Files.exists(server.dir.resolve("data/users/admin")));
		assertTrue(Files.exists(server.dir.resolve("data/logs/access.log")));
		assertEquals(200, server.get("/admin/SearchOptions").status());
	}

	@Test
	void filesAndTheFileNotFoundPage() throws Exception {
		// /login/GetReady is answered with a GIF, just like a file under images.
		for (String path : new String[] { "/images/dot_clear.gif", "/login/GetReady" }) {
			Response gif = server.get(path);
			assertEquals("image/gif", gif.header("Content-Type"));
			assertTrue(gif.body.startsWith("GIF89a"));
		}
		Response missing = server.get("/nosuchpage.htm");
		assertTrue(missing.body.contains("File not found"));
		assertTrue(missing.body.contains("/nosuchpage.htm"));
		// The requested path is echoed in the error page with its tags escaped.
		Response error = server.get("/no<b>x</b>.gif");
		assertTrue(error.body.contains("/no&lt;b&gt;x&lt;/b&gt;.gif"));
		assertFalse(error.body.contains("<b>x</b>"));
	}

	@Test
	void parentPathsAndOtherHostsAreRefused() throws Exception {
		// A path that climbs out with .. is refused even when it starts inside images.
		assertTrue(server.get("/images/../config/express.txt").body.contains("<h2>Forbidden</h2>"));
		// Sends the raw request from another loopback address, which the server answers with
		// Forbidden.
		Response remote = server.request("GET / HTTP/1.0\r\n\r\n", InetAddress.getByName("127.0.0.2"));
		assertTrue(remote.body.contains("<h2>Forbidden</h2>"));
	}
}
