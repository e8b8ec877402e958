/*
 * Holds a dynamic domain, its IP and mtime. getMtime shows yyyyMMddHHmm as MM/dd HH:mm, or "" when
 * unset.
 */
package nxd.data;

import nxd.util.StringUtil;
import nxd.util.Clock;

public class DynamicDomainData extends FirstData {
	public int		id		= 0;
	public String	domain	= "";
	public String	ip		= "";
	public String	mtime	= "";

	public String getMtime() {
		String out = "";
		if (!StringUtil.isEmpty(mtime)) {
			out = Clock.reformat("yyyyMMddHHmm", "MM/dd HH:mm", mtime);
		}
		return out;
	}
}
