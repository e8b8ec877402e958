/*
 * Checks DomainClassifier's rule loading and scoring without the network, using a proxy that
 * returns each host as its page title. Eight rows are inserted into classifier_ruleset, and
 * getRules must keep five of them in a set order. classify is then called on hosts whose titles
 * hit chosen rules. Each case checks the resulting category, the score and the start of the reason
 * text.
 */
package app.classify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.core.DatabaseManager;
import nxd.util.DbSession;
import testutil.TestApp;

/** The scoring rules of classify(): rule order and invalid rules, max points, best total of 100 or more. */
class ScoringRulesTest {

	@Test
	void scoresPagesByTheRules() throws Exception {
		// Every site's title is its name with '-' as blanks.
		TestApp.webProxy(ex -> TestApp.respond(ex, 200, "text/html",
				"<html><head><title>" + ex.getRequestURI().getHost().replace('-', ' ') + "</title></head><body>x</body></html>"));
		TestApp.createWithDbs(Map.of("classifier_num", "0"));
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			String sql = "insert into classifier_ruleset(target, keyword, points, category_id) values(?, ?, ?, ?)";
			// The "|" rule would match empty text, "bingo(" is not a valid regex and category 77
			// is unknown, so these three rows must be dropped.
			Object[][] rules = { { "T", "poker", 60, 12 }, { "A", "jackpot", 1000, 12 }, { "T", "cards", 60, 12 }, { "A", "\\.edu$", -1000, 12 },
					{ "T", "news", 100, 22 }, { "T", "|", 50, 7 }, { "T", "bingo(", 50, 12 }, { "T", "bingo", 50, 77 } };
			for (Object[] r : rules) s.execute(sql, r);
		}
		DomainClassifier dc = DomainClassifier.getInstance();
		List<Rule> rules = dc.getRules();
		assertEquals(5, rules.size(), "a rule matching empty text, a bad regex and an unknown category are dropped");
		// The expected order puts the -1000 rule first, then the positive rules in descending
		// points.
		int[] order = { -1000, 1000, 100, 60, 60 };
		for (int i = 0; i < order.length; i++) assertEquals(order[i], rules.get(i).points);

		// "poker cards news" scores 60 + 60 = 120 for category 12 against 100 for 22, so 12 wins.
		// "poker news" gives 60 against 100, so 22 wins. "poker" alone gives 60, below 100, so its
		// category is 0 while its score stays 60.
		Object[][] cases = { // site, category, score, reason start
				{ "jackpot-poker.test", 12, 1000, "Max points, rule = A:jackpot" },
				{ "jackpot.edu", 0, 0, "Not enough points, points = 0" },
				{ "poker-cards-news.test", 12, 120, "Highest points, points = 120\nT:poker" },
				{ "poker-news.test", 22, 100, "Highest points, points = 100\nT:news" },
				{ "poker.test", 0, 60, "Not enough points, points = 60" } };
		for (Object[] c : cases) {
			ScanResult r = dc.classify((String) c[0]);
			assertEquals(c[1], r.categoryId, (String) c[0]);
			assertEquals(c[2], r.score, (String) c[0]);
			assertTrue(r.getReason().startsWith((String) c[3]), r.getReason());
		}
	}
}
