/*
 * Starts and wires up a server process from the constructor: it configures logging, checks the
 * environment and databases, then starts dictionaries, background workers, the request pipeline,
 * an H2 TCP server, and optionally a NetFlow collector and an embedded Tomcat. The request
 * pipeline runs through one shared RequestQueue. ResponseCache refills it, the RequestHandler
 * threads built by startResolverThreads consume it, and UdpServer feeds it, so the queue must
 * exist before any of them starts. Cluster role flags in ServerConfig decide which steps run:
 * slaves skip licensing, LDAP, recategorisation and most database seeding, and masters also start
 * NodeListener. restartResolvers later swaps the handler threads and reloads rule data.
 */
package app.core;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import nettrack.net.netflow.Collector;
import nettrack.net.netflow.V5FlowHandler;

import alert.AlertManager;
import alert.AlertPostBox;
import app.classify.DomainClassifier;
import app.dic.JahasDictionary;
import app.dic.DicLoader;
import app.dic.DomainRules;
import app.dic.KomodiaDictionary;
import app.dic.NameValidator;
import app.dic.ZveloDic;
import app.handy.JahaslistUpdater;
import app.handy.HandyCleanup;
import app.ldap.LdapUpdater;
import app.log.LogFacade;
import app.net.ActivityTracker;
import app.net.LocalListener;
import app.net.LoginListener;
import app.net.NodeListener;
import app.net.UdpServer;
import app.recat.RecatMan;
import app.recat.ReportMan;
import app.resolve.AddressSource;
import app.resolve.AdDomainResolver;
import app.resolve.LocalResolverMap;
import app.resolve.ResolverFactory;
import app.resolve.ResponseCache;
import app.resolve.ZoneTransfer;
import app.thread.RequestHandler;
import app.thread.RequestQueue;
import nxd.util.DbSession;
import nxd.util.FileUtil;
import nxd.util.NetUtils;
import nxd.util.StringUtil;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.AprLifecycleListener;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.PropertyConfigurator;
import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.NxResolveRunnableMan;
import org.xbill.DNS.Resolver;

/**
 * Owns the process start-up sequence and the resolver thread set that restartResolvers rebuilds at
 * run time.
 */
public class Main {
    Logger logger=null;
    RequestQueue requestQueue=null;
    List<RequestHandler> resolverThreads=null;
    /**
     * Never reset, so handler ids keep rising across restarts: with rhNum = 4, the first start
     * numbers handlers 1 to 4 and the next restart numbers them 5 to 8.
     */
    int threadCounter=0;
    ServerConfig settings=null;
    private ConfigLoader configLoader=null;
    LogFacade logFacade=null;
    /**
     * One resolver instance is shared by every handler in the current set and is replaced on each
     * restart.
     */
    Resolver resolver=null;
     
