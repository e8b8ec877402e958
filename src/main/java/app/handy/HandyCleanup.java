/*
 * Deletes every entry in the two temp folders at start-up and logs how many were removed; any
 * exception ends the clean-up with an error log and is not passed on.
 */
package app.handy;

import java.io.File;

import app.core.AppConstants;
import nxd.util.FileUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start-up clean-up: empties the temp folders of what a previous run left there.
 */
public class HandyCleanup {
    private Logger log = LoggerFactory.getLogger(getClass());

    public void cleanup() {
        try {
            int cnt = emptyDir(AppConstants.tempDir) + emptyDir(AppConstants.wwwTmpPath);
            log.info("HCc, {} leftover entries removed from the temp folders.", cnt);
        } catch (Exception e) {
            log.error("HCc, {}", e.toString());
        }
    }

    // Deletes what the folder holds and keeps the folder; returns the number of entries deleted.
    private int emptyDir(String dir) {
        File[] files = new File(dir).listFiles();
        // listFiles gives null when the folder is missing or not a directory.
        if (files == null) {
            return 0;
        }
        for (File f : files) {
            FileUtil.deleteDir(f.getPath());
        }
        // Counts the entries listed, whether or not each delete succeeded.
        return files.length;
    }
}
