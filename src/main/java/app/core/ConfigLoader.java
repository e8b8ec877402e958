/*
 * Loads settings and in-memory dictionaries from the config DB. Every loader goes through step,
 * which catches and logs a failure so that one broken table does not stop the rest. The
 * constructor runs each loader once. run then polls ChangeTracker every three seconds and reloads
 * only the tables reported as changed. Once per clock minute it recomputes the free-time flag and
 * purges expired sessions.
 */
package app.core;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import alert.AlertConfig;
import app.classify.DomainClassifier;
import app.dic.AccessList;
import app.dic.CategoryIndex;
import app.dic.DicCache;
import app.dic.DicLoader;
import app.dic.DomainRules;
import app.dic.PolicyDictionary;
import app.dic.RedirectionDictionary;
import app.dic.UserDirectory;
import app.model.Policy;
import app.resolve.AdDomainResolver;
import app.resolve.CacheConfig;
import app.resolve.LocalResolverMap;
import app.resolve.ResponseCache;
import app.resolve.ZoneLookup;
import app.resolve.ZoneTransfer;
import nxd.model.GlobalList;
import nxd.tracker.ChangeTracker;
import nxd.util.Clock;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills the settings and dictionaries from the config DB: a full load in the constructor (before
 * the request handlers start), then every few seconds a reload of what ChangeTracker reports
 * changed, and once a minute the free-time flag and session expiry (HandyMan refreshes the
 * policy block times).
 */
public class ConfigLoader extends Thread {
	/**
	 * Three seconds between change checks, so a table edit reaches memory after at most about this
	 * delay plus the load time.
	 */
	private static final int pollMs = 3000;

	private Logger logger = null;
	private Main main = null;
	private ServerConfig settings = null;
	/**
	 * Volatile and replaced as a whole list, never edited in place. stime and etime are four-digit
	 * "HHmm" text.
	 */
	private volatile List<String[]> freeTimes = new ArrayList<String[]>(); // {stime, etime, wday}

	public ConfigLoader(Main main) {
		setName("ConfigLoader");
		logger = LoggerFactory.getLogger(getClass());
		this.main = main;
		settings = ServerConfig.getInstance();

		step("config", this::loadConfig);
		step("admin", this::loadAdmin);
		step("dns_setup", CacheConfig::getInstance); // its constructor reads dns_setup
		step("policy", this::loadPolicies);
		step("user", this::loadUsers);
		step("domain_rule", () -> DomainRules.getInstance().reload());
		step("category", this::loadCategories);
		step("redirection", this::loadRedirections);
		step("allowed_ip", () -> AccessList.getInstance().reload());
		step("global_list", () -> GlobalList.getInstance().reload());
		step("alert", () -> AlertConfig.getInstance().load());
		// The free_time rows must be loaded before updateFreeTime reads them, hence these two
		// steps in this order.
		step("free_time", this::loadFreeTime);
		step("free_time", this::updateFreeTime);
		logger.info("CLi, Config loaded.");
	}

	/** Runs one load; an error is logged and the rest goes on. */
	private void step(String what, Runnable load) {
		// Catches Exception but not Error, so errors such as running out of memory still
		// propagate.
		try {
			load.run();
		} catch (Exception e) {
			logger.error("CLs, Loading {} failed, {}", what, e.toString());
		}
	}

	private void loadConfig() {
		try (DbSession session = DatabaseManager.getInstance().getConfigSession();
				DbResultSet rs = session.queryOne("select * from config limit 1")) {
			// When the table has no row, the settings keep their current values.
			if (rs == null) {
				return;
			}
			settings.blockRediIp = rs.getString("block_redi_ip");
			settings.ipv6BlockRediIp = rs.getString("ipv6_block_redi_ip");
			settings.loginDomain = rs.getString("login_domain");
			settings.logoutDomain = rs.getString("logout_domain");
			settings.enableLogin = rs.getBoolean("enable_login");
			settings.disableLoginRedirection = rs.getBoolean("disable_login_redirection");
			settings.logRetentionDays = rs.getInt("log_retention_days");
			settings.loginSessionTtl = rs.getInt("login_session_ttl");
			settings.syslogHost = rs.getString("syslog_host");
			int port = rs.getInt("syslog_port");
			// A zero or negative port falls back to 514, the standard syslog port.
			settings.syslogPort = port > 0 ? port : 514;
			settings.exportBlockedOnly = rs.getBoolean("export_blocked_only");
			settings.fromEachNode = rs.getBoolean("from_each_node");
			settings.remoteLogging = rs.getBoolean("remote_logging");
			settings.useNetflow = rs.getBoolean("use_netflow");
			settings.netflowIp = rs.getString("netflow_ip");
			settings.netflowPort = rs.getInt("netflow_port");
			settings.autoBackupDays = rs.getInt("auto_backup_days");
			settings.adminDomain = rs.getString("admin_domain");
			settings.useVxlogon = rs.getBoolean("use_vxlogon");
			settings.vxlogonDomain = rs.getString("vxlogon_domain");
			settings.vxlogoffDomain = rs.getString("vxlogoff_domain");
		}
	}

