/*
 * Builds an in-memory LDAP directory with three people and a sales group, then starts the program.
 * An ldap row is added afterwards, pointing at the directory with svc- as the exclude keyword. The
 * test polls DicLoader for carol to learn when an import has run, then checks the user and group
 * tables for what was imported under that row's id.
 */
package app.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import app.core.DatabaseManager;
import app.dic.DicLoader;
import nxd.util.DbSession;
import testutil.TestApp;

/** Users and groups of an ldap row reach the user tables after a period and DicLoader. */
class LdapUpdaterTest {

	@Test
	void importsUsersAndGroups() throws Exception {
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("dc=corp,dc=test");
		c.addAdditionalBindCredentials("cn=admin,dc=corp,dc=test", "secret");
		// Port 0 takes a free port, which is read back with getListenPort for the ldap row.
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		// No schema, so the directory does not check entries against one.
		c.setSchema(null);
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(c);
		ldap.add("dn: dc=corp,dc=test", "objectClass: domain", "dc: corp");
		ldap.add("dn: ou=people,dc=corp,dc=test", "objectClass: organizationalUnit", "ou: people");
		for (String u : new String[] { "bob", "carol", "svc-backup" }) {
			ldap.add("dn: uid=" + u + ",ou=people,dc=corp,dc=test", "objectClass: inetOrgPerson", "uid: " + u, "cn: " + u, "sn: x");
		}
		ldap.add("dn: cn=sales,dc=corp,dc=test", "objectClass: groupOfNames", "cn: sales",
				"member: uid=bob,ou=people,dc=corp,dc=test", "member: uid=svc-backup,ou=people,dc=corp,dc=test");
		ldap.startListening();

		int dnsPort = TestApp.freePort();
		TestApp.create(Map.of("dns_port", "" + dnsPort, "local_resolver_port", "" + new TestApp.Upstream(Map.of()).port(),
				"local_port", "" + TestApp.freePort(), "login_port", "" + TestApp.freePort(), "h2db_port", "" + TestApp.freePort(),
				"ldap_page_size", "1"));
		TestApp.startMain(dnsPort);
		int id;
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			// Inserted after startMain, so the program picks the row up from its running tables
			// rather than at start.
			s.execute("insert into ldap(host, port, admin, passwd, basedn, domain, period, ldap_type, exclude_keyword)"
					+ " values('127.0.0.1', ?, 'cn=admin,dc=corp,dc=test', 'secret', 'dc=corp,dc=test', 'corp.test', 1, 2, 'svc-')",
					ldap.getListenPort());
			id = s.queryInt("select max(id) from ldap");
		}

		DicLoader users = DicLoader.getInstance();
		// Polls for up to 400 × 200 ms (80 s) until carol appears.
		for (int i = 0; i < 400 && users.findUser(null, "carol") == null; i++) Thread.sleep(200);
		assertNotNull(users.findUser(null, "carol"));
		assertNull(users.findUser(null, "svc-backup"), "exclude_keyword skips it");
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			// Two users, bob and carol; svc-backup is skipped.
			assertEquals(2, s.queryInt("select count(*) from user where ldap_id = ?", id));
			// sales lists bob and svc-backup, and svc-backup is excluded, so bob is the only
			// member and queryString returns that single name.
			assertEquals("bob", s.queryString("select u.name from grp g join grp_user gu on gu.grp_id = g.id"
					+ " join user u on u.id = gu.user_id where g.name = 'sales' and g.ldap_id = ?", id));
		}
		ldap.shutDown(true);
	}
}
