/*
 * Points the type-4 dictionary at a local HTTP server acting as its proxy, which records each
 * request's Host header and query string. Hosts starting with "thor." get an empty body; all
 * others get "F1~7,18". A direct lookup before Main starts shows the fallback to the next server
 * and the mapping of the returned codes. After startMain, the missing licence is logged and
 * lookups return null without sending any new request.
 */
package app.dic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.Type;

import com.sun.net.httpserver.HttpServer;

import nxd.util.StringUtil;
import testutil.TestApp;

/** Type 4 asks its servers (a local HTTP server as proxy) and maps their codes; unlicensed, the server bypasses it. */
class KomodiaDictionaryTest {

	@Test
	void asksServersUntilLicenceCheckBypasses() throws Exception {
		List<String> asked = new CopyOnWriteArrayList<String>();
		HttpServer http = TestApp.webProxy(ex -> {
			String host = ex.getRequestHeaders().getFirst("Host");
			asked.add(host + " " + ex.getRequestURI().getRawQuery());
			// An empty body stands for a server that gives no answer.
			TestApp.respond(ex, 200, "text/plain", host.startsWith("thor.") ? "" : "F1~7,18");
		});

		int dnsPort = TestApp.freePort();
		Path home = TestApp.create(Map.of("blacklist_type", "4", "dns_port", "" + dnsPort, "local_resolver_port",
				"" + new TestApp.Upstream(Map.of()).port(), "local_port", "" + TestApp.freePort(), "login_port", "" + TestApp.freePort(),
				"h2db_port", "" + TestApp.freePort()));

		KomodiaDictionary kd = KomodiaDictionary.getInstance();
		// the shipped codes: 7 is secondary, 18 blocking, which goes first
		assertEquals(StringUtil.toBitSet("18"), kd.lookupCategories("www.news.example.test", new LookupContext()));
		// Exactly two requests: the empty reply from the first host makes the lookup ask the
		// second one, which answers.
		assertEquals(2, asked.size(), "the first server gave no answer, the next one is asked");
		assertTrue(asked.get(0).startsWith("thor.komodia.com version=w2&guid="), asked.get(0));
		// The url parameter carries the name without its leading www label.
		assertTrue(asked.get(1).startsWith("optimus.komodia.com ") && asked.get(1).endsWith("&url=news.example.test"), asked.get(1));

		TestApp.startMain(dnsPort);
		assertEquals("Education,Military", CategoryIndex.getInstance().describe(StringUtil.toBitSet("18,38")));
		String log = Files.readString(home.resolve("log/app.log"));
		assertTrue(log.contains("KDcL, No Komodia license!"), log);
		TestApp.query(dnsPort, "www.other.example.test", Type.A);
		assertNull(kd.lookupCategories("www.other.example.test", new LookupContext()));
		// Still the two requests from before startMain.
		assertEquals(2, asked.size(), "bypassed while unlicensed");
		http.stop(0);
	}
}
