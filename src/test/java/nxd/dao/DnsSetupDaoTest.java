/*
 * Reads the shipped dns_setup row through DnsSetupDao, then checks that an update with an invalid
 * second upstream (octet 300) leaves both the stored row and the change mark untouched. A valid
 * update is then run past the pool size, and each field is read back in the cleaned form the DAO
 * is expected to store.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import nxd.data.DnsSetupData;
import nxd.tracker.ChangeTracker;
import testutil.TestApp;

/** The dns_setup row is read, a bad upstream IP is refused, a valid update is stored and marked changed. */
class DnsSetupDaoTest {

	@Test
	void selectAndUpdate() throws Exception {
		TestApp.createWithDbs(Map.of());
		DnsSetupDao dao = new DnsSetupDao();
		DnsSetupData d = dao.selectOne();
		assertEquals("8.8.8.8", d.upstreamDns1);

		d.upstreamDns1 = "192.0.2.1";
		d.upstreamDns2 = "192.0.2.300";
		assertFalse(dao.update(d));
		assertEquals("8.8.8.8", dao.selectOne().upstreamDns1);
		assertFalse(ChangeTracker.getInstance().isChanged("dns_setup"));

		d.upstreamDns2 = "192.0.2.2";
		d.upstreamLoadBalance = false;
		d.useLocalDns = true;
		d.localDns = "192.0.2.53, 192.0.2.54";
		d.localDomain = "Corp.test";
		d.blockCacheTtl = 120;
		d.enableDynamicDns = true;
		d.dynamicDnsDomain = ",dyn.test";
		// each update gives its connection back (the pool holds 64)
		for (int i = 0; i < 65; i++) assertTrue(dao.update(d));
		DnsSetupData r = dao.selectOne();
		assertEquals("192.0.2.1", r.upstreamDns1);
		assertEquals("192.0.2.2", r.upstreamDns2);
		assertFalse(r.upstreamLoadBalance);
		assertTrue(r.useLocalDns);
		// The spaces after the commas are expected to be dropped.
		assertEquals("192.0.2.53,192.0.2.54", r.localDns);
		// The local domain is expected to be stored in lower case.
		assertEquals("corp.test", r.localDomain);
		assertEquals(120, r.blockCacheTtl);
		// The leading comma is expected to be trimmed from the dynamic domain.
		assertEquals("dyn.test", r.dynamicDnsDomain);
		assertTrue(r.enableDynamicDns);
		assertTrue(ChangeTracker.getInstance().isChanged("dns_setup"));
	}
}
