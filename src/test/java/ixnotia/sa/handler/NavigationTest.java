/*
 * Sends GET requests to the running test server and checks the HTML it returns for category
 * navigation. It covers the favorites panel of the search page, the two-level category directory,
 * subscribing through GoCategory, the site list of a content category and the search band. Pages
 * are checked by matching exact markup fragments, so a change in the server's attribute order or
 * spacing breaks these tests. Subscriptions made in one test are not undone, so the panel checks
 * look only for entries that are present.
 */
package ixnotia.sa.handler;

import static org.junit.jupiter.api.Assertions.*;

import ixnotia.sa.ServerTest;
import ixnotia.sa.dsearch.Category;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** The favorites panel, the category directory, subscribing and content categories. */
class NavigationTest extends ServerTest {

	@Test
	void theFavoritesPanelListsWebAndTheUsersCategories() throws Exception {
		// Subscribes to Links first, so that the panel on the Pages search page lists it.
		server.get("/GoCategory?id=Links");
		String page = server.get("/SearchPage?cat=Pages").body;
		// Web and the subscribed categories are drawn in the white font. The category being
		// searched (cat=Pages) has no color attribute and a bold name.
		assertTrue(page.contains("href=\"/Category?cat=Web\"><font color=\"#ffffff\""));
		assertTrue(page.contains("href=\"/Category?cat=Links\"><font color=\"#ffffff\"  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">Energy Links</font>"));
		assertTrue(page.contains("href=\"/Category?cat=Pages\"><font  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><b>Web Pages</b>"));
		assertTrue(page.contains("href=\"/CategorySearch\">More...</a>"));
		// The content category's own page is headed with its name in bold.
		assertTrue(server.get("/Category?cat=Links").body.contains("<b>Energy Links</b>"));
	}

	@Test
	void theDirectoryListsRootsAndFolderChildren() throws Exception {
		// Without f, the directory lists only the roots: Web as a subscribe link and Topics as a
		// folder link. The categories inside Topics are not listed.
		String roots = server.get("/CategorySearch").body;
		assertTrue(roots.contains("<a href=\"/GoCategory?id=Web\">Web</a>"));
		assertTrue(roots.contains("<a href=\"/CategorySearch?f=Topics\">Topics</a>"));
		assertFalse(roots.contains("id=Links"));
		// Opening the Topics folder lists its children as subscribe links, plus a CategorySearch
		// link with an empty query that leads back to the roots.
		String topics = server.get("/CategorySearch?f=Topics").body;
		assertTrue(topics.contains("<a href=\"/GoCategory?id=Links\">Energy Links</a>"));
		assertTrue(topics.contains("<a href=\"/GoCategory?id=Table\">Energy Table</a>"));
		assertTrue(topics.contains("<a href=\"/CategorySearch?\">"));
	}

	@Test
	void goCategorySubscribesToEveryIdAndItIsKept() throws Exception {
		// Two id parameters subscribe to both categories in one request. The restart shows that
		// the subscriptions are stored and read back, not only held in memory.
		server.get("/GoCategory?id=Table&id=Pages");
		server.restart();
		String page = server.get("/SearchPage?cat=Web").body;
		assertTrue(page.contains(">Energy Table</font>"));
		assertTrue(page.contains(">Web Pages</font>"));
	}

	@Test
	void aContentCategoryListsItsSites() throws Exception {
		// A content category lists its sites as SiteClick links, with the name and the target
		// address form-encoded. It shows each site's description and has no search form.
		String page = server.get("/Category?cat=Links").body;
		assertTrue(page.contains("<b>My links</b>"));
		assertTrue(page.contains("href=\"/SiteClick?name=Solar+farm&url=http%3A%2F%2Flocalhost%3A8091%2Fdocs%2Fnews-solar-farm.htm\""));
		assertTrue(page.contains("A new solar farm opened."));
		assertFalse(page.contains("<form name=\"search\""));

		// Writes a one-site content category in the text form passed to Category -generate, with a
		// tag in both the site name and the description, ended by the separator the class defines.
		Files.writeString(server.dir.resolve("marked.txt"), "Name: \t\tMarked\nID: \t\tMarked\nType: \t\tContent\nSites:\n"
			+ "Site Name:\t<i>x\nSite URL:\thttp://localhost:8091/\nSite Description:\t<i>y\n\nEnd Sites:\n" + Category.CAT_SEPARATOR + "\n");
		// Runs the generator in a separate JVM from the compiled classes, with the server's
		// directory as working directory. waitFor makes sure it has finished before the new
		// category is requested.
		new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", new File("target/classes").getAbsolutePath(),
			"ixnotia.sa.dsearch.Category", "-generate", "marked.txt").directory(server.dir.toFile()).start().waitFor();
		// The tags in the name and the description come back escaped as text, not as markup.
		String marked = server.get("/Category?cat=Marked").body;
		assertTrue(marked.contains("&lt;i&gt;x</font>"));
		assertTrue(marked.contains("&lt;i&gt;y</font>"));
	}

	@Test
	void theSearchBandListsTheSubscribedCategories() throws Exception {
		// Adds a private category whose name holds a tag. The redirect's Location carries the new
		// catid, which the regex pulls out so the next request can subscribe to it.
		String added = server.get("/admin/DoEditCategory?catid=&name=%3Ci%3EBand&type=0&parent=&freq=7&private=1&add=1").header("Location");
		server.get("/GoCategory?id=" + added.replaceAll(".*catid=([^&]*)&.*", "$1"));
		assertTrue(server.get("/SearchBand").body.contains(">&lt;i&gt;Band</font>"));
	}
}
