/*
 * Holds the single shared alert and SMTP mail setup as public fields, filled from the first row of
 * the config database's alert table by load(). Other code reads the fields directly. Values stay
 * at their empty defaults until load() runs or a caller sets them. isConfigured() tells whether
 * enough is set to send mail.
 */
package alert;

import java.util.BitSet;

import app.core.DatabaseManager;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.StringUtil;

/**
 * Manages an alert configuration.
 *
 */
public class AlertConfig {
  private static AlertConfig instance = null;

  public String adminEmail = "";
  public String adminCc = "";  // if multiple emails, delimited by a semi-colon.
  public String smtpHost = "";
  public int smtpPort = 0;
  public boolean smtpSsl = false;
  public String smtpUser = "";
  public String smtpPasswd = "";
  public int period = 0;
  public BitSet alertCategory = null;
  public boolean alertCategoryAll = false;


  private AlertConfig() {

  }


  public static AlertConfig getInstance() {
    if (instance == null) {
      instance = new AlertConfig();
    }

    return instance;
  }


  /**
   * Only the host and admin address are checked, so port zero or empty credentials still count as
   * configured.
   */
  public boolean isConfigured() {
    return StringUtil.isNotEmpty(this.smtpHost) &&
        StringUtil.isNotEmpty(this.adminEmail);
  }


  public void load() {
    String sql = "select * from alert limit 1";

    try (DbSession ss = DatabaseManager.getInstance().openConfigSession();
        DbResultSet rs = ss.querySingle(sql)) {

      adminEmail = rs.getString("admin_email");
      adminCc = rs.getString("admin_cc");

      smtpHost = rs.getString("smtp_host");
      smtpPort = rs.getInt("smtp_port");
      smtpSsl = rs.getBoolean("smtp_ssl");
      smtpUser = rs.getString("smtp_user");
      smtpPasswd = rs.getString("smtp_passwd");
      period = rs.getInt("period");

      String alertCategoryText = rs.getString("alert_category");
      // Only the exact text "ALL" sets the all-categories flag, and the text is still split into
      // bits below.
      alertCategoryAll = alertCategoryText.equals("ALL");

      // A fresh BitSet is made on each load, so bits from an earlier load never linger. Each
      // comma-separated item becomes one set bit, e.g. "3,19" sets bits 3 and 19.
      alertCategory = new BitSet();

      String arr[] = alertCategoryText.split(",");
      for (String s : arr) {
        alertCategory.set(StringUtil.parseInt(s));
      }
    }
  }


  @Override
  public String toString() {
    return "ConfigAlert{" +
        "adminEmail=" + adminEmail +
        ", adminCc=" + adminCc +
        ", smtpHost=" + smtpHost +
        ", smtpPort=" + smtpPort +
        ", smtpSsl=" + smtpSsl +
        ", smtpUser=" + smtpUser +
        ", smtpPasswd=" + smtpPasswd +
        ", period=" + period +
        ", alertCategory=" + alertCategory +
        ", alertCategoryAll=" + alertCategoryAll +
        '}';
  }
}