    /**
     * All start-up work happens here. When startTomcat is set, the constructor does not return,
     * because startTomcat ends in a blocking await.
     */
    public Main() {
        // Registered before any step that can call System.exit, so the hook is already in place if
        // start-up aborts.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));

        // set up the system before the logger gets created
        AppConstants.setup();

        /* log4j configuration */
        Properties properties = FileUtil.readProperties(AppConstants.propertiesPath);
        // Overrides whatever file path the properties file gives the rolling appender, so logs
        // always go to AppConstants.logFilePath.
        properties.setProperty("log4j.appender.rollingfile.File", AppConstants.logFilePath);
        PropertyConfigurator.configure(properties);
        // The logger is obtained only after PropertyConfigurator has run, so it picks up the
        // appender settings above.
        logger = LoggerFactory.getLogger(this.getClass());
        System.out.println("*********************************************************************");
        System.out.println("NxFilter v4.3.4.1");
        System.out.println("  Company : Example Software");
        System.out.println("  Homepage : http://www.product.example");
        System.out.println("  Email : support@product.example");
        System.out.println("*********************************************************************");
        logger.info("MM, Starting {} v{}", AppConstants.appName, AppConstants.appVersion);

        // Stop file should be deleted before starting/restarting NxFilter.
        File sf = new File(AppConstants.stopFilePath);
        // A stop file left over from an earlier run is removed here. Only a failed delete would
        // leave it present for the rest of the run, and that result is not checked.
        if (sf.exists()) {
            logger.info("MM, Stop file found at startup. We delete the file.");
            sf.delete();
        }

        settings = ServerConfig.getInstance();

        if (settings.masterFlag) logger.info("MM, It's running as a master node.");
        else if (settings.slaveFlag) logger.info("MM, It's running as a slave node."); 
        else logger.info("MM, It's running stand alone.");

        // On a slave, a failed connection is only logged and start-up continues. The master's
        // blacklist type is adopted only when it parses to a value above zero and differs from the
        // local one.
        if (settings.slaveFlag) {
            ActivityTracker at = ActivityTracker.getInstance();
            if (! at.connect()) logger.error("MM, Can't connect master node!");

            int masterBlacklistType = StringUtil.toInt(at.getBlacklistType());
            if (masterBlacklistType > 0) {
                if (settings.blacklistType != masterBlacklistType) {
                    settings.setBlacklistType(masterBlacklistType);
                    logger.info("MM, Blacklist type set to be the same as master-node. blacklist_type = {}", settings.blacklistType);
                }
            }        

            ClusterInfo.getInstance().start();
            logger.info("MM, MasterCheck started.");
        }

        // Any failed environment or database check inside exits the process with -1 before any
        // worker below is started.
        checkStartupState();
        
        configLoader = new ConfigLoader(this);
        configLoader.start();
        logger.info("MM, ConfigLoader started.");
        // A fixed two-second pause after ConfigLoader starts and before the license and dictionary
        // setup that follows.
        StringUtil.sleep(2000);

        LicenseManager lm = LicenseManager.getInstance();
        logger.info("MM, License serial = {}", lm.getSerial());

        if (! settings.slaveFlag) {
            new LicenseChecker().start();
            logger.info("MM, LicenseChecker started.");
        }

        // size the resolver thread pool from the available memory
        long ram = StringUtil.getMemorySizeMb();
        
        // Pool size is 60% of memory in MB, or 70% above 1024 MB, then passed to clamp with bounds
        // 256 and 2048. For example, 1024 MB gives 614, 2048 MB gives 1434, and 4096 MB gives 2867
        // before the clamp.
        int poolSize = (int) Math.round(0.6 * ram);
        if (ram > 1024L) poolSize = (int) Math.round(0.7 * ram);
        int maxThreadNum = StringUtil.clamp(poolSize, 256, 2048);
        NxResolveRunnableMan.getInstance().setMaxThreadNum(maxThreadNum);
        logger.info("MM, NxResolveRunnableMan.maxThreadNum = {}.", maxThreadNum);
        
        // The dictionary branches test blacklistType against 3, 4 and 5 separately, so at most one
        // of them runs.
        if (settings.blacklistType == 3) {
            ZveloDic zd = ZveloDic.getInstance();
            zd.reload();
            zd.start();
            logger.info("MM, ZveloDic started.");
        }
        
        if (settings.blacklistType == 4) {
            KomodiaDictionary kd = KomodiaDictionary.getInstance();
            kd.start();
            logger.info("MM, KomodiaDic started.");
        }
                
        // On slaves the ruleset copy runs before the type-5 dictionary and classifier are started
        // just below.
        if (settings.slaveFlag) {
            JahaslistUpdater jlu = new JahaslistUpdater();
            jlu.copyRulesetToSlave();
        }
        
        if (settings.blacklistType == 5) {
            JahasDictionary jahasDic = JahasDictionary.getInstance();
            jahasDic.start();
            logger.info("MM, JahasDic started.");
            DomainClassifier.getInstance();
            logger.info("MM, NxClassifier started.");
        }
        
        AddressSource.getInstance().start();
        logger.info("MM, BlockDomainResolver started.");
        
        NameValidator wkDic = NameValidator.getInstance();
        logger.debug("MM, wkDic.size() == " + wkDic.size());
        // Called only for the side effect of creating the singleton; the return value is
        // discarded.
        DicLoader.getInstance();
        logFacade = LogFacade.getInstance();
        logFacade.start();
        logger.info("MM, LogFacade started.");

        AlertManager am = new AlertManager();
        am.start();
        logger.info("MM, AlertMan started.");

        AlertPostBox apb = AlertPostBox.getInstance();
        apb.start();
        logger.info("MM, PostBox started.");

        // LdapUpdater gets an uncaught-exception handler tied to this Main; it runs only on
        // non-slave nodes.
        if (! settings.slaveFlag) {
            LdapUpdater ldu = new LdapUpdater();
            ldu.setUncaughtExceptionHandler(new UncaughtHandler(this));
            ldu.start();
            logger.info("MM, LdapUpdater started.");
        }

        LocalListener ll = new LocalListener();
        ll.start();
        logger.info("MM, LocalListener started.");

        LoginListener loginListener = new LoginListener();
        loginListener.start();
        logger.info("MM, LoginListener started.");

        HandyMan handyMan = new HandyMan(this);
        handyMan.start();
        logger.info("MM, HandyMan started.");

        ReportMan rm = new ReportMan();
        rm.start();
        logger.info("MM, ReportMan started.");

        if (settings.masterFlag) {
            NodeListener nl = NodeListener.getInstance();
            nl.start();
            logger.info("MM, NodeListener started.");
        }

        // Creates the singleton here, before ZoneTransfer and AdDomainResolver start; the instance
        // itself is not kept.
        LocalResolverMap.getInstance();

        ZoneTransfer zft = ZoneTransfer.getInstance();
        zft.start();
        logger.info("MM, ZoneTransfer started.");

        AdDomainResolver adr = AdDomainResolver.getInstance();
        adr.init();

        if (! settings.slaveFlag) {
            RecatMan rcm = new RecatMan();
            rcm.start();
            logger.info("MM, RecatMan started.");
        }

        // Created after every worker above and before the three users of the queue that follow.
        // ResponseCache gets it for refreshes, then the handlers and UdpServer share it.
        requestQueue = new RequestQueue(settings.rqSize);
        ResponseCache rc = ResponseCache.getInstance();
        rc.setRefreshQueue(requestQueue);
        rc.start();

        startResolverThreads();
        logger.info("MM, RequestHandler started.");

        // must be run after (requestQueue != null) because 'requestQueue' is used in UdpServer
        UdpServer us = new UdpServer(requestQueue);        
        us.start();
        logger.info("MM, UdpServer started.");

        // The H2 TCP server starts only after the UDP server. A failure inside is printed and does
        // not stop the remaining steps.
        startTcpDatabase();
        logger.info("MM, Starting TCP DB.");

        // NetFlow collection needs both the useNetflow setting and a non-slave role.
        if (settings.useNetflow && !settings.slaveFlag) { 
            startNetflowCollector();
            logger.info("MM, Netflow collector started.");
        }

        // Kept last because startTomcat blocks the constructor thread until the server stops.
        if (settings.startTomcat) {
            logger.info("MM, Starting Tomcat.");
            startTomcat();
        }
    }
    
