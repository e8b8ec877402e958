/*
 * Holds the server's runtime settings in one shared instance that the first getInstance call
 * builds. The constructor creates empty lists and then calls loadConfig, which reads
 * conf/cfg.properties, clamps values and fills defaults. After that it loads or creates the server
 * uid and detects the host name. Other code reads the mostly public fields directly, and the
 * helper methods match domains against configured names and resolve the keystore and web folder
 * against the app folder. Two methods write straight to the database through DatabaseManager
 * sessions.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import nxd.util.Clock;
import nxd.util.DbSession;
import nxd.util.FileUtil;
import nxd.util.NetUtils;
import nxd.util.StringUtil;

import app.dic.KomodiaDictionary;
import app.handy.TokenGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfig {

	/**
	 * Stays null until the first getInstance call, which runs the whole constructor, including the
	 * file reads and the hostname command.
	 */
	private static ServerConfig instance = null;
	
	private Logger logger = null;
	/**
	 * The port defaults replace a config value only when that value parses to 0.
	 */
	private final int defaultDnsPort = 53;
	private final int defaultHttpPort = 80;
	private final int defaultHttpsPort = 443;
	private final int defaultLocalPort = 19001;
	private final int defaultLoginPort = 19002;
	private final int defaultH2dbPort = 19003;
	private final int defaultNodePort = 19004;
	private final int defaultZveloTimeout = 4;
	private final int defaultRhNum = 8; 
	private final String adminName = "admin";
	/**
	 * resetAdminCredentials writes this stored hash back together with adminName.
	 */
	private final String defaultAdminPwHash = "d033e22ae348aeb5660fc2140aec35850c4da997";
	private final String defaultWwwDir = "webapps";
	private final int defaultLogFlushLimit = 3000;	
	/**
	 * Any log_flush_limit below this is raised to it.
	 */
	private final int minLogFlushLimit = 1000;	
	private final int defaultRqDropSize = 100;
	private final int defaultAttackDomainCnt = 120;
	private final int defaultLdapPageSize = 1000;
	
	/**
	 * loadConfig reads no key for the fields from here to installTime, so they keep these initial
	 * values unless other code assigns them.
	 */
	public String blockRediIp = "";
	public String ipv6BlockRediIp = "";
	public String loginDomain = "";
	public String logoutDomain = "";
	public boolean enableLogin = false;
	public boolean disableLoginRedirection = false;
	public int logRetentionDays = 0;
	public int loginSessionTtl = 0;
	public int cltCacheTtl = 0;
	public String syslogHost = "";
	public int syslogPort = 514;
	public boolean exportBlockedOnly = false;
	public boolean fromEachNode = false;
	public boolean remoteLogging = false;
	public boolean useNetflow = false;
	public String netflowIp = "";
	public int netflowPort = 0;
	public int autoBackupDays = 0;
	public String adminDomain = "";
	public String adminPw = "";
	public String clientPw = "";
	public String vxlogonDomain = "";
	public String vxlogoffDomain = "";
	public boolean useVxlogon = false;
	public String installTime = "";
	public boolean debugFlag = false;
	public int debugLevel = 0;
	public int rhNum = defaultRhNum;
	public int rqSize = 1000;
	public boolean startTomcat = false;
	public int httpPort = defaultHttpPort;
	public int httpsPort = defaultHttpsPort;
	public int dnsPort = defaultDnsPort; 
	public int localPort = defaultLocalPort;
	public int loginPort = defaultLoginPort;
	public int h2dbPort = defaultH2dbPort;
	public int nodePort = defaultNodePort;
	public String listenIp = "";
	public String blockNodeIp = "";
	/**
	 * The initial type 5 with adwareCatid 1 matches the default branch of setBlacklistType, so an
	 * absent blacklist_type key leaves a consistent pair.
	 */
	public int blacklistType = 5;
	public int adwareCatid = 1;
	public String categoryTable = "category_zvelo"; 
	/**
	 * Both lists start null and the constructor replaces them with empty lists before loadConfig
	 * appends to them.
	 */
	public List<String> dumpDomainList = null;
	public boolean logBlockedOnly = false;
	public boolean demoFlag = false;
	public List<String> upstreamDnsList = null;
	public boolean komodiaTrial = false;
	public boolean useLocalJahaslist = false;
	public boolean disableHtmlPatternDetector = false;
	private String wwwDir = defaultWwwDir;
	public int zveloTimeout = defaultZveloTimeout;
	public int localResolverPort = 0;
	public String reportServerIp = "";
	public int reportServerPort = 0;
	public int logFlushLimit = defaultLogFlushLimit;
	public boolean mostPermissive = false;
	/**
	 * This flag is private; other code reads it only in inverted form through shouldStoreLocally.
	 */
	private boolean syslogOnly = false;
	public boolean stopAutoReport = false;
	public boolean showNetflow = false;
	public boolean noShareSession = false;
	public int classifierNum = 2;
	public boolean dropEmptyResponse = false;
	public int ldapType = 0;
	public int rqDropSize = defaultRqDropSize;
	public String ednsIdentifier = "";
	public int attackDomainCnt = defaultAttackDomainCnt;
	public int ldapPageSize = defaultLdapPageSize;
	
	public String keystoreFile = "";
	public String keystorePass = "";
	public boolean hideSslWarning = false;
	public int clusterMode = 0;
	public String masterIp = "";
	public boolean masterFlag = false;
	public boolean slaveFlag = false;
	public String slaveIp = "";
	public String[] slaveIpArr = null;
	public boolean freeTimeFlag = false;
	public String uid = "";  // server uid  
	public String hostname = "";
	public boolean develFlag = false;
	public int testLoadValue = 0;

	/**
	 * The order matters: the lists must exist before loadConfig adds to them. The uid and host
	 * name are resolved after the config is read, so a config failure still leaves them set.
	 */
	private ServerConfig() {
		logger = LoggerFactory.getLogger(getClass());
		slaveIpArr = new String[0];
		dumpDomainList = new ArrayList<String>();
		upstreamDnsList = new ArrayList<String>();
		loadConfig();
		uid = getOrCreateUid();
		hostname = detectHostname();
	}
	
	static public ServerConfig getInstance() {
		if (instance == null) {
			instance = new ServerConfig();
		}
		return instance;
	}


	/**
	 * Runs "hostname" first. If that fails or gives an invalid value, it tries /bin/hostname on
	 * systems other than Windows, and returns "unknown" when neither works. The command output is
	 * returned as captured.
	 */
	private String detectHostname() {
	    String hostname = "unknown";
        StringBuilder out = new StringBuilder();
        boolean success = StringUtil.runCommand("hostname", out);
        hostname = out.toString();
        if (success && StringUtil.isValidValue(hostname)) {
        	return hostname;
        }
        if(!StringUtil.isWindows()) {
			out = new StringBuilder();
			success = StringUtil.runCommand("/bin/hostname", out);
			hostname = out.toString();
			if (success && StringUtil.isValidValue(hostname)) {
				return hostname;
			}
        }
        return "unknown";
	}

	// Resets the admin account to the default name and password.
	public void resetAdminCredentials() {
		// The session is closed by try-with-resources when the update ends. The statement has no
		// WHERE clause, so every row of admin gets the default name and hash.
		try (DbSession p = DatabaseManager.getInstance().getSession()) {
			p.execute("update admin set admin_pw = ?, name = ?", new Object[] { defaultAdminPwHash, adminName });
		}
	}
	
	// Clears the GUI access restriction of all allowed IPs.
	public void clearAllowedIps() {
		try (DbSession p = DatabaseManager.getInstance().getSession()) {
			// With no WHERE clause this empties gui_allowed in every row.
			p.execute("update allowed_ip set gui_allowed = ''");
		}
	}
	
	public final void loadConfig() {

		Properties p = FileUtil.loadProperties(AppConstants.configFile);
		if (p == null) {
			logger.error("CrCF, Couldn't read {}.", AppConstants.configFile);
			return;
		}

		String s = (String) p.get("debug_flag");
		// A missing key is passed to parseFlag as an empty string rather than null; the same guard
		// repeats for every key below.
		debugFlag = StringUtil.parseFlag(s == null ? "" : s);
		
		s = (String) p.get("debug_level");
		if (!StringUtil.isBlank(s)) {
			debugLevel = StringUtil.parseInt(s == null ? "" : s);
		}
	
		s = (String) p.get("rh_num");
		if (!StringUtil.isBlank(s)) {
			// Values under 8 are raised to 8, so rh_num=4 gives 8 and rh_num=16 stays 16.
			rhNum = StringUtil.parseInt(s == null ? "" : s);
			if (rhNum < defaultRhNum) {
				rhNum = defaultRhNum;
			}
		}
		
		s = (String) p.get("rq_size");
		if (!StringUtil.isBlank(s)) {
			rqSize = StringUtil.parseInt(s == null ? "" : s);
		}
		
		s = (String) p.get("start_tomcat");
		startTomcat = StringUtil.parseFlag(s == null ? "" : s);
		
		// cluster mode  1: master, 2: slave
		s = (String) p.get("cluster_mode");
		clusterMode = StringUtil.parseInt(s == null ? "" : s);
		  
		masterIp = StringUtil.nullToEmpty(p.get("master_ip")).trim();
		slaveIp = StringUtil.nullToEmpty(p.get("slave_ip")).trim();
		if (slaveIp.length() > 0) {
			slaveIp = slaveIp.replaceAll("[\\s,]+", ",");
			slaveIpArr = slaveIp.split(",");
		} 

		// Mode 2 sets slaveFlag only when master_ip is a valid IP; otherwise both flags stay
		// false.
		if (clusterMode == 1) {
			masterFlag = true;
		} else if (clusterMode == 2) {
			// master_ip is valid ip. 
			if (NetUtils.isValidIp(masterIp)) {
				slaveFlag = true;
			}
		}
		// http port 
		s = (String) p.get("http_port");
		// Every port below follows this pattern: when the parsed value is 0 the matching default
		// is used.
		httpPort = StringUtil.parseInt(s == null ? "" : s);
		if (httpPort == 0) {
			httpPort = defaultHttpPort;
		}
		// https port 
		s = (String) p.get("https_port");
		httpsPort = StringUtil.parseInt(s == null ? "" : s);
		if (httpsPort == 0) {
			httpsPort = defaultHttpsPort;
		}
		// dns port 
		s = (String) p.get("dns_port");
		dnsPort = StringUtil.parseInt(s == null ? "" : s);
		if (dnsPort == 0) {
			dnsPort = defaultDnsPort; 
		}
		// local port 
		s = (String) p.get("local_port");
		localPort = StringUtil.parseInt(s == null ? "" : s);
		if (localPort == 0) {
			localPort = defaultLocalPort;
		}
		// login port 
		s = (String) p.get("login_port");
		loginPort = StringUtil.parseInt(s == null ? "" : s);
		if (loginPort == 0) {
			loginPort = defaultLoginPort;
		}
		// h2 tcp port 
		s = (String) p.get("h2db_port");
		h2dbPort = StringUtil.parseInt(s == null ? "" : s);
		if (h2dbPort == 0) {
			h2dbPort = defaultH2dbPort;
		}
		// node port  
		s = (String) p.get("node_port");
		nodePort = StringUtil.parseInt(s == null ? "" : s);
		if (nodePort == 0) {
			nodePort = defaultNodePort;
		}
		
		// listen ip address. 
		listenIp = StringUtil.nullToEmpty(p.get("listen_ip")).trim();
		if (!NetUtils.isValidIp(listenIp)) {
			listenIp = "0.0.0.0";
		}
		blockNodeIp = StringUtil.nullToEmpty(p.get("block_node_ip")).trim();
		if (!NetUtils.isValidIp(blockNodeIp)) {
			blockNodeIp = "";
		}		
				
		// An absent key keeps the default type. Any result below 3 ends the process inside
		// setBlacklistType.
		s = (String) p.get("blacklist_type");
		if (s != null) {
			setBlacklistType(StringUtil.parseInt(s));
		}
		
		// dump_domain: comma separated domains. 
		String t[] = StringUtil.nullToEmpty(p.get("dump_domain")).trim().split(",");
		for (String d: t) {
			// One leading "." or "*." is removed, so "*.example.com" is stored as "example.com";
			// entries without a dot, such as "localhost", are skipped.
			d = d.trim().replaceFirst("^\\.|^\\*\\.", ""); // remove leading "." or "*." 
			if (StringUtil.isBlank(d)) {
				continue;
			}
			if (d.indexOf('.') > -1) {
				dumpDomainList.add(d);	
			}
		} 

		s = (String) p.get("log_blocked_only");
		logBlockedOnly = StringUtil.parseFlag(s == null ? "" : s);	
		
		s = (String) p.get("demo_flag");
		demoFlag = StringUtil.parseFlag(s == null ? "" : s);
		
		// upstream_dns: comma separated IP addresses. 
		t = StringUtil.nullToEmpty(p.get("upstream_dns")).trim().split(",");
		for (String d: t) {
			// The same prefix strip runs here, and only valid IPs are kept. The size check follows
			// the add, so the list stops at four: the fourth address makes the size 4 and ends the
			// loop.
			d = d.trim().replaceFirst("^\\.|^\\*\\.", ""); 
			if (StringUtil.isBlank(d)) {
				continue;
			}
			if (NetUtils.isValidIp(d)) {
				upstreamDnsList.add(d);	
			}
			if (upstreamDnsList.size() > 3) {
				break;
			}
		}
		
		// A blank www_dir falls back to "webapps", which getWwwPath joins to the app folder.
		wwwDir = StringUtil.nullToEmpty(p.get("www_dir")).trim(); 
		if (StringUtil.isBlank(wwwDir)) {
			wwwDir = defaultWwwDir;
		}
		
		s = (String) p.get("zvelo_timeout");
		zveloTimeout = StringUtil.parseInt(s == null ? "" : s);
		if (zveloTimeout == 0) {
			zveloTimeout = defaultZveloTimeout;
		}
		
		s = (String) p.get("local_resolver_port");
		localResolverPort = StringUtil.parseInt(s == null ? "" : s);
		
		// komodia trial 
		s = (String) p.get("komodia_trial");
		komodiaTrial = StringUtil.parseFlag(s == null ? "" : s);
		
		s = (String) p.get("use_local_jahaslist");
		useLocalJahaslist = StringUtil.parseFlag(s == null ? "" : s);
		
		s = (String) p.get("disable_html_pattern_detector");
		disableHtmlPatternDetector = StringUtil.parseFlag(s == null ? "" : s);
		
		keystoreFile = StringUtil.nullToEmpty(p.get("keystore_file")).trim();
		keystorePass = StringUtil.nullToEmpty(p.get("keystore_pass")).trim();
		
		s = (String) p.get("hide_ssl_warning");
		hideSslWarning = StringUtil.parseFlag(s == null ? "" : s);
		
		// report server
		reportServerIp = StringUtil.nullToEmpty(p.get("report_server_ip")).trim();
		s = (String) p.get("report_server_port");
		reportServerPort = StringUtil.parseInt(s == null ? "" : s);
		if (reportServerPort == 0) {
			// A missing or zero port takes the default H2 port constant, 19003, not the configured
			// h2dbPort.
			reportServerPort = defaultH2dbPort;
		}
		s = (String) p.get("log_flush_limit");
		if (StringUtil.isValidValue(s)) {
			logFlushLimit = StringUtil.parseInt(s == null ? "" : s);
			if (logFlushLimit < minLogFlushLimit) {
				// Only a valid value is parsed, then raised to the minimum, so 500 becomes 1000
				// and 5000 stays 5000.
				logFlushLimit = minLogFlushLimit;
			}
		}
		
		s = (String) p.get("most_permissive");
		mostPermissive = StringUtil.parseFlag(s == null ? "" : s);
		
		s = (String) p.get("syslog_only");
		syslogOnly = StringUtil.parseFlag(s == null ? "" : s);		

		s = (String) p.get("stop_auto_report");
		stopAutoReport = StringUtil.parseFlag(s == null ? "" : s);
		
		s = (String) p.get("show_netflow");
		showNetflow = StringUtil.parseFlag(s == null ? "" : s);
	
		s = (String) p.get("no_share_session");
		noShareSession = StringUtil.parseFlag(s == null ? "" : s);
		
		s = (String) p.get("classifier_num");
		if (StringUtil.isValidValue(s)) {
			classifierNum = StringUtil.parseInt(s == null ? "" : s);
		}
		s = (String) p.get("drop_empty_response");
		dropEmptyResponse = StringUtil.parseFlag(s == null ? "" : s);

		s = (String) p.get("ldap_type");
		ldapType = StringUtil.parseInt(s == null ? "" : s);
		
		s = (String) p.get("rq_drop_size");
		if (StringUtil.isValidValue(s)) {
			rqDropSize = StringUtil.parseInt(s == null ? "" : s);
		}
		ednsIdentifier = StringUtil.nullToEmpty(p.get("edns_identifier")).trim();
		
		s = (String) p.get("attack_domain_cnt");
		if (StringUtil.isValidValue(s)) {
			attackDomainCnt = StringUtil.parseInt(s == null ? "" : s);
		}
		s = (String) p.get("ldap_page_size");
		if (StringUtil.isValidValue(s)) {
			ldapPageSize = StringUtil.parseInt(s == null ? "" : s);
		}
		s = (String) p.get("devel_flag");
		develFlag = StringUtil.parseFlag(s == null ? "" : s);
		
		s = (String) p.get("test_load_value");
		testLoadValue = StringUtil.parseInt(s == null ? "" : s);
		
		// A non-slave node without a classifier falls back to classifier 1 when the local list is enabled.
		if (!slaveFlag && classifierNum == 0 && useLocalJahaslist) {
			classifierNum = 1;
		}
	}

	public void setBlacklistType(int _blacklistType) {
		// Any type below 3 logs and ends the process with status -1, so the switch is never
		// reached for those values.
		if (_blacklistType < 3) {
			logger.info("CsBT, We don't support Shallalist for v4. If you want to use Shallalist you have to stay with v3.");
			System.exit(-1);
		}
		// Only type 3 sets categoryTable; types 4, 8 and the rest leave it as it was. For example,
		// type 4 gives adwareCatid 2, and types 5 and 8 give 1.
		switch (_blacklistType) {
		case 3:
			blacklistType = _blacklistType;
			adwareCatid = 49;
			categoryTable = "category_zvelo";
			break;
		case 4:
			blacklistType = _blacklistType;
			adwareCatid = 2;
			break;
		case 8:
			blacklistType = _blacklistType;
			adwareCatid = 1;
			break;
		default:
			blacklistType = _blacklistType;
			adwareCatid = 1;
		}
	}

	public boolean isLoginDomain(String domain) {
		return (domain.equals(loginDomain)) || (domain.equals(logoutDomain));
	}
	
	public boolean isVxlogonDomain(String domain) {
		// Logon uses a suffix match, so with vxlogonDomain "logon.lan" the name "pc1.logon.lan"
		// matches, while logoff below needs an exact match.
		return domain.endsWith(vxlogonDomain);
	}
	public boolean isVxlogoffDomain(String domain) {
		return domain.equals(vxlogoffDomain);
	}
	
	public boolean isAdminDomain(String domain) {
		return domain.equals(adminDomain);
	}
	
	public boolean matchesCategory(String domain) {
		// True only under blacklist type 4, and then only when KomodiaDictionary.isKomodiaServer
		// accepts the domain.
		if (blacklistType == 4 && KomodiaDictionary.isKomodiaServer(domain)) {
			return true;
		}
		return false;
	}
	 
	// Reads the stored uid or creates and stores a new one. 
	private String getOrCreateUid() {
	    String uid = FileUtil.readFile(AppConstants.uidFile);
    	if (StringUtil.isBlank(uid)) {
    		// A blank or missing file yields a new id of eight random alphanumerics plus the
    		// current minute and second, such as the eight characters followed by "0742". It is
    		// written back so later starts reuse it.
    		uid = TokenGenerator.randomAlphanumeric(8) + Clock.formatNow("mmss");
    		FileUtil.writeFile(AppConstants.uidFile, uid);
    	}
        return uid;  	
	}
	
	public boolean matchesDumpDomain(String domain) {
		if (dumpDomainList != null && !dumpDomainList.isEmpty()) {
			for (String s: dumpDomainList) {
				// A plain suffix test: with the entry "example.com", "ads.example.com" matches.
				if (domain.endsWith(s)) return true;
			}
		}
		return false;
	}
	
	public String getDefaultCategory() {
		return "Unclassified";
	}

	public String getWwwPath() {
		return AppConstants.appDir + "/" + wwwDir; 
	}
	
	public String getKeystorePath() {
		if (StringUtil.isBlank(keystoreFile)) {
			return AppConstants.defaultKeystore;
		}
		// A non-blank keystore_file is taken as relative to the app folder; blank falls back to
		// conf/keystore.
		return AppConstants.appDir + "/" + keystoreFile;
	}
	
	public String getKeystorePassword() {
		if (StringUtil.isBlank(keystorePass)) {
			return AppConstants.defaultKeystorePass;
		}
		return keystorePass;
	}
	
	public boolean shouldStoreLocally() {
		return !syslogOnly;
	}

	// only master needs. 
	public String getSlaveIpsJoined() {
		// Returns an empty string on any node that is not the master, whatever slave_ip holds.
		if (!masterFlag) {
			return "";
		}
		if (slaveIpArr != null) {
			return StringUtil.join(slaveIpArr, ",");
		}
		return "";
	}
	
	public String getDisplayListenIp() {
		if (listenIp.equals("0.0.0.0")) {
			return "127.0.0.1";
		}
		return listenIp;
	}
	
	@Override
	public String toString() {
		// Lists the field values, including the password and keystore fields, with slaveIpArr
		// formatted through Arrays.toString.
		return "Config{" +
				"blockRediIp=" + blockRediIp +
				", ipv6BlockRediIp=" + ipv6BlockRediIp +
				", loginDomain=" + loginDomain +
				", logoutDomain=" + logoutDomain +
				", enableLogin=" + enableLogin +
				", disableLoginRedirection=" + disableLoginRedirection +
				", logRetentionDays=" + logRetentionDays +
				", loginSessionTtl=" + loginSessionTtl +
				", cltCacheTtl=" + cltCacheTtl +
				", syslogHost=" + syslogHost +
				", syslogPort=" + syslogPort +
				", exportBlockedOnly=" + exportBlockedOnly +
				", fromEachNode=" + fromEachNode +
				", remoteLogging=" + remoteLogging +
				", useNetflow=" + useNetflow +
				", netflowIp=" + netflowIp +
				", netflowPort=" + netflowPort +
				", autoBackupDays=" + autoBackupDays +
				", adminDomain=" + adminDomain +
				", adminPw=" + adminPw +
				", clientPw=" + clientPw +
				", installTime=" + installTime +
				", debugFlag=" + debugFlag +
				", debugLevel=" + debugLevel +
				", rhNum=" + rhNum +
				", rqSize=" + rqSize +
				", startTomcat=" + startTomcat +
				", httpPort=" + httpPort +
				", httpsPort=" + httpsPort +
				", dnsPort=" + dnsPort +
				", localPort=" + localPort +
				", loginPort=" + loginPort +
				", h2dbPort=" + h2dbPort +
				", nodePort=" + nodePort +
				", listenIp=" + listenIp +
				", blacklistType=" + blacklistType +
				", adwareCatid=" + adwareCatid +
				", categoryTable=" + categoryTable +
				", dumpDomainList=" + dumpDomainList +
				", logBlockedOnly=" + logBlockedOnly +
				", demoFlag=" + demoFlag +
				", upstreamDnsList=" + upstreamDnsList +
				", komodiaTrial=" + komodiaTrial +
				", wwwDir=" + wwwDir +
				", zveloTimeout=" + zveloTimeout +
				", localResolverPort=" + localResolverPort +
				", reportServerIp=" + reportServerIp +
				", reportServerPort=" + reportServerPort +
				", testLoadValue=" + testLoadValue +
				", logFlushLimit=" + logFlushLimit +
				", mostPermissive=" + mostPermissive +
				", syslogOnly=" + syslogOnly +
				", stopAutoReport=" + stopAutoReport +
				", showNetflow=" + showNetflow +
				", noShareSession=" + noShareSession +
				", classifierNum=" + classifierNum +
				", develFlag=" + develFlag +
				", dropEmptyResponse=" + dropEmptyResponse +
				", keystoreFile=" + keystoreFile +
				", keystorePass=" + keystorePass +
				", clusterMode=" + clusterMode +
				", masterIp=" + masterIp +
				", masterFlag=" + masterFlag +
				", slaveFlag=" + slaveFlag +
				", slaveIp=" + slaveIp +
				", slaveIpArr=" + Arrays.toString(slaveIpArr) +
				", freeTimeFlag=" + freeTimeFlag +
				", uid=" + uid +
				", hostname=" + hostname +
				", vxlogonDomain=" + vxlogonDomain +
				", vxlogoffDomain=" + vxlogoffDomain +
				", useVxlogon=" + useVxlogon +
				", useLocalJahaslist=" + useLocalJahaslist +
				", disableHtmlPatternDetector=" + disableHtmlPatternDetector +
				", rqDropSize=" + rqDropSize +
				", ednsIdentifier=" + ednsIdentifier +
				", ldapPageSize=" + ldapPageSize +
				'}';
	}
	
}
