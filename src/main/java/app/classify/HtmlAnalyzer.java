/*
 * On the first getInstance call, loads category signatures as case-insensitive regexes into two
 * parallel lists in file order. detect returns the category of the first one that matches. A line
 * whose category is not in the category map, or whose regex fails to compile, is logged and
 * skipped. The lists are never changed after the constructor.
 */
package app.classify;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.core.AppConstants;
import app.dic.JahasDictionary;
import nxd.util.FileUtil;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTML signatures of categories, read once from the html pattern file, lines "categoryId;regex".
 * The first signature found in a page gives its category. No file, no signatures.
 */
public class HtmlAnalyzer {

    private static final String PATTERN_FILE = AppConstants.resourceDir + "/html-pattern.txt";

    /**
     * Created lazily under the class lock in getInstance, so the pattern file is read only once.
     */
    private static HtmlAnalyzer instance = null;

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final List<Pattern> patterns = new ArrayList<>();
    private final List<Integer> categories = new ArrayList<>();

    private HtmlAnalyzer() {
        Map<Integer, String> categoryNames = JahasDictionary.loadCategories();

        for (String line : FileUtil.readLines(PATTERN_FILE, "UTF-8")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }

            // Splits at the first semicolon only, so a regex may contain semicolons itself. For
            // example, "12 ; a;b" gives category 12 and pattern "a;b".
            String[] arr = line.split("\\s*;\\s*", 2);
            // A line without a semicolon gets category 0 and is rejected unless the category map
            // holds id 0.
            int category = arr.length == 2 ? StringUtil.parseInt(arr[0]) : 0;
            if (!categoryNames.containsKey(category)) {
                log.error("HAi, Invalid category, {}", line);
                continue;
            }

            try {
                // The category is added only after the compile succeeds, which keeps both lists
                // the same length and aligned by index.
                patterns.add(Pattern.compile(arr[1], Pattern.CASE_INSENSITIVE));
                categories.add(category);
            } catch (PatternSyntaxException ex) {
                log.error("HAi, Invalid pattern, {}", line);
            }
        }

        log.info("HAi, {} HTML patterns loaded.", patterns.size());
    }

    public static synchronized HtmlAnalyzer getInstance() {
        if (instance == null) {
            instance = new HtmlAnalyzer();
        }
        return instance;
    }

    /**
     * @return the category of the first signature found in the page, or 0.
     */
    public int detect(String pageHtml) {
        // File order breaks ties: when several signatures match, the earlier line wins.
        for (int i = 0; i < patterns.size(); i++) {
            if (patterns.get(i).matcher(pageHtml).find()) {
                return categories.get(i);
            }
        }
        return 0;
    }
}
