/*
 * Keeps the latest error record for each client IP and domain pair in one shared map, keyed as
 * "cltIp,domain". addRequest turns a request into NxError records and stores them. When the config
 * sets slaveFlag, each record is also passed to ActivityTracker, and a lookup that misses locally
 * asks ActivityTracker and keeps the answer. All callers share the one instance that getInstance
 * creates lazily.
 */
package app.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.net.ActivityTracker;
import app.core.ServerConfig;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LastErrorCache {

	private static LastErrorCache instance = null;

	private Logger logger = null;
	private ServerConfig settings = null;
	private Map<String, NxError> errors = null;

	private LastErrorCache() {
		logger = LoggerFactory.getLogger(getClass());
		settings = ServerConfig.getInstance();
		errors = new ConcurrentHashMap<String, NxError>();
	}

	public static synchronized LastErrorCache getInstance() {
		if (instance == null) {
			instance = new LastErrorCache();
		}
		return instance;
	}

	/**
	 * Stores one record under the request's client IP. When originCltIp is set, as on a relayed
	 * request, it stores a second record under that origin IP, so a lookup by either address finds
	 * the error.
	 */
	public void addRequest(Request request) {
		final NxError nxError = new NxError(request);
		errors.put(nxError.key, nxError);
		if (settings.slaveFlag) {
			ActivityTracker.getInstance().addError(nxError);
		}
		logger.debug("LastError.add, Adding error from request, {}", nxError.toString());

		if (StringUtil.isNotEmpty(request.originCltIp)) {
			final NxError originError = new NxError(request, request.originCltIp);
			errors.put(originError.key, originError);
			if (settings.slaveFlag) {
				ActivityTracker.getInstance().addError(originError);
			}
			logger.debug("LastError.add, Adding one more error for NxRelay, {}", originError.toString());
		}
	}

	/**
	 * Stores locally only and never forwards to ActivityTracker. This is why get can use it to
	 * keep a remote result without sending that result back.
	 */
	public void addEntry(NxError nxError) {
		errors.put(nxError.key, nxError);
		logger.debug("LastError.add, Adding error from a node, {}", nxError.toString());
	}

	public NxError get(String cltIp, String domain) {
		NxError nxError = errors.get(String.format("%s,%s", cltIp, domain));
		if (nxError == null) {
			if (settings.slaveFlag) {
				nxError = ActivityTracker.getInstance().getError(cltIp, domain);
				if (nxError != null) {
					addEntry(nxError);
				}
			}
		}
		return nxError;
	}

	public void clear() {
		errors.clear();
	}

	public void print() {
		System.out.println("[LastError]");
		// Walks a snapshot copied with putAll, so entries added during printing do not change the
		// set being printed.
		Map<String, NxError> dup = new ConcurrentHashMap<String, NxError>();
		dup.putAll(errors);
		for (NxError nxError : dup.values()) {
			if (nxError == null) {
				continue;
			}
			System.out.println(nxError);
		}
		System.out.println("");
	}
}
