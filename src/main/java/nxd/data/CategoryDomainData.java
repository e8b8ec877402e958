package nxd.data;

public class CategoryDomainData extends FirstData {
	public int		id			= 0;
	public int		categoryId	= 0;
	public String	domain		= "";
	public int		keywordFlag	= 0;	// 1 = a keyword, not a domain
}
