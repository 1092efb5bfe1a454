// Stand-in for the host flow-analysis server's IPRange class; not the host's code.
package com.adventnet.netflow.utils;

public class IPRange
{
	/** An IPv4 address held in the low 32 bits as dotted text, e.g. 167772161 -> 10.0.0.1. */
	public static String convertAddr(long addr)
	{
		return ((addr >> 24) & 0xFF) + "." + ((addr >> 16) & 0xFF) + "." + ((addr >> 8) & 0xFF) + "." + (addr & 0xFF);
	}
}
