/*
 * reload reads the single allowed_ip row and parses each column into an IpSet, which the request
 * path then checks against each client IP. Both sets are replaced whole through volatile fields,
 * so a reader sees either the old list or the new one, never a half-built one. An IpSet turns each
 * entry into an inclusive numeric range where it can, and keeps any other entry as lower-cased
 * text for exact matching.
 */
package app.dic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.DatabaseManager;
import nxd.util.DbResultSet;
import nxd.util.DbSession;

/**
 * Client IP lists of table allowed_ip used on the request path: bypass_all (resolve with no
 * filtering or logging) and login_allowed (which unauthenticated clients get the login
 * redirection). Entries are IPs, a-b ranges or CIDR blocks.
 */
public class AccessList {
	private static AccessList instance = null;

	private volatile IpSet bypassAll = new IpSet("");
	private volatile IpSet loginAllowed = new IpSet("");

	private AccessList() {
	}

	public static synchronized AccessList getInstance() {
		if (instance == null) {
			instance = new AccessList();
		}
		return instance;
	}

	public void reload() {
		try (DbSession session = DatabaseManager.getInstance().getConfigSession();
				DbResultSet rs = session.queryOne("select bypass_all, login_allowed from allowed_ip limit 1")) {
			// Without a row both lists become empty: no client bypasses and, through
			// isLoginRedirect, every client gets the login redirection.
			if (rs == null) {
				bypassAll = new IpSet("");
				loginAllowed = new IpSet("");
				return;
			}
			bypassAll = new IpSet(rs.getString("bypass_all"));
			loginAllowed = new IpSet(rs.getString("login_allowed"));
		}
	}

	public boolean isBypassAll(String ip) {
		return bypassAll.contains(ip);
	}

	/** True when the IP is on login_allowed, or that list is empty. */
	public boolean isLoginRedirect(String ip) {
		IpSet set = loginAllowed;
		return set.isEmpty() || set.contains(ip);
	}

	/** A set of IPv4 ranges (from IPs, a-b ranges and CIDR blocks) plus other entries matched as text. */
	static final class IpSet {
		private final List<long[]> ranges = new ArrayList<long[]>();
		private final Set<String> others = new HashSet<String>();

		IpSet(String line) {
			// Entries are split on commas and whitespace, and a null column reads as no entries.
			for (String entry : (line == null ? "" : line).trim().split("[,\\s]+")) {
				if (entry.isEmpty()) {
					continue;
				}
				long[] range = parseRange(entry);
				if (range != null) {
					ranges.add(range);
				} else {
					// Entries that are not IPv4 forms, such as host names or IPv6 text, only match
					// the same text ignoring case.
					others.add(entry.toLowerCase());
				}
			}
		}

		boolean isEmpty() {
			return ranges.isEmpty() && others.isEmpty();
		}

		boolean contains(String ip) {
			if (ip == null) {
				return false;
			}
			if (others.contains(ip.toLowerCase())) {
				return true;
			}
			// An address that is not IPv4 and not a text entry never matches a range.
			long v = toLong(ip);
			if (v < 0) {
				return false;
			}
			for (long[] r : ranges) {
				if (v >= r[0] && v <= r[1]) {
					return true;
				}
			}
			return false;
		}

		private static long[] parseRange(String entry) {
			int p = entry.indexOf('-');
			// p > 0 requires text before the dash. A range whose start is above its end is kept
			// but matches nothing.
			if (p > 0) {
				long a = toLong(entry.substring(0, p).trim()), b = toLong(entry.substring(p + 1).trim());
				return (a < 0 || b < 0) ? null : new long[] { a, b };
			}
			p = entry.indexOf('/');
			if (p > 0) {
				long a = toLong(entry.substring(0, p));
				int bits;
				try {
					bits = Integer.parseInt(entry.substring(p + 1).trim());
				} catch (NumberFormatException e) {
					return null;
				}
				if (a < 0 || bits < 0 || bits > 32) {
					return null;
				}
				long size = 1L << (32 - bits);
				long lo = a & ~(size - 1) & 0xFFFFFFFFL;
				return new long[] { lo, lo + size - 1 };
			}
			long a = toLong(entry);
			return a < 0 ? null : new long[] { a, a };
		}

		/** Dotted IPv4 to a number; -1 when not IPv4. */
		static long toLong(String ip) {
			String[] parts = ip.split("\\.");
			if (parts.length != 4) {
				return -1;
			}
			long v = 0;
			for (String part : parts) {
				int n;
				try {
					n = Integer.parseInt(part);
				} catch (NumberFormatException e) {
					return -1;
				}
				if (n < 0 || n > 255) {
					return -1;
				}
				v = (v << 8) | n;
			}
			return v;
		}
	}
}
