/*
 * Holds five IP lists, for DNS allow and block, login, GUI and bypass, each normalised the same
 * way by sanitize.
 */
package nxd.data;

import nxd.util.StringUtil;

public class AllowedIpData extends FirstData {
	public String	dnsAllowed		= "";
	public String	dnsBlocked		= "";
	public String	loginAllowed	= "";
	public String	guiAllowed		= "";
	public String	bypassAll		= "";

	@Override
	public void sanitize() {
		dnsAllowed = StringUtil.truncate(dnsAllowed, 1000).toLowerCase().replaceAll("\\s+", ",");
		dnsBlocked = StringUtil.truncate(dnsBlocked, 1000).toLowerCase().replaceAll("\\s+", ",");
		loginAllowed = StringUtil.truncate(loginAllowed, 1000).toLowerCase().replaceAll("\\s+", ",");
		guiAllowed = StringUtil.truncate(guiAllowed, 1000).toLowerCase().replaceAll("\\s+", ",");
		bypassAll = StringUtil.truncate(bypassAll, 1000).toLowerCase().replaceAll("\\s+", ",");
	}
}
