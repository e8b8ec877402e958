/*
 * Base for the DAOs. Each construction reloads log4j from the application properties file,
 * pointing its rolling file appender at the app's log path. It then sets up a logger named after
 * the subclass, the shared ChangeTracker and an empty SearchOption.
 */
package nxd.dao;

import java.util.Properties;

import nxd.util.FileUtil;
import nxd.tracker.ChangeTracker;
import app.core.AppConstants;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * First DAO
 */

class FirstDao {
    protected ChangeTracker tableWatcher = null;
    protected Logger logger = null;

    /**
     * Subclasses turn limit and page into an SQL offset with StringUtil.calcOffset.
     */
    public int limit = 50; 
    public int page = 1;
    public SearchOption searchOption = null;  

    // Logger configuration will be initialized from this class.
    public FirstDao() {
        // Configure log4j
        Properties prop = FileUtil.readProperties(AppConstants.propertiesPath);
        // The override goes into the properties before configure reads them, so it replaces any
        // file path given in the properties file.
        prop.setProperty("log4j.appender.rollingfile.File", AppConstants.logFilePath);
        PropertyConfigurator.configure(prop);

        logger = LoggerFactory.getLogger(this.getClass());
        tableWatcher = ChangeTracker.getInstance();

        searchOption = new SearchOption();
    }
}
