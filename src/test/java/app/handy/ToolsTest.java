package app.handy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

import alert.AlertPostBox;
import app.core.AppConstants2;
import app.core.LdapConnectionTest;
import app.core.RuleFileConverter;
import net.lingala.zip4j.exception.ZipException;
import testutil.TestApp;

/** Jobs 22 to 25: AlertPostBox.main, LdapConnectionTest.main, RuleFileConverter, ZipUtil, ConfigWriter. */
class ToolsTest {

	@Test
	void toolsDoWhatTheirCodeSays() throws Exception {
		Path home = TestApp.create(Map.of());
		Files.createDirectories(Paths.get(AppConstants2.TEMP_DIR));
		StringWriter logged = new StringWriter();
		org.apache.log4j.Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), logged));

		// 22: without an admin address the mail is discarded.
		AlertPostBox.main(new String[0]);
		for (int i = 0; i < 50 && !logged.toString().contains("PBsE, An email discarded"); i++) Thread.sleep(100);
		assertTrue(logged.toString().contains("INFO - PBsE, An email discarded as the alert email setup inactive! - test"), logged.toString());

		// 24: its fixed paths are relative here.
		Path dir = Paths.get("c:");
		Files.createDirectories(dir.resolve("imsi"));
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream(), ebuf = new ByteArrayOutputStream();
		try {
			Files.writeString(dir.resolve("imsi/rules.txt"), " b.example \n# note\na.example\nb.example\n\n");
			System.setOut(new PrintStream(buf, true));
			RuleFileConverter.convertRules(new String[0]);
			assertEquals("b.example\na.example", Files.readString(dir.resolve("imsi/res.txt")));
			// 23: its fixed address is not reachable here.
			System.setErr(new PrintStream(ebuf, true));
			LdapConnectionTest.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
			nxd.util.FileUtil.deleteDir(dir.toString());
		}
		assertEquals("5\n2\nTest End.\n", buf.toString().replace("\r", ""));
		assertTrue(ebuf.toString().startsWith("javax.naming.CommunicationException"), ebuf.toString());

		Path src = home.resolve("data.txt");
		Files.writeString(src, "secret rows");
		String zip = home.resolve("data.zip").toString();
		ZipUtil.encryptAndZip(src.toString(), zip, "pw1");
		assertThrows(ZipException.class, () -> ZipUtil.decryptAndUnzip(zip, home.resolve("bad").toString(), "wrong"));
		String first = ZipUtil.extractFirstFile(zip, "pw1");
		assertEquals(AppConstants2.TEMP_DIR + "/nxz/data.txt", first);
		assertEquals("secret rows", Files.readString(Paths.get(first)));

		ConfigWriter cw = new ConfigWriter();
		cw.addEntry("a=b.example", "192.0.2.1");
		cw.save("hosts.txt");
		assertEquals("a+b.example = 192.0.2.1", Files.readString(Paths.get(AppConstants2.TEMP_DIR, "hosts.txt")));
	}
}
