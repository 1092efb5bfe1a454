// Stand-in for the host flow-analysis server's SFlowSample class; not the host's code.
package com.adventnet.netflow.sflow;

import com.adventnet.netflow.flow.packets.Flow;

public class SFlowSample extends Flow
{
	private long packets;
	private Long flowVolume;
	private long srcAS;
	private long dstAS;

	public long getPackets()
	{
		return packets;
	}

	public void setPackets(long packets)
	{
		this.packets = packets;
	}

	public Long getFlowVolume()
	{
		return flowVolume;
	}

	public void setFlowVolume(Long flowVolume)
	{
		this.flowVolume = flowVolume;
	}

	public long getSrcAS()
	{
		return srcAS;
	}

	public void setSrcAS(long srcAS)
	{
		this.srcAS = srcAS;
	}

	public long getDstAS()
	{
		return dstAS;
	}

	public void setDstAS(long dstAS)
	{
		this.dstAS = dstAS;
	}
}
