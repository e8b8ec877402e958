package app.core;

import java.io.File;

/**
 * Paths of the program's files and folders, all under the app folder: the system property
 * app.home, else the working directory. Computed once when the class loads, so tools that never
 * call setup() get the same paths. Upper-case names are aliases of the camel-case ones.
 */
public class AppConstants2 {

	public static final String appDir = new File(System.getProperty("app.home", System.getProperty("user.dir")))
			.getAbsolutePath().replace('\\', '/').replaceAll("/+$", "");

	public static final String configFile = appDir + "/conf/cfg.properties";
	// AppConfig's keys (appname, rpt_url) live in the same file.
	public static final String APP_CONFIG_PATH = configFile;
	public static final String propertiesPath = appDir + "/conf/log4j.properties";
	public static final String log4jConfigPath = propertiesPath;
	public static final String LOG4J_CONF_FILE = propertiesPath;
	public static final String uidFile = appDir + "/conf/uid.txt";
	public static final String defaultKeystore = appDir + "/conf/keystore";
	public static final String stopFilePath = appDir + "/stop";

	public static final String logFilePath = appDir + "/log/app.log";
	public static final String LOG_FILE = logFilePath;

	public static final String resourceDir = appDir + "/res";
	public static final String DATA_DIR = resourceDir;
	public static final String JAHAS_CATEGORY_FILE = resourceDir + "/category-builtin.txt";
	public static final String KOMODIA_CATEGORY_FILE = resourceDir + "/category-cloud.txt";
	public static final String RULESET_FILE = resourceDir + "/ruleset.txt";
	public static final String BASELIST_FILE = resourceDir + "/baselist.zip";
	public static final String TEMPLATE_DIR = resourceDir + "/template";

	public static final String dbDir = appDir + "/db";
	public static final String cacheDir = appDir + "/cache";
	public static final String tomcatDir = appDir + "/tomcat";
	public static final String tempDir = appDir + "/tmp";
	public static final String TEMP_DIR = tempDir;
	public static final String backupDir = appDir + "/backup";
	public static final String BACKUP_DIR = backupDir;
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
		new File(appDir + "/log").mkdirs();
		new File(appDir + "/conf").mkdirs();
		System.setProperty("app.home", appDir);
	}
}
