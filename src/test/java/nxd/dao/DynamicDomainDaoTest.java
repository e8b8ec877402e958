/*
 * Inserts three dynamic_domain rows, then drives DynamicDomainDao's paging, where limit and page
 * are set before selectList, and its keyword search, which is expected to match either the domain
 * or the IP.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.core.DatabaseManager;
import nxd.data.DynamicDomainData;
import nxd.util.DbSession;
import testutil.TestApp;

/** Dynamic domains are counted, listed by page and searched by domain or IP; a blank keyword is no search. */
class DynamicDomainDaoTest {

	@Test
	void countListSearch() throws Exception {
		TestApp.createWithDbs(Map.of());
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			String[][] rows = { { "a-b.dyn.test", "10.0.0.1" }, { "a_b.dyn.test", "10.0.0.2" }, { "c.dyn.test", "192.0.2.5" } };
			for (String[] r : rows) assertTrue(s.execute("insert into dynamic_domain(domain, ip, mtime) values(?, ?, '202601021530')", r[0], r[1]));
		}
		DynamicDomainDao dao = new DynamicDomainDao();
		assertEquals(3, dao.selectCount());
		// Page 2 with a limit of 2 skips the first two rows and leaves only the third.
		dao.limit = 2;
		dao.page = 2;
		List<DynamicDomainData> page2 = dao.selectList();
		assertEquals(1, page2.size());
		assertEquals("c.dyn.test", page2.get(0).domain);
		// The 12-digit mtime is expected to be shown as month/day and hour:minute.
		assertEquals("01/02 15:30", page2.get(0).getMtime());

		DynamicDomainDao byIp = new DynamicDomainDao();
		byIp.addKw("  ");
		// The blank keyword is ignored, so only 10.0.0 filters, and it matches both 10.0.0.x rows.
		byIp.addKw("10.0.0");
		assertEquals(2, byIp.selectCount());
		assertEquals("a-b.dyn.test", byIp.selectList().get(0).domain);

		DynamicDomainDao byName = new DynamicDomainDao();
		// The underscore must match literally. If it acted as a one-character wildcard, as in SQL
		// LIKE, a-b.dyn.test would match too and the count would be 2.
		byName.addKw("a_b");
		assertEquals(1, byName.selectCount());
		assertEquals("10.0.0.2", byName.selectList().get(0).ip);
	}
}
