/*
 * Checks how the test server shows the result pages of a Web search over the stub engine's
 * documents. It covers the View page with its page list and selected hit, SelectPage marking,
 * HLPage highlighting under the user's highlight options and the control frame's match count. It
 * also covers the error page, file types passed through unchanged, and the logging of viewed
 * pages. search() starts a fresh solar search before the tests that count on a clean state, and
 * titles() rereads its result list. The two tests that change highlight or search options put them
 * back at their end.
 */
package ixnotia.sa.handler;

import static org.junit.jupiter.api.Assertions.*;

import ixnotia.sa.ServerTest;
import ixnotia.sa.TestServer;
import ixnotia.sa.TestServer.Response;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Viewing the result pages: hit navigation, selection, highlighting, control frame. */
class ViewTest extends ServerTest {

	/**
	 * The stub engine's docs folder, already URL-encoded for use as a pg parameter.
	 */
	static final String DOCS = "http%3A%2F%2Flocalhost%3A8091%2Fdocs%2F";

	/** A new search for solar, so that no page is selected or viewed. */
	static void search() throws Exception {
		// The sn value changes with each call, taken from the nano clock modulo one million.
		// setsrc=1 with the three sel values chooses the engines.
		server.get("/Titles?cat=Web&qt=solar&setsrc=1&sel=ultra.news&sel=ultra.tech&sel=general&sn=" + System.nanoTime() % 1000000);
	}

	static String titles() throws Exception {
		// Without setsrc the same query rereads the current search's titles, including their
		// selected and viewed marks.
		return server.get("/Titles?cat=Web&qt=solar").body;
	}

	@Test
	void viewListsThePagesSelectedOnesAndMovesToTheNeighbours() throws Exception {
		search();
		// Viewing from the full list gives at least six pages, with the farm page selected as hit
		// 1.
		String all = server.get("/View?qt=solar&sname=solar&pg=" + DOCS + "news-solar-farm.htm").body;
		assertTrue(all.contains("var pageName = \"GO_Network_Express_View_Page\";"));
		assertTrue(all.contains("pgs[0] = 'http://localhost:8091/docs/news-solar-farm.htm';"));
		assertTrue(all.contains("pgs[5] = "));
		assertTrue(all.contains("SELECTED> 1. Solar farm opens"));

		// Once two pages are selected, View lists only those two: the inverter page becomes index
		// 1 and hit 2, and there is no third entry.
		server.get("/SelectPage?pg=" + DOCS + "news-grid.htm&op=1");
		server.get("/SelectPage?pg=" + DOCS + "tech-inverter.htm&op=1");
		String selected = server.get("/View?pg=" + DOCS + "tech-inverter.htm").body;
		assertTrue(selected.contains("pgs[1] = 'http://localhost:8091/docs/tech-inverter.htm';"));
		assertFalse(selected.contains("pgs[2] = "));
		assertTrue(selected.contains("SELECTED> 2. Inverters explained"));
		// prev and next step from the given page to its neighbour in the selected list, and all=1
		// returns to the full list.
		assertTrue(server.get("/View?pg=" + DOCS + "tech-inverter.htm&prev=1").body.contains("SELECTED> 1. Grid upgrade planned"));
		assertTrue(server.get("/View?pg=" + DOCS + "news-grid.htm&next=1").body.contains("SELECTED> 2. Inverters explained"));
		assertTrue(server.get("/View?pg=" + DOCS + "news-grid.htm&all=1").body.contains("pgs[5] = "));
	}

	@Test
	void highlightedPagesFollowTheOptionsLinkBackAndAreCached() throws Exception {
		// The first match gets the _EXP_M0 anchor, a yellow background and red text. Links to
		// other documents are made absolute through this server's HLPage and carry the terms
		// along.
		String page = server.get("/HLPage?pg=" + DOCS + "news-solar-farm.htm&ht=solar").body;
		assertTrue(page.contains("<a name=\"_EXP_M0\"></a><B><font STYLE=\"background:#ffff00\" color=\"#FF0000\">Solar</font></B>"));
		assertTrue(page.contains("href=\"http://127.0.0.1:" + server.port + "/HLPage?pg=" + DOCS + "news-wind-park.htm&ht=solar\""));

		// With these options set, the match is wrapped in BIG, B, a font in the chosen color
		// 008000, and blink.
		server.get("/DoHighlightOptions?bold=1&color=008000&rfont=1&ccolor=1&blink=1");
		String shaped = server.get("/HLPage?pg=" + DOCS + "news-solar-farm.htm&ht=panels").body;
		assertTrue(shaped.contains("<BIG><B><font STYLE=\"background:#ffff00\" color=\"#008000\"><blink>panels</blink></font></B></BIG>"));
		// Each highlighting is written to the trace log with the page, the terms and local as the
		// source.
		assertTrue(server.read("data/logs/trace.log").contains("news-solar-farm.htm [panels] from local"));
		// Restores the highlight options for later tests.
		server.get("/DoHighlightOptions?bold=1&color=FF0000&ccolor=1");
	}

