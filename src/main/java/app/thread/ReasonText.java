/*
 * Looks up the text for a numeric block or log reason code. The table is filled once in a static
 * block and only read afterwards, so lookups need no locking. A code without an entry, such as 6,
 * gives an empty string.
 */
package app.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts of the block and log reason codes set by RequestHandler.
 */
public class ReasonText {
	private static final Map<Integer, String> texts = new HashMap<Integer, String>();

	static {
		texts.put(1, "Blocked by admin");
		texts.put(2, "Block all");
		texts.put(3, "Blocked category");
		texts.put(4, "Unclassified domain");
		texts.put(5, "Anonymous user");
		texts.put(8, "Quota exceeded");
		texts.put(10, "Domain too long");
		texts.put(11, "Expired user");
		texts.put(12, "Covert channel");
		texts.put(13, "Mailer worm");
		texts.put(14, "A-record only");
		texts.put(15, "Blocked by admin policy");
		texts.put(16, "Bandwidth limit exceeded");
		texts.put(17, "Licence user limit");
		texts.put(19, "Ad removed");
		texts.put(22, "Licence request limit");
		texts.put(23, "Blocked by time");
		texts.put(122, "Proxy log");
		texts.put(123, "Licence blocked");
		texts.put(124, "Blocked");
	}

	private ReasonText() {
	}

	/** The text of a reason code; "" for an unknown code. */
	public static String getText(int reason) {
		String text = texts.get(reason);
		return text == null ? "" : text;
	}
}
