/*
 * Describes one blocklist source URL with its category, merge count, last file size and priority.
 */
package nxd.data;

import app.core.AppConstants;
import nxd.util.StringUtil;

public class BlocklistData extends FirstData {
	public int		id				= 0;
	public String	url				= "";
	public int		categoryId		= 0;
	public String	categoryName	= "";
	public int		mergeCnt		= 0;
	public long		lastFileSize	= 0L;
	public int		priority		= 0;

	@Override
	public void sanitize() {
		url = StringUtil.truncate(url, 256);
		// The default categoryId 0 is raised to 1. priority may run from -1 to 1000.
		categoryId = StringUtil.clamp(categoryId, 1, AppConstants.maxCategoryId);
		priority = StringUtil.clamp(priority, -1, 1000);
	}
}
