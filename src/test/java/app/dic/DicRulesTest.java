/*
 * Writes fixed domain rules, a common bypass list, two users and a system block file once. It then
 * reloads DomainRules, UserDirectory and DicLoader so that they hold these rows, and the tests
 * query the in-memory results. The session test reaches DicLoader's private sessions map by
 * reflection and moves an expiry into the past, which ends a session without waiting out its TTL.
 * The quota test waits out the last seconds of a minute so that all its counts fall in one minute.
 */
package app.dic;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.core.AppConstants;
import app.core.DatabaseManager;
import app.core.ServerConfig;
import nxd.model.DomainPolicy;
import nxd.util.Clock;
import nxd.util.DbSession;
import testutil.TestApp;

/** The filtering rules: domain rule lookup, login sessions and tokens, the quota count. */
class DicRulesTest {

	@BeforeAll
	static void rows() throws Exception {
		TestApp.createWithDbs(Map.of());
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			String r = "insert into domain_rule(domain, admin_block, bypass_filter, bypass_log, policy_ids) values(?, ?, ?, ?, ?)";
			s.execute(r, "example.test", false, false, true, "");
			s.execute(r, "bad.example.test", true, false, false, "");
			// A wildcard rule scoped to policies 2 and 3; y.x.bad.example.test is expected to
			// match it without global scope.
			s.execute(r, "*.x.bad.example.test", false, true, false, "2,3");
			// One name per line; the wildcard entry gives a.cdn.test bypassAuth and bypassFilter
			// with global scope.
			s.execute("update common_bypass set domain = ?", "update.vendor.test\n*.cdn.test");
			String u = "insert into user(name, token, policy_id, ip) values(?, ?, ?, ?)";
			s.execute(u, "alice", "Tk1", 2, "");
			s.execute(u, "bob", "TK2", 3, "10.0.0.0/24");
		}
		// One name per line with a # comment line; x.sys.test is expected to be blocked through
		// its parent sys.test.
		Files.writeString(java.nio.file.Paths.get(AppConstants.resourceDir, "system-block.txt"), "# list\nsys.test\n");
		// The reloads come after every row and file is written, so they read the final data.
		DomainRules.getInstance().reload();
		UserDirectory.getInstance().reload();
		DicLoader.getInstance().reload();
	}

	@Test
	void domainRulesWalkParentsAndKeepScopes() {
		DomainRules dr = DomainRules.getInstance();
		DomainPolicy p = dr.lookupPolicy("a.b.bad.example.test");
		// a.b.bad.example.test has no rule of its own. Walking up its labels, bad.example.test is
		// hit first, so its block applies and example.test's bypassLog does not.
		assertTrue(p.adminBlock && p.isGlobal() && !p.bypassLog, "the nearest rule wins");
		p = dr.lookupPolicy("y.x.bad.example.test");
		assertTrue(p.bypassFilter && !p.adminBlock && !p.isGlobal() && p.hasPolicy(2) && p.hasPolicy(3) && !p.hasPolicy(1));
		p = dr.lookupPolicy("notbad.example.test");
		assertTrue(p.bypassLog && !p.adminBlock, "a label, not a text suffix");
		p = dr.lookupPolicy("a.cdn.test");
		assertTrue(p.bypassAuth && p.bypassFilter && p.isGlobal());
		assertTrue(dr.lookupPolicy("x.sys.test").systemBlock);
		assertFalse(dr.lookupPolicy("other.test").isBypassed());
	}

	@Test
	void sessionsExpireAndTokensFindUsers() throws Exception {
		// Set in minutes: the expiry checked below is now + 30 * 60 seconds, within 2 s.
		ServerConfig.getInstance().loginSessionTtl = 30;
		DicLoader dl = DicLoader.getInstance();
		// The first login for the address returns true and the second returns false. Logging in
		// with "ALICE" still yields user alice, and "tk1" below finds token "Tk1", so names and
		// tokens match regardless of case.
		assertTrue(dl.loginSession("10.1.1.1", "ALICE"));
		assertFalse(dl.loginSession("10.1.1.1", "alice"), "a refresh");
		assertFalse(dl.loginSession("10.1.1.9", "nobody"));
		assertNull(dl.findUserByIp("10.1.1.9"));
		assertEquals("alice", dl.findUserByIp("10.1.1.1").name);

		Field f = DicLoader.class.getDeclaredField("sessions");
		f.setAccessible(true);
		Object s = ((Map<?, ?>) f.get(dl)).get("10.1.1.1");
		Field exp = s.getClass().getDeclaredField("expiry");
		exp.setAccessible(true);
		assertEquals(Clock.now() + 30 * 60, exp.getInt(s), 2);
		// An expiry one second in the past ends the session at once.
		exp.setInt(s, Clock.now() - 1);
		assertNull(dl.findUserByIp("10.1.1.1"), "ended by its TTL");
		assertTrue(dl.loginSession("10.1.1.1", "alice"), "an ended session is a new login");

		assertEquals("alice", dl.findUserByToken("tk1").name);
		assertNull(dl.findUserByToken("TK3"));
		dl.updateIp("10.1.1.2", "TK1");
		assertEquals("alice", dl.findUserByIp("10.1.1.2").name);
		assertEquals("alice", dl.endSession("10.1.1.2"));
		assertEquals("", dl.endSession("10.1.1.2"));
		assertTrue(dl.isStaticIp("10.0.0.7"));
		dl.updateIp("10.0.0.7", "TK1");
		assertEquals("bob", dl.findUserByIp("10.0.0.7").name, "a static IP stays its user's");
		assertEquals("alice", dl.findUserByRelayName("10.1.1.3", "CORP\\Alice").name);
		assertEquals("alice", dl.findUserByIp("10.1.1.3").name);
	}

	@Test
	void quotaCountsOncePerUserAndMinute() throws Exception {
		// With fewer than 5 s left in the minute, the test waits 6 s so that both increments fall
		// in the same minute.
		if (Clock.now() % 60 > 55) Thread.sleep(6000);
		QuotaDictionary q = QuotaDictionary.getInstance();
		assertTrue(q.isWithinQuota("carl", 1));
		assertEquals(1, q.incrementCount("carl"));
		// A second increment for carl in the same minute leaves the count at 1.
		q.incrementCount("carl");
		assertEquals(1, q.getCount("carl"));
		assertFalse(q.isWithinQuota("carl", 1));
		assertTrue(q.isWithinQuota("carl", 2));
	}
}
