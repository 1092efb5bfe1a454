/*
 * Drives the deduplication engine end to end against the database. Flows go in through
 * deDuplicate, and unique ones land in the current asset raw table. Each test reads its rows back
 * as pipe-joined text built by ROW, so a whole row compares as one string. All tests share one
 * engine, one config and one raw table, and the order annotations fix their sequence, because
 * later tests rely on the engine started first and on the scheduler started in Order 4. Each test
 * uses its own source ports, so PORT picks out its rows. written flushes the buffer before
 * reading, while rows does not.
 */
package com.adventnet.ndr.dedup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ndr.dedup.store.AssetRawDataTableHandler;
import com.adventnet.ndr.dedup.store.DedupBuffer;
import com.adventnet.netflow.flow.packets.Flow;
import com.adventnet.netflow.flow.packets.FlowAddr;
import com.adventnet.netflow.flow.packets.V5_Flow;
import com.adventnet.netflow.flow.packets.V9_Flow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.sflow.SFlowSample;
import com.adventnet.netflow.utils.DBQueryUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Start from two threads, deduplication, storage of unique flows, the periodic scheduler and shutdown, as the host drives them; TTL 3 s, scheduler every 2 s once started, batches of
 * one row (each unique flow is written at once). Shutdown is final for the JVM, so it runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DedupEngineTest {

    /**
     * START and END are epoch millis with non-zero milliseconds, so a row that lost precision or
     * shifted zone fails the string comparison. Every flow gets END as its flow time, and V5-style
     * flows get START as their start time.
     */
    private static final long START = 1700000000123L;
    private static final long END = 1700000004567L;

    /**
     * Joins a row's columns with '|' in the order v5Row writes them. Start and end times are read
     * as wall-clock times in zone z, the JVM zone bound as the first parameter, and turned into
     * epoch millis. The collection time yields t only if it lies within the last five minutes, and
     * missing MAC addresses read as the text null. The raw table name and a WHERE clause are
     * appended after the trailing comma.
     */
    private static final String ROW = "select concat_ws('|', SRC_ADDR_ID, DST_ADDR_ID, SRC_ASSET_ID, DST_ASSET_ID, APP_ID, PROT_ID, PORT, DST_PORT, OCTETS, PACKETS, "
            + "(extract(epoch from FLOW_START_TIME at time zone z) * 1000)::bigint, (extract(epoch from FLOW_END_TIME at time zone z) * 1000)::bigint, "
            + "COLLECTION_TIME at time zone z > now() - interval '5 minutes', SRC_AS, DST_AS, TOS, TCP_FLAGS, NBAR_APP_ID, "
            + "coalesce(SRC_MAC_ADDR, 'null'), coalesce(DST_MAC_ADDR, 'null')) from (select ?::text as z) s, ";

    /**
     * Points server.home at a fresh temporary directory holding only the dedup settings, prepares
     * the metadata and UID rows, and maps the known exporters to ids before any test calls
     * DedupEngine.getInstance.
     */
    @BeforeAll
    static void setUp() throws Exception {
        Path home = Files.createTempDirectory("ndr-home");
        Files.createDirectories(home.resolve("conf/ndr"));
        Files.writeString(home.resolve("conf/ndr/DedupConfig.properties"), "netflow.dedup.ttlWindowMillis=3000\nnetflow.dedup.evictSchedulerMillis=2000\nnetflow.dedup.bufferRows=1\n");
        System.setProperty("server.home", home.toString());
        // Rows must carry times in the JVM zone; a zone off UTC shows a mistake.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // The metatable is created if absent and then emptied, so no entries from earlier runs
        // remain when the engine starts.
        sql("CREATE FOREIGN TABLE IF NOT EXISTS NDR_Asset_RawMetatable ( START_INDEX bigint NOT NULL, END_INDEX bigint NOT NULL, LOOKUP_TABLENAME varchar(100) NOT NULL ) SERVER CSTORE_SERVER");
        sql("delete from NDR_Asset_RawMetatable");
        // Upserts the stored UID to 1000; the check in Order 2 that every UID is above 1000 relies
        // on this seed.
        sql("insert into NDR_SYSTEM_PROPERTIES values ('ASSET_RAW_UID', '1000') on conflict (PARAMETER) do update set PARAMVALUE = '1000'");
        NetFlowUtil.ipVsId.put("10.1.1.1", 1L);
        NetFlowUtil.ipVsId.put("10.1.1.2", 2L);
    }

    /**
     * The task runs on its own thread while the first start is held by the lock, so its calls must
     * wait until that start completes. It returns the rows for port 40201 once the second report
     * has written the first.
     */
    @Test
    @Order(0)
    void aCallerWaitsWhileAnotherStartsTheEngine() throws Exception {
        // A lock on the metatable's backing table holds the first start inside the raw table lookup.
        FutureTask<List<String>> second = new FutureTask<>(() -> {
            DedupEngine engine = DedupEngine.getInstance();
            engine.deDuplicate(flow(new V5_Flow(), "10.1.1.1", 40201, 1000, 10));
            engine.deDuplicate(flow(new V5_Flow(), "10.1.1.1", 40201, 1100, 11));
            return written(40201);
        });
        try (Connection lock = RelationalAPI.getInstance().getConnection(); Statement st = lock.createStatement()) {
            lock.setAutoCommit(false);
            st.execute("lock table cstore_backing.ndr_asset_rawmetatable");
            // The first start runs on an unjoined thread. The sleeps order it before the second
            // caller and keep both waiting until commit releases the lock.
            new Thread(DedupEngine::getInstance).start();
            Thread.sleep(1000);
            new Thread(second).start();
            Thread.sleep(1000);
            lock.commit();
        }
        // get waits for the task; exactly one row is expected, the first report (1000 octets, 10
        // packets), written when its repeat arrived.
        assertEquals(List.of(v5Row(40201, 1000, 10, START)), second.get());
    }

    @Test
    @Order(1)
    void repeatsAreDeduplicatedAndUnknownExportersOrAssetlessFlowsSkipped() throws Exception {
        DedupEngine engine = DedupEngine.getInstance();
        engine.deDuplicate(flow(new V5_Flow(), "10.1.1.1", 40001, 1000, 10));
        assertEquals(List.of(), written(40001));
        // The same exporter's next report writes the earlier one.
        engine.deDuplicate(flow(new V5_Flow(), "10.1.1.1", 40001, 1100, 11));
        assertEquals(List.of(v5Row(40001, 1000, 10, START)), written(40001));

        V5_Flow assetless = flow(new V5_Flow(), "10.1.1.1", 40003, 1000, 10);
        assetless.setSrcAssetID(-1);
        for (int i = 0; i < 2; i++) {
            engine.deDuplicate(flow(new V5_Flow(), "10.9.9.9", 40002, 1000, 10));
            engine.deDuplicate(assetless);
        }
        assertEquals(List.of(), written(40002));
        assertEquals(List.of(), written(40003));

        // The raw-field overload returns a boolean: false for a first sighting and true for a
        // repeat of the same key. Swapping the ports gives another key, and an unknown exporter
        // reads false even on its second call.
        assertFalse(raw("10.1.1.1", 40004, 443));
        assertTrue(raw("10.1.1.1", 40004, 443));
        assertFalse(raw("10.1.1.1", 443, 40004));
        assertFalse(raw("10.9.9.9", 40005, 443));
        assertFalse(raw("10.9.9.9", 40005, 443));
    }

    @Test
    @Order(2)
    void eachFlowKindBecomesARowWithItsValuesAndAFreshUid() throws Exception {
        // Each kind of flow is sent twice so that the repeat writes the first. The V9 flow carries
        // IPv6 addresses, an NBAR id and MACs in dash and colon form; the IPFIX flow carries an
        // invalid MAC text.
        V9_Flow v9 = flow(new V9_Flow(), "10.1.1.1", 40101, 500, 5);
        v9.setSrcAddr(new FlowAddr(InetAddress.getByName("2001:db8::5").getAddress()));
        v9.setDstAddr(new FlowAddr(InetAddress.getByName("2001:db8::10").getAddress()));
        v9.setNBARAppId(77);
        v9.setSrcMacAddress("AA-BB-CC-DD-EE-01");
        v9.setDstMacAddress("aa:bb:cc:dd:ee:02");
        IPFIX_Flow ipfix = flow(new IPFIX_Flow(), "10.1.1.2", 40102, 600, 6);
        ipfix.setNBARAppId(88);
        ipfix.setSrcMacAddress("zz");
        SFlowSample sflow = flow(new SFlowSample(), "10.1.1.1", 40103, 900, 9);
        for (Flow f : new Flow[]{v9, ipfix, sflow}) {
            DedupEngine.getInstance().deDuplicate(f);
            DedupEngine.getInstance().deDuplicate(f);
        }
        // The V9 row keeps the IPv6 addresses and NBAR id 77, and both MACs come back lowercase
        // and colon-separated.
        assertEquals(List.of("2001:db8::5|2001:db8::10|7|-1|443|6|40101|443|500|5|" + START + "|" + END
                + "|t|100|200|16|27|77|aa:bb:cc:dd:ee:01|aa:bb:cc:dd:ee:02"), written(40101));
        // The IPFIX row differs from the V5 template only in NBAR id 88; its source MAC zz is
        // stored as null.
        assertEquals(List.of(v5Row(40102, 600, 6, START).replace("|-1|null", "|88|null")), written(40102));
        // The sFlow row is expected to start at END, since flow() sets no start time on a sample.
        assertEquals(List.of(v5Row(40103, 900, 9, END)), written(40103));
        // Every UID in the table so far must be distinct and above the 1000 seeded in setUp.
        assertEquals("t", DBQueryUtil.getInstance().executeQueryForSingleValue(
                "select count(distinct UID) = count(*) and min(UID) > 1000 from " + table(), null));
    }

    @Test
    @Order(3)
    void anotherExporterIsMergedWithinTheTtlAndTakesOverAfterIt() throws Exception {
        DedupEngine engine = DedupEngine.getInstance();
        engine.deDuplicate(flow(new V5_Flow(), "10.1.1.1", 40010, 1000, 10));
        V5_Flow other = flow(new V5_Flow(), "10.1.1.2", 40010, 500, 20);
        other.setFlowStartTime(START + 1000);
        engine.deDuplicate(other);
        assertEquals(List.of(), written(40010));

        // 4.2 s exceeds the TTL, so the next report from exporter 2 no longer merges with the old
        // entry.
        Thread.sleep(4200);
        engine.deDuplicate(flow(new V5_Flow(), "10.1.1.2", 40010, 30, 3));
        // Exporter 2 now owns the entry: its own repeat writes its report.
        engine.deDuplicate(flow(new V5_Flow(), "10.1.1.2", 40010, 40, 4));
        // The merged row keeps 1000 octets from exporter 1, 20 packets from exporter 2 and the
        // earlier START. The second row is exporter 2's 30-octet report. The loop polls up to 50 ×
        // 200 ms = 10 s, as the merged row may appear after the calls return.
        List<String> expected = List.of(v5Row(40010, 1000, 20, START), v5Row(40010, 30, 3, START));
        for (int i = 0; i < 50 && !expected.equals(written(40010)); i++) {
            Thread.sleep(200);
        }
        assertEquals(expected, written(40010));
    }

    @Test
    @Order(4)
    void schedulerEmitsExpiredFlowsFlushesAndSavesTheUid() throws Exception {
        // The flow passes its TTL during the 3.5 s sleep, and no later report arrives, so only the
        // scheduler can write it. rows() is used instead of written() so the test never flushes on
        // its own. The loop allows up to 180 × 500 ms = 90 s.
        DedupEngine.getInstance().deDuplicate(flow(new V5_Flow(), "10.1.1.1", 40020, 1000, 10));
        Thread.sleep(3500);
        DedupEngine.getInstance().startDedupDumper();
        // The first run comes at the next minute boundary; its clean-up emits on the eviction
        // threads, so the row may only be flushed by the run after.
        for (int i = 0; i < 180 && !(rows(40020).size() == 1 && savedUidIsCurrent()); i++) {
            Thread.sleep(500);
        }
        assertEquals(List.of(v5Row(40020, 1000, 10, START)), rows(40020));
        assertTrue(savedUidIsCurrent());
    }

    @Test
    @Order(5)
    void shutdownDrainsEachCachedFlowOnceFlushesAndSavesTheUid() throws Exception {
        DedupEngine engine = DedupEngine.getInstance();
        // Port 40031 gets two reports from one exporter, so its first is written before the lock
        // and its second stays cached. Ports 40032 to 40037 each leave one cached flow.
        engine.deDuplicate(flow(new V5_Flow(), "10.1.1.1", 40031, 1000, 10));
        engine.deDuplicate(flow(new V5_Flow(), "10.1.1.1", 40031, 2000, 20));
        for (int sport = 40032; sport < 40038; sport++) {
            engine.deDuplicate(flow(new V5_Flow(), "10.1.1.1", sport, 1000, 10));
        }
        // A lock on the backing table holds the drain's first COPY until the other flows' TTL has passed.
        try (Connection lock = RelationalAPI.getInstance().getConnection(); Statement st = lock.createStatement()) {
            lock.setAutoCommit(false);
            st.execute("lock table cstore_backing." + table() + " in share mode");
            // shutdownDeDup runs on its own thread so the test can release the lock after 4.5 s,
            // past the 3 s TTL, and then join it.
            Thread drain = new Thread(engine::shutdownDeDup);
            drain.start();
            Thread.sleep(4500);
            lock.commit();
            drain.join();
        }
        // Each flow must appear exactly once, even though the wait let the cached flows' TTLs
        // expire while shutdown was draining them. Rows are ordered by octets, descending.
        assertEquals(List.of(v5Row(40031, 2000, 20, START), v5Row(40031, 1000, 10, START)), rows(40031));
        for (int sport = 40032; sport < 40038; sport++) {
            assertEquals(List.of(v5Row(sport, 1000, 10, START)), rows(sport));
        }
        assertEquals("t", DBQueryUtil.getInstance().executeQueryForSingleValue("select count(distinct UID) = count(*) from " + table(), null));
        assertTrue(savedUidIsCurrent());
    }

    private static <F extends Flow> F flow(F f, String exporter, int sport, long octets, long packets) {
        f.setSrcAddr(new FlowAddr(new byte[]{10, 0, 0, 5}));
        f.setDstAddr(new FlowAddr(new byte[]{(byte) 192, (byte) 168, 1, 10}));
        f.setSrcPort(sport);
        f.setDstPort(443);
        f.setProto(6);
        f.setFlowAppID(443);
        f.setRouterIP(exporter);
        f.setTCPFlags(27);
        f.setTOS(16);
        f.setFlowTime(END);
        f.setSrcAssetID(7);
        f.setSrcMask(24);
        f.setDstMask(16);
        if (f instanceof V5_Flow) {
            V5_Flow v5 = (V5_Flow) f;
            v5.setDOctets(octets);
            v5.setDPkts(packets);
            v5.setFlowStartTime(START);
            v5.setSrcASID(100);
            v5.setDstASID(200);
        } else {
            SFlowSample sflow = (SFlowSample) f;
            sflow.setFlowVolume(octets);
            sflow.setPackets(packets);
            sflow.setSrcAS(100);
            sflow.setDstAS(200);
        }
        return f;
    }

    /**
     * Builds the text ROW yields for a flow made by flow(). Destination asset, NBAR id and both
     * MACs, which flow() leaves unset, read -1, -1, null and null, and t marks a fresh collection
     * time.
     */
    private static String v5Row(int sport, long octets, long packets, long start) {
        return "10.0.0.5|192.168.1.10|7|-1|443|6|" + sport + "|443|" + octets + "|" + packets + "|" + start + "|" + END
                + "|t|100|200|16|27|-1|null|null";
    }

    private static boolean raw(String exporter, int sport, int dport) {
        return DedupEngine.getInstance().deDuplicate(new byte[]{10, 0, 0, 5}, new byte[]{10, 0, 0, 6}, sport, dport, (short) 6, 443L, 2L, 200L,
                exporter, 100L, 200L, (short) 27, (short) 16, -1L, START, END, 7L, -1L, (short) 24, (short) 16, (byte) 0, (byte) 0,
                null, null, null, null, null, null);
    }

    private static String table() {
        return AssetRawDataTableHandler.getInstance().getCurrent_ASSET_Raw_Table();
    }

    /**
     * Flushes whatever the buffer holds before reading, so rows the engine has emitted but not yet
     * written are counted.
     */
    private static List<String> written(int sport) {
        DedupBuffer.getInstance().flushRemaining(false);
        return rows(sport);
    }

    /**
     * Reads one source port's rows from the current raw table, with the JVM zone id bound to z in
     * ROW.
     */
    private static List<String> rows(int sport) {
        return DBQueryUtil.getInstance().executeQueryForSingleColumn(ROW + table() + " where PORT = ? order by OCTETS desc",
                new LinkedList<>(Arrays.asList(TimeZone.getDefault().getID(), sport)));
    }

    /**
     * True when the UID saved in NDR_SYSTEM_PROPERTIES equals the handler's current UID, meaning
     * the latest value has been persisted.
     */
    private static boolean savedUidIsCurrent() {
        return String.valueOf(AssetRawDataTableHandler.getInstance().getCurrentUID()).equals(DBQueryUtil.getInstance()
                .executeQueryForSingleValue("select PARAMVALUE from NDR_SYSTEM_PROPERTIES where PARAMETER = 'ASSET_RAW_UID'", null));
    }

    /**
     * Fails the test, naming the SQL, when executeUpdate reports false.
     */
    private static void sql(String sql) {
        assertTrue(DBQueryUtil.getInstance().executeUpdate(sql, null), sql);
    }
}