    /**
     * Builds a NetFlow v5 collector on netflowPort, with a handler bound to netflowIp that reports
     * to a TrafficAccountant for this Main. Any exception, such as an unresolvable netflowIp, is
     * logged and start-up continues without flow collection.
     */
    private void startNetflowCollector() {
        try {
            Collector collector = new Collector(settings.netflowPort);
            V5FlowHandler v5fh = new V5FlowHandler(InetAddress.getByName(settings.netflowIp), 100);
            TrafficAccountant ta = new TrafficAccountant(this);
            v5fh.addAccountant(ta);
            collector.addFlowHandler(v5fh);
            collector.start();
        } catch (Exception e) {
            logger.error("MsC, {}", e.toString());
        }
    }

    /**
     * Shared by the constructor and restartResolvers. It reads rhNum fresh on each call, so a
     * changed handler count takes effect at the next restart.
     */
    private void startResolverThreads() {
        // create the list on the first call
        if (resolverThreads == null) resolverThreads = new ArrayList<>();
        
        resolver = ResolverFactory.getInstance().createResolver();
        // Without a resolver no handler can work, so the whole process exits with -1.
        if (resolver == null) {
            logger.error("MsH, rhResolver == null!");
            System.exit(-1);
        }
        
        for (int i = 0; i < settings.rhNum; i++) {
            RequestHandler rh = new RequestHandler(++threadCounter, resolver, requestQueue);
            // this is to handle uncaught RuntimeException
            rh.setUncaughtExceptionHandler(new ResolverExceptionHandler(this));
            rh.start();
            resolverThreads.add(rh);
        }
    }

