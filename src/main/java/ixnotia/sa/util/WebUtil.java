package ixnotia.sa.util;

import ixnotia.sa.parser.Item;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Helpers shared by the server: escaping, query strings, terms and the tagged file format.
 */
public class WebUtil {

	public static final String line_separator = System.getProperty("line.separator");

	/**
	 * Endings a highlighted term may carry and still match, e.g. "engine" in "engines".
	 */
	public static final String[] stemming = { "s", "es", "ed", "ing" };

	private static final Random random = new Random();

	/*==================== escaping ====================*/

	public static String htmlEscape(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '&') sb.append("&amp;");
			else if (c == '"') sb.append("&quot;");
			else sb.append(c);
		}
		return sb.toString();
	}

	public static String htmlUnEscape(String s) {
		if (s == null)
			return "";
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
			.replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
	}

	/**
	 * URL-encodes s (ISO-8859-1, space as '+').
	 */
	public static String escape(String s) {
		if (s == null)
			return "";
		try {
			return URLEncoder.encode(s, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Decodes what escape encodes; a '%' not followed by two hex digits is kept as it is.
	 */
	public static String unEscape(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				sb.append(' ');
			} else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) != -1
					&& Character.digit(s.charAt(i + 2), 16) != -1) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes s for use inside a single- or double-quoted script string.
	 */
	public static String javascriptEscape(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c == '\r') sb.append("\\r");
			else if (c == '<' || c == '>' || c == '&' || c < 0x20) {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++)
					sb.append('0');
				sb.append(hex);
			} else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The report protocol's encoding of a line.
	 */
	public static String encrypt(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes()) + "\n";
	}

	public static String decodeBase64(String s) {
		try {
			return new String(Base64.getDecoder().decode(s.trim()), "ISO-8859-1");
		} catch (Exception e) {
			return "";
		}
	}

	/*==================== query strings ====================*/

	/**
	 * Splits s into name/value pairs; values stay as they are (escaped). A name seen again
	 * is stored as a Vector of its values.
	 */
	public static void parseNameValuePairs(Hashtable table, String s, String pairSep, String nameValueSep) {
		if (s == null)
			return;
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf(pairSep, start);
			if (end == -1)
				end = s.length();
			String pair = s.substring(start, end);
			start = end + pairSep.length();
			if (pair.length() == 0)
				continue;
			int p = pair.indexOf(nameValueSep);
			String name = p == -1 ? pair : pair.substring(0, p);
			String value = p == -1 ? "" : pair.substring(p + nameValueSep.length());
			Object old = table.get(name);
			if (old == null) {
				table.put(name, value);
			} else if (old instanceof Vector) {
				((Vector) old).addElement(value);
			} else {
				Vector v = new Vector();
				v.addElement(old);
				v.addElement(value);
				table.put(name, v);
			}
		}
	}

	/**
	 * A copy of base whose keys take the values update has for them; with add, update's
	 * other keys are added too.
	 */
	public static Hashtable updateMerge(Hashtable base, Hashtable update, boolean add) {
		Hashtable result = (Hashtable) base.clone();
		Enumeration e = update.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			if (add || result.containsKey(key))
				result.put(key, update.get(key));
		}
		return result;
	}

	/**
	 * "k=v&k2=v2" of the non-empty values, keys in sorted order; a Vector repeats its key.
	 */
	public static String toQueryParamString(Hashtable table) {
		Vector keys = new Vector();
		Enumeration e = table.keys();
		while (e.hasMoreElements())
			insertInOrder(keys, String.valueOf(e.nextElement()));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keys.size(); i++) {
			Object key = keys.elementAt(i);
			Object value = table.get(key);
			Vector values = new Vector();
			if (value instanceof Vector)
				values = (Vector) value;
			else
				values.addElement(value);
			for (int j = 0; j < values.size(); j++) {
				String v = String.valueOf(values.elementAt(j));
				if (v.length() == 0)
					continue;
				if (sb.length() > 0)
					sb.append('&');
				sb.append(key).append('=').append(v);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces each "$name" in template by the value table holds for name; a name the table
	 * lacks stays as it is. The values of a Vector are joined with an escaped comma.
	 */
	public static String toQueryParamString(String template, Hashtable table) {
		if (template == null)
			return "";
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < template.length()) {
			char c = template.charAt(i);
			int j = i + 1;
			while (c == '$' && j < template.length()
					&& (Character.isLetterOrDigit(template.charAt(j)) || template.charAt(j) == '_'))
				j++;
			Object value = c == '$' ? table.get(template.substring(i + 1, j)) : null;
			if (value == null) {
				sb.append(c);
				i++;
				continue;
			}
			if (value instanceof Vector) {
				Vector v = (Vector) value;
				for (int k = 0; k < v.size(); k++)
					sb.append(k > 0 ? "%2C" : "").append(v.elementAt(k));
			} else {
				sb.append(value);
			}
			i = j;
		}
		return sb.toString();
	}

	/*==================== terms ====================*/

	/**
	 * Splits s into phrases at commas; a quoted phrase stays whole. Phrases are trimmed and
	 * empty ones dropped.
	 */
	public static Vector parsePhrases(String s) {
		Vector v = new Vector();
		if (s == null)
			return v;
		StringBuffer sb = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : ',';
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && (!quoted || i == s.length())) {
				String term = sb.toString().trim();
				if (term.length() > 0)
					v.addElement(term);
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		return v;
	}

	/**
	 * The terms of an escaped query, lower-cased when asked.
	 */
	public static Vector parseTerms(String s, boolean lowerCase) {
		Vector v = parsePhrases(unEscape(s));
		for (int i = 0; lowerCase && i < v.size(); i++)
			v.setElementAt(((String) v.elementAt(i)).toLowerCase(), i);
		return v;
	}

	public static String[] parseTerms(String s) {
		Vector v = parseTerms(s, false);
		String[] terms = new String[v.size()];
		v.copyInto(terms);
		return terms;
	}

	public static String getString(Vector v) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(v.elementAt(i));
		}
		return sb.toString();
	}

	public static String getString(String[] terms) {
		Vector v = new Vector();
		for (int i = 0; terms != null && i < terms.length; i++)
			v.addElement(terms[i]);
		return getString(v);
	}

	/*==================== strings ====================*/

	/**
	 * Inserts s into the sorted vector v unless it is there already.
	 */
	public static void insertInOrder(Vector v, String s) {
		if (v.contains(s))
			return;
		int i = 0;
		while (i < v.size() && ((String) v.elementAt(i)).compareTo(s) < 0)
			i++;
		v.insertElementAt(s, i);
	}

	/**
	 * s cut to at most len characters, "..." marking a cut.
	 */
	public static String truncate(String s, int len) {
		if (s == null || s.length() <= len)
			return s;
		return s.substring(0, len) + "...";
	}

	/**
	 * s cut to at most len characters.
	 */
	public static String cutString(String s, int len) {
		if (s == null || s.length() <= len)
			return s;
		return s.substring(0, len);
	}

	/**
	 * n non-breaking spaces (none for n below 1).
	 */
	public static String genSpaces(int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++)
			sb.append("&nbsp;");
		return sb.toString();
	}

	/**
	 * name with every character that is not a letter or digit replaced by '_'.
	 */
	public static String makeDirName(String name) {
		StringBuffer sb = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(c < 0x80 && Character.isLetterOrDigit(c) ? c : '_');
		}
		return sb.toString();
	}

	public static String toHexColorString(int color) {
		String hex = Integer.toHexString(color & 0xFFFFFF).toUpperCase();
		while (hex.length() < 6)
			hex = "0" + hex;
		return hex;
	}

	public static String toHTTPDateString(long time) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(time));
	}

	/**
	 * A file name in dir that is not used yet: prefix, a random number, "." and ext.
	 */
	public static synchronized String randomFilename(String prefix, String ext, String dir) {
		String name;
		do {
			name = (prefix == null ? "" : prefix) + Math.abs(random.nextInt()) + "." + ext;
		} while (new File(dir, name).exists());
		return name;
	}

	/*==================== URLs and HTML ====================*/

	/**
	 * Whether the path names an HTML or text page: no file extension, or .htm, .html,
	 * .shtml or .txt.
	 */
	public static boolean isHTMLPage(String path) {
		if (path == null)
			return false;
		int p = path.indexOf('?');
		if (p != -1)
			path = path.substring(0, p);
		if ((p = path.indexOf('#')) != -1)
			path = path.substring(0, p);
		String last = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
		if (last.indexOf('.') == -1 || path.endsWith("/"))
			return true;
		return last.endsWith(".htm") || last.endsWith(".html") || last.endsWith(".shtml") || last.endsWith(".txt");
	}

	/**
	 * Whether two URLs name the same page: scheme and host in any case, the default port
	 * and a trailing '/' left out.
	 */
	public static boolean isSameURL(String a, String b) {
		if (a == null || b == null)
			return a == b;
		return normalizeURL(a).equals(normalizeURL(b));
	}

	private static String normalizeURL(String url) {
		int p = url.indexOf("://");
		int end = p == -1 ? -1 : url.indexOf('/', p + 3);
		if (end == -1)
			end = url.length();
		String head = url.substring(0, end).toLowerCase();
		if (head.endsWith(":80"))
			head = head.substring(0, head.length() - 3);
		String rest = url.substring(end);
		if (rest.endsWith("/"))
			rest = rest.substring(0, rest.length() - 1);
		return head + rest;
	}

	/**
	 * html with target="target" added to each link that has no target.
	 */
	public static String setTarget(String html, String target) {
		StringBuffer sb = new StringBuffer();
		String lower = html.toLowerCase();
		int from = 0, p;
		while ((p = lower.indexOf("<a ", from)) != -1) {
			int end = lower.indexOf('>', p);
			if (end == -1)
				break;
			sb.append(html.substring(from, end));
			if (lower.substring(p, end).indexOf("target=") == -1)
				sb.append(" target=\"").append(target).append('"');
			from = end;
		}
		sb.append(html.substring(from));
		return sb.toString();
	}

	/**
	 * The parser result for one item: null for none.
	 */
	public static Item[] makeResults(Item item) {
		return item == null ? null : new Item[] { item };
	}

	/*==================== tagged file format ====================*/

	/**
	 * Each writeRAF writes the tag, a long size counted from that long itself, then the value.
	 */
	private static long startTag(RandomAccessFile raf, String tag) throws IOException {
		raf.writeUTF(tag);
		long start = raf.getFilePointer();
		raf.writeLong(0);
		return start;
	}

	private static void endTag(RandomAccessFile raf, long start) throws IOException {
		long end = raf.getFilePointer();
		raf.seek(start);
		raf.writeLong(end - start);
		raf.seek(end);
	}

	public static void writeRAF(RandomAccessFile raf, String tag, String value) throws IOException {
		long start = startTag(raf, tag);
		raf.writeUTF(value == null ? "" : value);
		endTag(raf, start);
	}

	public static void writeRAF(RandomAccessFile raf, String tag, int value) throws IOException {
		long start = startTag(raf, tag);
		raf.writeInt(value);
		endTag(raf, start);
	}

	public static void writeRAF(RandomAccessFile raf, String tag, long value) throws IOException {
		long start = startTag(raf, tag);
		raf.writeLong(value);
		endTag(raf, start);
	}

	public static void writeRAF(RandomAccessFile raf, String tag, boolean value) throws IOException {
		long start = startTag(raf, tag);
		raf.writeBoolean(value);
		endTag(raf, start);
	}

	/**
	 * An int count, then each element as a string.
	 */
	public static void writeRAF(RandomAccessFile raf, String tag, Vector value) throws IOException {
		long start = startTag(raf, tag);
		raf.writeInt(value.size());
		for (int i = 0; i < value.size(); i++)
			raf.writeUTF(String.valueOf(value.elementAt(i)));
		endTag(raf, start);
	}

	/**
	 * An int count, then each key and value as strings.
	 */
	public static void writeRAF(RandomAccessFile raf, String tag, Hashtable value) throws IOException {
		long start = startTag(raf, tag);
		raf.writeInt(value.size());
		Enumeration e = value.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			raf.writeUTF(String.valueOf(key));
			raf.writeUTF(String.valueOf(value.get(key)));
		}
		endTag(raf, start);
	}

	public static void writeRAF(RandomAccessFile raf, String tag, RAFSerializable value) throws IOException {
		long start = startTag(raf, tag);
		value.save(raf);
		endTag(raf, start);
	}

	public static void readRAFVector(RandomAccessFile raf, Vector v) throws IOException {
		int n = raf.readInt();
		for (int i = 0; i < n; i++)
			v.addElement(raf.readUTF());
	}

	public static void readRAFHashtable(RandomAccessFile raf, Hashtable table) throws IOException {
		int n = raf.readInt();
		for (int i = 0; i < n; i++) {
			String key = raf.readUTF();
			table.put(key, raf.readUTF());
		}
	}
}
