package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.DynamicDomainData;
import nxd.util.DbSession;
import nxd.util.StringUtil;
import nxd.util.DbResultSet;

/**
 * Dynamic-Domain-DAO
 */

public class DynamicDomainDao extends FirstDao {
    // Builds and returns 'where' SQL part according to searchOption
    // Returns empty string if there is no where statement.
    private String buildWhere() {
        String whereStr = searchOption.toSql(12);

        if (StringUtil.isEmpty(whereStr)) return "";
        else return " where " + whereStr;
    }

    // Adds keyword to searchOption.
    public void addKw(String keyword) {
        // Only the first keyword is kept. Later calls do nothing while searchOption already holds
        // entries.
        if (searchOption.size() > 0) {
            return;
        }

        // The same keyword is applied to both the domain and ip columns.
        searchOption.addKw("domain", keyword, 2);
        searchOption.addKw("ip", keyword, 2);
    }

    // Returns number of rows in the table according to search option.
    public int selectCount() {
        String whereStr = buildWhere();

        DbSession dbSession = DaoUtil.getDbConfig();
        int count = dbSession.queryCount("select count(*) from dynamic_domain" + whereStr);
        dbSession.close();
        return count;
    }

    // List all dynamic domains according to searchOption
    public List<DynamicDomainData> selectList() {
        String whereStr = buildWhere();

        int offset = StringUtil.calcOffset(limit, page);
        List<DynamicDomainData> list = new ArrayList<DynamicDomainData>();

        String sql = "select * from dynamic_domain" + whereStr;
        // Ordering by domain keeps pages stable between requests. selectCount builds the same
        // where part, so page totals match the listed rows.
        sql += String.format(" order by domain limit %s, %s", offset, limit);

        DbSession dbSession = DaoUtil.getDbConfig();
        DbResultSet rs = dbSession.queryAll(sql);

        while(rs.next()) {
            DynamicDomainData domainData = new DynamicDomainData();
            domainData.id = rs.getInt("id");
            domainData.domain = rs.getString("domain");
            domainData.ip = rs.getString("ip");
            domainData.mtime = rs.getString("mtime");

            list.add(domainData);
        }

        rs.close();
        dbSession.close();

        return list;
    }
}
