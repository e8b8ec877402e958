/*
 * Sends requests from this node to the master in two ways. call() opens one connection per request
 * and waits for the reply line, returning null on any failure; the read methods turn that null
 * into a fallback. send() queues a line for a single daemon thread that reuses one connection
 * while the queue has lines, so fire-and-forget messages never wait on the network. Both paths
 * open connections through open(), with its connect and read timeouts.
 */
package app.net;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.core.ClusterInfo;
import app.core.ServerConfig;
import app.dic.QuotaDictionary;
import app.thread.NxError;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A slave's client of the master's NodeListener (masterIp:nodePort). The line protocol is this
 * program's own; NodeListener describes it. Calls never throw and wait at most a
 * few seconds. While ClusterInfo marks the master down, calls fail at once, except connect().
 * The constructor does not connect: masters create this object too.
 */
public class ActivityTracker {

	/**
	 * Together with the read timeout, one call() waits at most about 3.5 seconds before returning
	 * null.
	 */
	private static final int connectTimeoutMs = 1500;
	private static final int readTimeoutMs = 2000;

	private static ActivityTracker instance = null;

	private Logger logger = null;
	private ServerConfig settings = null;
	private BlockingQueue<String> outbox = null;
	private Thread sender = null;

	private ActivityTracker() {
		logger = LoggerFactory.getLogger(getClass());
		settings = ServerConfig.getInstance();
		// Holds at most 10000 unsent fire-and-forget lines.
		outbox = new LinkedBlockingQueue<String>(10000);
	}

	public static synchronized ActivityTracker getInstance() {
		if (instance == null) {
			instance = new ActivityTracker();
		}
		return instance;
	}

	public boolean connect() {
		// Passes always=true so the master can be probed even while it is marked down.
		return "OK".equals(call("PING", true));
	}

	// The master's blacklist type as text; "" on failure.
	public String getBlacklistType() {
		return StringUtil.nullToEmpty(call("TYPE", true));
	}

	public void recordLogin(String cltIp, String uname) {
		// With shared sessions turned off, logins stay local to this node.
		if (!settings.noShareSession) {
			send("LOGIN|" + cltIp + "|" + uname);
		}
	}

	public void recordLogout(String cltIp) {
		if (!settings.noShareSession) {
			send("LOGOUT|" + cltIp);
		}
	}

	public void addError(NxError e) {
		send("ADDERR|" + e.toLine());
	}

	public NxError getError(String key, String domain) {
		String reply = call("GETERR|" + key + "|" + domain, false);
		if (StringUtil.isEmpty(reply)) {
			return null;
		}
		return NxError.parse(reply);
	}

	// Carries this slave's once-a-minute increment; on failure the local count stays as it is.
	public int getQuotaCount(String uname) {
		String reply = call("INCQUOTA|" + uname, false);
		// null means the request failed; an empty or odd reply still goes through toInt.
		if (reply == null) {
			return QuotaDictionary.getInstance().getCount(uname);
		}
		return StringUtil.toInt(reply);
	}

	// Read-only; 0 on failure.
	public int fetchQuotaCount(String uname) {
		// A failure returns null, which is turned into "" before toInt.
		return StringUtil.toInt(StringUtil.nullToEmpty(call("QUOTA|" + uname, false)));
	}

	public void addDomain(String domain) {
		send("DOMAIN|" + domain);
	}

	// The master classifies what addDomain sends; a slave's classifier threads get nothing.
	public String pollDomain() {
		return "";
	}

	// One request on its own connection; the reply line, or null on failure.
	private String call(String line, boolean always) {
		// Requests made with always=false are skipped while the master is marked down, so callers
		// get null without a connection attempt.
		if (!always && ClusterInfo.getInstance().masterDown) {
			return null;
		}
		try (Socket socket = open()) {
			return exchange(writer(socket), reader(socket), line);
		} catch (Exception ex) {
			logger.debug("ATr, Request failed, {}, {}", line, ex.toString());
			return null;
		}
	}

	private Socket open() throws Exception {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(settings.masterIp, settings.nodePort), connectTimeoutMs);
		socket.setSoTimeout(readTimeoutMs);
		return socket;
	}

	/**
	 * Package-private so that NodeListener reads and writes with the same UTF-8 encoding and
	 * auto-flushing println.
	 */
	static PrintWriter writer(Socket socket) throws Exception {
		return new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
	}

	static BufferedReader reader(Socket socket) throws Exception {
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
	}

	private String exchange(PrintWriter out, BufferedReader in, String line) throws Exception {
		out.println(line);
		String reply = in.readLine();
		if (reply == null) {
			// A closed connection becomes an exception, so call() returns null instead of treating
			// it as an empty reply.
			throw new EOFException("closed by master");
		}
		return reply;
	}

	// Fire-and-forget: queued, then sent by one thread started on first use. Dropped when the queue
	// is full or the master is down.
	private void send(String line) {
		// The line is queued before the sender check, so the first line ever sent is already
		// waiting when the thread starts.
		if (!outbox.offer(line)) {
			logger.debug("ATr, Queue full, dropped {}", line);
		}
		// The lock makes sure concurrent first calls start only one sender.
		synchronized (this) {
			if (sender == null) {
				sender = new Thread(this::runSender, "ActivityTracker");
				sender.setDaemon(true);
				sender.start();
			}
		}
	}

	// Sends what is queued over one connection, one reply line per request line.
	private void runSender() {
		while (true) {
			String line = null;
			try {
				line = outbox.take();
			} catch (InterruptedException ex) {
				return;
			}
			// A line taken while the master is down is dropped, not put back in the queue.
			if (ClusterInfo.getInstance().masterDown) {
				continue;
			}
			try (Socket socket = open()) {
				PrintWriter out = writer(socket);
				BufferedReader in = reader(socket);
				// Each queued line is sent and its reply read before the next line is polled; the
				// connection closes once the queue is empty.
				while (line != null) {
					exchange(out, in, line);
					line = outbox.poll();
				}
			} catch (Exception ex) {
				// On a failure the line in flight is lost; lines still queued wait for the next
				// take().
				logger.debug("ATr, Send failed, {}", ex.toString());
			}
		}
	}
}
