/*
 * Gathers the constants the rest of the program reads: identity strings, signal domain names built
 * from one shared suffix, sinkhole and default addresses, numeric codes for blacklist types,
 * categories and protocols, remote URLs, and the file layout under the app folder. Every field is
 * static and gets its value when the class loads, in declaration order, so each derived string
 * sees the finished value of the field it is built from. setup() creates the log and conf folders
 * and publishes the resolved app folder as the app.home property. It changes none of the paths,
 * because they were fixed before it could run.
 */
package app.core;

import java.io.File;

/**
 * Fixed names, addresses, numbers and file paths shared across the program.
 */
public class AppConstants {

	public  static final String appName = "NxFilter";
	public  static final String appVersion = "4.3.4.1"; 
	public  static final String vendorName = "Acmesoft";
	public  static final String websiteUrl = "http://www.dnsfilter.example";
	public  static final String supportEmail = "support@dnsfilter.example";

	public  static final String googleDnsIp = "8.8.8.8";
	public  static final int defaultTimeoutSec = 60;
	public  static final int maxRetries = 6;

	/**
	 * Each signal name below is one label put in front of this suffix, so "ping" becomes the label
	 * before it; changing the suffix changes every one of them.
	 */
	public  static final String signalDomainSuffix = ".signal.dnsfilter.example";
	
	/**
	 * These are built by concatenation while the class initialises, so they must stay after
	 * signalDomainSuffix; Java rejects a forward reference to a static field in an initializer.
	 */
	public  static final String nxfSignalDomain = "nxf" + signalDomainSuffix;
	public  static final String pingDomain = "ping" + signalDomainSuffix;
	public  static final String startDomain = "start" + signalDomainSuffix;
	public  static final String stopDomain = "stop" + signalDomainSuffix;
	public  static final String switchDomain = "switch" + signalDomainSuffix;	
	public  static final String ipUpdateDomain = "ipupdate" + signalDomainSuffix;
	public  static final String appLogDomain = "applog" + signalDomainSuffix;
	public  static final String proxyLogDomain = "proxylog" + signalDomainSuffix;
	public  static final String logoutSignalDomain = "logout" + signalDomainSuffix;
	public  static final String queryDomain = "query" + signalDomainSuffix;
	public  static final String versionDomain = "version" + signalDomainSuffix;
	public  static final String relayDomain = "relay" + signalDomainSuffix;
	public  static final String localDomain = "local" + signalDomainSuffix;
	
	public  static final String sinkholeIpPrimary = "127.100.100.1";
	public  static final String sinkholeIp = "127.100.100.100";
	public  static final String sinkholeIpSecondary = "127.100.100.101";
	public  static final String defaultLanIp = "192.168.0.100";

	public  static final String blockPageDomain = "block.dnsfilter.example";

	public  static final String nslookupDomain = "nslookup.dnsfilter.example";
	
	public  static final String sinkholeIpTertiary = "127.100.100.102";
	
	/**
	 * Host names that the search and video services publish for their restricted modes.
	 */
	public  static final String googleSafeSearchDomain = "forcesafesearch.google.com";
	public  static final String youtubeModerateDomain = "restrictmoderate.youtube.com";
	public  static final String youtubeRestrictDomain = "restrict.youtube.com";
	public  static final String bingStrictDomain = "strict.bing.com";
	
	public  static final int categoryNone = 0;
	public  static final int categoryFirst = 1;
	public  static final int categorySecond = 2;

	/**
	 * ServerConfig.setBlacklistType ends the process for any type below 3, so the codes 1 and 2
	 * here cannot be applied through it.
	 */
	public  static final int blacklistTypeDefault = 1; 
	public  static final int blacklistTypeAlt = 2;
	public  static final int blacklistTypeAlt2 = 2;
	public  static final int blacklistTypeShallalist = 4;
	public  static final int adwareCatidDefault = 3;
	public  static final int blacklistTypeFour = 4;

	public  static final int blacklistTypeFive = 5;
	public  static final int blacklistTypeEight = 8;

	/**
	 * The same numbers, 49, 2 and 1, appear as literals in ServerConfig.setBlacklistType for types
	 * 3, 4 and the rest, so editing a constant here does not change that mapping.
	 */
	public  static final int adwareCatid = 49;
	public  static final int adwareCatidAlt = 2;
	public  static final int adwareCatidOne = 1;
	/**
	 * Matches the initial categoryTable value in ServerConfig, which repeats it as a literal.
	 */
	public  static final String categoryTableName = "category_zvelo";
	public  static final int maxCategoryId = 99;
	
	/**
	 * These three are not final, so any code can replace them while the program runs.
	 */
	public  static String reportUrl = "http://www.dnsfilter.example/report/rpt240.php"; 
	public  static String licmanBlockUrl = "http://licman.dnsfilter.example/block.jsp"; 
	public  static String recategorizeUrl = "http://www.dnsfilter.example/report/recat.php"; 

