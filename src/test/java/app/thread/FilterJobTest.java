package app.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import app.core.DatabaseManager;
import app.log.LogFacade;
import nxd.util.DbSession;
import testutil.TestApp;

/**
 * Policies, users (logged in by IP or static IP), domain rules and a custom category from
 * the config DB decide; a block gets the block address and its reason in the log row and LastErrorCache.
 */
class FilterJobTest {

	@Test
	void filtersByPolicyUserRuleAndCategory() throws Exception {
		TestApp.Upstream up = new TestApp.Upstream(Map.of("www.example.test", "192.0.2.10", "games.example.test", "192.0.2.11", "kids.example.test", "192.0.2.12"));
		int dns = TestApp.freePort(), login = TestApp.freePort();
		TestApp.createWithDbs(Map.of("dns_port", "" + dns, "local_resolver_port", "" + up.port(), "local_port", "" + TestApp.freePort(),
				"login_port", "" + login, "h2db_port", "" + TestApp.freePort()));
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			s.execute("update config set enable_login = true, block_redi_ip = ?, ipv6_block_redi_ip = ?", "192.0.2.99", "2001:db8::99");
			String p = "insert into policy(id, name, block_category, a_record_only, block_all, block_etime, block_unclassified) values(?, ?, ?, ?, ?, ?, ?)";
			// Kids blocks category 100 and sets a_record_only, None sets block_all, Night has
			// block_etime 2400 where the others have 0000, and Strict sets block_unclassified.
			s.execute(p, 2, "Kids", "100", true, false, "0000", false);
			s.execute(p, 3, "None", "", false, true, "0000", false);
			s.execute(p, 4, "Night", "", false, false, "2400", false);
			s.execute(p, 5, "Strict", "", false, false, "0000", true);
			String u = "insert into user(name, token, policy_id, ip, expiration) values(?, ?, ?, ?, ?)";
			// alice has no IP and is matched only after the LOGIN below; the others are matched by
			// their static loopback IPs, and eve's expiration lies in the past.
			s.execute(u, "alice", "TA", 2, "", "");
			s.execute(u, "bob", "TB", 3, "127.0.0.3", "");
			s.execute(u, "carol", "TC", 4, "127.0.0.4", "");
			s.execute(u, "dave", "TD", 5, "127.0.0.5", "");
			s.execute(u, "eve", "TE", 1, "127.0.0.6", "202001010000");
			s.execute(u, "frank", "TF", 1, "127.0.0.7", "");
			// An empty policy_ids makes the rule apply to every policy, while "2" limits it to
			// Kids, so frank (policy 1) still gets kids.example.test.
			s.execute("insert into domain_rule(domain, admin_block, policy_ids) values(?, true, ?)", "bad.example.test", "");
			s.execute("insert into domain_rule(domain, admin_block, policy_ids) values(?, true, ?)", "kids.example.test", "2");
			// Custom category 100, named Games, holds games.example.test and is the category in
			// the Kids block_category.
			s.execute("insert into category_custom(id, name) values(100, ?)", "Games");
			s.execute("insert into category_domain(category_id, domain) values(100, ?)", "games.example.test");
		}
		TestApp.startMain(dns);
		try (DatagramSocket d = new DatagramSocket()) {
			d.send(new DatagramPacket("LOGIN|127.0.0.1|alice".getBytes(), 21, InetAddress.getLoopbackAddress(), login));
			d.setSoTimeout(3000);
			DatagramPacket r = new DatagramPacket(new byte[16], 16);
			d.receive(r);
			assertEquals("OK", new String(r.getData(), 0, r.getLength()));
		}

		// Passes: alice's allowed name, frank through the Kids-only rule, and games.example.test
		// for frank and for dave, whose block_unclassified does not stop a name that has a
		// category.
		String[][] passes = { { "127.0.0.1", "www.example.test", "192.0.2.10" }, { "127.0.0.7", "kids.example.test", "192.0.2.12" },
				{ "127.0.0.7", "games.example.test", "192.0.2.11" }, { "127.0.0.5", "games.example.test", "192.0.2.11" } };
		for (String[] c : passes) assertEquals(c[2], addr(TestApp.queryFrom(c[0], dns, c[1], Type.A)), c[1] + " from " + c[0]);

		// Each row holds the client IP, the name, the query type and the reason_id expected in the
		// log row.
		Object[][] blocks = { { "127.0.0.1", "games.example.test", Type.A, 3 }, { "127.0.0.1", "x.games.example.test", Type.AAAA, 3 },
				{ "127.0.0.1", "www.example.test", Type.MX, 14 }, { "127.0.0.7", "bad.example.test", Type.AAAA, 1 },
				{ "127.0.0.1", "kids.example.test", Type.A, 15 }, { "127.0.0.3", "www.example.test", Type.A, 2 },
				{ "127.0.0.4", "www.example.test", Type.A, 23 }, { "127.0.0.5", "www.example.test", Type.A, 4 },
				{ "127.0.0.6", "www.example.test", Type.A, 11 } };
		for (Object[] c : blocks) {
			// getHostAddress prints IPv6 in full form, so the configured 2001:db8::99 comes back
			// as 2001:db8:0:0:0:0:0:99.
			String expected = (Integer) c[2] == Type.AAAA ? "2001:db8:0:0:0:0:0:99" : "192.0.2.99";
			assertEquals(expected, addr(TestApp.queryFrom((String) c[0], dns, (String) c[1], (Integer) c[2])), c[1] + " from " + c[0]);
		}
		// Gives the server time to queue the log entries, which the flush then writes to the
		// traffic DB before it is queried.
		Thread.sleep(500);
		LogFacade.getInstance().flush();
		try (DbSession s = DatabaseManager.getInstance().getTrafficSession()) {
			for (Object[] c : blocks) {
				// LastErrorCache keeps each block's detail by client and name, and the matching
				// blocked log row must carry the same text.
				String detail = LastErrorCache.getInstance().get((String) c[0], (String) c[1]).reasonDetail;
				assertEquals(detail, s.queryString("select detail from log l join log_domain d on l.domain_id = d.domain_id join log_clt_ip c"
						+ " on l.clt_ip_id = c.clt_ip_id where d.domain = ? and c.clt_ip = ? and l.reason_id = ? and l.block_flag = 1", c[1], c[0], c[3]),
						"log row of " + c[1] + " from " + c[0]);
			}
		}
		// eve's expiration string appears reformatted in the detail; for the AAAA query on
		// x.games.example.test, the detail names the Games category.
		assertEquals("Expired user, 2020-01-01 00:00", LastErrorCache.getInstance().get("127.0.0.6", "www.example.test").reasonDetail);
		assertEquals("Blocked categories (Games)", LastErrorCache.getInstance().get("127.0.0.1", "x.games.example.test").reasonDetail);
	}

	/**
	 * Returns the first A or AAAA address in the answer section, or an empty string when there is
	 * none.
	 */
	private static String addr(Message m) {
		for (Record r : m.getSectionArray(Section.ANSWER)) {
			if (r instanceof ARecord) return ((ARecord) r).getAddress().getHostAddress();
			if (r instanceof AAAARecord) return ((AAAARecord) r).getAddress().getHostAddress();
		}
		return "";
	}
}
