/*
 * Serves a dynamic DNS zone whose hosts are remote users, mapping each host name to the client IP
 * of that user's latest update. reload loads dynamic_domain into a concurrent map and copies the
 * zone settings from CacheConfig. recordIpUpdate changes memory first and then writes to
 * dynamic_domain. lookup answers A queries from memory with the authoritative flag set.
 */
package app.resolve;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.DatabaseManager;
import app.dic.DicLoader;
import app.model.User;
import app.thread.Request;
import nxd.util.Clock;
import nxd.util.DbResultSet;
import nxd.util.DbSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Type;

/**
 * The dynamic DNS zone (dns_setup dynamic_dns_*): host names of remote users mapped to the IP of
 * their last "ipupdate" signal, kept in dynamic_domain.
 */
public class ZoneLookup {

	private static ZoneLookup instance = null;

	private Logger logger = null;
	private volatile boolean enabled = false;
	private volatile String dynDomain = "";
	private volatile int ttl = 60;
	/**
	 * A concurrent map because recordIpUpdate writes to it while lookup reads.
	 */
	private volatile Map<String, String> hosts = new ConcurrentHashMap<String, String>();

	private ZoneLookup() {
		logger = LoggerFactory.getLogger(getClass());
		reload();
	}

	public static synchronized ZoneLookup getInstance() {
		if (instance == null) {
			instance = new ZoneLookup();
		}
		return instance;
	}

	public void reload() {
		CacheConfig c = CacheConfig.getInstance();
		Map<String, String> map = new ConcurrentHashMap<String, String>();
		try (DbSession dbs = DatabaseManager.getInstance().getConfigSession();
				DbResultSet rs = dbs.query("select domain, ip from dynamic_domain")) {
			while (rs.next()) {
				map.put(rs.getString("domain").toLowerCase(), rs.getString("ip"));
			}
		} catch (Exception e) {
			logger.error("ZLr, {}", e.toString());
		}
		hosts = map;
		dynDomain = c.dynamicDnsDomain;
		ttl = c.dynamicDnsTtl;
		// The zone name needs a dot after its first character: "dyn" leaves the zone disabled,
		// while "dyn.lan" enables it.
		enabled = c.enableDynamicDns && dynDomain.indexOf('.') > 0;
	}

	public boolean isZoneDomain(String domain) {
		// Matches the zone itself or any name under it; "xdyn.lan" does not match the zone
		// "dyn.lan".
		return enabled && (domain.equals(dynDomain) || domain.endsWith("." + dynDomain));
	}

	// An A answer for a known host of the zone, else null.
	public Message lookup(Request req) {
		// Only A queries are answered; any other type, or an unknown host, returns null.
		if (!enabled || req.type != Type.A) return null;
		String ip = hosts.get(req.unicodeDomain);
		if (ip == null) return null;
		Message rsp = MessageUtil.answerWithA(req, ip, ttl);
		if (rsp != null) rsp.getHeader().setFlag(Flags.AA);
		return rsp;
	}

	// Host name = the token's user name as a DNS label + "." + the zone; written only on change.
	public void recordIpUpdate(String cltIp, String token) {
		if (!enabled) return;
		User user = DicLoader.getInstance().findUserByToken(token);
		if (user == null) return;
		// Characters outside a-z, 0-9 and "-" become "-", so "Ann Lee" gives "ann-lee"; the next
		// line cuts the label to 63 characters, the DNS label limit.
		String label = user.name.toLowerCase().replaceAll("[^a-z0-9-]", "-");
		if (label.length() > 63) label = label.substring(0, 63);
		String host = label + "." + dynDomain;
		// When the IP is unchanged, nothing is written to the database.
		if (cltIp.equals(hosts.get(host))) return;
		hosts.put(host, cltIp);
		try (DbSession dbs = DatabaseManager.getInstance().getConfigSession()) {
			dbs.execute("merge into dynamic_domain(domain, ip, mtime) key(domain) values(?, ?, ?)", host, cltIp, Clock.formatNow("yyyyMMddHHmm"));
		}
		logger.info("ZLrIU, {} = {}.", host, cltIp);
	}
}
