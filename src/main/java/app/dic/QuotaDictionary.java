/*
 * Tracks how often each user is counted per day, keyed by "yyyyMMdd,user", so each new date starts
 * fresh keys. At startup, rows older than today are deleted from user_quota and today's rows are
 * loaded. incrementCount counts a user at most once per clock minute; the master writes each new
 * count to the database, while a slave takes its count from ActivityTracker. isWithinQuota
 * compares the count with a policy limit, and on a slave refetches the count when the local value
 * is stale.
 */
package app.dic;

import java.util.HashMap;
import java.util.Map;

import app.core.ServerConfig;
import app.core.DatabaseManager;
import app.net.ActivityTracker;
import nxd.util.Clock;
import nxd.util.DbResultSet;
import nxd.util.DbSession;

import org.apache.log4j.Logger;

public class QuotaDictionary {

	private static QuotaDictionary instance = null;

	private Logger logger = null;
	private ServerConfig settings = null;
	private ActivityTracker counterService = null;

	/**
	 * Keys are "yyyyMMddHHmm,user" with null values, marking the minutes already counted; the map
	 * only grows until clearQuotas.
	 */
	private Map<String, String> ticketMap = null;
	/**
	 * Keys come from buildKey; entries for past dates stay until clearQuotas.
	 */
	private Map<String, QuotaCount> quotaCounts = null;

	private QuotaDictionary() {
		logger = Logger.getLogger(getClass());
		settings = ServerConfig.getInstance();
		counterService = ActivityTracker.getInstance();

		ticketMap = new HashMap<String, String>();
		quotaCounts = new HashMap<String, QuotaCount>();

		loadQuotas();
	}

	public static QuotaDictionary getInstance() {
		if (instance == null) {
			instance = new QuotaDictionary();
		}
		return instance;
	}

	private synchronized void loadQuotas() {
		logger.info("QDi, Reset user_quota.");
		DbSession session = DatabaseManager.getInstance().getMainSession();
		// Removes rows whose ctime sorts before today's yyyyMMdd string, so only today's counts
		// are loaded.
		session.execute("delete from user_quota where ctime < formatdatetime(now(), 'yyyyMMdd')");

		logger.info("QDi, Loading user_quota.");
		DbResultSet resultSet = session.query("select * from user_quota");
		while (resultSet.next()) {
			String userName = resultSet.getString("uname");
			int count = resultSet.getInt("cnt");

			// The key uses today's date, not the row's ctime.
			String keyword = buildKey(userName);
			quotaCounts.put(keyword, new QuotaCount(this, keyword, userName, count));
		}

		resultSet.close();
		session.close();
	}

	public synchronized void clearQuotas() {
		ticketMap.clear();
		quotaCounts.clear();
	}

	private String buildKey(String argUserName) {
		// The date prefix gives the same user a new key, and a count from zero, each day.
		return String.format("%s,%s", Clock.format("yyyyMMdd"), argUserName);
	}

	public synchronized void resetUser(String userName) {
		String keyword = buildKey(userName);
		// The in-memory count is reset only if an entry exists; today's database row is deleted
		// either way.
		QuotaCount quota = quotaCounts.get(keyword);
		if (quota != null) {
			quota.reset();
		}

		try (DbSession session = DatabaseManager.getInstance().getMainSession()) {
			session.executeUpdate("delete from user_quota where ctime = ? and uname = ?", new Object[] { Clock.format("yyyyMMdd"), userName });
		}
	}

	// Counts at most once per user and minute.
	public synchronized int incrementCount(String userName) {
		// For example, calls at 10:15:05 and 10:15:40 share the minute key ending "1015,user1".
		// The first call counts and returns the new total; the second returns 0 because that
		// minute is already recorded.
		String dateString = String.format("%s,%s", Clock.format("yyyyMMddHHmm"), userName);

		int quotaCount = 0;
		if (!ticketMap.containsKey(dateString)) {
			ticketMap.put(dateString, null);

			String keyword = buildKey(userName);
			QuotaCount quota = quotaCounts.get(keyword);
			if (quota == null) {
				// The first count of the day starts at 1.
				quota = new QuotaCount(this, keyword, userName, 1);
				quotaCounts.put(keyword, quota);
			} else {
				++quota.count;
			}

			// Only the master persists; the merge inserts or updates the row keyed by date and
			// user.
			if (!settings.slaveFlag) {
				try (DbSession session = DatabaseManager.getInstance().getMainSession()) {
					session.executeUpdate("merge into user_quota(ctime, uname, cnt) key(ctime, uname) values(?, ?, ?)", new Object[] { Clock.format("yyyyMMdd"), userName, quota.count });
					session.close();
				}
			}

			// A slave replaces its local count with the one ActivityTracker reports, without
			// touching the timestamp.
			if (settings.slaveFlag) {
				int liveCount = counterService.getQuotaCount(userName);
				if (liveCount != quota.count) {
					quota.count = liveCount;
				}
			}

			quotaCount = quota.count;
		}

		return quotaCount;
	}

	public synchronized int getCount(String userName) {
		String keyword = buildKey(userName);
		QuotaCount quota = quotaCounts.get(keyword);
		if (quota != null) {
			return quota.count;
		}

		return 0;
	}

	public synchronized boolean isWithinQuota(String userName, int policyQuota) {
		String keyword = buildKey(userName);
		QuotaCount quota = quotaCounts.get(keyword);

		if (settings.slaveFlag) {
			// Refetch when the local count is missing or older than 60 seconds.
			if (quota == null || Clock.now() - quota.timestamp >= 60) {
				// Storing the fetched value refreshes the timestamp, so checks in the next 60
				// seconds use the local count.
				int count = counterService.fetchQuotaCount(userName);
				if (quota == null) {
					quotaCounts.put(keyword, new QuotaCount(this, keyword, userName, count));
				} else {
					quota.setCount(count);
				}

				// The comparison is strict: a count of 10 against a quota of 10 is already over.
				return count < policyQuota;
			}

			return quota.count < policyQuota;
		}

		// On the master, a user with no entry counts as 0.
		return getCount(userName) < policyQuota;
	}

	public synchronized void printQuotas() {
		System.out.println("[QuotaDic, ticketMap]");
		for (String ticketString : ticketMap.keySet()) {
			System.out.printf("%s\n", ticketString);
		}
		System.out.println("");

		System.out.println("[QuotaDic, cntMap]");
		for (String keyword : quotaCounts.keySet()) {
			QuotaCount quotaCount = quotaCounts.get(keyword);
			if (quotaCount == null) {
				continue;
			}

			System.out.printf("%s = %s\n", keyword, quotaCount.toString());
		}
		System.out.println("");
	}
}