    /** Retires the running request handlers and starts new ones.
     */
    public void restartResolvers() {
        // Does nothing before start-up has created handlers. If rhNum was zero at start, the list
        // stays empty and restarts never occur.
        if (resolverThreads == null || resolverThreads.isEmpty()) return;
        
        // Every old handler is told to retire before the list is cleared, so later restarts only
        // act on the newly started set.
        for (RequestHandler rh : resolverThreads) rh.retire();
        
        resolverThreads.clear();
        startResolverThreads();
        
        // Rule and dictionary reloads run after the new handlers have started; which dictionary
        // reloads depends on blacklistType 3 or 5.
        DomainRules.getInstance().reload();
        if (settings.blacklistType == 3) ZveloDic.getInstance().reload();
        if (settings.blacklistType == 5) {
            DomainClassifier dc = DomainClassifier.getInstance();
            dc.initResolver();
        }
    }

    private void startTomcat() {
        String base = AppConstants.tomcatDir;
        String webAppDir = settings.getWwwPath();
        String keyStoreFilePath = settings.getKeystorePath();
        String storePass = settings.getKeystorePassword();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base);
        tomcat.addWebapp(null, "", webAppDir);
        tomcat.setPort(settings.httpPort);
        Connector connector = tomcat.getConnector();
        connector.setURIEncoding("utf-8");
        if (!settings.listenIp.equals("0.0.0.0")) connector.setAttribute("address", settings.listenIp);

        // With hideSslWarning, an extra plain connector listens on port 443 with a one-millisecond
        // connection timeout and an accept backlog of zero; no keystore is set on it.
        if (settings.hideSslWarning) {
            Connector connector443 = new Connector();
            connector443.setPort(443);
            connector443.setAttribute("connectionTimeout", 1);
            connector443.setAttribute("acceptCount", 0);
            if (!settings.listenIp.equals("0.0.0.0")) connector443.setAttribute("address", settings.listenIp);
            tomcat.getService().addConnector(connector443);
        }

        // Skips HTTPS only when the plain 443 connector above exists and httpsPort is also 443, so
        // two connectors never claim 443. With hideSslWarning on and httpsPort 8443, both are
        // added.
        if (!settings.hideSslWarning || settings.httpsPort != 443) {
            Connector httpsConnector = new Connector();
            httpsConnector.setPort(settings.httpsPort);
            httpsConnector.setSecure(true);
            httpsConnector.setScheme("https");
            httpsConnector.setAttribute("keystoreFile", keyStoreFilePath);
            httpsConnector.setAttribute("keystorePass", storePass);
            httpsConnector.setAttribute("clientAuth", "false");
            // The protocol and enabled-protocol attributes both limit this connector to TLSv1.2.
            httpsConnector.setAttribute("sslProtocol", "TLSv1.2");
            httpsConnector.setAttribute("sslEnabledProtocols", "TLSv1.2");
            httpsConnector.setAttribute("SSLEnabled", true);
            httpsConnector.setURIEncoding("utf-8");

            String cipherString = "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384,TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384,TLS_DHE_DSS_WITH_AES_256_CBC_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA,TLS_ECDH_RSA_WITH_AES_256_CBC_SHA,TLS_DHE_DSS_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256,TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256,TLS_DHE_DSS_WITH_AES_128_CBC_SHA256,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDH_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_DSS_WITH_AES_128_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384,TLS_DHE_DSS_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256,TLS_DHE_DSS_WITH_AES_128_GCM_SHA256,TLS_EMPTY_RENEGOTIATION_INFO_SCSVF";
            // The list is passed unchanged as one comma-separated attribute.
            httpsConnector.setAttribute("ciphers", cipherString);

            if (!settings.listenIp.equals("0.0.0.0")) httpsConnector.setAttribute("address", settings.listenIp);

            tomcat.getService().addConnector(httpsConnector);
        }

