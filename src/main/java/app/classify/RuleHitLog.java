/*
 * Counts hits per rule id under one lock, so classifier threads can add hits while another thread
 * drains them.
 */
package app.classify;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hits per rule id, counted in memory until DomainClassifier.flushRuleHits writes them.
 */
public class RuleHitLog {

    /**
     * Insertion order, so drain lists rules in the order of their first hit since the last drain.
     */
    private final Map<Integer, Integer> hits = new LinkedHashMap<>();

    public synchronized void addHit(int ruleId) {
        // A new id starts at 1 and an existing one gains 1; three hits on rule 4 drain as {4, 3}.
        hits.merge(ruleId, 1, Integer::sum);
    }

    /**
     * @return one {ruleId, hits} per rule hit since the last call; the counts start again at 0.
     */
    public synchronized List<int[]> drain() {
        List<int[]> list = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : hits.entrySet()) {
            list.add(new int[] { e.getKey(), e.getValue() });
        }
        hits.clear();
        return list;
    }
}
