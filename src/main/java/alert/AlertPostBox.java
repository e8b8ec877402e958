/*
 * Queues alert emails from any thread and sends them one at a time on its own thread, using the
 * SMTP fields of the shared AlertConfig. addEmail() puts a message in a bounded queue. run()
 * blocks on take() and hands each message to sendEmail(), which builds an HtmlEmail with the
 * server, optional login, To, From, CC list and timeouts. The config is read at send time, so
 * changes made after queuing still apply. sendTestEmail() skips the queue and sends at once.
 */
package alert;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import nxd.util.StringUtil;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertPostBox extends Thread {
  private static AlertPostBox instance = null;

  private Logger log = null;
  private AlertConfig alertConfig = null;
  private BlockingQueue<QueuedEmail> queue = null;

  private final int connectTimeoutSec = 6;
  private final int socketTimeoutSec = 6;


  private AlertPostBox() {
    log = LoggerFactory.getLogger(getClass());  // a generic logger

    this.alertConfig = AlertConfig.getInstance();
    // Once 1024 emails wait unsent, add() throws IllegalStateException, which addEmail() catches
    // and logs. Further emails are dropped until the sender catches up.
    this.queue = new ArrayBlockingQueue<QueuedEmail>(1024);  // max 1024, emails in a queue.
  }


  public static AlertPostBox getInstance() {
    if (instance == null) {
      instance = new AlertPostBox();
    }

    return instance;
  }


  private void sendEmail(QueuedEmail mail) {
    // Checked for each email at send time. When the host or admin address is empty, the email is
    // logged and discarded, not retried.
    if (!alertConfig.isConfigured()) {
      log.info("PBsE, An email discarded as the alert email setup inactive! - {}", mail.subject);
      return;
    }

    HtmlEmail email = new HtmlEmail();

    try {
      email.setCharset("UTF-8");

      email.setHostName(this.alertConfig.smtpHost);
      email.setSmtpPort(this.alertConfig.smtpPort);
      email.setSSL(this.alertConfig.smtpSsl);

      // A login is set only when a user name is given, so a password on its own is ignored.
      if (StringUtil.isNotEmpty(alertConfig.smtpUser)) {
        email.setAuthentication(alertConfig.smtpUser, alertConfig.smtpPasswd);
      }

      email.addTo(mail.toEmail);
      email.setFrom(mail.fromEmail);

      // adds CC emails, multiple addresses can be delimited by a semi-colon.
      if (StringUtil.isNotEmpty(mail.ccList)) {
        // Addresses separated by ";" are trimmed, so spaces around them are allowed; blank ones are skipped.
        String arr[] = mail.ccList.split(";");
        for (String ccEmail : arr) {
          if (StringUtil.isNotBlank(ccEmail)) {
            email.addCc(ccEmail.trim());
          }
        }
      }

      email.setSubject(mail.subject);
      email.setHtmlMsg(mail.htmlContent);

      // The fields hold seconds and HtmlEmail takes milliseconds, so 6 becomes 6000.
      email.setSocketConnectionTimeout(connectTimeoutSec * 1000);
      email.setSocketTimeout(socketTimeoutSec * 1000);

      email.send();

      log.info("PBsE, An alert email has been sent, {}", mail.subject);
    } catch (EmailException e) {
      // A failed send is logged and that email is gone, and the loop moves on to the next one.
      log.error("PBsE, {}", e.toString());
    }
  }


  public void addEmail(String subject, String htmlContent, String toEmail, String fromEmail, String ccList) {
    try {
      queue.add(new QueuedEmail(this, subject, htmlContent, toEmail, fromEmail, ccList));
      log.info("PostBox.addEmail, An email added, " + subject);
    } catch (Exception e) {
      log.error("PBaE, {}", e.toString());
    }
  }


  /**
   * Runs on the caller's thread with a freshly loaded config and no CC. It lets EmailException
   * reach the caller instead of logging it, and it does not check isConfigured().
   */
  public void sendTestEmail() throws EmailException {
    alertConfig.load();

    String subject = "Test email for email setup.";
    String htmlContent = "This is a test email.";

    HtmlEmail email = new HtmlEmail();

    email.setCharset("UTF-8");

    email.setHostName(alertConfig.smtpHost);
    email.setSmtpPort(alertConfig.smtpPort);
    email.setSSL(alertConfig.smtpSsl);

    if (StringUtil.isNotEmpty(alertConfig.smtpUser)) {
      email.setAuthentication(alertConfig.smtpUser, alertConfig.smtpPasswd);
    }

    email.addTo(alertConfig.adminEmail);
    email.setFrom(alertConfig.adminEmail);

    email.setSubject(subject);
    email.setHtmlMsg(htmlContent);

    email.setSocketConnectionTimeout(connectTimeoutSec * 1000);
    email.setSocketTimeout(socketTimeoutSec * 1000);

    email.send();

    log.info("PBt, Test email has been sent.");
  }


  @Override
  public void run() {
    while (true) {
      try {
        // take() blocks until an email arrives. An interrupt is swallowed and the loop keeps
        // waiting, so this thread never ends on its own.
        QueuedEmail mail = queue.take();
        sendEmail(mail);
      } catch (InterruptedException e) {
        // do nothing
      }
    }
  }


  public static void main(String args[]) {
    AlertConfig alertConfig = AlertConfig.getInstance();
    alertConfig.smtpHost = "smtp.gmail.com";
    alertConfig.smtpPort = 465;
    alertConfig.smtpUser = "SMTP_USER";
    alertConfig.smtpPasswd = "SMTP_PASSWORD";

    AlertPostBox postBox = AlertPostBox.getInstance();
    postBox.start();
    postBox.addEmail("test", "body test", "admin@mail.example", "admin@mail.example", "");
  }
}
