/*
 * A background thread that wakes each second and, at each new minute, re-reads the enabled rows of
 * the ldap table and imports those whose period divides the minute count. importDirectory binds
 * with the row's credentials, collects user names and group members through paged subtree
 * searches, and writes to the database through store only after both searches succeed; store then
 * marks the changed tables in ChangeTracker. The directory connection is closed in finally on
 * every path.
 */
package app.ldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import app.core.DatabaseManager;
import app.core.ServerConfig;
import app.handy.TokenGenerator;
import nxd.dao.LdapDao;
import nxd.data.LdapData;
import nxd.tracker.ChangeTracker;
import nxd.util.Clock;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports users and groups from the directories of the ldap table into the user, grp and grp_user
 * tables. A row is imported every `period` minutes (when the count of minutes since the epoch is a
 * multiple of it); period 0 turns the import off. Users and groups missing by name are added,
 * tagged with the ldap row id; group members are replaced on each import. Active Directory (type 1)
 * uses user/group objects with sAMAccountName and member; the other types use the usual LDAP
 * classes (inetOrgPerson/posixAccount with uid; groupOfNames, groupOfUniqueNames, posixGroup with
 * member, uniqueMember or memberUid). The passwd column is used as stored.
 */
public class LdapUpdater extends Thread {
	/**
	 * Each definition array holds the search filter at index 0, the name attribute at 1 and, for
	 * groups, the member attributes after it.
	 */
	private static final String[] adUser = {"(&(objectCategory=person)(objectClass=user))", "sAMAccountName"};
	private static final String[] adGroup = {"(objectClass=group)", "cn", "member"};
	private static final String[] ldUser = {"(|(objectClass=inetOrgPerson)(objectClass=posixAccount))", "uid"};
	private static final String[] ldGroup = {"(|(objectClass=groupOfNames)(objectClass=groupOfUniqueNames)"
			+ "(objectClass=posixGroup))", "cn", "member", "uniqueMember", "memberUid"};

	private Logger log = LoggerFactory.getLogger(getClass());
	private ServerConfig settings = ServerConfig.getInstance();

	public LdapUpdater() {
		setName("LdapUpdater");
	}

	@Override
	public void run() {
		// Starting from the current minute means the first import happens at the next minute
		// boundary, not at start.
		int prevMinute = Clock.now() / 60;
		while (true) {
			StringUtil.sleep(1000);
			int minute = Clock.now() / 60;
			if (minute == prevMinute) {
				continue;
			}
			prevMinute = minute;

			// Rows are re-read every minute, so a change to the table applies without a restart.
			for (LdapData d : loadRows()) {
				// Example: period 15 imports at minute counts divisible by 15, every quarter hour;
				// rows with period 0 never get here because of the query.
				if (minute % d.period == 0) {
					importDirectory(d);
				}
			}
		}
	}

	private List<LdapData> loadRows() {
		List<LdapData> list = new ArrayList<LdapData>();
		try (DbSession session = DatabaseManager.getInstance().getConfigSession()) {
			DbResultSet rs = session.query("select * from ldap where period > 0 order by id");
			while (rs.next()) {
				list.add(LdapDao.fillLdapData(rs));
			}
			rs.close();
		}
		return list;
	}

	/** Imports one directory; a failure is logged and leaves the tables as they were. */
	boolean importDirectory(LdapData d) {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// Port 0 or less leaves the port out of the URL, so the scheme's default port applies.
		env.put(Context.PROVIDER_URL, (d.useSsl ? "ldaps://" : "ldap://") + d.host + (d.port > 0 ? ":" + d.port : ""));
		if (d.useSsl) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, d.admin);
		env.put(Context.SECURITY_CREDENTIALS, d.passwd);
		// "follow" makes JNDI chase referrals; "ignore" leaves them, which Active Directory
		// surfaces as the PartialResultException caught in search.
		env.put(Context.REFERRAL, d.followReferral ? "follow" : "ignore");

