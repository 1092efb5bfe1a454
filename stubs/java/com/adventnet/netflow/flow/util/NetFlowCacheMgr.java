// Stand-in for the host flow-analysis server's NetFlowCacheMgr class; not the host's code.
package com.adventnet.netflow.flow.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class NetFlowCacheMgr
{
	private static final NetFlowCacheMgr INSTANCE = new NetFlowCacheMgr();

	/** IP text -> AS number; the host (or a test) fills it. */
	public final ConcurrentHashMap<String, Long> ipVsAsNumber = new ConcurrentHashMap<>();
	/** AS number -> AS name. */
	public final ConcurrentHashMap<Long, String> asInfo = new ConcurrentHashMap<>();
	/** Application id -> application name. */
	public final ConcurrentHashMap<Long, String> appNames = new ConcurrentHashMap<>();

	public static NetFlowCacheMgr getSingletonInstance()
	{
		return INSTANCE;
	}

	/** The AS number of the address as text, "-1" when unknown. */
	public String getAsNumberForIP(String ip)
	{
		Long as = ip == null ? null : ipVsAsNumber.get(ip);
		return as == null ? "-1" : String.valueOf(as);
	}

	/** A list whose first item is the AS name (the AS number as text when the name is unknown). */
	public List<Object> getASInfo(long asNumber)
	{
		List<Object> info = new ArrayList<>();
		info.add(asInfo.getOrDefault(asNumber, String.valueOf(asNumber)));
		return info;
	}

	/** The application name, or the id as text when unknown. */
	public String getAppName(long appId)
	{
		return appNames.getOrDefault(appId, String.valueOf(appId));
	}
}
