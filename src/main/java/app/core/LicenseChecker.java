/*
 * Background thread that waits ten seconds and then, once a day, sends the install's uid and
 * stored serial to the licence server and passes the answer to LicenseManager. The free-mode
 * notice is logged only the first time no licence is seen.
 */
package app.core;

import app.license.LicenseServer;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the licence server about this install (server uid and stored serial) shortly after start
 * and then daily, and hands each answer to LicenseManager.
 */
public class LicenseChecker extends Thread {
	private Logger logger = null;

	public LicenseChecker() {
		setName("LicenseChecker");
		logger = LoggerFactory.getLogger(getClass());
	}

	@Override
	public void run() {
		boolean refusalLogged = false;
		StringUtil.sleep(10 * 1000);
		while (true) {
			LicenseManager lm = LicenseManager.getInstance();
			try {
				// A failed query leaves the previous answer in place, so the licence state stays
				// as it was until the next day's try.
				lm.applyServerAnswer(LicenseServer.query(AppConstants.licmanBlockUrl, ServerConfig.getInstance().uid, lm.getSerial()));
			} catch (Exception e) {
				logger.error("LCr, {}", e.toString());
			}
			if (!lm.isLicensed() && !refusalLogged) {
				logger.info("LCr, No licence, free mode for {} users and {} client IPs.", LicenseManager.FREE_USER_LIMIT, LicenseManager.FREE_USER_LIMIT);
				refusalLogged = true;
			}
			StringUtil.sleep(24 * 60 * 60 * 1000L);
		}
	}
}
