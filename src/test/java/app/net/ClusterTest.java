/*
 * Starts the master from Main in this JVM and a slave in a child JVM that shares the master's H2
 * and node ports. The slave prints READY with its blacklist type and ruleset count once it runs.
 * Each query sent to the slave carries a TXT record naming the client address. waitFor then polls
 * the master's DicLoader, LastErrorCache and QuotaDictionary until the slave's login, block and
 * quota count show up there.
 */
package app.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import app.core.DatabaseManager;
import app.core.ServerConfig;
import app.dic.DicLoader;
import app.dic.QuotaDictionary;
import app.thread.LastErrorCache;
import app.thread.NxError;
import nxd.util.DbSession;
import testutil.TestApp;

/**
 * This JVM runs the master from Main; the slave runs from Main in its own JVM (Slave.main).
 * The slave's requests come from 10.1.2.3 (the TXT "DX,ip" a query from the listen address carries).
 */
class ClusterTest {

	@Test
	void slaveActivityReachesMaster() throws Exception {
		TestApp.Upstream upstream = new TestApp.Upstream(Map.of("www.example.test", "192.0.2.10"));
		// The master's h2 and node ports are passed to the slave as arguments.
		int dns = TestApp.freePort(), h2 = TestApp.freePort(), node = TestApp.freePort(), slaveDns = TestApp.freePort();
		TestApp.createWithDbs(Map.of("dns_port", "" + dns, "local_resolver_port", "" + upstream.port(), "local_port", "" + TestApp.freePort(),
				"login_port", "" + TestApp.freePort(), "h2db_port", "" + h2, "node_port", "" + node, "cluster_mode", "1", "slave_ip", "127.0.0.1, 127.0.0.2"));
		try (DbSession db = DatabaseManager.getInstance().getConfigSession()) {
			db.execute("insert into user(name, token, policy_id) values('alice', 'TA', 1)");
			db.execute("insert into classifier_ruleset(target, keyword, points, category_id) values('T', 'casino', 50, 3)");
			db.execute("update classifier_setup set mod_cnt = 1"); // the admin's rules stay at the start
		}
		TestApp.startMain(dns);
		assertEquals(2, ServerConfig.getInstance().slaveIpArr.length, "a comma and a space separate two slaves");

		File out = File.createTempFile("slave", ".txt");
		Process slave = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(), "-cp", System.getProperty("java.class.path"),
				Slave.class.getName(), "" + slaveDns, "" + upstream.port(), "" + h2, "" + node).redirectErrorStream(true).redirectOutput(out).start();
		try {
			// Polls the slave's output file until a READY line appears.
			String ready = waitFor(() -> Files.readAllLines(out.toPath()).stream().filter(l -> l.startsWith("READY")).findFirst().orElse(null));
			// The slave was configured with type 8 and one ruleset row of its own, yet reports 5
			// and 1, the master's type and its single admin row.
			assertEquals("READY 5 1", ready, "the master's blacklist type and its ruleset");

			ask(slaveDns, "alice.vx.test");
			// The vx logon query alice.vx.test sent to the slave ends as a session for alice on
			// the master at 10.1.2.3.
			assertEquals("alice", waitFor(() -> DicLoader.getInstance().findUserByIp("10.1.2.3")).name);
			ask(slaveDns, "bad.test");
			NxError e = waitFor(() -> LastErrorCache.getInstance().get("10.1.2.3", "bad.test"));
			assertEquals("alice", e.uname);
			// An empty last field must survive toLine and parse.
			e.reasonDetail = "";
			assertEquals("", NxError.parse(e.toLine()).reasonDetail, "an empty last field");
			ask(slaveDns, "www.example.test");
			// The callable returns null while the count is 0, so waitFor keeps polling until the
			// slave's answer has counted for alice.
			waitFor(() -> QuotaDictionary.getInstance().getCount("alice") > 0 ? true : null);
		} finally {
			slave.destroy();
		}
	}

	static Message ask(int port, String name) throws Exception {
		Message q = Message.newQuery(Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN));
		// The client address travels in the additional section as a TXT record.
		q.addRecord(new TXTRecord(Name.root, DClass.IN, 0, "DX,10.1.2.3"), Section.ADDITIONAL);
		SimpleResolver r = new SimpleResolver("127.0.0.1");
		r.setPort(port);
		r.setTimeout(5);
		return r.send(q);
	}

	/**
	 * Returns the first non-null result; after 300 tries 200 ms apart (about 60 s) it throws
	 * AssertionError.
	 */
	static <T> T waitFor(Callable<T> c) throws Exception {
		for (int i = 0; i < 300; i++) {
			T t = c.call();
			if (t != null) return t;
			Thread.sleep(200);
		}
		throw new AssertionError("timed out");
	}

	/** The slave: args dns port, upstream port, h2db port, node port. Ends when its stdin closes. */
	public static class Slave {
		public static void main(String[] a) throws Exception {
			TestApp.createWithDbs(Map.of("dns_port", a[0], "local_resolver_port", a[1], "h2db_port", a[2], "node_port", a[3],
					"local_port", "" + TestApp.freePort(), "login_port", "" + TestApp.freePort(), "cluster_mode", "2", "master_ip", "127.0.0.1",
					"blacklist_type", "8"));
			try (DbSession db = DatabaseManager.getInstance().getConfigSession()) {
				db.execute("insert into user(name, token, policy_id) values('alice', 'TA', 1)");
				db.execute("insert into domain_rule(domain, admin_block) values('bad.test', true)");
				db.execute("update policy set internet_quota = true, quota_limit = 100");
				db.execute("update config set enable_login = true, use_vxlogon = true, vxlogon_domain = 'vx.test'");
			}
			TestApp.startMain(Integer.parseInt(a[0]));
			try (DbSession db = DatabaseManager.getInstance().getConfigSession()) {
				System.out.println("READY " + ServerConfig.getInstance().blacklistType + " " + db.queryInt("select count(*) from classifier_ruleset"));
			}
			// Reads stdin until end of stream; System.exit then ends the program's remaining
			// threads.
			while (System.in.read() >= 0) {
			}
			System.exit(0);
		}
	}
}
