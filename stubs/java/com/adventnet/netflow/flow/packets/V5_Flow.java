// Stand-in for the host flow-analysis server's V5_Flow class; not the host's code.
package com.adventnet.netflow.flow.packets;

public class V5_Flow extends Flow
{
	private long srcASID;
	private long dstASID;
	private Long DPkts;
	private Long DOctets;
	private long flowStartTime;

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

	public Long getDPkts()
	{
		return DPkts;
	}

	public void setDPkts(Long DPkts)
	{
		this.DPkts = DPkts;
	}

	public Long getDOctets()
	{
		return DOctets;
	}

	public void setDOctets(Long DOctets)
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
}
