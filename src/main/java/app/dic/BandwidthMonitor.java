/*
 * Keeps a running byte count per user name for the current calendar day and reports whether that
 * count has reached the user's policy limit. Both public calls run checkDay first, which empties
 * every count when the formatted date differs from the stored one, so totals restart at the first
 * call of a new day.
 */
package app.dic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.ServerConfig;
import app.model.Policy;
import app.model.User;
import nxd.util.Clock;

/**
 * Per-user traffic of the current day (fed by the netflow accountant), compared with the
 * bandwidth limit of the user's current policy (MB per day).
 */
public class BandwidthMonitor {
	private static BandwidthMonitor instance = null;

	private Map<String, Long> bytesByUser = new ConcurrentHashMap<String, Long>();
	private String day = "";

	private BandwidthMonitor() {
	}

	public static synchronized BandwidthMonitor getInstance() {
		if (instance == null) {
			instance = new BandwidthMonitor();
		}
		return instance;
	}

	private synchronized void checkDay() {
		String today = Clock.formatNow("yyyyMMdd");
		if (!today.equals(day)) {
			day = today;
			bytesByUser.clear();
		}
	}

	public void addTraffic(String uname, long bytes) {
		checkDay();
		bytesByUser.merge(uname, bytes, Long::sum);
	}

	public boolean isExceeded(String uname) {
		checkDay();
		User user = DicLoader.getInstance().findUser(null, uname);
		if (user == null) {
			return false;
		}
		// Only the first id in the array the user gives for the server's current free-time flag is
		// checked.
		int policyId = user.getPolicyIds(ServerConfig.getInstance().freeTimeFlag)[0];
		Policy policy = PolicyDictionary.getInstance().getPolicy(policyId);
		if (policy == null || policy.bandwidthLimit <= 0) {
			return false;
		}
		Long used = bytesByUser.get(uname);
		// The limit is in megabytes: a limit of 100 gives 100 * 1048576 = 104857600 bytes, and the
		// long literals keep the product out of int range.
		return used != null && used >= policy.bandwidthLimit * 1024L * 1024L;
	}
}
