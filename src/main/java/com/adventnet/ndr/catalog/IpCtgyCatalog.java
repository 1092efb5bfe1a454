package com.adventnet.ndr.catalog;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IPv4 address categories. RESERVED holds the reserved ranges of NDR_Reserved_IpRanges, read once
 * from the database: -2 loopback, -1 link-local, 5 multicast, any other value a zone.
 */
public final class IpCtgyCatalog
{
	private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.catalog");

	public static final int RESERVED = 0;

	private static volatile IpCtgyCatalog instance = null;

	private final Long[] categories;
	private final long[] startIps;
	private final long[] endIps;

	private IpCtgyCatalog()
	{
		// A failed read gives no rows, and so no address has a reserved category.
		ArrayList<String[]> rows = CatalogRows.read("select CATEGORY_ID, START_IP, END_IP from NDR_Reserved_IpRanges order by START_IP", null);
		categories = new Long[rows.size()];
		startIps = new long[rows.size()];
		endIps = new long[rows.size()];
		for(int i = 0; i < categories.length; i++)
		{
			categories[i] = CatalogRows.toLong(rows.get(i)[0]);
			startIps[i] = Long.parseLong(rows.get(i)[1]);
			endIps[i] = Long.parseLong(rows.get(i)[2]);
		}
		LOGGER.log(Level.INFO, "Loaded {0} reserved IP ranges", categories.length);
	}

	public static IpCtgyCatalog getInstance()
	{
		if(instance == null)
		{
			synchronized(IpCtgyCatalog.class)
			{
				if(instance == null)
				{
					instance = new IpCtgyCatalog();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the reserved categories whose ranges hold the address, or null when none do. RESERVED
	 * is the only kind of category held here.
	 */
	public Long[] lookup(int type, long ip)
	{
		ArrayList<Long> found = null;
		// Ranges are sorted by start, so the scan stops at the first one starting above the address.
		for(int i = 0; i < startIps.length && startIps[i] <= ip; i++)
		{
			if(ip <= endIps[i])
			{
				if(found == null)
				{
					found = new ArrayList<>(2);
				}
				found.add(categories[i]);
			}
		}
		return found == null ? null : found.toArray(new Long[0]);
	}
}
