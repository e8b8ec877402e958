/*
 * Collects one log line per DNS request and stores the lines in batches. report() and its signal
 * variants build a {minute, line} pair and offer it to a bounded queue without blocking. The run()
 * thread drains the queue through add(), which may send each line as a syslog datagram and counts
 * identical minute/line pairs in pending. flush() turns each pending entry into one log row with
 * its count, after looking up or creating the domain and client IP ids. add() and flush() share
 * pending under the object lock, so an outside flush() and the thread never mix batches.
 */
package app.log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.AppConstants;
import app.core.DatabaseManager;
import app.core.ServerConfig;
import app.dic.PolicyDictionary;
import app.dic.UserDirectory;
import app.thread.ReasonText;
import app.thread.Request;
import nxd.util.Clock;
import nxd.util.DbSession;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query log. report() only queues the log line; this thread groups identical lines of the same
 * minute into one row (cnt) and writes log, log_domain and log_clt_ip in the traffic DB at
 * log_flush_limit rows and at least once a minute. With remote_logging each line also goes out
 * as a syslog datagram.
 */
public class LogFacade extends Thread {

	private static LogFacade instance = null;

	/**
	 * Bounds the queue: once 100000 entries wait, report() drops the line instead of blocking the
	 * request thread.
	 */
	private static final int queueCapacity = 100000;
	private static final int proxyLogReason = 122;

	private Logger logger = null;
	private ServerConfig settings = null;
	// {ctime, log line}
	private LinkedBlockingQueue<String[]> queue = new LinkedBlockingQueue<String[]>(queueCapacity);
	// "ctime|log line" -> cnt
	private Map<String, Integer> pending = new LinkedHashMap<String, Integer>();
	/**
	 * Counts lines lost to a full queue since the last flush; flush() reads and resets it in one
	 * step, so each drop is logged once.
	 */
	private AtomicInteger dropCnt = new AtomicInteger();
	/**
	 * Created on the first syslog send and reused for every later datagram.
	 */
	private DatagramSocket syslogSocket = null;

	private LogFacade() {
		setName("LogFacade");
		logger = LoggerFactory.getLogger(getClass());
		settings = ServerConfig.getInstance();
	}

	public static synchronized LogFacade getInstance() {
		if (instance == null) {
			instance = new LogFacade();
		}
		return instance;
	}

	public void report(Request r) {
		// The minute stamp is taken at report time, so a line that waits in the queue still counts
		// toward the minute its request arrived in.
		if (!queue.offer(new String[] { Clock.formatNow("yyyyMMddHHmm"), r.toLogLine() })) {
			dropCnt.incrementAndGet();
		}
	}

	// Agent signals (ping, ipupdate, start, stop, switch): a log line and a log row.
	public void reportSignal(Request r) {
		logger.info("LFrS, Signal {}, user = {}, cltIp = {}.", r.unicodeDomain, r.getDisplayUser(), r.cltIp);
		report(r);
	}

	// The "applog" signal: a log row whose detail is the labels before "applog".
	public void reportAppLog(Request r) {
		// Overwrites reasonDetail before queuing, so the log line carries the labels rather than
		// any earlier detail.
		r.reasonDetail = payload(r.unicodeDomain, AppConstants.appLogDomain);
		report(r);
	}

	// The "proxylog" signal: a new blocked request for the domain in the labels before "proxylog",
	// logged here (the caller does not report it).
	public Request toProxyLog(Request r) {
		Request p = new Request();
		p.unicodeDomain = payload(r.unicodeDomain, AppConstants.proxyLogDomain);
		p.cltIp = r.cltIp;
		p.user = r.user;
		p.token = r.token;
		p.type = r.type;
		p.catnameLine = "";
		p.catidLine = "";
		// A request without a user keeps a null policy and log group. With a user, ids[0] picks
		// the policy and ids[1] the log group, and getPolicyIds applies the free-time flag.
		if (p.user != null) {
			int[] ids = p.user.getPolicyIds(settings.freeTimeFlag);
			p.policy = PolicyDictionary.getInstance().getPolicy(ids[0]);
			p.setLogGrp(UserDirectory.getInstance().getLogGroup(ids[1]));
		}
		p.proxyReason = r.proxyReason;
		p.reason = proxyLogReason;
		// Falls back to the fixed text for reason 122 when the incoming request gave no proxy
		// reason.
		p.reasonDetail = StringUtil.isEmpty(r.proxyReason) ? ReasonText.getText(proxyLogReason) : r.proxyReason;
		p.blockFlag = true;
		report(p);
		return p;
	}

	private static String payload(String domain, String signalDomain) {
		// Requires a real label boundary: with signalDomain "s", "a.b.s" gives "a.b", while "s"
		// itself, "xs" or null give "".
		if (domain == null || !domain.endsWith("." + signalDomain)) return "";
		return domain.substring(0, domain.length() - signalDomain.length() - 1);
	}

