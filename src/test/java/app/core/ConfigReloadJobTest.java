/*
 * Starts the app and checks that config changes take effect only after they are marked. A
 * redirection row answers a name with a fixed address, and setting block_all on policy 1 has no
 * effect until ChangeTracker marks "policy". Once marked, the answer becomes the block redirect
 * address, and clearing the flag restores it. When port 53 can be bound on loopback, a small DNS
 * server there serves as the upstream. A DnsSetupDao update then switches to a second server, and
 * the test polls until answers come from it.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import nxd.dao.DnsSetupDao;
import nxd.data.DnsSetupData;
import nxd.tracker.ChangeTracker;
import nxd.util.DbSession;
import testutil.TestApp;

/**
 * A policy row changed in the DB and marked through ChangeTracker changes the next answers;
 * a DnsSetupDao update with a new upstream reaches the running server without a restart.
 */
class ConfigReloadJobTest {
	/**
	 * Static so that answer and waitFor can reach the port the app listens on.
	 */
	private static int dns;

	@Test
	void reloadsWhatIsMarkedChanged() throws Exception {
		dns = TestApp.freePort();
		// dns_setup upstreams take port 53; without it the policy part runs on the local resolver port
		DatagramSocket first = bind53("127.0.0.41");
		Map<String, String> cfg = new HashMap<>(Map.of("dns_port", "" + dns, "rh_num", "1", "local_port", "" + TestApp.freePort(),
				"login_port", "" + TestApp.freePort(), "h2db_port", "" + TestApp.freePort()));
		if (first == null) cfg.put("local_resolver_port", "" + new TestApp.Upstream(Map.of()).port());
		TestApp.createWithDbs(cfg);
		sql("update config set block_redi_ip = ?", "192.0.2.99");
		if (first != null) {
			// Every name asked of this server is answered with 192.0.2.41.
			answerAll(first, "192.0.2.41");
			sql("update dns_setup set upstream_dns1 = ?", "127.0.0.41");
		}
		sql("insert into redirection(domain, target) values(?, ?)", "toip.example.test", "192.0.2.55");
		TestApp.startMain(dns);

		assertEquals("192.0.2.55", answer("toip.example.test"));
		sql("update policy set block_all = true where id = 1");
		// The row has changed, but the answer keeps the policy loaded at start until it is marked.
		assertEquals("192.0.2.55", answer("toip.example.test"), "unmarked, the loaded policy stays");
		ChangeTracker.getInstance().markChanged("policy");
		// With block_all set, the redirection name is answered with the block redirect address.
		assertTrue(waitFor("toip.example.test", "192.0.2.99"));
		sql("update policy set block_all = false where id = 1");
		ChangeTracker.getInstance().markChanged("policy");
		assertTrue(waitFor("toip.example.test", "192.0.2.55"));

		// Without port 53, the upstream-switch part is skipped and is not failed.
		Assumptions.assumeTrue(first != null, "no port 53 here");
		answerAll(bind53("127.0.0.42"), "192.0.2.42");
		DnsSetupDao dao = new DnsSetupDao();
		DnsSetupData d = dao.selectOne();
		d.upstreamDns1 = "127.0.0.42";
		assertTrue(dao.update(d));
		// Each attempt asks a name not asked before, so only the new upstream's answer can match.
		assertTrue(waitFor(null, "192.0.2.42"), "answer from the new upstream");
	}

	private static DatagramSocket bind53(String ip) {
		try {
			return new DatagramSocket(53, InetAddress.getByName(ip));
		} catch (IOException e) {
			return null;
		}
	}

	private static void sql(String sql, Object... params) {
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			assertTrue(s.execute(sql, params));
		}
	}

	private static String answer(String name) throws IOException {
		return TestApp.firstA(TestApp.query(dns, name, Type.A));
	}

	/** Asks until the answer is the address (a fresh name each time when name is null), for up to 15 s. */
	private static boolean waitFor(String name, String address) throws Exception {
		for (int i = 0; i < 30; i++) {
			try {
				if (address.equals(answer(name == null ? "n" + i + ".example.test" : name))) return true;
			} catch (IOException e) {
				// an old handler may still ask the old upstream
			}
			Thread.sleep(500);
		}
		return false;
	}

	/** A DNS server on the socket that answers every question with the address. */
	private static void answerAll(DatagramSocket s, String address) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[512];
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					s.receive(p);
					// Only the received length is parsed, because the buffer is reused across
					// packets.
					Message m = new Message(Arrays.copyOf(p.getData(), p.getLength()));
					// Setting QR turns the parsed query into a response that keeps its ID and
					// question.
					m.getHeader().setFlag(Flags.QR);
					m.addRecord(new ARecord(m.getQuestion().getName(), DClass.IN, 60, InetAddress.getByName(address)), Section.ANSWER);
					byte[] out = m.toWire();
					s.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// socket closed
			}
		});
		// A daemon thread does not keep the JVM alive after the test ends.
		t.setDaemon(true);
		t.start();
	}
}
