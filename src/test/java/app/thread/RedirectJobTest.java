/*
 * Starts the whole program against a local upstream that knows five names, stores redirection rows
 * and turns on safe search for policy 1, then checks each answer over real DNS queries. Direct-IP,
 * wildcard and CNAME redirects are asserted first. The second half shrinks the response cache
 * through reflection so that the next new name clears it, then polls until the safe-search CNAME
 * is served again.
 */
package app.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.Message;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import app.core.DatabaseManager;
import app.resolve.ResponseCache;
import nxd.util.DbSession;
import testutil.TestApp;

/** Domain-to-IP, domain-to-domain (CNAME), wildcard and "0.0.0.0" bypass redirections, and Google safe search. */
class RedirectJobTest {

	@Test
	void redirectsAndForcesSafeSearch() throws Exception {
		// Only A queries for these names get addresses; any other name or type gets NXDOMAIN from
		// this upstream.
		TestApp.Upstream up = new TestApp.Upstream(Map.of("www.example.test", "192.0.2.10", "keep.wild.example.test", "192.0.2.13",
				"forcesafesearch.google.com", "216.239.38.120", "www.google.com", "192.0.2.20", "new.example.test", "192.0.2.30"));
		int dns = TestApp.freePort();
		// Every port is taken fresh, and the rows below go straight into the config DB before
		// startMain, so the program starts with them in place.
		TestApp.createWithDbs(Map.of("dns_port", "" + dns, "local_resolver_port", "" + up.port(), "local_port", "" + TestApp.freePort(),
				"login_port", "" + TestApp.freePort(), "h2db_port", "" + TestApp.freePort()));
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			String r = "insert into redirection(domain, target) values(?, ?)";
			s.execute(r, "toip.example.test", "192.0.2.55");
			s.execute(r, "todomain.example.test", "www.example.test");
			s.execute(r, "*.wild.example.test", "192.0.2.66");
			s.execute(r, "keep.wild.example.test", "0.0.0.0");
			s.execute("update policy set safe_search = true where id = 1");
		}
		TestApp.startMain(dns);
		// the CNAME answers are built from cached targets; the program's prefill asks for them too
		TestApp.query(dns, "www.example.test", Type.A);
		TestApp.query(dns, "forcesafesearch.google.com", Type.A);

		assertEquals("192.0.2.55", TestApp.firstA(TestApp.query(dns, "toip.example.test", Type.A)));
		// Two labels under the wildcard still match it.
		assertEquals("192.0.2.66", TestApp.firstA(TestApp.query(dns, "a.b.wild.example.test", Type.A)));
		assertEquals("192.0.2.13", TestApp.firstA(TestApp.query(dns, "keep.wild.example.test", Type.A)));
		// A redirect to a domain must return both the CNAME and the target's A record, which
		// cname() joins.
		assertEquals("www.example.test. 192.0.2.10", cname(TestApp.query(dns, "todomain.example.test", Type.A)));
		assertEquals("forcesafesearch.google.com. 216.239.38.120", cname(TestApp.query(dns, "www.google.com", Type.A)));

		// a full cache is cleared at the next new name (after the start's prefill, 2 s in); safe search
		// goes on once its target is asked for again
		Thread.sleep(2500);
		ResponseCache rc = ResponseCache.getInstance();
		Field max = ResponseCache.class.getDeclaredField("maxCacheSize");
		max.setAccessible(true);
		// The count before the first '|' of getStats() becomes the limit, so the cache counts as
		// full and the next new name should clear it.
		max.setInt(rc, Integer.parseInt(rc.getStats().split("\\|")[0]));
		TestApp.query(dns, "new.example.test", Type.A);
		// The limit goes back up at once, so later queries don't clear the cache again.
		max.setInt(rc, 100000);
		// Polls at most 50 times, 100 ms apart, for 5 s in all.
		for (int i = 0; i < 50 && !cname(TestApp.query(dns, "www.google.com", Type.A)).startsWith("forcesafesearch"); i++) Thread.sleep(100);
		assertEquals("forcesafesearch.google.com. 216.239.38.120", cname(TestApp.query(dns, "www.google.com", Type.A)));
	}

	/** "target address" of a CNAME answer. */
	private static String cname(Message m) {
		// Assumes the CNAME is the first answer record; an empty answer section throws
		// ArrayIndexOutOfBoundsException here.
		return m.getSectionArray(Section.ANSWER)[0].rdataToString() + " " + TestApp.firstA(m);
	}
}
