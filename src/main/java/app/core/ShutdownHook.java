/*
 * JVM shutdown hook that logs the shutdown through Main's logger, or standard output when that
 * logger is not set yet, and flushes Main's log facade when it exists.
 */
package app.core;

/**
 * Runs at JVM exit, also when start-up stops part way, so any field of Main may still be null.
 */
public class ShutdownHook extends Thread {

	private final Main main;

	public ShutdownHook(Main main) {
		this.main = main;
	}

	@Override
	public void run() {
		if (main.logger != null) main.logger.info("MSH, shutting down.");
		else System.out.println("MSH, shutting down.");
		if (main.logFacade != null) main.logFacade.flush();
	}
}
