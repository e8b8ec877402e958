package app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.Message;
import org.xbill.DNS.Type;

import testutil.TestApp;

/** Jobs 1 and 2: the program starts from Main, forwards a query upstream and then answers it from the cache. */
class StartTest {

	@Test
	void startsForwardsAndCaches() throws Exception {
		TestApp.Upstream upstream = new TestApp.Upstream(Map.of("www.example.test", "192.0.2.10"));
		int dnsPort = TestApp.freePort();
		Path home = TestApp.create(Map.of("dns_port", "" + dnsPort, "local_resolver_port", "" + upstream.port(),
				"local_port", "" + TestApp.freePort(), "login_port", "" + TestApp.freePort(), "h2db_port", "" + TestApp.freePort()));
		TestApp.startMain(dnsPort);

		Message first = TestApp.query(dnsPort, "www.example.test", Type.A);
		assertEquals("192.0.2.10", TestApp.firstA(first));
		int asked = upstream.queries.get();
		Message second = TestApp.query(dnsPort, "www.example.test", Type.A);
		assertEquals("192.0.2.10", TestApp.firstA(second));
		assertEquals(asked, upstream.queries.get(), "the second answer comes from the cache");

		for (String db : new String[] { "config", "traffic", "jahaslist", "pstcache", "cache" }) {
			assertTrue(Files.exists(home.resolve("db/" + db + ".mv.db")), db);
		}
		String log = Files.readString(home.resolve("log/app.log"));
		assertTrue(log.contains("MM, UdpServer started."), log);
	}
}
