/*
 * Uncaught exception handler that only logs the dead thread's name with the exception and its
 * stack trace. The thread is not restarted and the Main argument is not kept.
 */
package app.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs an exception that ended a background thread (LdapUpdater).
 */
public class UncaughtHandler implements Thread.UncaughtExceptionHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	public UncaughtHandler(Main main) {
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("UH, thread {} died.", t.getName(), e);
	}
}
