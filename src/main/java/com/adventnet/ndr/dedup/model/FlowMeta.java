/*
 * Holds one flow's addressing, counters, timing and enrichment values as a mutable object that the
 * dedup cache keeps as its value, with DedupExpiryPolicy reading getCollectionTime to decide when
 * the entry expires. Objects are filled by the full constructor, which allocates fresh address
 * copies, or by reset and copyFrom. Those two overwrite every field in place and reuse the held
 * address arrays when lengths match, so one instance can be refilled many times. Getters hand out
 * the internal arrays and setters change single fields with no synchronisation, so all holders of
 * an instance see each change.
 */
package com.adventnet.ndr.dedup.model;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Flow metadata held as a value in the dedup cache.
 */
public class FlowMeta {

	private long routerId;
    /**
     * Both address arrays start null, so the first reset or copyFrom on an object built with the
     * no-arg constructor always allocates; after that, each array's length decides whether later
     * refills copy into it or replace it.
     */
    private byte[]  srcAddr  = null;
    private byte[]  dstAddr  = null;
    private long  srcAssetId; 
    private long  dstAssetId;
    private int     srcPort;
    private int     dstPort;
    private short     protocol;
    private long     appId;
    
    private long     packets;
    private long     octets;

    /**
     * Read by DedupExpiryPolicy as epoch milliseconds against System.currentTimeMillis: with a
     * 60000 ms window and a collectionTime 20000 ms in the past, an insert or update gets 40000 ms
     * left, while one 60000 ms or more old gets zero.
     */
    private long     collectionTime;
    private long     flowStartTime;
    private long     flowEndTime;
    
    private long     srcAS;
    private long     dstAS;
    private short     tcpFlags;
    private short     tos;
    private long     nbarAppID;
    
    private short srcMask;
    private short dstMask;
    private byte  srcResolvedBy;
    private byte  dstResolvedBy;
    private String srcCloud;
    private String dstCloud;
    private String srcCloudCategory;
    private String dstCloudCategory;
    private long srcMac;
    private long dstMac;

   
    /**
     * Leaves every field zero or null; if such an object reached the cache unfilled,
     * DedupExpiryPolicy would see collectionTime 0 and give it zero remaining time.
     */
    public FlowMeta() {
    	
    }
    
    /**
     * Resets this object in-place, avoiding new byte[] allocations
     * when the incoming address arrays have the same length as the existing ones.
     */
    public void reset(byte[] srcAddr,
            byte[] dstAddr, int srcPort, int dstPort, short protocol, long appId,
            long packets, long octets, long collectionTime, long flowStartTime,
            long flowEndTime, long srcAS, long dstAS, short tcpFlags, short tos,
            long nbarAppID, long routerId, long srcAssetId, long dstAssetId,
            short srcMask, short dstMask, byte srcResolvedBy, byte dstResolvedBy,
            String srcCloud, String dstCloud,
            String srcCloudCategory, String dstCloudCategory,
            long srcMac, long dstMac) {
	
	// The incoming bytes are copied into the held array only when it exists with the same length,
	// e.g. a 4-byte address after a 4-byte one; a 16-byte address after a 4-byte one, or any
	// address while the field is still null, gets a new copy. Either way this object never keeps
	// the caller's array, and a null srcAddr argument throws NullPointerException from its length
	// read.
	if (this.srcAddr != null && this.srcAddr.length == srcAddr.length) {
	System.arraycopy(srcAddr, 0, this.srcAddr, 0, srcAddr.length);
	} else {
	this.srcAddr = Arrays.copyOf(srcAddr, srcAddr.length);
	}
	// Same reuse rule for the destination, decided independently, so the source array can be
	// reused while the destination is reallocated.
	if (this.dstAddr != null && this.dstAddr.length == dstAddr.length) {
	System.arraycopy(dstAddr, 0, this.dstAddr, 0, dstAddr.length);
	} else {
	this.dstAddr = Arrays.copyOf(dstAddr, dstAddr.length);
	}
	// The remaining fields are plain assignments; the four cloud Strings are shared by reference
	// with the caller, unlike the addresses.
	this.srcPort = srcPort;
	this.dstPort = dstPort;
	this.protocol = protocol;
	this.appId = appId;
	this.srcAssetId = srcAssetId;
	this.dstAssetId = dstAssetId;
	this.packets = packets;
	this.octets = octets;
	this.collectionTime = collectionTime;
	this.flowStartTime = flowStartTime;
	this.flowEndTime = flowEndTime;
	this.srcAS = srcAS;
	this.dstAS = dstAS;
	this.tcpFlags = tcpFlags;
	this.tos = tos;
	this.nbarAppID = nbarAppID;
	this.routerId = routerId;
	this.srcMask = srcMask;
	this.dstMask = dstMask;
	this.srcResolvedBy = srcResolvedBy;
	this.dstResolvedBy = dstResolvedBy;
	this.srcCloud = srcCloud;
	this.dstCloud = dstCloud;
	this.srcCloudCategory = srcCloudCategory;
	this.dstCloudCategory = dstCloudCategory;
	this.srcMac = srcMac;
	this.dstMac = dstMac;
	}

