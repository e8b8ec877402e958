/*
 * Reads a rules file as UTF-8 lines, passes them through StringUtil.normalizeList, prints the line
 * counts before and after, and writes the result joined by newlines.
 */
package app.core;

import java.util.Arrays;
import java.util.List;

import nxd.util.FileUtil;
import nxd.util.StringUtil;

public class RuleFileConverter {
	
	public static void convertRules(String args[]) {
	    String lines[] = FileUtil.readLines("c:/imsi/rules.txt", "utf-8");
	    System.out.println(lines.length);
	    List<String> lst = StringUtil.normalizeList(Arrays.asList(lines));
	    System.out.println(lst.size());
	    FileUtil.writeFile("c:/imsi/res.txt", StringUtil.join(lst, "\n"), "utf-8");
	}

}
