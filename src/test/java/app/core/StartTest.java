/*
 * Starts the program from Main, in this JVM through TestApp.startMain and in a child JVM through
 * ProcessBuilder. The first test reads the fake upstream's query counter around two identical
 * lookups to show that the second answer is local. It also checks the database files and the start
 * line in the log. The second test sends 100 distinct queries, creates the stop file, and after
 * the process exits opens the traffic database directly over JDBC to count the log rows joined to
 * their domains.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.Message;
import org.xbill.DNS.Type;

import testutil.TestApp;

/** The program starts from Main, forwards a query upstream and then answers it from the cache; the stop file ends it. */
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
		// The counter is read after the first answer, so it changes only if the second lookup
		// reaches upstream.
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

	@Test
	void stopFileEndsItWithEveryQueryLogged() throws Exception {
		TestApp.Upstream upstream = new TestApp.Upstream(Map.of());
		int dnsPort = TestApp.freePort();
		Path home = TestApp.create(Map.of("dns_port", "" + dnsPort, "local_resolver_port", "" + upstream.port(),
				"local_port", "" + TestApp.freePort(), "login_port", "" + TestApp.freePort(), "h2db_port", "" + TestApp.freePort()));
		Path cfg = home.resolve("conf/cfg.properties");
		Files.writeString(cfg, Files.readString(cfg).replace("blacklist_type=5\n", "")); // an absent key keeps the default type
		// A child JVM with the test classpath and app.home set to the prepared home; its output
		// and errors go to out.txt there.
		Process main = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Dapp.home=" + home, Main.class.getName()).redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
		try {
			TestApp.awaitDns(dnsPort);
			for (int i = 0; i < 100; i++) TestApp.query(dnsPort, "q" + i + ".stop.test", Type.A);
			// The stop file is created only after all 100 queries have been answered, so every one
			// of them should already be queued for the log.
			Files.createFile(home.resolve("stop"));
			assertTrue(main.waitFor(60, TimeUnit.SECONDS), "the stop file ends the program");
		} finally {
			// Runs even after a normal exit; it also ends the child if waitFor timed out or an
			// assertion threw.
			main.destroyForcibly();
		}
		// Opened only after the child has ended, directly on the home's db/traffic file with the
		// embedded H2 URL.
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + home + "/db/traffic", "sa", "");
				ResultSet r = c.createStatement().executeQuery("select count(*) from log l join log_domain d on l.domain_id = d.domain_id"
						+ " where d.domain like 'q%.stop.test'")) {
			r.next();
			assertEquals(100, r.getInt(1), "a log row for each query");
		}
	}
}
