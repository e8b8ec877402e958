/*
 * Runs the tools against a home built by TestApp.create. Log4j output is captured in a
 * StringWriter and System.out in a buffer. The second test starts the LDAPS tool in a child JVM
 * with its own hosts file and trust store, because the tool's host and keystore path are fixed.
 */
package app.handy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import alert.AlertPostBox;
import app.core.AppConstants;
import app.core.LdapConnectionTest;
import app.core.RuleFileConverter;
import net.lingala.zip4j.exception.ZipException;
import testutil.TestApp;

/** The tools: AlertPostBox.main, LdapConnectionTest.main, RuleFileConverter, ZipUtil, ConfigWriter. */
class ToolsTest {

	@Test
	void toolsDoWhatTheirCodeSays() throws Exception {
		Path home = TestApp.create(Map.of());
		Files.createDirectories(Paths.get(AppConstants.tempDir));
		StringWriter logged = new StringWriter();
		// An appender on the root logger captures the alert tool's line so that the test can wait
		// for it.
		org.apache.log4j.Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), logged));

		// 22: without an admin address the mail is discarded.
		AlertPostBox.main(new String[0]);
		// Polls for up to 5 s, because the line can appear after main has returned.
		for (int i = 0; i < 50 && !logged.toString().contains("PBsE, An email discarded"); i++) Thread.sleep(100);
		assertTrue(logged.toString().contains("INFO - PBsE, An email discarded as the alert email setup inactive! - test"), logged.toString());

		// 24: its fixed paths are relative here.
		Path dir = Paths.get("c:");
		Files.createDirectories(dir.resolve("imsi"));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// Five lines go in: a padded duplicate, a comment, a.example, b.example and an empty
			// line. Trimmed first occurrences are kept in order, giving "b.example\na.example",
			// and stdout shows 5 lines read and 2 written.
			Files.writeString(dir.resolve("imsi/rules.txt"), " b.example \n# note\na.example\nb.example\n\n");
			System.setOut(new PrintStream(buf, true));
			RuleFileConverter.convertRules(new String[0]);
			assertEquals("b.example\na.example", Files.readString(dir.resolve("imsi/res.txt")));
		} finally {
			System.setOut(out);
			// The c: directory is deleted before the stdout check, so it is gone even when an
			// assertion fails.
			nxd.util.FileUtil.deleteDir(dir.toString());
		}
		assertEquals("5\n2\n", buf.toString().replace("\r", ""));

		Path src = home.resolve("data.txt");
		Files.writeString(src, "secret rows");
		String zip = home.resolve("data.zip").toString();
		ZipUtil.encryptAndZip(src.toString(), zip, "pw1");
		// A wrong password makes decryptAndUnzip throw ZipException.
		assertThrows(ZipException.class, () -> ZipUtil.decryptAndUnzip(zip, home.resolve("bad").toString(), "wrong"));
		String first = ZipUtil.extractFirstFile(zip, "pw1");
		// Extraction goes to tempDir/nxz under the entry's own file name.
		assertEquals(AppConstants.tempDir + "/nxz/data.txt", first);
		assertEquals("secret rows", Files.readString(Paths.get(first)));
		Path src2 = home.resolve("next.txt");
		Files.writeString(src2, "new rows");
		String zip2 = home.resolve("next.zip").toString();
		ZipUtil.encryptAndZip(src2.toString(), zip2, "pw1");
		// A second archive extracts into the same directory; its content must come from the new
		// archive, not from the file left by the first.
		assertEquals("new rows", Files.readString(Paths.get(ZipUtil.extractFirstFile(zip2, "pw1"))), "not the earlier archive's file");

		ConfigWriter cw = new ConfigWriter();
		cw.addEntry("a=b.example", "192.0.2.1");
		cw.save("hosts.txt");
		assertEquals("a+b.example = 192.0.2.1", Files.readString(Paths.get(AppConstants.tempDir, "hosts.txt")));
	}

	/** 23: in a child JVM its fixed host is 127.0.0.1, where a local LDAPS server has two entries. */
	@Test
	void ldapsToolListsTheEntries() throws Exception {
		Path t = Files.createTempDirectory("ldaps");
		Files.createDirectories(t.resolve("c:/imsi"));
		String bin = System.getProperty("java.home") + "/bin/", pw = "<keystore-password>";
		// keytool makes a server key pair and exports its certificate into trust.jks for the child
		// to trust. It also makes a keystore under c:/imsi in the working directory.
		for (String a : new String[] { "-genkeypair -keyalg RSA -keystore s.p12 -alias s -dname CN=ldap.google.com -ext san=dns:ldap.google.com",
				"-exportcert -keystore s.p12 -alias s -file s.cer", "-importcert -noprompt -storetype JKS -keystore trust.jks -file s.cer",
				"-genkeypair -keyalg RSA -keystore c:/imsi/gsuite-acmesoft-example.jks -alias c -dname CN=c" }) {
			assertEquals(0, new ProcessBuilder((bin + "keytool " + a + " -storepass " + pw).split(" ")).directory(t.toFile()).inheritIO().start().waitFor(), a);
		}
		// Passed to the child through jdk.net.hosts.file, this maps the tool's host name to
		// 127.0.0.1.
		Files.writeString(t.resolve("hosts"), "127.0.0.1 ldap.google.com\n");
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("dc=acmesoft,dc=example");
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getByName("127.0.0.1"), 636,
				new SSLUtil(new KeyStoreKeyManager(t.resolve("s.p12").toFile(), pw.toCharArray(), "PKCS12", "s"), null).createSSLServerSocketFactory(), null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(c);
		ldap.add("dn: dc=acmesoft,dc=example", "objectClass: domain", "dc: acmesoft");
		ldap.add("dn: ou=people,dc=acmesoft,dc=example", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: ou=groups,dc=acmesoft,dc=example", "objectClass: organizationalUnit", "ou: groups");
		ldap.startListening();
		try {
			// The working directory is t, so the relative paths hosts, trust.jks and c:/imsi
			// resolve there.
			Process p = new ProcessBuilder(bin + "java", "-Djdk.net.hosts.file=hosts", "-Djavax.net.ssl.trustStore=trust.jks", "-cp",
					System.getProperty("java.class.path"), LdapConnectionTest.class.getName()).directory(t.toFile()).redirectErrorStream(true).start();
			String o = new String(p.getInputStream().readAllBytes());
			// Both ou entries must be listed after the dashes, and the output must end with "Test
			// End.".
			assertTrue(o.contains("----------ou=people") && o.contains("----------ou=groups") && o.endsWith("Test End.\n"), o);
		} finally {
			ldap.shutDown(true);
			nxd.util.FileUtil.deleteDir(t.toString());
		}
	}
}
