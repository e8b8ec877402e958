/*
 * Keeps one ScoreCalculator per category id in a fixed array, created when the category first gets
 * points, so only categories that scored have an entry.
 */
package app.classify;

/**
 * Points per category id in [0, size) for one page.
 */
public class ScoreTally {

    private final ScoreCalculator[] calculators;

    public ScoreTally(int size) {
        calculators = new ScoreCalculator[size];
    }

    /**
     * @return the category's total so far, or 0 for an id out of range.
     */
    public int addPoints(int categoryId, int points, String ruleText) {
        // Ids out of range are dropped without an error, and their points are not counted
        // anywhere.
        if (categoryId < 0 || categoryId >= calculators.length) {
            return 0;
        }
        if (calculators[categoryId] == null) {
            calculators[categoryId] = new ScoreCalculator(categoryId);
        }
        return calculators[categoryId].add(points, ruleText);
    }

    /**
     * @return the category with the most points (the lowest id on a tie); an empty one when nothing hit.
     */
    public ScoreCalculator getBest() {
        ScoreCalculator best = null;
        for (ScoreCalculator sc : calculators) {
            // Strictly greater keeps the earlier, lower id on a tie; categories 3 and 5 both at 10
            // points give 3.
            if (sc != null && (best == null || sc.points > best.points)) {
                best = sc;
            }
        }
        // When nothing scored, the result is category 0 with 0 points, never null.
        return best == null ? new ScoreCalculator(0) : best;
    }
}
