// Stand-in for the search engines on the internet and for the master server's report service, for tests and tries on this machine.
//
// Run from the project root: java stubs/StubSearchEngine.java PORT
// It searches the small documents in stubs/docs for real, from the query it gets:
//   GET  /ultraseek?qt=..&col=..&st=..&opt=..  line format of UltraseekParser; collections are the
//                                             file name prefixes (news-, tech-), 10 hits a page
//   GET  /search2?qt=..&st=..&opt=..          the same line format over all documents (a second engine)
//   GET or POST /html?qt=..                   an HTML result page
//   GET  /docs/<file>                         the documents themselves
//   POST /report                              appends the body to stubs/reports.txt
// Terms are separated by commas; opt=AND asks for all of them, anything else for any of them.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every handler reads its parameters from the query string, or from the body for POST, and runs
 * search over the .htm files. Search strips tags, counts occurrences of each lowercased term,
 * keeps files that match all the terms or any of them, and sorts the hits by total count.
 * lineFormat pages ten hits at a time and links the next page with the same query and collections.
 * Its percentage scores are synthetic, 50 plus 10 per occurrence and capped at 99, and every hit
 * carries the same fixed date.
 */
public class StubSearchEngine {

	static final Path DOCS = Paths.get("stubs", "docs");
	static final Path REPORTS = Paths.get("stubs", "reports.txt");
	static final Map<String, String> COLLECTIONS = new TreeMap<>(Map.of("news", "News", "tech", "Technology"));
	static final int PAGE = 10;
	static int port;

	record Hit(String file, String title, String text, int score) {}

	public static void main(String[] args) throws IOException {
		port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/ultraseek", ex -> lineFormat(ex, true));
		server.createContext("/search2", ex -> lineFormat(ex, false));
		server.createContext("/html", StubSearchEngine::htmlPage);
		server.createContext("/docs/", StubSearchEngine::document);
		server.createContext("/report", StubSearchEngine::report);
		server.start();
		System.out.println("Stub search engine on port " + port);
	}

	static Map<String, List<String>> params(HttpExchange ex) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		if ("POST".equals(ex.getRequestMethod()))
			q = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, List<String>> map = new HashMap<>();
		for (String pair : (q == null ? "" : q).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				map.computeIfAbsent(pair.substring(0, i), k -> new ArrayList<>())
					.add(URLDecoder.decode(pair.substring(i + 1), StandardCharsets.ISO_8859_1));
		}
		return map;
	}

	static String param(Map<String, List<String>> p, String name, String def) {
		List<String> v = p.get(name);
		return v == null ? def : v.get(0);
	}

	static int count(String text, String term) {
		int n = 0;
		for (int i = text.indexOf(term); i != -1; i = text.indexOf(term, i + term.length()))
			n++;
		return n;
	}

	/** The documents (of the given collections, when not null) that match the query, best first. */
	static List<Hit> search(String query, boolean all, List<String> collections) throws IOException {
		List<String> terms = new ArrayList<>();
		for (String t : query.toLowerCase().replace("\"", "").split(","))
			if (t.trim().length() > 0)
				terms.add(t.trim());
		List<Hit> hits = new ArrayList<>();
		try (var files = Files.list(DOCS)) {
			for (Path f : files.sorted().toList()) {
				String name = f.getFileName().toString();
				if (!name.endsWith(".htm") || (collections != null && !collections.contains(name.substring(0, name.indexOf('-')))))
					continue;
				String html = Files.readString(f, StandardCharsets.ISO_8859_1);
				String title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
				String text = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
				int score = 0, matched = 0;
				for (String t : terms) {
					int c = count(" " + text.toLowerCase() + " ", t);
					score += c;
					matched += c > 0 ? 1 : 0;
				}
				if (terms.size() > 0 && (all ? matched == terms.size() : matched > 0))
					hits.add(new Hit(name, title, text.substring(title.length()).trim(), score));
			}
		}
		hits.sort((a, b) -> b.score - a.score);
		return hits;
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static void lineFormat(HttpExchange ex, boolean ultraseek) throws IOException {
		Map<String, List<String>> p = params(ex);
		String qt = param(p, "qt", "");
		String opt = param(p, "opt", "");
		List<String> cols = ultraseek ? p.getOrDefault("col", new ArrayList<>()) : null;
		int st = Integer.parseInt(param(p, "st", "0"));
		List<Hit> hits = search(qt, opt.equals("AND"), cols);
		StringBuilder sb = new StringBuilder();
		if (ultraseek) {
			sb.append("Collections:\n");
			COLLECTIONS.forEach((id, name) -> sb.append("ID: ").append(id).append("\nName: ").append(name).append("\n"));
		}
		sb.append("Number: ").append(hits.size()).append("\n");
		if (st + PAGE < hits.size()) {
			StringBuilder next = new StringBuilder("http://localhost:" + port + ex.getRequestURI().getPath()
				+ "?qt=" + URLEncoder.encode(qt, StandardCharsets.ISO_8859_1) + "&opt=" + opt + "&st=" + (st + PAGE));
			for (String c : cols == null ? List.<String>of() : cols)
				next.append("&col=").append(c);
			sb.append("Next ").append(PAGE).append(" Results: ").append(next).append("\n");
		}
		sb.append("Sites:\n");
		for (Hit h : hits.subList(Math.min(st, hits.size()), Math.min(st + PAGE, hits.size()))) {
			sb.append("URL: http://localhost:").append(port).append("/docs/").append(h.file()).append("\n");
			sb.append("Title: ").append(h.title()).append("\n");
			sb.append("Score: ").append(Math.min(99, 50 + 10 * h.score())).append("%\n");
			sb.append("Size: ").append(Files.size(DOCS.resolve(h.file()))).append("\n");
			sb.append("Date: 12/17/2026\n");
			sb.append("Summary: ").append(h.text()).append("\n\n");
		}
		send(ex, "text/plain", sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	static void htmlPage(HttpExchange ex) throws IOException {
		Map<String, List<String>> p = params(ex);
		String qt = param(p, "qt", "");
		StringBuilder sb = new StringBuilder("<html>\n<head><title>Results for " + qt + "</title></head>\n<body>\n");
		sb.append("<h1>").append(ex.getRequestMethod()).append(" results for ").append(qt).append("</h1>\n<ol>\n");
		for (Hit h : search(qt, param(p, "opt", "").equals("AND"), null))
			sb.append("<li><a href=\"/docs/").append(h.file()).append("\">").append(h.title()).append("</a> ").append(h.text()).append("\n");
		sb.append("</ol>\n</body>\n</html>\n");
		send(ex, "text/html", sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	static void document(HttpExchange ex) throws IOException {
		Path f = DOCS.resolve(ex.getRequestURI().getPath().substring("/docs/".length())).normalize();
		if (!f.startsWith(DOCS) || !Files.isRegularFile(f)) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		send(ex, f.toString().endsWith(".gif") ? "image/gif" : "text/html", Files.readAllBytes(f));
	}

	static void report(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		Files.write(REPORTS, body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		send(ex, "text/plain", "ok\n".getBytes(StandardCharsets.ISO_8859_1));
	}
}
