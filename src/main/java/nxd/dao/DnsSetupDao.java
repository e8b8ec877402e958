/*
 * Reads and writes the DNS settings kept in the dns_setup table. selectOne copies each column of
 * the row it reads into a DnsSetupData, closes the database, and then adds the live cache sizes
 * reported by the shared change tracker. update first sanitizes the data, then validates the
 * upstream servers, then writes every column in one statement. It marks dns_setup as changed only
 * after that write succeeds, and validateDns runs only from update.
 */
package nxd.dao;

import nxd.data.DnsSetupData;
import nxd.util.DbSession;
import nxd.util.StringUtil;
import nxd.util.NetUtils;
import nxd.util.DbResultSet;

/*
 * DNS-Setup DAO
 */

public class DnsSetupDao extends FirstDao {
    // Validates DNS setup data.
    // Returns true if data is OK, otherwise returns false.
    private boolean validateDns(DnsSetupData setupData) {
        /*
         * Check upstream DNS servers
         */
        if (! NetUtils.isValidIp(setupData.upstreamDns1)) {
            // Server #1 has no emptiness guard, unlike #2 and #3, so it must always hold a value
            // that NetUtils.isValidIp accepts.
            logger.error("DSDcP, Invalid IP address for Upstream DNS server #1!");
            return false;
        }
        // Servers #2 and #3 are optional: an empty value skips the IP check, so "" passes, while a
        // non-empty value such as "abc" that isValidIp rejects fails the whole update.
        if (StringUtil.isNotEmpty(setupData.upstreamDns2) && (! NetUtils.isValidIp(setupData.upstreamDns2))) {
            logger.error("DSDcP, Invalid IP address for Upstream DNS server #2!");
            return false;
        }
        if (StringUtil.isNotEmpty(setupData.upstreamDns3) && (! NetUtils.isValidIp(setupData.upstreamDns3))) {
            logger.error("DSDcP, Invalid IP address for Upstream DNS server #3!");
            return false;
        }

        // Checking stops at the first bad server, so at most one error is logged per call.
        return true;
    }

    // Returns current DNS setup data including cache sizes
    public DnsSetupData selectOne() {
        DnsSetupData setupData = new DnsSetupData();
        DbSession dbSession = DaoUtil.getDbConfig();

        String sql = "select * from dns_setup";
        // The query has no where clause, so the settings are taken from whichever row queryOne
        // returns; the table is treated as a single settings row.
        DbResultSet rs = dbSession.queryOne(sql);

        setupData.upstreamDns1 = rs.getString("upstream_dns1");
        setupData.upstreamDns2 = rs.getString("upstream_dns2");
        setupData.upstreamDns3 = rs.getString("upstream_dns3");
        setupData.upstreamTimeout = rs.getInt("upstream_timeout");
        setupData.upstreamLoadBalance = rs.getBoolean("upstream_load_balance");
        
        setupData.respCacheSize = rs.getInt("resp_cache_size");
        setupData.usePersistentCache = rs.getBoolean("use_persistent_cache");
        setupData.useNegativeCache = rs.getBoolean("use_negative_cache");
        setupData.minimalResponses = rs.getBoolean("minimal_responses");
        setupData.minCacheTtl = rs.getInt("min_cache_ttl");
        setupData.blockCacheTtl = rs.getInt("block_cache_ttl");

        setupData.localDns = rs.getString("local_dns");
        setupData.localDomain = rs.getString("local_domain");
        setupData.localTimeout = rs.getInt("local_timeout");
        setupData.localLoadBalance = rs.getBoolean("local_load_balance");
        setupData.useLocalDns = rs.getBoolean("use_local_dns");

        setupData.dynamicDnsDomain = rs.getString("dynamic_dns_domain");
        setupData.dynamicDnsTtl = rs.getInt("dynamic_dns_ttl");
        setupData.enableDynamicDns = rs.getBoolean("enable_dynamic_dns");
        
        setupData.dropHostnameWithoutDomain = rs.getBoolean("drop_hostname_without_domain");
        setupData.dropPtrForPrivateIp = rs.getBoolean("drop_ptr_for_private_ip");
        setupData.allowPtrForServerIp = rs.getBoolean("allow_ptr_for_server_ip");

        setupData.httpsDnsType = rs.getInt("https_dns_type");
        setupData.httpsDnsTimeout = rs.getInt("https_dns_timeout");
        setupData.failsafeWithUdp53 = rs.getBoolean("failsafe_with_udp53");
        setupData.useHttpsDns = rs.getBoolean("use_https_dns");

        // The result set is closed before its session, and both are released before the change
        // tracker is asked for cache sizes.
        rs.close();
        dbSession.close();

        // Cache sizes come as "inMemory|persistent|negative"
        String cacheSizes = tableWatcher.getCacheSizes();
        // split takes a regex, so the pipe must be escaped. It also drops trailing empty fields:
        // "1000|200|30" gives three values, but "1000|200|" gives only two, and cacheSizeParts[2] then
        // throws.
        String[] cacheSizeParts = cacheSizes.split("\\|");
        // Field positions are fixed: 0 is in-memory, 1 is persistent and 2 is negative, each
        // parsed with StringUtil.parseInt.
        setupData.inMemoryCacheSize = StringUtil.parseInt(cacheSizeParts[0]);
        setupData.persistentCacheSize = StringUtil.parseInt(cacheSizeParts[1]);
        setupData.negativeCacheSize = StringUtil.parseInt(cacheSizeParts[2]);

        return setupData;
    }

