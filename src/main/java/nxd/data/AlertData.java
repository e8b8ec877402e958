/*
 * Holds alert mail settings: recipients, SMTP connection, alert period and chosen categories.
 * sanitize cuts each text field to its limit and fixes the numbers, but leaves alertCategoryList
 * and smtpSsl as they are.
 */
package nxd.data;

import java.util.ArrayList;
import java.util.List;

import nxd.util.StringUtil;

public class AlertData extends FirstData {
	public String				adminEmail			= "";
	public String				adminCc				= "";
	public String				smtpHost			= "";
	public int					smtpPort			= 0;
	public boolean				smtpSsl				= false;
	public String				smtpUser			= "";
	public String				smtpPasswd			= "";
	public int					period				= 0;
	public String				alertCategory		= "";
	public List<CategoryData>	alertCategoryList	= new ArrayList<CategoryData>();
	public String[]				alertCategoryArr	= new String[0];

	@Override
	public void sanitize() {
		adminEmail = StringUtil.truncate(adminEmail, 100);
		adminCc = StringUtil.truncate(adminCc, 256);
		smtpHost = StringUtil.truncate(smtpHost, 100);
		smtpUser = StringUtil.truncate(smtpUser, 100);
		smtpPasswd = StringUtil.truncate(smtpPasswd, 100);
		// A port of 0 or below, including the default 0, becomes 25. A negative period becomes 0.
		smtpPort = smtpPort <= 0 ? 25 : smtpPort;
		period = period < 0 ? 0 : period;
		// With a null array, alertCategory keeps its earlier value. Otherwise an array {"3","7"}
		// is joined into "3,7".
		if (alertCategoryArr != null) {
			alertCategory = StringUtil.join(alertCategoryArr, ",");
		}
	}
}
