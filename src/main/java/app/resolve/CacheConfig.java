/*
 * Holds the settings of the single dns_setup row in volatile public fields that the resolver
 * classes read without locks. The constructor loads them once, and reload re-reads the row and
 * overwrites the fields one by one. During reload, the upstream server list gets a fallback when
 * no column holds a valid IP, and publicDns is derived from the final upstream set. If the row is
 * missing or the read fails, every field keeps its current value.
 */
package app.resolve;

import java.util.ArrayList;
import java.util.List;

import app.core.AppConstants;
import app.core.DatabaseManager;
import app.core.ServerConfig;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.NetUtils;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DNS settings of the single dns_setup row, read straight from the config DB (not through
 * DnsSetupDao, whose cache-size lookup would reach ResponseCache while it is being built). Readers
 * take the public fields directly.
 */
public class CacheConfig {

	private static CacheConfig instance = null;

	private Logger logger = null;

	/**
	 * Holds this default until a row is read; reload keeps it within 100000..10000000.
	 */
	public volatile int maxCacheSize = 100000;
	public volatile boolean negativeCacheEnabled = false;
	public volatile boolean persistentEnabled = false;
	public volatile boolean ignoreSections = false;
	public volatile boolean stripAuthority = false;
	public volatile int minTtlSeconds = 0;
	/**
	 * Taken from block_cache_ttl, within 0..3600 seconds.
	 */
	public volatile int answerTtl = 60;
	public volatile int timeout = 3;
	public volatile boolean loadBalance = true;
	public volatile boolean dropPrivatePtr = false;
	// dns_setup.allow_ptr_for_server_ip negated
	public volatile boolean dropSelfPtr = true;
	public volatile boolean dropHostnameNoDomain = false;
	// No column names it: requests go through sendAsync.
	public volatile boolean threaded = false;

	// Local DNS domains (LocalResolverMap) and the dynamic DNS zone (ZoneLookup).
	public volatile boolean useLocalDns = false;
	public volatile String localDns = "";
	public volatile String localDomain = "";
	public volatile int localTimeout = 3;
	public volatile boolean localLoadBalance = true;
	public volatile boolean enableDynamicDns = false;
	public volatile String dynamicDnsDomain = "";
	public volatile int dynamicDnsTtl = 60;

	/**
	 * Replaced whole by reload and never empty after a successful one, because a fallback server
	 * is added.
	 */
	private volatile List<String> defaultServers = new ArrayList<String>();
	private volatile boolean publicDns = false;

	private CacheConfig() {
		logger = LoggerFactory.getLogger(getClass());
		reload();
	}

	public static synchronized CacheConfig getInstance() {
		if (instance == null) {
			instance = new CacheConfig();
		}
		return instance;
	}

	/**
	 * Re-reads dns_setup. LocalResolverMap and ZoneLookup take the new values on their own reload;
	 * a new maxCacheSize takes effect only after a restart (ResponseCache copies it once).
	 */
	public void reload() {
		try (DbSession dbs = DatabaseManager.getInstance().getConfigSession();
				DbResultSet rs = dbs.queryOne("select * from dns_setup")) {
			if (rs == null) {
				logger.error("CClo, No dns_setup row!");
				return;
			}
			List<String> servers = new ArrayList<String>();
			// Only valid IPs count, so a blank or mistyped column is skipped.
			for (String col : new String[] { "upstream_dns1", "upstream_dns2", "upstream_dns3" }) {
				String ip = rs.getString(col).trim();
				if (NetUtils.isValidIp(ip)) servers.add(ip);
			}
			// With no valid upstream, AppConstants.googleDnsIp is used alone.
			if (servers.isEmpty()) servers.add(AppConstants.googleDnsIp);
			defaultServers = servers;

			timeout = StringUtil.clamp(rs.getInt("upstream_timeout"), 1, 20);
			loadBalance = rs.getBoolean("upstream_load_balance");
			// Example: 5000 becomes 100000.
			maxCacheSize = StringUtil.clamp(rs.getInt("resp_cache_size"), 100000, 10000000);
			persistentEnabled = rs.getBoolean("use_persistent_cache");
			negativeCacheEnabled = rs.getBoolean("use_negative_cache");
			stripAuthority = rs.getBoolean("minimal_responses");
			// Both flags come from minimal_responses.
			ignoreSections = stripAuthority;
			minTtlSeconds = StringUtil.clamp(rs.getInt("min_cache_ttl"), 0, 3600);
			answerTtl = StringUtil.clamp(rs.getInt("block_cache_ttl"), 0, 3600);
			dropHostnameNoDomain = rs.getBoolean("drop_hostname_without_domain");
			dropPrivatePtr = rs.getBoolean("drop_ptr_for_private_ip");
			dropSelfPtr = !rs.getBoolean("allow_ptr_for_server_ip");

			useLocalDns = rs.getBoolean("use_local_dns");
			localDns = rs.getString("local_dns").trim();
			localDomain = rs.getString("local_domain").trim().toLowerCase();
			localTimeout = StringUtil.clamp(rs.getInt("local_timeout"), 1, 20);
			localLoadBalance = rs.getBoolean("local_load_balance");
			enableDynamicDns = rs.getBoolean("enable_dynamic_dns");
			// Only one trailing dot is removed: "Dyn.Lan." becomes "dyn.lan".
			dynamicDnsDomain = rs.getString("dynamic_dns_domain").trim().toLowerCase().replaceFirst("\\.$", "");
			// Clamped to 60..86400 seconds, so 0 gives 60.
			dynamicDnsTtl = StringUtil.clamp(rs.getInt("dynamic_dns_ttl"), 60, 86400);

			// Computed last because it reads the new defaultServers.
			publicDns = computePublicDns();
			logger.info("CClo, dns_setup loaded, servers = {}, timeout = {}, publicDns = {}.", defaultServers, timeout, publicDns);
		} catch (Exception e) {
			logger.error("CClo, {}", e.toString());
		}
	}

	// The upstreams ResolverFactory will use, all public (neither private nor loopback).
	private boolean computePublicDns() {
		ServerConfig config = ServerConfig.getInstance();
		// A positive localResolverPort means queries go to a local resolver, which never counts as
		// public.
		if (config.localResolverPort > 0) return false;
		// A non-empty upstreamDnsList from ServerConfig overrides the dns_setup servers.
		List<String> list = config.upstreamDnsList.isEmpty() ? defaultServers : config.upstreamDnsList;
		for (String ip : list) {
			if (NetUtils.isPrivateIp(ip) || ip.startsWith("127.")) return false;
		}
		return true;
	}

	public List<String> getDefaultServers() {
		return defaultServers;
	}

	public boolean isPublicDns() {
		return publicDns;
	}
}
