/*
 * Shared by request handler threads. The restart time is static and guarded by the class lock, so
 * the one-restart-per-minute rule holds across all handler instances.
 */
package app.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a request handler that died and restarts the handlers, at most once per minute so that a
 * request which kills every handler cannot cause a restart storm.
 */
public class ResolverExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final long minRestartGapMs = 60 * 1000L;
	private static long lastRestart = 0;

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final Main main;

	public ResolverExceptionHandler(Main main) {
		this.main = main;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("REH, request handler {} died.", t.getName(), e);
		synchronized (ResolverExceptionHandler.class) {
			long now = System.currentTimeMillis();
			// Example: a second death 30 s after a restart is only logged. No restart happens
			// until a later death comes at least 60 s after the last restart.
			if (now - lastRestart < minRestartGapMs) {
				logger.warn("REH, restarted less than a minute ago, no restart.");
				return;
			}
			lastRestart = now;
		}
		// Called after the class lock is released, so the lock is not held while the handlers
		// restart.
		main.restartResolvers();
	}
}
