package nxd.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One use of a database connection, made by DatabaseManager. Values are bound in order with
 * setObject. No member throws: a failed statement is logged and gives the failure value (false,
 * an empty result, null for a single row, 0, ""). Not thread-safe; close() returns the connection
 * to its pool and may be called more than once.
 */
public class DbSession implements AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(DbSession.class);

	private Connection conn;
	private final List<AutoCloseable> opened = new ArrayList<AutoCloseable>();
	private boolean manualCommit = false;

	// conn null = the connection could not be opened (hasError).
	public DbSession(Connection conn) {
		this.conn = conn;
	}

	public boolean hasError() {
		return conn == null;
	}

	private PreparedStatement bind(String sql, Object[] params) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
		}
		return ps;
	}

	private void logError(String sql, Exception e) {
		logger.error("DSx, {} - {}", e.toString(), sql);
	}

	// True when the statement ran (the affected-row count is not looked at).
	public boolean execute(String sql, Object... params) {
		if (conn == null) return false;
		try (PreparedStatement ps = bind(sql, params)) {
			ps.execute();
			return true;
		} catch (Exception e) {
			logError(sql, e);
			return false;
		}
	}

	// A cursor before row 1; an empty result on error, never null.
	public DbResultSet query(String sql, Object... params) {
		if (conn == null) return new DbResultSet(null, null);
		PreparedStatement ps = null;
		try {
			ps = bind(sql, params);
			DbResultSet out = new DbResultSet(ps.executeQuery(), ps);
			opened.add(out);
			return out;
		} catch (Exception e) {
			logError(sql, e);
			new DbResultSet(null, ps).close();
			return new DbResultSet(null, null);
		}
	}

	// Already on row 1; null when there is no row or on error.
	public DbResultSet queryOne(String sql, Object... params) {
		DbResultSet rs = query(sql, params);
		if (rs.next()) return rs;
		rs.close();
		return null;
	}

	private interface Reader<T> {
		T read(ResultSet rs) throws Exception;
	}

	// Column 1 of row 1, read by reader; fail when there is no row, on NULL or on error.
	private <T> T first(String sql, Object[] params, T fail, Reader<T> reader) {
		if (conn == null) return fail;
		try (PreparedStatement ps = bind(sql, params); ResultSet rs = ps.executeQuery()) {
			if (!rs.next()) return fail;
			T v = reader.read(rs);
			return v == null ? fail : v;
		} catch (Exception e) {
			logError(sql, e);
			return fail;
		}
	}

	public int queryInt(String sql, Object... params) {
		return first(sql, params, 0, rs -> rs.getInt(1));
	}

	public String queryString(String sql, Object... params) {
		return first(sql, params, "", rs -> rs.getString(1));
	}

	public boolean queryBoolean(String sql, Object... params) {
		return first(sql, params, false, rs -> rs.getBoolean(1));
	}

	// Turns autocommit off (close() commits); the statement is closed with the session.
	public PreparedStatement prepare(String sql) {
		if (conn == null) return null;
		try {
			conn.setAutoCommit(false);
			manualCommit = true;
			PreparedStatement ps = conn.prepareStatement(sql);
			opened.add(ps);
			return ps;
		} catch (Exception e) {
			logError(sql, e);
			return null;
		}
	}

	public void commit() {
		if (conn == null) return;
		try {
			conn.commit();
		} catch (Exception e) {
			logger.error("DSc, {}", e.toString());
		}
	}

	@Override
	public void close() {
		if (conn == null) return;
		for (AutoCloseable c : opened) {
			try {
				c.close();
			} catch (Exception e) {
				logger.error("DScl, {}", e.toString());
			}
		}
		opened.clear();
		try {
			if (manualCommit) {
				conn.commit();
				conn.setAutoCommit(true);
			}
			conn.close();
		} catch (Exception e) {
			logger.error("DScl, {}", e.toString());
		}
		conn = null;
	}

	// Synonyms used by the callers.
	public boolean executeUpdate(String sql, Object... params) { return execute(sql, params); }
	public boolean executeWithArgs(String sql, Object... params) { return execute(sql, params); }
	public boolean update(String sql, Object... params) { return execute(sql, params); }
	public DbResultSet queryAll(String sql, Object... params) { return query(sql, params); }
	public DbResultSet select(String sql, Object... params) { return query(sql, params); }
	public DbResultSet queryRow(String sql, Object... params) { return queryOne(sql, params); }
	public DbResultSet querySingle(String sql, Object... params) { return queryOne(sql, params); }
	public DbResultSet selectOne(String sql, Object... params) { return queryOne(sql, params); }
	public int queryCount(String sql, Object... params) { return queryInt(sql, params); }
	public int selectInt(String sql, Object... params) { return queryInt(sql, params); }
	public int count(String sql, Object... params) { return queryInt(sql, params); }
	public int queryIntWithArgs(String sql, Object... params) { return queryInt(sql, params); }
	public String queryText(String sql, Object... params) { return queryString(sql, params); }
}
