/*
 * Each row sets start and end on one Policy, calls updateTime with the current HHmm and compares
 * blockTime. For example, 2200 to 0600 wraps past midnight, so 0559 is blocked and 0600 is not.
 */
package app.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The block-time window of a policy: [start, end), wrapping past midnight; equal times mean none. */
class PolicyTest {

	@Test
	void blockTimeWindow() {
		Policy p = new Policy();
		String[][] cases = { // start, end, now, blocked
				{ "0900", "1700", "0859", "false" }, { "0900", "1700", "0900", "true" }, { "0900", "1700", "1659", "true" },
				{ "0900", "1700", "1700", "false" }, { "2200", "0600", "2330", "true" }, { "2200", "0600", "0559", "true" },
				{ "2200", "0600", "0600", "false" }, { "2200", "0600", "1200", "false" }, { "1200", "1200", "1200", "false" },
				{ "", "", "1200", "false" } };
		for (String[] c : cases) {
			p.blockStime = c[0];
			p.blockEtime = c[1];
			p.updateTime(c[2]);
			assertEquals(Boolean.parseBoolean(c[3]), p.blockTime, String.join(" ", c));
		}
	}
}
