/*
 * isAttack is called once per query. Under the instance lock it resets all counts when the minute
 * number changes, maps the name to its parent with parentOf, and records the name in that parent's
 * set.
 */
package app.dic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.core.ServerConfig;
import nxd.util.Clock;

/**
 * Random-subdomain flood detection: per parent domain, the distinct names asked in the current
 * minute are counted; more than attack_domain_cnt of them marks the parent as under attack until
 * the minute ends.
 */
public class AttackDetector {
	private static AttackDetector instance = null;

	private ServerConfig settings = null;
	private Map<String, Set<String>> namesByParent = new HashMap<String, Set<String>>();
	private int minute = 0;

	private AttackDetector() {
		settings = ServerConfig.getInstance();
	}

	public static synchronized AttackDetector getInstance() {
		if (instance == null) {
			instance = new AttackDetector();
		}
		return instance;
	}

	/** The query type is not used. */
	public synchronized boolean isAttack(String domain, int type) {
		// Minute number from Clock.now() divided by 60. All parents restart from zero at each
		// change rather than over a sliding window.
		int now = Clock.now() / 60;
		if (now != minute) {
			minute = now;
			namesByParent.clear();
		}

		String parent = parentOf(domain);
		Set<String> names = namesByParent.get(parent);
		if (names == null) {
			names = new HashSet<String>();
			namesByParent.put(parent, names);
		}
		// A set stops growing at attackDomainCnt + 1 names, which bounds the memory per parent.
		// Example with 100: the 101st distinct name turns the result true, and every query under
		// that parent, repeats included, stays true until the minute ends.
		if (names.size() <= settings.attackDomainCnt) {
			names.add(domain);
		}
		return names.size() > settings.attackDomainCnt;
	}

	/** The last two labels, or three when the second level has two letters (a.co.uk). */
	static String parentOf(String domain) {
		String[] labels = domain.split("\\.");
		int n = labels.length;
		if (n <= 2) {
			return domain;
		}
		// Example: a.b.example.com keeps two labels, giving example.com. x.ab.example keeps all
		// three, because ab has two letters.
		int keep = labels[n - 2].length() <= 2 ? 3 : 2;
		StringBuilder sb = new StringBuilder();
		for (int i = n - keep; i < n; i++) {
			sb.append(i > n - keep ? "." : "").append(labels[i]);
		}
		return sb.toString();
	}
}
