package com.adventnet.ndr.engine;

import com.adventnet.ndr.data.NDRFlow;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Takes the translated records. Detection rules are not part of this code: a processed record goes
 * back to the reuse pool, from which the translator takes it again.
 */
public final class NDRProcessor {

    private static final NDRProcessor INSTANCE = new NDRProcessor();

    private final ConcurrentLinkedQueue<NDRFlow> processedRecords = new ConcurrentLinkedQueue<>();

    private NDRProcessor() {
    }

    public static NDRProcessor getInstance() {
        return INSTANCE;
    }

    public void processRecord(NDRFlow record) {
        if (record == null) {
            return;
        }
        processedRecords.offer(record);
    }

    /**
     * Returns a processed record, cleared for reuse, or null when none is waiting.
     */
    public NDRFlow getProcessedRecord() {
        NDRFlow record = processedRecords.poll();
        if (record != null) {
            record.clear();
        }
        return record;
    }
}
