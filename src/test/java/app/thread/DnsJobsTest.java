/*
 * Drives one server started from Main against two TestApp.Upstream servers: the main upstream,
 * which answers from answers, and a local DNS that answers pc1.lan.test. A loopback UDP socket
 * acts as the syslog receiver, alongside the server's UDP login port and TCP local port. Setup
 * writes config rows, marks each table changed through ChangeTracker and waits until the server
 * has loaded them. Tests send real DNS queries through SimpleResolver and raw text commands over
 * UDP, and compare upstream query counts to tell locally answered replies from forwarded ones. All
 * tests share the server, its caches and its per-minute counters, so each one runs on whatever
 * state the others have left.
 */
package app.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.ClientSubnetOption;
import org.xbill.DNS.DClass;
import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Flags;
import org.xbill.DNS.GenericEDNSOption;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import app.core.AppConstants;
import app.core.DatabaseManager;
import app.core.ServerConfig;
import app.dic.DicLoader;
import app.log.LogFacade;
import app.resolve.AddressSource;
import app.resolve.LocalResolverMap;
import app.resolve.ResponseCache;
import nxd.dao.ZoneTransferDao;
import nxd.data.ZoneTransferData;
import nxd.tracker.ChangeTracker;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import testutil.TestApp;

/** Forwarding, special names, the query protocol, agents, login, local domains and logging against one server started from Main, with rows put in its config DB. */
class DnsJobsTest {
	/**
	 * S is the suffix of the agent signal names; BLOCK is the block_redi_ip that login redirection
	 * and blocked names answer with.
	 */
	static final String S = AppConstants.signalDomainSuffix, BLOCK = "192.0.2.99";
	/**
	 * A concurrent map, because job2 changes an entry while the upstream thread may be reading it.
	 */
	static final Map<String, String> answers = new ConcurrentHashMap<>(Map.of("www.example.test", "192.0.2.10", "www.log.test", "192.0.2.20"));
	static TestApp.Upstream upstream, localDns;
	static DatagramSocket syslog;
	static int dns, login, local;

	@BeforeAll
	static void start() throws Exception {
		upstream = new TestApp.Upstream(answers);
		localDns = new TestApp.Upstream(Map.of("pc1.lan.test", "10.9.9.2"));
		// Bound to an ephemeral loopback port whose number becomes syslog_port; the 3 s timeout
		// makes receive throw instead of hanging when no line arrives.
		syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		syslog.setSoTimeout(3000);
		dns = TestApp.freePort();
		login = TestApp.freePort();
		local = TestApp.freePort();
		Map<String, String> cfg = new HashMap<>(Map.of("dns_port", "" + dns, "local_port", "" + local, "login_port", "" + login,
				"h2db_port", "" + TestApp.freePort(), "local_resolver_port", "" + upstream.port(), "attack_domain_cnt", "8"));
		// Option code 65073 here matches the GenericEDNSOption that job7 sends as a forwarder's
		// identifier.
		cfg.put("edns_identifier", "CODE65073: <6D796964>");
		TestApp.create(cfg);
		TestApp.startMain(dns);
		// the classifier would ask the upstream again for the names it queues; users go last (ConfigLoader polls)
		sql("classifier_setup", "update classifier_setup set disable_classification=true");
		// Login, vxlogon, the admin and login names and remote syslog to the test's socket; job5,
		// job7, job8 and job10 rely on these.
		sql("config", "update config set enable_login=true, use_vxlogon=true, vxlogon_domain='vx.test', admin_domain='admin.test', login_domain='login.test', block_redi_ip='" + BLOCK
				+ "', remote_logging=true, syslog_host='127.0.0.1', syslog_port=" + syslog.getLocalPort());
		// Negative and persistent caching for job2, the drop rules behind job5's bare hostname and
		// private PTR, the lan.test local DNS for job9, and dynamic DNS under dyn.test.
		sql("dns_setup", "update dns_setup set use_negative_cache=true, use_persistent_cache=true, drop_hostname_without_domain=true,"
				+ " drop_ptr_for_private_ip=true, use_local_dns=true, local_dns='127.0.0.1', local_domain='lan.test',"
				+ " enable_dynamic_dns=true, dynamic_dns_domain='dyn.test'");
		sql("domain_rule", "insert into domain_rule(domain, admin_block) values('bad.test', true)");
		sql("user", "insert into user(name, token, policy_id, ip) values('lan', '', 1, '127.0.0.1'), ('carol', '', 1, '10.1.1.8'), ('alice', 'ALICETOKEN', 1, ''), ('bob', 'BOBTOKEN', 1, '')");
		// Waits until the last-written table (user) is loaded and the upstream has seen at least 8
		// queries, then 500 ms more, before any test counts upstream queries.
		until(() -> DicLoader.getInstance().findUserByToken("BOBTOKEN") != null && upstream.queries.get() >= 8);
		Thread.sleep(500);
		// local_dns takes addresses only and the code asks them on port 53; the test's server listens elsewhere
		LocalResolverMap.getInstance().getResolver("lan.test").setPort(localDns.port());
	}

