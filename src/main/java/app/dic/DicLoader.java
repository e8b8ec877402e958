/*
 * Maps user names, tokens and client IPs to User objects. reload reads users and their group
 * memberships into a fresh Users holder and swaps the volatile field, so lookups always see one
 * complete set. IP lookup tries static IP sets first, then the session map keyed by IP, which
 * loginSession, updateIp and findUserByRelayName fill and findUserByIp extends on each hit;
 * purgeExpired drops ended sessions. A session keeps only the user name and resolves it against
 * the current Users on each lookup, so sessions carry over a reload.
 */
package app.dic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.AppConstants;
import app.core.DatabaseManager;
import app.core.ServerConfig;
import app.model.User;
import nxd.data.GroupData;
import nxd.util.Clock;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Users (tables user, grp_user; groups from UserDirectory) and login sessions (client IP to user,
 * in memory, refreshed on each hit, ending after login_session_ttl minutes without one). A user's
 * static IPs bind those IPs to the user without a session.
 */
public class DicLoader {
	private static DicLoader instance = null;

	private Logger logger = null;
	private ServerConfig settings = null;
	/**
	 * Replaced whole by reload and not changed in place after the swap.
	 */
	private volatile Users users = new Users();
	/**
	 * One session per IP: a login on an IP replaces whatever user held it.
	 */
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	private static final class Users {
		final Map<String, User> byName = new HashMap<String, User>(); // lower-case name
		final Map<String, User> byToken = new HashMap<String, User>(); // upper-case token
		/**
		 * Scanned in list order, so the first set that contains an IP decides its user.
		 */
		final List<Object[]> staticIps = new ArrayList<Object[]>(); // {AccessList.IpSet, User}
	}

	private static final class Session {
		final String uname;
		/**
		 * Volatile because findUserByIp moves it forward from any thread without replacing the
		 * Session.
		 */
		volatile int expiry;

		Session(String uname, int expiry) {
			this.uname = uname;
			this.expiry = expiry;
		}
	}

	private DicLoader() {
		logger = LoggerFactory.getLogger(getClass());
		settings = ServerConfig.getInstance();
	}

	public static synchronized DicLoader getInstance() {
		if (instance == null) {
			instance = new DicLoader();
		}
		return instance;
	}

	/** Reads the users; call UserDirectory.reload() first. */
	public void reload() {
		Map<Integer, User> byId = new HashMap<Integer, User>();
		try (DbSession session = DatabaseManager.getInstance().getConfigSession()) {
			try (DbResultSet rs = session.query("select id, name, token, policy_id, ft_policy_id, exempt, expiration, ip from user")) {
				while (rs.next()) {
					User user = new User();
					user.name = rs.getString("name");
					user.token = rs.getString("token");
					user.policyId = rs.getInt("policy_id");
					user.ftPolicyId = rs.getInt("ft_policy_id");
					user.exempt = rs.getBoolean("exempt");
					user.expireTime = toEpoch(rs.getString("expiration"));
					user.ip = rs.getString("ip");
					byId.put(rs.getInt("id"), user);
				}
			}
			// Ordered by grp_id so each user's groups list and grpLine come out in group id order;
			// rows whose user or group is unknown are skipped, which is why UserDirectory must be
			// reloaded first.
			try (DbResultSet rs = session.query("select grp_id, user_id from grp_user order by grp_id")) {
				while (rs.next()) {
					User user = byId.get(rs.getInt("user_id"));
					GroupData g = UserDirectory.getInstance().getGroup(rs.getInt("grp_id"));
					if (user == null || g == null) {
						continue;
					}
					// Each entry is {group id, policy id, free-time policy id}.
					user.groups.add(new int[] { g.id, g.policyId, g.ftPolicyId });
					// Groups "Staff" then "Lab" give grpLine "Staff,Lab".
					user.grpLine = user.grpLine.isEmpty() ? g.name : user.grpLine + "," + g.name;
				}
			}
		}

		Users newUsers = new Users();
		for (User user : byId.values()) {
			// Names that differ only in case share one key, so only one of those users is kept.
			newUsers.byName.put(user.name.toLowerCase(), user);
			if (!user.token.isEmpty()) {
				newUsers.byToken.put(user.token.toUpperCase(), user);
			}
			AccessList.IpSet ips = new AccessList.IpSet(user.ip);
			if (!ips.isEmpty()) {
				newUsers.staticIps.add(new Object[] { ips, user });
			}
		}
		users = newUsers;
		logger.info("DLr, {} users loaded.", byId.size());
	}

