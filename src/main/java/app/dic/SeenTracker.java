/*
 * Keeps the last-heard time of each node IP in Clock seconds and counts a node alive for five
 * minutes after it. The constructor marks every configured slave, so their grace period starts at
 * the first getInstance.
 */
package app.dic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.ServerConfig;
import nxd.util.Clock;

/**
 * On a master: when each slave was last heard from (NodeListener marks it). Configured slaves
 * start as seen now, so a fresh master does not report them down in its first minutes.
 */
public class SeenTracker {

	private static final int aliveSeconds = 5 * 60;

	private static SeenTracker instance = null;

	private Map<String, Integer> lastSeen = null;

	private SeenTracker() {
		lastSeen = new ConcurrentHashMap<String, Integer>();
		for (String ip : ServerConfig.getInstance().slaveIpArr) {
			markSeen(ip);
		}
	}

	public static synchronized SeenTracker getInstance() {
		if (instance == null) {
			instance = new SeenTracker();
		}
		return instance;
	}

	public void markSeen(String nodeIp) {
		lastSeen.put(nodeIp, Clock.now());
	}

	public boolean isAlive(String nodeIp) {
		Integer seen = lastSeen.get(nodeIp);
		// Example: seen at 1000, at 1299 the gap is 299 < 300 and the node is alive; at 1300 it is
		// down. An IP never marked is never alive.
		return seen != null && Clock.now() - seen < aliveSeconds;
	}
}
