/*
 * Drives the LicenseManager singleton directly. It starts unregistered with the glob list
 * disabled, then admits FREE_USER_LIMIT IPs and users. Later newcomers are refused, while admitted
 * ones stay admitted. recordOverflow sets the exceeded mark. Answers of REFUSED, EXPIRED and OK
 * then move it between states, and only OK enables the licensed flags.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Free mode: FREE_USER_LIMIT users and client IPs admitted since start, the overflow mark; only a licensed answer changes it. */
class LicenseManagerTest {

	@Test
	void freeModeLimitsUntilALicensedAnswer() {
		LicenseManager lm = LicenseManager.getInstance();
		assertTrue(lm.isUnregistered() && !lm.isLicensed() && !lm.isJahaslistLicensed() && !lm.isKomodiaLicensed() && lm.isGlobListDisabled());
		assertFalse(lm.isBlocked() || lm.isExpired() || lm.isTerminated() || lm.isRequestLimitReached());
		// Fills the free slots with distinct IPs and users, none of which is limited.
		for (int i = 0; i < LicenseManager.FREE_USER_LIMIT; i++) {
			assertFalse(lm.isIpLimited("10.0.0." + i));
			assertFalse(lm.isUserLimited("user" + i));
		}
		// One more of each, past the limit, is refused.
		assertTrue(lm.isIpLimited("10.0.1.1"));
		assertTrue(lm.isUserLimited("late"));
		assertFalse(lm.isIpLimited("10.0.0.0"), "an admitted IP stays admitted");
		assertFalse(lm.isUserLimited("user0"));

		assertFalse(lm.isUserLimitExceeded());
		lm.recordOverflow();
		assertTrue(lm.isUserLimitExceeded());

		// A REFUSED answer leaves the manager unregistered.
		lm.applyServerAnswer(new LicenseManager.Answer("REFUSED", "", 0));
		assertTrue(lm.isUnregistered());
		// EXPIRED clears unregistered without licensing, and the expiry date is kept as given.
		lm.applyServerAnswer(new LicenseManager.Answer("EXPIRED", "20200101", 0));
		assertTrue(lm.isExpired() && !lm.isLicensed() && !lm.isUnregistered());
		assertEquals("20200101", lm.getExpDate());
		lm.applyServerAnswer(new LicenseManager.Answer("OK", "20991231", 0));
		assertTrue(lm.isLicensed() && lm.isJahaslistLicensed() && !lm.isGlobListDisabled());
	}
}
