// Stand-in for the outside licence server (not part of this program): it always refuses.
package app.license;

import app.core.LicenseManager;

/**
 * Stand-in for the outside licence server, which is not part of this program. It makes no network
 * call and always refuses: every install stays unregistered.
 */
public class LicenseServer {
	private LicenseServer() {
	}

	public static LicenseManager.Answer query(String serverUrl, String uid, String serial) {
		return new LicenseManager.Answer("REFUSED", "", 0);
	}
}
