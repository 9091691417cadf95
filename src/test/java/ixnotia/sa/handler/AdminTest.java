/*
 * Tests category administration on one server shared by the class, started by ServerTest. Edits
 * are made through admin URLs and checked on the edit page, on search pages, after a restart and
 * in the files under the copied data folder. Reports sent on are checked by polling the file
 * stubs/reports.txt under the tests' working folder. State left by one test, such as a category's
 * parent, can be seen by the next.
 */
package ixnotia.sa.handler;

import static org.junit.jupiter.api.Assertions.*;

import ixnotia.sa.ServerTest;
import ixnotia.sa.TestServer.Response;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** Category administration, reports and the report to the master server. */
class AdminTest extends ServerTest {

	/**
	 * A relative path, so it is looked up in the folder the tests run in, not in the server's
	 * copy.
	 */
	static final Path REPORTS = Paths.get("stubs/reports.txt");

	/**
	 * Polls 50 times, 100 ms apart, which gives about 5 seconds for the text to appear.
	 */
	static boolean reported(String text) throws Exception {
		for (int i = 0; i < 50; i++) {
			if (Files.exists(REPORTS) && Files.readString(REPORTS).contains(text))
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	void editingACategoryIsSavedAndKept() throws Exception {
		assertTrue(server.get("/admin/EditCategory?catid=Web").body.contains("name=\"name\" size=30 value=\"Web\""));
		// sortproperty is "Title;Source{s}" encoded, and sortable=1 makes Table sortable by its
		// columns.
		server.get("/admin/DoEditCategory?catid=Table&name=Grid+Table&type=0&parent=Topics&freq=3&keywords=grid%2C+table"
			+ "&description=Changed&private=1&sortable=1&sortproperty=Title%3BSource%7Bs%7D&listlayout=&helperclassfolder=&ok=1");
		// The restart shows the changes were written to disk and not only held in memory.
		server.restart();
		String page = server.get("/admin/EditCategory?catid=Table").body;
		assertTrue(page.contains("value=\"Grid Table\""));
		assertTrue(page.contains("name=\"freq\" size=4 value=\"3\""));
		assertTrue(page.contains("value=\"grid, table\""));
		assertTrue(page.contains("value=\"Changed\""));
		assertTrue(page.contains("<OPTION SELECTED value=1> Private"));
		assertTrue(page.contains("name=\"sortable\" value=\"1\" checked"));
		assertTrue(page.contains("<OPTION  SELECTED  VALUE=\"Topics\" >Topics"));
		// The results page of Table now offers sorting by Source.
		assertTrue(server.get("/Titles?cat=Table&qt=grid").body.contains("sort=Source&sortorder=1"));

		assertTrue(server.get("/CategorySearch?f=Topics").body.contains("id=Table"));
		// An empty parent takes Table out of the Topics folder.
		server.get("/admin/DoEditCategory?catid=Table&name=Grid+Table&type=0&parent=&freq=3&private=1&ok=1");
		assertFalse(server.get("/CategorySearch?f=Topics").body.contains("id=Table"));
	}

	@Test
	void addingCopyingAndRemovingCategories() throws Exception {
		// For a new category the server chooses the id and redirects to its edit page, and the id
		// is taken from the catid parameter of Location.
		Response added = server.get("/admin/DoEditCategory?catid=&name=New+Stuff&type=2&parent=Topics&freq=7&keywords=&description=d&private=1&add=1");
		String id = added.header("Location").replaceAll(".*catid=([^&]*)&.*", "$1");
		// The name's space becomes an underscore, followed by a dash and more characters.
		assertTrue(id.startsWith("New_Stuff-"));
		assertTrue(Files.exists(server.dir.resolve("data/categories/" + id + "/.local")));
		assertTrue(server.get("/admin/EditCategory?catid=Web").body.contains("VALUE=\"" + id + "\" >New Stuff"));
		assertTrue(server.get("/CategorySearch?f=Topics").body.contains("id=" + id + "\">New Stuff"));

		server.get("/admin/CopyCategory?catid=" + id + "&newid=Copied");
		// The copy is a new folder with its own .local marker, and the original is still listed.
		assertTrue(Files.exists(server.dir.resolve("data/categories/Copied/.local")));
		assertTrue(server.get("/admin/EditCategory?catid=Web").body.contains("VALUE=\"" + id + "\" >New Stuff"));
		server.get("/admin/RemoveCategory?catid=Copied");
		assertFalse(Files.exists(server.dir.resolve("data/categories/Copied")));
	}

	@Test
	void emptyNameAndBadFrequencyAreReported() throws Exception {
		// Each error redirects back with an err code: -1 for an empty name, -2 for a frequency
		// that is not a number.
		Response noName = server.get("/admin/DoEditCategory?catid=Web&name=&type=0&freq=7&private=0");
		assertTrue(noName.header("Location").endsWith("&err=-1"));
		assertTrue(server.get(noName.header("Location")).body.contains("Category name can not be empty."));
		Response badFreq = server.get("/admin/DoEditCategory?catid=Links&name=Energy+Links&type=2&parent=Topics&freq=abc&private=0");
		assertTrue(badFreq.header("Location").endsWith("&err=-2"));
		assertTrue(server.get(badFreq.header("Location")).body.contains("Update frequency must be integer."));
	}

	@Test
	void templateSettingsShowOnTheSearchPage() throws Exception {
		// tmpl=1 saves the template fields rather than the category properties.
		server.get("/admin/DoEditCategory?tmpl=1&catid=Pages&searchtmpl=&fieldtmpl=&splash=&help=&image=&instructions=Pick+an+engine&example=wind+turbine");
		assertTrue(server.get("/admin/EditCategory?tmpl=1&catid=Pages").body.contains("value=\"Pick an engine\""));
		String page = server.get("/SearchPage?cat=Pages").body;
		assertTrue(page.contains("Pick an engine"));
		assertTrue(page.contains("Example:&nbsp;&nbsp;<b>wind turbine</b>"));
	}

	@Test
	void reportsInTextTableAndGuideFormat() throws Exception {
		// The text report is also written to data/cat_rep.txt.
		Response text = server.get("/admin/DoEditCategory?report=1");
		assertEquals("text/plain", text.header("Content-Type"));
		assertTrue(text.body.contains("ID: \t\tWeb"));
		assertTrue(server.read("data/cat_rep.txt").contains("ID: \t\tWeb"));
		assertTrue(server.get("/admin/DoEditCategory?report=1&table=1").body.contains("<tr><td>Web</td><td>Web</td><td>Distributed Search</td>"));
		// def=1 lists default categories and gives a total of 0 with this data; nondef=1 gives a
		// different total.
		assertTrue(server.get("/admin/DoEditCategory?report=1&def=1").body.contains("Total : 0 "));
		assertFalse(server.get("/admin/DoEditCategory?report=1&nondef=1").body.contains("Total : 0 "));
		// send=1 also sends the guide on, and it must turn up in the reports file.
		String guide = server.get("/admin/DoEditCategory?report=1&guide=1&send=1").body;
		assertTrue(guide.startsWith("update_frequency=86400"));
		assertTrue(guide.contains("name=Web Pages\nid=Pages\n"));
		assertTrue(reported("name=Web Pages\nid=Pages\n"));
	}

	@Test
	void savingAPublicLocalCategoryReportsIt() throws Exception {
		// nanoTime makes the text unique, so a report from an earlier run cannot match.
		String marker = "Reported " + System.nanoTime();
		server.get("/admin/DoEditCategory?catid=Links&name=Energy+Links&type=2&parent=Topics&freq=7&description=" + marker.replace(' ', '+') + "&private=0");
		assertTrue(reported("description=" + marker));
	}

	@Test
	void theHelpPageShowsTheConfigurationAndTheCategories() throws Exception {
		// The help page shows the version, the configuration and each category with its creator.
		String help = server.get("/help/sysinfo.htm").body;
		assertTrue(help.contains("ExpressVersion: 2.2.01012000"));
		assertTrue(help.contains("------------ Program configuration ------------"));
		assertTrue(help.contains("[Web] Web localhost:8080"));
	}
}
