/*
 * Checks that one report request and one request per pending recat row reach a local HTTP server
 * standing in as proxy, and that setting stopAutoReport stops both. The proxy handler appends each
 * request URI to a list that the assertions read, and a CopyOnWriteArrayList lets the server
 * thread add while the test thread reads.
 */
package app.recat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import app.core.DatabaseManager;
import app.core.ServerConfig;
import nxd.util.DbSession;
import testutil.TestApp;

/** Report and recat rows go to their addresses (a local HTTP server as proxy) unless stop_auto_report. */
class ReportManTest {

	@Test
	void sendsReportAndRecatsUnlessStopped() throws Exception {
		List<String> got = new CopyOnWriteArrayList<String>();
		HttpServer http = TestApp.webProxy(ex -> {
			got.add(ex.getRequestURI().toString());
			TestApp.respond(ex, 200, "text/plain", "");
		});
		TestApp.createWithDbs(Map.of());
		String insert = "insert into recat(domain, category_id, category_name, blacklist_type, score) values(?, 7, 'Shopping', 5, 120)";
		try (DbSession s = DatabaseManager.getInstance().getSession()) {
			s.execute(insert, "shop.example.test");
			s.execute(insert, "mall.example.test");
			// This row has an old ctime and no category, and it is neither sent nor kept:
			// sendRecats counts 2, the proxy sees 3 requests in all (1 report and 2 recats), and
			// the table ends up empty.
			s.execute("insert into recat(ctime, domain) values('202001010000', 'stale.example.test')");
		}

		assertTrue(new ReportMan().sendReport());
		assertTrue(got.get(0).startsWith("http://www.dnsfilter.example/report/rpt240.php?uid=" + ServerConfig.getInstance().uid), got.get(0));
		assertEquals(2, new RecatMan().sendRecats());
		assertEquals(3, got.size());
		assertTrue(got.get(1).startsWith("http://www.dnsfilter.example/report/recat.php?uid="), got.get(1));
		assertTrue(got.get(1).contains("&domain=shop.example.test&category_id=7&category_name=Shopping&blacklist_type=5&score=120"), got.get(1));
		try (DbSession s = DatabaseManager.getInstance().getSession()) {
			assertEquals(0, s.queryInt("select count(*) from recat"));
			s.execute(insert, "late.example.test");
		}

		// With stopAutoReport set, run sends no report and sendRecats returns 0 while leaving the
		// new row in place, so the proxy count stays at 3.
		ServerConfig.getInstance().stopAutoReport = true;
		new ReportMan().run();
		assertEquals(0, new RecatMan().sendRecats());
		assertEquals(3, got.size());
		try (DbSession s = DatabaseManager.getInstance().getSession()) {
			assertEquals(1, s.queryInt("select count(*) from recat"));
		}
		http.stop(0);
	}
}
