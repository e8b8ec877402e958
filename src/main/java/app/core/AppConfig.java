/*
 * Supplies the application name and report URL, read from the properties file at
 * AppConstants.configFile, with the built-in name as fallback.
 */
package app.core;

import java.util.Properties;

import nxd.util.FileUtil;
import nxd.util.StringUtil;

/**
 * The customized application configuration.
 */
public class AppConfig {
  private static AppConfig instance = null;

  private String appName = "";
  private String rptUrl = "";


  private AppConfig() {
    load();
  }


  /**
   * Returns the instance of the customized application configuration.
   */
  public static AppConfig getInstance() {
    if (instance == null) {
      instance = new AppConfig();
    }

    return instance;
  }


  public final void load() {
    Properties p = FileUtil.loadProperties(AppConstants.configFile);
    // With no properties file the current values stay as they are, so getAppName() falls back to
    // the default.
    if (p == null) {
      return;
    }

    appName = StringUtil.nullToEmpty(p.get("appname")).trim();
    rptUrl = StringUtil.nullToEmpty(p.get("rpt_url")).trim();
  }

  public String getAppName() {
    if (StringUtil.isNotEmpty(appName)) {
      return appName;
    }

    return AppConstants.appName;
  }


  /**
   * True only when a name is set and differs from the built-in one, so setting the default name
   * counts as not custom.
   */
  public boolean hasCustomName() {
    return StringUtil.isNotEmpty(appName) && !appName.equals(AppConstants.appName);
  }


  public String getRptUrl() {
    if (StringUtil.isNotEmpty(rptUrl)) {
      return rptUrl;
    }

    return "";
  }

}
