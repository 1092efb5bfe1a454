/*
 * Runs FlowMeta records through Translator and checks the NDRFlow it returns. Flows without
 * packets or with a non-IPv4 or all-zero address give null. The other tests cover cast codes from
 * address and mask, zones packed into FLOWZONE and the LAND flag. The last test checks that a
 * record taken by processRecord is reused with freshly computed values.
 */
package com.adventnet.ndr.translator;

import com.adventnet.ndr.data.NDRFlow;
import com.adventnet.ndr.dedup.model.FlowMeta;
import com.adventnet.ndr.engine.NDRProcessor;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The rules of FlowMetaTranslatelet, through Translator, with the reserved ranges from the database.
 */
class FlowMetaTranslateletTest {

    /**
     * Builds a TCP flow from port 40000 to port 80; only the addresses, masks and counters vary,
     * and the UID is passed separately to translate.
     */
    private static FlowMeta meta(String src, String dst, int srcMask, int dstMask, long octets, long packets)
            throws Exception {
        return new FlowMeta(InetAddress.getByName(src).getAddress(), InetAddress.getByName(dst).getAddress(),
                40000, 80, (short) 6, 0L, packets, octets, 1000L, 1000L, 1000L, 0L, 0L, (short) 0, (short) 0, 0L,
                1L, 1L, -1L, (short) srcMask, (short) dstMask, (byte) 0, (byte) 0, null, null, null, null, -1L, -1L);
    }

    private static NDRFlow translate(String src, String dst, int srcMask, int dstMask) throws Exception {
        return Translator.getInstance().translate(meta(src, dst, srcMask, dstMask, 1000, 10), 1L);
    }

    /**
     * SRCCAST and DSTCAST are bytes: 1 unicast, 2 multicast, 3 broadcast, 4 network address.
     */
    private static void assertCast(int srcCast, int dstCast, NDRFlow f) {
        assertEquals((byte) srcCast, f.get("SRCCAST"));
        assertEquals((byte) dstCast, f.get("DSTCAST"));
    }

    /**
     * Zones are bytes, or null for an address in no zone. FLOWZONE packs the source zone in the
     * high byte and the destination zone in the low byte, so source 3 with no destination zone
     * gives 0x0300.
     */
    private static void assertZones(Integer src, Integer dst, int flowZone, NDRFlow f) {
        assertEquals(src == null ? null : (Object) src.byteValue(), f.get("SRCZONE"));
        assertEquals(dst == null ? null : (Object) dst.byteValue(), f.get("DSTZONE"));
        assertEquals((short) flowZone, f.get("FLOWZONE"));
    }

    @Test
    void flowsWithoutTrafficOrIPv4AddressesAreDropped() throws Exception {
        Translator t = Translator.getInstance();
        assertNull(t.translate(meta("10.0.0.1", "10.0.0.2", 24, 24, 1000, 0), 1L));
        assertNull(t.translate(meta("2001:db8::1", "10.0.0.2", 24, 24, 1000, 10), 1L));
        assertNull(t.translate(meta("10.0.0.1", "0.0.0.0", 24, 24, 1000, 10), 1L));
    }

    @Test
    void castTypes() throws Exception {
        // Unicast; multicast category.
        assertCast(1, 2, translate("10.0.0.5", "224.0.0.5", 24, 0));
        // Host bits all ones: broadcast; all zero: network address.
        assertCast(3, 4, translate("10.0.0.255", "10.0.0.0", 24, 24));
        // Masks of 31 and 32 have no broadcast or network address.
        assertCast(1, 1, translate("10.0.0.255", "10.0.0.0", 31, 32));
        // 255.255.255.255 is broadcast under any mask; multicast outranks broadcast.
        assertCast(3, 2, translate("255.255.255.255", "224.0.0.255", 32, 24));
    }

    @Test
    void zonesAndLand() throws Exception {
        assertZones(3, null, 0x0300, translate("192.168.1.1", "8.8.8.8", 24, 24));
        assertZones(null, 5, 0x0005, translate("8.8.8.8", "239.1.1.1", 24, 24));
        // Identical source and destination set LAND to 1 and give both sides zone 1, so FLOWZONE
        // is 0x0101.
        NDRFlow f = translate("10.0.0.5", "10.0.0.5", 24, 24);
        assertZones(1, 1, 0x0101, f);
        assertEquals(1L, f.get("LAND"));
    }

    @Test
    void loopbackAndLinkLocalAreNoZones() throws Exception {
        NDRFlow f = translate("127.0.0.1", "169.254.3.4", 8, 16);
        assertZones(null, null, 0, f);
        assertCast(1, 1, f);
    }

    @Test
    void reusedRecordCarriesNothingOfThePreviousFlow() throws Exception {
        NDRFlow first = translate("10.0.0.5", "172.16.0.9", 24, 24);
        // Once processRecord has taken the first record, the next translate hands back the same
        // object. Its zones must be cleared and its values recomputed: 3000 bytes over 2 packets
        // gives 1500, and the UID becomes 2.
        NDRProcessor.getInstance().processRecord(first);

        NDRFlow second = Translator.getInstance().translate(meta("8.8.8.8", "1.1.1.1", 24, 24, 3000, 2), 2L);
        assertSame(first, second);
        assertZones(null, null, 0, second);
        assertEquals(1500L, second.get("BYTEPERPACKET"));
        assertEquals(2L, second.get("UID"));
    }
}
