/*
 * Holds a user's identity, validity and policy assignment, and works out which policy and log
 * group apply. The user's own policy outranks group policies, and only the first entry of groups
 * is consulted.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A user as the request path sees it. DicLoader fills the fields from the user, grp and grp_user
 * tables; the anonymous user is made by Request.setAnonUser.
 */
public class User {
	public String name = "";
	public String token = "";
	public boolean anonymous = false;
	public boolean exempt = false;
	public int expireTime = 0; // epoch seconds, 0 = never
	public int policyId = 0;
	public int ftPolicyId = 0;
	public String ip = ""; // static IPs, comma list of IPs, a-b ranges or CIDR
	public String grpLine = "";
	public List<int[]> groups = new ArrayList<int[]>(); // {grp id, policy_id, ft_policy_id}, by grp id

	public User() {
	}

	/**
	 * Returns {policyId, groupId}: the user's own policy when set, else the first group's, else
	 * {0, 0}. The free-time policy wins when freeTime is on and it is set.
	 */
	public int[] getPolicyIds(boolean freeTime) {
		// The group id comes from the first group even when the user's own policy wins.
		int grpId = groups.isEmpty() ? 0 : groups.get(0)[0];
		if (policyId > 0) {
			// Example: policyId 3 and ftPolicyId 7 with freeTime on give {7, grp}; with ftPolicyId
			// 0 they give {3, grp}.
			return new int[] { (freeTime && ftPolicyId > 0) ? ftPolicyId : policyId, grpId };
		}
		if (!groups.isEmpty()) {
			int[] g = groups.get(0);
			return new int[] { (freeTime && g[2] > 0) ? g[2] : g[1], grpId };
		}
		// With neither an own nor a group policy, both the policy id and the group id are 0.
		return new int[] { 0, 0 };
	}

	public String getGrpLine() {
		return grpLine;
	}

	@Override
	public String toString() {
		return "User{name=" + name + ", token=" + token + ", anonymous=" + anonymous + ", exempt=" + exempt
				+ ", expireTime=" + expireTime + ", policyId=" + policyId + ", ftPolicyId=" + ftPolicyId
				+ ", ip=" + ip + ", grpLine=" + grpLine + '}';
	}
}
