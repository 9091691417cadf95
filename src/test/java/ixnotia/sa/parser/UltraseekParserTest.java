/*
 * Feeds UltraseekParser a small page in its line format, one line at a time, and checks the items
 * it returns. These are the collection entries, the total, the next-page address and the hits,
 * with addresses resolved against the document URL.
 */
package ixnotia.sa.parser;

import static org.junit.jupiter.api.Assertions.*;

import ixnotia.sa.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** UltraseekParser on a small page of its line format. */
class UltraseekParserTest {

	@Test
	void collectionsTotalNextPageAndHits() throws Exception {
		Log.trace_log = new Log();
		Log.error_log = new Log();
		UltraseekParser parser = new UltraseekParser();
		parser.setSourceID("ultra");
		parser.setDocURL(new URL("http://engine:81/ultraseek?qt=x"));
		String page = "Collections:\nID: news\nName: News\nNumber: 12\n"
			+ "Next 10 Results: /ultraseek?qt=x&st=10\nSites:\n"
			+ "URL: /docs/a.htm\nTitle: Solar farm\nScore: 87%\nSize: 300\nDate: 12/17/2026\nSummary: A solar farm.\n\n"
			+ "URL: b.htm\nTitle: Wind\nScore: 60%\nSummary: Wind.\n\n";
		List<Item> items = new ArrayList<>();
		// A limit of -1 keeps the trailing empty strings, so the blank line after the last hit
		// reaches the parser too.
		for (String line : page.split("\n", -1)) {
			Item[] parsed = parser.parse(line);
			if (parsed != null)
				items.addAll(List.of(parsed));
		}
		// Five items come back: the collection, the number, the next page and two hits. Lines for
		// which parse returns null add nothing.
		assertEquals(5, items.size());
		assertEquals("collection", items.get(0).getAttribute());
		assertEquals("news", items.get(0).getKey());
		assertEquals("News", items.get(0).getValue());
		assertEquals("12", items.get(1).getValue());
		assertEquals("Next Page", items.get(2).getAttribute());
		assertEquals("http://engine:81/ultraseek?qt=x&st=10", items.get(2).getValue());
		DocItem hit = (DocItem) items.get(3);
		// The absolute path /docs/a.htm takes the host and port of the document URL, the relative
		// b.htm resolves against the URL's folder, and a score of 87% gives rank 87.
		assertEquals("http://engine:81/docs/a.htm", hit.getKey());
		assertEquals("Solar farm", hit.getValue());
		assertEquals(87, hit.getRank());
		assertEquals("http://engine:81/b.htm", items.get(4).getKey());
	}
}
