package nxd.util;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a JDBC result and its statement. No member throws: errors give "", 0 or false and are
 * logged. getString gives "" for SQL NULL. Column labels match case-insensitively (H2).
 */
public class DbResultSet implements AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(DbResultSet.class);

	private ResultSet rs;
	private Statement st;

	// rs null = an empty result (used when the query failed).
	public DbResultSet(ResultSet rs, Statement st) {
		this.rs = rs;
		this.st = st;
	}

	public boolean next() {
		if (rs == null) return false;
		try {
			return rs.next();
		} catch (Exception e) {
			logger.error("DRSn, {}", e.toString());
			return false;
		}
	}

	public String getString(String column) {
		if (rs == null) return "";
		try {
			String s = rs.getString(column);
			return s == null ? "" : s;
		} catch (Exception e) {
			logger.error("DRSgs, {}, {}", column, e.toString());
			return "";
		}
	}

	public int getInt(String column) {
		if (rs == null) return 0;
		try {
			return rs.getInt(column);
		} catch (Exception e) {
			logger.error("DRSgi, {}, {}", column, e.toString());
			return 0;
		}
	}

	public boolean getBoolean(String column) {
		if (rs == null) return false;
		try {
			return rs.getBoolean(column);
		} catch (Exception e) {
			logger.error("DRSgb, {}, {}", column, e.toString());
			return false;
		}
	}

	// Idempotent; closes the owning statement too.
	@Override
	public void close() {
		try {
			if (rs != null) rs.close();
			if (st != null) st.close();
		} catch (Exception e) {
			logger.error("DRSc, {}", e.toString());
		}
		rs = null;
		st = null;
	}
}
