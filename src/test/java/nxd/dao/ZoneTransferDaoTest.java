/*
 * Checks ZoneTransferDao. Blank domains and three-octet IPs are refused before anything is stored,
 * and accepted rows are trimmed and lowered. selectList orders by domain, and repeated insert and
 * delete calls run past the pool size.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import nxd.data.ZoneTransferData;
import testutil.TestApp;

/** zone_transfer rows are inserted (cleaned), listed by domain and deleted; an empty domain or bad IP is refused. */
class ZoneTransferDaoTest {

	private static ZoneTransferData zone(String domain, String ip) {
		ZoneTransferData d = new ZoneTransferData();
		d.domain = domain;
		d.ip = ip;
		return d;
	}

	@Test
	void insertListDelete() throws Exception {
		TestApp.createWithDbs(Map.of());
		ZoneTransferDao dao = new ZoneTransferDao();
		// A domain of spaces counts as empty once trimmed.
		assertFalse(dao.insert(zone(" ", "192.0.2.53")));
		assertFalse(dao.insert(zone("corp.test", "192.0.2")));
		assertEquals(0, dao.selectCount());

		assertTrue(dao.insert(zone(" Corp.TEST ", " 192.0.2.53 ")));
		assertTrue(dao.insert(zone("branch.test", "192.0.2.54")));
		List<ZoneTransferData> list = dao.selectList();
		// branch.test sorts before corp.test by name, although it was inserted second.
		assertEquals("branch.test", list.get(0).domain);
		assertEquals("corp.test", list.get(1).domain);
		assertEquals("192.0.2.53", list.get(1).ip);

		assertTrue(dao.delete(list.get(0).id));
		assertEquals(1, dao.selectCount());
		// each call gives its connection back (the pool holds 64)
		for (int i = 0; i < 65; i++) assertTrue(dao.insert(zone("z.test", "192.0.2.1")) && dao.delete(-1));
	}
}
