/*
 * Categorises a domain through a remote HTTP classification service. Education, government,
 * military and "cdn." names are answered from local suffix rules without a request. Service codes
 * in a reply are mapped to local categories through a rules file, and classifyCodes then reduces
 * them by three priority tiers to one category or a comma-separated list. Requests rotate through
 * SERVERS, and serverIndex persists between lookups, so the server that last answered is tried
 * first. As a thread, run rechecks the license on every pass and sets bypassFlag, which makes
 * lookupCategories return null.
 */
package app.dic;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.core.ServerConfig;
import app.core.LicenseManager;
import app.core.AppConstants;
import nxd.util.FileUtil;
import nxd.util.NetUtils;
import nxd.util.StringUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KomodiaDictionary extends Thread {

	private static KomodiaDictionary instance = null;

	private Logger logger = null;
	private ServerConfig settings = null;
	private LicenseManager license = null;

	public boolean bypassFlag = false;

	/**
	 * Tried in order starting at serverIndex; isKomodiaServer uses the same list to recognise the
	 * service hosts.
	 */
	public static final String SERVERS[] = { "thor.komodia.com",
			"optimus.komodia.com", "rodimus.komodia.com" };
	/**
	 * Shared across calls; only rotateServer moves it, and it wraps to 0 after the last entry.
	 */
	private int serverIndex = 0;

	/**
	 * Wrapped around the upper-cased guid in buildAuthToken.
	 */
	private final String hashSalt = "SALT_PLACEHOLDER";
	/**
	 * Sent as both the guid and the token when settings.komodiaTrial is on.
	 */
	private final String trialToken = "TRIAL_TOKEN_PLACEHOLDER";

	/**
	 * Maps a service code to a local category number; filled once in the constructor.
	 */
	private Map<Integer, Integer> categoryByCode = null;

	/**
	 * Set to true after the first lookup that yields categories; nothing here resets it.
	 */
	public boolean resolved = false;

	/**
	 * Top tier: any of these wins over every other category in classifyCodes.
	 */
	private BitSet blockingCategories = null;
	/**
	 * Second tier: used only when no untiered or third-tier category is present.
	 */
	private BitSet secondaryCategories = null;
	/**
	 * Third tier: picked in a fixed order ahead of the remaining list.
	 */
	private BitSet tertiaryCategories = null;

	private final int CATEGORY_EDUCATION = 18;
	private final int CATEGORY_GOVERNMENT = 26;
	private final int CATEGORY_MILITARY = 38;
	private final int CODE_2 = 2;
	private final int CODE_7 = 7;
	private final int CATEGORY_CDN = 8;
	private final int CODE_9 = 9;
	private final int CODE_39 = 39;
	private final int CODE_30 = 30;
	private final int CODE_47 = 47;
	private final int CODE_42 = 42;
	private final int CODE_56 = 56;
	private final int CODE_10 = 10;
	private final int CODE_19 = 19;
	private final int CODE_20 = 20;
	private final int CODE_40 = 40;
	private final int CODE_22 = 22;
	private final int CODE_11 = 11;
	private final int CODE_16 = 16;
	private final int CODE_21 = 21;
	private final int CODE_3 = 3;
	private final int CODE_46 = 46;

	private KomodiaDictionary() {
		setName("KomodiaDic");

		logger = LoggerFactory.getLogger(getClass());
		settings = ServerConfig.getInstance();
		license = LicenseManager.getInstance();

		categoryByCode = new HashMap<Integer, Integer>();

		buildCategoryMap();

		blockingCategories = new BitSet();
		blockingCategories.set(CATEGORY_EDUCATION);
		blockingCategories.set(CATEGORY_GOVERNMENT);
		blockingCategories.set(CATEGORY_MILITARY);

		secondaryCategories = new BitSet();
		secondaryCategories.set(CODE_2);
		secondaryCategories.set(CODE_7);
		secondaryCategories.set(CATEGORY_CDN);
		secondaryCategories.set(CODE_9);
		secondaryCategories.set(CODE_39);

		tertiaryCategories = new BitSet();
		tertiaryCategories.set(CODE_30);
		tertiaryCategories.set(CODE_47);
		tertiaryCategories.set(CODE_42);
		tertiaryCategories.set(CODE_56);
		tertiaryCategories.set(CODE_10);
		tertiaryCategories.set(CODE_19);
		tertiaryCategories.set(CODE_20);
		tertiaryCategories.set(CODE_40);
		tertiaryCategories.set(CODE_22);
		tertiaryCategories.set(CODE_11);
		tertiaryCategories.set(CODE_16);
		tertiaryCategories.set(CODE_21);
		tertiaryCategories.set(CODE_3);
		tertiaryCategories.set(CODE_46);
	}

	public static KomodiaDictionary getInstance() {
		if (instance == null) {
			instance = new KomodiaDictionary();
		}

		return instance;
	}

	public static List<String[]> loadKomodiaRules() {
		List<String[]> rules = new ArrayList<String[]>();

		String content = FileUtil.readText(AppConstants.KOMODIA_CATEGORY_FILE).trim();
		for (String line : content.split("\n")) {
			String[] tuple = line.trim().split("\\s*;\\s*");
			// A line needs at least four fields, though buildCategoryMap reads only the first two.
			if (tuple.length < 4) {
				continue;
			}

			rules.add(tuple);
		}

		return rules;
	}

	private void buildCategoryMap() {
		List<String[]> categories = loadKomodiaRules();

		for (String[] fields : categories) {
			// Field 0 is the local category and field 1 a comma-separated list of service codes. A
			// code listed under two rules keeps the later rule's category.
			int categoryNumber = StringUtil.parseInt(fields[0].trim());
			String rawCodes = fields[1].trim();

			for (String match : rawCodes.split(",")) {
				categoryByCode.put(StringUtil.parseInt(match.trim()), categoryNumber);
			}
		}
	}

	private String generateGuid() {
		// Trial mode sends the fixed token as the guid; otherwise each request gets a fresh random
		// UUID.
		if (settings.komodiaTrial) {
			return trialToken;
		}

		return UUID.randomUUID().toString();
	}

	private String buildAuthToken(String guid) {
		if (settings.komodiaTrial) {
			return trialToken;
		}

		// Lower-case MD5 hex of salt, upper-cased guid and salt, so the token matches the guid
		// sent in the same request.
		String authToken = DigestUtils.md5Hex(hashSalt + guid.toUpperCase()
				+ hashSalt).toLowerCase();
		return authToken;
	}

	private void setServerIndex(int argIndex) {
		// Wraps around, so rotateServer cycles through SERVERS.
		if (argIndex >= SERVERS.length) {
			argIndex = 0;
		}

		serverIndex = argIndex;
	}

	private void rotateServer() {
		setServerIndex(serverIndex + 1);
	}

	// Picks a single category by priority, else returns the remaining ones comma separated.
	private String classifyCodes(String argCategories) {
		// Codes with no mapping are skipped. Top- and second-tier categories are held aside, while
		// third-tier and untiered categories are both appended to extraCategories, each with a
		// leading comma.
		StringBuilder extraCategories = new StringBuilder();
		BitSet blockingCats = new BitSet();
		BitSet secondaryCats = new BitSet();
		BitSet tertiaryCats = new BitSet();

		for (String strCat : argCategories.split(",")) {
			Integer category = categoryByCode.get(StringUtil.parseInt(strCat));
			if (category == null) {
				continue;
			}

			if (blockingCategories.get(category)) {
				blockingCats.set(category);
				continue;
			}

			if (secondaryCategories.get(category)) {
				secondaryCats.set(category);
				continue;
			}

			// No continue here: third-tier categories also go into the fallback list.
			if (tertiaryCategories.get(category)) {
				tertiaryCats.set(category);
			}

			extraCategories.append(',');
			extraCategories.append(category);
		}

		String rawCategories = extraCategories.toString();
		// Within the top tier, education wins, then government, then military.
		if (!blockingCats.isEmpty()) {
			if (blockingCats.get(CATEGORY_EDUCATION)) {
				return "18";
			}

			if (blockingCats.get(CATEGORY_GOVERNMENT)) {
				return "26";
			}

			if (blockingCats.get(CATEGORY_MILITARY)) {
				return "38";
			}
		}

		// The second tier applies only when extraCategories is empty. For example, codes mapping
		// to 8 and 47 leave ",47", so this tier is skipped and the third tier returns "47". Codes
		// mapping to 8 and 15 leave ",15", and the method returns "15".
		if (rawCategories.length() == 0 && !secondaryCats.isEmpty()) {
			// The order here is 2, 8, 9, 7, 39, which differs from the order the set was built in.
			if (secondaryCats.get(CODE_2)) {
				return "2";
			}

			if (secondaryCats.get(CATEGORY_CDN)) {
				return "8";
			}

			if (secondaryCats.get(CODE_9)) {
				return "9";
			}

			if (secondaryCats.get(CODE_7)) {
				return "7";
			}

			if (secondaryCats.get(CODE_39)) {
				return "39";
			}
		}

		// Checked in a fixed order, and the first one present wins. The returned literals repeat
		// the constants' values, so the two must change together.
		if (!tertiaryCats.isEmpty()) {
			if (tertiaryCats.get(CODE_30)) {
				return "30";
			}

			if (tertiaryCats.get(CODE_47)) {
				return "47";
			}

			if (tertiaryCats.get(CODE_42)) {
				return "42";
			}

			if (tertiaryCats.get(CODE_56)) {
				return "56";
			}

			if (tertiaryCats.get(CODE_10)) {
				return "10";
			}

			if (tertiaryCats.get(CODE_19)) {
				return "19";
			}

			if (tertiaryCats.get(CODE_20)) {
				return "20";
			}

			if (tertiaryCats.get(CODE_40)) {
				return "40";
			}

			if (tertiaryCats.get(CODE_22)) {
				return "22";
			}

			if (tertiaryCats.get(CODE_11)) {
				return "11";
			}

			if (tertiaryCats.get(CODE_16)) {
				return "16";
			}

			if (tertiaryCats.get(CODE_21)) {
				return "21";
			}

			if (tertiaryCats.get(CODE_3)) {
				return "3";
			}

			if (tertiaryCats.get(CODE_46)) {
				return "46";
			}
		}

		// Only untiered categories can reach this point, since a present third-tier category
		// returns above. The comma from the first append is removed, and the result is empty when
		// nothing mapped.
		rawCategories = rawCategories.replaceFirst("^,", "");
		return rawCategories;
	}

	private String queryClassification(String domain) {
		String guid = generateGuid();
		String authToken = buildAuthToken(guid);

		domain = domain.replaceFirst("www\\.", "");

		// All three parameters are URL-encoded before they go into the query string.
		String target = String.format(
				"http://%s/url.php?version=w2&guid=%s&id=%s&url=%s",
				SERVERS[serverIndex], encodeParam(guid), encodeParam(authToken),
				encodeParam(domain));
		logger.debug("KDdKQ, url = {}", target);

		// lookupCategories treats an empty reply as a failed server and moves to the next one.
		String text = NetUtils.httpGet(target, 2000);
		logger.debug("KDdKQ, text = {}", text);

		return text;
	}

	private String encodeParam(String value) {
		try {
			// The Java platform always supports UTF-8, so the wrapped exception is not expected in
			// practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private boolean isGovernment(String domain) {
		// The last test is a whole-name regex matching names such as "x.gov.uk", "x.gob.mx" and
		// "x.go.jp".
		return domain.endsWith(".gov") || domain.endsWith(".gc.ca")
				|| domain.endsWith(".fgov.be") || domain.endsWith(".gouv.fr")
				|| domain.endsWith(".gouv.qc.ca") || domain.endsWith(".govt.nz")
				|| domain.endsWith(".guv.ro")
				|| domain.matches(".*\\.go[vb]?\\.[a-z]{2}");
	}

	private boolean isEducation(String domain) {
		// Names such as "x.ac.uk", "x.edu.au" and "x.k12.ca.us" match the regex tests.
		return domain.endsWith(".edu") || domain.endsWith(".sch.uk")
				|| domain.endsWith(".school.nz")
				|| domain.matches(".*\\.ac\\.[a-z]{2}")
				|| domain.matches(".*\\.edu\\.[a-z]{2}")
				|| domain.matches(".*\\.k12\\.[a-z]{2}\\.us");
	}

	public BitSet lookupCategories(String domain, LookupContext context) {
		// While the license check has set bypassFlag, every lookup returns null.
		if (bypassFlag) {
			logger.error("KDf, bypassFlag == true!");
			return null;
		}

		logger.debug("KDf, domain = {}", domain);
		try {
			// Internationalised names are converted to their ASCII form before any matching; a
			// conversion failure is logged and returns null.
			if (!StringUtil.isAscii(domain)) {
				domain = IDN.toASCII(domain);
			}
		} catch (Exception ex) {
			logger.error("KDf, {}, {}", domain, ex.toString());
			return null;
		}

		// Local rules run before any request, education first, so a name matching both education
		// and government gets 18.
		if (isEducation(domain)) {
			return StringUtil.toBitSet("18");
		} else if (isGovernment(domain)) {
			return StringUtil.toBitSet("26");
		} else if (domain.endsWith(".mil")) {
			return StringUtil.toBitSet("38");
		} else if (domain.startsWith("cdn.")) {
			return StringUtil.toBitSet("8");
		}

		// Try each server once until one answers.
		int tries = 0;
		String text = "";
		boolean foundFlag = false;
		// At most one request per server. Each empty reply moves serverIndex on, so the next
		// lookup starts at the server that last answered.
		while (tries++ < SERVERS.length) {
			text = queryClassification(domain);
			if (StringUtil.isNotEmpty(text)) {
				foundFlag = true;
				break;
			}

			rotateServer();
		}

		if (foundFlag) {
			// A reply of "CL" flags the caller's context for dynamic classification and returns no
			// category.
			if (text.equals("CL")) {
				logger.debug("KDf, Dynamic classification for {}", domain);
				context.dynamicClassification = true;
				return null;
			}

			if (text.startsWith("F")) {
				// The greedy regex removes everything from the leading "F" through the last "~".
				// For example, "Fxyz~12,34" leaves "12,34"; without a "~", nothing is removed.
				String rawCategories = text.replaceFirst("F.+~", "");
				rawCategories = classifyCodes(rawCategories);
				// If no code maps to a category, the result is an empty string and the lookup
				// returns null.
				if (StringUtil.isEmpty(rawCategories)) {
					return null;
				}

				resolved = true;
				return StringUtil.toBitSet(rawCategories);
			}
		}

		// Other replies, and failure on every server, also return null.
		return null;
	}

	private void checkLicense() {
		if (!license.isKomodiaLicensed()) {
			logger.error("KDcL, No Komodia license!");
			bypassFlag = true;
		} else {
			bypassFlag = false;
		}
	}

	public static boolean isKomodiaServer(String argHost) {
		for (String host : SERVERS) {
			// Exact, case-sensitive comparison against each host name.
			if (argHost.equals(host)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void run() {
		// Runs forever, rechecking the license on every pass.
		while (true) {
			checkLicense();
			StringUtil.sleep(1000 * 60);
		}
	}
}