	@Test
	void job2ForwardsCachesAndPersists() throws Exception {
		assertEquals("192.0.2.10", a("www.example.test"));
		// From here only the first nx.example.test query reaches the upstream; the repeated A
		// query comes from the positive cache and the second NXDOMAIN from the negative cache.
		int asked = upstream.queries.get();
		assertEquals("192.0.2.10", a("www.example.test"));
		assertEquals(Rcode.NXDOMAIN, q("nx.example.test", Type.A).getRcode());
		assertEquals(Rcode.NXDOMAIN, q("nx.example.test", Type.A).getRcode());
		assertEquals(asked + 1, upstream.queries.get(), "the cache and the negative cache answer");
		// Persisting happens asynchronously, so this polls the pstcache DB until the stored row
		// appears.
		until(() -> count("select count(*) from persistent_cache where domain = 'www.example.test'") == 1);
		// as after a restart: an empty memory cache, and the upstream now answers otherwise
		answers.put("www.example.test", "192.0.2.11");
		// positiveCache is private; clearing it through reflection mimics a restart without
		// stopping the server.
		Field f = ResponseCache.class.getDeclaredField("positiveCache");
		f.setAccessible(true);
		((Map<?, ?>) f.get(ResponseCache.getInstance())).clear();
		// The old address comes back and the upstream count is unchanged, so the reply came from
		// the persistent cache and not from the upstream's new answer.
		assertEquals("192.0.2.10", a("www.example.test"));
		assertEquals(asked + 1, upstream.queries.get());
	}

	@Test
	void job5SpecialNames() throws Exception {
		// The admin name resolves to the server's own fallback address, while the block page,
		// nslookup and login names resolve to BLOCK.
		assertEquals(AddressSource.getInstance().getFallbackAddress(), a("admin.test"));
		assertEquals(BLOCK, a(AppConstants.blockPageDomain));
		assertEquals(BLOCK, a(AppConstants.nslookupDomain));
		assertEquals(BLOCK, a("login.test"));
		// A private PTR, the loopback PTR and a bare hostname are all answered NXDOMAIN with no
		// upstream query.
		int asked = upstream.queries.get();
		assertEquals(Rcode.NXDOMAIN, q("3.2.1.10.in-addr.arpa", Type.PTR).getRcode());
		assertEquals(Rcode.NXDOMAIN, q("1.0.0.127.in-addr.arpa", Type.PTR).getRcode());
		assertEquals(Rcode.NXDOMAIN, q("myhost", Type.A).getRcode());
		assertEquals(asked, upstream.queries.get());
		// Waits out the last seconds of a minute so that all nine burst queries are counted in the
		// same minute.
		notNearMinuteEnd();
		// Eight distinct burst.test names get replies; the ninth gets none, and q returns null
		// after its 3 s timeout.
		for (int i = 1; i <= 8; i++) assertNotNull(q("r" + i + ".burst.test", Type.A));
		assertNull(q("r9.burst.test", Type.A), "over attack_domain_cnt: dropped");
	}

