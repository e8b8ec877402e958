/*
 * Wraps zip4j to create an AES-256, maximum-deflate zip of one file and to unpack an archive,
 * decrypting it when needed. extractFirstFile unpacks into a fixed folder under tempDir and
 * returns the path of one extracted file.
 */
package app.handy;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import app.core.AppConstants;
import nxd.util.FileUtil;

public class ZipUtil {

    public static void encryptAndZip(String srcPath, String zipPath, String password) throws ZipException {
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
        // Set the compression level. This value has to be in between 0 to 9
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
        // Encryption must be switched on before the method and the key strength apply.
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
        parameters.setPassword(password);
        ZipFile zipFile = new ZipFile(zipPath);
        // Adds the single source file to the archive at zipPath with these settings.
        zipFile.addFile(new File(srcPath), parameters);
    }

    public static void decryptAndUnzip(String zipPath, String destPath, String password) throws ZipException {
        ZipFile zipFile = new ZipFile(zipPath);
        // The password is applied only when the archive reports encryption, so plain zips also
        // extract.
        if (zipFile.isEncrypted())
            zipFile.setPassword(password);
        zipFile.extractAll(destPath);
    }

    public static String extractFirstFile(String zipPath, String password) throws ZipException {
        String destDir = AppConstants.tempDir + "/nxz";
        // The fixed folder is cleared first so that files from an earlier extraction cannot be
        // returned.
        FileUtil.deleteDir(destDir);
        decryptAndUnzip(zipPath, destDir, password);

        String[] files = FileUtil.listFiles(destDir);
        // Returns whichever file FileUtil.listFiles lists first.
        if (files != null && files.length > 0)
            return files[0];

        // An empty string means nothing was extracted.
        return "";
    }

}
