/*
 * Opens database sessions for the DAOs: the local config session, and the master session for
 * domain_excluded.
 */
package nxd.dao;

import app.core.DatabaseManager;
import nxd.util.DbSession;

/**
 * Sessions for the DAOs.
 */
public class DaoUtil {
    public static DbSession getDbConfig() {
        return DatabaseManager.getInstance().getConfigSession();
    }

    // domain_excluded: a slave shows the master's, which is where slaves classify.
    public static DbSession getDbJahaslist() {
        return DatabaseManager.getInstance().getMasterSession();
    }
}
