/*
 * Holds a keyword rule that gives points toward a category when the keyword appears in the chosen
 * target field. The comma helpers move keywords between database and file form.
 */
package nxd.data;

import nxd.util.StringUtil;

public class ClassifierRulesetData extends FirstData {
	public int		id				= 0;
	public String	target			= String.valueOf('T');	// A:Domain/D:Description/T:Title/X:Text body
	public String	keyword			= "";
	public int		points			= 0;
	public int		hits			= 0;
	public int		categoryId		= 0;
	public String	categoryName	= "";

	@Override
	public void sanitize() {
		// Only the first character is checked, so an empty or unknown target becomes "T", while
		// "Tx" stays as given.
		if (StringUtil.isEmpty(target)) {
			target = String.valueOf('T');
		}
		switch (target.charAt(0)) {
			case 'A':
			case 'D':
			case 'T':
			case 'X': {
				break;
			}
			default: {
				target = String.valueOf('T');
				break;
			}
		}
		// "a||b" becomes "a|b", and angle brackets turn into spaces before the 256 cut and
		// lowercasing.
		keyword = keyword.replaceAll("\\|+", "\\|");
		keyword = keyword.replace('<', ' ');
		keyword = keyword.replace('>', ' ');
		keyword = StringUtil.truncate(keyword, 256);
		keyword = keyword.toLowerCase();
		points = StringUtil.clamp(points, -1000, 1000);
	}

	public String getTarget() {
		// Needs a non-empty target, which sanitize ensures, because charAt(0) on "" throws.
		// Unknown codes give "".
		switch (target.charAt(0)) {
			case 'D': {
				return "DESCRIPTION";
			}
			case 'T': {
				return "TITLE";
			}
			case 'X': {
				return "TEXT";
			}
			case 'A': {
				return "DOMAIN";
			}
			default: {
				return "";
			}
		}
	}

	/**
	 * Commas become "&#44;" for the file form, and toDbKeyword reverses this.
	 */
	public static String toFileKeyword(String in) {
		return in.replaceAll(",", "&#44;");
	}

	public static String toDbKeyword(String in) {
		return in.replaceAll("&#44;", ",");
	}
}
