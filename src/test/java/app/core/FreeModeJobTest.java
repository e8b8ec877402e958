/*
 * Checks free-mode limits against a running app. Policy 1 blocks an admin rule name and category
 * 5, and one built-in list entry puts a name in category 5. Queries from FREE_USER_LIMIT distinct
 * client IPs are filtered, the next IP is passed through and sets the overflow mark, and the
 * category-5 name resolves normally. After a licensed answer is applied directly, a new IP is
 * filtered again. The passed query must appear in the traffic log with reason 17.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.Type;

import app.log.LogFacade;
import nxd.util.DbSession;
import testutil.TestApp;

/**
 * Unlicensed, the first FREE_USER_LIMIT client IPs are filtered and the next is passed and
 * logged with reason 17; the built-in list is bypassed. Only a licensed answer (here the test's own
 * call) lifts the limit.
 */
class FreeModeJobTest {

	@Test
	void freeModeLimitsClientIps() throws Exception {
		TestApp.Upstream up = new TestApp.Upstream(Map.of("bad.example.test", "192.0.2.10", "cat.example.test", "192.0.2.14"));
		int dns = TestApp.freePort();
		Path home = TestApp.createWithDbs(Map.of("dns_port", "" + dns, "local_resolver_port", "" + up.port(), "local_port", "" + TestApp.freePort(),
				"login_port", "" + TestApp.freePort(), "h2db_port", "" + TestApp.freePort()));
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			s.execute("update config set block_redi_ip = ?", "192.0.2.99");
			s.execute("insert into domain_rule(domain, admin_block) values(?, true)", "bad.example.test");
			s.execute("update policy set block_category = ? where id = 1", "5");
		}
		try (DbSession s = DatabaseManager.getInstance().getJahasSession()) {
			s.execute("insert into domain_jahas(domain, category) values(?, 5)", "cat.example.test");
		}
		TestApp.startMain(dns);

		for (int i = 0; i < LicenseManager.FREE_USER_LIMIT; i++) {
			String ip = i == 0 ? "127.0.0.1" : "127.0.0." + (10 + i);
			assertEquals("192.0.2.99", TestApp.firstA(TestApp.queryFrom(ip, dns, "bad.example.test", Type.A)), ip);
		}
		// The first IP past the limit gets the upstream address, so it is not filtered.
		assertEquals("192.0.2.10", TestApp.firstA(TestApp.queryFrom("127.0.0.30", dns, "bad.example.test", Type.A)));
		assertTrue(LicenseManager.getInstance().isUserLimitExceeded());
		assertEquals("192.0.2.14", TestApp.firstA(TestApp.query(dns, "cat.example.test", Type.A)), "the built-in list is bypassed");
		assertTrue(Files.readString(home.resolve("log/app.log")).contains("No Jahaslist license!"));

		// Applying an OK answer directly moves the manager to licensed without any server contact.
		LicenseManager.getInstance().applyServerAnswer(new LicenseManager.Answer("OK", "20991231", 0));
		assertEquals("192.0.2.99", TestApp.firstA(TestApp.queryFrom("127.0.0.31", dns, "bad.example.test", Type.A)));

		// The pause and flush push buffered log rows into the traffic DB before it is queried.
		Thread.sleep(500);
		LogFacade.getInstance().flush();
		try (DbSession s = DatabaseManager.getInstance().getTrafficSession()) {
			assertEquals(1, s.queryInt("select count(*) from log l join log_clt_ip c on l.clt_ip_id = c.clt_ip_id"
					+ " where c.clt_ip = ? and l.reason_id = 17 and l.detail = ?", "127.0.0.30", "Licence user limit"));
		}
	}
}
