/*
 * Runs on the master and answers its slaves' ActivityTracker requests. run() accepts connections,
 * drops senders outside the configured slave list, marks the rest as seen and hands each socket to
 * its own daemon thread. serve() reads request lines until the slave closes or goes quiet.
 * handle() maps each line to the master's dictionaries, session table, error cache or classifier
 * and returns one reply line per request.
 */
package app.net;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import app.classify.DomainClassifier;
import app.core.ServerConfig;
import app.dic.DicLoader;
import app.dic.QuotaDictionary;
import app.dic.SeenTracker;
import app.thread.LastErrorCache;
import app.thread.NxError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The master's server for its slaves' ActivityTracker, on node_port. The protocol is this program's
 * own: a connection carries request lines, each answered by one line.
 *   PING                 -> OK
 *   TYPE                 -> the master's blacklist type, e.g. 5
 *   LOGIN|ip|uname       -> OK   (DicLoader.loginSession)
 *   LOGOUT|ip            -> OK   (DicLoader.endSession)
 *   ADDERR|NxError line  -> OK   (NxError.toLine()/parse(), LastErrorCache.addEntry)
 *   GETERR|key|domain    -> NxError line, or an empty line
 *   INCQUOTA|uname       -> the count after QuotaDictionary.incrementCount
 *   QUOTA|uname          -> QuotaDictionary.getCount
 *   DOMAIN|domain        -> OK   (DomainClassifier.addToQueue)
 *   anything else        -> ERR
 * Only slave_ip senders are served when that list is set; each one is marked seen.
 */
public class NodeListener extends Thread {

	private static NodeListener instance = null;

	private Logger logger = null;
	private ServerConfig settings = null;

	private NodeListener() {
		logger = LoggerFactory.getLogger(getClass());
		settings = ServerConfig.getInstance();
		setName("NodeListener");
		setDaemon(true);
	}

	public static synchronized NodeListener getInstance() {
		if (instance == null) {
			instance = new NodeListener();
		}
		return instance;
	}

	@Override
	public void run() {
		// Listens on all local addresses; the slave list below is the only sender filter.
		try (ServerSocket server = new ServerSocket(settings.nodePort)) {
			logger.info("NLi, Listening on port {}.", settings.nodePort);
			while (true) {
				Socket socket = server.accept();
				String ip = socket.getInetAddress().getHostAddress();
				// An empty slave list lets every sender in.
				if (settings.slaveIpArr.length > 0 && !Arrays.asList(settings.slaveIpArr).contains(ip)) {
					logger.warn("NLi, Refused a connection from {}.", ip);
					socket.close();
					continue;
				}
				// Marks the IP as seen once per accepted connection, not once per request.
				SeenTracker.getInstance().markSeen(ip);
				Thread t = new Thread(() -> serve(socket, ip), "NodeListener-" + ip);
				t.setDaemon(true);
				t.start();
			}
		} catch (Exception ex) {
			logger.error("NLi, Node listener stopped, {}", ex.toString());
		}
	}

	private void serve(Socket socket, String ip) {
		try (Socket s = socket) {
			// A connection left idle for 10 seconds ends with a read timeout; the client opens a
			// new connection for later requests.
			s.setSoTimeout(10000);
			PrintWriter out = ActivityTracker.writer(s);
			BufferedReader in = ActivityTracker.reader(s);
			String line;
			while ((line = in.readLine()) != null) {
				// Replies are written in request order, one per line, which matches the
				// one-reply-per-line reading in ActivityTracker.exchange().
				out.println(handle(line));
			}
		} catch (Exception ex) {
			logger.debug("NLi, Connection from {} ended, {}", ip, ex.toString());
		}
	}

	String handle(String line) {
		// The split limit of 3 keeps any '|' after the second separator inside b; a missing field
		// becomes "".
		String[] f = line.split("\\|", 3);
		String a = f.length > 1 ? f[1] : "";
		String b = f.length > 2 ? f[2] : "";
		switch (f[0]) {
		case "PING":
			return "OK";
		case "TYPE":
			return String.valueOf(settings.blacklistType);
		case "LOGIN":
			// A LOGIN line without a user name passes "" as the name.
			DicLoader.getInstance().loginSession(a, b);
			return "OK";
		case "LOGOUT":
			DicLoader.getInstance().endSession(a);
			return "OK";
		case "ADDERR":
			// Parses everything after the prefix rather than a or b, because the NxError line may
			// itself contain '|'. A line that fails to parse is ignored but still answered "OK".
			NxError e = NxError.parse(line.substring("ADDERR|".length()));
			if (e != null) {
				LastErrorCache.getInstance().addEntry(e);
			}
			return "OK";
		case "GETERR":
			NxError found = LastErrorCache.getInstance().get(a, b);
			// An empty line stands for "not found"; ActivityTracker.getError turns it into null.
			return found == null ? "" : found.toLine();
		case "INCQUOTA":
			// The count is read after the increment, so the reply includes this slave's increment.
			QuotaDictionary.getInstance().incrementCount(a);
			return String.valueOf(QuotaDictionary.getInstance().getCount(a));
		case "QUOTA":
			return String.valueOf(QuotaDictionary.getInstance().getCount(a));
		case "DOMAIN":
			DomainClassifier.getInstance().addToQueue(a);
			return "OK";
		default:
			return "ERR";
		}
	}
}
