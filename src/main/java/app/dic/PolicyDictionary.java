/*
 * Holds policies by id in one shared map and looks them up with a fallback to policy 1.
 * refreshPolicies passes the current time, formatted as "HHmm", to each policy's updateTime.
 */
package app.dic;

import java.util.HashMap;
import java.util.Map;

import app.model.Policy;
import nxd.util.Clock;

public class PolicyDictionary {
	private static PolicyDictionary instance = null;
	private Map<Integer, Policy> policies = null;

	private PolicyDictionary() {
		policies = new HashMap<Integer, Policy>();
	}

	public static PolicyDictionary getInstance() {
		if (instance == null) {
			instance = new PolicyDictionary();
		}
		return instance;
	}

	public void addPolicy(Policy policy) {
		// Keyed by policy.id; a later policy with the same id replaces the earlier one.
		policies.put(policy.id, policy);
	}

	public void clearPolicies() {
		policies.clear();
	}

	// Falls back to policy 1 when the number is unknown.
	public synchronized Policy getPolicy(int policyNum) {
		// Returns null when neither the requested number nor policy 1 is present.
		Policy policy = policies.get(policyNum);

		if (policy == null) {
			policy = policies.get(1);
		}

		return policy;
	}

	public synchronized void refreshPolicies() {
		// Every policy gets the same time string in one pass.
		String timeString = Clock.format("HHmm");
		for (Policy policy : policies.values()) {
			policy.updateTime(timeString);
		}
	}

	public synchronized void printPolicies() {
		System.out.println("[PolicyDic]");
		for (Policy policy : policies.values()) {
			System.out.println(policy);
		}
		System.out.println("");
	}
}
