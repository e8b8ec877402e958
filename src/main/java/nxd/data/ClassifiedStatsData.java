/*
 * Holds classification counts and hit percentage for one time slot. getCtime shows yyyyMMddHHmm as
 * MM/dd HH:mm, or "" when unset.
 */
package nxd.data;

import nxd.util.StringUtil;
import nxd.util.Clock;

public class ClassifiedStatsData extends FirstData {
	public String	ctime				= "";
	public int		totalCount			= 0;
	public int		classifiedCount		= 0;
	public int		unclassifiedCount	= 0;
	public int		errorCount			= 0;
	public int		hitPercentage		= 0;

	public String getCtime() {
		String out = "";
		if (!StringUtil.isEmpty(ctime)) {
			out = Clock.reformat("yyyyMMddHHmm", "MM/dd HH:mm", ctime);
		}
		return out;
	}
}
