/*
 * Runs as a thread that wakes once a second, exits the JVM when the stop file exists, and
 * otherwise compares the current minute stamp with the last one it handled. A new minute refreshes
 * the policies. A changed hour prefix also clears the negative cache and the last errors. A
 * changed day prefix calls daily, which resets quotas, hit counts and request stats and, unless
 * the slave flag is set, prunes traffic rows and writes a config backup. The only state carried
 * between rounds is the last handled minute string.
 */
package app.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dic.PolicyDictionary;
import app.dic.QuotaDictionary;
import app.log.LogFacade;
import app.resolve.ResponseCache;
import app.thread.LastErrorCache;
import nxd.util.Clock;
import nxd.util.DbSession;
import nxd.util.FileUtil;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Housekeeping, checked every second: the stop file; each minute the policies' time rules; each
 * hour the negative cache and the last errors; each day the quotas, hit counts and counters and,
 * on non-slaves, log retention and the config DB backup.
 */
public class HandyMan extends Thread {

	private static final String backupPrefix = "config-";

	private Logger logger = null;
	private ServerConfig settings = null;

	public HandyMan(Main main) {
		setName("HandyMan");
		logger = LoggerFactory.getLogger(getClass());
		settings = ServerConfig.getInstance();
	}

	@Override
	public void run() {
		// Starting from the current minute means the first round only acts at the next minute
		// change, so daily work never runs at start-up.
		String last = Clock.formatNow("yyyyMMddHHmm");
		while (true) {
			StringUtil.sleep(1000);
			try {
				File sf = new File(AppConstants.stopFilePath);
				if (sf.exists()) {
					logger.info("HMr, Stop file found, stopping.");
					sf.delete();
					System.exit(0);
				}

				String now = Clock.formatNow("yyyyMMddHHmm");
				if (now.equals(last)) continue;
				PolicyDictionary.getInstance().refreshPolicies();
				// Characters 0 to 10 of yyyyMMddHHmm are the hour: going from ...1259 to ...1300
				// changes that prefix, while going from ...1300 to ...1301 does not.
				if (!now.startsWith(last.substring(0, 10))) {
					ResponseCache.getInstance().clearNegativeCache();
					LastErrorCache.getInstance().clear();
				}
				if (!now.startsWith(last.substring(0, 8))) daily();
				// Set only after every step succeeds. If one step throws, last keeps the old stamp
				// and the next second repeats the whole round, the policy refresh included.
				last = now;
			} catch (Exception e) {
				logger.error("HMr, {}", e.toString());
			}
		}
	}

	private void daily() {
		QuotaDictionary.getInstance().clearQuotas();
		ResponseCache.getInstance().resetHitCounts();
		RequestStats.getInstance().reset();
		if (settings.slaveFlag) return;
		cleanLogs();
		backup();
	}

	// Deletes log and netflow rows older than log_retention_days, then the unused lookup rows.
	void cleanLogs() {
		if (settings.logRetentionDays <= 0) return;
		// Both the cutoff and ctime are yyyyMMddHHmm strings, so the text comparison in the
		// deletes follows time order.
		String cutoff = Clock.formatOffset("yyyyMMddHHmm", -settings.logRetentionDays * 24 * 60 * 60);
		// Holding the LogFacade instance's monitor makes any code that synchronizes on that object
		// wait until the deletes finish.
		synchronized (LogFacade.getInstance()) {
			try (DbSession dbs = DatabaseManager.getInstance().getTrafficSession()) {
				dbs.execute("delete from log where ctime < ?", cutoff);
				dbs.execute("delete from netflow where ctime < ?", cutoff);
				// Runs after the row deletes, so lookup rows that remaining log rows still
				// reference are kept.
				dbs.execute("delete from log_clt_ip where clt_ip_id not in (select distinct(clt_ip_id) from log)");
				dbs.execute("delete from log_domain where domain_id not in (select distinct(domain_id) from log)");
			}
		}
		logger.info("HMcL, Log rows older than {} deleted.", cutoff);
	}

	// Backs up the config DB into backupDir once a day, keeping the newest auto_backup_days files.
	void backup() {
		if (settings.autoBackupDays <= 0) return;
		String path = AppConstants.backupDir + "/" + backupPrefix + Clock.formatNow("yyyyMMdd") + ".zip";
		try (DbSession dbs = DatabaseManager.getInstance().getConfigSession()) {
			// When the backup statement reports failure, no old file is pruned.
			if (!dbs.execute("backup to ?", path)) return;
		}
		logger.info("HMb, Config DB backed up to {}.", path);

		List<String> files = new ArrayList<String>();
		String[] all = FileUtil.listFiles(AppConstants.backupDir);
		if (all == null) return;
		for (String f : all) {
			String name = new File(f).getName();
			if (name.startsWith(backupPrefix) && name.endsWith(".zip")) files.add(f);
		}
		// Deletes entries in the order listFiles returns them: with 9 matching files and
		// autoBackupDays 7, indices 0 and 1 are deleted.
		for (int i = 0; i < files.size() - settings.autoBackupDays; i++) {
			new File(files.get(i)).delete();
		}
	}
}
