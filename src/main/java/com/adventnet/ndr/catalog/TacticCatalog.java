/*
 * Reads NDR_Tactic once, when the class initializes, into a map keyed by tactic ID; get returns
 * the whole Tactic and getName only its name.
 */
package com.adventnet.ndr.catalog;

import com.adventnet.ndr.meta.Tactic;

import java.util.HashMap;

/**
 * The MITRE ATT&CK tactics of NDR_Tactic, read once.
 */
public final class TacticCatalog
{
	private static final TacticCatalog INSTANCE = new TacticCatalog();

	private final HashMap<Long, Tactic> tactics = new HashMap<>();

	private TacticCatalog()
	{
		for(String[] row : CatalogRows.read("select TACTIC_ID, NAME, LINK, MITRE_ID from NDR_Tactic", null))
		{
			Long id = CatalogRows.toLong(row[0]);
			// The ID is kept both as the key and inside the Tactic.
			tactics.put(id, new Tactic(id, row[1], row[2], row[3]));
		}
	}

	public static TacticCatalog getInstance()
	{
		return INSTANCE;
	}

	public Tactic get(Long id)
	{
		return tactics.get(id);
	}

	public String getName(Long id)
	{
		Tactic tactic = tactics.get(id);
		// An unknown ID gives null here rather than an exception.
		return tactic == null ? null : tactic.getName();
	}
}
