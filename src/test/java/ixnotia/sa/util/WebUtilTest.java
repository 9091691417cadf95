/*
 * Unit tests of WebUtil. They cover parsing query strings into a Hashtable, merging two tables,
 * building query strings from a table or from a template with $name fields, and splitting search
 * terms. They also cover writing tagged values with writeRAF and reading them back. The round-trip
 * test checks each value's recorded size through readTag, which keeps in the field next the
 * position where the last announced value should end.
 */
package ixnotia.sa.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The WebUtil contracts the jobs rest on. */
class WebUtilTest {

	@Test
	void repeatedNameBecomesVectorAndValuesStayEscaped() {
		Hashtable t = new Hashtable();
		// A name given twice gets a list of its values in order. Plus signs in values are left as
		// they came, not unescaped.
		WebUtil.parseNameValuePairs(t, "sel=a&qt=solar+farm&sel=b", "&", "=");
		assertEquals("solar+farm", t.get("qt"));
		assertEquals(java.util.List.of("a", "b"), t.get("sel"));
	}

	@Test
	void updateMergeTakesUpdateValuesAndAddsKeysOnlyWhenAsked() {
		Hashtable base = new Hashtable(java.util.Map.of("qt", "", "opt", ""));
		Hashtable update = new Hashtable(java.util.Map.of("qt", "wind", "st", "10"));
		// With false, only keys already in base are taken from update, so st is dropped. base
		// keeps its old empty qt, which shows that the result is a separate table.
		Hashtable merged = WebUtil.updateMerge(base, update, false);
		assertEquals(java.util.Map.of("qt", "wind", "opt", ""), merged);
		assertEquals("", base.get("qt"));
		// With true, update keys missing from base are added too.
		assertEquals("10", WebUtil.updateMerge(base, update, true).get("st"));
	}

	@Test
	void queryStringsFromTableAndTemplate() {
		Hashtable t = new Hashtable();
		t.put("qt", "wind");
		t.put("opt", "");
		Vector v = new Vector(java.util.List.of("a", "b"));
		t.put("sel", v);
		// An empty value is left out, and a Vector value gives one pair for each element. A table
		// holding only empty values gives an empty string.
		assertEquals("qt=wind&sel=a&sel=b", WebUtil.toQueryParamString(t));
		assertEquals("", WebUtil.toQueryParamString(new Hashtable(java.util.Map.of("opt", ""))));
		// In a template each $name is replaced by its value, and an empty value gives nothing. A
		// name not in the table, like $more, stays as written.
		assertEquals("/s?q=wind&o=&m=$more", WebUtil.toQueryParamString("/s?q=$qt&o=$opt&m=$more", t));
	}

	@Test
	void termsAreUnescapedSplitAtCommasAndKeepQuotedPhrases() {
		// The terms are unescaped, split at commas and trimmed, and a quoted phrase keeps its
		// comma. The empty term between two commas is dropped.
		assertArrayEquals(new String[] { "solar farm", "a, b", "wind" },
			WebUtil.parseTerms("solar+farm%2C+%22a%2C+b%22%2C%2C+wind+"));
		// getString joins the terms with a comma and a space.
		assertEquals("solar farm, wind", WebUtil.getString(WebUtil.parseTerms("solar farm,wind")));
	}

	@Test
	void everyValueKindSurvivesAWriteAndReadRoundTrip() throws Exception {
		File f = File.createTempFile("raf", ".dat");
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			WebUtil.writeRAF(raf, "s", "text");
			WebUtil.writeRAF(raf, "i", 42);
			WebUtil.writeRAF(raf, "l", 1L << 40);
			WebUtil.writeRAF(raf, "b", true);
			WebUtil.writeRAF(raf, "v", new Vector(java.util.List.of("x", "y")));
			WebUtil.writeRAF(raf, "h", new Hashtable(java.util.Map.of("k", "v")));
			WebUtil.writeRAF(raf, "n", new NamedSite("Site", "http://a/", "About a"));
			// Remembers where writing ended, so that the last check can show reading consumed
			// exactly the bytes written.
			long end = raf.getFilePointer();
			raf.seek(0);
			assertEquals("text", readTag(raf, "s").readUTF());
			assertEquals(42, readTag(raf, "i").readInt());
			assertEquals(1L << 40, readTag(raf, "l").readLong());
			assertTrue(readTag(raf, "b").readBoolean());
			Vector v = new Vector();
			WebUtil.readRAFVector(readTag(raf, "v"), v);
			assertEquals(java.util.List.of("x", "y"), v);
			Hashtable h = new Hashtable();
			WebUtil.readRAFHashtable(readTag(raf, "h"), h);
			assertEquals(java.util.Map.of("k", "v"), h);
			NamedSite site = new NamedSite();
			site.read(readTag(raf, "n"));
			assertEquals("http://a/", site.url);
			assertEquals(end, raf.getFilePointer());
		} finally {
			f.delete();
		}
	}

	/**
	 * Expected file position after the value last announced by readTag. It is zero before the
	 * first tag, so the first call skips the check.
	 */
	private long next;

	/** Reads a tag and its size, after checking that the value before it was read exactly. */
	private RandomAccessFile readTag(RandomAccessFile raf, String tag) throws Exception {
		if (next != 0)
			assertEquals(next, raf.getFilePointer());
		assertEquals(tag, raf.readUTF());
		long start = raf.getFilePointer();
		// The size is counted from the start of the size field itself, so it includes the eight
		// bytes of the long. An int value must therefore be announced as 8 + 4 = 12.
		next = start + raf.readLong();
		return raf;
	}
}