        // The APR listener is attached before start so it takes part in the server lifecycle from
        // the beginning.
        try {
            ((StandardServer)tomcat.getServer()).addLifecycleListener(
                new AprLifecycleListener());

            tomcat.start();
            // await blocks the calling thread until the server is shut down. An exception from
            // start or await exits the process with -1.
            tomcat.getServer().await();
        } catch (Exception e) {
            logger.error("MsT, {}", e.toString());
            System.exit(-1);
        }
    }

    /**
     * There are three modes. When slave IPs are configured, or on a master, remote connections are
     * allowed (H2 has no per-IP option; NodeListener still accepts only slave IPs). Otherwise no
     * -tcpAllowOthers is passed and H2 accepts local connections only. A failure is printed to
     * stdout rather than logged, and startup continues.
     */
    private void startTcpDatabase() {
        try {
            String slaveIps = settings.getSlaveIpsJoined();
            if (StringUtil.isNotEmpty(slaveIps)) {
                // The port is turned into a string because createTcpServer takes only string
                // arguments.
                Server.createTcpServer("-baseDir", AppConstants.dbDir, "-tcpPort", settings.h2dbPort + "", "-tcpAllowOthers").start();
            } else {
                if (settings.masterFlag) {
                    Server.createTcpServer("-baseDir", AppConstants.dbDir, "-tcpPort", settings.h2dbPort + "", "-tcpAllowOthers").start();
                } else {
                    Server.createTcpServer("-baseDir", AppConstants.dbDir, "-tcpPort", settings.h2dbPort + "").start();
                }
            }
        } catch (Exception e) {
            System.out.println("MsHT, " + e.toString());
        }
    }

    /**
     * Checks ports, directories and databases, exiting with -1 on the first hard failure. It then
     * seeds default data on non-slave nodes; the traffic-DB check is the one failure that is only
     * logged.
     */
    private void checkStartupState() {
        if (settings.listenIp.equals("0.0.0.0")) {
            // On the wildcard address the ports are tested locally with isPortInUse. For a
            // specific listenIp, isPortOpen probes that address with a 1000 ms timeout. The checks
            // only run when Tomcat will start.
            if (settings.startTomcat && NetUtils.isPortInUse(settings.httpPort)) {
                logger.error("MiS, {} port already being used!", settings.httpPort);
                System.exit(-1);                
            }
            
            if (settings.startTomcat && NetUtils.isPortInUse(settings.httpsPort)) {
                logger.error("MiS, {} port already being used!", settings.httpsPort);
                System.exit(-1);                
            }
        } else { // if the listen address is set to a specific IP
            if (settings.startTomcat && NetUtils.isPortOpen(settings.listenIp, settings.httpPort, 1000)) {
                logger.error("MiS, {} port already being used!", settings.httpPort);
                System.exit(-1);
            }
            
            if (settings.startTomcat && NetUtils.isPortOpen(settings.listenIp, settings.httpsPort, 1000)) {
                logger.error("MiS, {} port already being used!", settings.httpsPort);
                System.exit(-1);
            }
        }
        
        // The web and resource directories must already exist; they are never created here.
        File dir = new File(settings.getWwwPath());
        if (! dir.isDirectory()) {
            logger.error("MiS, {} missing!", dir.toString());
            System.exit(-1);
        }
        
        dir = new File(AppConstants.resourceDir);
        if (! dir.isDirectory()) {
            logger.error("MiS, {} missing!", dir.toString());
            System.exit(-1);
        }
        
        // File.mkdir creates only the last path element, so a missing parent directory makes it
        // fail and the process exits.
        dir = new File(AppConstants.dbDir);
        if (! dir.isDirectory()) {
            if (! dir.mkdir()) {
                logger.error("MiS, Couldn't create {}!", dir.toString());
                System.exit(-1);
            }
        }
        
        dir = new File(AppConstants.cacheDir);
        if (! dir.isDirectory()) {
            if (! dir.mkdir()) {
                logger.error("MiS, Couldn't create {}!", dir.toString());
                System.exit(-1);
            }
        }
        
        dir = new File(AppConstants.tomcatDir);
        if (! dir.isDirectory()) {
            if (! dir.mkdir()) {
                logger.error("MiS, Couldn't create {}!", dir.toString());
                System.exit(-1);
            }
        }
        
        dir = new File(AppConstants.tempDir);
        if (! dir.isDirectory()) {
            if (! dir.mkdir()) {
                logger.error("MiS, Couldn't create {}!", dir.toString());
                System.exit(-1);
            }
        }
        
        dir = new File(AppConstants.backupDir);
        if (! dir.isDirectory()) {
            if (! dir.mkdir()) {
                logger.error("MiS, Couldn't create {}!", dir.toString());
                System.exit(-1);
            }
        }
        
        dir = new File(AppConstants.ruleDir);
        if (! dir.isDirectory()) {
            if (! dir.mkdir()) {
                logger.error("MiS, Couldn't create {}!", dir.toString());
                System.exit(-1);
            }
        }
        
        dir = new File(AppConstants.exportDir);
        if (! dir.isDirectory()) {
            if (! dir.mkdir()) {
                logger.error("MiS, Couldn't create {}!", dir.toString());
                System.exit(-1);
            }
        }
        
        boolean succ;
        
        // The six create steps run before updateConfigDb, so the update always works on a config
        // DB that exists.
        succ = DbSchemaChecker.createConfigDb(logger);
        if (!succ) {
            logger.error("MiS, Couldn't create config DB!");
            System.exit(-1);
        }
        
        succ = DbSchemaChecker.createTrafficDb(logger);
        if (!succ) {
            logger.error("MiS, Couldn't create traffic DB!");
            System.exit(-1);
        }
        
        succ = DbSchemaChecker.createLocalDb(logger);
        if (!succ) {
            logger.error("MiS, Couldn't create local DB!");
            System.exit(-1);
        }
        
        succ = DbSchemaChecker.createPstcacheDb(logger);
        if (!succ) {
            logger.error("MiS, Couldn't create pstcache DB!");
            System.exit(-1);
        }
        
        succ = DbSchemaChecker.createCacheDb(logger);
        if (!succ) {
            logger.error("MiS, Couldn't create cache DB!");
            System.exit(-1);
        }
        
        succ = DbSchemaChecker.createCategoryDb(logger);
        if (!succ) {
            logger.error("MiS, Couldn't create jahaslist DB!");
            System.exit(-1);
        }

        succ = DbSchemaChecker.updateConfigDb(logger);
        if (!succ) {
            logger.error("MiS, Couldn't update config DB!");
            System.exit(-1);
        }

        DatabaseManager dbm = DatabaseManager.getInstance();

        DbSession dbs = dbm.getConfigSession();
        // Retries every two seconds. The 31st failed check exits without logging, which allows up
        // to 30 retries and about 60 seconds of waiting.
        int tryNum = 0;
        while (dbs.hasError()) {
            if (++tryNum > 30) System.exit(-1);
            logger.error("MiS, Couldn't connect to config DB!");
            StringUtil.sleep(2000);
            dbs = dbm.getConfigSession();
        }
        
        int dbVersion = dbs.queryInt("select version from config");
        // Dots are stripped before parsing, so a version string "1.2.3" becomes 123. A DB version
        // below that exits; a higher one only warns and start-up continues.
        int appVersion = StringUtil.toInt(AppConstants.appVersion.replaceAll("\\.", ""));
        if (dbVersion < appVersion) {
            dbs.close();
            logger.error(String.format("MiS, DB version smaller than software version! - DB = %s, " +
                    "Software = %s", dbVersion, appVersion));
            System.exit(-1);
        } else if (dbVersion > appVersion) {
            dbs.close();
            logger.warn(String.format("MiS, DB version bigger than software version! - DB = %s, " +
                    "Software = %s", dbVersion, appVersion));
        }
        dbs.close();
        
        // Slaves stop here and skip the traffic and blacklist checks, the default data seeding,
        // the ruleset import and the cleanup.
        if (settings.slaveFlag) return;
        
        DbSession dbs2 = dbm.getTrafficSession();
        if (dbs2.hasError()) {
            logger.error("MiS, Couldn't connect to traffic DB!");
        }
        dbs2.close();
        
        dbs2 = dbm.getBlacklistSession();
        if (dbs2.hasError()) {
            logger.error("MiS, Couldn't connect to blacklist DB!");
            System.exit(-1);
        }
        dbs2.close();
        
        dbs2 = dbm.getConfigSession();
        String blockRediIp = dbs2.queryString("select block_redi_ip from config limit 1");
        // Only an empty block_redi_ip is replaced, using the machine's local IP; an existing value
        // is kept.
        if (blockRediIp.length() == 0) dbs2.update("update config set block_redi_ip = ?", new Object[]{NetUtils.getLocalIp()});
        dbs2.close();
        populateCommonBypass();
        populateBlockPages();
        
        // The category import and ruleset update run only for blacklist types 5 and 8.
        if (settings.blacklistType == 5 || settings.blacklistType == 8) {
            JahaslistUpdater jlu = new JahaslistUpdater();
            jlu.importCategories();
            jlu.updateRuleset();
        }
        
        HandyCleanup hc = new HandyCleanup();
        hc.cleanup();
    }
    
    /**
     * Runs only when at least one common_bypass row has a null domain. The update has no WHERE
     * clause, so the file contents then go into every row; with three rows and one null, all three
     * are overwritten.
     */
    private void populateCommonBypass() {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        DbSession dbs = dbManager.getConfigSession();
        int v = dbs.queryInt("select count(*) from common_bypass where domain is null");
        if (v == 0) {
            dbs.close();
            return;
        }

        logger.info("Main.populateCommonBypass, Populating common_bypass.");
        
        String path = AppConstants.resourceDir + "/common-bypass.txt";
        String commonBypass = FileUtil.readFile(path);

        if (! dbs.update("update common_bypass set domain = ?", new Object[]{commonBypass})) {
            logger.error("Main.populateCommonBypass, DB error when updating common_bypass!");
        }

        dbs.close();
    }

    private void populateBlockPages() {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        DbSession dbs = dbManager.getConfigSession();
        // All three page columns must be null on the same row to trigger seeding; a row with only
        // some of them null does not count.
        int v = dbs.queryInt("select count(*) from block_page where block_page is null and login_page is null and welcome_page is null");
        if (v == 0) {
            dbs.close();
            return;
        }

        logger.info("MpBB, Populating block_page, login_page, welcome_page.");

        String path = AppConstants.resourceDir + "/block,block.html";
        String blockPage = FileUtil.readFile(path);

        path = AppConstants.resourceDir + "/block,login.html";
        String loginPage = FileUtil.readFile(path);

        path = AppConstants.resourceDir + "/block,welcome.html";
        String welcomePage = FileUtil.readFile(path);

        // Each page is stored as Base64 of its bytes in the platform default charset. As above,
        // the update has no WHERE clause and writes the three values to every row.
        String blockPageBase64 = new String(Base64.encodeBase64(blockPage.getBytes()));
        String loginPageBase64 = new String(Base64.encodeBase64(loginPage.getBytes()));
        String welcomePageBase64 = new String(Base64.encodeBase64(welcomePage.getBytes()));
        
        if (! dbs.update("update block_page set block_page = ?, login_page = ?, welcome_page = ?", new Object[]{blockPageBase64, loginPageBase64, welcomePageBase64})) {
            logger.error("MpBB, DB error when updating block_page!");
        }
        
        dbs.close();
    }

    /**
     * Everything runs in the constructor; the object reference itself is not kept.
     */
    public static void main(String[] args) {
        new Main();
    }
}
