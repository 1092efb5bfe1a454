// Stand-in for the host flow-analysis server's TimeZoneUtil class; not the host's code.
package com.adventnet.netflow.flow.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeZoneUtil
{
	/** A new formatter for the pattern in the given zone (the JVM zone when zoneId is null or blank). */
	public static SimpleDateFormat getSimpleDateFormat(String format, String zoneId)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(zoneId == null || zoneId.isBlank() ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId));
		return sdf;
	}
}
