/*
 * Holds one error record explaining how a request for a domain from a client was handled: the
 * user, policy, category names, group line and reason text. Records are built from a Request, from
 * a bare client IP and domain, or from a pipe-separated line. toLine and parse write and read the
 * same seven-field format. The Request and line paths set key to "cltIp,domain", the same form
 * LastErrorCache uses for lookups.
 */
package app.thread;

import nxd.util.Clock;

public class NxError {

	public String key;
	public String domain;
	public String uname;
	public String cltIp;
	public String policyName;
	public String catnameLine;
	public String grpLine;
	public String reasonDetail;
	public int timestamp;

	public NxError() {
		key = "";
		domain = "";
		uname = "";
		cltIp = "";
		policyName = "";
		catnameLine = "";
		grpLine = "";
		reasonDetail = "";
		timestamp = 0;
		timestamp = Clock.now();
	}

	/**
	 * Takes the client IP separately so the same request can also produce a record keyed by its
	 * origin IP. The policy and group fields stay empty when the request has no policy or user.
	 */
	public NxError(Request request, String cltIp) {
		key = "";
		domain = "";
		uname = "";
		this.cltIp = "";
		policyName = "";
		catnameLine = "";
		grpLine = "";
		reasonDetail = "";
		timestamp = 0;
		timestamp = Clock.now();
		domain = request.unicodeDomain;
		uname = request.getDisplayUser();
		this.cltIp = cltIp;
		if (request.policy != null) {
			policyName = request.policy.name;
		}
		if (request.user != null) {
			grpLine = request.user.getGrpLine();
		}
		catnameLine = request.catnameLine;
		reasonDetail = request.reasonDetail;
		key = String.format("%s,%s", this.cltIp, domain);
	}

	public NxError(Request request) {
		this(request, request.cltIp);
	}

	/**
	 * The key and timestamp are not written out; parse rebuilds the key and sets the timestamp to
	 * the time of parsing.
	 */
	public String toLine() {
		return String.format("%s|%s|%s|%s|%s|%s|%s", domain, uname, cltIp, policyName, catnameLine, grpLine, reasonDetail);
	}

	public static NxError create(String cltIp, String domain) {
		NxError nxError = new NxError();
		nxError.domain = domain;
		nxError.cltIp = cltIp;
		nxError.reasonDetail = ReasonText.getText(124);
		return nxError;
	}

	public static NxError parse(String line) {
		String[] tabs = line.split("\\|", -1);
		if (tabs.length != 7) {
			return null;
		}
		NxError nxError = new NxError();
		nxError.domain = tabs[0];
		nxError.uname = tabs[1];
		nxError.cltIp = tabs[2];
		nxError.policyName = tabs[3];
		nxError.catnameLine = tabs[4];
		nxError.grpLine = tabs[5];
		nxError.reasonDetail = tabs[6];
		nxError.key = String.format("%s,%s", nxError.cltIp, nxError.domain);
		return nxError;
	}

	@Override
	public String toString() {
		return "NxError{" +
		"kw=" + key +
		", domain=" + domain +
		", uname=" + uname +
		", cltIp=" + cltIp +
		", policyName=" + policyName +
		", catnameLine=" + catnameLine +
		", grpLine=" + grpLine +
		", reasonDetail=" + reasonDetail +
		", timestamp=" + timestamp +
		'}';
	}

}
