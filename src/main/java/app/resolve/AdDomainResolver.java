/*
 * Maps each Active Directory domain from the ldap table to a DNS resolver for that domain's
 * servers, so queries under the domain can be sent there. init builds a fresh map and publishes it
 * with one volatile write. getResolver reads whichever map is current through
 * LocalResolverMap.findBySuffix, so a name matches its own domain or any parent domain. The
 * singleton starts with an empty map, so getResolver returns null until init has run.
 */
package app.resolve;

import java.util.HashMap;
import java.util.Map;

import app.core.DatabaseManager;
import nxd.data.LdapData;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

/**
 * Active Directory domains (ldap rows of type AD) mapped to resolvers for their DNS servers.
 */
public class AdDomainResolver {

	private static AdDomainResolver instance = null;

	private Logger logger = null;
	/**
	 * Replaced whole and never changed in place, so readers need no lock.
	 */
	private volatile Map<String, Resolver> resolvers = new HashMap<String, Resolver>();

	private AdDomainResolver() {
		logger = LoggerFactory.getLogger(getClass());
	}

	public static synchronized AdDomainResolver getInstance() {
		if (instance == null) {
			instance = new AdDomainResolver();
		}
		return instance;
	}

	// Builds a new map from the ldap table and swaps it in; safe to call again.
	public void init() {
		Map<String, Resolver> map = new HashMap<String, Resolver>();
		try (DbSession dbs = DatabaseManager.getInstance().getConfigSession();
				DbResultSet rs = dbs.query("select domain, dns_ip, dns_timeout, dns_load_balance from ldap where ldap_type = ?", LdapData.TYPE_AD)) {
			while (rs.next()) {
				// Example: " .Corp.Lan. " becomes "corp.lan", so the key matches the names that
				// findBySuffix walks.
				String domain = rs.getString("domain").trim().toLowerCase().replaceAll("^\\.+|\\.+$", "");
				String dnsIp = rs.getString("dns_ip").trim();
				if (StringUtil.isEmpty(domain) || StringUtil.isEmpty(dnsIp)) continue;
				try {
					// dns_ip may list several servers, split on commas with any spaces around
					// them; a row whose resolver can't be built is logged and left out while the
					// other rows still load.
					ExtendedResolver r = new ExtendedResolver(dnsIp.split("\\s*,\\s*"));
					// Clamped to 1..20, so 0 gives 1 and 45 gives 20.
					r.setTimeout(StringUtil.clamp(rs.getInt("dns_timeout"), 1, 20));
					r.setLoadBalance(rs.getBoolean("dns_load_balance"));
					map.put(domain, r);
				} catch (Exception e) {
					logger.error("ADRi, {}, {}", domain, e.toString());
				}
			}
		} catch (Exception e) {
			logger.error("ADRi, {}", e.toString());
		}
		resolvers = map;
		logger.info("ADRi, AD domains = {}.", map.keySet());
	}

	public Resolver getResolver(String domain) {
		return LocalResolverMap.findBySuffix(resolvers, domain);
	}
}
