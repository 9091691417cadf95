/*
 * Runs the category command-line tool in a separate JVM against a fresh copy of the config, html
 * and data folders. Each test calls the tool with one option and checks its output or the files it
 * writes. One test then loads the generated guide into WebContext inside the test JVM to see that
 * it reads back.
 */
package ixnotia.sa.dsearch;

import static org.junit.jupiter.api.Assertions.*;

import ixnotia.sa.TestServer;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The category tool, run as the README runs it, in a copy of the project's files. */
class CategoryToolTest {

	/**
	 * Set again before each test, so no test sees files written by another.
	 */
	Path dir;

	@BeforeEach
	void copy() throws Exception {
		dir = Files.createTempDirectory("tool");
		for (String d : new String[] { "config", "html", "data" })
			TestServer.copy(Paths.get(d), dir.resolve(d));
	}

	/**
	 * Builds the command java -cp target/classes ixnotia.sa.dsearch.Category followed by the
	 * options. The exit code must be 0 even when the tool only prints its usage.
	 */
	String run(String... options) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		String[] command = new String[options.length + 4];
		command[0] = java;
		command[1] = "-cp";
		command[2] = new File("target/classes").getAbsolutePath();
		command[3] = "ixnotia.sa.dsearch.Category";
		System.arraycopy(options, 0, command, 4, options.length);
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor(), so the child cannot block on a full output pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		assertEquals(0, p.waitFor());
		return out;
	}

	@Test
	void noOrUnknownOptionPrintsTheUsage() throws Exception {
		assertTrue(run().startsWith("Usage:"));
		String invalid = run("-nothing");
		assertTrue(invalid.startsWith("Invalid options"));
		assertTrue(invalid.contains("ixnotia.sa.dsearch.Category -generate"));
	}

	@Test
	void generateSavesTheCategoriesOfAReportFile() throws Exception {
		// A report in the tool's input format: tab-separated fields for a single category, ended
		// by the category separator.
		Files.writeString(dir.resolve("new.txt"), "Name: \t\tSolar\nID: \t\tSolar\nType: \t\tDistributed Search\n"
			+ "Update Freq: \t2\nSources: \tgeneral\nSelected sources:\tgeneral\nProperty: \tPrivate Local 0(successful)\n"
			+ Category.CAT_SEPARATOR + "\n");
		assertTrue(run("-generate", "new.txt").contains("saved category ID: Solar Name: [Solar]"));
		assertTrue(Files.exists(dir.resolve("data/categories/Solar/properties.dat")));
		// The category saved by -generate shows in -check with the frequency 2 from the report.
		assertTrue(run("-check").contains("Solar [Solar] update frequency: 2"));
	}

	@Test
	void guideListsThePublicCategoriesAndReadsBack() throws Exception {
		// Only the first line of the promo file appears in the guide as promo=.
		Files.writeString(dir.resolve("data/promo.txt"), "Try the energy categories\nsecond line\n");
		run("-guide");
		String guide = Files.readString(dir.resolve("data/guide.txt"));
		assertTrue(guide.contains("promo=Try the energy categories\n"));
		assertTrue(guide.contains("name=Web Pages\nid=Pages\n"));

		// The guide is placed where the server reads it. The configuration is then replaced with
		// absolute data and root paths, so the test JVM can load this copy.
		Files.copy(dir.resolve("data/guide.txt"), dir.resolve("data/admin/guide.txt"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(dir.resolve("config/express.txt"), "data=" + dir.resolve("data") + "\nroot=" + dir.resolve("html") + "\n");
		// WebContext is static, so this loads the copy into the test JVM itself.
		WebContext.configFile = dir.resolve("config/express.txt").toString();
		WebContext.init();
		assertEquals("Try the energy categories", WebContext.promo);
		assertEquals("Web Pages", Category.getCat("Pages").getName());
	}

	@Test
	void checkReportsFrequenciesCreatorsSourcesAndTotals() throws Exception {
		// The expected numbers come from the categories in the project's data folder.
		String check = run("-check");
		assertTrue(check.contains("Web [Web] update frequency: 7"));
		assertTrue(check.contains("Web [Web] creator: localhost:8080"));
		assertTrue(check.contains("\tUsed:\t\t4"));
		assertTrue(check.contains("\tDistributed Search:\t3"));
		assertTrue(check.contains("\tFolders:\t1"));
	}

	@Test
	void defaultComparesWithTheDefaultFolder() throws Exception {
		String out = run("-default");
		assertTrue(out.contains("Total default categories: 1 total sources used: 2"));
		// The Web category is listed as missing from the default set, with a count of 1.
		assertTrue(out.contains("Default categories missing in VSS default: (1)\n\tWeb"));
	}

	@Test
	void modifyMakesEveryCategoryLocalDailyAndFromTheFixedCreator() throws Exception {
		// After -modify, Web has no update frequency line, Links has no creator line, and Remote's
		// creator is localhost:8081; a .local marker is written into the Topics folder.
		run("-modify");
		String check = run("-check");
		assertFalse(check.contains("Web [Web] update frequency"));
		assertFalse(check.contains("Energy Links [Links] creator:"));
		assertTrue(check.contains("Remote Energy News [Remote] creator: localhost:8081"));
		assertTrue(Files.exists(dir.resolve("data/categories/Topics/.local")));
	}
}
