package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.ExcludedData;
import nxd.util.DbSession;
import nxd.util.StringUtil;
import nxd.util.DbResultSet;

/**
 * Excluded-Domains-DAO
 */

public class ExcludedDao extends FirstDao {
    // Adds keyword to searchOption.
    public void addKw(String keyword) {
        // Only the first keyword is kept. Later calls do nothing while searchOption already holds
        // an entry.
        if (searchOption.size() > 0) {
            return;
        }

        searchOption.addKw("domain", keyword, 2);
    }

    // Builds and returns 'where' SQL part according to searchOption
    // Returns empty string if there is no where statement.
    private String buildWhere() {
        String whereStr = searchOption.toSql(12);

        if (StringUtil.isEmpty(whereStr)) return "";
        else return " where " + whereStr;
    }

    // Returns number of rows in the table according to search option.
    public int selectCount() {
        String whereStr = buildWhere();

        // This table is reached through getDbJahaslist, not the config session used by the other
        // DAOs. try-with-resources closes the session even if the query throws.
        try (DbSession dbSession = DaoUtil.getDbJahaslist()) {
            return dbSession.queryCount("select count(*) from domain_excluded" + whereStr);
        }
    }

    // Delete the entry which matches given id.
    // Always returns true.
    public boolean delete(int id) {
        String sql = "delete from domain_excluded where id = ?";
        Object[] params = {id};

        try (DbSession dbSession = DaoUtil.getDbJahaslist()) {
            // The result of execute is not checked and no change is marked, so callers get true
            // even when no row had this id.
            dbSession.execute(sql, params);
        }

        return true;
    }

    // Deletes all excluded domains
    // Always returns true.
    public boolean deleteAll() {
        // Empties the whole table in one statement instead of deleting row by row.
        String sql = "truncate table domain_excluded";

        try (DbSession dbSession = DaoUtil.getDbJahaslist()) {
            dbSession.execute(sql);
        }

        return true;
    }

    // Fills database result into an instance of ExcludedData and returns it.
    public ExcludedData fillData(DbResultSet rs) {
        // Shared by selectList and selectOne so that both map columns the same way.
        ExcludedData excludedData = new ExcludedData();

        excludedData.id = rs.getInt("id");
        excludedData.ctime = rs.getString("ctime");
        excludedData.domain = rs.getString("domain");
        excludedData.reason = rs.getString("reason");

        return excludedData;
    }

    // List all excluded domains according to searchOption
    public List<ExcludedData> selectList() {
        String whereStr = buildWhere();

        int offset = StringUtil.calcOffset(limit, page);

        List<ExcludedData> list = new ArrayList<ExcludedData>();

        String sql = "select * from domain_excluded" + whereStr;
        // Highest ids come first. The offset is derived from page and limit, so both must be set
        // before calling.
        sql += String.format(" order by id desc limit %s, %s", offset, limit);

        try (DbSession dbSession = DaoUtil.getDbJahaslist()) {
            try (DbResultSet rs = dbSession.queryAll(sql)) {
                while (rs.next()) {
                    list.add(fillData(rs));
                }
            }
        }

        return list;
    }

    // Returns One domain data which matches given id. Returns null if given id is not exist.
    public ExcludedData selectOne(int id) {
        String sql = "select * from domain_excluded where id = ?";
        ExcludedData excludedData = null;
        Object[] params = {id};

        try (DbSession dbSession = DaoUtil.getDbJahaslist()) {
            try (DbResultSet rs = dbSession.queryOne(sql, params)) {
                // When no row matches the id, excludedData stays null, and that null is returned
                // to the caller.
                if (rs != null) {
                    excludedData = fillData(rs);
                }
            }
        }

        return excludedData;
    }
}
