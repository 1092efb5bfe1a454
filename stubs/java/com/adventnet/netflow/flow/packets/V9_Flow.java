// Stand-in for the host flow-analysis server's V9_Flow class; not the host's code.
package com.adventnet.netflow.flow.packets;

public class V9_Flow extends V5_Flow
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
