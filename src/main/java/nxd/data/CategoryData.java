/*
 * Holds a category's name, description and flags. Its domains are fetched on demand through
 * CategoryCustomDao.
 */
package nxd.data;

import java.util.ArrayList;
import java.util.List;

import nxd.dao.CategoryCustomDao;
import nxd.util.StringUtil;

public class CategoryData extends FirstData {
	public int						id				= 0;
	public String					name			= "";
	public String					description		= "";
	public List<CategoryDomainData>	domainList		= new ArrayList<CategoryDomainData>();
	public boolean					systemFlag		= false;
	public boolean					checkFlag		= false;

	@Override
	public void sanitize() {
		name = StringUtil.truncate(this.name, 32);
		// Collapses whitespace after cutting to 32, so "News   Sites" becomes "News Sites" and may
		// end shorter than 32.
		name = name.replaceAll("\\s+", " ");
		description = StringUtil.truncate(this.description, 100);
	}

	/**
	 * Queries again on every call when id is above 0, replacing domainList. For id 0, the list
	 * already held is returned unchanged.
	 */
	public List<CategoryDomainData> getDomainList() {
		if (this.id > 0) {
			domainList = new CategoryCustomDao().selectDomainList(this.id);
		}
		return domainList;
	}

	public List<CategoryDomainData> getDomainList(int keywordFlag) {
		if (this.id > 0) {
			domainList = new CategoryCustomDao().selectDomainList(this.id, keywordFlag);
		}
		return domainList;
	}

	public String getDomainLine() {
		// Refreshes domainList first, then joins the domains with ", ", giving an empty string
		// when there are none.
		getDomainList();
		StringBuilder out = new StringBuilder();
		int loop = 0;
		for (CategoryDomainData domainData : domainList) {
			if (loop++ > 0) {
				out.append(", ");
			}
			out.append(domainData.domain);
		}
		return out.toString();
	}

	public int getDomainCount() {
		// Always queries the DAO, even for id 0, and never fills domainList.
		return new CategoryCustomDao().selectDomainCount(this.id);
	}
}
