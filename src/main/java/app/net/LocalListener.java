/*
 * Runs a TCP control port on the loopback address that reads one command line per connection,
 * answers it with one line and closes. handle() decides the reply; run() accepts connections one
 * at a time, so a slow client delays the next one.
 */
package app.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.core.RequestStats;
import app.core.ServerConfig;
import app.dic.PolicyDictionary;
import app.dic.QuotaDictionary;
import app.dic.RedirectionDictionary;
import app.thread.LastErrorCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control port on 127.0.0.1:local_port (TCP), one line per connection. The protocol is this
 * program's own: "print" prints the dictionaries to the console and answers "OK",
 * "stats" answers the request counters, anything else "ERR".
 */
public class LocalListener extends Thread {

	private Logger logger = null;

	public LocalListener() {
		setName("LocalListener");
		logger = LoggerFactory.getLogger(getClass());
	}

	String handle(String line) {
		if ("print".equals(line)) {
			PolicyDictionary.getInstance().printPolicies();
			RedirectionDictionary.getInstance().printRedirects();
			QuotaDictionary.getInstance().printQuotas();
			LastErrorCache.getInstance().print();
			return "OK";
		}
		if ("stats".equals(line)) {
			return RequestStats.getInstance().toString();
		}
		return "ERR";
	}

	@Override
	public void run() {
		int port = ServerConfig.getInstance().localPort;
		try (ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
			while (true) {
				try (Socket s = ss.accept()) {
					// A client that sends nothing is dropped after five seconds instead of
					// blocking the accept loop.
					s.setSoTimeout(5000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					String line = in.readLine();
					PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
					// A connection closed without data reads null, which becomes "" and gets
					// "ERR"; any other command is trimmed first.
					out.println(handle(line == null ? "" : line.trim()));
				} catch (Exception e) {
					logger.error("LLr, {}", e.toString());
				}
			}
		} catch (Exception e) {
			// A failure to bind ends this thread.
			logger.error("LLr, Couldn't listen on 127.0.0.1:{}, {}", port, e.toString());
		}
	}
}
