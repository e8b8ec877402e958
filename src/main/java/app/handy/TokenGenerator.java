/*
 * Produces random uppercase-letter-and-digit tokens from a shared SecureRandom and checks
 * candidates against the user table until it finds one that is not taken.
 */
package app.handy;

import java.security.SecureRandom;

import nxd.util.DbSession;

public class TokenGenerator {
    private static final SecureRandom random = new SecureRandom();

    public static String randomAlphanumeric(int nchars) {
        // 36 symbols, each drawn uniformly; nchars of 0 or less gives an empty string.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nchars; i++) {
            int r = random.nextInt(chars.length());
            sb.append(chars.charAt(r));
        }
        return sb.toString();
    }

    /**
     * Generates a token and checks if it has been used already.
     * 
     * @param dbSession
     * @param len
     * @return a token which has not been used already
     */
    public static String generateUniqueToken(DbSession dbSession, int len) {
        String token;
        // Up to 10,000 candidates are tried, and "TOKENERR" is returned when every one matches an
        // existing token.
        for (int i = 0; i < 10 * 1000; i++) {
            token = randomAlphanumeric(len);
            if (dbSession.queryIntWithArgs("select count(*) from user where token = ?", token) == 0)
                return token;
        }
        return "TOKENERR";
    }

}
