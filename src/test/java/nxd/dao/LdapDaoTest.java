/*
 * Inserts four ldap rows of types 1, 2 and 3, setting only host, type, port and SSL. It then
 * checks that LdapDao sees types 1 and 2 and EdapDao only type 3, each newest first.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.core.DatabaseManager;
import nxd.data.LdapData;
import nxd.util.DbSession;
import testutil.TestApp;

/** LdapDao lists the AD and OpenLDAP rows, EdapDao the type-3 rows, newest first. */
class LdapDaoTest {

	@Test
	void listsByType() throws Exception {
		TestApp.createWithDbs(Map.of());
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			Object[][] rows = { { "ad.test", 1 }, { "ol.test", 2 }, { "ed1.test", 3 }, { "ed2.test", 3 } };
			for (Object[] r : rows) assertTrue(s.execute("insert into ldap(host, ldap_type, port, use_ssl) values(?, ?, 636, true)", r));
		}
		LdapDao ldap = new LdapDao();
		assertEquals(2, ldap.selectCount());
		List<LdapData> list = ldap.selectList();
		// ol.test was inserted after ad.test, so it comes first.
		assertEquals("ol.test", list.get(0).host);
		assertEquals(1, list.get(1).ldapType);
		assertEquals(636, list.get(1).port);
		assertTrue(list.get(1).useSsl);
		// basedn was never inserted, yet it is expected as an empty string rather than null.
		assertEquals("", list.get(1).basedn);

		EdapDao edap = new EdapDao();
		assertEquals(2, edap.selectCount());
		List<LdapData> ed = edap.selectList();
		// Of the two type-3 rows, the one inserted later is expected first.
		assertEquals("ed2.test", ed.get(0).host);
		assertEquals("ed1.test", ed.get(1).host);
	}
}
