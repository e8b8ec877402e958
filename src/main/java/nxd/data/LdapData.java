/*
 * Holds directory connection settings, with TYPE_AD, TYPE_LD and TYPE_ED as the allowed ldapType
 * values. sanitize cuts text, fixes the type, and builds dnsIp from valid IPs. The getters turn
 * flags and type into Y/N and short codes.
 */
package nxd.data;

import nxd.util.StringUtil;
import nxd.util.NetUtils;

public class LdapData extends FirstData {
	public static final int	TYPE_AD					= 1;
	public static final int	TYPE_LD					= 2;
	public static final int	TYPE_ED					= 3;
	public int				id						= 0;
	public String			host					= "";
	public String			admin					= "";
	public String			passwd					= "";
	public String			basedn					= "";
	public String			domain					= "";
	public int				period					= 0;
	public boolean			zoneTransfer			= false;
	public boolean			followReferral			= false;
	public int				ldapType				= 0;				// 1:ActiveDirectory, 2:OpenLdap, 3:Edap
	public String			passwdNotEncoded		= "";
	public String			excludeKeyword			= "";
	public boolean			useSsl					= false;
	public int				port					= 0;
	public String			sslCertificateCn		= "";
	public String			dnsIp					= "";
	public int				dnsTimeout				= 0;
	public boolean			dnsLoadBalance			= true;

	@Override
	public void sanitize() {
		this.host = StringUtil.truncate(this.host, 256);
		this.admin = StringUtil.truncate(this.admin, 256);
		this.basedn = StringUtil.truncate(this.basedn, 256);
		this.domain = StringUtil.truncate(this.domain, 256);
		// Any other type, including the default 0, becomes TYPE_AD. So after sanitize, getLdapType
		// never returns "".
		if (ldapType != LdapData.TYPE_AD && ldapType != LdapData.TYPE_LD && ldapType != LdapData.TYPE_ED) {
			this.ldapType = LdapData.TYPE_AD;
		}
		this.period = this.period < 0 ? 0 : this.period;
		this.excludeKeyword = StringUtil.truncate(this.excludeKeyword, 2000);
		this.dnsIp = StringUtil.truncate(this.dnsIp, 256).toLowerCase();
		// An empty dnsIp falls back to host. If host is a name rather than a valid IP, the filter
		// below drops it and dnsIp ends "".
		if (StringUtil.isEmpty(this.dnsIp)) {
			this.dnsIp =this.host;
		}
		// Splits on commas only. Unlike ClusterData, scanning goes on past three, but c < 3 stops
		// any further append, so at most three IPs are kept.
		String[] ipA = StringUtil.trimAll(this.dnsIp.split(","));
		this.dnsIp = "";
		int c = 0;
		for (String ip : ipA) {
			if (NetUtils.isValidIp(ip)) {
				if (c < 3) {
					if (c > 0) {
						this.dnsIp += ",";
					}
					this.dnsIp += ip;
					c++;
				}
			}
		}
		// The default dnsTimeout of 0 becomes 1.
		this.dnsTimeout = StringUtil.clamp(dnsTimeout, 1, 20);
		this.sslCertificateCn = StringUtil.truncate(sslCertificateCn, 256).toLowerCase();
		// The certificate name is cleared when SSL is off. port and passwdNotEncoded are never
		// checked.
		if (!this.useSsl) {
			this.sslCertificateCn = "";
		}
	}

	public String getZoneTransferYn() {
		if (this.zoneTransfer) {
			return "Y";
		} else {
			return "N";
		}
	}

	public String getFollowReferralYn() {
		if (this.followReferral) {
			return "Y";
		} else {
			return "N";
		}
	}

	public String getLdapType() {
		if (this.ldapType == LdapData.TYPE_AD) {
			return "AD";
		} else if (this.ldapType == LdapData.TYPE_LD) {
			return "LD";
		} else if (this.ldapType == LdapData.TYPE_ED) {
			return "ED";
		} else {
			return "";
		}
	}

	public boolean isActiveDirectory() {
		return this.ldapType == LdapData.TYPE_AD;
	}

	public boolean isOpenLdap() {
		return this.ldapType == LdapData.TYPE_LD;
	}

	public boolean isEdap() {
		return this.ldapType == LdapData.TYPE_ED;
	}
}
