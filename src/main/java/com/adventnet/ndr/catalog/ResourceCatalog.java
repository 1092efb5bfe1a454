package com.adventnet.ndr.catalog;

import com.adventnet.ndr.meta.NDRResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The resources of NDR_Resource: an asset (or, in the ROUTER_ID context, a router) watched in a context. The module
 * adds resources while it runs, so a resource not yet known is read from the table when asked for.
 */
public final class ResourceCatalog
{
	private static final ResourceCatalog INSTANCE = new ResourceCatalog();

	private static final String RESOURCE_QUERY = "select RESOURCE_ID, ASSET_ID, CONTEXT_ID from NDR_Resource";

	private final ConcurrentHashMap<Long, NDRResource> resources = new ConcurrentHashMap<>();

	private ResourceCatalog()
	{
		load(RESOURCE_QUERY, null);
	}

	public static ResourceCatalog getInstance()
	{
		return INSTANCE;
	}

	public NDRResource get(Long id)
	{
		NDRResource resource = resources.get(id);
		if(resource == null)
		{
			LinkedList<Object> values = new LinkedList<>();
			values.add(id);
			load(RESOURCE_QUERY + " where RESOURCE_ID = ?", values);
			resource = resources.get(id);
		}
		return resource;
	}

	/**
	 * The resources of the assets, in every context but ROUTER_ID, whose IDs are router IDs.
	 */
	public Long[] getResourceIdList(ArrayList<Long> assetIds)
	{
		if(assetIds == null || assetIds.isEmpty())
		{
			return new Long[0];
		}
		LinkedList<Object> values = new LinkedList<>();
		values.add("ROUTER_ID");
		values.addAll(assetIds);
		ArrayList<String[]> rows = CatalogRows.read("select R.RESOURCE_ID from NDR_Resource R inner join NDR_ResourceContext C on R.CONTEXT_ID = C.CONTEXT_ID"
				+ " where C.NAME <> ? and R.ASSET_ID in (" + String.join(", ", Collections.nCopies(assetIds.size(), "?")) + ") order by R.RESOURCE_ID", values);
		Long[] ids = new Long[rows.size()];
		for(int i = 0; i < ids.length; i++)
		{
			ids[i] = CatalogRows.toLong(rows.get(i)[0]);
		}
		return ids;
	}

	private void load(String query, LinkedList<Object> values)
	{
		for(String[] row : CatalogRows.read(query, values))
		{
			resources.put(CatalogRows.toLong(row[0]), new NDRResource(CatalogRows.toLong(row[1]), CatalogRows.toLong(row[2])));
		}
	}
}
