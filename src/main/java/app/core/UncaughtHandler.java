package app.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs an exception that ended a background thread (LdapUpdater).
 */
public class UncaughtHandler implements Thread.UncaughtExceptionHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final Main main;

	public UncaughtHandler(Main main) {
		this.main = main;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("UH, thread {} died.", t.getName(), e);
	}
}
