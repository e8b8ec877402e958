/*
 * Inserts category_domain rows for two categories straight into the config DB, then checks what a
 * CategoryData with id 100 reads back, and what one that was never given an id returns from its
 * in-memory list.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.core.DatabaseManager;
import nxd.data.CategoryData;
import nxd.data.CategoryDomainData;
import nxd.util.DbSession;
import testutil.TestApp;

/** A custom category's domain list, keyword list and count come from the DB; id 0 keeps the list in memory. */
class CategoryCustomDaoTest {

	@Test
	void domainListAndCount() throws Exception {
		TestApp.createWithDbs(Map.of());
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			// keyword_flag 1 marks casino as a keyword; the row of category 101 must not be
			// counted for 100.
			Object[][] rows = { { 100, "b.test", 0 }, { 100, "a.test", 0 }, { 100, "casino", 1 }, { 101, "x.test", 0 } };
			for (Object[] r : rows) assertTrue(s.execute("insert into category_domain(category_id, domain, keyword_flag) values(?, ?, ?)", r));
		}
		CategoryData c = new CategoryData();
		c.id = 100;
		assertEquals(3, c.getDomainCount());
		// The line is sorted by name and lists keywords along with domains: a.test comes before
		// b.test, though it was inserted second.
		assertEquals("a.test, b.test, casino", c.getDomainLine());
		List<CategoryDomainData> kw = c.getDomainList(1);
		assertEquals(1, kw.size());
		assertEquals("casino", kw.get(0).domain);

		CategoryData unsaved = new CategoryData();
		CategoryDomainData d = new CategoryDomainData();
		d.domain = "new.test";
		unsaved.domainList.add(d);
		assertEquals("new.test", unsaved.getDomainLine());
		// With id 0 the count is expected to stay 0, although the in-memory list that
		// getDomainLine reads has one entry.
		assertEquals(0, unsaved.getDomainCount());
	}
}
