/*
 * Checks the user's and the administrator's option pages on the test server. It covers saving
 * through the Do handlers, keeping values across a restart, and the effect of the options on
 * searches, highlighting and the search page. Administrator search and highlight options turn out
 * to be the defaults a newly created user starts with. Administrator category options rewrite the
 * category's stored properties. Some tests set the changed user options back at their end.
 */
package ixnotia.sa.handler;

import static org.junit.jupiter.api.Assertions.*;

import ixnotia.sa.ServerTest;
import ixnotia.sa.TestServer.Response;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The options pages of the user and of the administrator. */
class OptionsTest extends ServerTest {

	@Test
	void searchOptionsAreSavedKeptAndActed() throws Exception {
		// Sending ok=1 with the values saves them and redirects with closeme=1, which the options
		// page passes on to its script as closeMe = 1.
		Response r = server.get("/DoSearchOptions?timeout=9&no_ss=5&mode=1&hs=0&ok=1");
		assertEquals("/SearchOptions?update=1&closeme=1", r.header("Location"));
		// The restart shows that the options were stored, not only held in memory.
		server.restart();
		String page = server.get("/SearchOptions?update=1&closeme=1").body;
		assertTrue(page.contains("var closeMe = 1;"));
		assertTrue(page.contains("name=\"timeout\" size=4 value=\"9\""));
		assertTrue(page.contains("name=\"mode\" value=\"1\" checked"));
		// With no_ss at 5 the titles list has five View links. split gives one more piece than
		// there are matches, hence the minus one: 6 pieces mean 5 links.
		String titles = server.get("/Titles?cat=Web&qt=the&setsrc=1&sel=ultra.news&sel=ultra.tech&sel=general").body;
		assertEquals(5, titles.split("<a href=\"/View\\?pg=").length - 1);
		// The system information help page reports the saved timeout of 9.
		assertTrue(server.get("/help/sysinfo.htm").body.contains("Setting: TO[9] SP"));
		// Puts the user's options back to timeout 10, no_ss 10 and mode 0 for later tests.
		server.get("/DoSearchOptions?timeout=10&no_ss=10&mode=0");
	}

	@Test
	void adminDefaultsAreWhatANewUserStartsWith() throws Exception {
		// Admin options are saved under /admin and redirect to the admin page, without closeme.
		assertEquals("/admin/SearchOptions?update=1", server.get("/admin/DoSearchOptions?timeout=6&no_ss=7").header("Location"));
		server.get("/admin/DoHighlightOptions?blink=1&color=008000");
		assertTrue(server.get("/admin/SearchOptions").body.contains("name=\"timeout\" size=4 value=\"6\""));
		// The existing user's own options are unchanged, because the admin values are only
		// defaults.
		assertFalse(server.get("/SearchOptions").body.contains("name=\"timeout\" size=4 value=\"6\""));
		// With the server stopped, the admin user file is deleted, so the next start creates that
		// user again from the administrator defaults just set.
		server.stop();
		Files.delete(server.dir.resolve("data/users/admin"));
		server.start();
		// The recreated user starts with no_ss 7 and a checked blink option, both taken from the
		// admin defaults.
		assertTrue(server.get("/SearchOptions").body.contains("name=\"no_ss\" size=4 value=\"7\""));
		assertTrue(server.get("/HighlightOptions").body.contains("name=\"blink\" value=\"1\" checked"));
		// The admin pages still answer 200 after the user was recreated.
		assertTrue(server.get("/admin/SearchOptions").status() == 200);
	}

	@Test
	void categoryOptionsChooseTheEnginesAndFlagsOfTheUser() throws Exception {
		// Before any choice, Web has the general engine checked.
		assertTrue(server.get("/CategoryOptions?catid=Web").body.contains("name=col value=general checked"));
		// Only the two ultra engines are sent, so general shows unchecked afterwards. lastquery
		// and highlight also show unchecked because they were not sent at all.
		server.get("/DoCategoryOptions?catid=Web&col=ultra.news&col=ultra.tech&recentquerysize=3");
		String page = server.get("/CategoryOptions?catid=Web").body;
		assertTrue(page.contains("name=col value=general unchecked"));
		assertTrue(page.contains("name=\"lastquery\" value=\"1\" unchecked"));
		assertTrue(page.contains("name=\"highlight\" value=\"1\" unchecked"));
		assertTrue(page.contains("name=\"recentquerysize\" size=4 value=\"3\""));
		// An empty recentquerysize still redirects (302) but keeps the earlier value of 3.
		assertEquals(302, server.get("/DoCategoryOptions?catid=Web&col=ultra.news&col=ultra.tech&recentquerysize=").status());
		assertTrue(server.get("/CategoryOptions?catid=Web").body.contains("name=\"recentquerysize\" size=4 value=\"3\""));
		// With general deselected, the wind search shows no Second Engine hit. Its turbine
		// counterpart shows one once general is chosen again.
		assertFalse(server.get("/Titles?cat=Web&qt=wind").body.contains("Second Engine"));
		// Restores Web to all three engines, with both flags on and a recentquerysize of 25.
		server.get("/DoCategoryOptions?catid=Web&col=ultra.news&col=ultra.tech&col=general&lastquery=1&highlight=1&recentquerysize=25");
		assertTrue(server.get("/Titles?cat=Web&qt=turbine").body.contains("Second Engine"));
	}

	@Test
	void adminCategoryOptionsChangeTheCategoryForUsersWhoHaveNotChosen() throws Exception {
		// Keeps the stored properties of Table, to show later that the admin change rewrites that
		// file.
		byte[] before = Files.readAllBytes(server.dir.resolve("data/categories/Table/properties.dat"));
		server.get("/admin/DoCategoryOptions?catid=Table&col=ultra.news&lastquery=1&highlight=1&recentquerysize=7");
		String admin = server.get("/admin/CategoryOptions?catid=Table").body;
		// Engines left out of the col list show unchecked on the admin page.
		assertTrue(admin.contains("name=col value=ultra.tech unchecked"));
		assertTrue(admin.contains("name=\"recentquerysize\" size=4 value=\"7\""));
		assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(server.dir.resolve("data/categories/Table/properties.dat"))));
		// A user who has not chosen engines for Table gets the admin choice on the search page.
		String page = server.get("/SearchPage?cat=Table").body;
		assertTrue(page.contains("name=sel value=\"ultra.news\" checked"));
		assertTrue(page.contains("name=sel value=\"general\" unchecked"));
	}
}
