/*
 * Holds one cached DNS response for a domain and query type: its answer, additional and authority
 * record arrays, the AD flag, Clock.now() timestamps and counters that ResponseCache reads and
 * writes. The constructor and update both stamp modified, and adjustTtl ages the records by the
 * time since modified, then moves modified forward so no interval is subtracted twice.
 */
package app.resolve;

import java.io.Serializable;

import nxd.util.Clock;

import org.xbill.DNS.Record;
import org.xbill.DNS.RecordTtl;

public class CacheEntry implements Serializable {

	private static final long serialVersionUID = 1688338366825769719L;

	public String domain = "";
	public int queryType = 0;
	public boolean authData = false;
	public int created = 0;
	public int modified = 0;
	public int lastRead = 0;

	public Record[] answers = null;
	public Record[] additional = null;
	public Record[] authority = null;

	public String cacheKey = "";
	/**
	 * Being transient, an entry restored by Java deserialization starts with this flag false.
	 */
	public transient boolean expired = false;
	public int hitCount = 0;
	public int negativeRcode = 0;	// 0 : Not negative cache. positive cache

	public CacheEntry(String domain, int queryType, Record[] answerArr, Record[] additionalArr, Record[] authorityArr, boolean authDataFlag) {
		this.domain = domain;
		this.queryType = queryType;
		this.authData = authDataFlag;
		this.answers = answerArr;
		this.additional = additionalArr;
		this.authority = authorityArr;

		this.cacheKey = makeKey(this.domain, this.queryType);

		this.created = Clock.now();
		this.modified = this.created;
		this.lastRead = this.created;
	}

	/**
	 * Joins domain and numeric type with an underscore, so "example.com" with type A (1) gives
	 * "example.com_1"; both in-memory maps use this key.
	 */
	public static String makeKey(String domain, int queryType) {
        return domain + "_" + queryType;
	}

	public void update(Record[] answerArr, Record[] additionalArr, Record[] authorityArr, boolean authDataFlag) {
		this.authData = authDataFlag;
		this.answers = answerArr;
		this.additional = additionalArr;
		this.authority = authorityArr;

		this.modified = Clock.now();
		this.lastRead = this.modified;

		this.expired = false;
	}

	public void markExpired() {
		this.expired = true;
	}

	/**
	 * With fixedTtl > 0 each record goes to RecordTtl.setMinTTL and nothing counts as expired;
	 * with 0 each record gets the elapsed time through decTTLAndChkExpired, and any true result
	 * marks the entry expired. Example: modified 100, a call at 130 ages by 30 and sets modified
	 * to 130, so a call at 150 ages by only 20.
	 */
	public void adjustTtl(int fixedTtl) {
		int expiredCount = 0;

		int now = Clock.now();
		int elapsedTime = now - this.modified;

		if (this.answers != null) {
			for (Record r : this.answers) {
				if (fixedTtl > 0)
					RecordTtl.setMinTTL(r, fixedTtl);
				else {
					if (RecordTtl.decTTLAndChkExpired(r, elapsedTime)) expiredCount++;
				}
			}
		}

		if (this.additional != null) {
			for (Record r : this.additional) {
				if (fixedTtl > 0)
					RecordTtl.setMinTTL(r, fixedTtl);
				else {
					if (RecordTtl.decTTLAndChkExpired(r, elapsedTime)) expiredCount++;
				}
			}
		}

		if (this.authority != null) {
			for (Record r : this.authority) {
				if (fixedTtl > 0)
					RecordTtl.setMinTTL(r, fixedTtl);
				else {
					if (RecordTtl.decTTLAndChkExpired(r, elapsedTime)) expiredCount++;
				}
			}
		}

		this.modified = now;

		if (expiredCount > 0)
			this.markExpired();
	}

	@Override
	public String toString() {
		return String.format("Response : domain = %s, queryType = %s, ctime = %s, mtime = %s, isExpired = %s, elapsedTime = %s, hitCnt = %s, negativeRcode = %s", 
				this.domain, 
				this.queryType, 
				this.created,
				this.modified,
				this.expired,
				Clock.now() - this.lastRead,
				this.hitCount,
				this.negativeRcode
		);
	}

}
