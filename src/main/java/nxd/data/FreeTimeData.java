package nxd.data;

import nxd.util.StringUtil;

public class FreeTimeData extends FirstData {
	public int		id			= 0;
	public String	stime		= "";	// HHmm
	public String	etime		= "";	// HHmm
	public String	wday		= "";	// "1,3,5"
	public String	description	= "";
	public String[]	wdayArr		= null;

	@Override
	public void sanitize() {
		stime = toHhmm(stime);
		etime = toHhmm(etime);
		description = StringUtil.truncate(description, 100);
		if (wdayArr != null) {
			wdayArr = StringUtil.trimAll(wdayArr);
		}
	}

	// As GroupData: 0 or not a number gives "0000", above "2400" gives "2400".
	private static String toHhmm(String in) {
		if (StringUtil.toInt(in) == 0) {
			return "0000";
		}
		return in.compareTo("2400") > 0 ? "2400" : in;
	}
}
