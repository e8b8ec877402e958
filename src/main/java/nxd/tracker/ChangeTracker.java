package nxd.tracker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.resolve.ResponseCache;

/**
 * In-process record of changed settings tables. The DAOs mark a table after a successful write;
 * ConfigLoader asks isChanged(table), which also clears the mark, and reloads what changed.
 */
public class ChangeTracker {
	private static ChangeTracker instance = null;

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final Map<String, Boolean> changed = new ConcurrentHashMap<String, Boolean>();

	private ChangeTracker() {
	}

	public static synchronized ChangeTracker getInstance() {
		if (instance == null) {
			instance = new ChangeTracker();
		}
		return instance;
	}

	public void markChanged(String tableName) {
		changed.put(tableName, Boolean.TRUE);
	}

	// True once per markChanged (or run of them) of that table.
	public boolean isChanged(String tableName) {
		return changed.remove(tableName) != null;
	}

	// "inMemory|persistent|negative", always three fields.
	public String getCacheSizes() {
		try {
			return ResponseCache.getInstance().getStats();
		} catch (Exception e) {
			logger.error("CTgCS, {}", e.toString());
			return "0|0|0";
		}
	}
}
