/*
 * Feeds two V5 flows through the DedupEngine singleton and checks what reaches NDRProcessor, the
 * database and the Translator's counters. A blank NDRFlow is first handed to the processor, and
 * both flows then go through deDuplicate before shutdownDeDup. After that the test reads the
 * record's fields, the stored row and the counter text. The fields must match the first flow, the
 * dropped count must be one, and the record must come back from the processor's pool.
 */
package com.adventnet.ndr.translator;

import com.adventnet.ndr.data.NDRFlow;
import com.adventnet.ndr.dedup.DedupEngine;
import com.adventnet.ndr.dedup.store.AssetRawDataTableHandler;
import com.adventnet.ndr.engine.NDRProcessor;
import com.adventnet.netflow.flow.packets.FlowAddr;
import com.adventnet.netflow.flow.packets.V5_Flow;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.DBQueryUtil;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.util.LinkedList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * Unique flows leave DedupEngine translated and reach NDRProcessor.
 */
class TranslatorTest {

    /**
     * Only the two addresses, source port, octets and packets vary. The destination asset is never
     * set, so it keeps the Flow default of -1. Start time is 5000 ms before the flow time.
     */
    private static V5_Flow flow(String src, String dst, long sport, long octets, long packets) throws Exception {
        V5_Flow f = new V5_Flow();
        f.setSrcAddr(new FlowAddr(InetAddress.getByName(src).getAddress()));
        f.setDstAddr(new FlowAddr(InetAddress.getByName(dst).getAddress()));
        f.setSrcPort(sport);
        f.setDstPort(443);
        f.setProto(6);
        f.setFlowAppID(443);
        f.setTCPFlags(27);
        f.setRouterIP("10.1.1.1");
        f.setSrcAssetID(7);
        f.setSrcMask(24);
        f.setDstMask(16);
        f.setDOctets(octets);
        f.setDPkts(packets);
        f.setFlowStartTime(System.currentTimeMillis() - 5000);
        f.setFlowTime(System.currentTimeMillis());
        return f;
    }

    @Test
    void uniqueFlowsAreTranslatedAndHandedToTheProcessor() throws Exception {
        // This maps the exporter IP set in flow() to router id 1, which the ROUTER_ID check
        // expects. The map is static, so the entry stays for later tests in the same JVM.
        NetFlowUtil.ipVsId.put("10.1.1.1", 1L);
        // The processor keeps a processed record's fields until it hands the record back for
        // reuse, so a record given to it here shows what the translator filled in.
        NDRFlow record = new NDRFlow();
        NDRProcessor.getInstance().processRecord(record);

        DedupEngine engine = DedupEngine.getInstance();
        engine.deDuplicate(flow("10.0.0.5", "192.168.1.10", 51000, 1500, 4));
        // The record's fields all match the first flow, and the counters expect one flow dropped,
        // so this zero-octet, one-packet flow is the one expected not to reach the processor.
        engine.deDuplicate(flow("10.0.0.6", "192.168.1.10", 51001, 0, 1));
        engine.shutdownDeDup();

        assertEquals(1500L, record.get("OCTETS"));
        assertEquals(4L, record.get("PACKETS"));
        // 1500 octets / 4 packets = 375.
        assertEquals(375L, record.get("BYTEPERPACKET"));
        // assertEquals uses equals on boxed values, so the cast matters: a Short 6 is not equal to
        // a Long 6.
        assertEquals((short) 6, record.get("PROTOCOL"));
        assertEquals((byte) 27, record.get("TCPFLAGS"));
        assertEquals(443L, record.get("APP"));
        assertEquals(51000L, record.get("SPORT"));
        assertEquals(443L, record.get("DPORT"));
        assertEquals(1L, record.get("ROUTER_ID"));
        assertEquals((byte) 1, record.get("SRCCAST"));
        assertEquals((byte) 1, record.get("SRCZONE"));
        assertEquals((byte) 3, record.get("DSTZONE"));
        // 0x0103 is 259, source zone 1 in the high byte and destination zone 3 in the low byte: (1
        // << 8) | 3.
        assertEquals((short) 0x0103, record.get("FLOWZONE"));
        assertEquals(0L, record.get("LAND"));
        assertEquals(7L, record.get("SRCASSET"));
        // This comes from the -1 default in Flow, since flow() sets only the source asset.
        assertEquals(-1L, record.get("DSTASSET"));

        // The record and the stored row share the UID.
        LinkedList<Object> uid = new LinkedList<>();
        // The UID is the only bind value. executeQueryForSingleValue returns the first column as
        // text, so OCTETS is compared as the string "1500".
        uid.add(record.get("UID"));
        assertEquals("1500", DBQueryUtil.getInstance().executeQueryForSingleValue("select OCTETS from "
                + AssetRawDataTableHandler.getInstance().getCurrent_ASSET_Raw_Table() + " where UID=?", uid));

        StringBuilder sb = new StringBuilder();
        Translator.getInstance().getLoggingValues(sb);
        // The whole counter text is compared, including the trailing newline.
        assertEquals("FlowMetaTranslatelet flowsDropped = 1, flowsTranslated=1\n", sb.toString());

        // The filled record was handed on: it is back in the processor's pool, the only one there.
        assertSame(record, NDRProcessor.getInstance().getProcessedRecord());
        assertNull(NDRProcessor.getInstance().getProcessedRecord());
    }
}
