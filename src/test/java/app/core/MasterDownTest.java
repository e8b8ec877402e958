/*
 * Runs the app as a slave whose master link is a local socket that answers "OK" to every request
 * line. With login enabled and the master up, a client that has not logged in is not given the
 * upstream address. Closing the socket must set ClusterInfo.masterDown within 45 s, after which a
 * new name resolves to the upstream address without login.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.Test;

import nxd.util.DbSession;
import testutil.TestApp;

/** A slave whose master stops marks it down, then resolves a client without a login unfiltered. */
class MasterDownTest {

	@Test
	void slaveWithoutMasterSkipsLogin() throws Exception {
		// Stand-in for the master's node port: every request line gets "OK".
		ServerSocket master = new ServerSocket(0);
		// Serves one connection at a time, replying "OK" to each line until the client closes.
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = master.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					while (in.readLine() != null) out.println("OK");
				} catch (Exception e) {
					// Once the server socket is closed, accept throws and the thread ends; other
					// errors only drop the current connection.
					if (master.isClosed()) return;
				}
			}
		});
		t.setDaemon(true);
		t.start();

		TestApp.Upstream upstream = new TestApp.Upstream(Map.of("a.example.test", "192.0.2.10", "b.example.test", "192.0.2.10"));
		int dns = TestApp.freePort();
		TestApp.createWithDbs(Map.of("dns_port", "" + dns, "local_resolver_port", "" + upstream.port(), "local_port", "" + TestApp.freePort(),
				"login_port", "" + TestApp.freePort(), "h2db_port", "" + TestApp.freePort(), "node_port", "" + master.getLocalPort(),
				"cluster_mode", "2", "master_ip", "127.0.0.1"));
		try (DbSession db = DatabaseManager.getInstance().getConfigSession()) {
			db.execute("update config set enable_login = true");
		}
		TestApp.startMain(dns);

		assertFalse(ClusterInfo.getInstance().masterDown);
		// While the master answers, login handling keeps the client from getting the upstream
		// address.
		assertNotEquals("192.0.2.10", TestApp.firstA(TestApp.query(dns, "a.example.test", 1)), "login redirection while the master is up");

		master.close();
		// Polls once a second, for up to 45 s, for the slave to mark the master down.
		for (int i = 0; i < 45 && !ClusterInfo.getInstance().masterDown; i++) Thread.sleep(1000);
		// A name not asked before is used, and it must now get the upstream address without a
		// login.
		assertEquals("192.0.2.10", TestApp.firstA(TestApp.query(dns, "b.example.test", 1)));
	}
}
