// Stand-in for the host flow-analysis server's FlowAddr class; not the host's code.
package com.adventnet.netflow.flow.packets;

public class FlowAddr
{
	private final byte[] bytes;

	public FlowAddr(byte[] networkOrderBytes)
	{
		this.bytes = networkOrderBytes;
	}

	public byte[] getBytes()
	{
		return bytes;
	}
}
