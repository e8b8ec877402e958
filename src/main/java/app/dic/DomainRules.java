/*
 * Answers the per-domain policy by walking from the queried name up through its parents, joining
 * the closest domain_rule row with membership in the common-bypass and system-block sets. reload
 * builds the new rule map and bypass set from the database, reads the block file, then assigns the
 * volatile fields; lookupPolicy copies each field into a local once. The static helpers clean,
 * parse and match domain names and are shared with CategoryIndex and NameValidator.
 */
package app.dic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.core.AppConstants;
import app.core.DatabaseManager;
import nxd.model.DomainPolicy;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.FileUtil;
import nxd.util.NetUtils;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The admin's domain rules (table domain_rule), the common-bypass list (table common_bypass) and
 * the system-block list (res/system-block.txt). A rule for a domain also covers its subdomains;
 * the most specific rule wins.
 */
public class DomainRules {
	private static DomainRules instance = null;
	/**
	 * Shared by every unmatched lookup, so a change made to it would show in all of them.
	 */
	private static final DomainPolicy EMPTY = new DomainPolicy();

	private Logger logger = null;
	private volatile Map<String, DomainPolicy> rules = new HashMap<String, DomainPolicy>();
	private volatile Set<String> commonBypass = new HashSet<String>();
	private volatile Set<String> systemBlock = new HashSet<String>();

	private DomainRules() {
		logger = LoggerFactory.getLogger(getClass());
	}

	public static synchronized DomainRules getInstance() {
		if (instance == null) {
			instance = new DomainRules();
		}
		return instance;
	}

	public void reload() {
		Map<String, DomainPolicy> newRules = new HashMap<String, DomainPolicy>();
		Set<String> newBypass;
		try (DbSession session = DatabaseManager.getInstance().getConfigSession();
				DbResultSet rs = session.query("select domain, admin_block, bypass_filter, bypass_log, bypass_auth, drop_query, policy_ids from domain_rule")) {
			while (rs.next()) {
				DomainPolicy p = new DomainPolicy();
				p.adminBlock = rs.getBoolean("admin_block");
				p.bypassFilter = rs.getBoolean("bypass_filter");
				p.bypassLog = rs.getBoolean("bypass_log");
				p.bypassAuth = rs.getBoolean("bypass_auth");
				// The drop_query column sets whitelisted.
				p.whitelisted = rs.getBoolean("drop_query");
				for (String id : rs.getString("policy_ids").split(",")) {
					// Only ids parsing to a positive number are added.
					if (StringUtil.parseInt(id) > 0) {
						p.addPolicy(StringUtil.parseInt(id));
					}
				}
				// Keys are cleaned, so "*.Example.com" and "example.com" share one key and the
				// later row replaces the earlier.
				newRules.put(cleanDomain(rs.getString("domain")), p);
			}
			// Only one row of common_bypass is read; its text holds the whole list.
			newBypass = parseDomains(session.queryString("select domain from common_bypass limit 1"));
		}
		systemBlock = readDomainFile(AppConstants.resourceDir + "/system-block.txt");
		rules = newRules;
		commonBypass = newBypass;
		logger.info("DRr, {} domain rules, {} common bypass, {} system block.", newRules.size(), newBypass.size(), systemBlock.size());
	}

	/** Never null: a domain no list names gets a shared empty policy. */
	public DomainPolicy lookupPolicy(String domain) {
		Map<String, DomainPolicy> map = rules;
		Set<String> bypassSet = commonBypass, blockSet = systemBlock;
		DomainPolicy rule = null;
		boolean bypass = false, block = false;
		for (String d = domain; d != null && !d.isEmpty(); d = NetUtils.parentDomain(d)) {
			// rule is taken only at the first, most specific hit: for a.b.example.com with rules
			// on b.example.com and example.com, b.example.com wins; bypass and block count at any
			// level.
			if (rule == null) rule = map.get(d);
			bypass |= bypassSet.contains(d);
			block |= blockSet.contains(d);
		}
		if (rule == null && !bypass && !block) {
			return EMPTY;
		}

		// Copied so the flags set below never change the stored rule.
		DomainPolicy p = rule == null ? new DomainPolicy() : rule.copy();
		if (bypass) {
			p.bypassAuth = true;
			// The filter is bypassed only when the copy's isGlobal() is true; otherwise only
			// authentication is bypassed.
			if (p.isGlobal()) {
				p.bypassFilter = true;
			}
		}
		p.systemBlock = block;
		return p;
	}

	/** True when the domain or one of its parents is in the set. */
	static boolean matchesParent(Set<String> set, String domain) {
		for (String d = domain; d != null && !d.isEmpty(); d = NetUtils.parentDomain(d)) {
			if (set.contains(d)) {
				return true;
			}
		}
		return false;
	}

	/** Lower case, without a leading "*." or ".". */
	static String cleanDomain(String domain) {
		// "*.Example.COM " gives "example.com", as does ".example.com".
		return domain.trim().toLowerCase().replaceFirst("^\\*?\\.", "");
	}

	/** Domains separated by new lines, commas or spaces; lines starting with "#" are skipped. */
	static Set<String> parseDomains(String text) {
		Set<String> set = new HashSet<String>();
		for (String line : text.split("\n")) {
			// A "#" after leading spaces also marks a comment line; a "#" later in a line does
			// not.
			if (line.trim().startsWith("#")) {
				continue;
			}
			// "a.com, b.com c.com" gives three entries.
			for (String d : line.trim().split("[,\\s]+")) {
				if (!d.isEmpty()) {
					set.add(cleanDomain(d));
				}
			}
		}
		return set;
	}

	static Set<String> readDomainFile(String path) {
		return parseDomains(FileUtil.readFile(path));
	}
}
