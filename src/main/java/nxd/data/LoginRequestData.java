/*
 * Holds one login request with user, client IP, OS, policy and group ids. Display getters format
 * time and OS.
 */
package nxd.data;

import nxd.util.StringUtil;
import nxd.util.Clock;

public class LoginRequestData extends FirstData {
	public int		id			= 0;
	public String	ctime		= "";
	public String	uname		= "";
	public String	cltIp		= "";
	public String	osname		= "";
	public int		policyId	= 0;
	public int		ftPolicyId	= 0;
	public int		grpId		= 0;

	@Override
	public void sanitize() {
	}

	public String getCtime() {
		String out = "";
		if (!StringUtil.isEmpty(ctime)) {
			out = Clock.reformat("yyyyMMddHHmm", "MM/dd HH:mm", ctime);
		}
		return out;
	}

	public String getOsname() {
		// The prefix match is case-sensitive, so "win10" gives "Windows" but "Windows 10" gives
		// "Unknown".
		if (this.osname.startsWith("win")) {
			return "Windows";
		} else if (this.osname.startsWith("mac")) {
			return "Mac OS";
		} else if (this.osname.startsWith("chr")) {
			return "Chrome";
		} else if (this.osname.startsWith("and")) {
			return "Android";
		} else {
			return "Unknown";
		}
	}
}
