/*
 * Checks FreeTimeDao's insert validation, its change mark on free_time, the order selectList
 * returns, and that repeated calls don't exhaust the connection pool.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import nxd.data.FreeTimeData;
import nxd.tracker.ChangeTracker;
import testutil.TestApp;

/** free_time sets are inserted, listed by start time and deleted; a set with no weekday or day 8 is refused. */
class FreeTimeDaoTest {

	/**
	 * Builds a set with a fixed end time; the weekday strings pass through as given, so the DAO's
	 * trimming can be tested.
	 */
	private static FreeTimeData set(String stime, String... days) {
		FreeTimeData d = new FreeTimeData();
		d.stime = stime;
		d.etime = "2000";
		d.wdayArr = days;
		return d;
	}

	@Test
	void insertListDelete() throws Exception {
		TestApp.createWithDbs(Map.of());
		FreeTimeDao dao = new FreeTimeDao();
		assertFalse(dao.insert(set("1200")));
		// Day 8 is outside 1 to 7 and rejects the whole set, including the valid day 1.
		assertFalse(dao.insert(set("1200", "1", "8")));
		assertEquals(0, dao.selectCount());
		assertFalse(ChangeTracker.getInstance().isChanged("free_time"));

		assertTrue(dao.insert(set("1200", " 1", "3 ")));
		assertTrue(dao.insert(set("0800", "7")));
		assertTrue(ChangeTracker.getInstance().isChanged("free_time"));
		List<FreeTimeData> list = dao.selectList();
		assertEquals("0800", list.get(0).stime);
		// Weekdays are expected to be trimmed and joined with commas.
		assertEquals("1,3", list.get(1).wday);

		assertTrue(dao.delete(list.get(0).id));
		assertEquals(1, dao.selectCount());
		// each call gives its connection back (the pool holds 64)
		for (int i = 0; i < 65; i++) assertTrue(dao.insert(set("0900", "2")) && dao.delete(-1));
		// One row was left, plus 65 inserted, gives 66.
		assertEquals(66, dao.selectCount());
	}
}
