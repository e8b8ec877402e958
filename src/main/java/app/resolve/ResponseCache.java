/*
 * Caches DNS responses in memory by domain and query type, in a positive map and a separate
 * negative map, and rebuilds reply messages from them for incoming requests. Lookups that miss
 * memory can fall back to a persistent_cache table; an entry's second counted hit puts it on a
 * bounded pending queue, which the run loop of this thread drains into the table. Expired entries
 * are still served while a refresh request goes to the queue given to setRefreshQueue. A full
 * positive map is emptied and the CNAME target names are requested again.
 */
package app.resolve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import app.core.AppConstants;
import app.core.DatabaseManager;
import app.dic.RedirectionDictionary;
import app.thread.Request;
import app.thread.RequestQueue;
import nxd.util.Clock;
import nxd.util.DbResultSet;
import nxd.util.DbSession;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class ResponseCache extends Thread {

	/**
	 * Created lazily by the first getInstance call.
	 */
	private static ResponseCache instance = null;

	private Logger logger = null;
	private CacheConfig config = null;
	private DatabaseManager database = null;
	private CacheStats stats = null;
	private RequestQueue refreshQueue = null;
	private int queueFullTime = 0;

	private int maxCacheSize = 0;
	private final int minCacheSize = 100000;
	private Map<String, CacheEntry> positiveCache = null;
	/**
	 * Used both as the length of the queue-full window and as the fixed TTL given to expired
	 * entries while they are refreshed.
	 */
	private final int updateIntervalSeconds = 60;

	/**
	 * Entries waiting for the run loop to write them to the persistent table; once queueCapacity
	 * (1000) is reached, queuePersist logs and drops further entries.
	 */
	private ArrayBlockingQueue<CacheEntry> pendingQueue = null;
	private final int queueCapacity = 1000;

	private final int maxPersistentSize = 1000000; // 1M
	/**
	 * Set by updatePersistentCount from a count query; once it reaches maxPersistentSize the run
	 * loop stops draining the pending queue.
	 */
	public int persistentCount = 0;

	/**
	 * addNegativeCache refuses new entries at this size until clearNegativeCache empties the map;
	 * nothing is evicted one by one.
	 */
	private final int maxNegativeSize = 10000;
	private Map<String, CacheEntry> negativeCache = null;


	private ResponseCache() {
		logger = LoggerFactory.getLogger(getClass());
		config = CacheConfig.getInstance();
		database = DatabaseManager.getInstance();
		stats = CacheStats.getInstance();

		// A configured size below minCacheSize is raised, so 5000 becomes 100000.
		this.maxCacheSize = config.maxCacheSize;
		if (this.maxCacheSize < minCacheSize)
			this.maxCacheSize = minCacheSize;

		this.positiveCache = new ConcurrentHashMap<String, CacheEntry>();
		this.pendingQueue = new ArrayBlockingQueue<CacheEntry>(queueCapacity);
		this.negativeCache = new ConcurrentHashMap<String, CacheEntry>();

	}

	public static ResponseCache getInstance() {
		if (instance == null)
			instance = new ResponseCache();

		return instance;
	}

	/**
	 * Returns positive map size, persistent row count and negative map size joined by "|", such as
	 * "120|4500|7"; the count query runs first, and if it fails the previous count is shown.
	 */
	public String getStats() {
		updatePersistentCount();

		return String.format("%s|%s|%s", positiveCache.size(), persistentCount, negativeCache.size());
	}

	/**
	 * Only in-memory counts are reset, so each entry reaches the persistence threshold of 2 again
	 * after two more counted hits; rows already in the table are unchanged.
	 */
	public void resetHitCounts() {
		logger.info("RCrHCA, Resetting hit count started.");

		for (CacheEntry entry : positiveCache.values())
			entry.hitCount = 0;
		
		logger.info("RCrHCA, Resetting hit count finished.");
	}

	public void clearNegativeCache() {
		// Inside the queue-full window the clear is skipped outright, not deferred.
		if (isInQueueFullWindow()) return;

		negativeCache.clear();
		logger.info("RCcNC, Negative cache cleared.");
	}

	/**
	 * Entries are stored even when the answer section is empty; an existing key is replaced, but a
	 * full map rejects the call even for a key already present.
	 */
	public void addNegativeCache(String domain, Message responseMsg) {
		if (!config.negativeCacheEnabled) return;
		if (negativeCache.size() >= maxNegativeSize) {
			logger.info("RCaNC, Maximum negative cache size already reached!");
			return;
		}

		Record[] answerArr = responseMsg.getSectionArray(Section.ANSWER);
		Record[] additionalArr = responseMsg.getSectionArray(Section.ADDITIONAL);
		Record[] authorityArr = responseMsg.getSectionArray(Section.AUTHORITY);
		int queryType = responseMsg.getQuestion().getType();
		boolean authDataFlag = responseMsg.getHeader().getFlag(Flags.AD);

		CacheEntry entry = new CacheEntry(domain, queryType, answerArr, additionalArr, authorityArr, authDataFlag);
		entry.negativeRcode = responseMsg.getRcode();
		
		negativeCache.put(entry.cacheKey, entry);
		logger.debug("RCaNC, A negative cache added, {}.", entry.toString());
	}

	/**
	 * When disabled this returns null so buildResponse falls through to the positive cache; a hit
	 * is counted but, unlike findCache, no TTL aging happens.
	 */
	public CacheEntry getNegativeCache(String domain, int queryType) {
		if (!config.negativeCacheEnabled) return null;

		String cacheKey = CacheEntry.makeKey(domain, queryType);
		CacheEntry entry = negativeCache.get(cacheKey);
		if (entry != null) {
			logger.debug("RCfNC, We found a negative cache, {}.", entry.toString());
			stats.countCacheHit();
		}

		return entry;
	}

	/**
	 * ArrayBlockingQueue.add throws IllegalStateException when the queue is full; the catch logs
	 * it and the entry is not persisted.
	 */
	public void queuePersist(CacheEntry entry) {
		try {
			pendingQueue.add(entry);
		} catch (Exception e) {
			logger.error("RespCache.addPstCache, {}", e.toString());
		}
	}

	/**
	 * Blocks until an entry is available; an interrupted wait is logged and yields null, which the
	 * run loop skips.
	 */
	public CacheEntry takePending() {
		try {
			return pendingQueue.take();
		} catch (Exception e) {
			logger.error("RespCache.getPstCache, {}", e.toString());
			System.out.println("RespCache.getPstCache, " + e.toString());
		}

		return null;
	}

	public void setRefreshQueue(RequestQueue refreshQueue) {
		this.refreshQueue = refreshQueue;
	}

	/**
	 * Types outside this list are never answered from cache: buildResponse returns null for them.
	 */
	public static boolean isCacheableType(int queryType) {
		boolean cacheable = false;

		switch (queryType) {
			case Type.A:
			case Type.NS:
			case Type.SOA:
			case Type.PTR:
			case Type.MX:
			case Type.AAAA:
			case Type.SRV:
			case Type.SSHFP:
			case Type.SPF:
			case Type.ANY:
				cacheable = true;
				break;
		}

		return cacheable;
	}

	/**
	 * Opens a 60-second window only when the previous one has ended, so calls inside an open
	 * window do not extend it. For example, a call at 1000 sets queueFullTime to 1000, and a call
	 * at 1030 changes nothing. TTL aging, hit counting and clearNegativeCache are then skipped
	 * until now passes 1060.
	 */
	public void refreshTtlWindow() {
		if (queueFullTime < Clock.now() - updateIntervalSeconds) {
			logger.info("RCsQF, We don't update response TTL for 1 minute!");
			queueFullTime = Clock.now();
		}
	}

	/**
	 * The boundary is inclusive: with queueFullTime 1000 the window still holds when now is
	 * exactly 1060.
	 */
	private boolean isInQueueFullWindow() {
		return (queueFullTime >= Clock.now() - updateIntervalSeconds);
	}

	private void storeCacheEntry(
		String domain,
		int queryType, 
		Record[] answerArr, 
		Record[] additionalArr, 
		Record[] authorityArr, 
		boolean authDataFlag
	) {
		// With ignoreSections set only answers are kept, so replies built from this entry have
		// empty additional and authority sections.
		if (config.ignoreSections) {
			additionalArr = null;
			authorityArr = null;
		}

		String cacheKey = CacheEntry.makeKey(domain, queryType);

		// An existing entry is updated in place, which keeps its hit count, clears its expired
		// flag and resets modified so aging restarts from the new records.
		CacheEntry oldEntry = positiveCache.get(cacheKey);
		if (oldEntry != null) { // existed, we want to refresh the cache!
			oldEntry.update(answerArr, additionalArr, authorityArr, authDataFlag);
			
			logger.debug("RCa, Cache refreshed, {}.", oldEntry);
			return;
		}

		// A full map is cleared completely rather than evicting one entry, so right after this the
		// map holds only the new entry until the CNAME targets are asked for again.
		if (positiveCache.size() >= maxCacheSize) {
			logger.info("RCa, Response cache size reached to its maximum size. we clear out the cache!");
			positiveCache.clear();			
			prefillCnameCache();
		}

		CacheEntry newEntry = new CacheEntry(domain, queryType, answerArr, additionalArr, authorityArr, authDataFlag);
		positiveCache.put(newEntry.cacheKey, newEntry);

		logger.debug("RCa, Cache added, {}.", newEntry.toString());
	}

	/**
	 * Only responses with at least one answer record are cached, and an A query also needs
	 * MessageUtil.hasARecord to accept the response; others are dropped with a log line.
	 */
	public void cacheMessage(String domain, Message responseMsg) {
		Record[] answerArr = responseMsg.getSectionArray(Section.ANSWER);
		Record[] additionalArr = responseMsg.getSectionArray(Section.ADDITIONAL);
		Record[] authorityArr = responseMsg.getSectionArray(Section.AUTHORITY);

		int queryType = responseMsg.getQuestion().getType();
		boolean authDataFlag = responseMsg.getHeader().getFlag(Flags.AD);

		if (answerArr == null || answerArr.length == 0) {
			if (queryType == Type.A)
				logger.info("RCa, cache not added, {} , No answer record, queryType = {}.", domain, queryType);
			else
				logger.debug("RCa, cache not added, {} , No answer record, queryType = {}.", domain, queryType);
			
			return;
		}

		if (queryType == Type.A && !MessageUtil.hasARecord(responseMsg)) {
			logger.info("RCa, cache not added, {} , It has no ARecord, queryType = {}.", domain, queryType);
			return;
		}

		storeCacheEntry(domain, queryType, answerArr, additionalArr, authorityArr, authDataFlag);
	}

	/**
	 * Passes byPassStats, so the check counts no hit and ages no TTL, yet a memory miss can still
	 * load the row from the persistent table into the positive map.
	 */
	public boolean hasCache(String domain, int queryType) {
		return (findCache(domain, queryType, true) != null);
	}

	/**
	 * Returns null when no row matches or on any error; stored timestamps, hit count and rcode
	 * overwrite the values the constructor set, and record arrays are parsed from the text columns
	 * with MessageUtil.stringToRecords.
	 */
	private CacheEntry loadPersistent(String domain, int queryType) {
		CacheEntry entry = null;

		try (DbSession session = this.database.getPstcacheSession()) {
			DbResultSet rs = session.queryOne("select * from persistent_cache where domain = ? and query_type = ?",
					new Object[]{domain, queryType});
			if (rs == null) return null;

			String pDomain = rs.getString("domain");
			int pQueryType = rs.getInt("query_type");
			boolean authDataFlag = rs.getBoolean("auth_data_flag");
			int created = rs.getInt("ctime");
			int modified = rs.getInt("mtime");
			int lastRead = rs.getInt("rtime");

			String answerArrString = rs.getString("answer_arr");
			String additionalArrString = rs.getString("additional_arr");
			String authorityArrString = rs.getString("authority_arr");

			Record[] answerArr = MessageUtil.stringToRecords(answerArrString);
			Record[] additionalArr = MessageUtil.stringToRecords(additionalArrString);
			Record[] authorityArr = MessageUtil.stringToRecords(authorityArrString);

			int hitCount = rs.getInt("hit_cnt");
			int negativeRcode = rs.getInt("negative_rcode");

			entry = new CacheEntry(pDomain, pQueryType, answerArr, additionalArr, authorityArr, authDataFlag);
			entry.created = created;
			entry.modified = modified;
			entry.lastRead = lastRead;

			entry.hitCount = hitCount;
			entry.negativeRcode = negativeRcode;
		} catch (Exception e) {
			logger.error("ResponseCache.findPersistentCache, Error while trying to find a persistent cache, {}.",
					e.toString());
		}

		return entry;
	}

	/**
	 * Looks in memory first, then in the persistent table if enabled, and keeps a loaded entry in
	 * memory. With byPassStats the entry comes back untouched; otherwise the hit is counted, and
	 * outside the queue-full window TTLs are aged, the hit count raised and expiry handled.
	 */
	private CacheEntry findCache(String domain, int queryType, boolean byPassStats) {
		CacheEntry entry = null;

		String cacheKey = CacheEntry.makeKey(domain, queryType);
		entry = positiveCache.get(cacheKey);
		
		if (entry == null && config.persistentEnabled) {
			entry = loadPersistent(domain, queryType);
			if (entry != null) {
				// reset hit count for more than 24h
				if (Clock.now() - entry.modified > 60 * 60 * 24) entry.hitCount = 0;
				
				logger.debug("RCf, Found a persistent cache, {}.", entry.toString());
				positiveCache.put(cacheKey, entry);
			}
		}

		if (entry == null) return null;
		if (byPassStats) return entry;
		stats.countCacheHit();

		// within a minute of the last queue-full signal, we don't update TTL
		if (isInQueueFullWindow()) {
			logger.debug("RCf, Queue full time = {}, We don't update TTL, {}.", queueFullTime, entry.toString());
			return entry;
		}

		entry.adjustTtl(0);	// age TTLs by the elapsed time
		
		int thresholdPersistent = 2;
		// Persistence is queued only when the count becomes exactly 2, so hits 3 and onward do not
		// queue it again; an entry loaded with a stored count of 2 or more is re-queued only after
		// its count is reset.
		if (++entry.hitCount == thresholdPersistent && config.persistentEnabled) {
			logger.debug("RCf, Add it into persistent cache, {}.", entry.toString());
			queuePersist(entry);
		}
		
		// Stale records are still returned so the client gets an answer while the fresh lookup
		// runs.
		if (entry.expired) {
			logger.debug("RCf, It's expired. We use the old one, {}.", entry.toString());

			try {
				refreshQueue.add(new Request(domain, queryType));
				logger.debug("RCf, And we added it into request queue for refreshing, {}.", entry.toString());
			} catch (Exception e) {
				logger.error("RCf, An error for creating a request, {}, {}.", entry.toString(), e.toString());
			}

			// keep the old records alive for a minute while refreshing
			entry.adjustTtl(updateIntervalSeconds);

			// now we clear the flag
			entry.expired = false;
		}

		logger.debug("RCf, Found a cache, {}.", entry.toString());
		return entry;
	}

	/**
	 * Returns null for uncacheable types, a cache miss or any exception while building. A negative
	 * entry takes priority over a positive one. The reply is a clone of the request with all three
	 * sections replaced from the entry, so the question and header come from the request.
	 */
	public Message buildResponse(Request request) {
		Message builtResponse = null;

		if (!isCacheableType(request.type)) return builtResponse;

		CacheEntry cacheEntry = getNegativeCache(request.unicodeDomain, request.type);
		if (cacheEntry == null) {
			cacheEntry = findCache(request.unicodeDomain, request.type, false);
			if (cacheEntry == null) return builtResponse;
		}

		Message responseMsg = (Message) request.message.clone();

		try {
			// Replace answer
			responseMsg.removeAllRecords(Section.ANSWER);
			Record[] answerArr = cacheEntry.answers;
			if (answerArr != null)
				for (Record answer : answerArr)
					responseMsg.addRecord(answer, Section.ANSWER);

			// Replace Additional
			responseMsg.removeAllRecords(Section.ADDITIONAL);
			Record[] additionalArr = cacheEntry.additional;
			if (additionalArr != null) {
				for (Record r : additionalArr) {
					int type = r.getType();
					// OPT records, and any record whose text contains "payload", are not
					// copied from the cache.
					if (type == Type.OPT) continue;
					if (r.toString().contains("payload")) continue;
					
					responseMsg.addRecord(r, Section.ADDITIONAL);
				}
			}

			// Replace Authority
			responseMsg.removeAllRecords(Section.AUTHORITY);
			Record[] authorityArr = cacheEntry.authority;
			if (authorityArr != null)
				for (Record r : authorityArr)
					responseMsg.addRecord(r, Section.AUTHORITY);

			// Set header: QR, and clear AD when not authenticated
			responseMsg.getHeader().setFlag(Flags.QR);
			// AD is only ever cleared here, never set, so an authenticated entry keeps whatever AD
			// value the request carried.
			if (!cacheEntry.authData) responseMsg.getHeader().unsetFlag(Flags.AD);
			
			// Positive entries, with rcode 0, leave the cloned request's rcode as it was.
			if (cacheEntry.negativeRcode > 0)
				responseMsg.getHeader().setRcode(cacheEntry.negativeRcode);

			builtResponse = responseMsg;
		} catch (Exception e) {
			builtResponse = null;
		}

		return builtResponse;
	}

	/**
	 * Answers a name that maps to cname: the answer section gets a made-up CNAME from the question
	 * name to cname, followed by the cached A or AAAA records stored under cname.
	 */
	public Message buildCnameResponse(Request request, String cname) { // for A, AAAA
		Message builtResponse = null;

		if (request.type != Type.A && request.type != Type.AAAA) return null;

		CacheEntry cacheEntry = findCache(cname, request.type, false);
		if (cacheEntry == null) return null;

		Message responseMsg = (Message) request.message.clone();

		try {
			// Replace answer
			responseMsg.removeAllRecords(Section.ANSWER);

			// add CNAME record first
			Record question = request.message.getQuestion();
			// The CNAME takes TTL 60 and the question's class; cname is made absolute by appending
			// a dot, so it is expected without a trailing one.
			Record cnameRecord = new CNAMERecord(question.getName(), question.getDClass(), 60L, new Name(cname + "."));
			responseMsg.addRecord(cnameRecord, Section.ANSWER);

			// add other records to the answer section
			Record[] answerArr = cacheEntry.answers;
			for (Record answer : answerArr)
				responseMsg.addRecord(answer, Section.ANSWER);

			// Set header: NOERROR and QR
			responseMsg.getHeader().setRcode(Rcode.NOERROR);
			responseMsg.getHeader().setFlag(Flags.QR);

			builtResponse = responseMsg;
		} catch (Exception e) {
			builtResponse = null;
		}

		return builtResponse;
	}

	/**
	 * Asks for A records of every redirect target plus the four AppConstants domains, and AAAA
	 * records for those four only; any name not yet cached is queued on refreshQueue so its lookup
	 * fills the cache. findCache runs with stats on, so names already present count as hits and
	 * have their TTLs aged.
	 */
	public void prefillCnameCache() {
		// filling IPV4
		String[] targetArr = RedirectionDictionary.getInstance().getAllRedirectTargets();

		List<String> resolvedAList = new ArrayList<String>();
		resolvedAList.addAll(Arrays.asList(targetArr));

		// Each constant is added only when the dictionary did not already list it; repeats within
		// the dictionary's own targets are kept.
		if (!resolvedAList.contains(AppConstants.googleSafeSearchDomain)) resolvedAList.add(AppConstants.googleSafeSearchDomain);
		if (!resolvedAList.contains(AppConstants.youtubeModerateDomain)) resolvedAList.add(AppConstants.youtubeModerateDomain);
		if (!resolvedAList.contains(AppConstants.youtubeRestrictDomain))
			resolvedAList.add(AppConstants.youtubeRestrictDomain);
		if (!resolvedAList.contains(AppConstants.bingStrictDomain)) resolvedAList.add(AppConstants.bingStrictDomain);

		for (String target : resolvedAList) {
			CacheEntry cacheEntry = findCache(target, Type.A, false);
			if (cacheEntry != null) continue;

			try {
				refreshQueue.add(new Request(target, Type.A));
				logger.debug("RCf, And we added it into request queue for adding CNAME cache, {}.", target);
			} catch (Exception e) {
				logger.error("RCf, An error for creating a request, {}, {}.", target, e.toString());
			}
		}

		// filling IPV6
		resolvedAList = new ArrayList<String>();

		resolvedAList.add(AppConstants.googleSafeSearchDomain);
		resolvedAList.add(AppConstants.youtubeModerateDomain);
		resolvedAList.add(AppConstants.youtubeRestrictDomain);
		resolvedAList.add(AppConstants.bingStrictDomain);

		for (String target : resolvedAList) {
			CacheEntry cacheEntry = findCache(target, Type.AAAA, false);
			if (cacheEntry != null) continue;

			try {
				refreshQueue.add(new Request(target, Type.AAAA));
				logger.debug("RCf, And we added it into request queue for adding IPv6 CNAME cache, {}.", target);
			} catch (Exception e) {
				logger.error("RCf, An error for creating a request for IPv6 CNAME, {}, {}.", target, e.toString());
			}
		}
	}

	/**
	 * On a failed query both persistentCount and the stats keep their previous values.
	 */
	private void updatePersistentCount() {
		try (DbSession session = database.getPstcacheSession()) {
			persistentCount = session.queryInt("select count(*) from persistent_cache");
			stats.updateCount(persistentCount);
		} catch (Exception e) {
			// the previous count is kept
		}
	}

	@Override
	public void run() {
		StringUtil.sleep(2000);	// wait before prefilling for cname

		prefillCnameCache();
		updatePersistentCount();
		
		while (true) {
			// While the table is full the loop stops taking from the pending queue and rechecks
			// the count after each sleep; meanwhile queuePersist fills the 1000-slot queue and
			// later entries are dropped.
			if (persistentCount >= maxPersistentSize) { StringUtil.sleep(60 * 1000); updatePersistentCount(); continue; }

			CacheEntry entry = takePending();
			if (entry == null) continue;

			logger.debug("RCr, Writing persistent cache, {}.", entry);
			// Entries whose key is longer than 300 characters are logged and skipped rather than
			// written.
			if (entry.cacheKey.length() > 300) {
				logger.error("RCr, kw too long, {}.", entry.toString());
				continue;
			}

			try (DbSession session = database.getPstcacheSession()) {
				// The merge on key(domain, query_type) inserts a new row or overwrites the
				// existing one for that pair, so a re-queued entry replaces its earlier row.
				String sql = "merge into persistent_cache(domain, query_type, auth_data_flag, ctime, mtime, rtime, answer_arr, additional_arr, authority_arr, hit_cnt, negative_rcode)"
						+ " key(domain, query_type) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

				session.execute(
					sql, 
					new Object[]{
					entry.domain, 
					entry.queryType, 
					entry.authData, 
					entry.created, 
					entry.modified,
					entry.lastRead,
					MessageUtil.recordsToString(entry.answers), 
					MessageUtil.recordsToString(entry.additional),
					MessageUtil.recordsToString(entry.authority),
					entry.hitCount,
					entry.negativeRcode
					}
				);
			} catch (Exception e2) {
				// A failed write is logged and the entry is not retried.
				logger.error("RCr, Couldn't add a persistent cache! - {}.", entry.toString());
			}
		}
	}

}
