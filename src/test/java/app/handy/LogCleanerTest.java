/*
 * Fills the traffic database with three domains and three client addresses, plus two log rows that
 * use domains 1 and 2 and address 3. It runs LogCleaner.main and checks that only the rows still
 * in use remain.
 */
package app.handy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import app.core.DatabaseManager;
import nxd.util.DbSession;
import testutil.TestApp;

/** LogCleaner.main removes the log_domain and log_clt_ip rows no log row uses and keeps the used ones. */
class LogCleanerTest {

	@Test
	void removesOrphans() throws Exception {
		TestApp.createWithDbs(Map.of());
		try (DbSession s = DatabaseManager.getInstance().getTrafficSession()) {
			for (int i = 1; i <= 3; i++) {
				assertTrue(s.execute("insert into log_domain(domain) values(?)", "d" + i + ".test"));
				assertTrue(s.execute("insert into log_clt_ip(clt_ip) values(?)", "10.0.0." + i));
			}
			// Relies on the inserts above having given ids 1 to 3 in the new tables.
			assertTrue(s.execute("insert into log(ctime, block_flag, domain_id, clt_ip_id) values('202601010000', 0, 1, 3)"));
			assertTrue(s.execute("insert into log(ctime, block_flag, domain_id, clt_ip_id) values('202601010000', 1, 2, 3)"));
		}
		LogCleaner.main(new String[0]);
		try (DbSession s = DatabaseManager.getInstance().getTrafficSession()) {
			assertEquals("d1.test,d2.test", s.queryString("select group_concat(domain order by domain_id) from log_domain"));
			assertEquals("10.0.0.3", s.queryString("select group_concat(clt_ip) from log_clt_ip"));
		}
	}
}
