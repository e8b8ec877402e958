/*
 * Keeps a bounded, insertion-ordered set of domains behind one lock, shared by threads that add
 * and classifier threads that poll.
 */
package app.classify;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Domains waiting for the classifier threads: first in, first out, no duplicates.
 */
public class DomainQueue {

    /**
     * Once 10000 domains are waiting, add refuses new ones instead of growing the set.
     */
    private static final int maxSize = 10000;

    private final LinkedHashSet<String> domains = new LinkedHashSet<>();

    public synchronized boolean add(String domain) {
        if (domains.size() >= maxSize) {
            return false;
        }
        // A domain that is already queued also gives false, just as a full queue does.
        return domains.add(domain);
    }

    public synchronized int size() {
        return domains.size();
    }

    public synchronized String poll() {
        // The iterator's first element is the oldest insertion, and removing it through the
        // iterator keeps the set consistent.
        Iterator<String> it = domains.iterator();
        if (!it.hasNext()) {
            return null;
        }
        String domain = it.next();
        it.remove();
        return domain;
    }
}
