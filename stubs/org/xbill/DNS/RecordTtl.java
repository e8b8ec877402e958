// Stand-in for the TTL members of the DNS library build the code was written for; it uses
// dnsjava's package-private Record.setTTL, which is why it sits in this package.
package org.xbill.DNS;

/**
 * TTL changes on records. OPT records are skipped: their TTL field carries EDNS flags.
 */
public final class RecordTtl {

	private RecordTtl() {
	}

	public static void setTTL(Record r, long ttl) {
		if (r.getType() != Type.OPT) r.setTTL(ttl);
	}

	/** Raises the TTL to ttl; a higher TTL stays. */
	public static void setMinTTL(Record r, long ttl) {
		if (r.getType() != Type.OPT && r.getTTL() < ttl) r.setTTL(ttl);
	}

	/** Lowers the TTL by secs, not below 0; true when it is 0. */
	public static boolean decTTLAndChkExpired(Record r, long secs) {
		if (r.getType() == Type.OPT) return false;
		long ttl = Math.max(0, r.getTTL() - secs);
		r.setTTL(ttl);
		return ttl == 0;
	}
}
