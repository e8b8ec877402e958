package nxd.data;

import nxd.util.StringUtil;

public class ZoneTransferData extends FirstData {
	public int		id		= 0;
	public String	domain	= "";
	public String	ip		= "";

	@Override
	public void sanitize() {
		domain = StringUtil.truncate(StringUtil.nullToEmpty(domain).trim().toLowerCase(), 256);
		ip = StringUtil.nullToEmpty(ip).trim();
	}
}
