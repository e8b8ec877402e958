package app.core;

import java.util.Arrays;
import java.util.List;

import nxd.util.FileUtil;
import nxd.util.StringUtil;

public class RuleFileConverter {
	
	/**
	 * Reads a fixed path, prints the line count before and after normalizeList, and writes the
	 * result joined by newlines. args is unused.
	 */
	public static void convertRules(String args[]) {
	    String s = "c:/imsi/rules.txt";
	    String t[] = FileUtil.readLines(s, "utf-8");
	    System.out.println(t.length);
	    List<String> lst = StringUtil.normalizeList(Arrays.asList(t));
	    System.out.println(lst.size());
	    String u = StringUtil.join(lst, "\n");
	    FileUtil.writeFile("c:/imsi/res.txt", u, "utf-8");
	}

}
