/*
 * Classifies web domains into categories by fetching their home pages and scoring what it finds
 * against a database ruleset. Domains enter through addToQueue, which filters them and puts them
 * in a DomainQueue or, on a slave without a local list, hands them to the ActivityTracker. Worker
 * threads started by the constructor take domains back through pollDomain and call methods such as
 * isClassified, classify, insertClassified and saveJahasCategory. classify calls scanDomain, which
 * runs fetchAndAnalyze to fill a ScanResult with title, description, body text and redirect
 * target, and then calls applyRules to pick a category. The ruleset, setup values, queue and
 * rule-hit counters live on the single shared instance, and the rule list is guarded by the
 * instance lock.
 */
package app.classify;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.DatabaseManager;
import app.core.ServerConfig;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.NetUtils;
import nxd.util.StringUtil;
import app.dic.JahasDictionary;
import app.resolve.MessageUtil;
import app.resolve.ResolverFactory;
import app.resolve.ResponseCache;
import app.net.ActivityTracker;

import org.mozilla.intl.chardet.nsDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Singleton that owns the classifier workers and their shared state, including the queue, ruleset,
 * setup flags and DNS resolver. Settings read by loadSetup are plain fields, so a reload affects
 * later scans and rule runs.
 */
public class DomainClassifier {
    
    /**
     * Created lazily by getInstance, and the first call also starts the worker threads.
     */
    private static DomainClassifier instance = null;
    
    Logger log = null;
    ServerConfig config = null;
    
    /**
     * Pool used for setup, ruleset and rule-hit work, while per-domain reads and writes go through
     * getDbConnection or the local and master helpers.
     */
    private DatabaseManager dbPool = null;
    private ActivityTracker activityTracker = null;
    private DomainQueue domainQueue = null;
    /**
     * Collects rule ids that matched during applyRules until flushRuleHits drains them into the
     * hits column.
     */
    private RuleHitLog ruleHits = null;
    
    /**
     * These patterns are compiled case-insensitive and without DOTALL, so each one matches within
     * a single line. That is why callers collapse whitespace first and why fetchAndAnalyze puts
     * each tag on its own line.
     */
    private final String titleRegex = "<title.*>(.+)</title>";
    private Pattern titlePattern = null;
    
    private final String metaRegex = "<meta.*content\\s*?=\\s*?[\"'](.+)[\"']\\s*?/?>";
    private Pattern metaPattern = null;
    
    /**
     * Greedy up to the last quote on the line, so it captures an absolute http or https URL that
     * sits inside quotes.
     */
    private final String urlRegex = "(https?://.*)[\"']";
    private Pattern urlPattern = null;

    /**
     * Captures whatever follows "url=" up to the last quote, as in a meta refresh content value.
     */
    private final String redirectRegex = "url\\s?=(\\s?.*)[\\\"']";
    private Pattern redirectPattern = null;

    private final String charsetRegex = "charset\\s?=\\s?[\"']?([^\"']*)[\"']";
    private Pattern charsetPattern = null;
    
    /**
     * Category id to name map. addRule uses it to reject rules that point at unknown categories,
     * so it must be filled before loadRuleset runs.
     */
    private Map<Integer, String> categoryNames = null;
    /**
     * Replaced in place by loadRuleset under the instance lock. Readers should use getRules, which
     * returns a copy.
     */
    private List<Rule> rules = null;
    private ResponseCache domainChecker = null;
    private Resolver dnsResolver = null;

    /**
     * Byte cap on a downloaded page, checked against the declared Content-Length and again while
     * reading.
     */
    private final int maxContentLength = 300 * 1000;
    
    /**
     * Minimum score for a category to be accepted by applyRules. The redirect and HTML-pattern
     * shortcuts also record it as their score.
     */
    public static final int classifiedThreshold = 100;
    public static final int maxRetries = 2;
    /**
     * Timeouts in seconds. The HTTP ones are multiplied by 1000 for HttpURLConnection, and the DNS
     * one goes to Resolver.setTimeout. All three are overwritten by loadSetup.
     */
    private int dnsTimeout = 3;
    private int connectTimeout = 3;
    private int readTimeout = 3;
    
    public int retentionDays = 14;
    public boolean disableDomainPattern = false;
    boolean disableClassification = false;
    private boolean keepHtmlText = false;
    private boolean disableDefaultRepository = false;
    /**
     * Loaded from the setup row. insertClassified only writes recategory rows while it is zero.
     */
    private int modCount = 0;
    
    boolean disableCloudClassifier = false;
    
    HtmlAnalyzer htmlAnalyzer = null;
    
    int startedCount = 0;

    
    /**
     * Fixed desktop-browser User-Agent sent on every page request.
     */
    private final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36";

    /**
     * Initialisation order matters here. Categories load before loadRuleset because addRule checks
     * them. loadSetup runs before initResolver so the stored DNS timeout is used. Worker threads
     * start last because each one receives this instance and may call into it at once.
     */
    private DomainClassifier() {
        log = LoggerFactory.getLogger(this.getClass());
        config = ServerConfig.getInstance();
        
        dbPool = DatabaseManager.getInstance();
        activityTracker = ActivityTracker.getInstance();
        domainQueue = new DomainQueue();
        ruleHits = new RuleHitLog();
        
        titlePattern = Pattern.compile(titleRegex, Pattern.CASE_INSENSITIVE);
        metaPattern = Pattern.compile(metaRegex, Pattern.CASE_INSENSITIVE);
        urlPattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        redirectPattern = Pattern.compile(redirectRegex, Pattern.CASE_INSENSITIVE);
        charsetPattern = Pattern.compile(charsetRegex, Pattern.CASE_INSENSITIVE);
        
        categoryNames = JahasDictionary.loadCategories();
        rules = new ArrayList<>();
        
        loadSetup();
        loadRuleset();
        
        domainChecker = ResponseCache.getInstance();
        initResolver();
        
        htmlAnalyzer = HtmlAnalyzer.getInstance();

        startedCount = 0;
        // Starts exactly config.classifierNum threads, numbered from 0. startedCount ends equal to
        // that number, or stays 0 when it is zero or negative.
        while (startedCount < config.classifierNum) {
            ClassifierThread ct = new ClassifierThread(this, startedCount);
            ct.start();
            startedCount++;
        }
        
        log.info("NCNC, We started {} classifiers.", startedCount);
    }
    
