/*
 * Reads NDR_ResourceContext once, when the class initializes, into two maps, so a context can be
 * looked up by ID or by name; neither map changes afterwards.
 */
package com.adventnet.ndr.catalog;

import java.util.HashMap;

/**
 * The resource contexts of NDR_ResourceContext (an asset context and "ROUTER_ID"), read once.
 */
public final class ResourceContextCatalog
{
	private static final ResourceContextCatalog INSTANCE = new ResourceContextCatalog();

	private final HashMap<Long, String> names = new HashMap<>();
	private final HashMap<String, Long> ids = new HashMap<>();

	private ResourceContextCatalog()
	{
		for(String[] row : CatalogRows.read("select CONTEXT_ID, NAME from NDR_ResourceContext", null))
		{
			Long id = CatalogRows.toLong(row[0]);
			names.put(id, row[1]);
			// If two rows share a name, whichever is read last wins here, while names keeps both
			// IDs.
			ids.put(row[1], id);
		}
	}

	public static ResourceContextCatalog getInstance()
	{
		return INSTANCE;
	}

	public String getName(Long id)
	{
		return names.get(id);
	}

	public Long getId(String name)
	{
		return ids.get(name);
	}
}
