/*
 * Holds a classification result for one domain: page details, reason, assigned category and an
 * error flag.
 */
package nxd.data;

import nxd.util.StringUtil;
import nxd.util.Clock;

public class ClassifiedData extends FirstData {
	public int		id				= 0;
	public String	ctime			= "";
	public String	domain			= "";
	public String	lastUrl			= "";
	public String	charset			= "";
	public String	title			= "";
	public String	description		= "";
	public String	bodyText		= "";
	public String	reason			= "";
	public int		categoryId		= 0;
	public String	categoryName	= "";
	public boolean	errFlag			= false;

	@Override
	public void sanitize() {
	}

	/**
	 * Turns a yyyyMMddHHmm ctime into MM/dd HH:mm. An empty ctime returns "" without calling
	 * Clock.
	 */
	public String getCtime() {
		String out = "";
		if (!StringUtil.isEmpty(ctime)) {
			out = Clock.reformat("yyyyMMddHHmm", "MM/dd HH:mm", ctime);
		}
		return out;
	}
}