    /**
     * Lazily builds the single instance. The first caller pays for the database loads and thread
     * start-up done by the constructor.
     */
    public static DomainClassifier getInstance() {
        if (instance == null) {
            instance = new DomainClassifier();
        }
        return instance;
    }
    
    /**
     * Builds a fresh resolver from ResolverFactory and applies the current dnsTimeout. Calling it
     * again after loadSetup picks up a changed timeout.
     */
    public final void initResolver() {
        dnsResolver = ResolverFactory.getInstance().createResolver();
        dnsResolver.setTimeout(dnsTimeout);
    }
    
    /**
     * A slave that keeps a local list writes classification data to the master session. Every
     * other setup uses the local session. saveJahasCategory also writes to the local session in
     * the slave case, so both sides hold the row.
     */
    private DbSession getDbConnection() {
        if (config.slaveFlag && config.useLocalJahaslist) {
            return getMasterConnection();
        } else {
            return DatabaseManager.getInstance().getLocalSession();
        }
    }
    
    private DbSession getLocalConnection() {
        return DatabaseManager.getInstance().getLocalSession();
    }
    
    private DbSession getMasterConnection() {
        return DatabaseManager.getInstance().getMasterSession();
    }
    
    /**
     * Returns true when the resolver cache holds an A record or a live A query returns at least
     * one answer. NXDOMAIN, an empty answer section, a null reply or any exception gives false.
     */
    public boolean hasDnsRecord(String domain) {
        try {
            // Non-ASCII names are converted with IDN.toASCII first, so both the cache lookup and
            // the query use the ASCII form. A name IDN rejects is logged and reported as having no
            // record.
            if (StringUtil.isAscii(domain)) {
                // OK, ASCII-only domain
            } else {
                domain = IDN.toASCII(domain);
            }
        } catch (Exception ex) {
            log.error("NCdDE, {}, {}", domain, ex.toString());
            return false;
        }
        
        if (domainChecker.hasCache(domain, Type.A)) {
            return true;
        }
        
        try {
            log.debug("NCdDE, DNS checking for {}", domain);
            // A fresh A query is sent through the shared resolver, so dnsTimeout bounds the wait.
            Message msg = dnsResolver.send(MessageUtil.newQuery(domain, Type.A));
            if (msg == null) {
                log.debug("NCdDE, Empty msg. - {}", domain);
                return false;
            }
            
            if (msg.getRcode() == Rcode.NXDOMAIN) {
                return false;
            }
            
            Record[] rArr = msg.getSectionArray(Section.ANSWER);
            if (rArr == null || rArr.length == 0) {
                log.debug("NCdDE, Empty rArr. - {}", domain);
                return false;
            }
            
            return true;
        } catch (Exception ex) {
            log.info("NCdDE, {}", ex.toString());
            log.info("NCdDE, {}", domain);
            return false;
        }
    }
    
    private String stripSubdomainPrefix(String domain) {
        return domain.replaceFirst("^(ns|mail)[0-9]{0,2}\\.", "");
    }
    
    /**
     * Filters a raw domain before queueing. A slave without a local list skips every check and
     * forwards the domain to the ActivityTracker, even when classification is disabled. All other
     * setups drop names that fail the shape checks below and then queue the prefix-stripped form.
     */
    public void addToQueue(String domain) {
        if (config.slaveFlag && !config.useLocalJahaslist) {
            activityTracker.addDomain(domain);
            return;
        }
        
        if (disableClassification) {
            return;
        }
        
        // Rejects names with no dot, names ending in ".local", IP addresses, and names over 128
        // characters.
        if (domain.indexOf('.') == -1) {
            log.debug("NxClassifier.addQueue, Not a valid domain! - {}", domain);
            return;
        }
        
        if (domain.endsWith(".local")) {
            log.debug("NxClassifier.addQueue, Local domain! - {}", domain);
            return;
        }
        
        if (NetUtils.isIpAddress(domain)) {
            log.debug("NxClassifier.addQueue, IP address! - {}", domain);
            return;
        }
        
        if (domain.length() > 128) {
            log.debug("NxClassifier.addQueue, Domain too long! - {}", domain);
            return;
        }
        
        // indexOf('.') is the length of the first label, so a first label longer than 30
        // characters is rejected.
        if (domain.indexOf('.') > 30) {
            log.debug("NxClassifier.addQueue, Subdomain too long! - {}", domain);
            return;
        }
        
        // More than seven dots is rejected. For example, "a.b.c.d.e.f.g.h.com" has eight dots, so
        // it is rejected.
        if (StringUtil.countChar(domain, '.') > 7) {
            log.debug("NxClassifier.addQueue, Subdomain level too deep! - {}", domain);
            return;
        }
        
        // The master copy is attempted with the name as received, before prefix stripping. The
        // domain is queued whether or not the copy succeeds.
        if (config.slaveFlag && config.useLocalJahaslist) {
            if (copyFromMasterDb(domain)) {
                log.info("NxClassifier.addQueue, Copied from master DB. - {}", domain);
            }
        }
        
        domain = stripSubdomainPrefix(domain);
        
        // The log line is written only when add returns true.
        if (domainQueue.add(domain)) {
            log.info("NxClassifier.addQueue, Domain added. - {}, domainQueue.size() = {}.", domain, domainQueue.size());
        }
    }
    
