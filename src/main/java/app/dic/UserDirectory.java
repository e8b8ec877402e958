/*
 * Keeps the groups by id; reload reads table grp into a fresh map and swaps the volatile field, so
 * lookups see the old or new set whole. DicLoader.reload resolves memberships through getGroup, so
 * this reload must run first or members of new groups are skipped.
 */
package app.dic;

import java.util.HashMap;
import java.util.Map;

import app.core.DatabaseManager;
import nxd.data.GroupData;
import nxd.util.DbResultSet;
import nxd.util.DbSession;

/**
 * Groups of table grp by id (name and policies), for the log and for DicLoader.
 */
public class UserDirectory {
	private static UserDirectory instance = null;

	private volatile Map<Integer, GroupData> groups = new HashMap<Integer, GroupData>();

	private UserDirectory() {
	}

	public static synchronized UserDirectory getInstance() {
		if (instance == null) {
			instance = new UserDirectory();
		}
		return instance;
	}

	public void reload() {
		Map<Integer, GroupData> map = new HashMap<Integer, GroupData>();
		try (DbSession session = DatabaseManager.getInstance().getConfigSession();
				DbResultSet rs = session.query("select id, name, policy_id, ft_policy_id from grp")) {
			while (rs.next()) {
				GroupData g = new GroupData();
				g.id = rs.getInt("id");
				g.name = rs.getString("name");
				g.policyId = rs.getInt("policy_id");
				g.ftPolicyId = rs.getInt("ft_policy_id");
				map.put(g.id, g);
			}
		}
		groups = map;
	}

	/**
	 * Returns the stored GroupData itself, shared with every other caller.
	 */
	GroupData getGroup(int groupId) {
		return groups.get(groupId);
	}

	/** The group's name; "" for 0 or an unknown id. */
	public String getLogGroup(int groupId) {
		GroupData g = groups.get(groupId);
		return g == null ? "" : g.name;
	}
}
