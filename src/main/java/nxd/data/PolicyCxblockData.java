/*
 * Holds filter switches, blocked keywords and a cache TTL. sanitize lowercases before cutting to
 * 6000, and the default TTL 0 becomes 60.
 */
package nxd.data;

import nxd.util.StringUtil;

public class PolicyCxblockData extends FirstData {
	public boolean	enableFilter	= false;
	public boolean	blockIpHost		= false;
	public String	blockedKeyword	= "";
	public int		cacheTtl		= 0;

	@Override
	public void sanitize() {
		this.blockedKeyword = this.blockedKeyword.toLowerCase();
		this.blockedKeyword = StringUtil.truncate(this.blockedKeyword, 6000);
		this.cacheTtl = StringUtil.clamp(this.cacheTtl, 60, 3600);
	}
}
