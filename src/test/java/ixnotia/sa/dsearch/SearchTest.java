/*
 * Runs distributed searches on one server shared by the whole class. The engines are stubs that
 * return documents under localhost:8091/docs. Pages are read as HTML, and hits() and sources()
 * pull out the document names and the engine labels of each hit. The server remembers settings
 * such as the selected sources, the search mode and hidden summaries between requests, so tests
 * that change one either set it again or rely on it staying. One test starts its own server so it
 * can move an engine without touching the shared one.
 */
package ixnotia.sa.dsearch;

import static org.junit.jupiter.api.Assertions.*;

import ixnotia.sa.TestServer;
import ixnotia.sa.TestServer.Response;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Distributed search through the server and the stub engines. */
class SearchTest {

	/**
	 * setsrc=1 with the three sel values selects every source, which undoes a narrower selection
	 * made by an earlier test.
	 */
	static final String ALL = "&setsrc=1&sel=ultra.news&sel=ultra.tech&sel=general";
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		Path conf = server.dir.resolve("config/express.txt");
		// A higher log level makes trace.log record each further request to the engines, which
		// trips() counts.
		Files.writeString(conf, Files.readString(conf).replace("log_level=1", "log_level=1000"));
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * The regex needs one capturing group; each match adds group 1 in the order found.
	 */
	static List<String> find(String regex, String text) {
		List<String> found = new ArrayList<>();
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find())
			found.add(m.group(1));
		return found;
	}

	static List<String> hits(Response r) {
		// Takes the document name from each View link; for .../docs%2Fnews-solar-farm.htm the
		// result is "news-solar-farm".
		return find("<a href=\"/View\\?pg=http%3A%2F%2Flocalhost%3A8091%2Fdocs%2F([^&]+)\\.htm", r.body);
	}

	static List<String> sources(Response r) {
		// Takes the text between "[&nbsp;" and "]", for example "Ultra Search,&nbsp;Second Engine"
		// for a hit found by both engines.
		return find("\\[&nbsp;([^\\]]*)\\]", r.body);
	}

	@Test
	void searchPageShowsEnginesModesAndRecentQueries() throws Exception {
		// The search page and the category page must show the same search form.
		for (String path : new String[] { "/SearchPage?cat=Web", "/Category?cat=Web" }) {
			String page = server.get(path).body;
			for (String col : new String[] { "ultra.news", "ultra.tech", "general" })
				assertTrue(page.contains("name=sel value=\"" + col + "\""), col);
			assertTrue(page.contains("name=smode value=\"1\""));
			assertTrue(page.contains("Recent queries"));
			assertTrue(page.contains("<form name=\"search\" action=\"/Titles\""));
		}
	}

	@Test
	void hitsOfBothEnginesAreMergedRankedAndPaged() throws Exception {
		Response solar = server.get("/Titles?cat=Web&qt=solar" + ALL);
		assertEquals("news-solar-farm", hits(solar).get(0));
		// The top hit came from both engines, and the order of their names may vary.
		assertTrue(sources(solar).get(0).matches("(Ultra Search|Second Engine),&nbsp;(Ultra Search|Second Engine)"));
		assertTrue(solar.body.contains("Size "));

		// The query "a, the" gives 12 hits, so the first page holds 10 and links to st=10.
		Response first = server.get("/Titles?cat=Web&qt=a%2C+the" + ALL);
		assertEquals(10, hits(first).size());
		assertTrue(first.body.contains("st=10&cat=Web\"><img src=\"/images/next.gif\""));
		// No sources are named here; the server uses the selection from the previous request. The
		// second page holds the other 2 hits.
		Response second = server.get("/Titles?cat=Web&qt=a%2C+the&st=10");
		assertEquals(2, hits(second).size());
		for (String hit : hits(second))
			assertFalse(hits(first).contains(hit));
		assertTrue(second.body.contains("st=0&cat=Web\"><img src=\"/images/prev.gif\""));
		// Exactly one ultra.news checkbox appears after paging.
		assertEquals(1, find("(value=\"ultra.news\")", server.get("/SearchPage?cat=Web").body).size());
		// Asking for st=0 again gives the first page in the same order.
		assertEquals(hits(first), hits(server.get("/Titles?cat=Web&qt=a%2C+the&st=0")));
	}

	/** The number of next pages the server has asked the engines for. */
	static int trips() throws Exception {
		return find("(Start another trip)", server.read("data/logs/trace.log")).size();
	}

	@Test
	void nextPagesAreAskedOnlyWhenFewerThanAPageIsLeft() throws Exception {
		// With no_ss set to 5, the pages below hold 5 hits. The last line sets it back to 10
		// because the server is shared.
		server.get("/DoSearchOptions?timeout=10&no_ss=5");
		int trips = trips();
		assertEquals(5, hits(server.get("/Titles?cat=Web&qt=the%2C+a" + ALL)).size());
		// The first page is served without asking the engines for more.
		assertEquals(trips, trips());
		assertEquals(5, hits(server.get("/Titles?cat=Web&qt=the%2C+a&st=5")).size());
		// The second page is near the end of what was fetched, so the server asks the engines
		// again.
		assertTrue(trips() > trips);
		server.get("/DoSearchOptions?timeout=10&no_ss=10");
	}

	@Test
	void onlyTheSelectedSourcesAreAsked() throws Exception {
		Response r = server.get("/Titles?cat=Web&qt=wind&setsrc=1&sel=ultra.news&sel=ultra.tech");
		assertFalse(hits(r).isEmpty());
		assertTrue(sources(r).stream().allMatch(s -> s.equals("Ultra Search")));
		// The narrower selection is saved, so general shows unchecked on the next page.
		assertTrue(server.get("/SearchPage?cat=Web").body.contains("name=sel value=\"general\" unchecked"));
		server.get("/Titles?cat=Web&qt=wind" + ALL);
		assertTrue(server.get("/SearchPage?cat=Web").body.contains("name=sel value=\"general\" checked"));
	}

	@Test
	void speedAndRelevanceModesGiveTheHitsAndStay() throws Exception {
		// Each smode value is kept and shows checked on the options page.
		assertFalse(hits(server.get("/Titles?cat=Web&qt=grid&smode=1" + ALL)).isEmpty());
		assertTrue(server.get("/SearchOptions").body.contains("name=\"mode\" value=\"1\" checked"));
		assertFalse(hits(server.get("/Titles?cat=Web&qt=storm&smode=0" + ALL)).isEmpty());
		assertTrue(server.get("/SearchOptions").body.contains("name=\"mode\" value=\"0\" checked"));
	}

	@Test
	void searchWithinRedirectsToTheCombinedQuery() throws Exception {
		// A search within a search does not search at once; it answers 302 with oq and qt joined
		// by ", ", encoded as %2C+.
		Response r = server.get("/Titles?cat=Web&within=1&oq=solar&qt=farm&opt=AND");
		assertEquals(302, r.status());
		assertEquals("/Titles?opt=AND&qt=solar%2C+farm", r.header("Location"));
		// With AND, only documents containing both words remain.
		List<String> within = hits(server.get("/Titles?cat=Web&opt=AND&qt=solar%2C+farm" + ALL));
		assertTrue(within.contains("news-solar-farm"));
		assertFalse(within.contains("tech-solar-cell"));
	}

	@Test
	void theSortableCategoryResortsByItsColumns() throws Exception {
		// Each column link carries the order to apply when clicked: the current sort column links
		// to -1, and other columns link to 1.
		Response byTitle = server.get("/Titles?cat=Table&qt=energy&sort=_title&sortorder=1");
		assertTrue(byTitle.body.contains("sort=Source&sortorder=1"));
		assertTrue(byTitle.body.contains("sort=_title&sortorder=-1"));
		Response reversed = server.get("/Titles?cat=Table&qt=energy&sort=_title&sortorder=-1");
		assertTrue(reversed.body.contains("sort=_title&sortorder=1"));
		assertNotEquals(hits(byTitle), hits(reversed));
		// Reversing the order changes the sequence but not which hits are listed.
		assertEquals(new java.util.HashSet<>(hits(byTitle)), new java.util.HashSet<>(hits(reversed)));
		assertTrue(server.get("/Titles?cat=Table&qt=energy&sort=Source&sortorder=1").body.contains("sort=Source&sortorder=-1"));
	}

	@Test
	void hiddenSummariesStayHidden() throws Exception {
		// hs=1 is kept, so the next search without hs also hides summaries until hs=0 is sent.
		assertFalse(server.get("/Titles?cat=Web&qt=battery&hs=1" + ALL).body.contains("Size "));
		assertFalse(server.get("/Titles?cat=Web&qt=battery").body.contains("Size "));
		assertTrue(server.get("/Titles?cat=Web&qt=battery&hs=0").body.contains("Size "));
	}

	@Test
	void noMatchEmptyQueryAndUnknownCategory() throws Exception {
		assertTrue(server.get("/Titles?cat=Web&qt=zzzz" + ALL).body.contains("No results were found"));
		// An empty query sends the browser back to the search page.
		Response empty = server.get("/Titles?cat=Web&qt=");
		assertEquals(302, empty.status());
		assertEquals("/SearchPage", empty.header("Location"));
		assertTrue(server.get("/Titles?cat=Nope&qt=x").body.contains("This category does not exist"));
		assertTrue(server.get("/SearchPage?cat=Nope").body.contains("This category does not exist"));
		server.get("/SearchPage?cat=Web");
	}

	@Test
	void savedSearchesAndRecentQueriesSurviveARestart() throws Exception {
		// The save link is read from a script variable on the results page.
		String save = find("var saveURL = \"([^\"]*)\";", server.get("/Titles?cat=Web&qt=inverter" + ALL).body).get(0);
		server.get("/SearchPage?cat=Table");
		assertEquals("ok", server.get(save.replace("\\u0026", "&") + "&sname=mine").body.trim());
		// A restart shows that the saved search, its name and the recent query were written to
		// disk.
		server.restart();
		String page = server.get("/SearchPage?cat=Web").body;
		assertTrue(page.contains("redoSavedSearch('/Titles?qt=inverter\\u0026sname=inverter');"));
		assertTrue(page.contains(">mine</a>"));
		assertTrue(page.contains("<OPTION  value=\"\"> inverter"));
	}

	@Test
	void searchBandAndSiteClick() throws Exception {
		server.get("/GoCategory?id=Pages");
		assertTrue(server.get("/SearchBand?cat=Web").body.contains(">Web Pages</font>"));
		// SiteClick redirects to the url parameter and logs the click with its name in event.log.
		Response click = server.get("/SiteClick?cat=Links&name=Solar+farm&url=http%3A%2F%2Flocalhost%3A8091%2Fdocs%2Fnews-solar-farm.htm");
		assertEquals("http://localhost:8091/docs/news-solar-farm.htm", click.header("Location"));
		assertTrue(server.read("data/logs/event.log").contains("RelatedSite, Solar farm"));
	}

	/** Points the second engine at another port of this machine. */
	static void moveSecondEngine(TestServer s, int port) throws Exception {
		// Only ports of four digits are replaced, which is why freePort() returns four digits.
		// ISO-8859-1 keeps every byte of the file as it was. For example, localhost:8092/search2
		// becomes localhost:9345/search2.
		Path f = s.dir.resolve("data/sources/general");
		String bytes = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
		Files.write(f, bytes.replaceAll("localhost:\\d{4}/search2", "localhost:" + port + "/search2").getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void anEngineInErrorOrSilentLeavesTheOthersHits() throws Exception {
		// A server of its own, so moving its engine leaves the shared server as it was.
		TestServer other = new TestServer();
		// Nothing listens on the new port, so connecting to the second engine fails at once.
		moveSecondEngine(other, TestServer.freePort());
		other.start();
		// This socket accepts connections but never answers, so the engine stays silent until the
		// time limit.
		try (ServerSocket silent = new ServerSocket(TestServer.freePort())) {
			Response r = other.get("/Titles?cat=Web&qt=energy" + ALL);
			assertFalse(hits(r).isEmpty());
			assertTrue(sources(r).stream().allMatch(s -> s.equals("Ultra Search")));
			assertFalse(r.body.contains("have not fully responded"));

			// Keeping the accepted sockets stops them being closed. The loop ends when accept()
			// throws as the socket closes.
			List<Socket> held = new ArrayList<>();
			Thread accept = new Thread(() -> {
				try {
					while (true)
						held.add(silent.accept());
				} catch (Exception e) {
				}
			});
			accept.start();
			moveSecondEngine(other, silent.getLocalPort());
			other.restart();
			// A 2-second limit makes the server stop waiting for the silent engine and name it in
			// the notice.
			other.get("/DoSearchOptions?timeout=2");
			Response waited = other.get("/Titles?cat=Web&qt=wind" + ALL);
			assertFalse(hits(waited).isEmpty());
			assertTrue(waited.body.contains("have not fully responded within the 2 second time period"));
			assertTrue(waited.body.contains("&nbsp;Second Engine"));
		} finally {
			other.stop();
		}
	}
}
