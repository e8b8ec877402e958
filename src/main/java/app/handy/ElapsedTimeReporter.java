/*
 * Runs forever as a thread and reports, once a minute through the cleaner's logger, the time since
 * it started.
 */
package app.handy;

import nxd.util.Clock;
import nxd.util.StringUtil;

class ElapsedTimeReporter extends Thread {
    final LogCleaner logCleaner;

    ElapsedTimeReporter(LogCleaner logCleaner) {
        this.logCleaner = logCleaner;
    }

    @Override
    public void run() {
        int startTime = Clock.currentTime();
        for (;;) {
            // Each pass waits 60,000 ms before logging, so the first report comes a minute after
            // start.
            StringUtil.sleep(60 * 1000);
            logCleaner.log.info("Still working on it. We have spent {} seconds.", Clock.currentTime() - startTime);
        }
    }
}
