/*
 * Tests a remote category, Remote, that the server fetches from its creator and keeps up to date.
 * Two servers share one copied folder: creator() points the server at the creator's port, and the
 * creator is started first. The tests run in a fixed order and build on each other: first fetch,
 * manual updates, background update, an import file at startup, removal by the creator and finally
 * the creator going down. Results are mostly checked by counting lines in the server's channel.log
 * after short sleeps.
 */
package ixnotia.sa.handler;

import static org.junit.jupiter.api.Assertions.*;

import ixnotia.sa.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The remote category Remote, made on its creator and updated from there. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CategoryUpdateTest {

	/**
	 * Shared by all tests, so the Remote category's state carries from one test to the next.
	 */
	static TestServer server, creator;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		creator = server.creator().start();
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		creator.stop();
	}

	static int count(String text) throws Exception {
		// Pattern.quote makes the parentheses and dots in the text match themselves.
		Matcher m = Pattern.compile(Pattern.quote(text)).matcher(server.read("data/logs/channel.log"));
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	/**
	 * The fixed fields keep Remote's name, type, keywords and public status; params adds the
	 * frequency and description, and can extend the final empty field.
	 */
	static void editOnCreator(String params) throws Exception {
		creator.get("/admin/DoEditCategory?catid=Remote&name=Remote+Energy+News&type=0&parent=&keywords=energy&private=0"
			+ "&sortproperty=&listlayout=&helperclassfolder=" + params);
	}

	@Test
	@Order(1)
	void theGuideCategoryIsFetchedOnFirstUse() throws Exception {
		// The source file for Remote exists only after the category is first used.
		assertFalse(Files.exists(server.dir.resolve("data/sources/remote")));
		assertTrue(server.get("/CategorySearch?f=Topics").body.contains("id=Table"));
		assertTrue(server.get("/SearchPage?cat=Remote").body.contains("name=sel value=\"remote\" checked"));
		assertTrue(Files.exists(server.dir.resolve("data/sources/remote")));
		assertTrue(server.get("/Titles?cat=Remote&qt=grid").body.contains("[&nbsp;Remote Engine]"));
		// Waits up to about 10 seconds for the categories to be reloaded, then checks the folder
		// listing still holds Table.
		for (int i = 0; i < 100 && count("Reloading the categories") == 0; i++)
			Thread.sleep(100);
		assertTrue(server.get("/CategorySearch?f=Topics").body.contains("id=Table"));
	}

	@Test
	@Order(2)
	void updateNowTakesChangesOrOnlyTheUpdateTime() throws Exception {
		server.get("/UpdateNow?catid=Remote");
		Thread.sleep(500);
		// The creator has no changes, so the update records one "not modified" line.
		assertEquals(1, count("(Remote) - not modified from localhost:" + creator.port));
		String changed = "Changed " + System.nanoTime();
		editOnCreator("&freq=1&description=" + changed.replace(' ', '+'));
		// The creator reports the edit before the server asks for the update.
		assertTrue(AdminTest.reported("description=" + changed));
		server.get("/admin/UpdateNow?catid=Remote");
		Thread.sleep(500);
		assertTrue(server.get("/admin/EditCategory?catid=Remote").body.contains("value=\"" + changed + "\""));
	}

	@Test
	@Order(3)
	void aViewedCategoryWhoseTimeHasPassedIsUpdatedInTheBackground() throws Exception {
		// A frequency of 0 makes the update time pass at once, so opening the search page starts
		// an update in the background.
		editOnCreator("&freq=0&description=Changed+again");
		server.get("/UpdateNow?catid=Remote");
		Thread.sleep(500);
		int updates = count("Update category from");
		server.get("/SearchPage?cat=Remote");
		Thread.sleep(2500);
		assertTrue(count("Update category from") > updates);
		// Frequency 1 is set back, so later tests do not trigger background updates.
		editOnCreator("&freq=1&description=Changed+again");
	}

	@Test
	@Order(4)
	void anUpdateFileInImportIsAppliedAtTheNextStart() throws Exception {
		// The copy is made before the tip file is written, so the tip can only reach this server
		// through the export.
		TestServer other = new TestServer();
		Files.writeString(server.dir.resolve("creator/categories/Remote/tips.txt"), "A tip\n");
		Files.createDirectories(server.dir.resolve("creator/classes"));
		// The extra text extends helperclassfolder to point two folders up into config. The export
		// must not hold creator.txt from there.
		editOnCreator("..%2F..%2Fconfig&freq=1&description=Changed+again");
		// ISO-8859-1 turns the body back into its original bytes.
		byte[] export = creator.get("/Export?export=1&id=Remote").body.getBytes(StandardCharsets.ISO_8859_1);
		assertFalse(new String(export, StandardCharsets.ISO_8859_1).contains("creator.txt"));
		Files.createDirectories(other.dir.resolve("data/import"));
		Files.write(other.dir.resolve("data/import/update.bin"), export);
		other.start();
		try {
			// Applying the update at startup empties the import folder.
			assertEquals(0, other.dir.resolve("data/import").toFile().list().length);
			assertTrue(Files.exists(other.dir.resolve("data/categories/Remote/properties.dat")));
			assertTrue(Files.exists(other.dir.resolve("data/sources/remote")));
			assertEquals("A tip\n", Files.readString(other.dir.resolve("data/categories/Remote/tips.txt")));
		} finally {
			other.stop();
		}
	}

	@Test
	@Order(5)
	void aCategoryRemovedByItsCreator() throws Exception {
		creator.get("/admin/RemoveCategory?catid=Remote");
		server.get("/UpdateNow?catid=Remote");
		Thread.sleep(500);
		// After the creator removes Remote, the server marks it as removed by creator rather than
		// deleting it.
		assertTrue(server.get("/admin/EditCategory?catid=Remote").body.contains("(removed by creator)"));
	}

	@Test
	@Order(6)
	void withTheCreatorDownTheStatusIsErrorAndPagesAreServed() throws Exception {
		// With the creator stopped, the update fails and the status shows (error), but both search
		// pages still return 200.
		creator.stop();
		server.get("/UpdateNow?catid=Remote");
		Thread.sleep(500);
		assertTrue(server.get("/CategoryOptions?catid=Remote").body.contains("(error)"));
		assertEquals(200, server.get("/SearchPage?cat=Remote").status());
		assertEquals(200, server.get("/SearchPage?cat=Web").status());
	}
}
