// Stand-in for the host flow-analysis server's Flow class; not the host's code.
package com.adventnet.netflow.flow.packets;

public abstract class Flow
{
	private FlowAddr srcAddr;
	private FlowAddr dstAddr;
	private long srcPort;
	private long dstPort;
	private int proto;
	private long flowAppID;
	private String routerIP;
	private Integer TCPFlags;
	private int TOS;
	private long flowTime;
	private long srcAssetID = -1L;
	private long dstAssetID = -1L;
	private int srcMask;
	private int dstMask;
	private int srcResolvedBy;
	private int dstResolvedBy;
	private String srcCloud;
	private String dstCloud;
	private String srcCloudCategory;
	private String dstCloudCategory;
	private String srcMacAddress;
	private String dstMacAddress;

	public FlowAddr getSrcAddr()
	{
		return srcAddr;
	}

	public void setSrcAddr(FlowAddr srcAddr)
	{
		this.srcAddr = srcAddr;
	}

	public FlowAddr getDstAddr()
	{
		return dstAddr;
	}

	public void setDstAddr(FlowAddr dstAddr)
	{
		this.dstAddr = dstAddr;
	}

	public long getSrcPort()
	{
		return srcPort;
	}

	public void setSrcPort(long srcPort)
	{
		this.srcPort = srcPort;
	}

	public long getDstPort()
	{
		return dstPort;
	}

	public void setDstPort(long dstPort)
	{
		this.dstPort = dstPort;
	}

	public int getProto()
	{
		return proto;
	}

	public void setProto(int proto)
	{
		this.proto = proto;
	}

	public long getFlowAppID()
	{
		return flowAppID;
	}

	public void setFlowAppID(long flowAppID)
	{
		this.flowAppID = flowAppID;
	}

	public String getRouterIP()
	{
		return routerIP;
	}

	public void setRouterIP(String routerIP)
	{
		this.routerIP = routerIP;
	}

	public Integer getTCPFlags()
	{
		return TCPFlags;
	}

	public void setTCPFlags(Integer TCPFlags)
	{
		this.TCPFlags = TCPFlags;
	}

	public int getTOS()
	{
		return TOS;
	}

	public void setTOS(int TOS)
	{
		this.TOS = TOS;
	}

	public long getFlowTime()
	{
		return flowTime;
	}

	public void setFlowTime(long flowTime)
	{
		this.flowTime = flowTime;
	}

	public long getSrcAssetID()
	{
		return srcAssetID;
	}

	public void setSrcAssetID(long srcAssetID)
	{
		this.srcAssetID = srcAssetID;
	}

	public long getDstAssetID()
	{
		return dstAssetID;
	}

	public void setDstAssetID(long dstAssetID)
	{
		this.dstAssetID = dstAssetID;
	}

	public int getSrcMask()
	{
		return srcMask;
	}

	public void setSrcMask(int srcMask)
	{
		this.srcMask = srcMask;
	}

	public int getDstMask()
	{
		return dstMask;
	}

	public void setDstMask(int dstMask)
	{
		this.dstMask = dstMask;
	}

	public int getsrcResolvedBy()
	{
		return srcResolvedBy;
	}

	public int getDstResolvedBy()
	{
		return dstResolvedBy;
	}

	public String getSrcCloud()
	{
		return srcCloud;
	}

	public String getDstCloud()
	{
		return dstCloud;
	}

	public String getSrcCloudCategory()
	{
		return srcCloudCategory;
	}

	public String getDstCloudCategory()
	{
		return dstCloudCategory;
	}

	public String getSrcMacAddress()
	{
		return srcMacAddress;
	}

	public void setSrcMacAddress(String srcMacAddress)
	{
		this.srcMacAddress = srcMacAddress;
	}

	public String getDstMacAddress()
	{
		return dstMacAddress;
	}

	public void setDstMacAddress(String dstMacAddress)
	{
		this.dstMacAddress = dstMacAddress;
	}
}
