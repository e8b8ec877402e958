/*
 * Builds a throwaway app home from the working directory's conf, res and webapps folders,
 * overrides keys in conf/cfg.properties, points the app.home property at it, and can create the
 * databases. Tests call create or createWithDbs first, then startMain, which runs Main on a daemon
 * thread and polls the DNS port with query until any answer comes. Upstream is a UDP responder
 * whose port goes into local_resolver_port, and webProxy and respond serve HTTP through the
 * JVM-wide proxy properties.
 */
package testutil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import app.core.DbSchemaChecker;
import app.core.Main;

/**
 * Test helpers: a temporary app folder (a copy of conf/, res/ and webapps/ with settings
 * replaced), the program started from its Main, a small upstream DNS responder and a query call.
 * The app folder is fixed per JVM (AppConstants), so each test class runs in its own fork.
 */
public final class TestApp {

	private TestApp() {
	}

	/**
	 * Asks the OS for a free TCP port and binds UDP on the same number too, so the port suits a
	 * server listening on both, as DNS does. If the UDP bind fails, the search starts over. Both
	 * sockets close before the number is returned.
	 */
	public static int freePort() {
		try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(s.getLocalPort())) {
			return s.getLocalPort();
		} catch (IOException e) {
			return freePort();
		}
	}

	/** Makes the app folder, sets app.home to it and writes the given settings over the shipped ones. */
	public static Path create(Map<String, String> settings) throws IOException {
		// A new temp directory on every call; nothing here deletes it.
		Path home = Files.createTempDirectory("app");
		// Paths.get resolves against the working directory, so tests must run where conf, res and
		// webapps sit.
		for (String d : new String[] { "conf", "res", "webapps" }) copy(Paths.get(d), home.resolve(d));
		Path cfg = home.resolve("conf/cfg.properties");
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(cfg)) {
			// A line whose text before its first '=' is a given key is dropped, while comments and
			// lines without '=' are kept. For example, with settings {dns_port=5300}, a line
			// dns_port=53 is removed and dns_port=5300 is appended at the end.
			int i = line.indexOf('=');
			if (i < 0 || !settings.containsKey(line.substring(0, i))) sb.append(line).append('\n');
		}
		settings.forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
		Files.writeString(cfg, sb.toString());
		// Set only after the folder is fully written.
		System.setProperty("app.home", home.toString());
		return home;
	}

	/** create(settings), then the five databases made as Main makes them. */
	public static Path createWithDbs(Map<String, String> settings) throws IOException {
		Path home = create(settings);
		org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(TestApp.class);
		// && stops at the first creator that returns false, so the later ones are skipped and
		// setup fails with "schema". updateConfigDb runs last, after the config DB exists.
		if (!(DbSchemaChecker.createConfigDb(log) && DbSchemaChecker.createTrafficDb(log) && DbSchemaChecker.createLocalDb(log)
				&& DbSchemaChecker.createPstcacheDb(log) && DbSchemaChecker.createCacheDb(log)
				&& DbSchemaChecker.createCategoryDb(log) && DbSchemaChecker.updateConfigDb(log))) throw new IllegalStateException("schema");
		return home;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> s = Files.walk(from)) {
			// Files.walk yields each folder before its contents, and the root relativizes to an
			// empty path, so "to" and every subfolder exist before files are copied into them. A
			// target that already exists makes Files.copy throw.
			for (Path p : (Iterable<Path>) s::iterator) Files.copy(p, to.resolve(from.relativize(p).toString()));
		}
	}

	/** Starts the program as its start does and waits until the DNS port answers. */
	public static void startMain(int dnsPort) throws Exception {
		// Main's constructor is the whole start. A daemon thread lets the JVM exit when the tests
		// end, without stopping the program.
		Thread t = new Thread(Main::new, "main-under-test");
		t.setDaemon(true);
		t.start();
		awaitDns(dnsPort);
	}

	/** Waits until the DNS port answers. */
	public static void awaitDns(int dnsPort) throws Exception {
		// Up to 300 tries. A silent port costs the 3-second timeout plus 200 ms per try, so this
		// can loop for about 16 minutes before giving up.
		for (int i = 0; i < 300; i++) {
			try {
				// Any reply, even NXDOMAIN or an error code, counts as up.
				if (query(dnsPort, "probe.invalid", Type.A) != null) return;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		throw new IllegalStateException("server did not start");
	}

	public static Message query(int port, String name, int type) throws IOException {
		SimpleResolver r = new SimpleResolver("127.0.0.1");
		r.setPort(port);
		// Three seconds per try; a lost reply surfaces as an IOException from send.
		r.setTimeout(3);
		// The trailing dot makes the name absolute.
		return r.send(Message.newQuery(Record.newRecord(Name.fromString(name + "."), type, DClass.IN)));
	}

	/** query() sent from another local address (any 127.x.y.z on Linux), so the server sees that client IP. */
	public static Message queryFrom(String fromIp, int port, String name, int type) throws IOException {
		SimpleResolver r = new SimpleResolver("127.0.0.1");
		r.setPort(port);
		r.setTimeout(3);
		// The server's view of the client comes from this bound address.
		r.setLocalAddress(InetAddress.getByName(fromIp));
		return r.send(Message.newQuery(Record.newRecord(Name.fromString(name + "."), type, DClass.IN)));
	}

	/** The first A address of an answer, or "" when there is none. */
	public static String firstA(Message m) {
		// Skips a leading CNAME or any other record type and returns the address of the first A
		// record.
		for (Record r : m.getSectionArray(Section.ANSWER)) if (r instanceof ARecord) return ((ARecord) r).getAddress().getHostAddress();
		return "";
	}

	/**
	 * A web server on 127.0.0.1 set as this JVM's HTTP proxy (http.proxyHost), so a fetch of
	 * http://any.name/ (port 80, no name lookup) reaches the handler; the host is in getRequestURI().
	 */
	public static com.sun.net.httpserver.HttpServer webProxy(com.sun.net.httpserver.HttpHandler h) throws IOException {
		// Port 0 lets the OS choose; the chosen port is read back for the proxy property.
		com.sun.net.httpserver.HttpServer s = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", h);
		s.start();
		// These properties are global to the JVM, so later plain-http URL connections go through
		// this server until the properties are cleared.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + s.getAddress().getPort());
		return s;
	}

	public static void respond(com.sun.net.httpserver.HttpExchange ex, int code, String type, String body) throws IOException {
		// ISO-8859-1 gives one byte per char, so the length sent matches the body; chars outside
		// it become '?'.
		byte[] b = body.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", type);
		// An empty body is sent as -1, meaning no content, because 0 would mean chunked encoding
		// in HttpServer.
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** An upstream DNS server on 127.0.0.1: answers A queries from its map, NXDOMAIN for the rest. */
	public static class Upstream extends Thread {
		/**
		 * Loopback only, on a port the OS picks; tests read it through port().
		 */
		public final DatagramSocket socket;
		/**
		 * Counts every datagram as it arrives, before the delay, and even those that later fail to
		 * parse.
		 */
		public final AtomicInteger queries = new AtomicInteger();
		/** Milliseconds each answer waits before it is sent. */
		public volatile int delayMs;
		private final Map<String, String> answers;

		/**
		 * The socket is bound before the thread starts, so port() is valid as soon as the
		 * constructor returns.
		 */
		public Upstream(Map<String, String> answers) throws IOException {
			this.answers = answers;
			socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			setDaemon(true);
			start();
		}

		public int port() {
			return socket.getLocalPort();
		}

		@Override
		public void run() {
			// One buffer is reused for every datagram, and the message is copied out at the
			// received length before parsing.
			byte[] buf = new byte[4096];
			while (true) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					queries.incrementAndGet();
					// One thread answers everything, so this delay also holds up every query
					// waiting behind this one.
					nxd.util.StringUtil.sleep(delayMs);
					Message q = new Message(java.util.Arrays.copyOf(p.getData(), p.getLength()));
					Message a = new Message(q.getHeader().getID());
					a.getHeader().setFlag(Flags.QR);
					a.getHeader().setFlag(Flags.RA);
					Record question = q.getQuestion();
					a.addRecord(question, Section.QUESTION);
					String ip = answers.get(question.getName().toString(true).toLowerCase());
					// A known name asked for any other type, such as AAAA, also gets NXDOMAIN.
					if (ip != null && question.getType() == Type.A) {
						a.addRecord(new ARecord(question.getName(), DClass.IN, 300, InetAddress.getByName(ip)), Section.ANSWER);
					} else {
						a.getHeader().setRcode(Rcode.NXDOMAIN);
					}
					byte[] out = a.toWire();
					socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
				} catch (IOException e) {
					return;
				}
			}
		}
	}
}
