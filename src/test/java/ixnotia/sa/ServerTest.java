package ixnotia.sa;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Tests that share one server, started for the class. */
public abstract class ServerTest {

	protected static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = new TestServer().start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}
}