    /**
     * Copies one domain's category row from the master database into the local one. Returns true
     * only when the master row has a non-empty domain and category and the local merge succeeds.
     * Any failure is logged and returns false.
     */
    public boolean copyFromMasterDb(String domain) {
        domain = domain.replaceFirst("^www\\.", "");

        String sql = "select * from domain_jahas where domain = ?";

        try (DbSession conn = getMasterConnection();) {
            try (DbResultSet rs = conn.queryRow(sql, domain)) {
                if (rs == null) {
                    return false;
                }
                
                String domain2 = rs.getString("domain");
                String category = rs.getString("category");
                
                if (!StringUtil.isNotEmpty(domain2) || !StringUtil.isNotEmpty(category)) {
                    return false;
                }
                
                // OK, we have master data.
                sql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
                
                // The merge keys on domain, so repeating the copy overwrites the local category
                // rather than adding a duplicate row.
                try (DbSession conn2 = getLocalConnection();) {
                    conn2.execute(sql, domain2, category);
                } catch (Exception ex) {
                    log.error("NxClassifier.copyFromMasterDb, #2, {}", ex.toString());
                    return false;
                }
                
                return true;
            }
        } catch (Exception ex) {
            log.error("NxClassifier.copyFromMasterDb #1, {}", ex.toString());
        }
        
        return false;
    }
    
    /**
     * Reads from the same source that addToQueue fills for the current configuration, so the two
     * must keep the same slave and local-list test.
     */
    public String pollDomain() {
        if (config.slaveFlag && !config.useLocalJahaslist) {
            return activityTracker.pollDomain();
        } else {
            return StringUtil.toStr(domainQueue.poll());
        }    
    }
    
    /**
     * Collapses whitespace, then takes the text between the title tags. For example, "<title
     * lang=en>Home</title>" gives "Home". If the pattern fails, the tags and the characters <, >,
     * /, " and ' are stripped from the whole line instead.
     */
    private String extractTitle(String inputLine) {
        inputLine = inputLine.replaceAll("\\s+", " ");
        
        Matcher matcher = titlePattern.matcher(inputLine);
        if (matcher.find()) {
            return matcher.group(1).trim();
        } else {
            inputLine = inputLine.replaceAll("<title>|</title>", "");
            inputLine = inputLine.trim().replaceAll("[<>/\"']", "");
            return inputLine;
        }
    }
    
    /**
     * Pulls a title out of a ga(...) call by deleting "ga(", the words "set" and "title",
     * brackets, quotes, semicolons and commas. For example, ga('set', 'title', 'Shop'); becomes
     * "Shop".
     */
    private String extractGaTitle(String line) {
        return line.replaceAll("ga\\(|set|title|[\\(\\)\"';,]", "").trim();
    }
    
    /**
     * Returns the quoted content attribute of a meta tag, or "" when the pattern does not match.
     * For example, <meta name="description" content="Cheap flights"> gives "Cheap flights".
     */
    private String extractMetaDescription(String inputLine) {
        inputLine = inputLine.replaceAll("\\s+", " ");
        
        Matcher matcher = metaPattern.matcher(inputLine);
        if (matcher.find()) {
            String content = matcher.group(1).trim();
            // The greedy capture can run past the content value into later attributes, as with
            // content="x" name="description". These replacements cut from the first leftover quote
            // onward and remove stray "content=" or "property=" text.
            content = content.replaceFirst("[\"'].+description.*$", "").trim();
            content = content.replaceFirst("content\\s?=", "");
            content = content.replaceFirst("property\\s?=.*$", "");
            content = content.replaceAll("[<>/\"']", "");
            return content;
        } else {
            return "";
        }
    }
    
    /**
     * Finds a redirect target in one line. An absolute quoted URL wins outright. Otherwise a url=
     * value, a window.location assignment or a location.replace argument is used, with later
     * checks overriding earlier ones. That value is joined to the base of oldUrl. Returns "" when
     * nothing is found.
     */
    private String findRedirectUrl(String inputLine, String oldUrl) {
        inputLine = inputLine.replaceAll("\\s+", " ");
        String insideUrl = "";
        
        log.debug("NCpMR, Trying to find a redirected URL.");

        Matcher matcher = urlPattern.matcher(inputLine);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }

        Matcher matcher2 = redirectPattern.matcher(inputLine);
        if (matcher2.find()) {
            insideUrl = matcher2.group(1).trim();
        } 
        
        if (inputLine.contains("window.location")) {
            // replaceFirst removes everything up to the last "=", and the next line drops quotes
            // and anything from a semicolon on. For example, window.location = "/next"; becomes
            // "/next".
            insideUrl = inputLine.replaceFirst("^.*=|[\"']", "").trim();
            insideUrl = insideUrl.replaceAll("[\"']|;.*$", "");
        }
        
        if (inputLine.contains("location.replace")) {
            // Keeps only the text inside the brackets. For example, location.replace("/a") becomes
            // "/a".
            insideUrl = inputLine.replaceAll("^.*\\(|\\).*$", "").trim();
            insideUrl = insideUrl.replaceAll("[\"']", "");
        }