	@Test
	void job6CustomQueries() throws Exception {
		// Raw text commands to the DNS port, whose third field is either a client IP or a user
		// token: NX returns the address and ZX or HX the name, while for the blocked bad.test ZX
		// returns /BLOCK and NX the block address.
		assertEquals("192.0.2.10", raw("NX|www.example.test|" + AppConstants.defaultLanIp));
		assertEquals("www.example.test", raw("ZX|www.example.test|" + AppConstants.defaultLanIp));
		assertEquals("www.example.test", raw("HX|www.example.test|ALICETOKEN"));
		assertEquals("/BLOCK", raw("ZX|bad.test|ALICETOKEN"));
		assertEquals(BLOCK, raw("NX|bad.test|ALICETOKEN"));
	}

	@Test
	void job7AgentSignals() throws Exception {
		// ping with a known token answers sinkholeIp; with an unknown token it answers
		// sinkholeIpPrimary.
		assertEquals(AppConstants.sinkholeIp, a("ALICETOKEN.ping" + S));
		assertEquals(AppConstants.sinkholeIpPrimary, a("NOSUCH.ping" + S));
		// ipupdate registers the address carried in the DX record for the token's user, which the
		// poll then finds through findUserByIp.
		assertEquals(AppConstants.sinkholeIp, a("ALICETOKEN.ipupdate" + S, dx("10.20.30.40")));
		until(() -> DicLoader.getInstance().findUserByIp("10.20.30.40") != null);
		// proxylog records the embedded name as blocked for the querying IP, and the entry names
		// alice, the token's owner, rather than lan.
		assertEquals(AppConstants.sinkholeIp, a("ALICETOKEN.www.bad.test.proxylog" + S));
		until(() -> LastErrorCache.getInstance().get("127.0.0.1", "www.bad.test") != null);
		assertEquals("alice", LastErrorCache.getInstance().get("127.0.0.1", "www.bad.test").uname);
		// relay: the client IP is the hex label after the token; 127.0.0.1 is a user, 10.20.30.41 nobody
		assertEquals(AppConstants.sinkholeIp, a("X-7f000001.1.www.example.test.relay" + S));
		// The relayed unknown client gets BLOCK and a LastErrorCache entry under its decoded
		// address.
		assertEquals(BLOCK, a("X-0a141e29.1.www.example.test.relay" + S));
		assertNotNull(LastErrorCache.getInstance().get("10.20.30.41", "www.example.test"));
		// client subnet after the identifier option of a forwarder (127.0.0.1, user lan): the query is the subnet client's
		EDNSOption id = new GenericEDNSOption(65073, "myid".getBytes()), unknown = new ClientSubnetOption(32, InetAddress.getByName("10.1.1.9"));
		assertEquals(BLOCK, a("www.example.test", new OPTRecord(1232, 0, 0, 0, List.of(id, unknown))), "an unknown client gets the login page");
		assertEquals("192.0.2.10", a("www.example.test", new OPTRecord(1232, 0, 0, 0, List.of(unknown))), "no identifier: the forwarder's");
		assertEquals(BLOCK, a("bad.test", new OPTRecord(1232, 0, 0, 0, List.of(id, new ClientSubnetOption(32, InetAddress.getByName("10.1.1.8"))))));
		// carol's blocked bad.test query is logged under her subnet address and her name.
		until(() -> LastErrorCache.getInstance().get("10.1.1.8", "bad.test") != null);
		assertEquals("carol", LastErrorCache.getInstance().get("10.1.1.8", "bad.test").uname);
	}

	@Test
	void job8Login() throws Exception {
		// dx presents the client address as DX text, so one test socket can act as 10.7.7.7.
		assertEquals(BLOCK, a("www.example.test", dx("10.7.7.7")), "unknown IP: login redirection");
		assertEquals("OK", udp(login, "LOGIN|10.7.7.7|bob"));
		assertEquals("192.0.2.10", a("www.example.test", dx("10.7.7.7")));
		assertEquals("OK", udp(login, "LOGOUT|10.7.7.7"));
		assertEquals(BLOCK, a("www.example.test", dx("10.7.7.7")));
		assertEquals("ERR", udp(login, "LOGIN|10.7.7.7|nobody"));
		// Querying the user's name under vxlogon_domain logs that user in at the address taken
		// from the DX record.
		a("bob.vx.test", dx("10.8.8.8"));
		assertEquals("bob", DicLoader.getInstance().findUserByIp("10.8.8.8").name);
	}

