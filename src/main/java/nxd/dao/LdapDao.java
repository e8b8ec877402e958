package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.LdapData;
import nxd.util.DbResultSet;
import nxd.util.DbSession;

/*
 * DAO for LDAP servers other than type 3 (EdapDao lists those)
 */

public class LdapDao extends FirstDao {
    public int selectCount() {
        try (DbSession dbSession = DaoUtil.getDbConfig()) {
            return dbSession.queryCount("select count(*) from ldap where ldap_type <> 3");
        }
    }

    public List<LdapData> selectList() {
        List<LdapData> list = new ArrayList<LdapData>();
        try (DbSession dbSession = DaoUtil.getDbConfig();
             DbResultSet rs = dbSession.queryAll("select * from ldap where ldap_type <> 3 order by id desc")) {
            while (rs.next()) {
                list.add(fillLdapData(rs));
            }
        }
        return list;
    }

    public static LdapData fillLdapData(DbResultSet rs) {
        LdapData ldapData = new LdapData();
        ldapData.id = rs.getInt("id");
        ldapData.host = rs.getString("host");
        ldapData.admin = rs.getString("admin");
        ldapData.passwd = rs.getString("passwd");
        ldapData.basedn = rs.getString("basedn");
        ldapData.domain = rs.getString("domain");
        ldapData.period = rs.getInt("period");
        ldapData.zoneTransfer = rs.getBoolean("zone_transfer");
        ldapData.followReferral = rs.getBoolean("follow_referral");
        ldapData.ldapType = rs.getInt("ldap_type");
        ldapData.excludeKeyword = rs.getString("exclude_keyword");
        ldapData.useSsl = rs.getBoolean("use_ssl");
        ldapData.port = rs.getInt("port");
        ldapData.sslCertificateCn = rs.getString("ssl_certificate_cn");
        ldapData.dnsIp = rs.getString("dns_ip");
        ldapData.dnsTimeout = rs.getInt("dns_timeout");
        ldapData.dnsLoadBalance = rs.getBoolean("dns_load_balance");
        return ldapData;
    }
}
