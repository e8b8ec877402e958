/*
 * Exercises ResponseCache, CacheConfig and AddressSource on a server started once for the class
 * from Main, with a TestApp.Upstream that answers from the shared answers map. Tests change
 * singleton state, such as negativeCacheEnabled, localResolverPort, blockNodeIp, listenIp and
 * dns_setup rows, and that state stays for the other tests in the same JVM. Comparing upstream
 * query counts before and after a query shows whether a reply came from local rules or caches
 * rather than from the upstream.
 */
package app.resolve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import app.core.DatabaseManager;
import app.core.ServerConfig;
import nxd.util.Clock;
import nxd.util.DbSession;
import nxd.util.NetUtils;
import testutil.TestApp;

/** The cache, dns_setup and block-address rules, on a server started from Main. */
class CacheRulesTest {
	/**
	 * The name-to-address map the upstream answers from; tests put entries while the upstream
	 * thread reads, hence a ConcurrentHashMap.
	 */
	static final Map<String, String> answers = new ConcurrentHashMap<>();
	static TestApp.Upstream upstream;
	static int dns;

	@BeforeAll
	static void start() throws Exception {
		upstream = new TestApp.Upstream(answers);
		dns = TestApp.freePort();
		TestApp.create(Map.of("dns_port", "" + dns, "local_resolver_port", "" + upstream.port(), "local_port", "" + TestApp.freePort(),
				"login_port", "" + TestApp.freePort(), "h2db_port", "" + TestApp.freePort()));
		TestApp.startMain(dns);
	}

