// Stand-in for the host flow-analysis server's IPFIX_Flow class; not the host's code.
package com.adventnet.netflow.flow.packets.ipfix;

import com.adventnet.netflow.flow.packets.Flow;

public class IPFIX_Flow extends Flow
{
	private long srcASID;
	private long dstASID;
	private long DPkts;
	private long DOctets;
	private long flowStartTime;
	private long NBARAppId;

	public long getSrcASID()
	{
		return srcASID;
	}

	public void setSrcASID(long srcASID)
	{
		this.srcASID = srcASID;
	}

	public long getDstASID()
	{
		return dstASID;
	}

	public void setDstASID(long dstASID)
	{
		this.dstASID = dstASID;
	}

	public long getDPkts()
	{
		return DPkts;
	}

	public void setDPkts(long DPkts)
	{
		this.DPkts = DPkts;
	}

	public long getDOctets()
	{
		return DOctets;
	}

	public void setDOctets(long DOctets)
	{
		this.DOctets = DOctets;
	}

	public long getFlowStartTime()
	{
		return flowStartTime;
	}

	public void setFlowStartTime(long flowStartTime)
	{
		this.flowStartTime = flowStartTime;
	}

	public long getNBARAppId()
	{
		return NBARAppId;
	}

	public void setNBARAppId(long NBARAppId)
	{
		this.NBARAppId = NBARAppId;
	}
}
