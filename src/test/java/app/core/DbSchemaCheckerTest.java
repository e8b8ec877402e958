/*
 * Builds fresh databases, lowers the config version to 4300, and reruns the three schema steps on
 * the existing data. All three steps must succeed, the version must return to 4341, and each
 * single-row table in the config and jahaslist databases must still hold exactly one row, so the
 * create steps do not insert defaults twice.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import nxd.util.DbSession;
import testutil.TestApp;

/** The databases: a second start's schema checks keep the single default rows; an older config DB is raised to 4341. */
class DbSchemaCheckerTest {

	@Test
	void secondRunKeepsRowsAndRaisesVersion() throws Exception {
		TestApp.createWithDbs(Map.of());
		try (DbSession s = DatabaseManager.getSession("config")) {
			assertEquals(4341, s.queryInt("select version from config"));
			// Lowering the version gives updateConfigDb an older schema to raise.
			assertTrue(s.execute("update config set version = 4300"));
		}
		Logger log = LoggerFactory.getLogger(getClass());
		// All three steps must report success; && stops at the first false.
		assertTrue(DbSchemaChecker.createConfigDb(log) && DbSchemaChecker.createLocalDb(log) && DbSchemaChecker.updateConfigDb(log));
		try (DbSession s = DatabaseManager.getSession("config")) {
			assertEquals(4341, s.queryInt("select version from config"));
			for (String t : new String[] { "config", "common_bypass", "block_page", "admin", "allowed_ip", "alert", "dns_setup", "classifier_setup" }) {
				assertEquals(1, s.queryInt("select count(*) from " + t), t);
			}
		}
		try (DbSession s = DatabaseManager.getSession("jahaslist")) {
			assertEquals(1, s.queryInt("select count(*) from classified_stats"));
		}
	}
}