	private void loadAdmin() {
		try (DbSession session = DatabaseManager.getInstance().getConfigSession();
				DbResultSet rs = session.queryOne("select admin_pw, client_pw from admin limit 1")) {
			if (rs == null) {
				return;
			}
			settings.adminPw = rs.getString("admin_pw");
			settings.clientPw = rs.getString("client_pw");
		}
	}

	private void loadPolicies() {
		// Rows are read into a local list first, so the DB session is closed before the dictionary
		// lock is taken.
		List<Policy> list = new ArrayList<Policy>();
		try (DbSession session = DatabaseManager.getInstance().getConfigSession();
				DbResultSet rs = session.query("select * from policy")) {
			while (rs.next()) {
				Policy p = new Policy();
				p.id = rs.getInt("id");
				p.name = rs.getString("name");
				p.filteringEnabled = rs.getBoolean("enable_filter");
				p.blockAll = rs.getBoolean("block_all");
				// Block times are trimmed "HHmm" text.
				p.blockStime = rs.getString("block_stime").trim();
				p.blockEtime = rs.getString("block_etime").trim();
				p.unclassifiedBlock = rs.getBoolean("block_unclassified");
				p.adRemove = rs.getBoolean("ad_remove");
				p.maxDomainLength = rs.getInt("max_domain_length");
				p.aRecordOnly = rs.getBoolean("a_record_only");
				p.covertChannel = rs.getBoolean("block_covert_channel");
				p.mailerWorm = rs.getBoolean("block_mailer_worm");
				p.blockedCategories = StringUtil.toBitSet(rs.getString("block_category"));
				p.quotaCategories = StringUtil.toBitSet(rs.getString("quota_category"));
				p.internetQuota = rs.getBoolean("internet_quota");
				p.quotaLimit = rs.getInt("quota_limit");
				p.bandwidthLimit = rs.getInt("bandwidth_limit");
				p.logOnly = rs.getBoolean("log_only");
				p.safeSearch = rs.getBoolean("safe_search");
				p.youtubeMode = rs.getInt("youtube_mode");
				// A youtube_mode of 0, the column default, sets youtubeExempt.
				p.youtubeExempt = p.youtubeMode == 0;
				list.add(p);
			}
		}

		PolicyDictionary pd = PolicyDictionary.getInstance();
		// The dictionary is cleared and refilled under its own lock, so a reader that also
		// synchronizes on it never sees an empty or half-filled set.
		synchronized (pd) {
			pd.clearPolicies();
			for (Policy p : list) {
				pd.addPolicy(p);
			}
		}
		// refreshPolicies runs outside the lock, after the new set is complete.
		pd.refreshPolicies();
	}

	private void loadUsers() {
		UserDirectory.getInstance().reload();
		DicLoader.getInstance().reload();
	}

	private void loadCategories() {
		CategoryIndex.getInstance().reload();
		DicCache.getInstance().shrink();
	}

	private void loadRedirections() {
		List<String[]> list = new ArrayList<String[]>();
		try (DbSession session = DatabaseManager.getInstance().getConfigSession();
				DbResultSet rs = session.query("select domain, target from redirection")) {
			while (rs.next()) {
				// Source domains are lower-cased; targets keep their case.
				list.add(new String[] { rs.getString("domain").trim().toLowerCase(), rs.getString("target").trim() });
			}
		}

		RedirectionDictionary rd = RedirectionDictionary.getInstance();
		synchronized (rd) {
			rd.clearRedirects();
			for (String[] r : list) {
				rd.addRedirect(r[0], r[1]);
			}
		}
	}

