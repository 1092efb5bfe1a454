/*
 * Exercises AssetRawDataTableHandler and DedupBuffer against a small fixture table registered in
 * the metatable. The tests run in order and share state: UIDs 900 to 903 and 907 accumulate in the
 * fixture. Renaming the fixture to its _off name makes every insert fail until it is renamed back.
 * Order 5's rotation depends on the fixture's row count reaching 7.
 */
package com.adventnet.ndr.dedup.store;

import com.adventnet.ndr.dedup.model.FlowMeta;
import com.adventnet.netflow.utils.DBQueryUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * UIDs across restarts and table rotation, NDR_SYSTEM_PROPERTIES, and DedupBuffer's batches, retries and memory cap. The open raw
 * table at start is a fixture holding UID 900; batches of 2 rows, at most 3 rows held, 1 retry,
 * rotation at 7 rows.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DedupBufferTest {

    private static final String FIXTURE = "NDR_Asset_Raw_fixture";

    @BeforeAll
    static void setUp() throws Exception {
        Path home = Files.createTempDirectory("ndr-home");
        Files.createDirectories(home.resolve("conf/ndr"));
        Files.writeString(home.resolve("conf/ndr/DedupConfig.properties"),
                "netflow.dedup.bufferRows=2\nnetflow.dedup.maxBufferRows=3\nnetflow.dedup.maxFlushRetries=1\n");
        System.setProperty("server.home", home.toString());
        // CstoreNDRAssetRawSplit=7 is the row count at which the raw table rotates.
        System.setProperty("CstoreNDRAssetRawSplit", "7");
        sql("CREATE FOREIGN TABLE IF NOT EXISTS NDR_Asset_RawMetatable ( START_INDEX bigint NOT NULL, END_INDEX bigint NOT NULL, LOOKUP_TABLENAME varchar(100) NOT NULL ) SERVER CSTORE_SERVER");
        sql("delete from NDR_Asset_RawMetatable");
        sql("drop table if exists " + FIXTURE + ", " + FIXTURE + "_off");
        sql("create table " + FIXTURE + " (UID bigint, SRC_ADDR_ID inet, DST_ADDR_ID inet, SRC_ASSET_ID bigint, DST_ASSET_ID bigint, APP_ID int, "
                + "PROT_ID int, PORT int, DST_PORT int, OCTETS bigint, PACKETS bigint, FLOW_START_TIME timestamp, FLOW_END_TIME timestamp, "
                + "COLLECTION_TIME timestamp, SRC_AS int, DST_AS int, TOS int, TCP_FLAGS int, NBAR_APP_ID bigint, SRC_MAC_ADDR varchar(45), DST_MAC_ADDR varchar(45))");
        sql("insert into " + FIXTURE + " (UID) values (900)");
        // Range 0 to -1 registers the fixture as the open table. The stored UID, 500, is lower
        // than the fixture's 900.
        sql("insert into NDR_Asset_RawMetatable values (0, -1, '" + FIXTURE + "')");
        sql("insert into NDR_SYSTEM_PROPERTIES values ('ASSET_RAW_UID', '500') on conflict (PARAMETER) do update set PARAMVALUE = '500'");
        // Removes any FLOW_TEST_PARAM left from an earlier run, so Order 2 starts from its
        // default.
        sql("delete from NDR_SYSTEM_PROPERTIES where PARAMETER = 'FLOW_TEST_PARAM'");
    }

    @AfterAll
    static void tearDown() {
        // The fixture spans all time; the database is shared with later test classes.
        sql("delete from NDR_Asset_RawMetatable where LOOKUP_TABLENAME = '" + FIXTURE + "'");
        sql("drop table " + FIXTURE);
    }

    @Test
    @Order(1)
    void uidsContinueAboveTheStoredValueAndTheOpenTablesMax() {
        AssetRawDataTableHandler handler = AssetRawDataTableHandler.getInstance();
        assertEquals(FIXTURE, handler.getCurrent_ASSET_Raw_Table());
        // The next UID is one above the larger of stored 500 and fixture maximum 900, giving 901.
        assertEquals(901L, handler.nextUID());
    }

    @Test
    @Order(2)
    void systemPropertiesAreAddedReadAndUpdated() throws Exception {
        AssetRawDataTableHandler handler = AssetRawDataTableHandler.getInstance();
        assertEquals("none", handler.getFromNDRSystemProperties("FLOW_TEST_PARAM", "none"));
        // The second call updates the existing row instead of adding one, so a single row ends up
        // holding b.
        handler.addOrUpdateInNDRSystemProperties("FLOW_TEST_PARAM", "a");
        handler.addOrUpdateInNDRSystemProperties("FLOW_TEST_PARAM", "b");
        assertEquals("b", handler.getFromNDRSystemProperties("FLOW_TEST_PARAM", "none"));
        assertEquals("1", DBQueryUtil.getInstance().executeQueryForSingleValue(
                "select count(*) from NDR_SYSTEM_PROPERTIES where PARAMETER = 'FLOW_TEST_PARAM'", null));
    }

    @Test
    @Order(3)
    void failedBatchIsKeptAndRetriedWhileFlowsPastTheCapAreDroppedAndCounted() {
        DedupBuffer buffer = DedupBuffer.getInstance();
        // With the table renamed away, every insert fails. 901 to 903 are held, reaching the cap
        // of 3, so 904 is dropped and counted once.
        sql("alter table " + FIXTURE + " rename to " + FIXTURE + "_off");
        for (long uid = 901; uid <= 904; uid++) {
            buffer.appendFlow(meta(), uid);
        }
        // Reading the count resets it, so a second read gives 0.
        assertEquals(1L, buffer.getAndResetDroppedFlowCount());
        assertEquals(0L, buffer.getAndResetDroppedFlowCount());
        sql("alter table " + FIXTURE + "_off rename to " + FIXTURE);
        // After the rename back, flushRemaining writes the held rows, 901 to 903.
        buffer.flushRemaining(false);
        assertEquals(List.of("900", "901", "902", "903"), uids(FIXTURE));
    }

    @Test
    @Order(4)
    void batchIsGivenUpAfterMaxRetries() {
        DedupBuffer buffer = DedupBuffer.getInstance();
        // The batch of 905 and 906 fails while the table is renamed and, with one retry allowed,
        // is discarded. Only 907, appended after the rename back, is written.
        sql("alter table " + FIXTURE + " rename to " + FIXTURE + "_off");
        buffer.appendFlow(meta(), 905);
        buffer.appendFlow(meta(), 906);
        buffer.flushRemaining(false);
        sql("alter table " + FIXTURE + "_off rename to " + FIXTURE);
        buffer.appendFlow(meta(), 907);
        buffer.flushRemaining(false);
        assertEquals(List.of("900", "901", "902", "903", "907"), uids(FIXTURE));
    }

    @Test
    @Order(5)
    void tableRotatesWhenItsRowCountReachesTheSplit() {
        DedupBuffer buffer = DedupBuffer.getInstance();
        AssetRawDataTableHandler handler = AssetRawDataTableHandler.getInstance();
        // The fixture holds 5 rows (900 to 903 and 907); 908 and 909 bring it to 7, the split, so
        // a new table becomes current. Afterwards the fixture's END_INDEX is positive, while the
        // new entry's is not.
        buffer.appendFlow(meta(), 908);
        buffer.appendFlow(meta(), 909);
        String next = handler.getCurrent_ASSET_Raw_Table();
        assertNotEquals(FIXTURE, next);
        assertEquals(7, uids(FIXTURE).size());
        assertEquals(List.of(FIXTURE + "|true", next + "|false"), DBQueryUtil.getInstance().executeQueryForSingleColumn(
                "select LOOKUP_TABLENAME || '|' || (END_INDEX > 0) from NDR_Asset_RawMetatable order by END_INDEX desc", null));
        // 910 must land in the new table, showing that writes follow the rotation.
        buffer.appendFlow(meta(), 910);
        buffer.flushRemaining(false);
        assertEquals(List.of("910"), uids(next));
    }

    /**
     * Fixed flow fields; only the UID passed to appendFlow varies between rows.
     */
    private static FlowMeta meta() {
        return new FlowMeta(new byte[]{10, 0, 0, 5}, new byte[]{10, 0, 0, 6}, 40000, 443, (short) 6, 443L, 2L, 200L,
                1700000000000L, 1700000000000L, 1700000000000L, 100L, 200L, (short) 27, (short) 16, -1L, 1L, 7L, -1L,
                (short) 24, (short) 16, (byte) 0, (byte) 0, null, null, null, null, -1L, -1L);
    }

    /**
     * Returns a table's UIDs in ascending order, as text.
     */
    private static List<String> uids(String table) {
        return DBQueryUtil.getInstance().executeQueryForSingleColumn("select UID from " + table + " order by UID", null);
    }

    /**
     * Fails the test, naming the SQL, when executeUpdate reports false.
     */
    private static void sql(String sql) {
        assertTrue(DBQueryUtil.getInstance().executeUpdate(sql, null), sql);
    }
}
