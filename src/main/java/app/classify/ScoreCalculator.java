/*
 * Adds up one category's points and records the text of each rule that added them. add returns the
 * new total, and getSummary joins the rule texts one per line.
 */
package app.classify;

import java.util.ArrayList;
import java.util.List;

/**
 * The running total of one category and the rules that fed it.
 */
public class ScoreCalculator {

    public int points = 0;
    public int categoryId = 0;

    private final List<String> ruleTexts = new ArrayList<>();

    ScoreCalculator(int categoryId) {
        this.categoryId = categoryId;
    }

    int add(int points, String ruleText) {
        this.points += points;
        ruleTexts.add(ruleText);
        return this.points;
    }

    public String getSummary() {
        return String.join("\n", ruleTexts);
    }
}
