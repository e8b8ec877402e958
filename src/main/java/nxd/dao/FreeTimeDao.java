/*
 * Manages the free_time rows in the config database: count, a list ordered by start time, delete
 * by id, and insert with weekday validation. Both write methods close their session before
 * checking the result. They mark free_time changed on the tracker only when executeUpdate reports
 * success.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.FreeTimeData;
import nxd.util.DbSession;
import nxd.util.StringUtil;
import nxd.util.DbResultSet;

/**
 * Free-Time-DAO
 */

public class FreeTimeDao extends FirstDao {
    // Returns number of rows in the table.
    public int selectCount() {
        DbSession dbSession = DaoUtil.getDbConfig();
        int count = dbSession.queryCount("select count(*) from free_time");
        dbSession.close();
        return count;
    }

    // List all FreeTimes
    public List<FreeTimeData> selectList() {
        List<FreeTimeData> list = new ArrayList<FreeTimeData>();

        DbSession dbSession = DaoUtil.getDbConfig();
        // Every row is returned sorted by stime, with no paging or search filter.
        DbResultSet rs = dbSession.queryAll("select * from free_time order by stime");

        while (rs.next()) {
            FreeTimeData freeTimeData = new FreeTimeData();

            freeTimeData.id = rs.getInt("id");
            freeTimeData.stime = rs.getString("stime");
            freeTimeData.etime = rs.getString("etime");
            freeTimeData.wday = rs.getString("wday");
            freeTimeData.description = rs.getString("description");

            list.add(freeTimeData);
        }

        rs.close();
        dbSession.close();

        return list;
    }

    // Delete the entry which matches given id.
    // Returns true on success, otherwise false.
    public boolean delete(int id) {
        String sql = "delete from free_time where id = ?";
        Object[] params = {id};

        DbSession dbSession = DaoUtil.getDbConfig();
        // The session is closed before dbOut is examined, so it is released whether or not the
        // delete succeeded.
        boolean dbOut = dbSession.executeUpdate(sql, params);
        dbSession.close();

        if (! dbOut) {
            logger.error("DB error!");
            return false;
        }

        tableWatcher.markChanged("free_time");

        return true;
    }

    // Validates wday array.
    // Returns true if all days are OK, otherwise false.
    private boolean validateWeekdays(FreeTimeData freeTimeData) {
        // Null and empty arrays are rejected before the loop, which would otherwise accept them,
        // since it loops over no days.
        if (freeTimeData.wdayArr == null || freeTimeData.wdayArr.length == 0) {
            logger.error("FTDcP, No weekday selected!");
            return false;
        }

        int day;

        for (String s : freeTimeData.wdayArr) {
            // Each entry must parse to 1..7. For example, ["1","5"] passes, while ["0"] or ["8"]
            // rejects the whole entry at the first bad day.
            day = StringUtil.parseInt(s);

            if (day < 1 || day > 7) {
                logger.error("FTDcP, Invalid day found!");
                return false;
            }
        }

        return true;
    }

    // Creates a new free time entry.
    // Returns true on success, otherwise false.
    public boolean insert(FreeTimeData freeTimeData) {
        // Sanitizing runs before validation, so the weekday check sees the cleaned array.
        freeTimeData.sanitize();

        if (! validateWeekdays(freeTimeData)) {
            return false;
        }

        // For example, ["1","3","5"] is stored as "1,3,5"; selectList reads this column back as
        // the plain string wday, not as wdayArr.
        String wday = StringUtil.join(freeTimeData.wdayArr, ",");       // Weekdays in comma separated format

        DbSession dbSession = DaoUtil.getDbConfig();

        String sql = "insert into free_time(stime, etime, wday, description) values(?, ?, ?, ?)";
        Object[] params = {freeTimeData.stime, freeTimeData.etime, wday, freeTimeData.description};
        boolean dbOut = dbSession.executeUpdate(sql, params);
        dbSession.close();

        if (! dbOut) {
            logger.error("DB error!");
            return false;
        }

        // The change is signalled only after a successful insert, as in delete.
        tableWatcher.markChanged("free_time");

        return true;
    }
}
