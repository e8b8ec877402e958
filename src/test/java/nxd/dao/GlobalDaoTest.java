/*
 * Serves a chosen version body from a local HTTP server set as the JVM's HTTP proxy, then asks
 * GlobalDao.hasNewVersion about each case. The body field is volatile because the server's handler
 * thread reads it.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * hasNewVersion asks the version address (reached here through a local HTTP server acting
 * as the HTTP proxy); a missing, too long, equal or older version is not new.
 */
class GlobalDaoTest {
	private volatile String body;

	@Test
	void hasNewVersion() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/msg/app.ver", ex -> {
			byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A null body gives 404 with no content, and -1 tells HttpServer that no body follows.
			ex.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			String[][] cases = { { "4.3.5.0\n", "true" }, { "5.0", "true" }, { "4.3.4.1", "false" },
					{ "4.3.3.9", "false" }, { "4.3.5.0-beta-1", "false" }, { null, "false" } };
			for (String[] c : cases) {
				body = c[0];
				assertEquals(Boolean.parseBoolean(c[1]), GlobalDao.hasNewVersion(), c[0]);
			}
		} finally {
			// Stops at once; the proxy properties stay set for the rest of this JVM.
			server.stop(0);
		}
	}
}