	@Test
	void controlFrameCountsTheMatches() throws Exception {
		String frame = server.get("/ControlFrame?pg=" + DOCS + "news-solar-farm.htm&ht=solar").body;
		// The frame counts three matches of solar in the farm page and gives that count to its
		// script as max.
		assertTrue(frame.contains("var max = 3;"));
		assertTrue(frame.contains("<b>solar</b>"));
		// With noHighlight, the frame links straight to the page address it was given.
		assertTrue(server.get("/ControlFrame?noHighlight=1&pg=https%3A%2F%2Fexample.org%2Fa.htm").body.contains("<a href=\"https://example.org/a.htm\""));
	}

	@Test
	void selectingClearingAndPrefetchingPages() throws Exception {
		search();
		// op=1 selects a hit and op=0 clears it, as the selected icon in the titles shows. op=2
		// answers ok as well.
		assertEquals("ok", server.get("/SelectPage?pg=" + DOCS + "news-battery.htm&op=1").body.trim());
		assertTrue(titles().contains("src=\"images/selected.gif\""));
		assertEquals("ok", server.get("/SelectPage?pg=" + DOCS + "news-battery.htm&op=0").body.trim());
		assertFalse(titles().contains("src=\"images/selected.gif\""));
		assertEquals("ok", server.get("/SelectPage?pg=" + DOCS + "tech-solar-cell.htm&op=2").body.trim());

		// With cg=1 in the search options, SelectPage answers with the page itself. A BASE tag
		// points at the docs folder so the page's relative links resolve there.
		server.get("/DoSearchOptions?timeout=10&cg=1");
		Response prefetched = server.get("/SelectPage?pg=" + DOCS + "news-wind-park.htm&op=1");
		assertTrue(prefetched.body.contains("<BASE HREF=\"http://localhost:8091/docs/\">"));
		server.get("/DoSearchOptions?timeout=10&cg=0");
	}

	@Test
	void closedPortsGiveTheErrorPageAndOtherTypesPassThrough() throws Exception {
		// The address uses a port from TestServer.freePort, and the expected answer is the
		// page-not-available error.
		String error = server.get("/HLPage?pg=http%3A%2F%2Flocalhost%3A" + TestServer.freePort() + "%2Fx.htm&ht=solar").body;
		assertTrue(error.contains("The web page you want to display is not available"));
		// A GIF passes through with its own content type and bytes instead of being highlighted.
		Response gif = server.get("/HLPage?pg=" + DOCS + "chart.gif&ht=solar");
		assertEquals("image/gif", gif.header("Content-Type"));
		assertTrue(gif.body.startsWith("GIF89a"));
		// Lists the server process's open descriptors under /proc, so this check runs only where
		// /proc exists. No descriptor may still point to an hldocs image file after the GIF was
		// passed through.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/" + server.pid() + "/fd"))) {
			assertFalse(fds.anyMatch(fd -> link(fd).contains("hldocs/img_")));
		}
	}

	/**
	 * Gives the target of a descriptor link, or an empty string when the link cannot be read, so
	 * the stream above never throws.
	 */
	static String link(Path fd) {
		try {
			return Files.readSymbolicLink(fd).toString();
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	void aQueryGivenTwiceIsViewedAndKeptAsARecentQuery() throws Exception {
		// Two qt values make one search, kept as the recent query 'solar, wind', and View lists
		// pages for it.
		server.get("/Titles?cat=Web&qt=solar&qt=wind");
		assertTrue(server.get("/View?pg=" + DOCS + "news-solar-farm.htm").body.contains("pgs[0] = "));
		assertTrue(server.get("/SearchPage?cat=Web").body.contains("] = 'solar, wind';"));
	}

	@Test
	void viewingMarksTheHitViewedAndLogsIt() throws Exception {
		search();
		// Viewing a page through HLPage marks its hit with the checkmark icon and writes a
		// ViewDocument event with the terms and the address.
		server.get("/HLPage?pg=" + DOCS + "news-grid.htm&ht=solar");
		assertTrue(titles().contains("images/checkmark.gif"));
		assertTrue(server.read("data/logs/event.log").contains("ViewDocument, [solar], http://localhost:8091/docs/news-grid.htm"));
	}
}
