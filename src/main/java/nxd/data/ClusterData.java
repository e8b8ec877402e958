/*
 * Holds cluster mode, master IP and a comma list of slave IPs cleaned by sanitize.
 */
package nxd.data;

import nxd.util.StringUtil;
import nxd.util.NetUtils;

public class ClusterData extends FirstData {
	public int		clusterMode	= 0;
	public String	masterIp	= "";
	public String	slaveIp		= "";

	@Override
	public void sanitize() {
		slaveIp = slaveIp.replaceAll("\\s+", ",");
		String[] ipA = StringUtil.trimAll(this.slaveIp.split(","));
		this.slaveIp = "";
		// Drops invalid IPs and keeps order. The c > 4 check after each entry stops once five IPs
		// are kept.
		int c = 0;
		for (String ip : ipA) {
			if (NetUtils.isValidIp(ip)) {
				if (c > 0) {
					this.slaveIp += ",";
				}
				this.slaveIp += ip;
				c++;
			}
			if (c > 4) {
				break;
			}
		}
	}
}
