/*
 * Holds a user group with normal and ft policy ids, an optional LDAP link, members, and ft start
 * and end times kept as text.
 */
package nxd.data;

import java.util.ArrayList;
import java.util.List;

import nxd.util.StringUtil;

public class GroupData extends FirstData {
	public int						id					= 0;
	public String					name				= "";
	public String					description			= "";
	public int						policyId			= 1;
	public int						ftPolicyId			= 0;
	public String					policyName			= "";
	public String					ftPolicyName		= "";
	public int						ldapId				= 0;
	public List<UserData>			userList			= new ArrayList<UserData>();
	public List<GroupUserRelationData>	groupUserRelationList	= new ArrayList<GroupUserRelationData>();
	public String					ftStime				= "";
	public String					ftEtime				= "";

	@Override
	public void sanitize() {
		name = StringUtil.truncate(name, 32);
		description = StringUtil.truncate(description, 100);
		// A value of 0 from StringUtil.toInt, which includes "0" and "", becomes "0000".
		if (StringUtil.toInt(ftStime) == 0) {
			ftStime = "0000";
		}
		if (StringUtil.toInt(ftEtime) == 0) {
			ftEtime = "0000";
		}

		// This is a text comparison with "2400", so for four-digit input such as "2500" the value
		// is capped to "2400".
		if (ftStime.compareTo("2400") > 0) {
			ftStime = "2400";
		}
		if (ftEtime.compareTo("2400") > 0) {
			ftEtime = "2400";
		}
		// Policy 0 falls back to 1, the field default.
		if (this.policyId == 0) {
			policyId = 1;
		}
	}

	/**
	 * getLdapYn and isLdapGroup both treat any ldapId above 0 as LDAP-linked.
	 */
	public String getLdapYn() {
		if (this.ldapId > 0) {
			return "Y";
		} else {
			return "N";
		}
	}

	/**
	 * Joins member names with ", ". An empty userList gives "".
	 */
	public String getUserLine() {
		StringBuilder out = new StringBuilder();
		int loop = 0;
		for (UserData userData : this.userList) {
			if (loop++ > 0) {
				out.append(", ");
			}
			out.append(userData.name);
		}
		return out.toString();
	}

	public boolean isLdapGroup() {
		if (this.ldapId > 0) {
			return true;
		}
		return false;
	}
}
