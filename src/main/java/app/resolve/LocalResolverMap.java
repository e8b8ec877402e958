/*
 * Maps the local domains from CacheConfig to one shared resolver for the local DNS servers. For a
 * query name, getResolver finds the resolver of the closest configured domain. reload builds a new
 * map and publishes it with one volatile write, and findBySuffix also serves AdDomainResolver.
 */
package app.resolve;

import java.util.HashMap;
import java.util.Map;

import nxd.util.NetUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

/**
 * The local DNS domains of dns_setup (use_local_dns, local_dns, local_domain) mapped to one
 * resolver for the local DNS servers.
 */
public class LocalResolverMap {

	private static LocalResolverMap instance = null;

	private Logger logger = null;
	private volatile Map<String, Resolver> resolvers = new HashMap<String, Resolver>();

	private LocalResolverMap() {
		logger = LoggerFactory.getLogger(getClass());
		reload();
	}

	public static synchronized LocalResolverMap getInstance() {
		if (instance == null) {
			instance = new LocalResolverMap();
		}
		return instance;
	}

	public void reload() {
		CacheConfig c = CacheConfig.getInstance();
		Map<String, Resolver> map = new HashMap<String, Resolver>();
		// All three settings are needed; otherwise the map stays empty and getResolver returns
		// null.
		if (c.useLocalDns && !c.localDns.isEmpty() && !c.localDomain.isEmpty()) {
			try {
				ExtendedResolver r = new ExtendedResolver(c.localDns.split("\\s*,\\s*"));
				r.setTimeout(c.localTimeout);
				r.setLoadBalance(c.localLoadBalance);
				for (String d : c.localDomain.split(",")) {
					// Strips one leading "." or "*.", so "*.corp" and ".corp" both become "corp".
					d = d.trim().replaceFirst("^\\.|^\\*\\.", "");
					if (!d.isEmpty()) map.put(d, r);
				}
			} catch (Exception e) {
				logger.error("LRMr, {}", e.toString());
			}
		}
		resolvers = map;
		logger.info("LRMr, Local domains = {}.", map.keySet());
	}

	// The resolver of the local domain that equals domain or is a parent of it, else null.
	public Resolver getResolver(String domain) {
		return findBySuffix(resolvers, domain);
	}

	static Resolver findBySuffix(Map<String, Resolver> map, String domain) {
		if (map.isEmpty() || domain == null) return null;
		// Tries the full name, then each parent from NetUtils.parentDomain until that gives an
		// empty string, so the first hit is the longest configured suffix.
		for (String d = domain; !d.isEmpty(); d = NetUtils.parentDomain(d)) {
			Resolver r = map.get(d);
			if (r != null) return r;
		}
		return null;
	}
}