	private synchronized void add(String[] e) {
		// The log line begins with the block flag, so a leading "1" marks a blocked request; the
		// same test drives both the export filter and the local-store filter.
		boolean block = e[1].startsWith("1");
		// A line goes to syslog only when all of these hold: remote logging is on with a host, the
		// node is not a slave or every node exports, and the blocked-only setting lets this line
		// through.
		if (settings.remoteLogging && StringUtil.isNotEmpty(settings.syslogHost) && (!settings.slaveFlag || settings.fromEachNode)
				&& (!settings.exportBlockedOnly || block)) {
			sendSyslog(e[1]);
		}
		if (settings.shouldStoreLocally() && (!settings.logBlockedOnly || block)) {
			// The key is "minute|line". Two identical lines in the same minute become one entry
			// with count 2, while the same line in the next minute starts a new entry.
			// LinkedHashMap keeps the rows in first-seen order.
			pending.merge(e[0] + "|" + e[1], 1, Integer::sum);
		}
	}

	private void sendSyslog(String line) {
		try {
			if (syslogSocket == null) syslogSocket = new DatagramSocket();
			// The datagram text is the fixed "<134>" prefix, the app name and the line, encoded as
			// UTF-8; the host name is resolved on every send.
			byte[] b = ("<134>" + AppConstants.appName + ": " + line).getBytes(StandardCharsets.UTF_8);
			syslogSocket.send(new DatagramPacket(b, b.length, InetAddress.getByName(settings.syslogHost), settings.syslogPort));
		} catch (Exception e) {
			// A send failure is only logged, so a lost datagram never stops local storing.
			logger.error("LFsS, {}", e.toString());
		}
	}

	/** Writes every queued and grouped line now. */
	public synchronized void flush() {
		String[] e;
		while ((e = queue.poll()) != null) add(e);
		int dropped = dropCnt.getAndSet(0);
		if (dropped > 0) logger.error("LFf, Log queue full, {} lines dropped.", dropped);
		if (pending.isEmpty()) return;

		// The id caches last for one flush: each distinct domain or client IP costs one merge plus
		// one select per batch, and later rows reuse the id.
		Map<String, Integer> domainIds = new HashMap<String, Integer>();
		Map<String, Integer> cltIpIds = new HashMap<String, Integer>();
		try (DbSession dbs = DatabaseManager.getInstance().getTrafficSession()) {
			for (Map.Entry<String, Integer> row : pending.entrySet()) {
				// ctime|block|domain|cltIp|user|policy|catname|grp|reason|type|catid|detail
				String[] t = row.getKey().split("\\|", 12);
				// The split limit of 12 keeps any '|' inside the detail field in t[11]; an entry
				// with fewer than 12 fields is skipped, not written.
				if (t.length < 12) continue;
				String domain = StringUtil.truncate(t[2], 256);
				Integer domainId = domainIds.get(domain);
				if (domainId == null) {
					// The merge on the key column creates the row only when it is missing; the
					// select then reads the id whether the row is new or old.
					dbs.execute("merge into log_domain(domain) key(domain) values(?)", domain);
					domainId = dbs.queryInt("select domain_id from log_domain where domain = ?", domain);
					domainIds.put(domain, domainId);
				}
				Integer cltIpId = cltIpIds.get(t[3]);
				if (cltIpId == null) {
					dbs.execute("merge into log_clt_ip(clt_ip) key(clt_ip) values(?)", t[3]);
					cltIpId = dbs.queryInt("select clt_ip_id from log_clt_ip where clt_ip = ?", t[3]);
					cltIpIds.put(t[3], cltIpId);
				}
				dbs.execute("insert into log(ctime, block_flag, domain_id, clt_ip_id, user, policy, category, grp, reason_id, type, catid, detail, cnt)"
						+ " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						t[0], StringUtil.parseInt(t[1]), domainId, cltIpId, StringUtil.truncate(t[4], 64), StringUtil.truncate(t[5], 64),
						StringUtil.truncate(t[6], 500), StringUtil.truncate(t[7], 256), StringUtil.parseInt(t[8]), StringUtil.parseInt(t[9]),
						StringUtil.truncate(t[10], 300), StringUtil.truncate(t[11], 500), row.getValue());
			}
		} catch (Exception ex) {
			// An exception ends the batch at the failing row; rows already inserted stay in the
			// table.
			logger.error("LFf, {}", ex.toString());
		}
		// Cleared even after a failure, so entries that were not written are discarded rather than
		// retried in the next flush.
		pending.clear();
	}

	@Override
	public void run() {
		int lastMinute = Clock.now() / 60;
		while (true) {
			try {
				// The one-second poll lets the minute check below run even when no requests
				// arrive.
				String[] e = queue.poll(1, TimeUnit.SECONDS);
				if (e != null) add(e);
				// Integer division by 60 changes the value only when Clock.now() crosses a
				// multiple of 60, which triggers the per-minute flush; reaching logFlushLimit
				// entries flushes earlier.
				int minute = Clock.now() / 60;
				if (minute != lastMinute || pending.size() >= settings.logFlushLimit) {
					lastMinute = minute;
					flush();
				}
			} catch (Exception ex) {
				// Exceptions are logged and the loop goes on, so this thread never ends.
				logger.error("LFr, {}", ex.toString());
			}
		}
	}
}
