package com.adventnet.ndr.dedup;

import com.adventnet.ndr.dedup.model.FlowMeta;
import com.github.benmanes.caffeine.cache.Expiry;

import java.util.concurrent.TimeUnit;

/**
 * Per-entry variable expiry policy for the dedup Caffeine cache.
 *
 * <p>TTL is always measured from the entry's {@link FlowMeta#getCollectionTime()}.
 *
 * <p>On every <em>write</em> (insert or update) the remaining time is
 * recalculated as {@code ttlWindowMillis - elapsed} from {@code collectionTime}.
 * On every <em>read</em> the <em>current</em> expiry duration is returned as-is,
 * so a read never extends an entry's lifetime.
 */
public final class DedupExpiryPolicy implements Expiry<Long, FlowMeta> {

    private final long ttlWindowMillis;

    /**
     * @param ttlWindowMillis total dedup TTL window in milliseconds
     */
    public DedupExpiryPolicy(long ttlWindowMillis) {
        this.ttlWindowMillis = ttlWindowMillis;
    }

    /**
     * Called when a new entry is inserted into the cache.
     * Returns the remaining nanoseconds until the tracking window expires.
     */
    @Override
    public long expireAfterCreate(Long key, FlowMeta value, long currentTime) {
        return computeRemainingNanos(value);
    }

    /**
     * Called when an existing entry is replaced (write).
     * Recalculates the remaining expiry window from the entry's collectionTime.
     */
    @Override
    public long expireAfterUpdate(Long key, FlowMeta value, long currentTime,
            long currentDuration) {
        // currentDuration is ignored, so an update that carries a different collectionTime moves
        // the deadline.
        return computeRemainingNanos(value);
    }

    /**
     * Called on every read. Returns the CURRENT expiry duration unchanged.
     */
    @Override
    public long expireAfterRead(Long key, FlowMeta value, long currentTime,
            long currentDuration) {
        return currentDuration;
    }

    /**
     * Computes the remaining nanoseconds until the TTL window expires,
     * measured from the entry's {@code collectionTime}.
     *
     * @return remaining nanoseconds, or 0 if already expired
     */
    private long computeRemainingNanos(FlowMeta value) {
        // Uses wall-clock millis rather than Caffeine's currentTime ticker, because collectionTime
        // is an epoch timestamp. With a TTL of 60000 and collection 15000 ms ago, 45000 ms remain,
        // returned as 45,000,000,000 ns.
        long elapsedMillis = System.currentTimeMillis() - value.getCollectionTime();
        long remainingMillis = ttlWindowMillis - elapsedMillis;
        // A flow collected more than one window ago gets 0, which Caffeine treats as already
        // expired.
        if (remainingMillis <= 0) {
            return 0;
        }
        return TimeUnit.MILLISECONDS.toNanos(remainingMillis);
    }
}