	public  static final String versionUrl = "http://www.dnsfilter.example/msg/nxfilter.ver";
	public  static final String messageUrl = "http://www.dnsfilter.example/msg/nxfilter.msg";

	public  static final int protoOne = 1;
	public  static final int protoTwo = 2;
	public  static final int protoThree = 3;
	public  static final int protoOneAlt = 1;
	/**
	 * The standard IP protocol numbers for TCP (6) and UDP (17) as they appear in IP headers.
	 */
	public  static final int ipProtoTcp = 6;
	public  static final int ipProtoUdp = 17;
	
	public  static final int defaultPageSize = 1000;
	/**
	 * ServerConfig.getKeystorePassword falls back to this when keystore_pass is blank in the
	 * config file.
	 */
	public  static final String defaultKeystorePass = "124356";
	public  static final int keyOne = 1;
	
	public  static final String anonUserName = "anon-user";
	public  static final String anonGroupName = "anon-grp";
	
	/**
	 * ServerConfig applies the same floor of 8 to rh_num through its own defaultRhNum field, not
	 * through this constant.
	 */
	public  static final int minRhNum = 8;
	
	public  static final int defaultCacheMinutes = 30;
	public  static final int defaultMaxEntries = 100;

	public  static final String sharedSecretKey = "<cluster-shared-secret>";

	/**
	 * 5 * 60 * 1000 = 300000 milliseconds, well within int range.
	 */
	public  static final int fiveMinutesMs = 5 * 60 * 1000;
	public  static final int sessionTtlMs = 5 * 60 * 1000;
	
	// Prefix for names used internally by the program. 
	public  static final String internalPrefix = "__nx__";

	/*
	 * Paths of the program's files and folders, all under the app folder: the system property
	 * app.home, else the working directory. Computed once when the class loads, so tools that never
	 * call setup() get the same paths.
	 */
	public static final String appDir = new File(System.getProperty("app.home", System.getProperty("user.dir")))
			.getAbsolutePath().replace('\\', '/').replaceAll("/+$", "");

	/**
	 * Every path is appDir plus a suffix that starts with one slash. Because trailing slashes were
	 * stripped from appDir, app.home /opt/app gives /opt/app/conf/cfg.properties, and app.home /
	 * leaves appDir empty, giving /conf/cfg.properties.
	 */
	public static final String configFile = appDir + "/conf/cfg.properties";
	public static final String propertiesPath = appDir + "/conf/log4j.properties";
	public static final String uidFile = appDir + "/conf/uid.txt";
	public static final String defaultKeystore = appDir + "/conf/keystore";
	public static final String stopFilePath = appDir + "/stop";

	public static final String logFilePath = appDir + "/log/app.log";

	/**
	 * The files under res are built from resourceDir, and BIGLIST_VER_FILE from REPOSITORY_DIR, so
	 * each base must stay declared above the names that use it.
	 */
	public static final String resourceDir = appDir + "/res";
	public static final String JAHAS_CATEGORY_FILE = resourceDir + "/category-builtin.txt";
	public static final String KOMODIA_CATEGORY_FILE = resourceDir + "/category-cloud.txt";
	public static final String RULESET_FILE = resourceDir + "/ruleset.txt";
	public static final String BASELIST_FILE = resourceDir + "/baselist.zip";
	public static final String TEMPLATE_DIR = resourceDir + "/template";

	public static final String dbDir = appDir + "/db";
	public static final String cacheDir = appDir + "/cache";
	public static final String tomcatDir = appDir + "/tomcat";
	public static final String tempDir = appDir + "/tmp";
	public static final String backupDir = appDir + "/backup";
	public static final String ruleDir = appDir + "/rule";
	public static final String exportDir = appDir + "/export";
	public static final String REPOSITORY_DIR = appDir + "/repository";
	public static final String BIGLIST_VER_FILE = REPOSITORY_DIR + "/biglist.ver";
	public static final String wwwTmpPath = appDir + "/webapps/tmp";

	/**
	 * Runs before log4j and ServerConfig: makes the folders they write to (log, conf) and sets
	 * app.home so log4j.properties may use ${app.home}. Safe to call more than once.
	 */
	public static void setup() {
		// mkdirs also creates missing parent folders and returns false without throwing when the
		// folder already exists, which is why repeated calls change nothing.
		new File(appDir + "/log").mkdirs();
		new File(appDir + "/conf").mkdirs();
		// appDir is already fixed at this point, so this only makes the property hold the
		// absolute, slash-normalised form for later readers such as log4j.
		System.setProperty("app.home", appDir);
	}
}
