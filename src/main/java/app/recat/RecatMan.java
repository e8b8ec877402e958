/*
 * Sends recategorized domains from the recat table out every 10 minutes. Each pass first deletes
 * rows older than a day. Then, unless reporting is off, it reads up to 100 rows in id order and
 * GETs each one through ReportMan.send, deleting a row only after its send succeeded.
 */
package app.recat;

import app.core.AppConstants;
import app.core.DatabaseManager;
import app.core.ServerConfig;
import nxd.util.Clock;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every 10 minutes sends the rows of the recat table (domains the classifier recategorized) to
 * AppConstants.recategorizeUrl, one GET with query parameters per row, and deletes each row sent.
 * Rows older than a day are dropped, so the table stays small when stop_auto_report is set (then
 * nothing is sent) or when sending keeps failing.
 */
public class RecatMan extends Thread {
	private static final int batchSize = 100;
	private static final int periodMs = 10 * 60 * 1000;

	private Logger log = LoggerFactory.getLogger(getClass());
	private ServerConfig settings = ServerConfig.getInstance();

	public RecatMan() {
		setName("RecatMan");
	}

	@Override
	public void run() {
		while (true) {
			// Sleeps before the first pass, so nothing is sent in the first 10 minutes after
			// start.
			StringUtil.sleep(periodMs);
			sendRecats();
		}
	}

	/** Returns the number of rows sent. */
	int sendRecats() {
		int cnt = 0;
		try (DbSession session = DatabaseManager.getInstance().getSession()) {
			// ctime is a yyyyMMddHHmm string, so comparing it with a cutoff in the same format
			// orders by time. This runs before the stop check, so old rows are pruned even when
			// reporting is off.
			session.execute("delete from recat where ctime < ?", Clock.formatOffset("yyyyMMddHHmm", -24 * 60 * 60));
			if (settings.stopAutoReport) {
				return 0;
			}
			DbResultSet rs = session.query("select id, domain, category_id, category_name, blacklist_type, score"
					+ " from recat order by id limit ?", batchSize);
			while (rs.next()) {
				boolean ok = ReportMan.send(AppConstants.recategorizeUrl, "uid", settings.uid,
						"domain", rs.getString("domain"), "category_id", rs.getInt("category_id"),
						"category_name", rs.getString("category_name"), "blacklist_type", rs.getInt("blacklist_type"),
						"score", rs.getInt("score"));
				if (!ok) {
					// Stops at the first failed send; that row and the rest stay for the next
					// pass, oldest first.
					break;
				}
				// The row is deleted only after its send succeeded, so a failure between the two
				// steps sends the row again on the next pass.
				session.execute("delete from recat where id = ?", rs.getInt("id"));
				cnt++;
			}
			rs.close();
		} catch (Exception e) {
			log.error("RCs, {}", e.toString());
		}
		if (cnt > 0) {
			log.info("RCs, {} recategorized domains sent.", cnt);
		}
		return cnt;
	}
}
