/*
 * Reads NDR_Technique once, when the class initializes, into a map keyed by technique ID;
 * StreamCatalog matches rules to tactics through each technique's tactic ID.
 */
package com.adventnet.ndr.catalog;

import com.adventnet.ndr.meta.Technique;

import java.util.HashMap;

/**
 * The MITRE ATT&CK techniques of NDR_Technique, read once.
 */
public final class TechniqueCatalog
{
	private static final TechniqueCatalog INSTANCE = new TechniqueCatalog();

	private final HashMap<Long, Technique> techniques = new HashMap<>();

	private TechniqueCatalog()
	{
		for(String[] row : CatalogRows.read("select TECHNIQUE_ID, NAME, LINK, TACTIC_ID from NDR_Technique", null))
		{
			Long id = CatalogRows.toLong(row[0]);
			// The tactic ID stays null when the TACTIC_ID column is NULL.
			techniques.put(id, new Technique(id, row[1], row[2], CatalogRows.toLong(row[3])));
		}
	}

	public static TechniqueCatalog getInstance()
	{
		return INSTANCE;
	}

	public Technique get(Long id)
	{
		return techniques.get(id);
	}
}
