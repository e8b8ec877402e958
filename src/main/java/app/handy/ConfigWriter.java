/*
 * Builds text of "key = value" lines in memory and writes them to a file under tempDir. Entries
 * stay in the buffer in the order they were added.
 */
package app.handy;

import app.core.AppConstants;
import nxd.util.FileUtil;

public class ConfigWriter {
    private StringBuilder buffer = null;

    public ConfigWriter() {
        buffer = new StringBuilder();
    }

    /**
     * Adds a line, replacing '=' in the domain name with '+'.
     * 
     * @param domain
     * @param target
     */
    public void addEntry(String domain, String target) {
        // Because '=' is the separator, it is swapped out of the key: addEntry("a=b", "c") appends
        // "a+b = c".
        domain = domain.replaceAll("=", "+");
        buffer.append(String.format("%s = %s\n", domain, target));
    }

    @Override
    public String toString() {
        // Trimming drops the final newline, so the last entry has no line break after it.
        return buffer.toString().trim();
    }

    /**
     * Saves as a raw text file.
     * 
     * @param fileName
     *            the relative file name
     */
    public void save(String fileName) {
        // fileName is resolved against tempDir, not against the working directory.
        String fullPath = AppConstants.tempDir + "/" + fileName;
        FileUtil.writeText(fullPath, toString());
    }

}
