package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.util.StringUtil;

/**
 * Keyword filter for the list DAOs. The keyword is put into the SQL text (the DAOs append
 * toSql() to their statements), so quotes and LIKE wildcards are escaped.
 */
public class SearchOption {
    private final List<String> entries = new ArrayList<String>();

    // matchType 2 = contains (the only type used). A blank keyword is ignored.
    public void addKw(String column, String keyword, int matchType) {
        if (StringUtil.isBlank(keyword)) {
            return;
        }
        String kw = keyword.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
        entries.add(column + " like '%" + kw + "%'");
    }

    public int size() {
        return entries.size();
    }

    // The entries ORed in parentheses (joinCode 12 is the only one used); "" when there are none.
    public String toSql(int joinCode) {
        if (entries.isEmpty()) {
            return "";
        }
        return "(" + String.join(" or ", entries) + ")";
    }
}
