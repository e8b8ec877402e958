/*
 * End-to-end test of the classifier path. An HTTP proxy serves a fixed page per test host,
 * including redirects, a meta refresh, a non-HTML body, a 404 and a failing 500. The upstream
 * resolves all eight names, and policy 1 blocks category 12. After one query per name, the test
 * polls the jahas DB until every name has a domain_classified row. It then checks the categories,
 * the followed URLs, the reasons, the exclusions, the retries, the stats, and the config-side
 * recat and hit counts. A final query for the casino name must return the block redirect address.
 */
package app.classify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.Type;

import app.core.DatabaseManager;
import nxd.util.DbSession;
import testutil.TestApp;

/**
 * A query for an unknown name queues it; a classifier fetches its site (through the test's
 * HTTP proxy), scores it with the shipped ruleset and writes its rows; the next query is blocked.
 */
class ClassifyJobTest {
	/**
	 * The title and body hold casino and poker words that the shipped ruleset scores into category
	 * 12.
	 */
	static final String CASINO = "<html><head><title>Casino Royale - Online Poker</title>\n"
			+ "<meta name=\"description\" content=\"Play poker and slots\"></head><body><p>Roulette and blackjack.</p></body></html>";

	@Test
	void classifiesSitesAndBlocksTheNextQuery() throws Exception {
		AtomicInteger fails = new AtomicInteger();
		// Each branch selects a response by request host: casino* and webmail* get the page, redir
		// and moved send 301 and 308 redirects, meta refreshes to casino3, image returns PNG,
		// broken returns 500, and any other host gets 404.
		TestApp.webProxy(ex -> {
			String host = ex.getRequestURI().getHost();
			if (host.startsWith("casino") || host.startsWith("webmail")) TestApp.respond(ex, 200, "text/html", CASINO);
			else if (host.equals("meta.example.test")) TestApp.respond(ex, 200, "text/html",
					"<html><head><meta http-equiv=\"refresh\" content=\"0; url=http://casino3.example.test/\"></head><body>moved</body></html>");
			else if (host.equals("redir.example.test")) {
				ex.getResponseHeaders().set("Location", "http://casino2.example.test/welcome");
				TestApp.respond(ex, 301, "text/html", "");
			} else if (host.equals("moved.example.test")) {
				ex.getResponseHeaders().set("Location", "http://casino4.example.test/");
				TestApp.respond(ex, 308, "text/html", "");
			} else if (host.equals("image.example.test")) TestApp.respond(ex, 200, "image/png", "PNG");
			else if (host.equals("broken.example.test")) {
				// Counts requests to the failing host so the retry count can be asserted.
				fails.incrementAndGet();
				TestApp.respond(ex, 500, "text/html", "error");
			} else TestApp.respond(ex, 404, "text/html", "none");
		});
		String[] names = { "casino", "redir", "meta", "notfound", "image", "broken", "webmail", "moved" };
		Map<String, String> answers = new HashMap<>();
		for (String n : names) answers.put(n + ".example.test", "192.0.2.10");
		TestApp.Upstream up = new TestApp.Upstream(answers);
		int dns = TestApp.freePort();
		TestApp.createWithDbs(Map.of("dns_port", "" + dns, "local_resolver_port", "" + up.port(), "local_port", "" + TestApp.freePort(),
				"login_port", "" + TestApp.freePort(), "h2db_port", "" + TestApp.freePort()));
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			s.execute("update config set block_redi_ip = ?", "192.0.2.99");
			// Policy 1 blocks category 12, which the casino page scores into.
			s.execute("update policy set block_category = '12' where id = 1");
		}
		TestApp.startMain(dns);

		// The first answers all come from the upstream, because none of the names is classified
		// yet.
		for (String n : names) assertEquals("192.0.2.10", TestApp.firstA(TestApp.query(dns, n + ".example.test", Type.A)), n);
		try (DbSession s = DatabaseManager.getInstance().getJahasSession()) {
			// Polls up to 100 × 200 ms, 20 s in total, for all eight rows.
			for (int i = 0; i < 100 && s.queryInt("select count(*) from domain_classified") < names.length; i++) Thread.sleep(200);
			Thread.sleep(1000); // the last one's stats, recat row and hits follow its row
			for (String n : new String[] { "casino", "redir", "meta", "webmail", "moved" }) {
				// These five names reach the casino page, directly or through a redirect or
				// refresh, so each is stored as category 12.
				assertEquals(12, s.queryInt("select category from domain_jahas where domain = ?", n + ".example.test"), n);
			}
			assertEquals("http://casino2.example.test/welcome", s.queryString("select last_url from domain_classified where domain = 'redir.example.test'"));
			assertEquals("http://casino3.example.test/", s.queryString("select last_url from domain_classified where domain = 'meta.example.test'"));
			String reason = s.queryString("select reason from domain_classified where domain = 'casino.example.test'");
			assertTrue(reason.startsWith("Highest points, points = 180\n") && reason.contains("T:casino|poker"), reason);
			// The 404 host and the non-HTML host are recorded as excluded, not classified.
			assertEquals(2, s.queryInt("select count(*) from domain_excluded where domain in ('notfound.example.test', 'image.example.test')"));
			assertEquals(1, s.queryInt("select count(*) from domain_classified where domain = 'broken.example.test' and err_flag"));
			assertEquals(3, fails.get(), "a 500 is tried three times");
			// The 8 names split into 5 classified (casino, redir, meta, webmail, moved), 2
			// unclassified (notfound, image) and 1 error (broken).
			assertEquals("8 5 2 1", s.queryString("select total_count||' '||classified_count||' '||unclassified_count||' '||error_count from classified_stats"));
		}
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			assertEquals(5, s.queryInt("select count(*) from recat where category_id = 12 and blacklist_type = 5"));
			// The casino title rule is hit once for each of the five classified pages.
			assertEquals(5, s.queryInt("select hits from classifier_ruleset where target = 'T' and keyword like 'casino%'"));
		}
		assertEquals("192.0.2.99", TestApp.firstA(TestApp.query(dns, "casino.example.test", Type.A)));
	}
}
