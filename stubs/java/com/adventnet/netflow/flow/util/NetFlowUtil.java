// Stand-in for the host flow-analysis server's NetFlowUtil class; not the host's code.
package com.adventnet.netflow.flow.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetFlowUtil
{
	/** Exporter (router) IP -> router id; the host (or a test) fills it. */
	public static final ConcurrentHashMap<String, Long> ipVsId = new ConcurrentHashMap<>();

	/** Whether AS numbers are collected with the flows, and whether they are resolved from IPs. */
	public static volatile boolean asFlag = false;
	public static volatile boolean asIpFlag = false;

	/** DSCP value as decimal text (TOS >> 2) -> DSCP code point name. */
	public static final HashMap<String, String> dscpMapHash = new HashMap<>();

	static
	{
		dscpMapHash.put("0", "Default");
		for(int c = 1; c <= 7; c++)
		{
			dscpMapHash.put(String.valueOf(c * 8), "CS" + c);
		}
		for(int c = 1; c <= 4; c++)
		{
			for(int d = 1; d <= 3; d++)
			{
				// AFcd = 8c + 2d
				dscpMapHash.put(String.valueOf(8 * c + 2 * d), "AF" + c + d);
			}
		}
		dscpMapHash.put("44", "VOICE-ADMIT");
		dscpMapHash.put("46", "EF");
	}

	public static HashMap<Long, String> getIDVSIP()
	{
		HashMap<Long, String> idVsIp = new HashMap<>();
		for(Map.Entry<String, Long> e : ipVsId.entrySet())
		{
			idVsIp.put(e.getValue(), e.getKey());
		}
		return idVsIp;
	}

	public static boolean getASFlag()
	{
		return asFlag;
	}

	public static boolean getAS_IP_Flag()
	{
		return asIpFlag;
	}
}
