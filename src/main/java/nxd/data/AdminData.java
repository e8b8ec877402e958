/*
 * Holds an admin name and three passwords; sanitize cuts only the name, to 32, leaving passwords
 * untouched.
 */
package nxd.data;

import nxd.util.StringUtil;

public class AdminData extends FirstData {
	public String	name		= "";
	public String	adminPw		= "";
	public String	clientPw	= "";
	public String	reportPw	= "";

	@Override
	public void sanitize() {
		name = StringUtil.truncate(name, 32);
	}
}