	@Test
	void job9LocalDynamicAndTransferredZones() throws Exception {
		// pc1.lan.test is forwarded to the lan.test local DNS, which has seen exactly this one
		// query.
		assertEquals("10.9.9.2", a("pc1.lan.test"));
		assertEquals(1, localDns.queries.get());
		// bob's ipupdate address is then served as bob.dyn.test with the authoritative flag set.
		a("BOBTOKEN.ipupdate" + S, dx("10.30.30.30"));
		Message m = q("bob.dyn.test", Type.A);
		assertEquals("10.30.30.30", TestApp.firstA(m));
		assertTrue(m.getHeader().getFlag(Flags.AA));
		ServerSocket axfr;
		try {
			// Binding a port below 1024 usually needs privileges; when the bind fails, the
			// assumption ends the test as skipped rather than failed.
			axfr = new ServerSocket(53, 5, InetAddress.getByName("127.0.0.1"));
		} catch (Exception e) {
			Assumptions.assumeTrue(false, "AXFR is asked on port 53, which this user cannot bind: " + e);
			return;
		}
		Thread t = new Thread(() -> serveAxfr(axfr));
		// A daemon thread, so the accept loop, which ends only on an error, cannot keep the JVM
		// alive.
		t.setDaemon(true);
		t.start();
		ZoneTransferDao dao = new ZoneTransferDao();
		for (String d : new String[] { "zone.test", "refused.test" }) {
			ZoneTransferData z = new ZoneTransferData();
			z.domain = d;
			z.ip = "127.0.0.1";
			assertTrue(dao.insert(z));
		}
		// Polls until the transferred A record for h1.zone.test is answered.
		until(() -> "10.9.9.1".equals(a("h1.zone.test")));
		for (ZoneTransferData z : dao.selectList()) {
			// dao.test succeeds for zone.test and, for the other zone, throws an exception whose
			// message contains REFUSED.
			if (z.domain.equals("zone.test")) dao.test(z.id);
			else assertTrue(assertThrows(Exception.class, () -> dao.test(z.id)).getMessage().contains("REFUSED"));
		}
	}

	@Test
	void job10LogsSyslogAndLocalListener() throws Exception {
		notNearMinuteEnd();
		a("www.log.test");
		a("www.log.test");
		a("bad.test");
		// The sleep lets the queries be queued and the flush writes them to the traffic DB before
		// the select runs.
		Thread.sleep(1000);
		LogFacade.getInstance().flush();
		try (DbSession s = DatabaseManager.getInstance().getTrafficSession();
				DbResultSet r = s.query("select l.*, d.domain, c.clt_ip from log l join log_domain d on l.domain_id = d.domain_id"
						+ " join log_clt_ip c on l.clt_ip_id = c.clt_ip_id where d.domain in ('www.log.test', 'bad.test') and l.user = 'lan' order by l.id")) {
			StringBuilder sb = new StringBuilder();
			while (r.next()) {
				sb.append(r.getString("block_flag")).append('|').append(r.getString("domain")).append('|').append(r.getString("clt_ip")).append('|')
						.append(r.getString("user")).append('|').append(r.getString("policy")).append('|').append(r.getString("grp")).append('|')
						.append(r.getString("reason_id")).append('|').append(r.getString("type")).append('|').append(r.getString("cnt")).append(';');
			}
			assertEquals("0|www.log.test|127.0.0.1|lan|Default|anon-grp|0|1|2;1|bad.test|127.0.0.1|lan|Default|anon-grp|1|1|1;", sb.toString());
		}
		String line = "";
		while (!line.contains("|www.log.test|127.0.0.1|lan|")) {
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			syslog.receive(p);
			line = new String(p.getData(), 0, p.getLength());
		}
		// The local TCP listener answers each command with one line.
		assertTrue(tcp("stats").startsWith("reqCnt = "));
		assertEquals("OK", tcp("print"));
	}

