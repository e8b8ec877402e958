/*
 * Fills domain_excluded in the local DB, not the config DB, then exercises ExcludedDao's paging,
 * keyword search, lookup by id and both kinds of delete on the same DAO.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.core.DatabaseManager;
import nxd.data.ExcludedData;
import nxd.util.DbSession;
import testutil.TestApp;

/** Excluded domains are listed by page, searched, read by id (none for an unknown id) and deleted. */
class ExcludedDaoTest {

	@Test
	void listSearchSelectDelete() throws Exception {
		TestApp.createWithDbs(Map.of());
		try (DbSession s = DatabaseManager.getInstance().getLocalSession()) {
			for (String d : new String[] { "ads.example.com", "cdn.example.net", "shop.example.com" }) {
				assertTrue(s.execute("insert into domain_excluded(domain, reason) values(?, 'no page')", d));
			}
		}
		ExcludedDao dao = new ExcludedDao();
		dao.limit = 2;
		dao.page = 2;
		List<ExcludedData> page2 = dao.selectList();
		// Page 2 of limit 2 holds one of the three rows, and the test expects the first-inserted
		// domain there.
		assertEquals(1, page2.size());
		ExcludedData first = page2.get(0);
		assertEquals("ads.example.com", first.domain);

		ExcludedDao search = new ExcludedDao();
		search.addKw("example.com");
		search.addKw("example.net");
		assertEquals(2, search.selectCount());
		assertEquals("shop.example.com", search.selectList().get(0).domain);

		ExcludedData one = dao.selectOne(first.id);
		assertEquals("no page", one.reason);
		// Only the length of ctime is checked, because its value depends on the clock at insert.
		assertEquals(12, one.ctime.length());
		// An unknown id gives null rather than an empty object.
		assertNull(dao.selectOne(999));

		assertTrue(dao.delete(first.id));
		assertNull(dao.selectOne(first.id));
		// After one delete, two of the three rows remain.
		assertEquals(2, dao.selectCount());
		assertTrue(dao.deleteAll());
		assertEquals(0, dao.selectCount());
	}
}
