/*
 * A local HTTP proxy serves bodies from repo, keyed by host plus path, and answers 404 for any
 * other key. Three runs of JahaslistUpdater.main show three cases: the first run imports, a run
 * with unchanged versions imports nothing, and bumped versions import only those lists. The
 * classifier ruleset calls then run on one config session. They import categories, fill the
 * ruleset, keep a modified ruleset, update at most once per instance, and back up and reimport the
 * ruleset.
 */
package app.handy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;

import app.core.DatabaseManager;
import nxd.util.DbSession;
import testutil.TestApp;

/**
 * JahaslistUpdater.main imports the recat lists (.txt, .tgz) and the big list when their
 * version changes (the repository is a local HTTP server reached as the proxy); the ruleset calls.
 */
class UpdaterJobTest {
	/**
	 * A concurrent map, because the server's handler reads it while the test replaces bodies.
	 */
	final Map<String, String> repo = new ConcurrentHashMap<>();

	/**
	 * Builds a gzip tar holding one entry. ISO-8859-1 maps each byte to one char, so the returned
	 * string holds the archive bytes one to one.
	 */
	static String tgz(String name, String text) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (TarArchiveOutputStream t = new TarArchiveOutputStream(new GzipCompressorOutputStream(bo))) {
			TarArchiveEntry e = new TarArchiveEntry(name);
			// text.length() equals the byte count only for single-byte text, such as these ASCII
			// lines.
			e.setSize(text.length());
			t.putArchiveEntry(e);
			t.write(text.getBytes());
			t.closeArchiveEntry();
		}
		return bo.toString(StandardCharsets.ISO_8859_1);
	}

	String domains(DbSession s) {
		return s.queryString("select group_concat(domain||'='||category order by domain) from domain_jahas");
	}

	@Test
	void updatesListsAndRuleset() throws Exception {
		TestApp.webProxy(ex -> {
			String body = repo.get(ex.getRequestURI().getHost() + ex.getRequestURI().getPath());
			TestApp.respond(ex, body == null ? 404 : 200, "text/plain", body == null ? "" : body);
		});
		Path home = TestApp.createWithDbs(Map.of());
		Files.createDirectories(home.resolve("tmp")); // made by Main at start, like backup/
		Files.createDirectories(home.resolve("backup"));
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			s.execute("update classifier_setup set enable_auto_update = true, repository_url = ?", "http://repo.example/x/list.tgz");
		}
		repo.put("repo.example/catlist/recatlist.ver", "3\n");
		// In the first result r1.test keeps 12: the later "r1.test,7" and the big list's
		// "r1.test,22" do not replace it. r2.test is read despite the space, and bad.test is
		// absent.
		repo.put("repo.example/catlist/recatlist.txt", "r1.test,12\n# note\nr2.test, 13\nbad.test,150\nr1.test,7\n");
		repo.put("repo.example/x/list.ver", "1");
		// The entry sits under a/ and still yields t1.test.
		repo.put("repo.example/x/list.tgz", tgz("a/list.txt", "t1.test,20\n"));
		repo.put("repo.example/catlist/biglist.ver", "2");
		// The first URL has no body and gets 404, so b1.test must come from the second URL.
		repo.put("repo.example/catlist/biglist-url.txt", "http://repo.example/big/gone.tgz\nhttp://repo.example/big/big.tgz\n");
		repo.put("repo.example/big/big.tgz", tgz("big.txt", "b1.test,21\nr1.test,22\n"));
		try (DbSession s = DatabaseManager.getInstance().getJahasSession()) {
			JahaslistUpdater.main(new String[0]);
			String first = "b1.test=21,r1.test=12,r2.test=13,t1.test=20";
			assertEquals(first, domains(s));
			// Every body changes here, but no version does.
			repo.put("repo.example/catlist/recatlist.txt", "r3.test,12\n");
			repo.put("repo.example/x/list.tgz", tgz("list.txt", "t2.test,20\n"));
			repo.put("repo.example/big/big.tgz", tgz("big.txt", "b2.test,21\n"));
			JahaslistUpdater.main(new String[0]);
			assertEquals(first, domains(s), "same versions, nothing imported");
			// Only the recat and big versions change; list.ver stays 1, so t2.test is never
			// imported. b1.test stays beside b2.test, so an import adds rows rather than replacing
			// them.
			repo.put("repo.example/catlist/recatlist.ver", "4");
			repo.put("repo.example/catlist/biglist.ver", "3");
			JahaslistUpdater.main(new String[0]);
			assertEquals("b1.test=21,b2.test=21,r1.test=12,r2.test=13,r3.test=12,t1.test=20", domains(s));
		}

		JahaslistUpdater u = new JahaslistUpdater();
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			assertTrue(u.importCategories());
			assertEquals("Gambling", s.queryString("select name from category_jahas where id = 12"));
			assertTrue(u.populateClassifierRuleset());
			int shipped = s.queryInt("select count(*) from classifier_ruleset");
			assertTrue(shipped > 10);
			s.execute("insert into classifier_ruleset(target, keyword, points, category_id) values('T', 'mine', 10, 7)");
			// mod_cnt 1 marks the ruleset as modified, so updateRuleset keeps the admin's row.
			s.execute("update classifier_setup set mod_cnt = 1");
			u.updateRuleset();
			assertEquals(shipped + 1, s.queryInt("select count(*) from classifier_ruleset"), "a modified ruleset is kept");
			s.execute("update classifier_setup set mod_cnt = 0");
			u.updateRuleset();
			assertEquals(shipped + 1, s.queryInt("select count(*) from classifier_ruleset"), "updated once per run");
			// A new instance updates again: the count drops back to shipped and the 'mine' row
			// goes.
			new JahaslistUpdater().updateRuleset();
			assertEquals(shipped, s.queryInt("select count(*) from classifier_ruleset"));

			// the old rules named in ruleset-old.txt (by target and keyword start) go; the shipped file is added
			Files.writeString(home.resolve("res/ruleset-old.txt"), "T,mine,10,7\nX,\\bporn\\b|\\bxxx\\b,10,13\n");
			s.execute("insert into classifier_ruleset(target, keyword, points, category_id) values('T', 'mine', 10, 7)");
			u.backupAndReimportRuleset();
			// Before the call there are shipped + 1 rows. 'mine' and one shipped porn row are
			// removed, leaving shipped - 1, and the shipped file adds shipped rows, giving 2 *
			// shipped - 1.
			assertEquals(2 * shipped - 1, s.queryInt("select count(*) from classifier_ruleset"));
			assertEquals(0, s.queryInt("select count(*) from classifier_ruleset where keyword = 'mine'"));
			assertEquals(1, s.queryInt("select count(*) from classifier_ruleset where keyword like '%bporn%'"));
			try (var backups = Files.list(home.resolve("backup"))) {
				// The backup holds the shipped + 1 rows that existed before the reimport.
				assertEquals(shipped + 1, Files.readAllLines(backups.findFirst().get()).size());
			}
		}
	}
}
