// Stand-in for the host flow-analysis server's IPFIX_Flow class; not the host's code.
package com.adventnet.netflow.flow.packets.ipfix;

import com.adventnet.netflow.flow.packets.V5_Flow;

public class IPFIX_Flow extends V5_Flow
{
	private long NBARAppId;

	public long getNBARAppId()
	{
		return NBARAppId;
	}

	public void setNBARAppId(long NBARAppId)
	{
		this.NBARAppId = NBARAppId;
	}
}
