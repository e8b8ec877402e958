/*
 * Shared counters for query and cache activity, incremented without locks by several threads
 * through AtomicLong. The single instance is created eagerly, so getInstance needs no
 * synchronization; persistentCount is a plain volatile because only its latest value is stored.
 */
package app.resolve;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Query and cache counters, bumped from the listener, the request handlers, the resolver threads
 * and the cache thread.
 */
public class CacheStats {

	private static final CacheStats instance = new CacheStats();

	public final AtomicLong queryCnt = new AtomicLong();
	public final AtomicLong rfQueryCnt = new AtomicLong();
	public final AtomicLong cacheOnlyCnt = new AtomicLong();
	public final AtomicLong cacheHitCnt = new AtomicLong();
	public final AtomicLong loginRedirectCnt = new AtomicLong();
	public final AtomicLong defaultLoginCnt = new AtomicLong();
	public volatile int persistentCount = 0;

	private CacheStats() {
	}

	public static CacheStats getInstance() {
		return instance;
	}

	// A standard DNS query was parsed.
	public void countQuery() {
		queryCnt.incrementAndGet();
	}

	// A custom (NX|, ZX|, HX|) query or a remote-filter signal was parsed.
	public void countRfQuery() {
		rfQueryCnt.incrementAndGet();
	}

	// An internal refresh or prefill query was built.
	public void countCacheOnlyQuery() {
		cacheOnlyCnt.incrementAndGet();
	}

	// One cache hit.
	public void countCacheHit() {
		cacheHitCnt.incrementAndGet();
	}

	// The latest persistent_cache row count.
	public void updateCount(int persistentCount) {
		// Overwrites rather than adds, so the value is always the most recent count reported.
		this.persistentCount = persistentCount;
	}

	public void countLoginRedirect() {
		loginRedirectCnt.incrementAndGet();
	}

	// An unauthenticated query that is neither redirected nor answered.
	public void countDefaultLogin() {
		defaultLoginCnt.incrementAndGet();
	}
}