        // If we have an inside URL...
        if (StringUtil.isNotEmpty(insideUrl)) {
            log.debug("NCpMR, We have an inside URL, {}", insideUrl);
            
            oldUrl = NetUtils.getUrlBase(oldUrl);
            
            // The inside URL is always treated as relative to the base. For example, "/home"
            // becomes base + "/home", and "home" gets a "/" inserted between them.
            if (insideUrl.startsWith("/")) {
                return oldUrl + insideUrl;
            } else {
                return oldUrl + "/" + insideUrl;
            }
        }
        
        return "";
    }
    
    /**
     * Fetches the domain's page and, when a meta-refresh or script redirect was found without
     * error, fetches that target once more. The second pass writes into the same ScanResult, so it
     * never follows more than one page-level redirect.
     */
    final ScanResult scanDomain(String domain) {
        log.debug("NCsC, Scan first time, {}", domain);
        ScanResult result = new ScanResult(domain);
        result = fetchAndAnalyze(result);

        if (result.errorFlag == false && StringUtil.isNotEmpty(result.redirectUrl)) {
            log.debug("NCsC, Scan for rediUrl, {}", result.redirectUrl);
            
            result.url = result.redirectUrl;
            result = fetchAndAnalyze(result);
        }
        
        return result;
    }

    /**
     * Returns the value after "charset=" up to the next quote, or "" when the pattern does not
     * match. For example, content="text/html; charset=euc-kr" gives "euc-kr".
     */
    private String extractCharset(String inputLine) {
        inputLine = inputLine.replaceAll("\\s+", " ");
        
        Matcher matcher = charsetPattern.matcher(inputLine);
        if (matcher.find()) {
            return matcher.group(1).trim();
        } else {
            return "";
        }
    }

    /**
     * Only the first line that holds both "<meta" and "charset" is used, and it is lowercased
     * first, so the result is lowercase or "".
     */
    private String extractHtmlCharset(String html) {
        String charset = "";
        
        String[] lines = html.split("\n");
        
        for (String line : lines) {
            line = line.toLowerCase().trim();
            
            if (line.contains("<meta") && line.contains("charset")) {
                charset = extractCharset(line);
                break;
            }
        }

        return charset;
    }
    
    
    /**
     * Removes the characters <, >, /, " and ', then trims.
     */
    private String cleanText(String text) {
        return text.replaceAll("[<>/\"']", "").trim();
    }
    
    /**
     * Fetches result.url with manual redirect handling, decodes the body with a guessed charset,
     * and scans it line by line for title, meta description, refresh or script redirects and body
     * text. A 403, a non-text content type or FileNotFoundException records the domain in
     * domain_excluded. Unknown hosts are only logged. Any other failure sets errorFlag, which
     * keeps the domain out of isClassified's count so it can be tried again.
     */
    private ScanResult fetchAndAnalyze(ScanResult result) {
        HttpURLConnection conn = null;
        URL url = null;
        String location = "";
        
        try {
            // Only allow 5 redirects. Prevents infinite loops.
            for (int rediCnt = 0; rediCnt++ < 5;) {
                
                // lastUrl always holds the most recently requested URL. findRedirectUrl later
                // resolves relative targets against it.
                result.lastUrl = result.url;
                
                url = new URL(result.url);
                conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(connectTimeout * 1000);
                conn.setReadTimeout(readTimeout * 1000);
                // Redirects are handled by hand so that each hop is counted, logged and resolved
                // against the current URL.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", userAgent);

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307 || responseCode == 308) {
                    location = conn.getHeaderField("Location");
                    log.debug("NxClassifier._scanDomain, Redirected to {}", location);

                    URL baseUrl = new URL(result.url);
                    // Resolves the Location header against the current URL, so a relative target
                    // like "/en/" keeps the scheme and host.
                    URL nextUrl = new URL(baseUrl, location);
                    String nextUrlString = nextUrl.toExternalForm();
                    log.debug("NxClassifier._scanDomain, nextUrl = {}", nextUrlString);
                    
                    result.url = nextUrlString;
                    log.debug("NxClassifier._scanDomain, rediCnt = {}", rediCnt);
                    conn.disconnect();
                    continue;
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // A 403 is treated as final. The domain is excluded and the result is returned
                    // without setting errorFlag.
                    result.setReason("403 response code.");
                    insertExcluded(result);
                    log.info("NxClassifier._scanDomain, 403 response code for {}", result.url);
                    conn.disconnect();
                    return result;
                }
                
                break;
            }
            
            String myContentType = conn.getContentType();
            myContentType = StringUtil.toStr(myContentType).toLowerCase();
            // A missing content type passes. A declared type without "text", such as image/png, is
            // sent to the exclusion handler below.
            if (StringUtil.isNotEmpty(myContentType) && !myContentType.contains("text")) {
                throw new ContentTypeException(myContentType);
            }
            
            log.debug("NxClassifier._scanDomain, conn.getContentType() = {}", myContentType);
            
            String myContentEncoding = conn.getContentEncoding();
            myContentEncoding = StringUtil.toStr(myContentEncoding).toLowerCase();
            log.debug("NxClassifier._scanDomain, conn.getContentEncoding() = {}", myContentEncoding);
            
            long len = conn.getContentLengthLong();
            // -1 means no declared length, and then the byte count in the read loop enforces the
            // cap instead.
            if (len > -1 && len > maxContentLength) {
                throw new Exception("Content too long! - " + len);
            }
            
            log.debug("NxClassifier._scanDomain, Trying to read {}", location);
        
            try (BufferedInputStream in2 = new BufferedInputStream(conn.getInputStream());) {
                int totBytesRead = 0;
                int bytesRead = 0;
                boolean asciiFlag = true;
                boolean detectionDone = false;
                byte[] buf = new byte[1024];
                nsDetector det = new nsDetector(0);
                ByteArrayOutputStream baOut = new ByteArrayOutputStream();
                
                while ((bytesRead = in2.read(buf, 0, buf.length)) != -1) {
                    totBytesRead += bytesRead;
                    if (totBytesRead > maxContentLength) {
                        throw new Exception("Content too long!");
                    }
                    
                    // Once a chunk shows non-ASCII data, asciiFlag stays false. The detector is
                    // then fed chunks from that point until DoIt reports it is done.
                    if (asciiFlag) {
                        asciiFlag = det.isAscii(buf, bytesRead);
                    }
                    
                    if (!asciiFlag && !detectionDone) {
                        detectionDone = det.DoIt(buf, bytesRead, false);
                    }
                    
                    baOut.write(buf, 0, bytesRead);
                }
                
                det.DataEnd();
                
                // Charset choice runs in this order: UTF-8 by default, then a non-empty
                // Content-Encoding value, otherwise the charset named in Content-Type. After that,
                // all-ASCII content forces "ASCII", and otherwise the detector's first guess wins
                // unless it is "nomatch". For example, a Content-Type of "text/html;
                // charset=euc-kr" gives "euc-kr" before the detector step.
                String charset = "UTF-8";
                
                if (StringUtil.isNotEmpty(myContentEncoding)) {
                    charset = myContentEncoding;
                } else if (myContentType.contains("charset")) {
                    myContentType = myContentType.replaceFirst("^.*charset=", "");
                    charset = myContentType;
                }
                
                if (asciiFlag) {
                    charset = "ASCII";
                }

                if (asciiFlag == false) {
                    String[] probableCharsets = det.getProbableCharsets();

                    if (probableCharsets != null
                            && probableCharsets.length > 0
                            && StringUtil.isNotEmpty(probableCharsets[0])
                            && !probableCharsets[0].equals("nomatch")
                            ) {
                        charset = probableCharsets[0];
                    }
                }
                
                log.debug("NxClassifier._scanDomain, Guessing charset = {}", charset);

                // An unknown charset name makes this throw, and that ends up in the generic
                // handler as an error result.
                String html = new String(baOut.toByteArray(), charset);
                result.charset = charset;

                // Only the first 20000 characters are analysed.
                if (html.length() > 20000) {
                    html = html.substring(0, 20000);
                }

                html = html.trim();
                
                // In case we can't read HTML file line by line... 
                html = html.replaceAll(">\\s*<", ">\n<");
                
                String htmlCharset = extractHtmlCharset(html);
                htmlCharset = htmlCharset.toUpperCase();
                
                // A meta charset that differs from the one used is tried on the same bytes. If
                // that decoding throws, the earlier html and result.charset stay as they were.
                if (StringUtil.isNotEmpty(htmlCharset) && !htmlCharset.equals(result.charset)) {
                    log.debug("NxClassifier._scanDomain, htmlCharset = {}", htmlCharset);
                    try {
                        html = new String(baOut.toByteArray(), htmlCharset);
                        result.charset = htmlCharset;
                        if (html.length() > 20000) {
                            html = html.substring(0, 20000);
                        }

                        html = html.trim();
                        
                        html = html.replaceAll(">\\s*<", ">\n<");
                        
                    } catch (Exception ex) {
                        log.debug("NxClassifier._scanDomain, Exception from htmlCharset!");
                    }
                }
                
                boolean bodyTagFlag = false;
                boolean bodyTextFlag = false;
                boolean commentFlag = false;
                
                // Pages shorter than 500 characters are treated as possible redirect stubs, and
                // only for them are script location changes looked for.
                if (html.length() < 500) {
                    bodyTextFlag = true;
                }
                
                for (String line : html.split("\n")) {
                    String lowerLine = line.toLowerCase().trim();
                    if (lowerLine.length() > 1000) {
                        lowerLine = StringUtil.truncate(lowerLine, 1000);
                    }
                    
                    // A line that opens a comment is skipped completely, even when the comment
                    // also closes on that line. Scanning resumes on the line after the one holding
                    // "-->".
                    if (commentFlag == false && lowerLine.contains("<!--")) {
                        commentFlag = true;
                    }
                    
                    if (commentFlag == true) {
                        if (lowerLine.contains("-->")) {
                            commentFlag = false;
                        }
                        continue;
                    }
                    
                    // Body text is collected from the line after the one containing "<body" up to
                    // and including the line containing "</body". Each line is lowercased and cut
                    // to 1000 characters.
                    if (bodyTagFlag == true) {
                        result.appendBody(lowerLine);
                        if (lowerLine.contains("</body")) {
                            break;
                        }
                    }
                    
                    // Get title
                    if (lowerLine.contains("<title") && lowerLine.contains("</title>")) {
                        result.title = extractTitle(line);
                    }
                    
                    // Get meta description
                    if (lowerLine.contains("<meta")) {
                        if (lowerLine.contains("description")) {
                            result.description = extractMetaDescription(line);
                        }
                        
                        // A meta tag mentioning "title" is used as the title only while no title
                        // has been found yet.
                        if (StringUtil.isEmpty(result.title) && lowerLine.contains("title")) {
                            log.debug("NxClassifier._scanDomain, Meta title tag, {}", lowerLine);
                            result.title = extractMetaDescription(line);
                        }
                        
                        if (lowerLine.contains("http-equiv")) {
                            if (lowerLine.contains("refresh")) {
                                result.redirectUrl = findRedirectUrl(line, result.lastUrl);
                            }
                        }
                    }

                    if (StringUtil.isEmpty(result.title) && lowerLine.contains("ga(")) {
                        if (lowerLine.contains("title")) {
                            result.title = extractGaTitle(line);
                        }
                    }
                    
                    // If this is a short page, we search for window.location
                    if (bodyTextFlag) {
                        if (lowerLine.contains("window.location") || lowerLine.contains("location.replace")) {
                            result.redirectUrl = findRedirectUrl(line, result.lastUrl);
                        }
                    }
                    
                    if (lowerLine.contains("<body")) {
                        bodyTagFlag = true;
                    }
                }
                
                // A last try at the title over the whole text, with tag punctuation removed by
                // cleanText.
                if (StringUtil.isEmpty(result.title)) {
                    result.title = StringUtil.between(html, "<title>", "</title>");
                    result.title = cleanText(result.title);
                }
                
                result.finish();
                log.debug("NxClassifier._scanDomain, NxHtml = {}", result.toString());
            }           
        } catch (ContentTypeException ex) {
            result.setReason(ex.toString());
            insertExcluded(result);
            log.info("NxClassifier._scanDomain, URL = {}", result.url);
            log.info("NxClassifier._scanDomain, {}", ex.toString());
        } catch (UnknownHostException ex) {
            log.info("NxClassifier._scanDomain, URL = {}", result.url);
            log.info("NxClassifier._scanDomain, {}", ex.toString());
        } catch (FileNotFoundException ex) {
            result.setReason(ex.toString());
            insertExcluded(result);
            log.info("NxClassifier._scanDomain, URL = {}", result.url);
            log.info("NxClassifier._scanDomain, {}", ex.toString());
        } catch (Exception ex) {
            result.errorFlag = true;
            result.errorMessage = ex.toString();
            log.info("NxClassifier._scanDomain, URL = {}", result.url);
            log.info("NxClassifier._scanDomain, {}", ex.toString());
        }
        
        return result;
    }
    
    /**
     * Stores the bare domain's category with a merge keyed on domain, so repeat saves overwrite. A
     * slave with a local list writes to both master and local databases. The dictionary cache is
     * updated even if a database write fails.
     */
    void saveJahasCategory(ScanResult result) {
        String domain = result.domain.replaceFirst("^www\\.", "");
        
        // Always use merge
        String sql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
        
        try (DbSession conn = getDbConnection();) {
            conn.execute(sql, domain, result.categoryId);
        } catch (Exception ex) {
            log.error("NxClassifier.addJahaslist, {}", ex.toString());
        }
        
        if (config.slaveFlag && config.useLocalJahaslist) {
            try (DbSession conn = getLocalConnection();) {
                conn.execute(sql, domain, result.categoryId);
            } catch (Exception ex) {
                log.error("NxClassifier.addJahaslist, {}", ex.toString());
            }
        }
        
        JahasDictionary.getInstance().cacheCategory(domain, result.categoryId);
    }
    
    /**
     * Called only from insertClassified, with a fixed value in the blacklist_type column.
     */
    private void insertRecategory(ScanResult result) {
        String sql = "insert into recat(domain, category_id, category_name, blacklist_type, score)"
                + " values(?, ?, ?, ?, ?)";

        try (DbSession conn = DatabaseManager.getInstance().getSession();) {
            conn.execute(sql, result.domain, result.categoryId, result.categoryName, 5, result.score);
        }
    }
    
    /**
     * Records one scan result and bumps exactly one stats counter. A positive category counts as
     * classified even when errorFlag is set. Body text is blanked on the result itself unless
     * keepHtmlText is on, so a later reclassifyAll sees no body for such rows.
     */
    void insertClassified(ScanResult result) {
        if (!keepHtmlText) {
            result.bodyText = "";
        }
        
        try (DbSession conn = getDbConnection();) {
            String sql = "insert into domain_classified(domain, last_url, charset, title, description, body_text, reason, category_id, category_name, err_flag)"
                    + " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            conn.execute(sql, result.domain, result.lastUrl, result.charset, result.title, result.description, result.bodyText, result.getReason(), result.categoryId, result.categoryName, StringUtil.boolToString(result.errorFlag));

            if (result.categoryId > 0) {
                conn.execute("update classified_stats set total_count = total_count + 1, classified_count = classified_count + 1");
            } else if (result.errorFlag) {
                conn.execute("update classified_stats set total_count = total_count + 1, error_count = error_count + 1");
            } else {
                conn.execute("update classified_stats set total_count = total_count + 1, unclassified_count = unclassified_count + 1");
            }
        } catch (Exception ex) {
            log.error("NCaC, {}", ex.toString());
        }

        // Score 105 or more is needed here, so a result at exactly the threshold of 100 is
        // classified but not sent to recat.
        if (modCount == 0 && result.score >= 105 && !disableDefaultRepository) {
            insertRecategory(result);
        }
    }
    
    /**
     * Used by reclassifyAll to rewrite reason and category for rows that already exist, matched on
     * the exact domain.
     */
    private void updateClassified(ScanResult result) {
        String sql = "update domain_classified set reason = ?, category_id = ?, category_name = ? where domain = ?";
        
        try (DbSession conn = getDbConnection();) {
            conn.execute(sql, result.getReason(), result.categoryId, result.categoryName, result.domain);
        } catch (Exception ex) {
            log.error("NCuC, {}", ex.toString());
        }
    }
    
    /**
     * Rows here make isClassified return true for that exact domain, so excluded domains are not
     * scanned again.
     */
    private void insertExcluded(ScanResult result) {
        String sql = "insert into domain_excluded(domain, reason)"
                + " values(?, ?)";
        
        try (DbSession conn = getDbConnection();) {
            conn.execute(sql, result.domain, result.getReason());
        } catch (Exception ex) {
            log.error("NCaE, {}", ex.toString());
        }
    }
    
    /**
     * Adds a rule only if Rule reports it valid and its category exists in categoryNames. Rejected
     * rules are only logged.
     */
    public synchronized void addRule(int id, String target, String keyword, int points, int category_id) {
        Rule rule = new Rule(id, target, keyword, points, category_id);
        
        if (!rule.valid) {
            log.error("NCaR, Invalid NxRule, {}", keyword);
            return;
        }
        
        if (!categoryNames.containsKey(rule.categoryId)) {
            log.error("NCaR, Invalid categegory, {}", keyword);
            return;
        }
        
        rules.add(rule);
    }
    
    /**
     * Rebuilds the rule list with negative-point rules first, lowest first, then positive rules,
     * highest first. Zero-point rules are never loaded. Because applyRules stops at the first
     * addPoints result of 1000 or more, this order decides which rules are applied before an early
     * stop. The list is cleared before querying, so a failure partway leaves only the rules added
     * so far.
     */
    public final synchronized void loadRuleset() {
        log.info("NClRL, Loading ruleset.");
        String sql = "select * from classifier_ruleset where points < 0 order by points";
        
        try (DbSession conn = dbPool.getSession();) {
            rules.clear();
            
            DbResultSet rs = conn.query(sql);
            while(rs.next()) {
                addRule(rs.getInt("id"), rs.getString("target"), rs.getString("keyword"), rs.getInt("points"), rs.getInt("category_id"));
            }
            rs.close();
            
            sql = "select * from classifier_ruleset where points > 0 order by points desc";
            
            DbResultSet rs2 = conn.query(sql);
            while(rs2.next()) {
                addRule(rs2.getInt("id"), rs2.getString("target"), rs2.getString("keyword"), rs2.getInt("points"), rs2.getInt("category_id"));
            }
            rs2.close();
        } catch (Exception ex) {
            log.error("NClRL, {}", ex.toString());
        }
    }
    
    /**
     * Returns a copy, so applyRules can iterate while another thread runs loadRuleset.
     */
    public synchronized List<Rule> getRules() {
        return new ArrayList<>(rules);
    }
    
    /**
     * Reads the single setup row into fields that later scans, queue filtering and recat writes
     * consult. If a read fails partway, fields assigned before the failure keep their new values
     * and the rest keep their previous ones.
     */
    public final synchronized void loadSetup() {
        log.info("NClS, Loading setup.");
        String sql = "select * from classifier_setup";
        
        try (DbSession conn = dbPool.getSession();
             DbResultSet rs = conn.queryRow(sql)) {

            dnsTimeout = rs.getInt("dns_test_timeout");
            connectTimeout = rs.getInt("http_conn_timeout");
            readTimeout = rs.getInt("http_read_timeout");
            retentionDays = rs.getInt("classified_retention_days");
            disableDomainPattern = rs.getBoolean("disable_domain_pattern_dic");
            disableClassification = rs.getBoolean("disable_classification");
            keepHtmlText = rs.getBoolean("keep_html_text");
            disableDefaultRepository = rs.getBoolean("disable_default_repository");
            disableCloudClassifier = rs.getBoolean("disable_cloud_classifier");
            modCount = rs.getInt("mod_cnt");
        } catch (NullPointerException ex) {
            log.error("NClS, Couldn't load ruleset from DB!");
        } catch(Exception ex) {
            log.error("NClS, {}", ex.toString());
        }
    }
    
    final boolean isClassified(String domain) {
        String sql = "select count(*) from domain_excluded where domain = ?";
        String sql2 = "select count(*) from domain_classified where (domain = ? or domain = ?) and err_flag = 'FALSE'";
        
        try (DbSession conn = getDbConnection();) {
            if (conn.count(sql, domain) > 0) {
                return true;
            }
            
            String domain2 = domain.replaceFirst("^www\\.", "");
            
            if (conn.count(sql2, domain, domain2) > 0) {
                return true;
            }
        } catch (Exception ex) {
            log.error("NCiAC, {}", ex.toString());
        }
        
        return false;
    }
    
    /**
     * Reloads the ruleset on every call so rule edits take effect at once. Rules are applied only
     * when the scan produced no error. Nothing is stored here.
     */
    public ScanResult classify(String domain) {
        ScanResult result;
        
        loadRuleset();
        
        result = scanDomain(domain);

        if (result.errorFlag == false) {
            applyRules(result);
        }
        
        return result;
    }
    
    /**
     * Re-scores every non-error classified row from its stored title, description, body and last
     * URL, without fetching again. Only a changed positive category is saved to the category list,
     * though reason and category are rewritten for every row. Afterwards the stats row is rebuilt
     * from full counts. Returns false if any database step throws.
     */
    public boolean reclassifyAll() {
        loadRuleset();
        
        int finished = 0;
        
        String sql = "select * from domain_classified where err_flag = 'FALSE'";
       
        try (DbSession conn = dbPool.getLocalSession();
             DbResultSet rs = conn.query(sql)) {
            
            while(rs.next()) {
                String domain = rs.getString("domain");
                String title = rs.getString("title");
                String description = rs.getString("description");
                String body = rs.getString("body_text");
                int oldCategoryID = rs.getInt("category_id");
                String lastUrl = rs.getString("last_url");
                
                ScanResult result = new ScanResult(domain);
                result.title = title;
                result.description = description;
                result.bodyText = body;
                result.url = lastUrl;
                
                applyRules(result);
                
                // Rule hits are flushed only after a category change, so hits from unchanged rows
                // stay in ruleHits until a later flush.
                if (result.categoryId > 0 && result.categoryId != oldCategoryID) {
                    saveJahasCategory(result);
                    flushRuleHits();
                }
                
                updateClassified(result);
                
                finished++;
                
                if (finished % 1000 == 0) {
                    log.info("NCrA, Processed = {}", finished);
                }
            }
            
            int totalCount = conn.count("select count(*) from domain_classified");
            int categorizedCount = conn.count("select count(*) from domain_classified where category_id > 0");
            int uncategorizedCount = conn.count("select count(*) from domain_classified where category_id = 0");
            int errorCount = conn.count("select count(*) from domain_classified where err_flag = 'TRUE'");
            
            sql = "update classified_stats set ctime = formatdatetime(now(), 'yyyyMMddHHmm'), total_count = ?, classified_count = ?, unclassified_count = ?, error_count = ?";
            conn.execute(sql, totalCount, categorizedCount, uncategorizedCount, errorCount);
        } catch (Exception ex) {
            log.error("NCrA, {}", ex.toString());
            return false;
        }
        
        log.info("NCrA, Finished = {}", finished);
        return true;
    }
    
    /**
     * Each drained entry pairs a rule id at index 0 with a hit count at index 1. Entries are
     * removed before the updates, so they are not put back if an update fails.
     */
    final void flushRuleHits() {
        List<int[]> list = ruleHits.drain();
        
        try (DbSession conn = dbPool.getSession();) {
            for (int[] hit : list) {
                conn.execute("update classifier_ruleset set hits = hits + ? where id = ?", hit[1], hit[0]);
            }
        } catch (Exception ex) {
            log.error("NCfHC, {}", ex.toString());
        }
    }
    
    // Modify result by references.
    private void applyRules(ScanResult result) {
        
        // Decision order is as follows. A known category for the redirect target wins first. Next
        // come rules, where any category reaching 1000 stops at once. Then the best category at or
        // above classifiedThreshold is taken, then the HTML pattern detector unless config
        // disables it, and otherwise category 0 with the best score.
        String redirectedDomain = result.getRedirectedDomain();
        if (StringUtil.isNotEmpty(redirectedDomain)) {
            int redirectedCategoryID = JahasDictionary.getInstance().lookupCategory(redirectedDomain);
            if (redirectedCategoryID > 0) {
                result.addReason("Found category by redirected domain.");
                result.setCategory(redirectedCategoryID);
                result.score = classifiedThreshold;
                return;
            }
        }

        ScoreTally tally = new ScoreTally(100);
        
        // Apply rules...
        for(Rule rule : getRules()) {
            // Domain check
            if (rule.target == 'A') {
                if (rule.matches(result.domain)) {
                    // Every match is counted in ruleHits, negative-point rules included, before
                    // the points are added.
                    ruleHits.addHit(rule.id);
                    int points = tally.addPoints(rule.categoryId, rule.points, rule.toString());
                    if (points >= 1000) {
                        result.addReason("Max points, rule = " + rule.toString());
                        result.setCategory(rule.categoryId);
                        result.score = points;
                        return;
                    }
                }
            }
            
            // Title check
            if (rule.target == 'T') {
                if (rule.matches(result.title)) {
                    ruleHits.addHit(rule.id);
                    int points = tally.addPoints(rule.categoryId, rule.points, rule.toString());
                    if (points >= 1000) {
                        result.addReason("Max points, rule = " + rule.toString());
                        result.setCategory(rule.categoryId);
                        result.score = points;
                        return;
                    }
                }
            }
            
            // Description check
            if (rule.target == 'D') {
                if (rule.matches(result.description)) {
                    ruleHits.addHit(rule.id);
                    int points = tally.addPoints(rule.categoryId, rule.points, rule.toString());
                    if (points >= 1000) {
                        result.addReason("Max points, rule = " + rule.toString());
                        result.setCategory(rule.categoryId);
                        result.score = points;
                        return;
                    }
                }
            }
            
            // Body text check
            if (rule.target == 'X') {
                if (rule.matches(result.bodyText)) {
                    ruleHits.addHit(rule.id);
                    int points = tally.addPoints(rule.categoryId, rule.points, rule.toString());
                    if (points >= 1000) {
                        result.addReason("Max points, rule = " + rule.toString());
                        result.setCategory(rule.categoryId);
                        result.score = points;
                        return;
                    }
                }
            }
        }
        
        // When the highest category was found.
        ScoreCalculator sc = tally.getBest();
        // Reaching exactly 100 is enough. For example, a best category on 120 is accepted, while
        // one on 95 falls through to the HTML detector.
        if (sc.points >= classifiedThreshold) {
            result.addReason(String.format("Highest points, points = %s\n%s", sc.points, sc.getSummary()));
            result.setCategory(sc.categoryId);
            result.score = sc.points;
            return;
        }
        
        // In case we don't have pre-defined category, apply HTML pattern.
        if (!config.disableHtmlPatternDetector) {
            int htmlCategoryId = result.htmlPattern.detectCategory();
            if (htmlCategoryId > 0) {
                result.addReason("Classified by HTML pattern analyzer");
                result.setCategory(htmlCategoryId);
                result.score = classifiedThreshold;
                return;
            }

        }

        // Points not enough
        result.addReason(String.format("Not enough points, points = %s\n%s", sc.points, sc.getSummary()));
        // Category 0 marks the domain as unclassified. insertClassified counts it as unclassified
        // unless errorFlag is set.
        result.setCategory(0);
        result.score = sc.points;
    }

}
