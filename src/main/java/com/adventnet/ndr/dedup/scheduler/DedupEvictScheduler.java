/*
 * Runs periodic cleanup on one daemon thread: it makes the Caffeine cache process pending
 * evictions, logs the engine's entry count, flushes the dedup buffer, saves the current asset-raw
 * UID, clears the engine's processed queue and reports flows dropped since the previous run. stop
 * has nothing to shut down until start has run. The first run lands on the next wall-clock minute,
 * and each later run starts a fixed delay after the previous one finishes.
 */
package com.adventnet.ndr.dedup.scheduler;

import com.adventnet.ndr.dedup.DedupEngine;
import com.adventnet.ndr.dedup.config.DedupConfig;
import com.adventnet.ndr.dedup.model.FlowMeta;
import com.adventnet.ndr.dedup.store.AssetRawDataTableHandler;
import com.adventnet.ndr.dedup.store.DedupBuffer;
import com.github.benmanes.caffeine.cache.Cache;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler to periodically trigger cache eviction (cleanup)
 */
public final class DedupEvictScheduler {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.dedup");
    private final long evictSchedulerMillis;
    private final Cache<Long, FlowMeta> cache;
    private final DedupEngine dedupEngine;
    private ScheduledExecutorService scheduler = null;

    /**
     * Creates a scheduler for cache eviction.
     *
     * @param cache the Caffeine cache to maintain
     */
    public DedupEvictScheduler(Cache<Long, FlowMeta> cache, DedupEngine dedupEngine) {
        this.cache = cache;
        this.dedupEngine = dedupEngine;
        // Read once at construction, so a later config change does not alter the delay of a
        // scheduler already built.
        this.evictSchedulerMillis = DedupConfig.getInstance().getEvictSchedulerMillis();
    }

    /**
     * Starts the scheduler.
     */
    public void start() {
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DedupEvictScheduler");
            // A daemon thread does not keep the JVM alive if stop is never called.
            t.setDaemon(true);
            return t;
        });
        long initialDelayMillis = getInitialDelayForNextRun();
        // The delay is counted from the end of each run, so after the minute-aligned first run the
        // schedule drifts by however long each run takes.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                cache.cleanUp();
                LOGGER.log(Level.INFO, "CaffeineCache entry count after eviction: {0}", dedupEngine.getCacheEntryCount());
                DedupBuffer.getInstance().flushRemaining(false);
                AssetRawDataTableHandler.getInstance().updateAssetRawUIDInNDRSystemProperties();
                dedupEngine.clearProcessedQueue();
                long droppedLastMinute = DedupBuffer.getInstance().getAndResetDroppedFlowCount();
                if (droppedLastMinute > 0) {
                    LOGGER.log(Level.WARNING, "DedupBuffer: {0} flows dropped due to backpressure in the last minute", droppedLastMinute);
                }

            } catch (Exception e) {
                // Catching here keeps the schedule alive, because an exception escaping a
                // scheduleWithFixedDelay task cancels all of its later runs.
                LOGGER.log(Level.SEVERE, "DedupEvictScheduler encountered an error", e);
            }
        }, initialDelayMillis, evictSchedulerMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the scheduler gracefully.
     */
    public void stop() {
        if (scheduler != null) {
            LOGGER.log(Level.INFO, "Stopping DedupEvictScheduler");
            scheduler.shutdown();
            try {
                // Gives a run in progress up to 5 seconds to finish before interrupting it.
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                    LOGGER.log(Level.WARNING, "DedupEvictScheduler did not terminate gracefully, forced shutdown");
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Calculates the initial delay in milliseconds until the next minute boundary.
     *
     * @return delay in milliseconds until the next minute boundary
     */
    static long getInitialDelayForNextRun() {
        LocalDateTime now = LocalDateTime.now();
        // Example: at 10:15:42.300, adding a minute gives 10:16:42.300 and clearing seconds gives
        // 10:16:00, a delay of 17,700 ms; at exactly 10:15:00.000 the delay is a full 60,000 ms,
        // never zero.
        LocalDateTime nextRun = now.plusMinutes(1).withSecond(0).withNano(0);
        return Duration.between(now, nextRun).toMillis();
    }
}
