/*
 * Resolves a domain to a single category as a BitSet. It checks a bounded positive cache and a
 * bounded miss cache first, then a database table walked up through parent domains, then domain
 * patterns. Category names come from a rules file loaded once into a static map that all callers
 * share. The constructor loads that map, so getCategoryName has data once getInstance has run. As
 * a thread, run rechecks the license on every pass, which sets bypassFlag, and refreshes the
 * domain patterns every sixtieth pass; until the thread is started, bypassFlag stays false.
 */
package app.dic;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.ServerConfig;
import app.core.DatabaseManager;
import app.core.LicenseManager;
import app.core.AppConstants;
import app.classify.DomainClassifier;
import nxd.util.DbSession;
import nxd.util.FileUtil;
import nxd.util.IndexComparator;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JahasDictionary extends Thread {

	private static JahasDictionary instance = null;

	private Logger logger = null;
	private LicenseManager license = null;
	private ServerConfig settings = null;

	/**
	 * Positive results keyed by domain. Once it holds maxCacheSize entries, new ones are dropped
	 * rather than evicted, until clearCache empties it.
	 */
	private Map<String, Integer> categoryCache = null;
	private final int maxCacheSize = 300000;

	/**
	 * Domains that resolved to nothing. getCategories answers null from here without touching the
	 * database. It is capped the same way as categoryCache.
	 */
	private Map<String, Boolean> missCache = null;
	private final int maxMissSize = 100000;

	private DatabaseManager database = null;
	private DomainPatternDictionary domainPatterns = null;
	private DomainClassifier classifier = null;

	private static Map<Integer, String> categoryNames = null;

	/**
	 * Set by checkLicense from run; while it is true, lookupCategory answers 0 for every domain.
	 */
	public boolean bypassFlag = false;
	/**
	 * Either this or settings.useLocalJahaslist switches getSession to the alternate session.
	 */
	public boolean altSource = false;

	/**
	 * Names ending in one of these suffixes, or in a two-level suffix such as ".co.uk", are never
	 * judged random by looksRandom.
	 */
	private final String domainRegex = "\\.(com|net|org|\\w{2,3}\\.\\w{2}|us|uk|kr|de|se)$";
	private Pattern domainPattern = null;

	/**
	 * Forced by getCategories for any name containing a slash when the database gave no category.
	 */
	public static final int ipCategory = 39;

	private JahasDictionary() {
		setName("JahasDic");

		logger = LoggerFactory.getLogger(getClass());
		license = LicenseManager.getInstance();
		settings = ServerConfig.getInstance();

		categoryCache = new ConcurrentHashMap<String, Integer>();
		missCache = new ConcurrentHashMap<String, Boolean>();

		database = DatabaseManager.getInstance();
		domainPatterns = new DomainPatternDictionary();
		classifier = DomainClassifier.getInstance();

		domainPattern = Pattern.compile(domainRegex);

		// Fills the static categoryNames map so getCategoryName has data.
		loadCategories();
	}

	public static JahasDictionary getInstance() {
		if (instance == null) {
			instance = new JahasDictionary();
		}
		return instance;
	}

	/**
	 * Skips the write without notice when the cache is full; existing entries stay readable.
	 */
	public void cacheCategory(String argDomain, int argCategory) {
		if (categoryCache.size() >= maxCacheSize) {
			return;
		}
		categoryCache.put(argDomain, argCategory);
	}

	private void cacheMiss(String argDomain) {
		if (missCache.size() >= maxMissSize) {
			return;
		}
		missCache.put(argDomain, true);
	}

	public void clearCache() {
		categoryCache.clear();
		missCache.clear();

		logger.info("JDcC, JahasDic cache cleared.");
	}

	public static List<String[]> loadCategoryRules() {
		List<String[]> rules = new ArrayList<String[]>();

		// Each line holds at least three fields separated by semicolons, with any spacing around
		// them; field 0 is the category id and field 1 its name.
		String content = FileUtil.readFile(AppConstants.JAHAS_CATEGORY_FILE, "UTF-8").trim();
		for (String line : content.split("\n")) {
			String[] tuple = line.trim().split("\\s*;\\s*");
			// Lines with fewer than three fields, such as blank lines, are skipped.
			if (tuple.length < 3) {
				continue;
			}
			tuple = StringUtil.trimAll(tuple);

			int category = StringUtil.parseInt(tuple[0]);
			// Rules whose id falls outside 1 to AppConstants.maxCategoryId are dropped.
			if (category < 1 || category > AppConstants.maxCategoryId) {
				continue;
			}

			// The name is capped at 64 characters and the third field at 500.
			tuple[1] = StringUtil.truncate(tuple[1], 64);
			tuple[2] = StringUtil.truncate(tuple[2], 500);

			rules.add(tuple);
		}

		// Sorted with IndexComparator on field 1, which also fixes the iteration order of
		// categoryNames.
		Collections.sort(rules, new IndexComparator(1));

		return rules;
	}

	public static Map<Integer, String> loadCategories() {
		// Loaded once; later calls return the same map even if the file changes.
		if (categoryNames != null) {
			return categoryNames;
		}

		categoryNames = new LinkedHashMap<Integer, String>();

		List<String[]> categoryRules = loadCategoryRules();
		for (String[] fields : categoryRules) {
			int category = StringUtil.parseInt(fields[0]);
			String categoryName = fields[1];
			// LinkedHashMap keeps the sorted order; a repeated id replaces the name but keeps its
			// first position.
			categoryNames.put(category, categoryName);
		}

		return categoryNames;
	}

	public static String getCategoryName(int categoryNum) {
		return StringUtil.toStr(categoryNames.get(categoryNum));
	}

	private DbSession getSession() {
		if (altSource || settings.useLocalJahaslist) {
			return database.getAltJahasSession();
		} else {
			return database.getJahasSession();
		}
	}

	// Heuristic for machine-generated names: long runs of consonants.
	public boolean looksRandom(String domain) {
		// Names under 20 characters are never flagged.
		if (domain.length() < 20) {
			return false;
		}

		domain = domain.toLowerCase();

		// Names starting with "www" or containing "sch" or "_msdcs." are exempt.
		if (domain.startsWith("www")
				|| domain.contains("sch")
				|| domain.contains("_msdcs.")) {
			return false;
		}

		Matcher matcher = domainPattern.matcher(domain);
		if (matcher.find()) {
			return false;
		}

		// consCnt is the current run of consonants, and overTripleCnt counts the runs that reached
		// four. For example, "bcdfaeiobcdfaeiouaaa" (20 characters) holds two runs of four, so the
		// second run sets overTripleCnt to 2 and the method returns true.
		int consCnt = 0, overTripleCnt = 0;
		for (char ch : domain.toCharArray()) {
			// Any character code outside 96 to 122, such as digits, hyphens and dots, ends the
			// current run.
			if (ch < 96 || ch > 122) {
				consCnt = 0;
				continue;
			}

			switch (ch) {
			case 'a':
			case 'e':
			case 'i':
			case 'o':
			case 'u':
			// 'y' counts as a vowel here.
			case 'y':
				consCnt = 0;
				break;

			case '.':
				return false;

			default:
				++consCnt;
				if (consCnt == 4) {
					++overTripleCnt;
				}

				// A single run of five consonants, or a second run of four, is enough to flag the
				// name.
				if (consCnt >= 5 || overTripleCnt >= 2) {
					return true;
				}
				break;
			}
		}

		return false;
	}

	// Tries the domain and then its parent domains, at most 5 levels.
	public int lookupCategory(String argDomain) {
		// While the license check has set bypassFlag, every domain resolves to 0, which
		// getCategories then records as a miss.
		if (bypassFlag) {
			logger.error("JDfI, bypassFlag == true!");
			return 0;
		}

		// The session is closed when the block exits, including on the early return.
		try (DbSession session = getSession()) {
			int cnt = 0, category = 0;
			String domain = argDomain;
			String query = "select category from domain_jahas where domain = ?";

			// The loop stops once no dot remains, so a bare top-level label is never queried. For
			// example, "a.b.example.com" queries itself, then "b.example.com" and "example.com",
			// and stops at "com".
			while (domain.indexOf('.') > -1 && cnt++ < 5) {
				category = StringUtil.parseInt(session.queryString(query, new Object[] { domain }));
				// Table categories 24, 30 and 38 are all reported as 13.
				switch (category) {
				case 24:
				case 30:
				case 38:
					category = 13;
					break;
				}

				if (category > 0) {
					return category;
				}

				// Drops the leftmost label for the next round.
				domain = domain.replaceFirst("^[^\\.]+\\.", "");
			}
		}

		return 0;
	}

	public BitSet getCategories(String domain, int queueIfUnknown) {
		// A cached category skips the database but still passes through the steps below and is
		// written back to the cache.
		Integer category = categoryCache.get(domain);
		// A known miss returns null at once, with no queueing and no pattern check.
		if (category == null && missCache.containsKey(domain)) {
			return null;
		}

		if (category == null) {
			category = lookupCategory(domain);
		}

		// Only a miss with queueIfUnknown equal to 1 queues the domain for the classifier.
		if (category == 0 && queueIfUnknown == 1) {
			classifier.addToQueue(domain);
		}

		// Patterns are consulted only for misses and only while the classifier allows them.
		if (category == 0 && !classifier.disableDomainPattern) {
			int patternCategory = domainPatterns.getCategory(domain);
			if (patternCategory > 0) {
				category = patternCategory;
			}

			// A slash overrides any pattern result with ipCategory.
			if (domain.contains("/")) {
				category = ipCategory;
			}
		}

		BitSet catSet;
		// The result always holds exactly one bit, or is null; every null result is remembered in
		// missCache.
		if (category > 0) {
			catSet = new BitSet();
			catSet.set(category);
			cacheCategory(domain, category);
		} else {
			catSet = null;
			cacheMiss(domain);
		}

		return catSet;
	}

	private void checkLicense() {
		if (!license.isJahaslistLicensed()) {
			logger.error("JDcL, No Jahaslist license!");
			bypassFlag = true;
		} else {
			bypassFlag = false;
		}
	}

	/**
	 * Loops forever with a StringUtil.sleep(1000 * 60) pause between passes. Because cnt is
	 * pre-incremented from 0, the first pattern update happens on pass 60, not pass 1.
	 */
	@Override
	public void run() {
		int cnt = 0;
		while (true) {
			checkLicense();

			if (++cnt % 60 == 0) {
				domainPatterns.update();
			}

			StringUtil.sleep(1000 * 60);
		}
	}
}
