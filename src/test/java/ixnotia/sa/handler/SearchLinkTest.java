/*
 * Checks search-link categories on the test server. Their engines are shown as radio buttons, and
 * a query is answered with a redirect to a View page of the engines' own result pages. The engines
 * of the Pages category fetch the local stub engine's HTML result page: one by GET with the query
 * in the address, one by POST with the query in the body. HLPage fetches such a page, highlights
 * the terms and logs the request. The engine last chosen is kept as the category's preference
 * across a restart.
 */
package ixnotia.sa.handler;

import static org.junit.jupiter.api.Assertions.*;

import ixnotia.sa.ServerTest;
import ixnotia.sa.TestServer.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Search-link categories: the preferred engine's own result page. */
class SearchLinkTest extends ServerTest {

	@Test
	void searchPageOffersTheEnginesAsRadioButtons() throws Exception {
		String page = server.get("/SearchPage?cat=Pages").body;
		// The form posts to SearchLink, and the first engine is checked before any choice is made.
		assertTrue(page.contains("<form name=\"search\" action=\"/SearchLink\""));
		assertTrue(page.contains("<input type=radio name=col value=\"webget\" checked>"));
		assertTrue(page.contains("<input type=radio name=col value=\"webpost\" >"));
	}

	@Test
	void searchLinkRedirectsToThePreferredEnginesPageAndRemembersIt() throws Exception {
		// The redirect's pg is the preferred POST engine's address without the query, because the
		// query travels as request data instead.
		Response r = server.get("/SearchLink?cat=Pages&qt=solar&col=webpost");
		assertEquals(302, r.status());
		assertTrue(r.header("Location").endsWith("&hide=1&pg=http%3A%2F%2Flocalhost%3A8091%2Fhtml"));

		String view = server.get(r.header("Location")).body;
		// The view lists both engines' pages: the GET one with qt appended, and the POST one with
		// its method and body in parallel script arrays. The preferred engine is selected as hit
		// 2.
		assertTrue(view.contains("pgs[0] = 'http://localhost:8091/html?qt=solar';"));
		assertTrue(view.contains("pgs[1] = 'http://localhost:8091/html';"));
		assertTrue(view.contains("reqMethod[1] = 'POST';"));
		assertTrue(view.contains("reqData[1] = \"qt=solar\";"));
		assertTrue(view.contains("SELECTED> 2. Web Pages (POST): solar"));
		// A double quote in the query is escaped with a backslash inside the script string.
		String quoted = server.get(server.get("/SearchLink?cat=Pages&qt=a\"b&col=webpost").header("Location")).body;
		assertTrue(quoted.contains("reqData[1] = \"qt=a\\\"b\";"));

		// HLPage posts reqdata to the page and marks the first match with the _EXP_M0 anchor, in
		// the default colors.
		String page = server.get("/HLPage?pg=http%3A%2F%2Flocalhost%3A8091%2Fhtml&ht=solar&method=POST&reqdata=qt%3Dsolar").body;
		assertTrue(page.contains("<h1>POST results for <a name=\"_EXP_M0\"></a><B><font STYLE=\"background:#ffff00\" color=\"#FF0000\">solar</font></B></h1>"));
		String get = server.get("/HLPage?pg=http%3A%2F%2Flocalhost%3A8091%2Fhtml%3Fqt%3Dsolar&ht=solar").body;
		assertTrue(get.contains("<h1>GET results for"));
		// Links in the fetched page are rewritten to go through HLPage.
		assertTrue(get.contains("/HLPage?pg=http%3A%2F%2Flocalhost%3A8091%2Fdocs%2F"));
		// Highlighting farm is logged to the trace log with the page address and the terms.
		server.get("/HLPage?pg=http%3A%2F%2Flocalhost%3A8091%2Fhtml&ht=farm&method=POST&reqdata=qt%3Dsolar");
		assertTrue(server.read("data/logs/trace.log").contains("Highlighting: http://localhost:8091/html [farm] from local"));

		// After the restart the POST engine is still checked. The last request sets the preference
		// back to the GET engine for later tests.
		server.restart();
		assertTrue(server.get("/SearchPage?cat=Pages").body.contains("<input type=radio name=col value=\"webpost\" checked>"));
		server.get("/SearchLink?cat=Pages&qt=solar&col=webget");
	}

	@Test
	void anUnfilledTemplateLeadsBackToTheSearchPage() throws Exception {
		// An empty query leaves the engine's template unfilled, and the handler redirects to the
		// category's search page instead.
		Response r = server.get("/SearchLink?cat=Pages&qt=");
		assertEquals(302, r.status());
		assertTrue(r.header("Location").startsWith("/SearchPage?cat=Pages&"));
	}

	@Test
	void aCategoryWithoutEnginesOpensAnEmptyView() throws Exception {
		// Adds a new category with no engines and takes its catid from the redirect.
		String added = server.get("/admin/DoEditCategory?catid=&name=No+Engines&type=1&parent=&freq=7&private=1&add=1").header("Location");
		Response r = server.get("/SearchLink?cat=" + added.replaceAll(".*catid=([^&]*)&.*", "$1") + "&qt=solar");
		// Even with no engine, SearchLink redirects to View, which then lists zero pages.
		assertTrue(r.head.contains("Location: /View?"));
		assertTrue(server.get(r.header("Location")).body.contains("var total = 0;"));
	}

	@Test
	void theViewPageSavesTheSearchLink() throws Exception {
		// The view page carries the address for saving this search in its saveURL script variable.
		String view = server.get(server.get("/SearchLink?cat=Pages&qt=wind").header("Location")).body;
		Matcher m = Pattern.compile("var saveURL = '([^']*)';").matcher(view);
		assertTrue(m.find());
		assertEquals("ok", server.get(m.group(1) + "&sname=windpages").body.trim());
		String page = server.get("/SearchPage?cat=Pages").body;
		assertTrue(page.contains("redoSavedSearch('/SearchLink?qt=wind\\u0026sname=wind');"));
		assertTrue(page.contains(">windpages</a>"));
	}
}
