/*
 * Holds one filtering policy's switches, limits and category sets, and derives blockTime from a
 * configured time window. Nothing else sets blockTime, so updateTime must be called with the
 * current HHmm before blockTime is read.
 */
package app.model;

import java.util.BitSet;

/**
 * A filtering policy, one row of table policy (ConfigLoader fills it).
 */
public class Policy {
	public int id = 0;
	public String name = "";
	public boolean filteringEnabled = true;
	public boolean blockAll = false;
	public boolean blockTime = false; // computed by updateTime
	public String blockStime = ""; // HHmm
	public String blockEtime = ""; // HHmm
	public boolean unclassifiedBlock = false;
	public boolean adRemove = false;
	public boolean aRecordOnly = false;
	public boolean covertChannel = false;
	public boolean mailerWorm = false;
	public boolean internetQuota = false;
	public boolean logOnly = false;
	public boolean safeSearch = false;
	public boolean youtubeExempt = true;
	public int bandwidthLimit = 0; // MB per day, 0 = off
	public int maxDomainLength = 0;
	public int quotaLimit = 0; // minutes per day
	public int youtubeMode = 0; // 1 moderate, 2 strict
	public BitSet blockedCategories = new BitSet();
	public BitSet quotaCategories = new BitSet();

	public boolean safeSearchEnabled() {
		return safeSearch;
	}

	/**
	 * Sets blockTime when hhmm lies in [blockStime, blockEtime), wrapping past midnight when the
	 * start is later than the end. Equal or blank times mean no block time.
	 */
	public void updateTime(String hhmm) {
		// Blank or equal start and end times mean no window, so a policy with "0800" for both
		// never sets blockTime.
		if (blockStime.isEmpty() || blockEtime.isEmpty() || blockStime.equals(blockEtime)) {
			blockTime = false;
		} else if (blockStime.compareTo(blockEtime) < 0) {
			// A same-day window includes the start and excludes the end: with 0900–1700, 0900
			// blocks and 1700 does not.
			blockTime = hhmm.compareTo(blockStime) >= 0 && hhmm.compareTo(blockEtime) < 0;
		} else {
			// The window crosses midnight: with 2200–0600, 2330 and 0500 block, while 1200 does
			// not.
			blockTime = hhmm.compareTo(blockStime) >= 0 || hhmm.compareTo(blockEtime) < 0;
		}
	}

	@Override
	public String toString() {
		return "Policy{id=" + id + ", name=" + name + ", filteringEnabled=" + filteringEnabled + ", blockAll=" + blockAll
				+ ", blockTime=" + blockTime + ", blockStime=" + blockStime + ", blockEtime=" + blockEtime
				+ ", unclassifiedBlock=" + unclassifiedBlock + ", adRemove=" + adRemove + ", aRecordOnly=" + aRecordOnly
				+ ", covertChannel=" + covertChannel + ", mailerWorm=" + mailerWorm + ", internetQuota=" + internetQuota
				+ ", logOnly=" + logOnly + ", safeSearch=" + safeSearch + ", youtubeMode=" + youtubeMode
				+ ", bandwidthLimit=" + bandwidthLimit + ", maxDomainLength=" + maxDomainLength + ", quotaLimit=" + quotaLimit
				+ ", blockedCategories=" + blockedCategories + ", quotaCategories=" + quotaCategories + '}';
	}
}
