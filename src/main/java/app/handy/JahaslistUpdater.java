/*
 * Keeps the domain-category list and the classifier ruleset in the databases current. The full
 * rebuilds truncate a table and reload it from a local file or dictionary. The remote updates
 * first fetch a small version file and compare it with a number stored locally, and they download
 * and import only when the two differ. Downloads go into a per-URL folder under REPOSITORY_DIR
 * named by toDirName. The local version is written only after an import succeeds, so a failed run
 * is retried next time. The rulesetUpdated flag lets updateRuleset act at most once per instance.
 */
package app.handy;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;

import app.core.AppConstants;
import app.core.DatabaseManager;
import nxd.dao.ClassifierRulesetDao;
import nxd.dao.JahaslistDao;
import nxd.data.ClassifierRulesetData;
import app.dic.JahasDictionary;
import nxd.util.Clock;
import nxd.util.DbSession;
import nxd.util.FileUtil;
import nxd.util.NetUtils;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JahaslistUpdater {
    private Logger log = null;
    /**
     * Default recat text source; it is processed unless classifier_setup disables the default
     * repository.
     */
    private final String recatListUrl = "http://repo.example/catlist/recatlist.txt";

    /**
     * Upper limit passed to fetchTextWithLimit when a recat text file is downloaded.
     */
    private final int maxFetchSize = 100 * 1000;

    /**
     * Text listing candidate big-list archive URLs, one per line; updateBigList tries them in
     * order.
     */
    private final String bigListIndexUrl = "http://repo.example/catlist/biglist-url.txt";
    /**
     * Remote version number, compared with BIGLIST_VER_FILE before any big-list download.
     */
    private final String bigListVersionUrl = "http://repo.example/catlist/biglist.ver";
    /**
     * Set once updateRuleset has run through its query, so later calls on this instance return
     * early.
     */
    private boolean rulesetUpdated = false;

    public JahaslistUpdater() {
        log = LoggerFactory.getLogger(getClass());
    }

    /**
     * Rebuilds domain_jahas from the zipped baselist. It unzips the first file, reads lines of
     * domain and category, and batch-inserts them. It returns false when the zip is missing, the
     * extraction fails or any database step throws.
     */
    public boolean populateJahaslist() {
        String tempFile;

        log.info("JUpDJ, Populating Jahaslist.");
        if (!FileUtil.exists(AppConstants.BASELIST_FILE)) {
            log.error("JUpDJ, No baselist!");
            return false;
        }

        try {
            // Extraction goes into a cleared temp folder and gives the path of the first extracted
            // file, or an empty string when nothing came out.
            tempFile = ZipUtil.extractFirstFile(AppConstants.BASELIST_FILE, "<baselist-zip-password>");
        } catch (ZipException e) {
            log.error("JahaslistDao.populateDomainJahas, {}", e.toString());
            return false;
        }

        if (StringUtil.isEmpty(tempFile) || !FileUtil.exists(tempFile)) {
            log.error("JUpDJ, No tempFile!");
            return false;
        }
        // Used only for its keys: the first line seen for a domain wins, and later lines for the
        // same domain are skipped.
        HashMap<String, String> seenDomains = new HashMap<>();

        try (DbSession dbSession = DatabaseManager.getInstance().getJahasSession();) {
            final String ccInsertDomainJahas = "insert into domain_jahas(domain, category) values(?, ?)";
            // The table is emptied before the reload, so the file replaces the list instead of
            // merging into it.
            dbSession.execute("truncate table domain_jahas");
            PreparedStatement ps = dbSession.prepare(ccInsertDomainJahas);
            String categoryText;

            log.info("JUpDJ, Starting.");
            int cnt = 0;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(tempFile)));) {
                String line, domain;
                String[] arr;
                int categoryId, j;

                while ((line = br.readLine()) != null) {
                    arr = line.split(",");
                    // Lines with fewer than two comma-separated fields are skipped, and fields
                    // after the second are ignored.
                    if (arr.length < 2)
                        continue;
                    // Example: the line " a.b , 7 " trims to domain "a.b" and category text "7".
                    arr = StringUtil.trimAll(arr);
                    j = 0;
                    domain = arr[j++];
                    categoryText = arr[j++];
                    if (seenDomains.containsKey(domain)) {
                        log.info("JUpDJ, Duplicated domain = {}", domain);
                        continue;
                    }
                    // The domain is marked as seen before its category is checked, so a later line
                    // for it is skipped even when this one is rejected.
                    seenDomains.put(domain, null);
                    categoryId = StringUtil.toInt(categoryText);
                    // Only ids from 1 through maxCategoryId are queued.
                    if (categoryId < 1 || categoryId > AppConstants.maxCategoryId) {
                        log.info("JUpDJ, Invalid categoryId = {}", domain);
                        continue;
                    }

                    ps.setString(1, domain);
                    ps.setInt(2, categoryId);
                    ps.addBatch();

                    // cnt counts the rows queued before this one. The batch is executed and
                    // committed when cnt is a positive multiple of 2000, which keeps the pending
                    // batch bounded.
                    if (cnt > 0 && cnt % 2000 == 0) {
                        try {
                            ps.executeBatch();
                            dbSession.commit();
                        } catch (Exception e) {
                            log.error("JUpDJ, {}", e.toString());
                            // Rethrown so that the outer catch logs it, deletes the temp file and
                            // returns false.
                            throw e;
                        }
                        log.info("JUpDJ, {} rows inserted.", cnt);
                    }

                    cnt++;
                }
                // Flushes the rows queued after the last periodic commit.
                ps.executeBatch();
                dbSession.commit();

                seenDomains.clear();
                seenDomains = null;
                log.info("JUpDJ, {} rows inserted.", cnt);

                log.info("Wait for creating index!");
            }

            // The extracted file is removed on success here, and on failure after the catch below.
            FileUtil.deleteFile(tempFile);
            return true;
        } catch (Exception e) {
            log.error("JUpDJ, {}", e.toString());
        }

        FileUtil.deleteFile(tempFile);

        return false;
    }

    /**
     * Replaces classifier_ruleset with the contents of RULESET_FILE and returns false only when
     * something throws.
     */
    public boolean populateClassifierRuleset() {
        log.info("JUpCR, Populating classification ruleset.");
        try (DbSession dbSession = DatabaseManager.getInstance().getConfigSession()) {
            dbSession.execute("truncate table classifier_ruleset");

            // The returned count is only logged; true is returned even when it is zero.
            int cnt = new ClassifierRulesetDao().importFile(AppConstants.RULESET_FILE, false);
            if (cnt > 0)
                log.info("JUpCR, {} data imported into classification ruleset.", cnt);

            return true;
        } catch (Exception e) {
            log.error("JUpCR, {}", e.toString());
        }
        return false;
    }

    /**
     * Rebuilds category_jahas from the dictionary's category rules, one insert per entry.
     */
    public boolean importCategories() {
        final String ccInsertCategoryJahas = "insert into category_jahas(id, name, description) values(?, ?, ?)";
        try (DbSession dbSession = DatabaseManager.getInstance().getConfigSession();) {
            dbSession.execute("truncate table category_jahas");

            int id;
            String categoryName, description;
            // Each entry is read as id, name and description at positions 0, 1 and 2.
            for (String[] arr : JahasDictionary.loadCategoryRules()) {
                id = StringUtil.toInt(arr[0]);
                categoryName = arr[1];
                description = arr[2];
                // An id above maxCategoryId is only logged; the row is still inserted.
                if (id > AppConstants.maxCategoryId) {
                    log.error("JUuCJ, ID too big! - {}, {}",
                            categoryName, id);
                }
                dbSession.executeWithArgs(ccInsertCategoryJahas, id, categoryName, description);
            }

            return true;
        } catch (Exception e) {
            log.error("JUuCJ, {}", e.toString());
        }

        return false;
    }

    /**
     * Drops an http or https prefix and turns dots, slashes and question marks into underscores:
     * host/dir/list.tgz becomes host_dir_list_tgz.
     */
    private String toDirName(String sUrl) {
        return sUrl.replaceFirst("https?://", "").replaceAll("[\\./\\?]", "_");
    }

    /**
     * The greedy match removes everything up to the last slash: host/dir/list.tgz becomes
     * list.tgz.
     */
    private String toFileName(String sUrl) {
        return sUrl.replaceFirst(".*/", "");
    }

    /**
     * Replaces the scheme and host with the fixed mirror base. It is used only in log lines;
     * downloads still use the original URL.
     */
    private String toMirrorUrl(String sUrl) {
        return sUrl.replaceFirst("https?://[^/]+", "https://mirror.example/");
    }

    /**
     * Returns false on any failed step so that updateBigList can move on to the next URL. Only
     * domains not already in the list are added.
     */
    private boolean addFromBigList(String sUrl) {
        log.info("JU_aB, Adding from biglist. URL = {}", toMirrorUrl(sUrl));

        String dirName = AppConstants.REPOSITORY_DIR + "/" + toDirName(sUrl);
        String tgzName = dirName + "/" + toFileName(sUrl);
        // The folder is created only when it is missing, and failing to create it ends this
        // attempt.
        if (FileUtil.isDirectory(dirName) == false) {
            if (FileUtil.makeDirs(dirName) == false) {
                log.error("JU_aB, Couldn't create a directory. - {}",
                        dirName);
                return false;
            }
        }

        log.info("JU_aB, Downloading {}", toMirrorUrl(sUrl));
        log.info("JU_aB, It has more than 1,400,000 domains classified.");
        log.info("JU_aB, It may take several minutes to update your DB.");

        if (NetUtils.downloadFile(sUrl, tgzName, 6, 5 * 60, 0, true) == false) {
            log.error("JU_aB, Couldn't download {}",
                    toMirrorUrl(sUrl));
            return false;
        }

        try {
            // The archive is unpacked into its own folder, and every .txt file it yields is
            // imported below.
            FileUtil.extractTgz(tgzName, dirName);
        } catch (Exception e) {
            log.error("JU_aB, " + e.toString());
            return false;
        }

        String[] fileNames = FileUtil.listFilesByExt(dirName, "txt");
        if (fileNames == null || fileNames.length == 0) {
            log.info("JU_aB, No file to process in {}", dirName);
            return false;
        }

        int cnt = 0;
        for (String fileName : fileNames) {
            log.info("JU_aB, Loading a text file, {}", fileName);
            cnt += new JahaslistDao().importFileNewDomainOnly(fileName, true);
        }
        if (cnt > 0)
            log.info("JU_aB, {} data added into Jahaslist.", cnt);

        // The folder holding the archive and its extracted files is removed after the import, so
        // the next attempt downloads afresh.
        FileUtil.deleteDir(dirName);

        return true;
    }

    /**
     * Compares the remote big-list version with the one stored in BIGLIST_VER_FILE and, when they
     * differ, imports from the first listed archive URL that succeeds.
     */
    public void updateBigList() {
        log.info("JUaB, Adding from biglist.");

        int oldVer = StringUtil.toInt(FileUtil.readText(AppConstants.BIGLIST_VER_FILE));
        String str = NetUtils.fetchText(bigListVersionUrl, 6);
        if (StringUtil.isEmpty(str)) {
            log.error("JUaB, No version file fetched, {}", bigListVersionUrl);
            return;
        }
        int newVer = StringUtil.toInt(str);
        // A remote value of zero or below is treated as 1, so it can never match a stored version
        // of 0.
        if (newVer <= 0)
            newVer = 1;

        log.info("JUaB, oldVer = {}, newVer = {}.", oldVer, newVer);
        // Any difference, whether up or down, triggers an update.
        if (newVer == oldVer) {
            log.info("JUaB, Nothing to update.");
            return;
        }

        String text = NetUtils.fetchPage(bigListIndexUrl);
        if (StringUtil.isEmpty(text)) {
            log.info("JUaB, text = null!");
            return;
        }

        // URLs are tried in the listed order, and the loop stops at the first successful import.
        // The version file is written only then, so if every URL fails the next run tries again.
        String[] sUrls = text.split("\n");
        for (String sUrl : sUrls) {
            sUrl = sUrl.trim();
            if (addFromBigList(sUrl)) {
                FileUtil.writeText(AppConstants.BIGLIST_VER_FILE, newVer + "");
                log.info("JUaB, Biglist added from {}, newVer = {}",
                        toMirrorUrl(sUrl), newVer);
                break;
            }
        }

    }

    /**
     * Fetches domains from a remote text file when its version file changes.
     * 
     * @param sUrl
     */
    private void updateRecatTxt(String sUrl) {
        // Example: dir/list.txt gives dir/list.ver, and that version is stored as list.ver in the
        // same per-URL folder as the download.
        String verUrl = sUrl.replaceFirst("\\.txt$", "\\.ver");
        String dirName = AppConstants.REPOSITORY_DIR + "/" + toDirName(sUrl);
        String fileName = dirName + "/" + toFileName(sUrl);
        String verFile = dirName + "/" + toFileName(verUrl);

        log.info("JahasUpdate.remoteRecatTxt, Processing {}", fileName);

        if (FileUtil.isDirectory(dirName) == false) {
            if (FileUtil.makeDirs(dirName) == false) {
                log.error("JahasUpdate.remoteRecatTxt, Couldn't create a directory. - {}",
                        dirName);
                return;
            }
        }

        // The stored version is read from this URL's own folder, so each repository keeps its own
        // number.
        int oldVer = StringUtil.toInt(FileUtil.readText(verFile));
        String str = NetUtils.fetchText(verUrl, 6);
        if (StringUtil.isEmpty(str)) {
            log.error("JahasUpdate.remoteRecatTxt, No version file fetched, {}", verUrl);
            return;
        }
        int newVer = StringUtil.toInt(str);
        if (newVer <= 0)
            newVer = 1;
        log.info("JahasUpdate.remoteRecatTxt, oldVer = {}, newVer = {}.", oldVer, newVer);
        if (newVer == oldVer) {
            log.info("JahasUpdate.remoteRecatTxt, Nothing to update.");
            return;
        }

        log.info("JahasUpdate.remoteRecatTxt, Downloading {}", sUrl);
        // The body is fetched as UTF-8 under the maxFetchSize limit and saved locally before it is
        // imported.
        String content = NetUtils.fetchTextWithLimit(sUrl, 6, 60, "UTF-8", maxFetchSize);
        if (StringUtil.isNotEmpty(content)) {
            FileUtil.writeTextWithCharset(fileName, content, "UTF-8");
            int cnt = new JahaslistDao().importFile(fileName, true);
            if (cnt > 0)
                log.info("JahasUpdate.remoteRecatTxt, {} data imported into Jahaslist.", cnt);

            // The version is recorded only after a non-empty download has been imported, so an
            // empty fetch keeps the old version and is retried.
            FileUtil.writeText(verFile, newVer + "");
        } else
            log.error("JahasUpdate.remoteRecatTxt, Empty file, {}", sUrl);
    }

    /**
     * Downloads a tar.gz archive and imports every text file extracted from it.
     * 
     * @param sUrl
     */
    private void updateRecatTgz(String sUrl) {
        // Both list.tgz and list.tar.gz map to list.ver.
        String verUrl = sUrl.replaceFirst("(\\.tgz|\\.tar\\.gz)$", "\\.ver");
        String dirName = AppConstants.REPOSITORY_DIR + "/" + toDirName(sUrl);
        String tgzFile = dirName + "/" + toFileName(sUrl);
        String verFile = dirName + "/" + toFileName(verUrl);

        log.info("JahasUpdate.remoteRecatTgz, Processing {}", tgzFile);
        if (FileUtil.isDirectory(dirName) == false) {
            if (FileUtil.makeDirs(dirName) == false) {
                log.error("JahasUpdate.remoteRecatTgz, Couldn't create a directory. - {}",
                        dirName);
                return;
            }
        }

        int oldVer = StringUtil.toInt(FileUtil.readText(verFile));
        String str = NetUtils.fetchText(verUrl, 6);
        if (StringUtil.isEmpty(str)) {
            log.error("JahasUpdate.remoteRecatTgz, No version file fetched, {}", verUrl);
            return;
        }
        int newVer = StringUtil.toInt(str);
        if (newVer <= 0)
            newVer = 1;

        log.info("JahasUpdate.remoteRecatTxt, oldVer = {}, newVer = {}.", oldVer, newVer);
        if (newVer == oldVer) {
            log.info("JahasUpdate.remoteRecatTgz, Nothing to update.");
            return;
        }

        log.info("JahasUpdate.remoteRecatTgz, Downloading {}", sUrl);
        // A failed download returns without touching the stored version, so the archive is tried
        // again on the next run.
        if (NetUtils.downloadFile(sUrl, tgzFile, 6, 5 * 60, 0, true) == false) {
            log.error("JahasUpdate.remoteRecatTgz, Couldn't download {}", sUrl);
            return;
        }

        try {
            FileUtil.extractTgz(tgzFile, dirName);
        } catch (Exception e) {
            log.error("JahasUpdate.remoteRecatTgz, " + e.toString());
            return;
        }

        String[] fileNames = FileUtil.listFilesByExt(dirName, "txt");
        if (fileNames == null || fileNames.length == 0) {
            log.info("JahasUpdate.remoteRecatTgz, No file to process in {}", dirName);
            return;
        }

        int cnt = 0;
        for (String fileName : fileNames) {
            log.info("JahasUpdate.remoteRecatTgz, Reading a text file, {}", fileName);
            // Unlike addFromBigList, these files go through importFile rather than the
            // new-domain-only import, and the folder is left in place afterwards.
            cnt += new JahaslistDao().importFile(fileName, true);
        }
        if (cnt > 0)
            log.info("JahasUpdate.remoteRecatTgz, {} data imported into Jahaslist.", cnt);

        // Written last, so an update counts as done only once every extracted file has been read.
        FileUtil.writeText(verFile, newVer + "");
    }

    /**
     * Handles the default list first unless classifier_setup disables it. It then routes each URL
     * from setup rows with auto-update enabled by its suffix, and ignores URLs with any other
     * ending.
     */
    public void updateRemoteRecats() {
        String ccDisableDefaultRepository = "select disable_default_repository from classifier_setup";
        String ccServerUrl = "select repository_url from classifier_setup where enable_auto_update = 'TRUE'";
        try (DbSession dbSession = DatabaseManager.getInstance().getConfigSession();) {
            if (!dbSession.queryBoolean(ccDisableDefaultRepository))
                updateRecatTxt(recatListUrl);
        }
        try (DbSession dbSession = DatabaseManager.getInstance().getConfigSession();) {
            String str = dbSession.queryText(ccServerUrl);
            // The query result is treated as one text with one URL per line, and each line is
            // trimmed.
            String[] repositories = StringUtil.trimAll(str.split("\n"));
            for (String sUrl : repositories) {
                if (sUrl.endsWith(".txt"))
                    updateRecatTxt(sUrl);
                else if (sUrl.endsWith(".tgz"))
                    updateRecatTgz(sUrl);
                else if (sUrl.endsWith(".tar.gz"))
                    updateRecatTgz(sUrl);
            }
        }

    }

    /**
     * Deletes the rules for a target whose keyword starts with the given text.
     */
    public void deleteRulesetByTarget(String target, String keyword) {
        final String ccDeleteOldRule = "delete from classifier_ruleset where target = ? and keyword like ?";
        keyword = StringUtil.truncate(keyword, 20);
        // The keyword is cut to 20 characters and each backslash is doubled so LIKE does not take
        // it as an escape: a\b becomes a\\b before the % is appended.
        keyword = keyword.replaceAll("\\\\", "\\\\\\\\");
        try (DbSession dbSession = DatabaseManager.getInstance().getConfigSession();) {
            dbSession.executeWithArgs(ccDeleteOldRule, target, keyword + "%");
        }
    }

    /**
     * Backs up the current ruleset, deletes the rules listed in ruleset-old.txt, then imports
     * RULESET_FILE on top of what remains.
     */
    public void backupAndReimportRuleset() {
        String bakFileName = String.format("ruleset-%s.txt", Clock.formatNow("yyyyMMddHHmm"));
        String destBakFile = AppConstants.tempDir + "/" + bakFileName;
        String movedBakFile = AppConstants.backupDir + "/" + bakFileName;
        // exportFile gets only the bare name, and the move expects the file under tempDir. If
        // either step fails the method stops before any rule is deleted, so deletions happen only
        // once a backup exists.
        if (!new ClassifierRulesetDao().exportFile(bakFileName)) {
            log.error("JUuRT415, Couldn't create a backup file.");
            return;
        }
        if (!FileUtil.moveFile(destBakFile, movedBakFile)) {
            log.error("JUuRT415, Couldn't move the backup file.");
            return;
        }

        String arr[], target, keyword;
        String[] lines = FileUtil.readLines(AppConstants.resourceDir + "/ruleset-old.txt", "UTF-8");
        for (String line : lines) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (StringUtil.isEmpty(line))
                continue;
            if (line.startsWith("#"))
                continue;
            arr = line.split(",");
            // Only rows with exactly four comma fields are used: field 0 is the target, and field
            // 1 is the keyword, converted by toDbKeyword before the prefix delete.
            if (arr.length != 4)
                continue;
            target = arr[0];
            keyword = arr[1];
            deleteRulesetByTarget(target, ClassifierRulesetData.toDbKeyword(keyword));
        }

        log.info("JUuRT415, Importing new one.");
        // The import adds to the rules that were not deleted; the count it returns is not used.
        new ClassifierRulesetDao().importFile(AppConstants.RULESET_FILE, false);
    }

    /**
     * Imports the ruleset file if it isn't done.
     */
    public void updateRuleset() {
        // This check makes the method run at most once per instance.
        if (rulesetUpdated) {
            log.info("JahasUpdate.updateRuleset, Ruleset already updated.");
            return;
        }
        try (DbSession dbSession = DatabaseManager.getSession("config");) {
            int modCnt = dbSession.queryInt("select mod_cnt from classifier_setup");
            // A mod_cnt of 0 replaces every rule with RULESET_FILE, while any other value leaves
            // the rules untouched.
            if (modCnt == 0) {
                log.info("JahasUpdate.updateRuleset, Deleting old rules.");
                dbSession.execute("delete from classifier_ruleset");
                log.info("JahasUpdate.updateRuleset, Importing new one.");
                new ClassifierRulesetDao().importFile(
                        AppConstants.RULESET_FILE, false);
            } else
                log.info("JahasUpdate.updateRuleset, modCnt == {}.", modCnt);
            // Set in both branches, but not when the query or the import throws, so a failed
            // attempt can run again.
            rulesetUpdated = true;
        }
    }

    /**
     * Copies every rule read by ClassifierRulesetDao into the classifier_ruleset table of the
     * "config" session, replacing what was there.
     */
    public void copyRulesetToSlave() {
        log.info("JahasUpdate.copyRulesetToSlaveLocalDb, Copying ruleset into a slave node.");
        // All rules are read into memory before the target table is truncated.
        final List<ClassifierRulesetData> rules = new ClassifierRulesetDao().selectList();
        try (DbSession dbSession = DatabaseManager.getSession("config");) {
            dbSession.execute("truncate table classifier_ruleset");
            for (ClassifierRulesetData rule : rules) {
                dbSession.executeWithArgs("insert into classifier_ruleset(target, keyword, points, category_id) values(?, ?, ?, ?)",
                        rule.target, rule.keyword, rule.points, rule.categoryId);
            }
        } catch (Exception e) {
            // An error during the inserts is logged here, and the rules after it are not copied.
            log.error("JahasUpdate.copyRulesetToSlaveLocalDb, " + e.toString());
        }
    }

    public static void main(String[] args) {
        JahaslistUpdater updater = new JahaslistUpdater();
        // The recat update runs before the big-list update.
        updater.updateRemoteRecats();

        updater.updateBigList();
    }
}
