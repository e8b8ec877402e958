/*
 * Runs on its own thread, taking DNS requests from a shared queue and deciding for each one
 * whether to drop it, answer it directly, or resolve it with normal, redirected or blocked
 * results. The run loop applies fixed checks in order: queue load, special signal and login
 * domains, local and AD resolvers, domain policy, then user lookup and policy selection.
 * filterQuery then sets the block reason, and talkToClient sends the answer or hands off to
 * resolveQuery. Every collaborator is a process-wide singleton fetched in the constructor, so all
 * handler threads share the same dictionaries, caches, counters and session state. A request that
 * reaches the end of the loop is reported and counted unless it was marked bypassLog.
 */
package app.thread;

import java.util.BitSet;

import app.core.AppConstants;
import app.core.ClusterInfo;
import app.core.LicenseManager;
import app.core.RequestStats;
import app.core.ServerConfig;
import nxd.util.Clock;
import nxd.util.NetUtils;
import nxd.util.StringUtil;
import app.log.LogFacade;
import app.net.ActivityTracker;
import nxd.model.DomainPolicy;
import nxd.model.GlobalList;
import app.model.User;
import app.dic.AccessList;
import app.dic.AttackDetector;
import app.dic.BandwidthMonitor;
import app.dic.CategoryIndex;
import app.dic.DicCache;
import app.dic.DicLoader;
import app.dic.DomainRules;
import app.dic.NameValidator;
import app.dic.PolicyDictionary;
import app.dic.QuotaDictionary;
import app.dic.RedirectionDictionary;
import app.dic.UserDirectory;
import app.resolve.AddressSource;
import app.resolve.AdDomainResolver;
import app.resolve.CacheConfig;
import app.resolve.CacheStats;
import app.resolve.ForwardThread;
import app.resolve.LocalResolverMap;
import app.resolve.MessageUtil;
import app.resolve.ResponseCache;
import app.resolve.ZoneLookup;
import app.resolve.ZoneTransfer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * One instance is one worker thread. Several handlers can read the same RequestQueue, and each is
 * told apart only by handlerIndex in its thread name and debug logs.
 */
public class RequestHandler extends Thread {
	private Logger log = null;
	private Resolver upstreamResolver = null;
	private RequestQueue queue = null;
	private UserDirectory userDirectory = null;
	/**
	 * Written by retire() from another thread and read by run(). It is volatile so the loop sees
	 * the change without extra locking.
	 */
	private volatile boolean retiring = false;
	private int handlerIndex = 0;
	private ServerConfig settings = null;
	private CacheStats cacheStats = null;
	private PolicyDictionary policyStore = null;
	private DomainRules domainRules = null;
	private CategoryIndex categoryNames = null;
	private QuotaDictionary quotaManager = null;
	private ClusterInfo masterNode = null;
	private BandwidthMonitor bandwidthMonitor = null;
	private AccessList accessList = null;
	private CacheConfig modeFlags = null;
	private GlobalList globalList = null;
	private ZoneTransfer zoneTransfer = null;
	private LocalResolverMap localResolvers = null;
	private AdDomainResolver adResolver = null;
	private NameValidator nameValidator = null;
	private AddressSource selfDomainCheck = null;
	private ResponseCache messageCache = null;
	private AttackDetector attackDetector = null;
	private LogFacade reportSink = null;
	private ZoneLookup zoneLookup = null;
	private RedirectionDictionary redirectTable = null;
	private LicenseManager licenseChecker = null;
	private DicCache categoryLookup = null;
	private DicLoader sessionStore = null;
	private LastErrorCache blockLogger = null;
	private RequestStats requestStats = null;

	/**
	 * Only the index, the upstream resolver and the queue are per-handler. Everything else comes
	 * from getInstance, so changes made through one handler's references are visible to all
	 * handlers.
	 */
	public RequestHandler(int handlerIndex, Resolver upstreamResolver, RequestQueue queue) {
		this.setName("RequestHandler - " + handlerIndex);
		this.handlerIndex = handlerIndex;
		this.upstreamResolver = upstreamResolver;
		this.queue = queue;
		this.log = LoggerFactory.getLogger(this.getClass());
		this.settings = ServerConfig.getInstance();
		this.cacheStats = CacheStats.getInstance();
		this.policyStore = PolicyDictionary.getInstance();
		this.domainRules = DomainRules.getInstance();
		this.reportSink = LogFacade.getInstance();
		this.categoryLookup = DicCache.getInstance();
		this.sessionStore = DicLoader.getInstance();
		this.categoryNames = CategoryIndex.getInstance();
		this.blockLogger = LastErrorCache.getInstance();
		this.quotaManager = QuotaDictionary.getInstance();
		this.redirectTable = RedirectionDictionary.getInstance();
		this.requestStats = RequestStats.getInstance();
		this.masterNode = ClusterInfo.getInstance();
		this.nameValidator = NameValidator.getInstance();
		this.zoneTransfer = ZoneTransfer.getInstance();
		this.bandwidthMonitor = BandwidthMonitor.getInstance();
		this.adResolver = AdDomainResolver.getInstance();
		this.accessList = AccessList.getInstance();
		this.localResolvers = LocalResolverMap.getInstance();
		this.messageCache = ResponseCache.getInstance();
		this.licenseChecker = LicenseManager.getInstance();
		this.zoneLookup = ZoneLookup.getInstance();
		this.userDirectory = UserDirectory.getInstance();
		this.modeFlags = CacheConfig.getInstance();
		this.globalList = GlobalList.getInstance();
		this.selfDomainCheck = AddressSource.getInstance();
		this.attackDetector = AttackDetector.getInstance();
	}

