package nxd.model;

import java.util.BitSet;

import app.core.DatabaseManager;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.StringUtil;

/**
 * Global settings of blacklist type 8: ad removal and categories blocked for everyone. One row of
 * table global_list, loaded by ConfigLoader.
 */
public class GlobalList {
	private static GlobalList instance = null;

	public volatile boolean globalAdRemove = false;
	public volatile BitSet globalCategories = new BitSet();

	private GlobalList() {
	}

	public static synchronized GlobalList getInstance() {
		if (instance == null) {
			instance = new GlobalList();
		}
		return instance;
	}

	public void reload() {
		try (DbSession session = DatabaseManager.getInstance().getConfigSession();
				DbResultSet rs = session.queryOne("select ad_remove, block_category from global_list limit 1")) {
			if (rs == null) {
				globalAdRemove = false;
				globalCategories = new BitSet();
				return;
			}
			globalAdRemove = rs.getBoolean("ad_remove");
			globalCategories = StringUtil.toBitSet(rs.getString("block_category"));
		}
	}
}