	private void loadFreeTime() {
		List<String[]> list = new ArrayList<String[]>();
		try (DbSession session = DatabaseManager.getInstance().getConfigSession();
				DbResultSet rs = session.query("select stime, etime, wday from free_time")) {
			while (rs.next()) {
				list.add(new String[] { rs.getString("stime").trim(), rs.getString("etime").trim(), rs.getString("wday") });
			}
		}
		// The list is swapped in with one assignment, so updateFreeTime sees either the old list
		// or the new one, never a partial list.
		freeTimes = list;
	}

	/** Free time = now is in [stime, etime) of a row whose wday list (1 = Monday) has today. */
	private void updateFreeTime() {
		String hhmm = Clock.formatNow("HHmm");
		String wday = "," + LocalDate.now().getDayOfWeek().getValue() + ",";
		boolean flag = false;
		for (String[] ft : freeTimes) {
			// With wday "1,3,5" on a Wednesday, ",1,3,5," contains ",3,". At 1230, a row from 1200
			// to 1300 matches, because both sides are four-digit text and compare like numbers. A
			// row whose etime is not after its stime, such as 2200 to 0600, never matches.
			if (("," + ft[2].replaceAll("\\s", "") + ",").contains(wday) && hhmm.compareTo(ft[0]) >= 0 && hhmm.compareTo(ft[1]) < 0) {
				flag = true;
			}
		}
		// Written once after the loop, so readers never see a half-computed value.
		settings.freeTimeFlag = flag;
	}

	/**
	 * Rebuilds every resolver part that reads dns_setup, then restarts the resolvers so they pick
	 * up the new values.
	 */
	private void reloadDnsSetup() {
		CacheConfig.getInstance().reload();
		LocalResolverMap.getInstance().reload();
		ZoneLookup.getInstance().reload();
		AdDomainResolver.getInstance().init();
		main.restartResolvers();
	}

	private void everyMinute() {
		step("free_time", this::updateFreeTime);
		step("sessions", () -> DicLoader.getInstance().purgeExpired());
	}

	private static boolean changed(String table) {
		return ChangeTracker.getInstance().isChanged(table);
	}

	@Override
	public void run() {
		// Empty, so the first pass of the loop always runs everyMinute.
		String lastMinute = "";
		while (true) {
			StringUtil.sleep(pollMs);

			if (changed("config")) step("config", this::loadConfig);
			if (changed("admin")) step("admin", this::loadAdmin);
			if (changed("dns_setup")) step("dns_setup", this::reloadDnsSetup);
			if (changed("zone_transfer")) step("zone_transfer", () -> ZoneTransfer.getInstance().reload());
			if (changed("policy")) step("policy", this::loadPolicies);
			// The non-short-circuit | makes isChanged run for every listed table, even when an
			// earlier one already reported a change.
			if (changed("user") | changed("grp") | changed("grp_user")) step("user", this::loadUsers);
			if (changed("domain_rule") | changed("common_bypass")) step("domain_rule", () -> DomainRules.getInstance().reload());
			if (changed("category_custom") | changed("category_domain")) step("category", this::loadCategories);
			if (changed("redirection")) {
				step("redirection", this::loadRedirections);
				// The CNAME cache is prefilled only after the new redirections are in place.
				step("redirection", () -> ResponseCache.getInstance().prefillCnameCache());
			}
			if (changed("allowed_ip")) step("allowed_ip", () -> AccessList.getInstance().reload());
			if (changed("global_list")) step("global_list", () -> GlobalList.getInstance().reload());
			if (changed("alert")) step("alert", () -> AlertConfig.getInstance().load());
			if (changed("free_time")) {
				step("free_time", this::loadFreeTime);
				step("free_time", this::updateFreeTime);
			}
			// Changes to the classifier tables are checked only when blacklistType is 5; otherwise
			// changed is not called for them.
			if (settings.blacklistType == 5) {
				if (changed("classifier_setup")) step("classifier_setup", () -> DomainClassifier.getInstance().loadSetup());
				if (changed("classifier_ruleset")) step("classifier_ruleset", () -> DomainClassifier.getInstance().loadRuleset());
			}

			// Comparing minute stamps, instead of counting loop passes, runs everyMinute once per
			// clock minute whatever the poll time.
			String minute = Clock.formatNow("yyyyMMddHHmm");
			if (!minute.equals(lastMinute)) {
				lastMinute = minute;
				everyMinute();
			}
		}
	}
}
