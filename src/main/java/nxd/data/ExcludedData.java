/*
 * Holds an excluded domain with its reason and time. sanitize does nothing, and getCtime reformats
 * yyyyMMddHHmm to MM/dd HH:mm.
 */
package nxd.data;

import nxd.util.StringUtil;
import nxd.util.Clock;

public class ExcludedData extends FirstData {
	public int		id		= 0;
	public String	ctime	= "";
	public String	domain	= "";
	public String	reason	= "";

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
}
