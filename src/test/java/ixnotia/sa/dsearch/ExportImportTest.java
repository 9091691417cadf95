package ixnotia.sa.dsearch;

import static org.junit.jupiter.api.Assertions.*;

import ixnotia.sa.TestServer;
import ixnotia.sa.wserver.WebContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Category.export, then Category.getUpdateFromFile into another data folder. */
class ExportImportTest {

	@Test
	void categoriesEnginesAndFilesArriveInAnotherDataFolder() throws Exception {
		Path dir = Files.createTempDirectory("export");
		TestServer.copy(Paths.get("creator"), dir.resolve("from"));
		Files.writeString(dir.resolve("from/categories/Remote/tips.txt"), "A tip\n");
		Files.writeString(dir.resolve("express.txt"), "data=" + dir.resolve("from") + "\nroot=" + Paths.get("html").toAbsolutePath()
			+ "\nserver_name=localhost\nport=8081\n");
		WebContext.configFile = dir.resolve("express.txt").toString();
		WebContext.init();
		String file = dir.resolve("export.bin").toString();
		Category.export(file, new Vector(List.of("Remote", "Gone")), null);
		long modified = Category.getCat("Remote").getLastModifyTime();

		WebContext.DIR_DATA = dir.resolve("to").toString();
		Files.createDirectories(dir.resolve("to/categories"));
		Files.createDirectories(dir.resolve("to/sources"));
		Category.reset();
		assertTrue(Category.getUpdateFromFile(file));
		assertEquals("A tip\n", Files.readString(dir.resolve("to/categories/Remote/tips.txt")));
		assertTrue(Files.exists(dir.resolve("to/sources/remote")));
		assertEquals("Remote Engine", SearchEngine.getSource("remote").getName());
		Category.reset();
		Category cat = Category.getCat("Remote");
		assertTrue(cat.isLoaded());
		assertFalse(cat.isLocal());
		assertEquals("localhost:8081", cat.getCreator());
		assertEquals(modified, cat.getLastModifyTime());

		WebContext.DIR_DATA = dir.resolve("from").toString();
		Hashtable known = new Hashtable();
		known.put("Remote", String.valueOf(modified));
		Category.export(file, new Vector(List.of("Remote")), known);
		WebContext.DIR_DATA = dir.resolve("to").toString();
		long before = cat.getLastUpdateTime();
		Thread.sleep(5);
		Category.getUpdateFromFile(file);
		assertSame(cat, Category.getCat("Remote"));
		assertTrue(cat.getLastUpdateTime() > before);
	}
}
