/*
 * Turns a FlowMeta into an NDRFlow of named fields, or drops it when octets, packets or either
 * IPv4 address is not positive. Both addresses become unsigned 32-bit longs and are looked up in
 * the IP category catalog. The resolved categories then set the cast type and zone fields. Drop
 * and translation counts live in LongAdders, which allow concurrent increments, and are read back
 * as sums.
 */
package com.adventnet.ndr.translator;

import com.adventnet.ndr.catalog.IpCtgyCatalog;
import com.adventnet.ndr.data.NDRFlow;
import com.adventnet.ndr.dedup.model.FlowMeta;
import com.adventnet.ndr.engine.NDRProcessor;
import com.adventnet.ndr.util.NDRLongUtil;
import com.adventnet.ndr.util.NDRUtil;
import com.adventnet.netflow.cloud.UserIPHandler;
import com.adventnet.netflow.utils.IPRange;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Logger;

public class FlowMetaTranslatelet implements Translatelet {
    private final LongAdder flowsDropped    = new LongAdder();
    private final LongAdder flowsTranslated = new LongAdder();

    static private final NDRLongUtil NDR_LONG_UTIL = NDRLongUtil.getInstance();

    private static final Logger DEDUPLOGGER = Logger.getLogger(
                                                        "com.adventnet.ndr.dedup");

    @Override
    public long getFlowsDropped() {
        return flowsDropped.sum();
    }

    @Override
    public long getFlowsTranslated() {
        return flowsTranslated.sum();
    }

    @Override
    public NDRFlow translate(FlowMeta fm, final long uid){
        // Addresses that are not exactly four bytes convert to 0 and fail the check below, so the
        // flow is dropped.
        long srcIpLong = bytesToLong(fm.getSrcAddr());
        long dstIpLong = bytesToLong(fm.getDstAddr());
        // A dropped flow returns null. Each call that returns increments exactly one counter,
        // either here or just before the final return.
        if (fm.getOctets() <= 0
                || fm.getPackets() <=0
                || srcIpLong <=0
                || dstIpLong <=0)
        {
            flowsDropped.increment();
            return null;
        }
        // Fills a record supplied by the processor when it returns one, and allocates a fresh
        // NDRFlow only when it returns null.
        NDRFlow flow = NDRProcessor.getInstance().getProcessedRecord();
        if (flow == null)
        {
            flow = new NDRFlow();
        }

        //Translation of Flow call for FlowMeta
        flow.add("OCTETS", fm.getOctets());
        flow.add("PACKETS", fm.getPackets());
        if (fm.getPackets() > 0) {
            flow.add("BYTEPERPACKET", fm.getOctets() / fm.getPackets());
        }
        flow.add("PROTOCOL", fm.getProtocol());
        // The cast keeps only the low eight bits of the TCP flags.
        flow.add("TCPFLAGS", Byte.valueOf((byte)fm.getTcpFlags()));
        flow.add("APP", NDR_LONG_UTIL.getCachedLong(fm.getAppId()));
        flow.add("SPORT", NDR_LONG_UTIL.getCachedLong(fm.getSrcPort()) );
        flow.add("DPORT", NDR_LONG_UTIL.getCachedLong(fm.getDstPort()));
        flow.add("ROUTER_ID", NDR_LONG_UTIL.getCachedLong(fm.getRouterId()));
        // Both lookups use the RESERVED catalog key with the numeric address.
        Long[] sipctgys = IpCtgyCatalog.getInstance().lookup(
                                                IpCtgyCatalog.RESERVED,
                                                srcIpLong);

        Long[] dipctgys = IpCtgyCatalog.getInstance().lookup(
                                                IpCtgyCatalog.RESERVED,
                                                dstIpLong);

        //handling loopback & Link local IPs
        Long[] resSipCtgys = resolveCategories(sipctgys);
        Long[] resDipCtgys = resolveCategories(dipctgys);

        //Castype
        flow.add("SRCCAST", Byte.valueOf(determineCastType(srcIpLong, (byte) fm.getSrcMask(),resSipCtgys[2])));
        flow.add("DSTCAST", Byte.valueOf(determineCastType(dstIpLong, (byte) fm.getDstMask(),resDipCtgys[2])));

        // A slot stays 0 when that side has no resolved category.
        byte[] flowzone = new byte[2];

        //Src-Dst Zone
        if ( resSipCtgys[2] != null)
        {
            flow.add("SRCZONE", Byte.valueOf(resSipCtgys[2].byteValue()));
            flowzone[0] = resSipCtgys[2].byteValue();
        }
        if ( resDipCtgys[2] != null)
        {
            flow.add("DSTZONE", Byte.valueOf(resDipCtgys[2].byteValue()));
            flowzone[1] = resDipCtgys[2].byteValue();
        }

        // BigInteger reads the two bytes as a big-endian signed value. For example, source zone 3
        // and destination zone 5 give 0x0305, which is 773.
        BigInteger zone = new BigInteger(flowzone);
        flow.add("FLOWZONE", zone.shortValue());
        // LAND Flow
        if(Arrays.equals(fm.getSrcAddr(), fm.getDstAddr())){
            flow.add("LAND", 1L);
        }
        else{
            flow.add("LAND", 0L);
        }
        flow.add("UID", uid);
        flow.add("COLLECTION_TIME", fm.getCollectionTime());

        // Cloud-resolved addresses are named by the converted address. Other addresses take the
        // FlowMeta's cloud name.
        String sName = ( fm.getSrcResolvedBy() == Byte.parseByte(UserIPHandler.resolvedByCloud) ? IPRange.convertAddr(srcIpLong) : fm.getSrcCloud());
        flow.add("SNAME", sName);
        // Type 1 means there is no cloud category and 2 means there is one.
        byte sType = fm.getSrcCloudCategory() == null ? (byte) 1 : (byte) 2;
        flow.add("STYPE", sType);
        // Destination Name
        String dName = ( fm.getDstResolvedBy() == Byte.parseByte(UserIPHandler.resolvedByCloud) ? IPRange.convertAddr(dstIpLong) : fm.getDstCloud());
        flow.add("DNAME", dName);
        byte dType = fm.getDstCloudCategory() == null ? (byte) 1 : (byte) 2;
        flow.add("DTYPE", dType);
        // Source Asset ID
        flow.add("SRCASSET",  (fm.getSrcCloudCategory() != null ? -1L : fm.getSrcAssetId()));
        // Destination Asset ID
        flow.add("DSTASSET", (fm.getDstCloudCategory() != null ? -1L : fm.getDstAssetId() ));
        flow.add("CRITICAL_SRC_ASSET", Byte.valueOf((byte) 0));
        flow.add("CRITICAL_DST_ASSET", Byte.valueOf((byte) 0));

        flowsTranslated.increment();

        return flow;
    }

