/*
 * Holds general appliance settings: block redirect IPs, login, syslog, netflow, log retention,
 * backups, admin domain and agent policy period. sanitize cuts text fields and clamps some
 * numbers.
 */
package nxd.data;

import nxd.util.StringUtil;

public class ConfigData extends FirstData {
	public String	blockRediIp					= "";
	public String	rfBlockRediIp				= "";
	public String	ipv6BlockRediIp				= "";
	public boolean	enableLogin					= false;
	public boolean	disableLoginRedirection		= false;
	public String	loginDomain					= "";
	public String	logoutDomain				= "";
	public int		loginSessionTtl				= 0;
	public String	syslogHost					= "";
	public int		syslogPort					= 0;
	public boolean	exportBlockedOnly			= false;
	public boolean	fromEachNode				= false;
	public boolean	remoteLogging				= false;
	public String	netflowIp					= "";
	public int		netflowPort					= 0;
	public boolean	useNetflow					= false;
	public boolean	bypassMsUpdate				= false;
	public int		logRetentionDays			= 0;
	public boolean	sslOnly						= false;
	public int		autoBackupDays				= 0;
	public String	adminDomain					= "";
	public int		agentPolicyUpdatePeriod		= 0;

	@Override
	public void sanitize() {
		blockRediIp = StringUtil.truncate(blockRediIp, 100);
		rfBlockRediIp = StringUtil.truncate(rfBlockRediIp, 100);
		ipv6BlockRediIp = StringUtil.truncate(ipv6BlockRediIp, 100);
		loginDomain = StringUtil.truncate(loginDomain, 256);
		logoutDomain = StringUtil.truncate(logoutDomain, 256);
		// Clamped values: loginSessionTtl 5 to 1440, logRetentionDays 0 to 400, autoBackupDays 0
		// to 30, and agentPolicyUpdatePeriod 60 to 600. So the defaults of 0 become 5 and 60.
		// syslogPort, netflowPort and the booleans are never checked.
		loginSessionTtl = StringUtil.clamp(loginSessionTtl, 5, 1440);
		syslogHost = StringUtil.truncate(syslogHost, 100);
		netflowIp = StringUtil.truncate(netflowIp, 100);
		logRetentionDays = StringUtil.clamp(logRetentionDays, 0, 400);
		autoBackupDays = StringUtil.clamp(autoBackupDays, 0, 30);
		adminDomain = StringUtil.truncate(adminDomain, 256);
		agentPolicyUpdatePeriod = StringUtil.clamp(agentPolicyUpdatePeriod, 60, 600);
	}
}
