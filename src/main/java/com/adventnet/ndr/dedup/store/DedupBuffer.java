package com.adventnet.ndr.dedup.store;

import com.adventnet.ndr.dedup.config.DedupConfig;
import com.adventnet.ndr.dedup.model.FlowMeta;
import com.adventnet.ndr.dedup.util.MacAddrUtil;
import com.adventnet.ndr.streamtodb.pgsql.PostgresCopyIngestor;
import com.adventnet.netflow.utils.CustomStrBuilder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Buffers unique flows as COPY text rows (',' delimited, empty field = NULL) for the current
 * NDR_Asset_Raw table and writes them in batches through {@link PostgresCopyIngestor}.
 */
public final class DedupBuffer {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.dedup");

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private static volatile DedupBuffer instance = null;

    private final int bufferRows;
    private final int maxBufferRows;
    private final int maxFlushRetries;

    // Guards current, pending and heldRows; never held during a database write.
    private final Object appendLock = new Object();
    // One writer at a time, so batches reach the table in the order they were filled.
    private final Object flushLock = new Object();
    private Batch current;
    private final ArrayDeque<Batch> pending = new ArrayDeque<>();
    private int heldRows = 0;
    private final AtomicLong droppedFlowCount = new AtomicLong(0L);

    private static final class Batch {
        private final CustomStrBuilder rows;
        private int rowCount = 0;
        private int failedAttempts = 0;

        private Batch(int capacity) {
            rows = new CustomStrBuilder(capacity);
        }
    }

    private DedupBuffer() {
        DedupConfig config = DedupConfig.getInstance();
        bufferRows = config.getBufferRows();
        maxBufferRows = config.getMaxBufferRows();
        maxFlushRetries = config.getMaxFlushRetries();
        current = newBatch();
    }

    public static DedupBuffer getInstance() {
        if (instance == null) {
            synchronized (DedupBuffer.class) {
                if (instance == null) {
                    instance = new DedupBuffer();
                }
            }
        }
        return instance;
    }

    /**
     * Copies the flow's values into a row at once, since the caller recycles the FlowMeta right
     * after. A full batch is written before returning. With maxBufferRows rows already held, the
     * flow is dropped and counted.
     */
    public void appendFlow(FlowMeta flowMeta, long uid) {
        synchronized (appendLock) {
            if (heldRows >= maxBufferRows) {
                droppedFlowCount.incrementAndGet();
                return;
            }
            appendRow(current.rows, flowMeta, uid);
            current.rowCount++;
            heldRows++;
            if (current.rowCount < bufferRows) {
                return;
            }
            pending.add(current);
            current = newBatch();
        }
        writePending(false);
    }

    /**
     * Writes every buffered row. A batch that fails stays for the next flush; on the final flush
     * (shutdown) it is tried again at once. Either way a batch is given up after failing
     * 1 + maxFlushRetries times.
     */
    public void flushRemaining(boolean isFinalFlush) {
        synchronized (appendLock) {
            if (current.rowCount > 0) {
                pending.add(current);
                current = newBatch();
            }
        }
        writePending(isFinalFlush);
    }

    public long getAndResetDroppedFlowCount() {
        return droppedFlowCount.getAndSet(0L);
    }

    private void writePending(boolean retryNow) {
        synchronized (flushLock) {
            Batch batch;
            while ((batch = peekPending()) != null) {
                if (!write(batch)) {
                    batch.failedAttempts++;
                    if (batch.failedAttempts <= maxFlushRetries) {
                        if (retryNow) {
                            continue;
                        }
                        return;
                    }
                    LOGGER.log(Level.SEVERE, "DedupBuffer: giving up {0} rows after {1} failed attempts", new Object[]{batch.rowCount, batch.failedAttempts});
                }
                synchronized (appendLock) {
                    pending.poll();
                    heldRows -= batch.rowCount;
                }
            }
        }
    }

    private Batch peekPending() {
        synchronized (appendLock) {
            return pending.peek();
        }
    }

    private boolean write(Batch batch) {
        AssetRawDataTableHandler handler = AssetRawDataTableHandler.getInstance();
        String table = handler.getCurrent_ASSET_Raw_Table();
        try {
            long copied = PostgresCopyIngestor.getInstance().ingest(table, batch.rows, handler.getCurrent_ASSET_Raw_Table_CopySQL());
            handler.incrementCurrent_ASSET_Raw_Table_RowCount(copied);
            if (handler.isRowCountExceededForCurrent_ASSET_Raw_Table()) {
                handler.rotateAssetRawTable();
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "DedupBuffer: writing " + batch.rowCount + " rows to " + table + " failed", e);
            return false;
        }
    }

    private Batch newBatch() {
        return new Batch(Math.min(bufferRows, 1000) * 160);
    }

    /**
     * Columns in the order of the NDR_Asset_Raw CREATE statement.
     */
    private static void appendRow(CustomStrBuilder sb, FlowMeta fm, long uid) {
        sb.append(uid).append(',');
        appendAddr(sb, fm.getSrcAddr());
        appendAddr(sb, fm.getDstAddr());
        sb.append(fm.getSrcAssetId()).append(',')
                .append(fm.getDstAssetId()).append(',')
                .append(fm.getAppId()).append(',')
                .append(fm.getProtocol()).append(',')
                .append(fm.getSrcPort()).append(',')
                .append(fm.getDstPort()).append(',')
                .append(fm.getOctets()).append(',')
                .append(fm.getPackets()).append(',');
        appendTime(sb, fm.getFlowStartTime());
        appendTime(sb, fm.getFlowEndTime());
        appendTime(sb, fm.getCollectionTime());
        sb.append(fm.getSrcAS()).append(',')
                .append(fm.getDstAS()).append(',')
                .append(fm.getTos()).append(',')
                .append(fm.getTcpFlags()).append(',')
                .append(fm.getNbarAppID()).append(',');
        appendMac(sb, fm.getSrcMac());
        sb.append(',');
        appendMac(sb, fm.getDstMac());
        sb.append('\n');
    }

    private static void appendAddr(CustomStrBuilder sb, byte[] addr) {
        try {
            sb.append(InetAddress.getByAddress(addr).getHostAddress());
        } catch (UnknownHostException e) {
            // Neither 4 nor 16 bytes: the column default.
            sb.append("0.0.0.0");
        }
        sb.append(',');
    }

    private static void appendTime(CustomStrBuilder sb, long epochMillis) {
        sb.append(TIME_FORMAT.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))).append(',');
    }

    //An unset MAC (-1) stays an empty field, which COPY reads as NULL
    private static void appendMac(CustomStrBuilder sb, long mac) {
        if (mac != -1L) {
            sb.append(MacAddrUtil.toMacString(mac));
        }
    }
}
