/*
 * A singleton daemon thread that polls the master and keeps masterDown current. Other threads read
 * the volatile flag without taking a lock.
 */
package app.core;

import app.net.ActivityTracker;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A slave's view of its master. Started on slaves only: every 30 seconds it asks the master
 * (ActivityTracker.connect, which is also the heartbeat the master's SeenTracker sees) and sets
 * masterDown. On masters it is never started and masterDown stays false.
 */
public class ClusterInfo extends Thread {

	private static final int checkPeriodMs = 30 * 1000;

	private static ClusterInfo instance = null;

	private Logger logger = null;

	public volatile boolean masterDown = false;
	public String masterIp = "";

	private ClusterInfo() {
		logger = LoggerFactory.getLogger(getClass());
		// The master IP is copied once, at construction.
		masterIp = ServerConfig.getInstance().masterIp;
		setName("ClusterInfo");
		setDaemon(true);
	}

	public static synchronized ClusterInfo getInstance() {
		if (instance == null) {
			instance = new ClusterInfo();
		}
		return instance;
	}

	@Override
	public void run() {
		while (true) {
			boolean down = !ActivityTracker.getInstance().connect();
			// Logs only when the state changes, so a long outage gives one error line and one
			// recovery line.
			if (down != masterDown) {
				masterDown = down;
				if (down) {
					logger.error("CIn, Master node {} is down.", masterIp);
				} else {
					logger.info("CIn, Master node {} is up.", masterIp);
				}
			}
			// The first check runs as soon as the thread starts, and later checks follow every 30
			// seconds.
			StringUtil.sleep(checkPeriodMs);
		}
	}
}
