package app.handy;

import nxd.util.Clock;
import nxd.util.StringUtil;

class ElapsedTimeReporter extends Thread {
    final LogCleaner aInst;

    ElapsedTimeReporter(LogCleaner aInst) {
        this.aInst = aInst;
    }

    @Override
    public void run() {
        int startTime = Clock.currentTime();
        for (;;) {
            StringUtil.sleep(60 * 1000);
            aInst.log.info("Still working on it. We have spent {} seconds.", Clock.currentTime() - startTime);
        }
    }
}
