/*
 * Keeps process-wide request counters and sets of distinct users, client IPs and domains. record()
 * and the count methods feed them, and the getters read them. Every method locks the single
 * instance, so counters and maps change and are read under one lock.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

import app.thread.Request;
import nxd.util.Clock;

public class RequestStats {
  private static RequestStats instance = null;
  private int startTime = 0;
  private int reqCnt = 0;
  private int blockCnt = 0;
  private int malwareCnt = 0;
  private int fwdErrCnt = 0;
  private int ruleHitCnt = 0;
  private int unknownCnt = 0;

  /**
   * These maps are used as sets. Only keys matter, values are always null, and the sizes give the
   * distinct counts.
   */
  private Map<String, Object> userSet = null;
  private Map<String, Object> cltIpSet = null;
  private Map<String, Object> domainSet = null;

  private int domainTestCnt = 0;


  private RequestStats() {
    startTime = Clock.currentTime();
    userSet = new HashMap<>();
    cltIpSet = new HashMap<>();
    domainSet = new HashMap<>();
  }


  public static synchronized RequestStats getInstance() {
    if (instance == null) {
      instance = new RequestStats();
    }

    return instance;
  }


  /**
   * startTime and fwdErrCnt are left alone, so uptime keeps running and forward errors are cleared
   * only through resetFwdErr().
   */
  public synchronized void reset() {
    reqCnt = 0;
    blockCnt = 0;
    malwareCnt = 0;
    ruleHitCnt = 0;
    unknownCnt = 0;
    userSet.clear();
    cltIpSet.clear();
    domainSet.clear();

    domainTestCnt = 0;
  }


  public synchronized void record(Request rq) {
    reqCnt++;

    // blockCnt rises here for a blocked request and also in countMalware(), countRuleHit() and
    // countUnknown().
    if (rq.blockFlag)
      blockCnt++;

    if (!domainSet.containsKey(rq.unicodeDomain))
      domainSet.put(rq.unicodeDomain, null);

    String user = rq.user.name;
    if (rq.hasRealUname())
      user = rq.getRealUname();

    if (!(user.equals(rq.cltIp)) && !userSet.containsKey(user))
      userSet.put(user, null);

    if (!cltIpSet.containsKey(rq.cltIp))
      cltIpSet.put(rq.cltIp, null);
  }


  public synchronized void countMalware() {
    blockCnt++;
    malwareCnt++;
  }

  public synchronized void countRuleHit() {
    blockCnt++;
    ruleHitCnt++;
  }

  public synchronized void countUnknown() {
    blockCnt++;
    unknownCnt++;
  }


  public synchronized int getReqCnt() {
    return reqCnt;
  }

  public synchronized int getBlockCnt() {
    return blockCnt;
  }

  public synchronized int getUserCnt() {
    return userSet.size();
  }

  public synchronized int getCltIpCnt() {
    return cltIpSet.size();
  }

  public synchronized int getDomainCnt() {
    return domainSet.size();
  }

  public synchronized int getUptime() {
    return Clock.currentTime() - startTime;
  }

  public synchronized int getMalwareCnt() {
    return malwareCnt;
  }

  public synchronized int getRuleHitCnt() {
    return ruleHitCnt;
  }

  public synchronized int getUnknownCnt() {
    return unknownCnt;
  }


  public synchronized void countFwdErr() {
    // Capped at 1000. Once the cap is reached, further errors go uncounted until resetFwdErr().
    if (fwdErrCnt >= 1000) {
      return;
    }

    fwdErrCnt++;
  }

  public synchronized void resetFwdErr() {
    fwdErrCnt = 0;
  }

  public synchronized int getFwdErrCnt() {
    return fwdErrCnt;
  }


  public synchronized void countDomainTest() {
    domainTestCnt++;
  }

  public synchronized int getDomainTestCnt() {
    return domainTestCnt;
  }


  @Override
  public synchronized String toString() {
    return String.format("reqCnt = %s, blockCnt = %s, domainCnt = %s, userCnt = %s, cltIpCnt = %s, malwareCnt = %s, fwdErrCnt = %s, domainTestCnt = %s",
        reqCnt, blockCnt, domainSet.size(), userSet.size(), cltIpSet.size(), malwareCnt, fwdErrCnt, domainTestCnt);
  }
}
