// Stand-in for the host flow-analysis server's ReportDetailsUtil class; not the host's code.
package com.adventnet.netflow.beans;

import java.util.HashMap;
import java.util.Map;

public class ReportDetailsUtil
{
	private static final ReportDetailsUtil INSTANCE = new ReportDetailsUtil();

	/** IANA protocol numbers -> keyword, the common ones. */
	private static final Map<Long, String> PROTOCOLS = new HashMap<>();

	static
	{
		PROTOCOLS.put(1L, "ICMP");
		PROTOCOLS.put(2L, "IGMP");
		PROTOCOLS.put(4L, "IPv4");
		PROTOCOLS.put(6L, "TCP");
		PROTOCOLS.put(8L, "EGP");
		PROTOCOLS.put(9L, "IGP");
		PROTOCOLS.put(17L, "UDP");
		PROTOCOLS.put(41L, "IPv6");
		PROTOCOLS.put(46L, "RSVP");
		PROTOCOLS.put(47L, "GRE");
		PROTOCOLS.put(50L, "ESP");
		PROTOCOLS.put(51L, "AH");
		PROTOCOLS.put(58L, "IPv6-ICMP");
		PROTOCOLS.put(88L, "EIGRP");
		PROTOCOLS.put(89L, "OSPF");
		PROTOCOLS.put(103L, "PIM");
		PROTOCOLS.put(112L, "VRRP");
		PROTOCOLS.put(115L, "L2TP");
		PROTOCOLS.put(132L, "SCTP");
	}

	public static ReportDetailsUtil getInstance()
	{
		return INSTANCE;
	}

	public String getProtNameFromProtID(long protId)
	{
		return PROTOCOLS.getOrDefault(protId, String.valueOf(protId));
	}

	/** Bytes as text in B, KB, MB or GB (1024 based), two decimals above bytes. */
	public String getKiloMegaBytes(long bytes)
	{
		String[] units = {"KB", "MB", "GB"};
		if(Math.abs(bytes) < 1024)
		{
			return bytes + " B";
		}
		double value = bytes;
		int unit = -1;
		while(Math.abs(value) >= 1024 && unit < units.length - 1)
		{
			value /= 1024;
			unit++;
		}
		return String.format(java.util.Locale.ROOT, "%.2f %s", value, units[unit]);
	}
}
