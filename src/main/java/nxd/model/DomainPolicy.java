package nxd.model;

import java.util.HashSet;
import java.util.Set;

/**
 * What the admin's domain rules, the common-bypass list and the system-block list say about one
 * domain (built by DomainRules.lookupPolicy). A rule that names no policy applies to all.
 */
public class DomainPolicy {
	public boolean adminBlock = false;
	public boolean bypassFilter = false;
	public boolean bypassLog = false;
	public boolean bypassAuth = false;
	public boolean systemBlock = false;
	public boolean whitelisted = false; // the rule's drop_query flag
	private Set<Integer> policyIds = new HashSet<Integer>();

	public void addPolicy(int policyId) {
		policyIds.add(policyId);
	}

	public boolean isGlobal() {
		return policyIds.isEmpty();
	}

	public boolean hasPolicy(int policyId) {
		return policyIds.contains(policyId);
	}

	public boolean isTotalBypass() {
		return isGlobal() && bypassAuth && bypassFilter && bypassLog;
	}

	public boolean isBypassed() {
		return bypassAuth || bypassFilter || bypassLog;
	}

	/** A copy with the same flags and policy scope. */
	public DomainPolicy copy() {
		DomainPolicy p = new DomainPolicy();
		p.adminBlock = adminBlock;
		p.bypassFilter = bypassFilter;
		p.bypassLog = bypassLog;
		p.bypassAuth = bypassAuth;
		p.systemBlock = systemBlock;
		p.whitelisted = whitelisted;
		p.policyIds = policyIds;
		return p;
	}
}
