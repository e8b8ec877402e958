/*
 * Holds one netflow record with time, user, client, endpoints, ports, protocol, size and sum.
 */
package nxd.data;

import app.core.AppConstants;
import nxd.util.StringUtil;
import nxd.util.Clock;

public class NetflowData extends FirstData {
	public String	ctime	= "";
	public String	domain	= "";
	public String	user	= "";
	public String	cltIp	= "";
	public String	srcIp	= "";
	public String	dstIp	= "";
	public int		srcPort	= 0;
	public int		dstPort	= 0;
	public int		protocol	= 0;
	public long		size	= 0;
	public long		sum		= 0;

	/**
	 * Uses the same mapping as getProtocol but applies it to the argument, not the field. 1 gives
	 * "ICMP", the AppConstants TCP and UDP numbers give their names, and anything else gives
	 * "Unknown".
	 */
	public String protocol2string(int nbr) {
		if (nbr == 1) {
			return "ICMP";
		} else if (nbr == AppConstants.ipProtoTcp) {
			return "TCP";
		} else if (nbr == AppConstants.ipProtoUdp) {
			return "UDP";
		} else {
			return "Unknown";
		}
	}

	public String getProtocol() {
		if (protocol == 1) {
			return "ICMP";
		} else if (protocol == AppConstants.ipProtoTcp) {
			return "TCP";
		} else if (protocol == AppConstants.ipProtoUdp) {
			return "UDP";
		} else {
			return "Unknown";
		}
	}

	/**
	 * Turns yyyyMMddHHmm into MM/dd HH:mm, and gives "" for an empty ctime.
	 */
	public String getCtime() {
		String out = "";
		if (!StringUtil.isEmpty(ctime)) {
			out = Clock.reformat("yyyyMMddHHmm", "MM/dd HH:mm", ctime);
		}
		return out;
	}
}