    /**
     * categories = {Loopback, LinkLocal, Other}
     */
    private static Long[] resolveCategories(Long[] ctgys) {
        // Null input yields three nulls. For example, {-2, 3, 7} gives {-2, null, 7}, and a later
        // duplicate simply overwrites its slot.
        Long[] result = new Long[3];
        if (ctgys != null)
        {
            for (int i = 0; i < ctgys.length; i++)
            {
                // Each element is unboxed here, so the array must not contain null entries.
                long val = ctgys[i];
                if (val == -2L)
                {
                    result[0] = ctgys[i];
                }
                else if (val == -1L)
                {
                    result[1] = ctgys[i];
                }
                else if (result[2] == null || result[2] < val)
                {
                    result[2] = ctgys[i];
                }
            }
        }
        return result;
    }

    /**
     * Converts netbyte ordered byte array to long.
     */
    private static long bytesToLong(byte[] addr) {

        if(addr != null && addr.length == 4){
            return ((long)(addr[0]&0xFF))<<24|
                    ((long)(addr[1]&0xFF))<<16|
                    ((long)(addr[2]&0xFF))<<8|
                    (long)(addr[3] & 0xFF);
        }
        return 0;
    }

    /**
     * Category 5 returns 2 before any address test. Otherwise the result is 3 for broadcast, 4 for
     * network, and 1 for everything else.
     */
    private static byte determineCastType(long ipLong, byte mask, Long resolvedCategory) {
        if(resolvedCategory != null && resolvedCategory == 5)
        {
            return (byte) 2;
        }
        // Broadcast is tested before network. For masks of 31 or more, only the MAX and MIN
        // comparisons can match.
        boolean isBroadcast = ipLong == NDRUtil.MAX.longValue()
                || (mask < 31 && NDRUtil.isBroadcast(ipLong, mask));
        if (isBroadcast)
        {
            return (byte) 3;
        }
        boolean isNetwork = ipLong == NDRUtil.MIN.longValue()
                || (mask < 31 && NDRUtil.isNet(ipLong, mask));
        if (isNetwork)
        {
            return (byte) 4;
        }
        return (byte) 1;
    }


}