	/**
	 * Writes through the config session, then marks the table changed so that the server's config
	 * poll reloads it.
	 */
	static void sql(String table, String sql) {
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			assertTrue(s.execute(sql), sql);
		}
		ChangeTracker.getInstance().markChanged(table);
	}

	static int count(String sql) {
		// The persistent cache lives in its own DB, reached through the pstcache session.
		try (DbSession s = DatabaseManager.getInstance().getPstcacheSession()) {
			return s.queryInt(sql);
		}
	}

	/** Per-minute counts (attack detection, log grouping) restart with the minute. */
	static void notNearMinuteEnd() throws InterruptedException {
		while (java.time.LocalTime.now().getSecond() > 55) Thread.sleep(1000);
	}

	/**
	 * Polls up to 100 times, 100 ms apart (about 10 s), then asserts once more so that a timeout
	 * fails the test.
	 */
	static void until(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(c.getAsBoolean());
	}

	/**
	 * A root-named TXT record holding "DX,<ip>", which the queries here put in the additional
	 * section to present ip as the client.
	 */
	static TXTRecord dx(String ip) {
		return new TXTRecord(Name.root, DClass.IN, 0, "DX," + ip);
	}

	/** The reply, or null when none comes. */
	static Message q(String name, int type, Record... extra) {
		try {
			Message m = Message.newQuery(Record.newRecord(Name.fromString(name + "."), type, DClass.IN));
			for (Record r : extra) m.addRecord(r, Section.ADDITIONAL);
			SimpleResolver r = new SimpleResolver("127.0.0.1");
			r.setPort(dns);
			// The 3 s timeout turns a dropped query into a null return instead of a hang.
			r.setTimeout(3);
			return r.send(m);
		} catch (Exception e) {
			return null;
		}
	}

	static String a(String name, Record... extra) {
		Message m = q(name, Type.A, extra);
		return m == null ? null : TestApp.firstA(m);
	}

	static String udp(int port, String text) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(3000);
			// The packet length is the character count, which equals the byte count for the ASCII
			// commands sent here.
			s.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), port));
			DatagramPacket p = new DatagramPacket(new byte[512], 512);
			s.receive(p);
			return new String(p.getData(), 0, p.getLength());
		}
	}

	static String raw(String text) throws Exception {
		return udp(dns, text);
	}

	static String tcp(String line) throws Exception {
		// Connects to the local TCP port for each call and sends a single command line.
		try (Socket s = new Socket("127.0.0.1", local)) {
			new PrintWriter(s.getOutputStream(), true).println(line);
			return new Scanner(s.getInputStream()).nextLine();
		}
	}

	/** AXFR over TCP: zone.test is SOA, one A, SOA; any other zone is refused. */
	static void serveAxfr(ServerSocket ss) {
		// Serves one request per connection and returns as soon as accept or any I/O step fails.
		while (true) {
			try (Socket s = ss.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				// DNS over TCP puts a two-byte length before each message; it is read here and
				// written again before the reply.
				byte[] b = new byte[in.readUnsignedShort()];
				in.readFully(b);
				// The reply reuses the query's ID so that the client matches it to its request.
				Message q = new Message(b), r = new Message(q.getHeader().getID());
				r.getHeader().setFlag(Flags.QR);
				r.addRecord(q.getQuestion(), Section.QUESTION);
				Name zone = q.getQuestion().getName();
				if (zone.toString().equals("zone.test.")) {
					// The A record sits between two copies of the SOA, the framing that marks the
					// start and end of an AXFR.
					Record soa = new SOARecord(zone, DClass.IN, 600, Name.fromString("ns", zone), Name.fromString("h", zone), 1, 60, 60, 60, 60);
					r.addRecord(soa, Section.ANSWER);
					r.addRecord(new ARecord(Name.fromString("h1", zone), DClass.IN, 600, InetAddress.getByName("10.9.9.1")), Section.ANSWER);
					r.addRecord(soa, Section.ANSWER);
				} else {
					r.getHeader().setRcode(Rcode.REFUSED);
				}
				byte[] out = r.toWire();
				DataOutputStream o = new DataOutputStream(s.getOutputStream());
				o.writeShort(out.length);
				o.write(out);
			} catch (Exception e) {
				return;
			}
		}
	}
}
