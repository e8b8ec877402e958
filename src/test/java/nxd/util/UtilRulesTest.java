/*
 * Unit checks of StringUtil, Clock and NetUtils that need no app folder or database: number and
 * flag parsing, category id lists, day counts and address rules.
 */
package nxd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The utility rules the settings, the filter, the relay signal and the licence alerts rest on. */
class UtilRulesTest {

	@Test
	void settingsParseBlankAndJunkAsUnset() {
		for (String s : new String[] { null, "", "  ", "abc", "12x" }) {
			// Junk that starts with digits, such as 12x, gives 0 rather than the leading number.
			assertEquals(0, StringUtil.parseInt(s), "" + s);
			assertFalse(StringUtil.parseFlag(s), "" + s);
		}
		assertEquals(7, StringUtil.parseInt(" 7 "));
		// A leading zero is read as decimal, not octal, so 0830 gives 830.
		assertEquals(830, StringUtil.parseInt("0830"));
		for (String s : new String[] { "1", " TRUE ", "yes", "Y", "on" }) assertTrue(StringUtil.parseFlag(s), s);
		// Only the listed true words count; 2 is false, though it is nonzero.
		for (String s : new String[] { "0", "no", "off", "2" }) assertFalse(StringUtil.parseFlag(s), s);
	}

	@Test
	void categoryListsSkipBlankAndJunk() {
		// Blanks, x, -2 and 0 are dropped, and the line comes out in ascending order from the bit
		// set, so " 7, 3" becomes 3,7.
		assertEquals("3,7,40", StringUtil.catIdLine(StringUtil.toBitSet(" 7, 3,,x,-2,0,40")));
		assertTrue(StringUtil.toBitSet(null).isEmpty());
		assertEquals("", StringUtil.catIdLine(null));
	}

	@Test
	void daysBetweenCountsDaysLeftAndNowIsSeconds() {
		// The result is the first date minus the second: nine days later gives 9, and the swapped
		// order gives -9.
		assertEquals(9, Clock.daysBetween("yyyyMMdd", "20260310", "20260301"));
		assertEquals(-9, Clock.daysBetween("yyyyMMdd", "20260301", "20260310"));
		// This sets the JVM default zone for the rest of the run. March 1 to 31 in this zone spans
		// 30 days minus the lost hour, which plain division of milliseconds by a day would turn
		// into 29.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
		assertEquals(30, Clock.daysBetween("yyyyMMdd", "20260331", "20260301"), "across a DST change");
		// An unparsable date gives -1.
		assertEquals(-1, Clock.daysBetween("yyyyMMdd", "", "20260301"));
		// now() is in seconds, and the delta of 2 allows for the second ticking over between the
		// two calls.
		assertEquals(System.currentTimeMillis() / 1000, Clock.now(), 2);
	}

	@Test
	void addressRules() {
		assertTrue(NetUtils.isValidIp("192.0.2.255"));
		// Only dotted IPv4 with four octets from 0 to 255 is valid, so ::1 fails.
		for (String s : new String[] { null, "", "1.2.3", "1.2.3.4.5", "256.1.1.1", "a.b.c.d", "1..2.3", "::1" }) {
			assertFalse(NetUtils.isValidIp(s), "" + s);
		}
		for (String s : new String[] { "4.3.2.10.in-addr.arpa", "1.0.31.172.in-addr.arpa.", "168.192.in-addr.arpa" }) {
			// Private ranges are matched on the reversed octets: 10.x, 172.31.x, and a 192.168
			// zone that has only two labels.
			assertTrue(NetUtils.isPrivateReverse(s), s);
		}
		for (String s : new String[] { "1.0.32.172.in-addr.arpa", "8.8.8.8.in-addr.arpa", "1.0.0.127.in-addr.arpa",
				"a.b.c.10.in-addr.arpa.x", "1.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.d.f.ip6.arpa" }) {
			// 172.32 lies just past 172.31, and loopback 127 is not counted as private. A suffix
			// after arpa fails, and the ip6.arpa name is expected false.
			assertFalse(NetUtils.isPrivateReverse(s), s);
		}
	}

	@Test
	void relayAddressDecodesHexAndRejectsBadInput() {
		// decode is expected to turn the hex into four bytes, which toIpString writes as dotted
		// text.
		assertEquals("10.0.0.1", NetUtils.toIpString(StringUtil.decode("0a000001")));
		for (String s : new String[] { null, "", "zz000001", "0a00001", "0a0000" }) {
			// Null, empty, non-hex, odd-length and short input must all end in a string that fails
			// isValidIp.
			assertFalse(NetUtils.isValidIp(NetUtils.toIpString(StringUtil.decode(s))), "" + s);
		}
	}
}
