/*
 * A plain holder for one email's subject, HTML body, recipient, sender and CC list. All fields are
 * final and set once by the constructor.
 */
package alert;

/**
 * One email waiting in AlertPostBox's queue. The post box that made it is passed in but not kept.
 */
public class QueuedEmail {
  public final String subject;
  public final String htmlContent;
  public final String toEmail;
  public final String fromEmail;
  /**
   * The CC list is kept as one string, exactly as given; nothing here splits it into addresses.
   */
  public final String ccList;


  public QueuedEmail(AlertPostBox postBox, String subject, String htmlContent, String toEmail, String fromEmail,
      String ccList) {
    this.subject = subject;
    this.htmlContent = htmlContent;
    this.toEmail = toEmail;
    this.fromEmail = fromEmail;
    this.ccList = ccList;
  }
}
