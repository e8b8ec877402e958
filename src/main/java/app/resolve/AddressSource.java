/*
 * Keeps the address that blocked queries are answered with and the set of addresses that count as
 * this host, so lookups only read volatile fields. The constructor runs refresh once, so the
 * values are filled before the thread starts, and run then repeats refresh every 60 seconds.
 * refresh resolves a host-name block_redi_ip to its first IPv4 address. It then rebuilds the self
 * set from the configured and current addresses plus every IPv4 address of every network
 * interface.
 */
package app.resolve;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.core.ServerConfig;
import nxd.util.NetUtils;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The block address (block_redi_ip, which may be a host name, resolved once a minute) and the
 * set of this host's own addresses. Lookups read memory only.
 */
public class AddressSource extends Thread {

	private static AddressSource instance = null;

	private Logger logger = null;
	private ServerConfig settings = null;
	private volatile String localIp = "127.0.0.1";
	private volatile String resolvedName = "";
	private volatile String resolvedIp = "";
	private volatile Set<String> selfSet = new HashSet<String>();

	private AddressSource() {
		setName("AddressSource");
		logger = LoggerFactory.getLogger(getClass());
		settings = ServerConfig.getInstance();
		refresh();
	}

	public static synchronized AddressSource getInstance() {
		if (instance == null) {
			instance = new AddressSource();
		}
		return instance;
	}

	// block_node_ip (per node) wins, then block_redi_ip as an IP or as a resolved name.
	public String getCurrentAddress() {
		if (StringUtil.isNotEmpty(settings.blockNodeIp)) return settings.blockNodeIp;
		String b = settings.blockRediIp;
		if (NetUtils.isValidIp(b)) return b;
		// The resolved IP is used only while it belongs to the current block_redi_ip; after the
		// setting changes, the fallback is used until the next refresh resolves the new name.
		if (b.equals(resolvedName) && StringUtil.isNotEmpty(resolvedIp)) return resolvedIp;
		return getFallbackAddress();
	}

	public String getFallbackAddress() {
		if (!"0.0.0.0".equals(settings.listenIp)) return settings.listenIp;
		return localIp;
	}

	// ptrName: "4.3.2.1.in-addr.arpa" for 1.2.3.4
	public boolean isSelfAddress(String ptrName) {
		if (!ptrName.endsWith(".in-addr.arpa")) return false;
		String[] t = ptrName.substring(0, ptrName.length() - 13).split("\\.");
		if (t.length != 4) return false;
		return selfSet.contains(t[3] + "." + t[2] + "." + t[1] + "." + t[0]);
	}

	private void refresh() {
		localIp = NetUtils.getLocalIp();
		String b = settings.blockRediIp;
		if (StringUtil.isNotEmpty(b) && !NetUtils.isValidIp(b)) {
			try {
				// Only the first IPv4 address is kept; if there is none or the lookup fails, the
				// previous resolvedName and resolvedIp stay.
				for (InetAddress a : InetAddress.getAllByName(b)) {
					if (a instanceof Inet4Address) {
						resolvedIp = a.getHostAddress();
						resolvedName = b;
						break;
					}
				}
			} catch (Exception e) {
				logger.error("ASr, Couldn't resolve {}, {}.", b, e.toString());
			}
		}

		Set<String> set = new HashSet<String>();
		set.add("127.0.0.1");
		set.add(settings.listenIp);
		set.add(getFallbackAddress());
		// Runs after the resolution above, so the newly resolved block address is already in the
		// set.
		set.add(getCurrentAddress());
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address) set.add(a.getHostAddress());
				}
			}
		} catch (Exception e) {
			logger.error("ASr, {}", e.toString());
		}
		selfSet = set;
	}

	@Override
	public void run() {
		while (true) {
			// Sleeps first because the constructor has already refreshed; the catch keeps one
			// failure from ending the loop.
			StringUtil.sleep(60 * 1000);
			try {
				refresh();
			} catch (Exception e) {
				logger.error("ASr, {}", e.toString());
			}
		}
	}
}
