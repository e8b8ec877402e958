/*
 * Holds one user's count under its date-prefixed key, with a Clock.now timestamp that only the
 * constructor and setCount refresh. QuotaDictionary increments count directly, which leaves the
 * timestamp unchanged.
 */
package app.dic;

import nxd.util.Clock;

class QuotaCount {
	final QuotaDictionary owner;

	public String keyword = "";
	public String userName = "";

	public int count = 0;
	public int timestamp = 0;

	public QuotaCount(QuotaDictionary owner, String keyword, String userName, int count) {
		this.owner = owner;

		this.keyword = keyword;
		this.userName = userName;
		this.count = count;
		this.timestamp = Clock.now();
	}

	public void setCount(int count) {
		this.count = count;
		// isWithinQuota reads this timestamp to decide when to refetch.
		this.timestamp = Clock.now();
	}

	public void reset() {
		setCount(0);
	}

	@Override
	public String toString() {
		return "QuotaCnt{" + "cntKw=" + keyword + ", uname=" + userName + ", cnt=" + count + ", timestamp=" + timestamp + '}';
	}
}
