/*
 * Fills the user table with every one-character token made of capitals and digits except Q (35
 * rows), so Q is the only free length-1 token. Once Q is taken, TOKENERR comes back, while length
 * 16 still gives a 16-character token.
 */
package app.handy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import app.core.DatabaseManager;
import nxd.util.DbSession;
import testutil.TestApp;

/** generateUniqueToken skips tokens the user table holds and gives TOKENERR when all are taken. */
class TokenGeneratorTest {

	@Test
	void uniqueAgainstUserTable() throws Exception {
		TestApp.createWithDbs(Map.of());
		try (DbSession s = DatabaseManager.getInstance().getConfigSession()) {
			for (char c : "ABCDEFGHIJKLMNOPRSTUVWXYZ0123456789".toCharArray()) {
				assertTrue(s.execute("insert into user(name, token) values(?, ?)", "u" + c, "" + c));
			}
			assertEquals("Q", TokenGenerator.generateUniqueToken(s, 1));
			assertTrue(s.execute("insert into user(name, token) values('uQ', 'Q')"));
			assertEquals("TOKENERR", TokenGenerator.generateUniqueToken(s, 1));
			assertEquals(16, TokenGenerator.generateUniqueToken(s, 16).length());
		}
	}
}
