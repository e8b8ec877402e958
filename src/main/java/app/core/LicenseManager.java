/*
 * Keeps the last licence server answer in a volatile field and derives every status check from it,
 * so a null answer or any status other than the four known ones reads as unregistered. Free-mode
 * admission uses two sets, one of user names and one of client IPs. Each set fills up to
 * FREE_USER_LIMIT entries and is never emptied while the program runs. recordOverflow and
 * isUserLimitExceeded form a two-hour window over the latest overflow time. getStatusLine reports
 * all of this together with the serial cached by the last getSerial call.
 */
package app.core;

import java.util.HashSet;
import java.util.Set;

import nxd.util.Clock;
import nxd.util.DbSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Licence state of this install. It is held in memory and set only from the licence server's
 * answers (LicenseChecker hands them over through applyServerAnswer); a stored serial is only
 * shown. Without a licensed answer the install runs unregistered: it filters for at most
 * FREE_USER_LIMIT distinct users and FREE_USER_LIMIT distinct client IPs (counted since start),
 * and later ones are limited.
 */
public class LicenseManager {
	public static final int FREE_USER_LIMIT = 20;
	/**
	 * Seconds, so 7200, compared against differences of Clock.now().
	 */
	private static final int overflowWindowSec = 120 * 60;

	private static LicenseManager instance = null;

	private Logger logger = null;
	/**
	 * Each check reads this once into a local, so status and the other fields it uses come from
	 * the same answer even if a new one arrives meanwhile.
	 */
	private volatile Answer answer = null;
	/**
	 * Updated by each getSerial call and read only by getStatusLine.
	 */
	private volatile String serial = "";
	private final Set<String> users = new HashSet<String>();
	private final Set<String> ips = new HashSet<String>();
	private volatile int lastOverflow = 0;
	private volatile int overflowCount = 0;

	/** One answer of the licence server: status OK, EXPIRED, TERMINATED, BLOCKED or a refusal. */
	public static class Answer {
		public final String status;
		public final String expDate; // yyyyMMdd
		public final int userLimit;

		public Answer(String status, String expDate, int userLimit) {
			// Null fields become "", so the equals checks in the status methods need no null test.
			this.status = status == null ? "" : status;
			this.expDate = expDate == null ? "" : expDate;
			this.userLimit = userLimit;
		}
	}

	private LicenseManager() {
		logger = LoggerFactory.getLogger(getClass());
	}

	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	/** Takes the licence server's answer; the only way the state changes. */
	public void applyServerAnswer(Answer serverAnswer) {
		answer = serverAnswer;
		logger.debug("LMa, Licence server answer, status = {}.", serverAnswer == null ? "" : serverAnswer.status);
	}

	private String status() {
		Answer a = answer;
		return a == null ? "" : a.status;
	}

	/** The serial stored by the admin (table license), "" if none. */
	public String getSerial() {
		try (DbSession session = DatabaseManager.getInstance().getConfigSession()) {
			// The value read here also replaces the cached field shown in the status line.
			serial = session.queryString("select serial from license limit 1");
		}
		return serial;
	}

	public boolean isLicensed() {
		return status().equals("OK");
	}

	public boolean isUnregistered() {
		String s = status();
		return !(s.equals("OK") || s.equals("EXPIRED") || s.equals("TERMINATED") || s.equals("BLOCKED"));
	}

	public boolean isExpired() {
		return status().equals("EXPIRED");
	}

	public boolean isTerminated() {
		return status().equals("TERMINATED");
	}

	public boolean isBlocked() {
		return status().equals("BLOCKED");
	}

	public String getBlockStatus() {
		return isBlocked() ? status() : "";
	}

	/** A licensed install with more distinct users than its licence allows. */
	public boolean isOverLimit() {
		Answer a = answer;
		// Example: a licence limit of 50 and 51 distinct users counted by RequestStats gives true;
		// a limit of 0 or less never does.
		return a != null && a.status.equals("OK") && a.userLimit > 0 && RequestStats.getInstance().getUserCnt() > a.userLimit;
	}

	public boolean isRequestLimitReached() {
		return false;
	}

	public boolean isGlobListDisabled() {
		return !isLicensed();
	}

	public boolean isJahaslistLicensed() {
		return isLicensed();
	}

	public boolean isKomodiaLicensed() {
		return isLicensed();
	}

	public String getExpDate() {
		Answer a = answer;
		// isUnregistered reads the answer field again, and "" is returned whenever the state is
		// unregistered.
		return (a == null || isUnregistered()) ? "" : a.expDate;
	}

	/** True when the name is not admitted yet and the free user limit is reached. */
	public boolean isUserLimited(String uname) {
		return isLimited(users, uname);
	}

	/** True when the IP is not admitted yet and the free IP limit is reached. */
	public boolean isIpLimited(String ip) {
		return isLimited(ips, ip);
	}

	private static boolean isLimited(Set<String> admitted, String key) {
		// Locking the set keeps the membership check, size test and add together, so two threads
		// cannot both take the last free slot.
		synchronized (admitted) {
			if (admitted.contains(key)) {
				return false;
			}
			// Example with limit 20: the first 20 distinct keys are added and get false. The 21st
			// new key gets true and is not added, while any of the first 20 keeps getting false.
			if (admitted.size() >= FREE_USER_LIMIT) {
				return true;
			}
			admitted.add(key);
			return false;
		}
	}

	public void recordOverflow() {
		lastOverflow = Clock.now();
		overflowCount++;
	}

	/** True when an overflow happened in the last 120 minutes. */
	public boolean isUserLimitExceeded() {
		int last = lastOverflow;
		// A lastOverflow of 0 means no overflow yet; otherwise this is true for 7200 seconds after
		// the latest recordOverflow.
		return last > 0 && Clock.now() - last < overflowWindowSec;
	}

	public String getStatusLine() {
		int userCnt, ipCnt;
		// Each set is locked on its own, so the two counts may come from slightly different
		// moments.
		synchronized (users) {
			userCnt = users.size();
		}
		synchronized (ips) {
			ipCnt = ips.size();
		}
		return String.format("License status = %s, serial = %s, users = %d/%d, IPs = %d/%d, overflows = %d",
				isUnregistered() ? "unregistered" : status(), serial, userCnt, FREE_USER_LIMIT, ipCnt, FREE_USER_LIMIT, overflowCount);
	}
}
