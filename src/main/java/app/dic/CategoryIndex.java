/*
 * Holds the category id-to-name table and the custom domain and keyword rules. reload builds every
 * table in locals and only then assigns the volatile fields, so the readers describe, toBitSet and
 * lookupCustom never see a table that is still being filled. Each reader copies a field into a
 * local once, so one call works against one table even if a reload swaps it meanwhile. System
 * names depend on blacklistType and custom names are layered on top.
 */
package app.dic;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.core.DatabaseManager;
import app.core.ServerConfig;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.NetUtils;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Category names by id and the custom categories (ids from 100). System names come from the
 * source of the blacklist type: type 3 table category_zvelo, type 4 the cloud category file, other
 * types the built-in category file. Custom names come from table category_custom, their domains
 * and keywords from table category_domain.
 */
public class CategoryIndex {
	private static CategoryIndex instance = null;

	private Logger logger = null;
	private volatile Map<Integer, String> names = new TreeMap<Integer, String>();
	private volatile Map<String, Integer> idsByName = new HashMap<String, Integer>();
	private volatile Map<String, BitSet> customDomains = new HashMap<String, BitSet>();
	private volatile List<Object[]> customKeywords = new ArrayList<Object[]>(); // {keyword, id}

	private CategoryIndex() {
		logger = LoggerFactory.getLogger(getClass());
	}

	public static synchronized CategoryIndex getInstance() {
		if (instance == null) {
			instance = new CategoryIndex();
		}
		return instance;
	}

	public void reload() {
		Map<Integer, String> newNames = new TreeMap<Integer, String>();
		Map<String, BitSet> domains = new HashMap<String, BitSet>();
		List<Object[]> keywords = new ArrayList<Object[]>();

		int type = ServerConfig.getInstance().blacklistType;
		if (type == 4) {
			// Field 0 is the id and field 2 the name of each cloud rule; other fields are not used
			// here.
			for (String[] fields : KomodiaDictionary.loadKomodiaRules()) {
				newNames.put(StringUtil.parseInt(fields[0]), fields[2].trim());
			}
		} else if (type != 3) {
			newNames.putAll(JahasDictionary.loadCategories());
		}

		try (DbSession session = DatabaseManager.getInstance().getConfigSession()) {
			if (type == 3) {
				readNames(session.query("select id, name from category_zvelo"), newNames);
			}
			// Custom names are read after the system names, so a custom row whose id matches a
			// system id replaces that name.
			readNames(session.query("select id, name from category_custom"), newNames);

			try (DbResultSet rs = session.query("select category_id, domain, keyword_flag from category_domain")) {
				while (rs.next()) {
					int id = rs.getInt("category_id");
					String domain = DomainRules.cleanDomain(rs.getString("domain"));
					// cleanDomain lower-cases and strips a leading "*." or ".", so a row that is
					// blank after trimming is dropped.
					if (domain.isEmpty()) {
						continue;
					}
					// A flagged row becomes a keyword tested as a substring of any domain; an
					// unflagged row is an exact domain entry.
					if (rs.getInt("keyword_flag") > 0) {
						keywords.add(new Object[] { domain, id });
					} else {
						// A domain listed under categories 101 and 105 ends up with one BitSet
						// holding both bits.
						domains.computeIfAbsent(domain, k -> new BitSet()).set(id);
					}
				}
			}
		}

		// The reverse map is keyed by lower-cased name; when two ids share a name the higher id
		// wins, because the TreeMap iterates in ascending id order and later puts replace earlier
		// ones.
		Map<String, Integer> byName = new HashMap<String, Integer>();
		for (Map.Entry<Integer, String> e : newNames.entrySet()) {
			byName.put(e.getValue().toLowerCase(), e.getKey());
		}
		names = newNames;
		idsByName = byName;
		customDomains = domains;
		customKeywords = keywords;
		logger.info("CIr, {} category names, {} custom domains, {} custom keywords.", newNames.size(), domains.size(), keywords.size());
	}

	private static void readNames(DbResultSet rs, Map<Integer, String> target) {
		while (rs.next()) {
			target.put(rs.getInt("id"), rs.getString("name"));
		}
		rs.close();
	}

	/** Names of the set ids in id order, joined with ","; an unnamed id shows as its number. */
	public String describe(BitSet ids) {
		if (ids == null) {
			return "";
		}
		Map<Integer, String> map = names;
		StringBuilder sb = new StringBuilder();
		for (int id = ids.nextSetBit(0); id >= 0; id = ids.nextSetBit(id + 1)) {
			String name = map.get(id);
			// Example: bits {2, 101} with a name only for 2, say "News", give "News,101".
			sb.append(sb.length() > 0 ? "," : "").append(name == null ? String.valueOf(id) : name);
		}
		return sb.toString();
	}

	/** Ids from a "," line of ids or names (any case); unknown entries are skipped. Never null. */
	public BitSet toBitSet(String line) {
		BitSet bits = new BitSet();
		if (line == null) {
			return bits;
		}
		Map<String, Integer> byName = idsByName;
		for (String token : line.split(",")) {
			token = token.trim();
			if (token.isEmpty()) {
				continue;
			}
			// A numeric token is set as is, even when no name exists for that id: "5, news" sets 5
			// and the id of "news".
			if (token.matches("\\d+")) {
				bits.set(StringUtil.parseInt(token));
			} else if (byName.containsKey(token.toLowerCase())) {
				bits.set(byName.get(token.toLowerCase()));
			}
		}
		return bits;
	}

	/** Custom category ids of a domain: its domain entries (also for subdomains) and keywords it contains. */
	public BitSet lookupCustom(String domain) {
		BitSet bits = new BitSet();
		Map<String, BitSet> map = customDomains;
		// Walks from the full name up through its parents, so an entry for example.com also covers
		// a.b.example.com; hits at every level are ORed together.
		for (String d = domain; d != null && !d.isEmpty(); d = NetUtils.parentDomain(d)) {
			BitSet b = map.get(d);
			if (b != null) {
				bits.or(b);
			}
		}
		// Every keyword is checked on every call: keyword "game" matches "mygames.net".
		for (Object[] kw : customKeywords) {
			if (domain.contains((String) kw[0])) {
				bits.set((Integer) kw[1]);
			}
		}
		return bits;
	}
}
