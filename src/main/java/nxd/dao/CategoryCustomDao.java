/*
 * Reads the category_domain rows of one category, either all of them or only those with a given
 * keyword_flag, sorted by domain, and counts them. Both list methods share selectDomains, which
 * binds the parameters in order and maps each row into a CategoryDomainData. Each call opens and
 * closes its own config session.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.CategoryDomainData;
import nxd.util.DbResultSet;
import nxd.util.DbSession;

/**
 * Domains (and keywords, keyword_flag 1) of the custom categories, table category_domain.
 */
public class CategoryCustomDao {
    public List<CategoryDomainData> selectDomainList(int categoryId) {
        return selectDomains("select * from category_domain where category_id = ? order by domain", categoryId);
    }

    public List<CategoryDomainData> selectDomainList(int categoryId, int keywordFlag) {
        return selectDomains("select * from category_domain where category_id = ? and keyword_flag = ? order by domain",
                categoryId, keywordFlag);
    }

    public int selectDomainCount(int categoryId) {
        try (DbSession dbSession = DaoUtil.getDbConfig()) {
            // Counts every row of the category, keywords included, because keyword_flag is not
            // filtered here.
            return dbSession.queryCount("select count(*) from category_domain where category_id = ?", categoryId);
        }
    }

    /**
     * The varargs bind to the ? marks in order, so their number and order must match the SQL.
     */
    private List<CategoryDomainData> selectDomains(String sql, Object... params) {
        List<CategoryDomainData> list = new ArrayList<CategoryDomainData>();
        try (DbSession dbSession = DaoUtil.getDbConfig();
             DbResultSet rs = dbSession.query(sql, params)) {
            while (rs.next()) {
                CategoryDomainData data = new CategoryDomainData();
                data.id = rs.getInt("id");
                data.categoryId = rs.getInt("category_id");
                data.domain = rs.getString("domain");
                data.keywordFlag = rs.getInt("keyword_flag");
                list.add(data);
            }
        }
        return list;
    }
}
