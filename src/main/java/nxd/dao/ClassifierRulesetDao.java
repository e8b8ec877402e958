/*
 * Moves classifier rules between classifier_ruleset and a comma-separated text file, and reads
 * them for display. importFile inserts valid file lines into the local config table, and
 * exportFile writes every row in id order to the temp directory. selectList reads the master's
 * rows and adds each category's name. Keywords pass through ClassifierRulesetData's conversions in
 * both directions, so a keyword containing a comma survives a round trip.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.core.AppConstants;
import app.core.DatabaseManager;
import app.dic.JahasDictionary;
import nxd.data.ClassifierRulesetData;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.FileUtil;
import nxd.util.StringUtil;

/**
 * classifier_ruleset and its file form: UTF-8 lines "target,keyword,points,category id", commas
 * in the keyword written as "&#44;".
 */
public class ClassifierRulesetDao {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    // Adds the rules of the file to the local config (the callers empty the table first).
    // Every caller passes false; the flag has no use here.
    public int importFile(String path, boolean flag) {
        int cnt = 0;
        String sql = "insert into classifier_ruleset(target, keyword, points, category_id) values(?, ?, ?, ?)";
        try (DbSession dbSession = DatabaseManager.getInstance().getConfigSession()) {
            for (String line : FileUtil.readLines(path, "UTF-8")) {
                if (StringUtil.isBlank(line) || line.trim().startsWith("#")) continue;
                // A line must split into exactly four fields; a raw comma in the keyword gives
                // five, and the line is skipped, so commas have to be written as "&#44;".
                String[] arr = line.trim().split(",");
                if (arr.length != 4) continue;

                ClassifierRulesetData rule = new ClassifierRulesetData();
                rule.target = arr[0].trim();
                rule.keyword = ClassifierRulesetData.toDbKeyword(arr[1]);
                rule.points = StringUtil.parseInt(arr[2].trim());
                rule.categoryId = StringUtil.parseInt(arr[3].trim());
                rule.sanitize();
                // Counts only rows whose insert reports success, so the result can be lower than
                // the number of data lines.
                if (dbSession.execute(sql, rule.target, rule.keyword, rule.points, rule.categoryId)) cnt++;
            }
        }
        return cnt;
    }

    // Writes every rule to tempDir/fileName.
    public boolean exportFile(String fileName) {
        StringBuilder out = new StringBuilder();
        try (DbSession dbSession = DatabaseManager.getInstance().getConfigSession();
             DbResultSet rs = dbSession.query("select * from classifier_ruleset order by id")) {
            while (rs.next()) {
                out.append(rs.getString("target")).append(',')
                        .append(ClassifierRulesetData.toFileKeyword(rs.getString("keyword"))).append(',')
                        .append(rs.getInt("points")).append(',')
                        .append(rs.getInt("category_id")).append('\n');
            }
        }
        // The file is written only after the whole query has been read; an empty table gives an
        // empty file.
        boolean ok = FileUtil.writeFile(AppConstants.tempDir + "/" + fileName, out.toString());
        if (!ok) logger.error("CRDeF, Couldn't write {}", fileName);
        return ok;
    }

    // On a slave this reads the master's ruleset (it is copied into the slave's config).
    public List<ClassifierRulesetData> selectList() {
        List<ClassifierRulesetData> list = new ArrayList<ClassifierRulesetData>();
        try (DbSession dbSession = DatabaseManager.getInstance().getMasterSession("config");
             DbResultSet rs = dbSession.query("select * from classifier_ruleset order by id")) {
            while (rs.next()) {
                ClassifierRulesetData rule = new ClassifierRulesetData();
                rule.id = rs.getInt("id");
                rule.target = rs.getString("target");
                rule.keyword = rs.getString("keyword");
                rule.points = rs.getInt("points");
                rule.hits = rs.getInt("hits");
                rule.categoryId = rs.getInt("category_id");
                // Names come from JahasDictionary.loadCategories, called once per row; an id with
                // no entry gives whatever StringUtil.toStr makes of null.
                rule.categoryName = StringUtil.toStr(JahasDictionary.loadCategories().get(rule.categoryId));
                list.add(rule);
            }
        }
        return list;
    }
}