	/** "yyyyMMddHHmm" to epoch seconds; 0 (never) when blank or unreadable. */
	private static int toEpoch(String time) {
		if (StringUtil.isBlank(time)) {
			return 0;
		}
		try {
			// A new formatter per call, since SimpleDateFormat is not thread-safe; the text is
			// read in the JVM's default time zone and milliseconds are cut to whole seconds.
			return (int) (new SimpleDateFormat("yyyyMMddHHmm").parse(time.trim()).getTime() / 1000);
		} catch (ParseException e) {
			return 0;
		}
	}

	private int ttlSeconds() {
		// The setting is in minutes: 30 gives 1800 seconds; zero or less falls back to
		// sessionTtlMs converted from milliseconds.
		return settings.loginSessionTtl > 0 ? settings.loginSessionTtl * 60 : AppConstants.sessionTtlMs / 1000;
	}

	private User findStatic(String ip) {
		for (Object[] entry : users.staticIps) {
			if (((AccessList.IpSet) entry[0]).contains(ip)) {
				return (User) entry[1];
			}
		}
		return null;
	}

	/** The user whose static IPs cover the IP, else the user of a live session on the IP, else null. */
	public User findUserByIp(String ip) {
		// Static IPs take precedence, so a session on a static IP is never consulted.
		User user = findStatic(ip);
		if (user != null) {
			return user;
		}
		Session s = sessions.get(ip);
		int now = Clock.now();
		// An ended session is left in the map here; purgeExpired removes it or a later login
		// replaces it.
		if (s == null || s.expiry < now) {
			return null;
		}
		user = users.byName.get(s.uname.toLowerCase());
		// Only extended while the named user still exists after the latest reload; otherwise null
		// is returned and the session runs out.
		if (user != null) {
			s.expiry = now + ttlSeconds();
		}
		return user;
	}

	public User findUserByToken(String token) {
		return token == null ? null : users.byToken.get(token.toUpperCase());
	}

	/** The user by name; the IP is not needed. */
	public User findUser(String ip, String uname) {
		return uname == null ? null : users.byName.get(uname.toLowerCase());
	}

	/**
	 * The user named by a relay ("DOMAIN\name" and "name@domain" give name). A found user gets a
	 * login session on the IP.
	 */
	public User findUserByRelayName(String ip, String relayUname) {
		String uname = relayUname.toLowerCase();
		uname = uname.substring(uname.lastIndexOf('\\') + 1);
		if (uname.indexOf('@') > -1) {
			uname = uname.substring(0, uname.indexOf('@'));
		}
		User user = findUser(ip, uname);
		if (user != null) {
			loginSession(ip, user.name);
		}
		return user;
	}

	public boolean isStaticIp(String ip) {
		return findStatic(ip) != null;
	}

	public void updateIp(String ip, String token) {
		User user = findUserByToken(token);
		if (user != null) {
			loginSession(ip, user.name);
		}
	}

	/**
	 * Starts or refreshes the IP's session for an existing user. True for a new session (none, an
	 * ended one or another user's), false for a refresh or an unknown user.
	 */
	public boolean loginSession(String ip, String uname) {
		User user = findUser(ip, uname);
		if (user == null) {
			return false;
		}
		int now = Clock.now();
		// Stores the name as loaded rather than as given; put returns the previous session for the
		// comparison below.
		Session old = sessions.put(ip, new Session(user.name, now + ttlSeconds()));
		// Example: the same user with an expiry still ahead is a refresh (false); an ended session
		// or a different user gives true.
		return old == null || old.expiry < now || !old.uname.equals(user.name);
	}

	/** Ends the IP's session; returns its user name, "" if none. */
	public String endSession(String ip) {
		Session s = sessions.remove(ip);
		return s == null ? "" : s.uname;
	}

	public void purgeExpired() {
		int now = Clock.now();
		// removeIf on the values view removes the matching entries from the map itself.
		sessions.values().removeIf(s -> s.expiry < now);
	}
}