	/**
	 * Returns true only when all of these hold: the domain is not a zone domain, the license check
	 * fails, and either the per-user or the per-IP limit is hit. A licensed install never
	 * overflows.
	 */
	private boolean isUserOverflow(Request rqRecord) {
		if (rqRecord.zoneDomainFlag) {
			return false;
		} else {
			if (!licenseChecker.isLicensed()) {
				String uname = rqRecord.user.name;

				// The real user name, when there is one, takes priority over user.name for the
				// per-user limit.
				if (rqRecord.hasRealUname()) {
					uname = rqRecord.getRealUname();
				}

				// The user limit applies only when login is enabled and the user is not exempt.
				// The IP limit below is checked in every unlicensed case.
				if (settings.enableLogin && !rqRecord.user.exempt) {
					if (licenseChecker.isUserLimited(uname)) {
						return true;
					}
				}

				if (licenseChecker.isIpLimited(rqRecord.cltIp)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns true to let the query through and false to block it. On a block it fills in reason
	 * and reasonDetail. Rules run in a fixed order and the first decisive one wins. Some rules,
	 * such as bypassLog, only set a flag and let evaluation continue. The caller turns false into
	 * blockFlag, but the block answer is sent only when logOnly is false.
	 */
	private boolean filterQuery(Request rqRecord, DomainPolicy domainPolicy) {
		// License checks are skipped completely when blacklistType is 8.
		if (settings.blacklistType != 8) {
			if (licenseChecker.isBlocked() || licenseChecker.isOverLimit()) {
				log.error("RHiAD, License blocked by {}!", licenseChecker.getBlockStatus());
				log.info(licenseChecker.getStatusLine());
				rqRecord.reason = 123;
				rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
				// logOnly true means talkToClient still resolves the query normally. A license
				// block is recorded as blocked, but the client gets a real answer.
				rqRecord.logOnly = true;
				return false;
			}

			if (licenseChecker.isRequestLimitReached()) {
				log.error("RHiAD, Too many requests for the license!");
				log.info(licenseChecker.getStatusLine());
				rqRecord.reason = 22;
				rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
				rqRecord.logOnly = true;
				return false;
			}

			if (isUserOverflow(rqRecord)) {
				log.error("RHiAD, User overflow, uname = {}, IP = {}.", rqRecord.user.name, rqRecord.cltIp);
				log.info("RHiAD, {}.", licenseChecker.getStatusLine());
				rqRecord.reason = 17;
				rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
				// Overflow is counted on the license manager only on this path, once per
				// overflowing request.
				licenseChecker.recordOverflow();
				rqRecord.logOnly = true;
				return false;
			}
		}

		// Unlike admin block and bypass filter, this global rule does not end evaluation, so later
		// rules still decide the outcome.
		if (domainPolicy.isGlobal() && domainPolicy.bypassLog) {
			log.debug("RHiAD, Global byass log, {}.", rqRecord.unicodeDomain);
			rqRecord.bypassLog = true;
		}

		// Forces logOnly false, so the client receives the block answer even when the policy
		// itself is log-only.
		if (domainPolicy.isGlobal() && domainPolicy.adminBlock) {
			log.info("RHiAD, Global admin block, {}.", rqRecord.unicodeDomain);
			rqRecord.reason = 1;
			rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
			rqRecord.logOnly = false;
			return false;
		}

		// The global rules come before the filteringEnabled check, so they apply even to users
		// whose policy has filtering turned off.
		if (domainPolicy.isGlobal() && domainPolicy.bypassFilter) {
			log.debug("RHiAD, Global bypass filter, {}.", rqRecord.unicodeDomain);
			rqRecord.bypassFilter = true;
			return true;
		}

		if (!rqRecord.policy.filteringEnabled) {
			log.info("RHiAD, Filtering not enabled, {}.", rqRecord.unicodeDomain);
			return true;
		}

		// The policy-scoped rules fire only when the domain policy lists the current user's policy
		// id. They behave like the global rules above.
		if (domainPolicy.bypassLog && domainPolicy.hasPolicy(rqRecord.policy.id)) {
			log.debug("RHiAD, Policy bypass log, {}.", rqRecord.unicodeDomain);
			rqRecord.bypassLog = true;
		}

		// Unlike the global admin block, this keeps the logOnly value set from the policy. Under a
		// log-only policy the query is still resolved.
		if (domainPolicy.adminBlock && domainPolicy.hasPolicy(rqRecord.policy.id)) {
			log.info("RHiAD, Policy admin block, {}.", rqRecord.unicodeDomain);
			rqRecord.reason = 15;
			rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
			return false;
		}

		if (domainPolicy.bypassFilter && domainPolicy.hasPolicy(rqRecord.policy.id)) {
			log.debug("RHiAD, Policy bypass filter, {}.", rqRecord.unicodeDomain);
			rqRecord.bypassFilter = true;
			return true;
		}

		/** Block all and block by time **/
		if (rqRecord.policy.blockAll) {
			log.info("RHiAD, Block all, {}.", rqRecord.unicodeDomain);
			rqRecord.reason = 2;
			rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
			return false;
		}

		if (rqRecord.policy.blockTime) {
			log.info("RHiAD, Block time, {}.", rqRecord.unicodeDomain);
			rqRecord.reason = 23;
			rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
			return false;
		}

		/** Bandwidth limit **/
		if (settings.useNetflow && rqRecord.policy.bandwidthLimit > 0) {
			if (bandwidthMonitor.isExceeded(rqRecord.user.name)) {
				log.info("RHiAD, Bandwidth limit exceeded, {}.", rqRecord.unicodeDomain);
				rqRecord.reason = 16;
				rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
				return false;
			}
		}

		/** Block unclassified domains **/
		if (rqRecord.policy.unclassifiedBlock) {
			// PTR is exempt because run() never looks up categories for PTR queries. Without this
			// exemption every reverse lookup could look unclassified.
			if (rqRecord.type != Type.PTR) {
				if (rqRecord.domainCategory.isEmpty()) {
					log.info("RHiAD, Unclassified domain, {}.", rqRecord.unicodeDomain);
					rqRecord.reason = 4;
					rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
					return false;
				}
			}
		}

		/** Block ad domains if set **/
		if (rqRecord.policy.adRemove) {
			// settings.adwareCatid is a bit index into the domain's category bitmap.
			if (rqRecord.domainCategory.get(settings.adwareCatid)) {
				log.info("RHiAD, Ad-remove domain, {}.", rqRecord.unicodeDomain);
				rqRecord.reason = 19;
				rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
				return false;
			}
		}

		/** Skip record type checks for zone domains **/
		if (!rqRecord.zoneDomainFlag) {
			/** Domain Length, ignore PTR and SRV **/
			if (!nameValidator.isValid(rqRecord.unicodeDomain) && (rqRecord.type != Type.SRV)
					&& (rqRecord.type != Type.PTR) && (rqRecord.policy.maxDomainLength > 0)) {
				// Length is compared only when the validator rejects the name, the type is not SRV
				// or PTR, and the limit is positive. Example: with a limit of 60, a rejected
				// 75-character name is blocked with reason 10. A name the validator accepts is
				// never length-checked.
				if (rqRecord.unicodeDomain.length() > rqRecord.policy.maxDomainLength) {
					log.info("RHiAD, Domain too long, {}.", rqRecord.unicodeDomain);
					rqRecord.reason = 10;
					rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
					// The record-type rules in this block all add to the malware counter as well
					// as blocking.
					requestStats.countMalware();
					return false;
				}
			}

			/** A-Record Only, allow A, AAAA and PTR **/
			if (rqRecord.policy.aRecordOnly) {
				// Any type other than A, AAAA or PTR is blocked, for example MX, TXT or SRV.
				if (rqRecord.type != Type.A && rqRecord.type != Type.AAAA && rqRecord.type != Type.PTR) {
					log.info("RHiAD, A-Record only, {}, {}.", rqRecord.unicodeDomain, rqRecord.type);
					rqRecord.reason = 14;
					rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
					requestStats.countMalware();
					return false;
				}
			}

			/** Covert Channel Prevention, block TXT and NULL **/
			if (rqRecord.policy.covertChannel) {
				if (rqRecord.type == Type.TXT || rqRecord.type == Type.NULL) {
					log.info("RHiAD, Covert channel, {}.", rqRecord.unicodeDomain);
					rqRecord.reason = 12;
					rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
					requestStats.countMalware();
					return false;
				}
			}

			/** Mailer Worm Prevention, block MX and SPF **/
			if (rqRecord.policy.mailerWorm) {
				if (rqRecord.type == Type.MX || rqRecord.type == Type.SPF) {
					log.info("RHiAD, Mailer worm, {}.", rqRecord.unicodeDomain);
					rqRecord.reason = 13;
					rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
					requestStats.countMalware();
					return false;
				}
			}
		}

		// Cloned because BitSet.and mutates in place and domainCategory must stay whole for the
		// later quota check. The hash of the unfiltered set is kept for the mostPermissive
		// comparison.
		BitSet bitmap = (BitSet) rqRecord.domainCategory.clone();
		int hashCode = bitmap.hashCode();

		// In this mode a global ad-remove flag and the global category list are checked before the
		// per-policy categories.
		if (settings.blacklistType == 8) {
			if (globalList.globalAdRemove) {
				if (rqRecord.domainCategory.get(settings.adwareCatid)) {
					log.info("RHiAD, Ad-remove domain by Globlist, {}.", rqRecord.unicodeDomain);
					rqRecord.reason = 19;
					rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
					return false;
				}
			}

			// Any overlap with the global categories blocks at once, whatever mostPermissive says.
			bitmap.and(globalList.globalCategories);
			if (!bitmap.isEmpty()) {
				String catname = categoryNames.describe(bitmap);
				log.info("RHiAD, Blocked by category ({}), {}.", catname, rqRecord.unicodeDomain);
				rqRecord.reason = 3;
				rqRecord.blockCategory = (BitSet) bitmap.clone();
				rqRecord.reasonDetail = String.format("Blocked categories (%s)", catname);
				return false;
			} else {
				// If nothing matched globally, the policy check restarts from the full category
				// set with bits 0 through 98 cleared. clear's upper bound is exclusive, so only
				// ids of 99 and above can match the policy. hashCode still holds the hash of the
				// uncleared set.
				bitmap = (BitSet) rqRecord.domainCategory.clone();
				bitmap.clear(0, 99); // Clear category ids 0 to 98
			}
		}

		// After this step the bitmap holds only the domain categories that the policy blocks.
		bitmap.and(rqRecord.policy.blockedCategories);
		int filteredHash = bitmap.hashCode();

		if (!bitmap.isEmpty()) {
			// Without mostPermissive, any overlap blocks. With it, the block needs the overlap's
			// hash to equal the full set's hash. Example: domain categories {5,20} and blocked {5}
			// give an overlap {5} whose hash differs from {5,20}, so the query passes.
			if (!settings.mostPermissive || settings.mostPermissive && hashCode == filteredHash) {
				String catname = categoryNames.describe(bitmap);
				log.info("RHiAD, Blocked by category ({}), {}.", catname, rqRecord.unicodeDomain);
				rqRecord.reason = 3;
				rqRecord.blockCategory = (BitSet) bitmap.clone();
				rqRecord.reasonDetail = String.format("Blocked categories (%s)", catname);
				return false;
			}
		}

		/** Exempt users skip the quota check **/
		if (rqRecord.user.exempt) {
			return true;
		}

		// Recomputed from the untouched domainCategory, so quota matching ignores the category
		// blocking steps above.
		bitmap = (BitSet) rqRecord.domainCategory.clone();
		bitmap.and(rqRecord.policy.quotaCategories);

		/** No quota category matched and no internet quota set, nothing to check **/
		if (!rqRecord.policy.internetQuota && bitmap.isEmpty()) {
			return true;
		}

		// Within quota, the query is allowed but marked logOnly, with the matched quota categories
		// recorded. The user's count goes up by one. The bitmap may be empty when only the
		// internet-wide quota applies.
		if (quotaManager.isWithinQuota(rqRecord.user.name, rqRecord.policy.quotaLimit)) {
			rqRecord.logOnly = true;
			rqRecord.blockCategory = (BitSet) bitmap.clone();
			quotaManager.incrementCount(rqRecord.user.name);
			return true;
		} else {
			String catname = categoryNames.describe(bitmap);
			log.info("RHiAD, Quota block by category ({}), {}.", catname, rqRecord.unicodeDomain);
			rqRecord.reason = 8;
			rqRecord.blockCategory = (BitSet) bitmap.clone();

			// Internet-wide quota gets a fixed message. Otherwise the message names the matched
			// categories.
			if (rqRecord.policy.internetQuota) {
				rqRecord.reasonDetail = "No quota remained for Internet";
			} else {
				rqRecord.reasonDetail = String.format("No quota remained for categories (%s)", catname);
			}

			return false;
		}
	}

	private boolean isGoogleDomain(String unicodeDomain) {
		return unicodeDomain.matches("^(www|encrypted)\\.google\\.\\w{2,3}(\\.\\w{2})?$");
	}

	/**
	 * The contains test is a quick rejection before the exact-name comparisons.
	 */
	private boolean isYoutubeDomain(String domain) {
		if (!domain.contains("youtube")) {
			return false;
		}

		return domain.equals("www.youtube.com") || domain.equals("m.youtube.com") || domain.equals("youtubei.googleapis.com")
				|| domain.equals("youtube.googleapis.com") || domain.equals("www.youtube-nocookie.com");
	}

	private boolean isBingDomain(String domain) {
		return domain.equals("www.bing.com");
	}

	/**
	 * Produces the final answer for an allowed query. Candidate sources are tried in a fixed
	 * order: redirection (A only), relay signal, AD resolver, zone lookup, zone transfer,
	 * private-PTR NXDOMAIN, response cache, and finally the upstream resolver.
	 */
	private void resolveQuery(Request rqRecord) {
		if (rqRecord.type == Type.A) {
			boolean bypass = false;

			// Both tables are consulted for every A query, even though an IP redirect takes
			// priority if both match.
			String redirectedDomain = redirectTable.getDomainRedirect(rqRecord.unicodeDomain);
			String redirectedIp = redirectTable.getIpRedirect(rqRecord.unicodeDomain);

			if ((redirectedDomain != null) && redirectedDomain.equals("0.0.0.0") || (redirectedIp != null) && redirectedIp.equals("0.0.0.0")) {
				bypass = true;
				log.debug("RHsFM, Redirected domain wih bypass flag, {} -> {}.", rqRecord.unicodeDomain, redirectedDomain);
			}

			// An IP redirect wins over a domain redirect when both are present, because this
			// branch always returns.
			if (redirectedIp != null && !bypass) {
				log.debug("RHsFM, Redirected IP, {} -> {}.", rqRecord.unicodeDomain, redirectedIp);
				if (rqRecord.isCustomQuery) {
					/** Custom query gets the IP as raw bytes **/
					MessageUtil.sendBytes(rqRecord, redirectedIp.getBytes());
				} else {
					log.debug("RHsFM, Redirecting to {}.", redirectedIp);
					// Relay requests get a host record instead of the default A record.
					if (rqRecord.relayFlag) {
						log.debug("RHsFM, Signal relay redirection to {}.", redirectedIp);
						MessageUtil.answerWithHostRecord(rqRecord, redirectedIp);
						return;
					}
					MessageUtil.sendDefaultARecord(rqRecord, redirectedIp);
				}
				return;
			}

			if (redirectedDomain != null && !bypass) {
				/** Answer with a CNAME message for the redirected domain **/
				log.debug("RHsFM, Redirected domain, {} -> {}.", rqRecord.unicodeDomain, redirectedDomain);
				if (rqRecord.isCustomQuery) {
					/** Custom query gets the domain as raw bytes **/
					MessageUtil.sendBytes(rqRecord, redirectedDomain.getBytes());
					return;
				} else {
					// If no CNAME response can be built, the error is logged and the query falls
					// through to normal resolution below.
					Message redirectMessage = messageCache.buildCnameResponse(rqRecord, redirectedDomain);
					if (redirectMessage != null) {
						MessageUtil.sendMessage(rqRecord, redirectMessage);
						return;
					} else {
						log.error("RHsFM, Domain to domain redirection but couldn't find a CNAME cache!");
					}
				}
			}
		}

		// Relay queries never reach the AD, zone, cache or upstream sources. They always get
		// sinkholeIp.
		if (rqRecord.relayFlag) {
			log.debug("RHsFM, Signal relay, sending SUCC_KW.");
			MessageUtil.answerWithAddressString(rqRecord, AppConstants.sinkholeIp);
			return;
		}

		// sendAsync gets the request itself as its callback object. localQueryFlag marks that the
		// answer comes from an AD resolver.
		Resolver resolver = adResolver.getResolver(rqRecord.unicodeDomain);
		if (resolver != null) {
			rqRecord.localQueryFlag = true;
			log.debug("RHsFM, AD domain #2, {}.", rqRecord.unicodeDomain);
			resolver.sendAsync(rqRecord.message, rqRecord);
			return;
		}

		// Zone data is checked before transferred zones, so the local zone lookup wins when both
		// know the name.
		Message resultMessage = zoneLookup.lookup(rqRecord);
		if (resultMessage != null) {
			log.debug("RHsFM, Found from ZoneLookup, {}.", rqRecord.unicodeDomain);
			MessageUtil.sendMessage(rqRecord, resultMessage);
			return;
		}

		resultMessage = zoneTransfer.lookup(rqRecord);
		if (resultMessage != null) {
			log.debug("RHsFM, From zone-transfer, {}.", rqRecord.unicodeDomain);
			MessageUtil.sendMessage(rqRecord, resultMessage);
			return;
		}

		// Only in public-DNS mode. Reverse lookups for private ranges get NXDOMAIN instead of
		// being forwarded.
		if (rqRecord.type == Type.PTR) {
			if (modeFlags.isPublicDns()) {
				if (NetUtils.isPrivateReverse(rqRecord.unicodeDomain)) {
					log.debug("RHsFM, Answer with NX rcode, Private PTR query to public DNS, {}.", rqRecord.unicodeDomain);
					MessageUtil.sendNxdomain(rqRecord);
					return;
				}
			}
		}

		// The cached response is sent as-is. The debug dump only fires for domains matching the
		// configured dump pattern.
		Message cacheResp = messageCache.buildResponse(rqRecord);
		if (cacheResp != null) {
			if (settings.debugFlag && settings.matchesDumpDomain(rqRecord.unicodeDomain)) {
				log.info("RHsFM, Dump msg from a cached response to client.");
				log.info("RHsFM, {}.", cacheResp);
			}
			MessageUtil.sendMessage(rqRecord, cacheResp);
			return;
		}

		// Once the forward error count passes 30, this handler sleeps one second before
		// forwarding. That pauses its entire queue processing each time.
		if (requestStats.getFwdErrCnt() > 30) {
			System.out.println("RHsFM, Too many errors in request forwarding, need to wait for a while, " + requestStats.getFwdErrCnt());
			StringUtil.sleep(1000);
		}

		// Threaded mode starts a new ForwardThread for every forwarded request. Otherwise the
		// shared resolver's async send is used with the request as callback.
		if (modeFlags.threaded) {
			ForwardThread forwardThread = new ForwardThread(rqRecord, upstreamResolver);
			forwardThread.start();
		} else {
			upstreamResolver.sendAsync(rqRecord.message, rqRecord);
		}
	}

	/**
	 * Returns true when a user is attached to the request. An IP-like token, or the default LAN
	 * IP, replaces any existing user with the lookup by client IP. Any other token is looked up
	 * only if no user is set yet.
	 */
	private boolean checkRemoteUser(Request rqRecord) {
		log.debug("RHfRU, Checking remote user for {}.", rqRecord.unicodeDomain);

		/** When the token is an IP, find the user by client IP **/
		if (rqRecord.token.equals(AppConstants.defaultLanIp) || NetUtils.isIpAddress(rqRecord.token)) {
			rqRecord.user = sessionStore.findUserByIp(rqRecord.cltIp);
			if (rqRecord.user != null) {
				log.debug("RHfRU, Found a user based on client IP, - {} = {}.", rqRecord.cltIp, rqRecord.user.name);
			}
		} else {
			if (rqRecord.user == null) {
				rqRecord.user = sessionStore.findUserByToken(rqRecord.token);
			}
		}

		if (rqRecord.user == null) {
			log.info("RHfRU, Couldn't find the user with token = {}.", rqRecord.token);
			return false;
		}

		log.debug("RHfRU, Found a remote user, {}.", rqRecord.user.name);
		return true;
	}

	/**
	 * Takes effect only at loop checks, at the top of run's loop and after a fully processed
	 * request. A request already in progress is finished first.
	 */
	public void retire() {
		retiring = true;
	}

	/**
	 * The name is logged only when the session store returns one. On a slave node the logout is
	 * recorded with the activity tracker regardless.
	 */
	private void handleLogout(String ipAddress) {
		String uname = sessionStore.endSession(ipAddress);
		if (!StringUtil.isBlank(uname)) {
			log.info("RHdL, User logout, {}, {}.", ipAddress, uname);
		}

		if (settings.slaveFlag) {
			ActivityTracker tracker = ActivityTracker.getInstance();
			tracker.recordLogout(ipAddress);
		}
	}

	/**
	 * Creates or refreshes a login session from a logon signal domain. The user name is the domain
	 * with "." plus vxlogonDomain removed. replaceFirst treats that text as a regular expression,
	 * so its dot matches any character. Example: vxlogonDomain "corp" turns "bob.corp" into "bob".
	 */
	private void handleNetworkLogin(String cltIp, String domain) {
		if (StringUtil.isBlank(domain)) {
			return;
		}

		String uname = domain.replaceFirst("." + settings.vxlogonDomain, "");
		if (StringUtil.isBlank(uname)) {
			log.error("RHdND, Empty uname, {}.", cltIp);
			return;
		}

		// Only private client IPs may log in this way. Public sources are logged and ignored.
		if (!NetUtils.isPrivateIp(cltIp)) {
			log.error("RHdND, Not a private IP, {}, {}.", cltIp, uname);
			return;
		}

		// The session is created or refreshed before the user lookup, so it exists even when
		// findUser then returns null.
		boolean newSession = sessionStore.loginSession(cltIp, uname);

		User user = sessionStore.findUser(cltIp, uname);
		if (user == null) {
			log.error("RHdND, Couldn't find the user {}, {}.", cltIp, uname);
		} else {
			if (newSession) {
				log.info("RHdND, New login session by VxLogon for {}, {}.", cltIp, user.name);
			} else {
				log.debug("RHdND, Login session refreshed by VxLogon for {}, {}.", cltIp, user.name);
			}
		}

		// A slave node reports the login only when the user was found.
		if (user != null && settings.slaveFlag) {
			ActivityTracker tracker = ActivityTracker.getInstance();
			tracker.recordLogin(cltIp, uname);
		}
	}

	/**
	 * Sends the response for a query that has finished filtering. Actual blocks get the block
	 * address. Signal queries, safe-search rewrites, ZX/HX and custom IP hosts get fixed answers.
	 * Everything else, including log-only blocks, goes to resolveQuery.
	 */
	private void talkToClient(Request rqRecord) {
		// A blocked but log-only request skips this branch and is answered normally further down.
		if (rqRecord.blockFlag && !rqRecord.logOnly) {
			/** Blocked and not log-only **/
			MessageUtil.answerAddress(rqRecord);
			return;
		}

		if (rqRecord.isSignalQuery) {
			log.debug("RequestHandler.talkToClient, Signal query, sending SUCC_KW.");
			MessageUtil.answerWithAddressString(rqRecord, AppConstants.sinkholeIp);
			return;
		}

		// Safe-search rewrites apply only to address queries that were not given bypassFilter,
		// under a policy with safe search enabled.
		if ((rqRecord.type == Type.A || rqRecord.type == Type.AAAA) && !rqRecord.bypassFilter && rqRecord.policy.safeSearchEnabled()) {
			if (isGoogleDomain(rqRecord.unicodeDomain)) {
				log.debug("RequestHandler.talkToClient, Safe-search for Google, {}.", rqRecord.unicodeDomain);
				Message msg = messageCache.buildCnameResponse(rqRecord, AppConstants.googleSafeSearchDomain);
				// If the CNAME response cannot be built, the query continues to the later steps
				// and may be resolved without the rewrite.
				if (msg != null) {
					MessageUtil.sendMessage(rqRecord, msg);
					return;
				}
			} else if (isBingDomain(rqRecord.unicodeDomain)) {
				log.debug("RequestHandler.talkToClient, Safe-search for Bing, {}.", rqRecord.unicodeDomain);
				Message msg = messageCache.buildCnameResponse(rqRecord, AppConstants.bingStrictDomain);
				if (msg != null) {
					MessageUtil.sendMessage(rqRecord, msg);
					return;
				}
			} else if (!rqRecord.policy.youtubeExempt && isYoutubeDomain(rqRecord.unicodeDomain)) {
				log.debug("RequestHandler.talkToClient, Safe-search for Youtube, {}.", rqRecord.unicodeDomain);
				Message msg = null;
				// Only modes 1 and 2 rewrite. Any other value leaves msg null, and the YouTube
				// query resolves normally.
				if (rqRecord.policy.youtubeMode == 1) {
					msg = messageCache.buildCnameResponse(rqRecord, AppConstants.youtubeModerateDomain);
				} else if (rqRecord.policy.youtubeMode == 2) {
					msg = messageCache.buildCnameResponse(rqRecord, AppConstants.youtubeRestrictDomain);
				}

				if (msg != null) {
					MessageUtil.sendMessage(rqRecord, msg);
					return;
				}
			}
		}

		// These protocols get the queried name back as raw bytes, not a DNS answer.
		if (rqRecord.zxFlag || rqRecord.hxFlag) {
			log.debug("RequestHandler.talkToClient, Responding to ZX or HX protocol, {}.", rqRecord.unicodeDomain);
			MessageUtil.sendBytes(rqRecord, rqRecord.unicodeDomain.getBytes());
			return;
		}

		// A custom query whose name is already an IP address gets that address echoed back as
		// bytes.
		if (rqRecord.isCustomQuery && NetUtils.isIpAddress(rqRecord.unicodeDomain)) {
			log.debug("RequestHandler.talkToClient, Bypassing IP host for custom query, {}.", rqRecord.unicodeDomain);
			MessageUtil.sendBytes(rqRecord, rqRecord.unicodeDomain.getBytes());
			return;
		}

		resolveQuery(rqRecord);
	}

	/**
	 * Used only while the queue is over its drop size. It drops a query only when the name does
	 * not end in .local and both a local resolver and an AD resolver claim it. The exception is A
	 * queries of 32 characters or fewer, which are kept. Example: a 19-character A query is kept,
	 * while the same name as AAAA is dropped.
	 */
	private boolean shouldDropQuery(String unicodeDomain, int type) {
		if (!unicodeDomain.endsWith(".local")) {
			if (localResolvers.getResolver(unicodeDomain) != null) {
				if (adResolver.getResolver(unicodeDomain) != null) {
					if (type == Type.A && unicodeDomain.length() <= 32) {
						return false;
					}
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Every continue before the final section ends the request without reporting or stats. Only
	 * requests that reach talkToClient at the bottom are reported.
	 */
	@Override
	public void run() {
		while (!retiring) {
			// A null from the queue just restarts the loop, so the retiring flag gets checked
			// again.
			Request rqRecord = queue.takeRequest();
			if (rqRecord == null) {
				continue;
			}

			if (rqRecord.invalidRelayIp) {
				log.info("RHr, Invalid query! domain = {}, ip = {}.", rqRecord.unicodeDomain, rqRecord.cltIp);
				continue;
			}

			if (rqRecord.httpsQuery) {
				// HTTPS and relay requests are silently dropped when the license disables the
				// global list while blacklistType is 8.
				if (licenseChecker.isGlobListDisabled() && (settings.blacklistType == 8)) {
					log.info("RHr, HTTPS query not allowed for Globlist!");
					continue;
				}
			}

			if (rqRecord.relayFlag) {
				if (licenseChecker.isGlobListDisabled() && (settings.blacklistType == 8)) {
					log.info("RHr, Signal relay not allowed for Globlist!");
					continue;
				}
			}

			// Load shedding applies only while the queue is longer than rqDropSize.
			if (queue.size() > settings.rqDropSize) {
				if (shouldDropQuery(rqRecord.unicodeDomain, rqRecord.type)) {
					continue;
				}
			}

			// Cache refresh requests go straight upstream with no filtering, answer logic or
			// reporting from this handler.
			if (rqRecord.cacheOnlyFlag) {
				log.debug("RHr, Cache refresh for {}.", rqRecord.unicodeDomain);
				upstreamResolver.sendAsync(rqRecord.message, rqRecord);
				continue;
			}

			// The question record is used here only for the debug log lines.
			Record qRecord = rqRecord.message.getQuestion();

			log.debug("RHr, RH #{}, {}, rqSize= {}, rDc = {}, rTtl = {}, rType = {}, cltIp = {}.", handlerIndex, rqRecord.unicodeDomain, queue.size(),
					qRecord.getDClass(), qRecord.getTTL(), qRecord.getType(), rqRecord.cltIp);

			if (StringUtil.isBlank(rqRecord.unicodeDomain)) {
				log.info("RHr, Empty domain query, {}, rqSize= {}, rDc = {}, rTtl = {}, rType = {}, cltIp = {}.", rqRecord.unicodeDomain, queue.size(),
						qRecord.getDClass(), qRecord.getTTL(), qRecord.getType(), rqRecord.cltIp);
				continue;
			}

			if (settings.debugFlag && settings.matchesDumpDomain(rqRecord.unicodeDomain)) {
				log.info("RHr, Dump data of a client query.");
				log.info("RHr, {}.", rqRecord.message);
				Record[] optRec = rqRecord.message.getSectionArray(Section.ADDITIONAL);
				if ((optRec != null) && (optRec.length > 0)) {
					Record rec = optRec[0];
					log.info(rec.toString());
					log.info("Type = {}, Type.OPT = {}, rdata = {}", rec.getType(), Type.OPT, rec.rdataToString());
				}
			}

			// zoneDomainFlag later makes isUserOverflow return false and skips the record-type
			// rules in filterQuery.
			if (zoneLookup.isZoneDomain(rqRecord.unicodeDomain)) {
				rqRecord.zoneDomainFlag = true;
			}

			if (modeFlags.dropPrivatePtr) {
				if (rqRecord.type == Type.PTR) {
					if (NetUtils.isPrivateReverse(rqRecord.unicodeDomain)) {
						log.debug("RHr, Drop PTR query for private IP, {}.", rqRecord.unicodeDomain);
						MessageUtil.sendNxdomain(rqRecord);
						continue;
					}
				}
			}

			// IPv6 reverse lookups skip every later check, user lookup and report, and go straight
			// to resolution.
			if ((rqRecord.type == Type.PTR) && (rqRecord.unicodeDomain.endsWith(".ip6.arpa"))) {
				log.debug("RHr, Bypass ipv6 PTR, {}.", rqRecord.unicodeDomain);
				resolveQuery(rqRecord);
				continue;
			}

			// The special domains from here down are answered at once and never filtered or
			// reported. Their order matters because the first match wins.
			if (settings.isAdminDomain(rqRecord.unicodeDomain)) {
				MessageUtil.answerWithLocalAddress(rqRecord);
				log.debug("RHr, Admin domain redirection for {}.", rqRecord.cltIp);
				continue;
			}

			if (rqRecord.unicodeDomain.startsWith(AppConstants.blockPageDomain)) {
				MessageUtil.answerAddress(rqRecord);
				log.debug("RHr, Domain redirection by block domain for {}.", rqRecord.cltIp);
				continue;
			}

			if (rqRecord.unicodeDomain.startsWith(AppConstants.nslookupDomain)) {
				MessageUtil.answerAddress(rqRecord);
				log.debug("RHr, Domain redirection by nslookup domain for {}.", rqRecord.cltIp);
				continue;
			}

			if (rqRecord.type == Type.PTR && modeFlags.dropSelfPtr) {
				if (selfDomainCheck.isSelfAddress(rqRecord.unicodeDomain)) {
					log.debug("RHr, Drop PTR query for myself, {}.", rqRecord.unicodeDomain);
					MessageUtil.sendNxdomain(rqRecord);
					continue;
				}
			}

			if (settings.isLoginDomain(rqRecord.unicodeDomain)) {
				MessageUtil.answerAddress(rqRecord);
				log.debug("RHr, Login redirection by login domain for {}.", rqRecord.cltIp);
				continue;
			}

			// A logout can arrive through either the fixed signal prefix or the vxlogoff domain.
			// Both end the session for the client IP.
			if (rqRecord.unicodeDomain.startsWith(AppConstants.logoutSignalDomain) || settings.isVxlogoffDomain(rqRecord.unicodeDomain)) {
				handleLogout(rqRecord.cltIp);
				MessageUtil.answerAddress(rqRecord);
				log.debug("RHr, Logout signal for {}.", rqRecord.cltIp);
				continue;
			}

			if (settings.useVxlogon) {
				if (settings.isVxlogonDomain(rqRecord.unicodeDomain)) {
					handleNetworkLogin(rqRecord.cltIp, rqRecord.unicodeDomain);
					MessageUtil.answerAddress(rqRecord);
					log.debug("RHr, VxLogon logon signal for {}.", rqRecord.cltIp);
					continue;
				}
			}

			if (rqRecord.unicodeDomain.startsWith(AppConstants.versionDomain)) {
				MessageUtil.answerWithFixedAddress(rqRecord);
				log.debug("RHr, Version signal for {}.", rqRecord.cltIp);
				continue;
			}

			// Local-resolver domains are handled before the access list and domain policy, so they
			// are never filtered.
			Resolver resolver = localResolvers.getResolver(rqRecord.unicodeDomain);
			if (resolver != null) {
				rqRecord.localQueryFlag = true;
				log.debug("RHr, Local domain = {}.", rqRecord.unicodeDomain);
				resolver.sendAsync(rqRecord.message, rqRecord);
				continue;
			}

			// Clients on the bypass-all list skip domain policy, user lookup and filtering.
			if (accessList.isBypassAll(rqRecord.cltIp)) {
				log.debug("RHr, Bypass All, {} - {}.", rqRecord.cltIp, rqRecord.unicodeDomain);
				resolveQuery(rqRecord);
				continue;
			}

			// The same policy object is passed on to filterQuery, so the bypass and block flags
			// read here also drive the later rules.
			DomainPolicy domainPolicy = domainRules.lookupPolicy(rqRecord.unicodeDomain);
			if (domainPolicy.isTotalBypass()) {
				log.debug("RHr, Total bypass for {}.", rqRecord.unicodeDomain);
				resolveQuery(rqRecord);
				continue;
			}

			// System block, hostname-without-domain and attack checks apply only when the domain
			// policy is not bypassed.
			if (!domainPolicy.isBypassed()) {
				/** System block **/
				if (domainPolicy.systemBlock) {
					MessageUtil.answerAddress(rqRecord);
					log.info("RHr, System block domain found, {}, {}.", rqRecord.cltIp, rqRecord.unicodeDomain);
					continue;
				}

				/** Drop packet without domain **/
				if (modeFlags.dropHostnameNoDomain) {
					if (rqRecord.unicodeDomain.indexOf('.') == -1) {
						log.debug("RHr, Drop packet for hostname without domain {}.", rqRecord.unicodeDomain);
						MessageUtil.sendNxdomain(rqRecord);
						continue;
					}
				}

				/** Attack domain detection **/
				if (attackDetector.isAttack(rqRecord.unicodeDomain, rqRecord.type)) {
					// Attack domains get no reply at all, while a system block is answered with
					// the block address.
					log.info("RHr, Drop packet by attack domain detection for {}.", rqRecord.unicodeDomain);
					continue;
				}
			}

			// A whitelisted domain policy ends processing here with no answer sent and nothing
			// reported.
			if (domainPolicy.whitelisted) {
				log.debug("RHr, Drop packet by whitelist for {}.", rqRecord.unicodeDomain);
				continue;
			}

			/** Remote users need login enabled **/
			if (!settings.enableLogin) {
				// With login disabled, remote-user traffic and remote signals get
				// sinkholeIpPrimary instead of being resolved.
				if (rqRecord.isRfSignal || rqRecord.isRfUser) {
					MessageUtil.answerWithAddressString(rqRecord, AppConstants.sinkholeIpPrimary);
					log.warn("RHr, Login disabled for remote user! client IP = {}.", rqRecord.cltIp);
					continue;
				}
			}

			// The request is dropped only when all three hold: the domain has no bypassFilter, the
			// queue sent an alert recently, and the type is neither A nor AAAA. Address queries
			// always continue.
			if (!(domainPolicy.bypassFilter || !queue.alertSentRecently() || rqRecord.type == Type.A || rqRecord.type == Type.AAAA)) {
				log.debug("RHr, Queue full drop for {}, {}.", rqRecord.unicodeDomain, rqRecord.type);
				continue;
			}

			// Authenticated remote users get fixed answers for their signal domains. Any other
			// domain falls through to filtering with the user checkRemoteUser found.
			if (settings.enableLogin && rqRecord.isRfUser) {
				if (checkRemoteUser(rqRecord)) {
					if (rqRecord.unicodeDomain.equals(AppConstants.pingDomain)) {
						MessageUtil.answerWithAddressString(rqRecord, AppConstants.sinkholeIp);
						// The signal is reported only when the current minute leaves remainder 4
						// when divided by 5, for example minute 14 or 59. Other pings are answered
						// but not reported.
						if ((StringUtil.parseNumber(Clock.formatNow("mm")) % 5) == 4) {
							reportSink.reportSignal(rqRecord);
						}
						continue;
					} else if (rqRecord.unicodeDomain.equals(AppConstants.ipUpdateDomain)) {
						/** Client IP and token needs to be mapped **/
						zoneLookup.recordIpUpdate(rqRecord.cltIp, rqRecord.token);
						if (!sessionStore.isStaticIp(rqRecord.cltIp)) {
							MessageUtil.answerWithAddressString(rqRecord, AppConstants.sinkholeIp);
							sessionStore.updateIp(rqRecord.cltIp, rqRecord.token);
							if ((StringUtil.parseNumber(Clock.formatNow("mm")) % 5) == 4) {
								reportSink.reportSignal(rqRecord);
							}
						} else {
							MessageUtil.answerWithAddressString(rqRecord, AppConstants.sinkholeIpPrimary);
							log.error("RHr, IPUPDATE signal from a static IP user found! - {}.", rqRecord.cltIp);
						}
						continue;
					} else if (rqRecord.unicodeDomain.equals(AppConstants.startDomain) || rqRecord.unicodeDomain.equals(AppConstants.stopDomain)
							|| rqRecord.unicodeDomain.equals(AppConstants.switchDomain)) {
						MessageUtil.answerWithAddressString(rqRecord, AppConstants.sinkholeIp);
						reportSink.reportSignal(rqRecord);
						continue;
					} else if (rqRecord.unicodeDomain.endsWith(AppConstants.appLogDomain)) {
						MessageUtil.answerWithAddressString(rqRecord, AppConstants.sinkholeIp);
						reportSink.reportAppLog(rqRecord);
						requestStats.countUnknown();
						continue;
					} else if (rqRecord.unicodeDomain.endsWith(AppConstants.proxyLogDomain)) {
						MessageUtil.answerWithAddressString(rqRecord, AppConstants.sinkholeIp);
						Request proxyLog = reportSink.toProxyLog(rqRecord);
						blockLogger.addRequest(proxyLog);
						requestStats.countRuleHit();
						continue;
					}
				} else {
					/** Remote authentication failed **/
					log.debug("RHr, Remote login failed from {}.", rqRecord.cltIp);
					MessageUtil.answerWithAddressString(rqRecord, AppConstants.sinkholeIpPrimary);
					continue;
				}
			} else if (settings.enableLogin && !rqRecord.isRfUser) {
				/** Log when the relay user name maps to a user **/
				if (StringUtil.isNotBlank(rqRecord.relayUname)) {
					// The relay-name lookup is only logged. The user attached to the request
					// always comes from the client-IP lookup on the next line.
					User user = sessionStore.findUserByRelayName(rqRecord.cltIp, rqRecord.relayUname);
					if (user != null) {
						log.debug("RequestHandler.run, User found by relayUname, uname = {}, ip = {}.", rqRecord.relayUname, rqRecord.cltIp);
					}
				}

				// This overwrites any user already on the request. A non-remote user exists only
				// if the client IP has a session.
				rqRecord.user = sessionStore.findUserByIp(rqRecord.cltIp);

				if (rqRecord.user == null) {
					/** Send AD domains to their resolver before login redirection **/
					resolver = adResolver.getResolver(rqRecord.unicodeDomain);
					// AD domains are resolved even for clients with no session, before any login
					// redirection.
					if (resolver != null) {
						rqRecord.localQueryFlag = true;
						log.debug("RHr, AD domain #1, {}.", rqRecord.unicodeDomain);
						resolver.sendAsync(rqRecord.message, rqRecord);
						continue;
					}

					// Without bypassAuth, an unknown client never reaches filtering on this path.
					// Only domains whose policy bypasses authentication continue as the anonymous
					// user.
					if (!domainPolicy.bypassAuth) {
						// Relay and extra requests from unknown clients are blocked with reason 5,
						// logged and answered with the block address.
						if (rqRecord.relayFlag || rqRecord.extraFlag) {
							log.debug("RHr, Anonymous user from {} blocked.", rqRecord.cltIp);
							rqRecord.reason = 5;
							rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason);
							blockLogger.addRequest(rqRecord);
							MessageUtil.answerAddress(rqRecord);
							continue;
						} else {
							// When a slave node sees its master down, unknown clients are resolved
							// without filtering.
							if (settings.slaveFlag && (masterNode.masterDown == true)) {
								log.debug("RHr, Login redireciton disabled and we bypass filtering as master node down, {}.", rqRecord.cltIp);
								resolveQuery(rqRecord);
								continue;
							} else if (!settings.disableLoginRedirection && accessList.isLoginRedirect(rqRecord.cltIp)) {
								log.debug("RHr, Login redirection for {}.", rqRecord.cltIp);
								MessageUtil.answerAddress(rqRecord);
								cacheStats.countLoginRedirect();
							} else {
								cacheStats.countDefaultLogin();
							}
							continue;
						}
					} else {
						log.debug("RHr, Bypass authentication by whitelist for {}.", rqRecord.unicodeDomain);
					}
				}
			}

			/** Fall back to the anonymous user **/
			if (rqRecord.user == null) {
				// Reached when login is disabled, when a remote user passed, or when bypassAuth
				// let an unknown client continue.
				rqRecord.setAnonUser();
			}

			// PTR queries and overflowing users keep their existing category set. Their category
			// names and ids below are then built from that set.
			if ((rqRecord.type != Type.PTR) && !isUserOverflow(rqRecord)) {
				rqRecord.domainCategory = categoryLookup.lookupCategories(rqRecord.unicodeDomain, rqRecord.type);
			}

			rqRecord.catnameLine = categoryNames.describe(rqRecord.domainCategory);
			rqRecord.catidLine = StringUtil.catIdLine(rqRecord.domainCategory);

			// Index 0 of the returned array is the policy id and index 1 selects the log group.
			// freeTimeFlag can change which policy applies.
			int[] policyDetails = rqRecord.user.getPolicyIds(settings.freeTimeFlag);
			rqRecord.policy = policyStore.getPolicy(policyDetails[0]);

			if (rqRecord.policy == null) {
				log.error("RHr, No policy for {}.", rqRecord.user.name);
				continue;
			} else {
				// With blacklistType 8, any policy other than id 1 is replaced by policy 1.
				if ((settings.blacklistType == 8) && (rqRecord.policy.id != 1)) {
					log.warn("RHr, You can't have multiple policies with Globlist!");
					rqRecord.policy = policyStore.getPolicy(1);
				}
			}

			rqRecord.setLogGrp(userDirectory.getLogGroup(policyDetails[1]));
			rqRecord.logOnly = rqRecord.policy.logOnly;

			// An expiry of 0 or less means the user never expires. An expired user is blocked with
			// logOnly forced to false, so filterQuery is skipped and the block answer is sent.
			if ((rqRecord.user.expireTime > 0) && (rqRecord.user.expireTime < Clock.now())) {
				log.info("RHr, Expired user, {}.", rqRecord.unicodeDomain);
				rqRecord.reason = 11;
				rqRecord.reasonDetail = ReasonText.getText(rqRecord.reason) + ", " + Clock.formatTime("yyyy-MM-dd HH:mm", rqRecord.user.expireTime);
				rqRecord.logOnly = false;
				rqRecord.blockFlag = true;
			}

			if (!rqRecord.blockFlag) {
				if (!filterQuery(rqRecord, domainPolicy)) {
					rqRecord.blockFlag = true;
				}
			}

			// Every blocked request goes to the block logger, including log-only ones that will
			// still be resolved.
			if (rqRecord.blockFlag) {
				blockLogger.addRequest(rqRecord);
			}

			talkToClient(rqRecord);

			// bypassLog, set by the domain policy rules in filterQuery, hides the request from
			// both the report sink and the request statistics.
			if (!rqRecord.bypassLog) {
				reportSink.report(rqRecord);
				requestStats.record(rqRecord);
			}

			// Checking again here lets a retired handler stop right after finishing its current
			// request.
			if (retiring) {
				log.info("RHr, I am retiring.., RH #{}.", handlerIndex);
				break;
			}
		}
	}
}
