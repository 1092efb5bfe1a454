/*
 * Reads every NDR_Problem row once, when the class initializes, into a map keyed by problem ID;
 * get answers from that map and never reads the table again.
 */
package com.adventnet.ndr.catalog;

import com.adventnet.ndr.meta.Problem;

import java.util.HashMap;

/**
 * The problems of NDR_Problem, read once. TECHNIQUE_IDS lists the problem's techniques comma-separated.
 */
public final class ProblemCatalog
{
	private static final ProblemCatalog INSTANCE = new ProblemCatalog();

	private final HashMap<Long, Problem> problems = new HashMap<>();

	private ProblemCatalog()
	{
		for(String[] row : CatalogRows.read("select PROBLEM_ID, NAME, DESCRIPTION, CAUSE, MITIGATIONS, HELP_LINK, TECHNIQUE_IDS from NDR_Problem", null))
		{
			Long[] techniqueIDs = null;
			// A null or blank list leaves techniqueIDs null rather than empty, and StreamCatalog
			// skips such problems.
			if(row[6] != null && !row[6].isBlank())
			{
				String[] ids = row[6].split(",");
				techniqueIDs = new Long[ids.length];
				for(int i = 0; i < ids.length; i++)
				{
					// toLong trims each piece, so "3, 7" gives 3 and 7.
					techniqueIDs[i] = CatalogRows.toLong(ids[i]);
				}
			}
			problems.put(CatalogRows.toLong(row[0]), new Problem(row[1], row[2], row[3], row[4], row[5], techniqueIDs));
		}
	}

	public static ProblemCatalog getInstance()
	{
		return INSTANCE;
	}

	public Problem get(Long id)
	{
		return problems.get(id);
	}
}
