/*
 * For each flow, account picks a client IP and user, adds the bytes to the bandwidth totals, and
 * merges the flow into an in-memory row keyed by its connection fields. The row map belongs to one
 * minute at a time. When account sees a new minute it first calls flush, which inserts every kept
 * row and empties the map. Both methods lock the instance, so accounting and writing never
 * interleave.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

import app.dic.BandwidthMonitor;
import app.dic.DicLoader;
import app.model.User;
import nettrack.net.netflow.Accountant;
import nettrack.net.netflow.V5Flow;
import nxd.data.NetflowData;
import nxd.util.Clock;
import nxd.util.DbSession;
import nxd.util.NetUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the NetFlow flows: adds each flow's bytes to the client's user in BandwidthMonitor and
 * keeps netflow rows in the traffic DB, one row per minute and connection (clt_ip, user, addresses,
 * ports, protocol). The rows of a minute are written when a flow of a later minute arrives.
 * The netflow data has no domain, so the domain column stays empty.
 */
public class TrafficAccountant implements Accountant {
	private static final String insertSql = "insert into netflow(ctime, domain, user, clt_ip, src_ip, dst_ip,"
			+ " src_port, dst_port, protocol, size) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private Logger logger = LoggerFactory.getLogger(getClass());
	private Map<String, NetflowData> rows = new HashMap<String, NetflowData>();
	private String minute = "";

	// main is not used; Main passes itself.
	public TrafficAccountant(Main main) {
	}

	@Override
	public synchronized void account(V5Flow flow) {
		// Downloads dominate, so the destination is tried first. A private address without a
		// user counts under its own IP, which the program reads as "no user".
		DicLoader users = DicLoader.getInstance();
		// The first address, destination before source, with a known user becomes the client IP.
		String cltIp = null;
		String uname = null;
		for (String ip : new String[] {flow.dstAddr, flow.srcAddr}) {
			User u = users.findUserByIp(ip);
			if (u != null) {
				cltIp = ip;
				uname = u.name;
				break;
			}
		}
		if (cltIp == null) {
			// With no known user, a private destination is chosen over the source. When the chosen
			// address is still public, for example when both ends are public, the flow is dropped
			// without counting bandwidth.
			cltIp = NetUtils.isPrivateIp(flow.dstAddr) ? flow.dstAddr : flow.srcAddr;
			if (!NetUtils.isPrivateIp(cltIp)) {
				return;
			}
			uname = cltIp;
		}

		BandwidthMonitor.getInstance().addTraffic(uname, flow.dOctets);

		String now = Clock.formatNow("yyyyMMddHHmm");
		// Flushing before minute moves on means written rows keep the minute they were gathered
		// in. Rows of the last minute stay in memory until a later flow or an outside flush call.
		if (!now.equals(minute)) {
			flush();
			minute = now;
		}
		// Flows of the same connection within one minute share one row, with their byte counts
		// summed.
		String key = cltIp + "|" + uname + "|" + flow.srcAddr + "|" + flow.dstAddr + "|" + flow.srcPort + "|"
				+ flow.dstPort + "|" + flow.prot;
		NetflowData d = rows.get(key);
		if (d == null) {
			d = new NetflowData();
			d.ctime = now;
			d.user = uname;
			d.cltIp = cltIp;
			d.srcIp = flow.srcAddr;
			d.dstIp = flow.dstAddr;
			d.srcPort = flow.srcPort;
			d.dstPort = flow.dstPort;
			d.protocol = flow.prot;
			rows.put(key, d);
		}
		d.size += flow.dOctets;
	}

	/** Writes the kept rows to the netflow table and forgets them. */
	public synchronized void flush() {
		if (rows.isEmpty()) {
			return;
		}
		try (DbSession session = DatabaseManager.getInstance().getTrafficSession()) {
			for (NetflowData d : rows.values()) {
				session.execute(insertSql, d.ctime, d.domain, d.user, d.cltIp, d.srcIp, d.dstIp, d.srcPort,
						d.dstPort, d.protocol, d.size);
			}
		} catch (Exception e) {
			// rows is cleared below even after a failure, so the rows of a failed write are not
			// tried again.
			logger.error("TAf, {}", e.toString());
		}
		logger.debug("TAf, {} netflow rows written for {}", rows.size(), minute);
		rows.clear();
	}
}
