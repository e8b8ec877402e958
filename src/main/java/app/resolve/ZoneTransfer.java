/*
 * Copies zones from other DNS servers by AXFR and answers queries for their records from memory.
 * run wakes every second and calls transferAll when reload has set the flag or 30 minutes have
 * passed. transferAll reads the zone_transfer rows and transfers each zone, keeping the last good
 * copy of a zone whose transfer fails. It then rebuilds the index, keyed by name and type, that
 * lookup reads. Only the run thread touches zones; index is published with one volatile write.
 */
package app.resolve;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.DatabaseManager;
import app.thread.Request;
import nxd.util.Clock;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.ZoneTransferException;
import org.xbill.DNS.ZoneTransferIn;

/**
 * Copies the zones of the zone_transfer rows by AXFR every 30 minutes (and on reload) and answers
 * queries for their names from memory.
 */
public class ZoneTransfer extends Thread {

	private static ZoneTransfer instance = null;

	private static final int periodSec = 30 * 60;
	private static final int timeoutSec = 30;

	private Logger logger = null;
	// CacheEntry.makeKey(name, type) -> records
	private volatile Map<String, List<Record>> index = new HashMap<String, List<Record>>();
	// zone -> its last good records
	private Map<String, List<Record>> zones = new HashMap<String, List<Record>>();
	/**
	 * Set by reload from any thread and cleared by run before it transfers.
	 */
	private volatile boolean reloadFlag = false;

	private ZoneTransfer() {
		setName("ZoneTransfer");
		logger = LoggerFactory.getLogger(getClass());
	}

	public static synchronized ZoneTransfer getInstance() {
		if (instance == null) {
			instance = new ZoneTransfer();
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	public static List<Record> transfer(String domain, String ip) throws IOException, ZoneTransferException {
		ZoneTransferIn xfr = ZoneTransferIn.newAXFR(Name.fromString(domain, Name.root), ip, null);
		xfr.setTimeout(timeoutSec);
		// Blocks until the transfer ends or the 30-second timeout expires; errors propagate to
		// transferAll.
		return xfr.run();
	}

	public void reload() {
		reloadFlag = true;
	}

	public Message lookup(Request req) {
		List<Record> records = index.get(CacheEntry.makeKey(req.unicodeDomain, req.type));
		if (records == null) return null;
		// A copy of the query, so the question and message ID carry over into the answer.
		Message rsp = (Message) req.message.clone();
		rsp.removeAllRecords(Section.ANSWER);
		for (Record r : records) rsp.addRecord(r, Section.ANSWER);
		// QR, AA and NOERROR make the copy read as an authoritative response.
		rsp.getHeader().setFlag(Flags.QR);
		rsp.getHeader().setFlag(Flags.AA);
		rsp.getHeader().setRcode(Rcode.NOERROR);
		return rsp;
	}

	void transferAll() {
		Map<String, String> rows = new HashMap<String, String>();
		// A database error here ends the pass through run's catch, leaving zones and index
		// unchanged.
		try (DbSession dbs = DatabaseManager.getInstance().getConfigSession();
				DbResultSet rs = dbs.query("select domain, ip from zone_transfer")) {
			while (rs.next()) rows.put(rs.getString("domain").toLowerCase(), rs.getString("ip"));
		}

		Map<String, List<Record>> newZones = new HashMap<String, List<Record>>();
		for (Map.Entry<String, String> row : rows.entrySet()) {
			try {
				newZones.put(row.getKey(), transfer(row.getKey(), row.getValue()));
				logger.info("ZTt, Zone transferred, {} from {}.", row.getKey(), row.getValue());
			} catch (Exception e) {
				logger.error("ZTt, Zone transfer failed, {} from {}, {}", row.getKey(), row.getValue(), e.toString());
				List<Record> old = zones.get(row.getKey());
				// A zone that never transferred has no old copy and drops out; a zone removed from
				// zone_transfer disappears on the next pass.
				if (old != null) newZones.put(row.getKey(), old);
			}
		}
		zones = newZones;

		Map<String, List<Record>> newIndex = new HashMap<String, List<Record>>();
		for (List<Record> list : newZones.values()) {
			for (Record r : list) {
				String key = CacheEntry.makeKey(r.getName().toString(true).toLowerCase(), r.getType());
				List<Record> l = newIndex.computeIfAbsent(key, k -> new ArrayList<Record>());
				// Skips duplicates, because an AXFR repeats the SOA at its end and overlapping
				// zones can share records.
				if (!l.contains(r)) l.add(r);
			}
		}
		index = newIndex;
	}

	@Override
	public void run() {
		// Starting at -periodSec makes the first loop transfer at once.
		int last = -periodSec;
		while (true) {
			int now = Clock.now();
			if (reloadFlag || now - last >= periodSec) {
				reloadFlag = false;
				last = now;
				try {
					transferAll();
				} catch (Exception e) {
					logger.error("ZTr, {}", e.toString());
				}
			}
			StringUtil.sleep(1000);
		}
	}
}