	/**
	 * Builds a message shaped like an upstream reply: the A question for name plus one A answer
	 * with the given address and a TTL in seconds.
	 */
	static Message answer(String name, String ip, long ttl) throws Exception {
		Message m = Message.newQuery(Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN));
		m.addRecord(new ARecord(Name.fromString(name + "."), DClass.IN, ttl, InetAddress.getByName(ip)), Section.ANSWER);
		return m;
	}

	@Test
	void ttlAgesAndAnExpiredEntryIsServedWhileRefreshed() throws Exception {
		Message m = answer("a.test", "192.0.2.1", 10);
		CacheEntry e = new CacheEntry("a.test", Type.A, m.getSectionArray(Section.ANSWER), null, null, false);
		Record r = e.answers[0];
		// Backdating modified by 4 seconds makes adjustTtl lower the TTL from 10 to 6 (10 − 4)
		// without marking the entry expired.
		e.modified = Clock.now() - 4;
		e.adjustTtl(0);
		assertEquals(6, r.getTTL());
		assertFalse(e.expired);

		// The 1-second TTL entry has expired after the 2.1 s sleep, and by then the upstream holds
		// a different address for the name.
		ResponseCache.getInstance().cacheMessage("old.test", answer("old.test", "192.0.2.1", 1));
		answers.put("old.test", "192.0.2.2");
		Thread.sleep(2100);
		upstream.delayMs = 500; // the refresh must not update the entry before the stale answer is built
		Message stale = TestApp.query(dns, "old.test", Type.A);
		upstream.delayMs = 0;
		// The first answer after expiry comes from the stale entry and still carries the old
		// address.
		assertEquals("192.0.2.1", TestApp.firstA(stale));
		assertEquals(60, stale.getSectionArray(Section.ANSWER)[0].getTTL(), "kept a minute while refreshed");
		// Polls up to 50 times, 100 ms apart (about 5 s), until the background refresh has stored
		// the upstream's new address.
		for (int i = 0; i < 50 && !"192.0.2.2".equals(TestApp.firstA(TestApp.query(dns, "old.test", Type.A))); i++) Thread.sleep(100);
		assertEquals("192.0.2.2", TestApp.firstA(TestApp.query(dns, "old.test", Type.A)));
	}

	@Test
	void storedRecordsReadBackWhole() throws Exception {
		// The comma inside the TXT text checks that a round trip through recordsToString and
		// stringToRecords gives back an equal record.
		Record txt = new TXTRecord(Name.fromString("t.test."), DClass.IN, 60, "a,b");
		assertEquals(txt, MessageUtil.stringToRecords(MessageUtil.recordsToString(new Record[] { txt }))[0]);
	}

	@Test
	void negativeCache() throws Exception {
		ResponseCache rc = ResponseCache.getInstance();
		Message nx = Message.newQuery(Record.newRecord(Name.fromString("gone.test."), Type.A, DClass.IN));
		nx.getHeader().setRcode(Rcode.NXDOMAIN);
		// This call comes before negative caching is switched on, so the lookup that follows finds
		// no entry.
		rc.addNegativeCache("gone.test", nx);
		assertNull(rc.getNegativeCache("gone.test", Type.A), "off by default");
		CacheConfig.getInstance().negativeCacheEnabled = true;
		rc.addNegativeCache("gone.test", nx);
		assertEquals(Rcode.NXDOMAIN, rc.getNegativeCache("gone.test", Type.A).negativeRcode);
		// The count stays the same across the query, so the NXDOMAIN reply came from the negative
		// cache without asking the upstream.
		int asked = upstream.queries.get();
		assertEquals(Rcode.NXDOMAIN, TestApp.query(dns, "gone.test", Type.A).getRcode());
		assertEquals(asked, upstream.queries.get());
		rc.clearNegativeCache();
		assertNull(rc.getNegativeCache("gone.test", Type.A));
	}

	@Test
	void cacheConfigClampsAndPublicDns() throws Exception {
		CacheConfig c = CacheConfig.getInstance();
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			s.execute("update dns_setup set upstream_dns1 = 'bad', upstream_timeout = 99, resp_cache_size = 5, min_cache_ttl = -3,"
					+ " block_cache_ttl = 9999, local_timeout = 0, dynamic_dns_ttl = 1");
		}
		c.reload();
		assertEquals(List.of("8.8.8.8"), c.getDefaultServers());
		// Read in the order of the update: upstream_timeout 99 becomes 20, resp_cache_size 5
		// becomes 100000, min_cache_ttl -3 becomes 0, block_cache_ttl 9999 becomes 3600,
		// local_timeout 0 becomes 1 and dynamic_dns_ttl 1 becomes 60.
		assertEquals("20 100000 0 3600 1 60", c.timeout + " " + c.maxCacheSize + " " + c.minTtlSeconds + " " + c.answerTtl + " " + c.localTimeout + " " + c.dynamicDnsTtl);
		assertFalse(c.isPublicDns(), "local_resolver_port is an upstream on 127.0.0.1");

		ServerConfig.getInstance().localResolverPort = 0;
		c.reload();
		assertTrue(c.isPublicDns());
		int asked = upstream.queries.get();
		assertEquals(Rcode.NXDOMAIN, TestApp.query(dns, "3.2.1.10.in-addr.arpa", Type.PTR).getRcode(), "private PTR to a public DNS");
		assertEquals(asked, upstream.queries.get());
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			s.execute("update dns_setup set upstream_dns1 = '9.9.9.9', upstream_dns2 = '192.168.1.1'");
		}
		c.reload();
		assertEquals(List.of("9.9.9.9", "192.168.1.1"), c.getDefaultServers());
		assertFalse(c.isPublicDns());
		// Restores the port so that later tests forward to the upstream again.
		ServerConfig.getInstance().localResolverPort = upstream.port();
	}

	@Test
	void blockAddressFallbacksAndOwnAddresses() {
		ServerConfig s = ServerConfig.getInstance();
		AddressSource a = AddressSource.getInstance();
		assertEquals(NetUtils.getLocalIp(), a.getFallbackAddress(), "listen_ip is all interfaces");
		// blockNodeIp is used when both are set, an empty blockNodeIp falls back to blockRediIp,
		// and an unresolvable blockRediIp falls back to getFallbackAddress.
		s.blockNodeIp = "192.0.2.5";
		s.blockRediIp = "192.0.2.6";
		assertEquals("192.0.2.5", a.getCurrentAddress());
		s.blockNodeIp = "";
		assertEquals("192.0.2.6", a.getCurrentAddress());
		s.blockRediIp = "no-such-host.invalid";
		assertEquals(a.getFallbackAddress(), a.getCurrentAddress());
		// A specific listenIp becomes the fallback address; the next line sets it back to all
		// interfaces.
		s.listenIp = "127.0.0.9";
		assertEquals("127.0.0.9", a.getFallbackAddress());
		s.listenIp = "0.0.0.0";
		assertTrue(a.isSelfAddress("1.0.0.127.in-addr.arpa"));
		assertFalse(a.isSelfAddress("4.3.2.1.in-addr.arpa"));
		assertFalse(a.isSelfAddress("0.127.in-addr.arpa"));
	}
}
