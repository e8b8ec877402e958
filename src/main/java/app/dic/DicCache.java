/*
 * Front for category lookups: while a domain's cached entry has an expiry in the future a clone of
 * it is returned, otherwise the dictionary chosen by blacklistType is asked and the custom
 * categories from CategoryIndex are ORed in. The cache holds its own clone and every caller gets
 * another, so no caller can change a cached set.
 */
package app.dic;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.AppConstants;
import app.core.ServerConfig;
import nxd.util.Clock;

import org.xbill.DNS.Type;

/**
 * Category lookup of the request path: the dictionary of the blacklist type, ORed with the
 * custom categories. Only found categories are cached (for defaultCacheMinutes), so an
 * unclassified domain is asked again and a later classification shows on the next query.
 */
public class DicCache {
	private static DicCache instance = null;
	private static final int maxEntries = 100000;

	private ServerConfig settings = null;
	private Map<String, Object[]> cache = new ConcurrentHashMap<String, Object[]>(); // {BitSet, expiry}

	private DicCache() {
		settings = ServerConfig.getInstance();
	}

	public static synchronized DicCache getInstance() {
		if (instance == null) {
			instance = new DicCache();
		}
		return instance;
	}

	/** Never null; the caller gets its own copy. */
	public BitSet lookupCategories(String domain, int type) {
		int now = Clock.now();
		Object[] entry = cache.get(domain);
		// Expiry is in Clock seconds; an expired entry is not removed here, only overwritten by
		// the next store or dropped by a clear.
		if (entry != null && (Integer) entry[1] > now) {
			return (BitSet) ((BitSet) entry[0]).clone();
		}

		LookupContext ctx = new LookupContext();
		BitSet base;
		switch (settings.blacklistType) {
		case 3:
			base = ZveloDic.getInstance().lookupCategories(domain);
			break;
		case 4:
			base = KomodiaDictionary.getInstance().lookupCategories(domain, ctx);
			break;
		case 8:
			base = JahasDictionary.getInstance().getCategories(domain, 0);
			break;
		default:
			// Default types pass 1 for A and AAAA queries and 0 otherwise; type 8 always passes 0.
			base = JahasDictionary.getInstance().getCategories(domain, (type == Type.A || type == Type.AAAA) ? 1 : 0);
		}

		// Cloned so the OR below never writes into the set the dictionary returned.
		BitSet bits = base == null ? new BitSet() : (BitSet) base.clone();
		bits.or(CategoryIndex.getInstance().lookupCustom(domain));

		if (!bits.isEmpty() && !ctx.dynamicClassification) {
			// At the size cap the whole cache is emptied rather than single entries evicted.
			if (cache.size() >= maxEntries) {
				cache.clear();
			}
			// With a setting of 30 minutes the entry expires at now + 1800 seconds.
			cache.put(domain, new Object[] { bits.clone(), now + AppConstants.defaultCacheMinutes * 60 });
		}
		return bits;
	}

	public void shrink() {
		cache.clear();
	}
}
