/*
 * Keeps one H2 connection pool per JDBC URL, created on first use, in a map guarded by its own
 * lock. URLs are built from a database name: either a local file under dbDir or, for master
 * sessions on a slave, the master's TCP server. Most getters are aliases that map a purpose onto
 * the same few databases.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import nxd.util.DbSession;

/**
 * Hands out DbSessions on the H2 databases under AppConstants.dbDir: config, traffic, jahaslist
 * (also the node's "local" DB), pstcache and cache. On a slave the jahas and master sessions reach
 * the master's jahaslist over H2 TCP (master_ip, h2db_port). One pool per URL, made on first use.
 * A failure to connect gives a session with hasError() true.
 */
public class DatabaseManager {
	private static DatabaseManager instance = null;

	// The same pair on every node, so that a slave can log into the master's TCP server.
	private static final String dbUser = "sa";
	private static final String dbPassword = "";
	/**
	 * Each pool allows at most 64 open connections; a request beyond that waits for a free one
	 * and, if it times out, ends in the error path of open.
	 */
	private static final int maxConnections = 64;

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final Map<String, JdbcConnectionPool> pools = new HashMap<String, JdbcConnectionPool>();

	private DatabaseManager() {
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}

	private DbSession open(String url) {
		try {
			JdbcConnectionPool pool;
			// Lookup and creation happen under one lock, so two threads asking for a new URL share
			// a single pool.
			synchronized (pools) {
				pool = pools.get(url);
				if (pool == null) {
					pool = JdbcConnectionPool.create(url, dbUser, dbPassword);
					pool.setMaxConnections(maxConnections);
					pools.put(url, pool);
				}
			}
			// Getting the connection happens outside the lock, so waiting on one pool does not
			// block other URLs.
			return new DbSession(pool.getConnection());
		} catch (Exception e) {
			logger.error("DMo, Couldn't connect to {}, {}", url, e.toString());
			// The session holds no connection; callers check hasError() instead of catching an
			// exception.
			return new DbSession(null);
		}
	}

	private DbSession local(String name) {
		// DB_CLOSE_ON_EXIT=FALSE stops H2 from closing the database in its own shutdown hook, and
		// WRITE_DELAY=0 writes changes to the file without H2's usual delay.
		return open("jdbc:h2:" + AppConstants.dbDir + "/" + name + ";DB_CLOSE_ON_EXIT=FALSE;WRITE_DELAY=0");
	}

	private DbSession master(String name) {
		ServerConfig settings = ServerConfig.getInstance();
		// The master address and port are read on every call, so a changed setting applies to the
		// next session opened.
		return open("jdbc:h2:tcp://" + settings.masterIp + ":" + settings.h2dbPort + "/" + name);
	}

	private boolean isSlave() {
		return ServerConfig.getInstance().slaveFlag;
	}

	// The local file DB of that name (only "config" is used).
	public static DbSession getSession(String dbName) {
		return getInstance().local(dbName);
	}

	public DbSession getSession() { return getConfigSession(); }
	public DbSession getConfigSession() { return local("config"); }
	public DbSession openConfigSession() { return getConfigSession(); }
	public DbSession getMainSession() { return getConfigSession(); }

	public DbSession getLogSession() { return getTrafficSession(); }
	public DbSession openLogSession() { return getTrafficSession(); }
	public DbSession getTrafficSession() { return local("traffic"); }

	// The category list: the master's on a slave.
	public DbSession getJahasSession() { return getMasterSession(); }
	public DbSession getBlacklistSession() { return getJahasSession(); }

	// The node's own jahaslist file.
	public DbSession getLocalSession() { return local("jahaslist"); }
	public DbSession getAltJahasSession() { return getLocalSession(); }

	public DbSession getMasterSession() { return getMasterSession("jahaslist"); }

	// The master's DB of that name on a slave, else the local one.
	public DbSession getMasterSession(String dbName) {
		// On a master, getMasterSession() and getLocalSession() open the same jahaslist file.
		return isSlave() ? master(dbName) : local(dbName);
	}

	public DbSession getPstcacheSession() { return local("pstcache"); }

	/**
	 * Log rows with a block reason, enforced or log-only. Ends inside the WHERE clause:
	 * AlertManager appends "and ctime ..." and "order by id".
	 */
	public static String getViolationSql() {
		// The left joins keep log rows whose domain or client id has no match; those rows show a
		// null domain or clt_ip.
		return "select l.id, l.ctime, l.block_flag, l.reason_id, d.domain, c.clt_ip, l.user, l.policy, l.grp,"
				+ " l.category, l.cnt, l.type, l.detail from log l"
				+ " left join log_domain d on l.domain_id = d.domain_id"
				+ " left join log_clt_ip c on l.clt_ip_id = c.clt_ip_id where l.reason_id > 0";
	}
}
