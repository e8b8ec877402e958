/*
 * Builds a daily usage report from the settings and the RequestStats counters and sends it as a
 * GET. send() is the shared URL builder and sender, which RecatMan also uses.
 */
package app.recat;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.core.AppConfig;
import app.core.AppConstants;
import app.core.RequestStats;
import app.core.ServerConfig;
import nxd.util.NetUtils;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a small usage report once a day, the first an hour after start, to rpt_url of the app
 * config or else AppConstants.reportUrl. The report is a GET with query parameters; what the
 * endpoint expects is not given by the program, so the parameters are this program's choice.
 * stop_auto_report ends the thread at once.
 */
public class ReportMan extends Thread {
	private static final Logger log = LoggerFactory.getLogger(ReportMan.class);
	private static final int timeoutMs = 6000;
	private static final long hourMs = 60L * 60 * 1000;

	private ServerConfig settings = ServerConfig.getInstance();

	public ReportMan() {
		setName("ReportMan");
	}

	@Override
	public void run() {
		if (settings.stopAutoReport) {
			log.info("RMr, Auto report stopped.");
			return;
		}
		// The first report goes out an hour after start, then one every 24 hours; because the
		// sleep follows each send, the schedule drifts by the time each send takes.
		StringUtil.sleep(hourMs);
		while (true) {
			sendReport();
			StringUtil.sleep(24 * hourMs);
		}
	}

	boolean sendReport() {
		String url = AppConfig.getInstance().getRptUrl();
		if (StringUtil.isEmpty(url)) {
			url = AppConstants.reportUrl;
		}
		// masterFlag is tested first, so a node with both flags set reports "master".
		String role = settings.masterFlag ? "master" : settings.slaveFlag ? "slave" : "single";
		RequestStats st = RequestStats.getInstance();
		return send(url, "uid", settings.uid, "ver", AppConstants.appVersion, "type", settings.blacklistType,
				"role", role, "req", st.getReqCnt(), "block", st.getBlockCnt(), "user", st.getUserCnt(),
				"clt_ip", st.getCltIpCnt());
	}

	/**
	 * GETs url with the name/value pairs as query parameters; true on a 2xx answer. A failure is
	 * logged at debug level only.
	 */
	static boolean send(String url, Object... nameValues) {
		// Starts the query with '&' when url already contains '?', so existing parameters are
		// kept.
		StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
		// Pairs are read two at a time and an odd trailing name is ignored. Example: send(u, "a",
		// 1, "b", "x y") builds u + "?a=1&b=x+y", since URLEncoder writes a space as '+'.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			if (i > 0) {
				sb.append('&');
			}
			// Names are appended as given; only the values are URL-encoded.
			sb.append(nameValues[i]).append('=')
					.append(URLEncoder.encode(StringUtil.toStr(nameValues[i + 1]), StandardCharsets.UTF_8));
		}
		// Success means only that httpGet returned non-null; the response body is not examined.
		boolean ok = NetUtils.httpGet(sb.toString(), timeoutMs) != null;
		log.debug("RMs, Sent to {}, ok = {}", url, ok);
		return ok;
	}
}