    /**
     * Always allocates new address arrays, so later changes to the caller's arrays do not reach
     * this object; a null array argument throws NullPointerException.
     */
    public FlowMeta(byte[] srcAddr,
            byte[] dstAddr, int srcPort, int dstPort, short protocol, long appId,
            long packets, long octets, long collectionTime, long flowStartTime,
            long flowEndTime, long srcAS, long dstAS, short tcpFlags, short tos,
            long nbarAppID, long routerId, long srcAssetId, long dstAssetId,
            short srcMask, short dstMask, byte srcResolvedBy, byte dstResolvedBy,
            String srcCloud, String dstCloud,
            String srcCloudCategory, String dstCloudCategory,
            long srcMac, long dstMac) {

        // Defensive copies of the address arrays
        this.srcAddr = Arrays.copyOf(srcAddr, srcAddr.length);
        this.dstAddr = Arrays.copyOf(dstAddr, dstAddr.length);

        this.srcAssetId = srcAssetId;
        this.dstAssetId = dstAssetId;
        this.srcPort = srcPort;
        this.dstPort = dstPort;
        this.protocol = protocol;
        this.appId = appId;

        this.packets = packets;
        this.octets = octets;

        this.collectionTime = collectionTime;
        this.flowStartTime = flowStartTime;
        this.flowEndTime = flowEndTime;

        this.srcAS = srcAS;
        this.dstAS = dstAS;
        this.tcpFlags = tcpFlags;
        this.tos = tos;
        this.nbarAppID = nbarAppID;
        this.routerId = routerId;

        this.srcMask = srcMask;
        this.dstMask = dstMask;
        this.srcResolvedBy = srcResolvedBy;
        this.dstResolvedBy = dstResolvedBy;
        this.srcCloud = srcCloud;
        this.dstCloud = dstCloud;
        this.srcCloudCategory = srcCloudCategory;
        this.dstCloudCategory = dstCloudCategory;
        this.srcMac = srcMac;
        this.dstMac = dstMac;
    }
    
    /**
     * Returns the held array, not a copy: writing to it changes this object, and a later
     * same-length reset or copyFrom overwrites the bytes that an earlier caller still holds.
     */
    public byte[] getSrcAddr() {
        return srcAddr;
    }

    public byte[] getDstAddr() {
        return dstAddr;
    }

    public int getSrcPort() {
        return srcPort;
    }

    public int getDstPort() {
        return dstPort;
    }

    public short getProtocol() {
        return protocol;
    }

    public long getSrcAssetId() {
        return srcAssetId;
    }

    public long getDstAssetId() {
        return dstAssetId;
    }

    public long getAppId() {
        return appId;
    }

    public long getPackets() {
        return packets;
    }

    public void setPackets(long packets) {
        this.packets = packets;
    }

    public long getOctets() {
        return octets;
    }

    public void setOctets(long octets) {
        this.octets = octets;
    }

    public long getFlowStartTime() {
        return flowStartTime;
    }

    public void setFlowStartTime(long flowStartTime) {
        this.flowStartTime = flowStartTime;
    }

    public long getFlowEndTime() {
        return flowEndTime;
    }
    
    public void setFlowEndTime(long flowEndTime) {
        this.flowEndTime = flowEndTime;
    }

    public long getCollectionTime() {
        return collectionTime;
    }

    /**
     * A new collection time moves the expiry point only at the entry's next cache write, because
     * DedupExpiryPolicy recomputes from this value on create and update and returns the current
     * duration unchanged on reads.
     */
    public void setCollectionTime(long collectionTime) {
        this.collectionTime = collectionTime;
    }
    
    public long getRouterId() {
		return routerId;
	}

	public void setRouterId(long routerId) {
		this.routerId = routerId;
	}

	public long getSrcAS() {
		return srcAS;
	}

	public void setSrcAS(long srcAS) {
		this.srcAS = srcAS;
	}

	public long getDstAS() {
		return dstAS;
	}

	public void setDstAS(long dstAS) {
		this.dstAS = dstAS;
	}

	public short getTcpFlags() {
		return tcpFlags;
	}

	public void setTcpFlags(short tcpFlags) {
		this.tcpFlags = tcpFlags;
	}

	public short getTos() {
		return tos;
	}

	public void setTos(short tos) {
		this.tos = tos;
	}

	public long getNbarAppID() {
		return nbarAppID;
	}

	public void setNbarAppID(long nbarAppID) {
		this.nbarAppID = nbarAppID;
	}

	public short getSrcMask() {
		return srcMask;
	}

	public void setSrcMask(short srcMask) {
		this.srcMask = srcMask;
	}

	public short getDstMask() {
		return dstMask;
	}

	public void setDstMask(short dstMask) {
		this.dstMask = dstMask;
	}

