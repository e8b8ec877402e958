package nxd.dao;

import java.util.Arrays;

import app.core.ServerConfig;
import nxd.util.StringUtil;
import nxd.util.NetUtils;
import app.core.AppConstants;

/**
 * Global-DAO
 */

public class GlobalDao {
    // Common info about the product
    public static String getNxName() { return AppConstants.appName; }
    public static String getNxVersion() { return AppConstants.appVersion; }
    public static String getNxCompany() { return "Acme Software"; }
    public static String getNxHomepage() { return "http://www.acme.example"; }
    public static String getNxEmail() { return "support@acme.example"; }

    public static String getWwwTmpPath() { return AppConstants.wwwTmpPath; }

    // Returns new version info
    public static String getNewVersion() {
        // Fetches over the network on every call. Nothing is cached.
        return StringUtil.toStr(NetUtils.fetchUrl("http://www.acme.example/msg/app.ver"));
    }

    // Returns MOTD
    public static String getNewMessage() {
        return StringUtil.toStr(NetUtils.fetchUrl("http://www.acme.example/msg/app.msg"));
    }

    // Returns true if running in demo mode.
    public static boolean getDemoFlag() {
        ServerConfig serverConfig = ServerConfig.getInstance();
        // Read from the shared ServerConfig instance on each call, so a change there shows up
        // immediately.
        return serverConfig.demoFlag;
    }

    // Returns true if new version is available.
    public static boolean hasNewVersion() {
        // Both sides are trimmed so that surrounding whitespace or a trailing newline in the
        // fetched text does not affect the comparison.
        String localVersion = getNxVersion().trim();
        String remoteVersion = getNewVersion().trim();

        // Do not compare if new version number is missing or seems to be very long
        if (StringUtil.isEmpty(remoteVersion) || remoteVersion.length() > 10) {
            return false;
        }

        // Compared part by part as numbers, so 4.10 is newer than 4.9.
        int[] local = Arrays.stream(localVersion.split("\\.")).mapToInt(StringUtil::parseInt).toArray();
        int[] remote = Arrays.stream(remoteVersion.split("\\.")).mapToInt(StringUtil::parseInt).toArray();
        if (Arrays.compare(local, remote) < 0) {
            // Local version is older
            return true;
        }

        return false;
    }

}
