// Plain stand-in for the type-3 cloud category service: its lookups find no category.
package app.dic;

import java.util.BitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the blacklist type 3 dictionary. Its cloud classification service and
 * protocol are not part of this program, so its lookups find no category: every domain stays
 * unclassified. Main starts it as a thread; it does no work of its own.
 */
public class ZveloDic extends Thread {
	private static ZveloDic instance = null;

	private Logger logger = null;

	private ZveloDic() {
		setName("ZveloDic");
		logger = LoggerFactory.getLogger(getClass());
	}

	public static synchronized ZveloDic getInstance() {
		if (instance == null) {
			instance = new ZveloDic();
		}
		return instance;
	}

	public void reload() {
		logger.info("ZDr, Stand-in dictionary, no classification service.");
	}

	/** Always null: no category. */
	public BitSet lookupCategories(String domain) {
		return null;
	}
}
