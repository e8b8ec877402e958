/*
 * Bulk-loads "domain,category" lines from a file into domain_jahas through one prepared statement,
 * either overwriting existing domains or adding only new ones. importLines filters the lines and
 * keeps only the first line of each domain. It sends batches of 2000 with a commit after each,
 * then sends the rest, and sum adds up the reported row counts. The dictionary cache is cleared
 * afterwards when asked, even if the import failed.
 */
package nxd.dao;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.core.AppConstants;
import app.core.DatabaseManager;
import app.dic.JahasDictionary;
import nxd.util.DbSession;
import nxd.util.StringUtil;

/**
 * Imports "domain,category" text files (UTF-8) into domain_jahas.
 */
public class JahaslistDao {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    // Adds or replaces. Returns the rows imported; clearCache empties JahasDictionary's caches.
    public int importFile(String path, boolean clearCache) {
        return importLines(path, "merge into domain_jahas(domain, category) key(domain) values(?, ?)", false, clearCache);
    }

    // Adds only domains not in the table yet. Returns the rows added.
    public int importFileNewDomainOnly(String path, boolean clearCache) {
        return importLines(path, "insert into domain_jahas(domain, category) select ?, ? from dual"
                + " where not exists (select 1 from domain_jahas where domain = ?)", true, clearCache);
    }

    private int importLines(String path, String sql, boolean newOnly, boolean clearCache) {
        int cnt = 0, lines = 0;
        Set<String> seen = new HashSet<String>();
        try (DbSession dbSession = DatabaseManager.getInstance().getJahasSession();
             BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            PreparedStatement ps = dbSession.prepare(sql);
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] arr = StringUtil.trimAll(line.split(","));
                // Fields after the second are ignored.
                if (arr.length < 2) continue;
                int category = StringUtil.parseInt(arr[1]);
                // the first line of a domain wins
                if (category < 1 || category > AppConstants.maxCategoryId || !seen.add(arr[0])) continue;

                ps.setString(1, arr[0]);
                ps.setInt(2, category);
                // The new-only SQL names the domain twice, in the insert and in the not-exists
                // check.
                if (newOnly) ps.setString(3, arr[0]);
                ps.addBatch();
                // Example: 4500 accepted lines are committed after 2000 and after 4000, and the
                // last 500 after the loop; skipped lines don't count toward the 2000.
                if (++lines % 2000 == 0) {
                    cnt += sum(ps.executeBatch());
                    dbSession.commit();
                }
            }
            cnt += sum(ps.executeBatch());
            dbSession.commit();
        } catch (Exception e) {
            logger.error("JDiF, {}, {}", path, e.toString());
        }
        if (clearCache) {
            JahasDictionary.getInstance().clearCache();
        }
        return cnt;
    }

    private int sum(int[] counts) {
        int out = 0;
        for (int c : counts) {
            // Negative entries, such as JDBC's SUCCESS_NO_INFO, add nothing, so the count can be
            // lower than the rows written.
            if (c > 0) out += c;
        }
        return out;
    }
}
