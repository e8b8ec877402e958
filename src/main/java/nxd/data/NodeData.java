/*
 * Holds a node's IP, last access time atime and counters. getAtime shows yyyyMMddHHmm as MM/dd
 * HH:mm, or "".
 */
package nxd.data;

import nxd.util.StringUtil;
import nxd.util.Clock;

public class NodeData extends FirstData {
	public int		id			= 0;
	public String	nodeIp		= "";
	public String	atime		= "";
	public int		reqCnt		= 0;
	public int		blockCnt	= 0;
	public int		userCnt		= 0;
	public int		cltIpCnt	= 0;

	public String getAtime() {
		String out = "";
		if (!StringUtil.isEmpty(atime)) {
			out = Clock.reformat("yyyyMMddHHmm", "MM/dd HH:mm", atime);
		}
		return out;
	}
}
