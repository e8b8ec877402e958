package alert;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.AppConfig;
import app.core.AppConstants;
import app.core.ClusterInfo;
import app.core.DatabaseManager;
import app.core.LicenseManager;
import app.core.ServerConfig;
import nxd.dao.GlobalDao;
import app.dic.CategoryIndex;
import app.dic.SeenTracker;
import app.log.LogFacade;
import app.thread.ReasonText;
import nxd.util.Clock;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.FileUtil;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background thread that polls each second and acts once per new minute value. It only queues
 * emails on AlertPostBox, whose own thread sends them.
 */
public class AlertManager extends Thread {
  private Logger log = null;

  private ServerConfig sysConfig = null;
  private AlertConfig alertConfig = null;
  private AlertPostBox postBox = null;
  private Configuration templateConfig = null;
  private AppConfig appConfig = null;
  private CategoryIndex categoryIndex = null;


  public AlertManager() {
    setName("AlertMan");
    log = LoggerFactory.getLogger(getClass());

    sysConfig = ServerConfig.getInstance();
    alertConfig = AlertConfig.getInstance();
    postBox = AlertPostBox.getInstance();
    appConfig = AppConfig.getInstance();
    categoryIndex = CategoryIndex.getInstance();

    // an email template engine.
    try {
      // Template engine logging is turned off. A failure here is logged and leaves templateConfig
      // null, so later template use fails inside buildViolationHtml's catch and yields null.
      freemarker.log.Logger.selectLoggerLibrary(freemarker.log.Logger.LIBRARY_NONE);

      templateConfig = new Configuration();
      templateConfig.setDirectoryForTemplateLoading(new File(AppConstants.TEMPLATE_DIR));
    } catch (Exception e) {
      log.error("AMAM, {}", e.toString());
    }
  }


  /**
   * Reads the template file on every call and substitutes only the first ${message} placeholder.
   */
  public static String renderAlertTemplate(String message) {
    String fpath = AppConstants.TEMPLATE_DIR + "/alert-email.ftl";
    return FileUtil.readText(fpath).replaceFirst("\\$\\{message\\}", message);
  }


  /**
   * Builds the violation table for times from stime up to but not including etime, newest first.
   * At most 1000 rows are read before category filtering. Returns null when no row survives or the
   * template fails.
   */
  private String buildViolationHtml(String stime, String etime) {
    List dataList = new ArrayList();

    String sql = DatabaseManager.getViolationSql();
    // Times are yyyyMMddHHmm strings, so string comparison follows chronological order.
    sql += String.format(" and ctime >= '%s' and ctime < '%s'", stime, etime);
    sql += " order by id desc limit 1000";

    DbSession ss = DatabaseManager.getInstance().openLogSession();
    DbResultSet rs = ss.query(sql);

    while (rs.next()) {
      // returns and converts data to be passed onto a freeMarker.
      String ctime = rs.getString("ctime");
      int blockFlag = rs.getInt("block_flag");
      int reasonId = rs.getInt("reason_id");
      String domain = rs.getString("domain");
      String cltIp = rs.getString("clt_ip");
      String user = rs.getString("user");
      String policy = rs.getString("policy");
      String grp = rs.getString("grp");
      String category = rs.getString("category");
      int cnt = rs.getInt("cnt");
      int type = rs.getInt("type");
      String detail = rs.getString("detail");

      String reason = ReasonText.getText(reasonId);
      // Reason 122 shows the row's detail text instead of the stock reason text.
      if (reasonId == 122)
        reason = detail;

      // checks the user configured category flag.
      if (alertConfig.alertCategoryAll == false && (reasonId == 3 || reasonId == 19)) {
        BitSet testBs = categoryIndex.toBitSet(category);  // a test subject
        testBs.and(alertConfig.alertCategory);

        if (testBs.isEmpty()) {
          log.debug("AMgAVT, Test category empty for {}", domain);
          continue;  // do nothing, if none in the selected.
        }
      }

      Map<String, Object> map = new HashMap<>();
      map.put("ctime", Clock.convertFormat("yyyyMMddHHmm", "MM/dd HH:mm", ctime));
      map.put("block_yn", (blockFlag == 1) ? "Y" : "N");
      map.put("reason", reason);
      map.put("domain", domain);
      map.put("clt_ip", cltIp);
      map.put("user", user);
      map.put("policy", policy);
      // Adds a space after each comma for display, e.g. "a,b" becomes "a, b".
      map.put("grp_line", grp.replaceAll(",", ", "));
      map.put("category_line", category.replaceAll(",", ", "));
      map.put("cnt", cnt + "");
      map.put("type", StringUtil.toStr(type));  // to string

      // a table row data
      dataList.add(map);
    }

    rs.close();
    ss.close();

    if (dataList.isEmpty()) {
      return null;  // nothing
    }

    Map<String, Object> map = new HashMap<>();
    map.put("data_list", dataList);

    // processes a freeMaker template.
    String out = null;
    try {
      Template template = templateConfig.getTemplate("access-violation.ftl");
      StringWriter w = new StringWriter();
      template.process(map, w);
      out = w.getBuffer().toString();
    } catch (Exception e) {
      log.error("AMgSVT, {}", e.toString());
    }

    return out;
  }