		String[] userDef = d.isActiveDirectory() ? adUser : ldUser;
		String[] groupDef = d.isActiveDirectory() ? adGroup : ldGroup;
		// Users are keyed by parsed distinguished name; LdapName equality ignores case, so a
		// member value written with other case still matches.
		Map<LdapName, String> users = new LinkedHashMap<LdapName, String>();
		Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();
		LdapContext ctx = null;
		try {
			ctx = new InitialLdapContext(env, null);
			for (SearchResult sr : search(ctx, d.basedn, userDef)) {
				String name = firstValue(sr.getAttributes().get(userDef[1]));
				if (name != null && !isExcluded(name, d.excludeKeyword)) {
					// Excluded users never enter the map, so they are also dropped as group
					// members below.
					users.put(new LdapName(sr.getNameInNamespace()), name);
				}
			}
			// Resolves plain member names, such as memberUid values, case-insensitively to the
			// name as imported.
			Map<String, String> byName = new HashMap<String, String>();
			for (String name : users.values()) {
				byName.put(name.toLowerCase(), name);
			}
			for (SearchResult sr : search(ctx, d.basedn, groupDef)) {
				String name = firstValue(sr.getAttributes().get(groupDef[1]));
				if (name == null || isExcluded(name, d.excludeKeyword)) {
					continue;
				}
				Set<String> members = new LinkedHashSet<String>();
				for (int i = 2; i < groupDef.length; i++) {
					Attribute a = sr.getAttributes().get(groupDef[i]);
					for (int j = 0; a != null && j < a.size(); j++) {
						String m = a.get(j).toString();
						// A value with "=" is read as a DN, others as a plain name; values not
						// among the imported users are dropped. A value with "=" that is not a
						// valid DN makes LdapName throw, which ends the whole import through the
						// catch below.
						String uname = m.contains("=") ? users.get(new LdapName(m)) : byName.get(m.toLowerCase());
						if (uname != null) {
							members.add(uname);
						}
					}
				}
				// Group names are cut to 32 characters; two groups with the same first 32
				// characters share a key and the later one's members replace the earlier.
				groups.put(StringUtil.truncate(name, 32), members);
			}
		} catch (Exception e) {
			log.error("LUi, {}, {}", d.host, e.toString());
			// Nothing has been written yet at this point.
			return false;
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception e) {
				}
			}
		}

		store(d.id, users.values(), groups);
		log.info("LUi, {}: {} users, {} groups imported.", d.host, users.size(), groups.size());
		return true;
	}

	// Runs the search in pages of ldap_page_size entries; def[0] is the filter, the rest the
	// attributes read.
	private List<SearchResult> search(LdapContext ctx, String base, String[] def) throws Exception {
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// The returned attributes are the definition without its filter: for adGroup, "cn" and
		// "member".
		String[] attrs = new String[def.length - 1];
		System.arraycopy(def, 1, attrs, 0, attrs.length);
		sc.setReturningAttributes(attrs);

		List<SearchResult> out = new ArrayList<SearchResult>();
		byte[] cookie = null;
		do {
			// A critical control makes the server refuse the search rather than return unpaged
			// results; a null cookie asks for the first page.
			ctx.setRequestControls(new Control[] {new PagedResultsControl(settings.ldapPageSize, cookie, Control.CRITICAL)});
			NamingEnumeration<SearchResult> en = ctx.search(base, def[0], sc);
			try {
				while (en.hasMore()) {
					out.add(en.next());
				}
			} catch (PartialResultException e) {
				// A referral that is ignored ends the enumeration this way (Active Directory).
			}
			// Reset so a response without a paging control ends the loop instead of repeating the
			// last page.
			cookie = null;
			Control[] rc = ctx.getResponseControls();
			for (int i = 0; rc != null && i < rc.length; i++) {
				if (rc[i] instanceof PagedResultsResponseControl) {
					cookie = ((PagedResultsResponseControl) rc[i]).getCookie();
				}
			}
		} while (cookie != null && cookie.length > 0);
		// Cleared so the next search on this context does not carry the finished cookie.
		ctx.setRequestControls(null);
		return out;
	}

	private static String firstValue(Attribute a) throws Exception {
		// Only the first value of a multi-valued attribute is used.
		return a == null || a.size() == 0 ? null : a.get(0).toString();
	}

	// exclude_keyword is a comma list; a name that contains one of them (any case) is skipped.
	private static boolean isExcluded(String name, String keywords) {
		// Example: keywords "test, svc" exclude "SVC-backup" and "mytest".
		for (String kw : StringUtil.trimAll(keywords.split(","))) {
			if (kw.length() > 0 && name.toLowerCase().contains(kw.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	private void store(int ldapId, Iterable<String> users, Map<String, Set<String>> groups) {
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			for (String name : users) {
				// The check is by name across all users, so an existing user of the same name is
				// neither duplicated nor tagged with this ldap id.
				if (s.queryInt("select count(*) from user where name = ?", name) == 0) {
					// A new user gets only a name, an 8-character unique token and the ldap id.
					s.execute("insert into user(name, token, ldap_id) values(?, ?, ?)", name, TokenGenerator.generateUniqueToken(s, 8),
							ldapId);
				}
			}
			for (Map.Entry<String, Set<String>> g : groups.entrySet()) {
				// Groups are matched by name and ldap id, so a same-named group of another source
				// stays separate.
				String sql = "select id from grp where name = ? and ldap_id = ?";
				int gid = s.queryInt(sql, g.getKey(), ldapId);
				if (gid == 0) {
					s.execute("insert into grp(name, ldap_id) values(?, ?)", g.getKey(), ldapId);
					// Re-read to get the id of the row just inserted.
					gid = s.queryInt(sql, g.getKey(), ldapId);
				}
				// Members of each imported group are replaced by the current set; groups missing
				// from this import keep their rows and members.
				s.execute("delete from grp_user where grp_id = ?", gid);
				for (String uname : g.getValue()) {
					// The insert-select adds a link only when a user row with that name exists.
					s.execute("insert into grp_user(grp_id, user_id) select ?, id from user where name = ?", gid, uname);
				}
			}
		}
		// The tables are marked after the session closes, whether or not any row changed.
		ChangeTracker tracker = ChangeTracker.getInstance();
		tracker.markChanged("user");
		tracker.markChanged("grp");
		tracker.markChanged("grp_user");
	}
}
