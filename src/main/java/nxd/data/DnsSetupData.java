/*
 * Holds resolver settings for upstream servers, caches, local DNS forwarding, dynamic DNS and the
 * https DNS options. sanitize clamps timeouts and cache values, cleans the local server and domain
 * lists, and keeps the first dotted dynamic domain. It also turns useLocalDns and enableDynamicDns
 * off when their inputs end up empty. The upstreamDns fields, cltCacheTtl and the three cache size
 * fields stay unchecked.
 */
package nxd.data;

import nxd.util.StringUtil;
import nxd.util.NetUtils;

public class DnsSetupData extends FirstData {
	public String	upstreamDns1				= "";
	public String	upstreamDns2				= "";
	public String	upstreamDns3				= "";
	public int		upstreamTimeout				= 0;
	public boolean	upstreamLoadBalance			= true;
	public int		cltCacheTtl					= 0;
	public int		respCacheSize				= 0;
	public boolean	usePersistentCache			= false;
	public boolean	useNegativeCache			= false;
	public boolean	minimalResponses			= false;
	public String	localDns					= "";
	public String	localDomain					= "";
	public int		localTimeout				= 0;
	public boolean	localLoadBalance			= true;
	public boolean	useLocalDns					= false;
	public String	dynamicDnsDomain			= "";
	public int		dynamicDnsTtl				= 0;
	public boolean	enableDynamicDns			= false;
	public boolean	dropHostnameWithoutDomain	= false;
	public boolean	dropPtrForPrivateIp			= false;
	public boolean	allowPtrForServerIp			= false;
	public int		inMemoryCacheSize			= 0;
	public int		persistentCacheSize			= 0;
	public int		negativeCacheSize			= 0;
	public int		minCacheTtl					= 0;
	public int		blockCacheTtl				= 60;
	public int		httpsDnsType				= 1;
	public int		httpsDnsTimeout				= 6;
	public boolean	failsafeWithUdp53			= false;
	public boolean	useHttpsDns					= false;

	@Override
	public void sanitize() {
		upstreamTimeout = StringUtil.clamp(upstreamTimeout, 1, 20);
		// The default respCacheSize of 0 is raised to 100000.
		respCacheSize = StringUtil.clamp(respCacheSize, 100000, 10000000);
		minCacheTtl = StringUtil.clamp(minCacheTtl, 0, 3600);
		blockCacheTtl = StringUtil.clamp(blockCacheTtl, 0, 3600);

		localDns = StringUtil.truncate(localDns, 256).toLowerCase();
		localDns = localDns.replaceAll("\\s+", "");

		String[] ipA = StringUtil.trimAll(localDns.split(","));
		localDns = "";
		// loop counts only valid IPs, so at most three servers are kept.
		int loop = 0;
		for (String ip : ipA) {
			if (NetUtils.isValidIp(ip)) {
				if (loop > 0) {
					localDns += ",";
				}
				localDns += ip;
				loop++;
				if (loop >= 3) {
					break;
				}
			}
		}

		localDomain = StringUtil.truncate(localDomain, 256).toLowerCase();
		localDomain = localDomain.replaceAll("\\s+", "");

		String[] domainA = StringUtil.trimAll(localDomain.split(","));
		localDomain = "";
		// Allows up to eight non-empty domains. Empty entries from ",," and a bare "*." are
		// skipped, while "*.corp.lan" is kept as "corp.lan".
		loop = 0;
		for (String domain : domainA) {
			domain = domain.trim().replaceFirst("^\\.|^\\*\\.", ""); // remove a leading dot or wildcard prefix.
			if (!StringUtil.isEmpty(domain)) {
				if (loop > 0) {
					localDomain += ",";
				}
				localDomain += domain;
				loop++;
				if (loop >= 8) {
					break;
				}
			}
		}

		localTimeout = StringUtil.clamp(localTimeout, 1, 20);

		// Local forwarding cannot stay enabled without both a server and a domain.
		if (StringUtil.isEmpty(localDns) || StringUtil.isEmpty(localDomain)) {
			this.useLocalDns = false;
		}

		this.dynamicDnsDomain = StringUtil.truncate(this.dynamicDnsDomain, 256).toLowerCase();
		this.dynamicDnsDomain = this.dynamicDnsDomain.replaceAll(",", " ").trim(); // treat commas as separators.
		this.dynamicDnsDomain = this.dynamicDnsDomain.replaceAll("\\s+.*$", ""); // keep only the first entry.
		this.dynamicDnsDomain = this.dynamicDnsDomain.replaceAll("\\.+$", ""); // remove trailing dots.
		this.dynamicDnsDomain = this.dynamicDnsDomain.trim();

		// A single label with no dot is cleared. For example, "Dyn.Corp.Lan., other" ends as
		// "dyn.corp.lan", but "home" ends empty.
		if (this.dynamicDnsDomain.indexOf('.') == -1) {
			this.dynamicDnsDomain = "";
		}
		if (StringUtil.isEmpty(this.dynamicDnsDomain)) {
			this.enableDynamicDns = false;
		}
		// The TTL is kept within 60 to 86400, which is 60 * 1440.
		this.dynamicDnsTtl = StringUtil.clamp(this.dynamicDnsTtl, 60, 60 * 1440);

		// Only types 1 and 2 are allowed, and the https timeout is kept within 1 to 20.
		this.httpsDnsType = StringUtil.clamp(this.httpsDnsType, 1, 2);
		this.httpsDnsTimeout = StringUtil.clamp(this.httpsDnsTimeout, 1, 20);
	}
}
