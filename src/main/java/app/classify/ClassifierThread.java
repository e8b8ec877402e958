/*
 * Runs one daemon worker loop that takes domains from the shared DomainClassifier, classifies each
 * one with retries, and stores the result. When the queue is empty, or when any step throws, it
 * waits a second and carries on, so the thread never ends on its own.
 */
package app.classify;

import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A classifier worker: takes a queued domain, classifies its site and saves the result.
 */
public class ClassifierThread extends Thread {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final DomainClassifier dc;

    public ClassifierThread(DomainClassifier dc, int index) {
        this.dc = dc;
        setName("Classifier-" + index);
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            try {
                String domain = dc.pollDomain();
                if (StringUtil.isEmpty(domain)) {
                    StringUtil.sleep(1000);
                    continue;
                }
                classifyAndSave(domain);
            } catch (Exception ex) {
                log.error("CTr, {}", ex.toString());
                StringUtil.sleep(1000);
            }
        }
    }

    private void classifyAndSave(String domain) {
        // Domains that are already classified, or that have no DNS record, are skipped, so no
        // fetch is spent on them.
        if (dc.isClassified(domain) || !dc.hasDnsRecord(domain)) {
            return;
        }

        ScanResult r = dc.classify(domain);
        // Retries while errorFlag is set, up to maxRetries more times. With maxRetries 2, a domain
        // that fails every time is classified three times, and the last error result is kept.
        for (int tries = 0; r.errorFlag && tries < DomainClassifier.maxRetries; tries++) {
            r = dc.classify(domain);
        }

        // Only a positive category with a score at or above the threshold goes into the category
        // list. The result row is inserted in every case, including error results.
        if (r.categoryId > 0 && r.score >= DomainClassifier.classifiedThreshold) {
            dc.saveJahasCategory(r);
        }
        dc.insertClassified(r);
        dc.flushRuleHits();

        log.info("CTcS, {} classified, category = {}, score = {}", domain, r.categoryId, r.score);
    }
}