	public byte getSrcResolvedBy() {
		return srcResolvedBy;
	}

	public void setSrcResolvedBy(byte srcResolvedBy) {
		this.srcResolvedBy = srcResolvedBy;
	}

	public byte getDstResolvedBy() {
		return dstResolvedBy;
	}

	public void setDstResolvedBy(byte dstResolvedBy) {
		this.dstResolvedBy = dstResolvedBy;
	}

	public String getSrcCloud() {
		return srcCloud;
	}

	public void setSrcCloud(String srcCloud) {
		this.srcCloud = srcCloud;
	}

	public String getDstCloud() {
		return dstCloud;
	}

	public void setDstCloud(String dstCloud) {
		this.dstCloud = dstCloud;
	}

	public String getSrcCloudCategory() {
		return srcCloudCategory;
	}

	public void setSrcCloudCategory(String srcCloudCategory) {
		this.srcCloudCategory = srcCloudCategory;
	}

	public String getDstCloudCategory() {
		return dstCloudCategory;
	}

	public void setDstCloudCategory(String dstCloudCategory) {
		this.dstCloudCategory = dstCloudCategory;
	}

	public long getSrcMac() {
        return srcMac;
    }

    public void setSrcMac(long srcMac) {
        this.srcMac = srcMac;
    }

    public long getDstMac() {
        return dstMac;
    }

    public void setDstMac(long dstMac) {
        this.dstMac = dstMac;
    }

	/**
	 * Copies all field values from {@code other} into {@code this} in-place,
	 * reusing the existing address arrays when their lengths match.
	 */
	public void copyFrom(FlowMeta other) {
		// Unlike reset, a null array in other is accepted and copied as null, which leaves this
		// object's array null so its next refill allocates again.
		if (srcAddr != null && other.srcAddr != null && srcAddr.length == other.srcAddr.length) {
			System.arraycopy(other.srcAddr, 0, srcAddr, 0, other.srcAddr.length);
		} else {
			srcAddr = other.srcAddr != null ? Arrays.copyOf(other.srcAddr, other.srcAddr.length) : null;
		}
		if (dstAddr != null && other.dstAddr != null && dstAddr.length == other.dstAddr.length) {
			System.arraycopy(other.dstAddr, 0, dstAddr, 0, other.dstAddr.length);
		} else {
			dstAddr = other.dstAddr != null ? Arrays.copyOf(other.dstAddr, other.dstAddr.length) : null;
		}
		// Every remaining field is copied one by one; a field added to the class has to be added
		// here, in reset and in the full constructor, or refilled objects keep stale values from
		// their previous use.
		this.srcPort = other.srcPort;
		this.dstPort = other.dstPort;
		this.protocol = other.protocol;
		this.appId = other.appId;
		this.srcAssetId = other.srcAssetId;
		this.dstAssetId = other.dstAssetId;
		this.packets = other.packets;
		this.octets = other.octets;
		this.collectionTime = other.collectionTime;
		this.flowStartTime = other.flowStartTime;
		this.flowEndTime = other.flowEndTime;
		this.srcAS = other.srcAS;
		this.dstAS = other.dstAS;
		this.tcpFlags = other.tcpFlags;
		this.tos = other.tos;
		this.nbarAppID = other.nbarAppID;
		this.routerId = other.routerId;
		this.srcMask = other.srcMask;
		this.dstMask = other.dstMask;
		this.srcResolvedBy = other.srcResolvedBy;
		this.dstResolvedBy = other.dstResolvedBy;
		this.srcCloud = other.srcCloud;
		this.dstCloud = other.dstCloud;
		this.srcCloudCategory = other.srcCloudCategory;
		this.dstCloudCategory = other.dstCloudCategory;
		this.srcMac = other.srcMac;
		this.dstMac = other.dstMac;
	}

	/**
	 * Four-byte addresses are formatted by hand, masking each byte with 0xFF so a byte of -64
	 * prints as 192; other lengths go to InetAddress.getByAddress, which renders 16 bytes as IPv6
	 * text and throws for any other length, including empty, yielding "invalid".
	 */
	private static String toIpString(byte[] addr) {
		if (addr == null)
			return "null";
		if (addr.length == 4) {
			return (addr[0] & 0xFF) + "." + (addr[1] & 0xFF) + "." + (addr[2] & 0xFF) + "." + (addr[3] & 0xFF);
		}
		try {
			return InetAddress.getByAddress(addr).getHostAddress();
		} catch (UnknownHostException e) {
			return "invalid";
		}
	}

	@Override
	public String toString() {
		// Only the addresses, ports and protocol are printed, so two objects that differ in
		// counters, times or enrichment print the same text.
		return "FlowMeta{" + "srcAddr=" + toIpString(srcAddr) + ", dstAddr=" + toIpString(dstAddr) + ", srcPort="
				+ srcPort + ", dstPort=" + dstPort + ", protocol=" + protocol + '}';
	}
}