    // Updates DNS setup data
    // Returns true on success, otherwise false.
    public boolean update(DnsSetupData setupData) {
        // Sanitizing comes before validation, so the IP checks see the cleaned values that will be
        // stored.
        setupData.sanitize();

        // Invalid data returns before a session is opened, so nothing is written.
        if (! validateDns(setupData)) {
            return false;
        }

        DbSession dbSession = DaoUtil.getDbConfig();

        // The statement has no where clause, so it rewrites every row of dns_setup. Its column
        // order differs from selectOne: dynamic DNS comes before local DNS, and the two TTLs come
        // last.
        String sql = "update dns_setup set"
                + " upstream_dns1 = ?, upstream_dns2 = ?, upstream_dns3 = ?, upstream_timeout = ?, upstream_load_balance = ?"
                + ", resp_cache_size = ?, use_persistent_cache = ?, use_negative_cache = ?, minimal_responses = ?"
                + ", dynamic_dns_domain = ?, dynamic_dns_ttl = ?, enable_dynamic_dns = ?"
                + ", local_dns = ?, local_domain = ?, local_timeout = ?, local_load_balance = ?, use_local_dns = ?"
                + ", drop_hostname_without_domain = ?, drop_ptr_for_private_ip = ?, allow_ptr_for_server_ip = ?"
                + ", https_dns_type = ?, https_dns_timeout = ?, failsafe_with_udp53 = ?, use_https_dns = ?"
                + ", min_cache_ttl = ?, block_cache_ttl = ?";
        // Each entry binds to the placeholder at the same position, so adding or moving a column
        // means changing both lists in step. Most flags go through StringUtil.toInt before
        // binding.
        Object[] params = {
            setupData.upstreamDns1, setupData.upstreamDns2, setupData.upstreamDns3, setupData.upstreamTimeout,
            StringUtil.toInt(setupData.upstreamLoadBalance), setupData.respCacheSize, setupData.usePersistentCache,
            setupData.useNegativeCache, setupData.minimalResponses, setupData.dynamicDnsDomain, setupData.dynamicDnsTtl,
            StringUtil.toInt(setupData.enableDynamicDns), setupData.localDns, setupData.localDomain, setupData.localTimeout,
            StringUtil.toInt(setupData.localLoadBalance), StringUtil.toInt(setupData.useLocalDns),
            StringUtil.toInt(setupData.dropHostnameWithoutDomain), StringUtil.toInt(setupData.dropPtrForPrivateIp),
            StringUtil.toInt(setupData.allowPtrForServerIp),
            setupData.httpsDnsType, setupData.httpsDnsTimeout, StringUtil.toInt(setupData.failsafeWithUdp53),
            StringUtil.toInt(setupData.useHttpsDns), setupData.minCacheTtl, setupData.blockCacheTtl
        };

        // The session is closed before the result is checked, so it is released on failure too.
        boolean dbOut = dbSession.executeUpdate(sql, params);
        dbSession.close();
        if (! dbOut) {
            logger.error("DB error!");
            return false;
        }

        // Marking happens only after a successful write, so anything watching dns_setup sees a
        // change only once the database holds it.
        tableWatcher.markChanged("dns_setup");

        return true;
    }
}
