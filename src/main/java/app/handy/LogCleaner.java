/*
 * Prunes lookup tables in the log database. Before anything is logged, it points log4j's rolling
 * file appender at the configured log path. Rows in the client-IP and domain tables that no log
 * entry references are deleted, and the row counts before and after each delete are reported.
 */
package app.handy;

import java.util.Properties;

import app.core.AppConstants;
import app.core.DatabaseManager;
import nxd.util.DbSession;
import nxd.util.FileUtil;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogCleaner {
    Logger log = null;

    public LogCleaner() {
        // The properties are loaded and their rolling-file path is overridden before configure,
        // and the logger is fetched only afterwards, so all output goes to logFilePath.
        Properties p = FileUtil.readProperties(AppConstants.propertiesPath);
        p.setProperty("log4j.appender.rollingfile.File", AppConstants.logFilePath);
        PropertyConfigurator.configure(p);
        log = LoggerFactory.getLogger(getClass());
    }

    public boolean cleanLogs() {
        try (DbSession dbSession = DatabaseManager.getInstance().getLogSession();) {
            int oldCnt;
            int newCnt;

            log.info("Cleaning log_clt_ip.");
            oldCnt = dbSession.queryInt("select count(*) from log_clt_ip");
            // A row survives only if its id still appears in log; the count difference then gives
            // the number deleted, for example 120 before and 95 after means 25 deleted.
            dbSession.execute("delete from log_clt_ip where clt_ip_id not in (select distinct(clt_ip_id) from log)");
            newCnt = dbSession.queryInt("select count(*) from log_clt_ip");
            log.info("{} client IP deleted, oldCnt = {}, newCnt = {}.", oldCnt - newCnt, oldCnt, newCnt);

            log.info("Cleaning log_domain.");
            oldCnt = dbSession.queryInt("select count(*) from log_domain");
            dbSession.execute("delete from log_domain where domain_id not in (select distinct(domain_id) from log)");
            newCnt = dbSession.queryInt("select count(*) from log_domain");
            log.info("{} domain deleted, oldCnt = {}, newCnt = {}.", oldCnt - newCnt, oldCnt, newCnt);

            return true;
        } catch (Exception e) {
            log.error("DCdIOTD, {}", e.toString());
        }
        // Reached only after an exception has been caught and logged.
        return false;
    }

    public static void main(String[] args) {
        LogCleaner cleaner = new LogCleaner();
        cleaner.cleanLogs();
    }

}
