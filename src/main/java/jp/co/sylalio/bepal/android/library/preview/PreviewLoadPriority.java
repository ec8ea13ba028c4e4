/*
 * Ranks preview load requests by reason first and then by a process-wide sequence number, so that
 * among equal reasons the earlier request ranks higher. Each generator stamps one fixed reason,
 * and all generators share a single counter.
 */
package jp.co.sylalio.bepal.android.library.preview;

import java.util.concurrent.atomic.AtomicLong;

public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {
    @Override
    public int compareTo(PreviewLoadPriority that) {
        if (null == that) {
            throw new IllegalArgumentException("Cannot compare to null.");
        }
        // Greater is more urgent (PrioritizedTaskScheduler starts the greatest first), so the
        // order is reversed: IN_VIEW ranks above MEMORY_PRE_CACHE, which ranks above
        // DISK_PRE_CACHE, and an earlier request above a later one.
        int c = _reason.compareTo(that._reason);
        if (0 == c) {
            // Ties on reason fall back to comparing the sequence numbers as Long values.
            c = _tiebreaker.compareTo(that._tiebreaker);
        }
        return -c;
    }

    @Override
    public String toString() {
        return _reason.toString() + ", " + _tiebreaker.toString();
    }

    PreviewLoadPriority(LoadReason reason, Long tiebreaker) {
        _reason = reason;
        _tiebreaker = tiebreaker;
    }

    private final Long _tiebreaker;
    private final LoadReason _reason;
    /**
     * Shared by every generator; incrementAndGet makes the first tiebreaker 1 and each later one
     * strictly larger.
     */
    private static final AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0l);
    private static Long getLowestPriorityTiebreaker() {
        return _lowestPriorityTieBreaker.incrementAndGet();
    }

    public enum LoadReason {
        /**
         * Declaration order is the ranking used by compareTo, so reordering these constants
         * changes which loads go first.
         */
        IN_VIEW, MEMORY_PRE_CACHE, DISK_PRE_CACHE
    }

    public static class PreviewLoadPriorityGenerator {
        private final LoadReason _reason;
        public PreviewLoadPriorityGenerator(LoadReason reason) {
            _reason = reason;
        }
        public synchronized PreviewLoadPriority getNext() {
            return new PreviewLoadPriority(_reason, getLowestPriorityTiebreaker());
        }
    }
}
