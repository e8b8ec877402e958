/*
 * Runs the whole app against a local GreenMail SMTP server and checks that alert mail flows.
 * setAlert writes the alert row and marks it changed, and the test then polls until AlertConfig
 * reports the change. The order is: a test email, a single queue-full alert from an overflowing
 * RequestQueue, a digest listing a blocked query, and finally a cleared SMTP host under which
 * queued mail is dropped and logged. waitFor and count poll GreenMail's received messages.
 */
package alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import app.core.DatabaseManager;
import app.thread.RequestQueue;
import nxd.tracker.ChangeTracker;
import nxd.util.DbSession;
import testutil.TestApp;

/** Test email, queue-full alert (once a minute), digest of blocked queries, no SMTP host. */
class AlertTest {

	@Test
	void alertsArriveBySmtp() throws Exception {
		int smtpPort = TestApp.freePort();
		GreenMail mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		int dnsPort = TestApp.freePort();
		// The resolver port points at an Upstream with no answers; every other port is a fresh
		// free one.
		Path home = TestApp.create(Map.of("dns_port", "" + dnsPort, "local_resolver_port", "" + new TestApp.Upstream(Map.of()).port(),
				"local_port", "" + TestApp.freePort(), "login_port", "" + TestApp.freePort(), "h2db_port", "" + TestApp.freePort()));
		TestApp.startMain(dnsPort);

		setAlert("127.0.0.1", smtpPort);
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			s.execute("insert into domain_rule(domain, admin_block) values(?, true)", "bad.example.test");
		}
		ChangeTracker.getInstance().markChanged("domain_rule");
		AlertConfig config = AlertConfig.getInstance();
		// The alert config is applied asynchronously after markChanged, so the test waits for it
		// before sending.
		waitFor(config::isConfigured, 20);

		AlertPostBox.getInstance().sendTestEmail();
		assertEquals("Test email for email setup.", mail.getReceivedMessages()[0].getSubject());

		RequestQueue queue = new RequestQueue(1);
		byte[] q = Message.newQuery(Record.newRecord(Name.fromString("www.example.test."), Type.A, DClass.IN)).toWire();
		DatagramPacket p = new DatagramPacket(q, q.length, InetAddress.getLoopbackAddress(), 5555);
		// With room for one request, four enqueues overflow the queue and should raise the
		// queue-full alert.
		for (int i = 0; i < 4; i++) queue.enqueue(new DatagramSocket(), p, q);
		waitFor(() -> count(mail, "Queue full error") > 0, 10);
		// The two-second pause gives any second queue-full mail time to arrive before the check
		// that only one was sent.
		Thread.sleep(2000);
		assertEquals(1, count(mail, "Queue full error"), "one a minute");

		TestApp.query(dnsPort, "bad.example.test", Type.A);
		// The digest is expected within 70 seconds, with the period set to 1 by setAlert.
		waitFor(() -> count(mail, "Access Violation") > 0, 70);
		// The newest message is taken as the digest.
		MimeMessage digest = mail.getReceivedMessages()[mail.getReceivedMessages().length - 1];
		String body = GreenMailUtil.getBody(digest);
		assertTrue(body.contains("<td>Y</td><td>Blocked by admin</td><td>bad.example.test</td><td>127.0.0.1</td>"), body);

		// An empty host makes the alert setup inactive, as the following waitFor confirms.
		setAlert("", smtpPort);
		waitFor(() -> !config.isConfigured(), 20);
		int before = mail.getReceivedMessages().length;
		AlertPostBox.getInstance().addEmail("Nowhere", "x", config.adminEmail, config.adminEmail, "");
		Path log = home.resolve("log/app.log");
		waitFor(() -> read(log).contains("PBsE, An email discarded as the alert email setup inactive! - Nowhere"), 10);
		assertEquals(before, mail.getReceivedMessages().length);
	}

	private static void setAlert(String host, int port) {
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			// The cc list keeps a trailing "; " as it stands.
			s.execute("update alert set admin_email = ?, admin_cc = ?, smtp_host = ?, smtp_port = ?, period = 1", "admin@mail.test", "cc@mail.test; ", host, port);
		}
		ChangeTracker.getInstance().markChanged("alert");
	}

	private static long count(GreenMail mail, String subject) {
		long n = 0;
		// A message counts when the text of its headers contains the subject anywhere.
		for (MimeMessage m : mail.getReceivedMessages()) n += GreenMailUtil.getHeaders(m).contains(subject) ? 1 : 0;
		return n;
	}

	private static String read(Path p) {
		try { return Files.readString(p); } catch (Exception e) { return ""; }
	}

	static void waitFor(BooleanSupplier c, int seconds) throws InterruptedException {
		// Polls every 200 ms, up to seconds × 5 times, then checks once more so that a timeout
		// fails the assertion.
		for (int i = 0; i < seconds * 5 && !c.getAsBoolean(); i++) Thread.sleep(200);
		assertTrue(c.getAsBoolean());
	}
}
