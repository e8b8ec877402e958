/*
 * Parses one incoming DNS datagram into a request record and carries the per-query filtering state
 * that later stages fill in. The main constructor first tries the pipe-separated custom protocol
 * and otherwise decodes a DNS message. For a normal DNS message it then takes the client IP from
 * an HTTPS relay TXT record, reads EDNS client-subnet data, and finally decodes signal domains;
 * each step may overwrite cltIp, token or the domain set by the one before. As a ResolverListener,
 * the same object receives the upstream answer, caches it and sends it back through MessageUtil.
 */
package app.thread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.IDN;
import java.util.BitSet;

import app.core.AppConstants;
import app.core.RequestStats;
import app.core.ServerConfig;
import app.dic.DicLoader;
import app.handy.ClientIpParser;
import app.model.Policy;
import app.model.User;
import app.resolve.CacheStats;
import app.resolve.MessageUtil;
import app.resolve.ResponseCache;
import nxd.util.NetUtils;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class Request
implements ResolverListener{

	private Logger logger = null;
	private ServerConfig settings = null;
	private CacheStats cacheStats = null;

	public DatagramSocket socket = null; //Query socket
	public DatagramPacket packet = null; //Request packet
	public byte[] rawQuery = null;
	private String queryName = null; //Punycoded domain name
	public String cltIp = null; //Client IP address
	public Message message = null; //Request message
	public int reason = 0; //Reason code
	public BitSet domainCategory = null;
	public BitSet blockCategory = null; //Block category
	public User user = null; //Client user
	public boolean blockFlag = false; //Block flag
	public boolean authBlockFlag = false; //Auth block flag
	public Policy policy = null; //Policy model
	public String catnameLine = null; //The category names from which the decision was derived
	public String unicodeDomain = null; //Unicode domain name
	public String reasonDetail = null;
	public boolean logOnly = false;
	public boolean isRfUser = false; //From a Remote Filter user
	public boolean isRfSignal = false; //From a Remote Filter signal
	public String token = null;
	public int type = 0;
	public boolean bypassFilter = false;
	public String catidLine = null;
	public boolean bypassLog = false;
	public boolean localQueryFlag = false; //This query must go through local DNS server
	public boolean cacheOnlyFlag = false; //This query must be cache-only
	public String proxyReason = null;
	public boolean zoneDomainFlag = false; //This domain belongs to a private zone domain.
	/**
	 * User name carried in the query itself, from a custom query field or the part of a signal
	 * label after the first '-'. getDisplayUser appends it to the user name when it differs.
	 */
	private String realUname = "";
	public boolean isCustomQuery = false;
	public boolean zxFlag = false;
	public boolean isSignalQuery = false;
	public boolean hxFlag = false;
	public boolean invalidRelayIp = false;
	private String logGrpName = "";
	public boolean relayFlag = false;
	/**
	 * Quote-stripped text of the TXT record found in a relay signal. A value starting with the
	 * internal prefix marks a relayed request from an internal user.
	 */
	public String relayUname = "";
	/**
	 * The relay's own address, kept when a relay signal replaces cltIp with the encoded client IP.
	 * LastErrorCache stores a second error under it.
	 */
	public String originCltIp = "";
	public boolean extraFlag = false;
	public boolean httpsQuery = false;

	public Request() {
	}

	/**
	 * Fails with the parse exception, after logging it, when the datagram is neither a custom
	 * query nor a valid DNS message. RequestQueue catches this and drops the query.
	 */
	public Request(DatagramSocket socket, DatagramPacket packet, byte[] rawQuery) throws IOException {
		logger = LoggerFactory.getLogger(getClass());
		settings = ServerConfig.getInstance();
		cacheStats = CacheStats.getInstance();

		this.socket = socket;
		this.packet = packet;
		this.rawQuery = rawQuery;
		domainCategory = new BitSet();

		try {
			cltIp = this.packet.getAddress().getHostAddress();
			// A custom query builds its own message and sets queryName inside parseCustomQuery, so
			// both are ready for the shared steps below.
			if (parseCustomQuery(this.rawQuery)) {
				logger.debug("RR, Custom query parsed.");
				cacheStats.countRfQuery();
			} else {
				message = new Message(this.rawQuery);
				// Removes the trailing root dot, so "example.com." becomes "example.com".
				queryName = message.getQuestion().getName().toString().replaceFirst("\\.$", "");
				cacheStats.countQuery();
			}
			unicodeDomain = queryName;
			// Only names with a punycode label go through IDN conversion; other names are only
			// lowercased.
			if (unicodeDomain.contains("xn--")) {
				unicodeDomain = IDN.toUnicode(unicodeDomain);
			}
			queryName = queryName.toLowerCase();
			unicodeDomain = unicodeDomain.toLowerCase();
			// Read before the early return, so a custom query gets the type of the A query that
			// parseCustomQuery built.
			type = message.getQuestion().getType();
			if (isCustomQuery) {
				return;
			}

			//Parse DNS query.
			if (cltIp.equals(settings.getDisplayListenIp())) {
				// The HTTPS TXT record is trusted only on packets whose source equals the
				// configured display listen IP. It runs before the EDNS and signal steps, so those
				// steps see the replaced cltIp.
				parseHttpsQuery();
			}
			if (StringUtil.isNotEmpty(settings.ednsIdentifier)) {
				parseEdnsQuery();
			}
			// parseRfSignal may rewrite unicodeDomain, type and cltIp. It runs last, so its values
			// win over the earlier steps.
			if (queryName.endsWith(AppConstants.signalDomainSuffix)) {
				if (parseRfSignal()) {
					cacheStats.countRfQuery();
				}
			}
		} catch (Exception e) {
			logger.error("RR, " + e.toString());
			throw e;
		}
	}

	/**
	 * Builds a cache-only A-style query for a given name and type, with no socket or packet, so
	 * receiveMessage only fills the cache. The name is used as given: it is not lowercased or
	 * IDN-converted, and a '.' is appended to make it absolute.
	 */
	public Request(String domain, int type) throws IOException {
		logger = LoggerFactory.getLogger(getClass());
		settings = ServerConfig.getInstance();
		cacheStats = CacheStats.getInstance();

		queryName = domain;
		this.type = type;
		unicodeDomain = queryName;
		cacheOnlyFlag = true;
		try {
			final Name name = new Name(queryName + '.');
			message = Message.newQuery(Record.newRecord(name, this.type, DClass.IN));
			cacheStats.countCacheOnlyQuery();
		} catch (Exception e) {
			System.out.println("RR, " + e.toString());
			throw e;
		}
	}

	private boolean parseHttpsQuery() {
		//A TXT record starting with "DX," carries the client IP.
		final Record[] records = message.getSectionArray(Section.ADDITIONAL);
		if ((records != null) && (records.length > 0) && (records[0].getType() == Type.TXT)) {
			// rdataToString wraps TXT strings in quotes, so the quotes are removed before the
			// prefix is checked.
			final String txt = ((TXTRecord) records[0]).rdataToString().replace("\"", "");
			if (txt.startsWith("DX,")) {
				logger.debug("Request.parseHttpsQuery, HTTPS query found, domain = {}, rdata = {}.", queryName, txt);
				// The additional section is cleared as soon as the prefix matches, even if the IP
				// then fails validation.
				message.removeAllRecords(Section.ADDITIONAL);
				final String[] tabs = txt.split(",");
				if (tabs.length >= 2 && NetUtils.isValidIp(tabs[1])) {
					cltIp = tabs[1];
					if (tabs.length >= 3) {
						//Insert origin client IP if it's an NxRelay
						if (queryName.endsWith(AppConstants.relayDomain)) {
							try {
								// For relay domains the third field is put back as a TXT record,
								// the only additional record left, which parseRfSignal later reads
								// as relayUname.
								final TXTRecord r = new TXTRecord(new Name("."), DClass.IN, 0, tabs[2]);
								message.addRecord(r, Section.ADDITIONAL);
							} catch (Exception e) {
								System.out.println("Request.parseHttpsQuery, " + e.toString());
							}
						}
					}
					httpsQuery = true;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Needs an OPT record first in the additional section whose text contains the configured
	 * identifier and a CLIENT_SUBNET option. It returns false on every path; the constructor
	 * ignores the result and relies on the side effects on token and cltIp.
	 */
	private boolean parseEdnsQuery() {
		//EDNS query carrying the client subnet option.
		Record[] records = message.getSectionArray(Section.ADDITIONAL);
		if (records != null) {
			if (records.length > 0) {
				if (records[0].getType() == Type.OPT) { //EDNS code
					final String txt = ((OPTRecord) records[0]).rdataToString();
					logger.debug("Request.parseEdnsQuery, EDNS query found, rdata = {}.", txt);
					if (!txt.contains(settings.ednsIdentifier)) {
						logger.debug("Request.parseEdnsQuery, Couldn't find EDNS identifer, identifier = {}.", settings.ednsIdentifier);
						return false;
					}
					if (txt.contains("CLIENT_SUBNET")) {
						final String ip = ClientIpParser.parse(txt);
						if (!NetUtils.isValidIp(ip)) {
							logger.error("Request.parseEdnsQuery, Couldn't find a client IP! - rdata = {}.", txt);
							return false;
						}
						//IP address is found
						logger.debug("Request.parseEdnsQuery, Found a client IP, IP = {}.", ip);
						// The user is looked up by the sender address still held in cltIp. Only
						// after a user is found are that user's token and the subnet IP stored, so
						// a failed lookup leaves both unchanged.
						final User u = DicLoader.getInstance().findUserByIp(cltIp);
						if (u == null) {
							logger.info("Request.parseEdnsQuery, Couldn't find a user! - rdata = {}.", txt);
							return false;
						}
						token = u.token;
						cltIp = ip;
						logger.debug("Request.parseEdnsQuery, token = {}, cltIp = {}.", token, cltIp);
					} else {
						logger.error("Request.parseEdnsQuery, Protocol error! - rdata = {}.", txt);
						logger.error("Request.parseEdnsQuery, Protocol error! - query = {}.", message);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Logout and version signals return true with no further parsing. For other signals the first
	 * label is "token" or "token-name", and the remaining name, which must end with the signal
	 * suffix, becomes the domain.
	 */
	private boolean parseRfSignal() {
		if (queryName.endsWith(AppConstants.logoutSignalDomain)) {
			return true;
		}

		if (queryName.endsWith(AppConstants.versionDomain)) {
			return true;
		}

		try {
			logger.debug("Request.parseRfSignal, Parsing, {}", queryName);
			// With "ab12-x.rest", dom is "ab12-x" and coreDom is "rest". A name with no dot throws
			// here and is caught below, which returns false.
			String dom = queryName.substring(0, queryName.indexOf('.'));
			String coreDom = queryName.substring(dom.length() + 1);
			if (!coreDom.endsWith(AppConstants.signalDomainSuffix)) {
				return false;
			}
			unicodeDomain = coreDom;
			int p = dom.indexOf('-');
			if (p == -1) {
				token = dom;
			} else {
				token = dom.substring(0, p);
				realUname = dom.substring(p + 1);
			}
			// The token is uppercased while the rest of the name stays lowercase, so token checks
			// elsewhere see one case.
			token = token.toUpperCase();
			if (queryName.endsWith(AppConstants.queryDomain)) {
				// Drops the query-domain suffix together with the dot before it, leaving the
				// looked-up domain.
				unicodeDomain = unicodeDomain.substring(0, unicodeDomain.indexOf(AppConstants.queryDomain) - 1);
				isSignalQuery = true;
			}
			if (queryName.endsWith(AppConstants.relayDomain)) {
				// A relay name reads "<type>.<domain>.<relay suffix>": "28.example.com" yields
				// typeText "28", type 28 and unicodeDomain "example.com".
				unicodeDomain = unicodeDomain.substring(0, unicodeDomain.indexOf(AppConstants.relayDomain) - 1);
				p = unicodeDomain.indexOf('.');
				String typeText = unicodeDomain.substring(0, p);
				unicodeDomain = unicodeDomain.substring(typeText.length() + 1);
				type = StringUtil.parseInt(typeText);
				if (StringUtil.isNotEmpty(realUname)) {
					// The part after '-' holds the encoded relay client IP. Once decoded and
					// valid, it replaces cltIp, while the sender address moves to originCltIp.
					String relayCltIp = NetUtils.toIpString(StringUtil.decode(realUname));
					if (!NetUtils.isValidIp(relayCltIp)) {
						logger.info("Request.parseRfSignal, Not a valid relay client IP, - " + relayCltIp);
						invalidRelayIp = true;
						return false;
					}
					originCltIp = cltIp;
					cltIp = relayCltIp;
					realUname = "";
				}
				// Reads the TXT record that parseHttpsQuery may have inserted, then clears the
				// section before the message is forwarded.
				final Record[] records = message.getSectionArray(Section.ADDITIONAL);
				if (records != null) {
					if (records.length > 0) {
						if (records[0].getType() == Type.TXT) {
							relayUname = ((TXTRecord) records[0]).rdataToString();
							if (StringUtil.isNotEmpty(relayUname)) {
								relayUname = relayUname.replace("\"", "");
								logger.debug("Request.parseRfSignal, Found relayUname from NxRelay signal, {}.", relayUname);
							}
						}
					}
				}
				message.removeAllRecords(Section.ADDITIONAL);
				isRfSignal = true;
				relayFlag = true;
				// An internal-prefixed relay user restores the relay's own address as cltIp and
				// keeps the rest of the name as realUname.
				if (relayUname.startsWith(AppConstants.internalPrefix)) {
					realUname = relayUname.replaceFirst(AppConstants.internalPrefix, "");
					if (StringUtil.isNotEmpty(originCltIp)) {
						cltIp = originCltIp;
					}
					isRfUser = true;
				}
				logger.debug("Request.parseRfSignal, Parsing, domain = {}, type = {}, token = {}, realUname = {}, cltIp = {}, originCltIp = {}, relayUname = {}.", queryName, type, token, realUname, cltIp, originCltIp, relayUname);
				return true;
			}

			// Non-relay, non-query signals and signal queries both end here, marked as
			// remote-filter traffic.
			isRfSignal = true;
			isRfUser = true;
			return true;
		} catch (Exception e) {
			System.out.println("RpRS, " + e.toString());
		}
		return false;
	}

	private boolean parseCustomQuery(byte[] data) {
		//When we receive a custom query.
		if ((data == null) || (data.length < 4) || (data[1] != 88) || (data[2] != 124)) /*|X|*/ {
			return false;
		}
		try {
			// trim removes leading and trailing characters at or below space, including NUL bytes.
			String cq = new String(data, "UTF-8").trim();
			logger.debug("RpCQ, Parsing custom query, {}", cq);
			if (!cq.startsWith("NX|") && !cq.startsWith("ZX|") && !cq.startsWith("HX|")) {
				logger.error("RpCQ, Invalid protocol, {}", cq);
				return false;
			}
			// Format "NX|domain|token[|name]" or "ZX|domain|token|name|ip" and the same for HX.
			// Example: "NX|example.com|T1|pc" sets queryName "example.com", token "T1" and
			// realUname "pc".
			String[] tabs = cq.split("\\|");
			if (tabs.length < 3) {
				logger.error("RpcQ, Invalid protocol, {}", cq);
				return false;
			}
			queryName = tabs[1];
			token = tabs[2];
			if (cq.startsWith("NX|")) {
				// An NX query whose token is the default LAN IP keeps realUname empty even when a
				// fourth field is present.
				if (!token.equals(AppConstants.defaultLanIp)) {
					if (tabs.length >= 4) {
						realUname = tabs[3].toLowerCase();
					}
				}
			}
			// Only ZX and HX queries can set cltIp, and only when all five fields are present;
			// otherwise the packet source address stays.
			if (tabs.length >= 5 && (cq.startsWith("HX|") || cq.startsWith("ZX|"))) {
				realUname = tabs[3].toLowerCase();
				cltIp = tabs[4].toLowerCase();
			}
			// Always builds an A query, whatever the custom query was for.
			message = Message.newQuery(Record.newRecord(new Name(queryName + '.'), Type.A, DClass.IN));
			isRfUser = true;
			isCustomQuery = true;
			if (cq.startsWith("ZX|")) {
				zxFlag = true;
			}
			// HX implies ZX, so code that checks zxFlag also covers HX queries.
			if (cq.startsWith("HX|")) {
				hxFlag = true;
				zxFlag = true;
			}
			return true;
		} catch (Exception e) {
			System.out.println("RpcQ, " + e.toString());
		}
		return false;
	}

	public boolean hasUnicodeDomain() {
		return StringUtil.isNotEmpty(unicodeDomain);
	}

	//Invoke when we receive a query response from an upstream server(DNS resolver).
	public void receiveMessage(Object id, Message in) {
		// A null answer is ignored, so nothing is sent to the client.
		if (in == null) {
			logger.debug("RrM, It's a null message!");
			return;
		}
		// Locally resolved queries are passed straight through: they skip the forward-error
		// counter and the caches.
		if (localQueryFlag) {
			MessageUtil.sendMessage(this, in);
			return;
		}

		// Any non-null answer clears the forwarding error count that handleException raises.
		RequestStats.getInstance().resetFwdErr();

		//Cache message.
		final int rcode = in.getRcode();
		// NXDOMAIN and SERVFAIL answers go into the negative cache before the empty-message check,
		// so they are cached even when they have no records.
		if ((rcode == Rcode.NXDOMAIN) || (rcode == Rcode.SERVFAIL)) {
			ResponseCache.getInstance().addNegativeCache(queryName, in);
		}

		// Empty answers are never positively cached. With dropEmptyResponse set the client gets no
		// reply.
		if (!MessageUtil.hasAnyRecord(in)) {
			logger.debug("RrM, An empty message found!");
			logger.debug("RrM, {}", in);
			if (settings.dropEmptyResponse) {
				return;
			}
			MessageUtil.sendMessage(this, in);
			return;
		}
		if (ResponseCache.isCacheableType(type)) {
			ResponseCache.getInstance().cacheMessage(queryName, in);
		}
		// Cache-only requests have no client, so the work ends once the cache is filled.
		if (cacheOnlyFlag) {
			return;
		}

		MessageUtil.sendMessage(this, in);
	}

	//Invoke when we get an exception from an upstream server.
	public void handleException(Object id, Exception e) {
		// Each upstream failure raises the counter that the next good answer in receiveMessage
		// resets. No reply is sent to the client from here.
		RequestStats.getInstance().countFwdErr();
		System.out.println("Request.handleException, " + e.toString());
		// A timeout is recognised only by the exception's text.
		if (e.toString().contains("SocketTimeoutException")) { //Time out
			logger.error("Request.handleException, Socket timeout from an upstream DNS server! - {}, Type = {}.", unicodeDomain, type);
		}
	}

	public void setAnonUser() {
		User u = new User();
		u.anonymous = true;
		u.name = AppConstants.anonUserName;
		user = u;
	}

	public boolean hasRealUname() {
		return StringUtil.isNotEmpty(realUname);
	}

	public String getRealUname() {
		return StringUtil.nullToEmpty(realUname);
	}

	/**
	 * Returns "" with no user. With user "guest" and realUname "pc1" it returns "guest_pc1", and
	 * with a matching realUname just "guest".
	 */
	public String getDisplayUser() {
		if (user == null) {
			return "";
		}
		if (hasRealUname()) {
			if (!user.name.equals(realUname)) {
				return user.name + '_' + realUname;
			}
		}
		return user.name;
	}

	public void setLogGrp(String line) {
		logGrpName = line;
	}

	/**
	 * An empty or unset group falls back to the anonymous group name.
	 */
	public String getLogGrp() {
		if (StringUtil.isEmpty(logGrpName)) {
			return AppConstants.anonGroupName;
		}
		return logGrpName;
	}

	/**
	 * Eleven '|' fields in this fixed order: block flag as 0/1, domain, client IP, display user,
	 * policy, categories, group, reason code, type, category ids and reason detail. Missing values
	 * become empty strings; the domain and IP are written as they are.
	 */
	public String toLogLine() {
		final int block = StringUtil.boolToInt(blockFlag);
		String uname = getDisplayUser();
		final String polName = policy == null ? "" : policy.name;
		String catname = catnameLine == null ? "" : catnameLine;
		String grpName = getLogGrp();
		String catid = catidLine == null ? "" : catidLine;
		String reasonDetail = StringUtil.nullToEmpty(this.reasonDetail);

		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(block));
		sb.append("|").append(unicodeDomain);
		sb.append("|").append(cltIp);
		sb.append("|").append(uname);
		sb.append("|").append(polName);
		sb.append("|").append(catname);
		sb.append("|").append(grpName);
		sb.append("|").append(reason);
		sb.append("|").append(type);
		sb.append("|").append(catid);
		sb.append("|").append(reasonDetail);
		return sb.toString();
	}

	@Override
	public String toString() {
		return "Request{" +
		"domain=" + queryName +
		", cltIp=" + cltIp +
		", query=" + message +
		", reason=" + reason +
		", domainCategory=" + domainCategory +
		", blockCategory=" + blockCategory +
		", user=" + user +
		", blockFlag=" + blockFlag +
		", authBlockFlag=" + authBlockFlag +
		", policy=" + policy +
		", catnameLine=" + catnameLine +
		", unicodeDomain=" + unicodeDomain +
		", reasonDetail=" + reasonDetail +
		", logOnly=" + logOnly +
		", isRfUser=" + isRfUser +
		", isRfSignal=" + isRfSignal +
		", token=" + token +
		", type=" + type +
		", bypassFilter=" + bypassFilter +
		", catidLine=" + catidLine +
		", bypassLog=" + bypassLog +
		", localQueryFlag=" + localQueryFlag +
		", cacheOnlyFlag=" + cacheOnlyFlag +
		", proxyReason=" + proxyReason +
		", zoneDomainFlag=" + zoneDomainFlag +
		", realUname=" + realUname +
		", isCustomQuery=" + isCustomQuery +
		", zxFlag=" + zxFlag +
		", hxFlag=" + hxFlag +
		", isSignalQuery=" + isSignalQuery +
		", logGrpName=" + logGrpName +
		'}';
	}
}
