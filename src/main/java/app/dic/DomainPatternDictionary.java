/*
 * Holds compiled regular expressions in table order and returns the category of the first one
 * found anywhere in a domain, 0 when none matches. update builds a new map and assigns the
 * volatile field only after every row was read, so a failed query keeps the previous patterns. The
 * constructor loads once.
 */
package app.dic;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.core.AppConstants;
import app.core.DatabaseManager;
import nxd.util.DbResultSet;
import nxd.util.DbSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The domain pattern dictionary: rows of domain_pattern(pattern, category), each pattern a regex
 * searched in the domain name. It gives a category for a domain the list does not know.
 * Loaded at start and by update() (hourly, from JahasDictionary.run).
 */
public class DomainPatternDictionary {

	private Logger logger = null;

	/**
	 * Insertion order is row order, which decides which of several matching patterns wins.
	 */
	private volatile Map<Pattern, Integer> patterns = new LinkedHashMap<Pattern, Integer>();

	public DomainPatternDictionary() {
		logger = LoggerFactory.getLogger(getClass());
		update();
	}

	public int getCategory(String domain) {
		for (Map.Entry<Pattern, Integer> e : patterns.entrySet()) {
			// find rather than matches, so pattern "bet" also hits "mybets.example".
			if (e.getKey().matcher(domain).find()) {
				return e.getValue();
			}
		}
		return 0;
	}

	public void update() {
		Map<Pattern, Integer> map = new LinkedHashMap<Pattern, Integer>();
		String sql = "select pattern, category from domain_pattern";

		try (DbSession session = DatabaseManager.getInstance().getJahasSession();
				DbResultSet rs = session.query(sql)) {
			while (rs.next()) {
				int category = rs.getInt("category");
				// Rows outside 1..maxCategoryId are dropped, so a returned category is always in
				// that range or 0.
				if (category < 1 || category > AppConstants.maxCategoryId) {
					continue;
				}
				try {
					map.put(Pattern.compile(rs.getString("pattern"), Pattern.CASE_INSENSITIVE), category);
				} catch (PatternSyntaxException ex) {
					logger.error("DSTu, Invalid pattern, {}", rs.getString("pattern"));
				}
			}
			patterns = map;
		} catch (Exception ex) {
			logger.error("DSTu, {}", ex.toString());
		}

		// After a failed load this count is that of the patterns still in use.
		logger.info("DSTu, {} domain patterns loaded.", patterns.size());
	}
}