  // sends an access violation email alert.
  private void sendAccessViolationAlert() {
    String etime = Clock.formatNow("yyyyMMddHHmm");
    // Start time is period minutes back, passed as a negative offset; e.g. period 15 gives -900.
    String stime = Clock.formatOffset("yyyyMMddHHmm", 60 * alertConfig.period * -1);  // in an alert period.
    LogFacade.getInstance().flush();  // the rows of the last minute may still be waiting there.

    String html = buildViolationHtml(stime, etime);
    if (html == null) {
      log.debug("AMwAVE, Nothing to send for access violation email, stime = {}, etime = {}.", stime, etime);
      return;
    }

    log.info("AMwAVE, Adding an access violation email, stime = {}, etime = {}.", stime, etime);

    // Sender and recipient are both adminEmail; only this alert copies adminCc.
    postBox.addEmail(
        appConfig.getAppName() + ", Access Violation.", html, alertConfig.adminEmail, alertConfig.adminEmail, alertConfig.adminCc);
  }


  // sends an alert email for a master node down event.
  private void sendMasterDownAlert() {
    log.info("AMwMDE, Adding a master node down alert email.");

    String html = renderAlertTemplate(String.format("Cluster master node down at %s.", ClusterInfo.getInstance().masterIp));

    postBox.addEmail(
        appConfig.getAppName() + ", Master node down!", html, alertConfig.adminEmail, alertConfig.adminEmail, "");
  }


  private void sendSlaveDownAlert(String slaveIp) {
    log.info("AMwSDE, Adding a slave node down alert email.");

    String html = renderAlertTemplate(String.format("Cluster slave node down, %s.", slaveIp));

    postBox.addEmail(
        appConfig.getAppName() + ", Slave node down!", html, alertConfig.adminEmail, alertConfig.adminEmail, "");
  }


  // checks a license user limitation violation.
  private void checkLicenseViolation() {
    LicenseManager m = LicenseManager.getInstance();

    if (!m.isUserLimitExceeded()) {
      return;
    }

    String html = renderAlertTemplate("License violation, too many users!");

    postBox.addEmail(
        appConfig.getAppName() + ", License violation!", html, alertConfig.adminEmail, alertConfig.adminEmail, "");
  }


  // sends a license expiry alert email when the expiration date is near.
  private void checkLicenseExpiry() {
    LicenseManager m = LicenseManager.getInstance();

    if (m.isUnregistered()) {
      // a license has not been registered yet.
      return;
    }

    if (m.isExpired() || m.isTerminated()) {
      // a license has been terminated already.
      return;
    }

    int days = Clock.daysBetween("yyyyMMdd", m.getExpDate(), Clock.formatNow("yyyyMMdd"));

    // Sends when days is a multiple of 3 and at most 15, or exactly 30. For example 30, 15, 12,
    // ..., 0 send, while 18 and 27 do not.
    if (days % 3 != 0) {
      // alerts once every 3 days
      return;
    } else if (days > 15 && days != 30) {
      // if more than 15 days remain, alerts only at 30 days.
      return;
    }

    String expDate = Clock.convertFormat("yyyyMMdd", "yyyy-MM-dd", m.getExpDate());  // expiration date
    String html = renderAlertTemplate(String.format("License expires on %s!", expDate));

    postBox.addEmail(
        appConfig.getAppName() + ", License warning!", html, alertConfig.adminEmail, alertConfig.adminEmail, "");
  }


  private void checkNewVersion() {
    // A custom name skips the check entirely.
    if (appConfig.hasCustomName()) {
      return;  // does not check if an application has a custom name.
    } else if (!GlobalDao.hasNewVersion()) {
      return;
    }

    String newVer = GlobalDao.getNewVersion();

    String html = renderAlertTemplate(String.format("New version of %s has been released! The newest version of %s is %s.",
       appConfig.getAppName(), appConfig.getAppName(), newVer));

    postBox.addEmail(
        appConfig.getAppName() + ", New update has been released!", html, alertConfig.adminEmail, alertConfig.adminEmail, "");
  }


  @Override
  public void run() {
    ClusterInfo clusterInfo = ClusterInfo.getInstance();
    SeenTracker seenTracker = SeenTracker.getInstance();

    // Comparing against the last minute seen makes each schedule below run at most once per minute
    // value. If the thread starts while the minute is 0, that minute is skipped.
    int prevMinute = 0;

    while (true) {
      StringUtil.sleep(1000);

      int minute = Clock.currentMinute();
      if (minute == prevMinute) {
        continue;
      }
      prevMinute = minute;

      // checks node down.
      // once every 5 minutes, a slave node checks a master node status.
      if (minute % 5 == 0) {
        // Only slaves report a down master; masters report each configured slave that SeenTracker
        // does not see as alive. The alert repeats every 5 minutes while the condition holds.
        if (sysConfig.slaveFlag && clusterInfo.masterDown) {
          sendMasterDownAlert();
        }

        // once every 5 minutes, if a master node,
        // checks slave nodes down.
        if (sysConfig.masterFlag) {
          for (String slaveIp : sysConfig.slaveIpArr) {
            if (!seenTracker.isAlive(slaveIp)) {
              sendSlaveDownAlert(slaveIp);
            }
          }
        }
      }


      // once every 120 minutes.
      if (minute % 120 == 0) {
        checkLicenseViolation();
      }

      // once a day.
      if (minute % 1440 == 0) {
        checkLicenseExpiry();
      }

      // once a day
      if (minute % 1440 == 0) {
        checkNewVersion();
      }

      // alerts. checks that an alert is configured!
      // once a period
      if (alertConfig.period > 0 && minute % alertConfig.period == 0) {
        // if a slave node, it does nothing
        if (!sysConfig.slaveFlag) {
          sendAccessViolationAlert();
        }
      }
    }
  }
}
