/*
 * Narrows the inherited LDAP count and list to one LDAP type. Each row is mapped through
 * LdapDao.fillLdapData, and the list is returned newest id first.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.LdapData;
import nxd.util.DbSession;
import nxd.util.DbResultSet;

/*
 * DAO for LDAP entries of type 3
 */

public class EdapDao extends LdapDao {
    // Returns number of rows in the table.
    @Override
    public int selectCount() {
        // The count filters on the literal 3, while the list uses LdapData.TYPE_ED. Neither query
        // applies searchOption, limit or page.
        String sql = "select count(*) from ldap where ldap_type = 3";

        DbSession dbSession = DaoUtil.getDbConfig();
        int count = dbSession.queryCount(sql);
        dbSession.close();
        return count;
    }

    // List all servers of LDAP type 3
    @Override
    public List<LdapData> selectList() {
        String sql = String.format("select * from ldap where ldap_type = %s order by id desc", LdapData.TYPE_ED);

        List<LdapData> list = new ArrayList<LdapData>();

        DbSession dbSession = DaoUtil.getDbConfig();
        DbResultSet rs = dbSession.queryAll(sql);
        
        while (rs.next()) {
            list.add(fillLdapData(rs));
        }

        rs.close();
        dbSession.close();

        return list;
    }
}
