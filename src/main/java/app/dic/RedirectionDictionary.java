/*
 * Maps requested domains to redirect targets, keeping IP targets and domain targets in separate
 * maps, each split into exact and wildcard entries. addRedirect picks the map by whether the
 * target is an IP and whether the source starts with "*.". Each lookup tries the exact map first,
 * then the wildcard map for the name itself, then each name produced by NetUtils.parentDomain.
 * getAllRedirectTargets lists only domain targets.
 */
package app.dic;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.ArrayUtils;

import nxd.util.NetUtils;
import nxd.util.StringUtil;

public class RedirectionDictionary {

	private static RedirectionDictionary instance = null;

	private Map<String, String> ipByDomain = null;
	private Map<String, String> domainByDomain = null;

	/**
	 * Wildcard entries are stored without the leading "*.", so "*.example.com" is keyed as
	 * "example.com" and also matches that name itself.
	 */
	private Map<String, String> wildcardIpMap = null;
	private Map<String, String> wildcardDomainMap = null;

	private RedirectionDictionary() {
		ipByDomain = new HashMap<String, String>();
		domainByDomain = new HashMap<String, String>();

		wildcardIpMap = new HashMap<String, String>();
		wildcardDomainMap = new HashMap<String, String>();
	}

	public static RedirectionDictionary getInstance() {
		if (instance == null) {
			instance = new RedirectionDictionary();
		}
		return instance;
	}

	// A leading "*." marks a wildcard entry that also matches subdomains.
	public void addRedirect(String from, String to) {
		if (from.startsWith("*.")) {
			from = from.substring(2);
			// NetUtils.isIp on the target decides the map; a repeated source replaces its earlier
			// target in that map.
			if (NetUtils.isIp(to)) {
				wildcardIpMap.put(from, to);
				return;
			}

			wildcardDomainMap.put(from, to);
			return;
		}

		if (NetUtils.isIp(to)) {
			ipByDomain.put(from, to);
			return;
		}

		domainByDomain.put(from, to);
	}

	public void clearRedirects() {
		ipByDomain.clear();
		domainByDomain.clear();

		wildcardIpMap.clear();
		wildcardDomainMap.clear();
	}

	public synchronized String getIpRedirect(String domain) {
		// An exact entry wins over any wildcard entry.
		String redirectTo = ipByDomain.get(domain);
		// An empty target counts as no redirect, and the lookup moves on.
		if (StringUtil.isNotEmpty(redirectTo)) {
			return redirectTo;
		}

		// The wildcard step is skipped entirely when there are no wildcard IP entries.
		if (wildcardIpMap.size() > 0) {
			redirectTo = wildcardIpMap.get(domain);
			if (StringUtil.isNotEmpty(redirectTo)) {
				return redirectTo;
			}

			String workingDomain = domain;
			// Keeps climbing while a dot remains; the first non-empty hit in the walk wins.
			while (workingDomain.indexOf('.') > -1) {
				workingDomain = NetUtils.parentDomain(workingDomain);
				redirectTo = wildcardIpMap.get(workingDomain);
				if (StringUtil.isNotEmpty(redirectTo)) {
					return redirectTo;
				}
			}
		}

		return null;
	}

	public synchronized String getDomainRedirect(String domain) {
		// Same order as getIpRedirect, applied to the domain-target maps.
		String redirectTo = domainByDomain.get(domain);
		if (StringUtil.isNotEmpty(redirectTo)) {
			return redirectTo;
		}

		if (wildcardDomainMap.size() > 0) {
			redirectTo = wildcardDomainMap.get(domain);
			if (StringUtil.isNotEmpty(redirectTo)) {
				return redirectTo;
			}

			String workingDomain = domain;
			while (workingDomain.indexOf('.') > -1) {
				workingDomain = NetUtils.parentDomain(workingDomain);
				redirectTo = wildcardDomainMap.get(workingDomain);
				if (StringUtil.isNotEmpty(redirectTo)) {
					return redirectTo;
				}
			}
		}

		return null;
	}

	public synchronized String[] getAllRedirectTargets() {
		String[] results = new String[0];
		// Exact targets come first, then wildcard targets; duplicates are kept and IP targets are
		// left out.
		results = ArrayUtils.addAll(domainByDomain.values().toArray(results), wildcardDomainMap.values().toArray(results));

		return results;
	}

	public synchronized void printRedirects() {
		System.out.println("[RedirectionDic]");

		for (Entry<String, String> entry : ipByDomain.entrySet()) {
			System.out.printf("domainIpMap, %s = %s\n", entry.getKey(), entry.getValue());
		}

		for (Entry<String, String> entry : domainByDomain.entrySet()) {
			System.out.printf("domainDomainMap, %s = %s\n", entry.getKey(), entry.getValue());
		}

		for (Entry<String, String> entry : wildcardIpMap.entrySet()) {
			System.out.printf("wDomainIpMap, %s = %s\n", entry.getKey(), entry.getValue());
		}

		for (Entry<String, String> entry : wildcardDomainMap.entrySet()) {
			System.out.printf("wDomainDomainMap, %s = %s\n", entry.getKey(), entry.getValue());
		}

		System.out.println("");
	}
}
