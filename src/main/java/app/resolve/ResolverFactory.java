package app.resolve;

import java.util.Arrays;
import java.util.List;

import app.core.ServerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

public class ResolverFactory {

    private static ResolverFactory instance = null;
    private Logger logger = null;
    private ServerConfig config = null;
    private CacheConfig settings = null;

    /* private constructor */
    private ResolverFactory () {
        logger = LoggerFactory.getLogger(getClass());
        config = ServerConfig.getInstance();
        settings = CacheConfig.getInstance();
    }

    /* create singleton instance */
    public static ResolverFactory getInstance() {
        if (instance == null) {
            instance = new ResolverFactory();
        }
        return instance;
    }

    public Resolver createResolver() {
        ExtendedResolver resolver = null;
        try {
            if (config.localResolverPort > 0) {
                logger.info("RMcR, We have localResolverPort from config file!");
                resolver = new ExtendedResolver(new String[]{"127.0.0.1"});
                resolver.setPort(config.localResolverPort);
            } else {
                List<String> dnsList = settings.getDefaultServers();
                if (!config.upstreamDnsList.isEmpty()) {
                    logger.info("RMcR, We have upstreamDnsList from config file!");
                    dnsList = config.upstreamDnsList;
                }
                logger.info("RMcR, Resolving DNS server : {}", Arrays.toString(dnsList.toArray(new String[0])));
                resolver = new ExtendedResolver(dnsList.toArray(new String[0]));
            }
            // Applies to both branches. If any step throws, the error is logged and the resolver
            // built so far is returned, which is null if construction failed.
            resolver.setTimeout(settings.timeout);
            resolver.setLoadBalance(settings.loadBalance);
        } catch (Exception e) {
            logger.error("RMcR, {}", e.toString());
        }
        return resolver;
    }
}
