/*
 * Drives RecordTtl on an A record through a raise, a lower bound that doesn't lower, a countdown
 * and a direct set. It then checks that the OPT record's TTL field is left exactly as it was.
 */
package org.xbill.DNS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/** The TTL rules the cache rests on: raise only, count down to 0, never touch the OPT record's flags. */
class RecordTtlTest {

	@Test
	void raiseClampAndSkipOpt() throws Exception {
		Record a = new ARecord(Name.fromString("a.example."), DClass.IN, 100, InetAddress.getByName("192.0.2.1"));
		RecordTtl.setMinTTL(a, 300);
		assertEquals(300, a.getTTL());
		RecordTtl.setMinTTL(a, 50);
		assertEquals(300, a.getTTL(), "a higher TTL stays");
		// 300 minus 299 leaves 1, which is not expired; the next decrement of 1000 overshoots, and
		// the TTL stays at 0.
		assertFalse(RecordTtl.decTTLAndChkExpired(a, 299));
		assertEquals(1, a.getTTL());
		assertTrue(RecordTtl.decTTLAndChkExpired(a, 1000));
		assertEquals(0, a.getTTL(), "clamped at 0");
		RecordTtl.setTTL(a, 60);
		assertEquals(60, a.getTTL());

		Record opt = new OPTRecord(4096, 0, 0, ExtendedFlags.DO);
		// In an OPT record the TTL field carries the EDNS extended flags, here DO, so any change
		// to it would alter them.
		long flags = opt.getTTL();
		RecordTtl.setTTL(opt, 5);
		RecordTtl.setMinTTL(opt, 1L << 31);
		// Even a decrement of 2^31 is expected not to report expiry for OPT.
		assertFalse(RecordTtl.decTTLAndChkExpired(opt, 1L << 31));
		assertEquals(flags, opt.getTTL());
	}
}
