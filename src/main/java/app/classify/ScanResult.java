/*
 * Collects one domain's fetched text and classification outcome in public mutable fields. The
 * constructor builds the start URL from the ASCII form of the domain. Body lines arrive through
 * appendBody, which also feeds the HTML pattern. finish must run before title, description and
 * bodyText are read, since it normalizes and limits them.
 */
package app.classify;

import java.net.IDN;
import java.net.URL;

import app.dic.JahasDictionary;
import nxd.util.StringUtil;

/**
 * What the classifier found for one domain: the fetched page's text and the result.
 */
public class ScanResult {

    private static final int maxTitle = 256;
    private static final int maxDescription = 512;
    private static final int maxBody = 20000;

    public String domain = "";
    public String url = "";
    public String lastUrl = "";
    public String redirectUrl = "";
    public String errorMessage = "";
    public String charset = "";
    public String title = "";
    public String description = "";
    public String bodyText = "";
    public String categoryName = "";

    public boolean errorFlag = false;
    public int categoryId = 0;
    public int score = 0;

    public final HtmlPattern htmlPattern = new HtmlPattern();

    private final String asciiDomain;
    private String reason = "";
    private final StringBuilder body = new StringBuilder();

    public ScanResult(String domain) {
        this.domain = StringUtil.toStr(domain);
        String host;
        try {
            // IDN turns a Unicode name into its ASCII form for the URL; if that fails, the domain
            // is used as given.
            host = IDN.toASCII(this.domain);
        } catch (Exception ex) {
            host = this.domain;
        }
        // Lower-cased so that getRedirectedDomain can compare it with the lower-cased URL host.
        asciiDomain = host.toLowerCase();
        url = "http://" + host + "/";
    }

    public void setReason(String reason) {
        this.reason = StringUtil.toStr(reason);
    }

    public void addReason(String text) {
        // Each added reason goes on its own line.
        reason = reason.isEmpty() ? text : reason + "\n" + text;
    }

    public String getReason() {
        // When no reason is set, an error result reports its error message instead.
        if (reason.isEmpty() && errorFlag) {
            return errorMessage;
        }
        return reason;
    }

    public void setCategory(int id) {
        categoryId = id;
        // Names come from JahasDictionary; a zero or negative id leaves the name empty.
        categoryName = id > 0 ? JahasDictionary.getCategoryName(id) : "";
    }

    public void appendBody(String line) {
        htmlPattern.feed(line);
        if (body.length() < maxBody) {
            // Tags become spaces before whitespace is collapsed, so "<b>a</b>b" turns into "a b".
            // The limit is checked before appending, and finish truncates again.
            body.append(clean(line.replaceAll("<[^>]*>", " "), maxBody)).append(' ');
        }
    }

    public void finish() {
        title = clean(title, maxTitle);
        description = clean(description, maxDescription);
        // bodyText stays empty until finish runs.
        bodyText = clean(body.toString(), maxBody);
    }

    private static String clean(String s, int max) {
        // Runs of whitespace become one space before truncation, so each limit counts the
        // collapsed text.
        return StringUtil.truncate(StringUtil.toStr(s).replaceAll("\\s+", " ").trim(), max);
    }

    /**
     * @return the host of the final URL, without www., or "" when it is this domain.
     */
    public String getRedirectedDomain() {
        try {
            String host = new URL(url).getHost().toLowerCase().replaceFirst("^www\\.", "");
            if (host.isEmpty() || host.equals(asciiDomain.replaceFirst("^www\\.", ""))) {
                return "";
            }
            return host;
        } catch (Exception ex) {
            // A malformed URL counts as no redirect.
            return "";
        }
    }

    @Override
    public String toString() {
        return String.format("domain=%s, lastUrl=%s, charset=%s, title=%s, description=%s, bodyLength=%d, categoryId=%d, score=%d, errorFlag=%s, errorMessage=%s",
                domain, lastUrl, charset, title, description, bodyText.length(), categoryId, score, errorFlag, errorMessage);
    }
}
