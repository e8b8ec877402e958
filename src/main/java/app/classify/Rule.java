/*
 * Holds one scoring rule and its compiled pattern. A rule with an unusable target letter or
 * keyword is marked invalid, and an invalid rule never matches.
 */
package app.classify;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One classifier_ruleset row. The keyword is a regular expression searched in the
 * target text: A = domain, T = title, D = description, X = body text.
 */
public class Rule {

    public final int id;
    public final char target;
    public final String keyword;
    public final int points;
    public final int categoryId;
    public final boolean valid;

    private final Pattern pattern;

    public Rule(int id, String target, String keyword, int points, int categoryId) {
        this.id = id;
        // Only the first character of the target counts, upper-cased. A null or empty target
        // becomes a space, which compile rejects.
        this.target = (target == null || target.isEmpty()) ? ' ' : Character.toUpperCase(target.charAt(0));
        this.keyword = keyword == null ? "" : keyword;
        this.points = points;
        this.categoryId = categoryId;
        this.pattern = compile(this.target, this.keyword);
        this.valid = pattern != null;
    }

    // null when the target is unknown, the keyword is blank, bad, or matches an empty text.
    private static Pattern compile(char target, String keyword) {
        if ("ATDX".indexOf(target) < 0 || keyword.trim().isEmpty()) {
            return null;
        }
        try {
            Pattern p = Pattern.compile(keyword, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            // A pattern that finds a match in the empty string, such as "a*", would hit every
            // text, so it is rejected.
            return p.matcher("").find() ? null : p;
        } catch (PatternSyntaxException ex) {
            return null;
        }
    }

    public boolean matches(String text) {
        // valid guards against the null pattern, and a null text also gives false.
        return valid && text != null && pattern.matcher(text).find();
    }

    @Override
    public String toString() {
        // For example, target T, keyword casino, 5 points and category 7 print as "T:casino (+5,
        // category 7)".
        return String.format("%c:%s (%+d, category %d)", target, keyword, points, categoryId);
    }
}
