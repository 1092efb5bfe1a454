package com.adventnet.ndr.catalog;

import com.adventnet.ndr.meta.Problem;
import com.adventnet.ndr.meta.Stream;
import com.adventnet.ndr.meta.Technique;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The detection streams of NDR_Stream, read once in STREAM_ID order: each is a rule in one resource context.
 */
public final class StreamCatalog
{
	private static final StreamCatalog INSTANCE = new StreamCatalog();

	private final LinkedHashMap<Long, Stream> streams = new LinkedHashMap<>();

	private StreamCatalog()
	{
		for(String[] row : CatalogRows.read("select STREAM_ID, RULE_ID, CONTEXT_ID, PROBLEM_ID, OFFENDER_VICTIM_TYPE, AGGREGATION_TYPE from NDR_Stream order by STREAM_ID", null))
		{
			streams.put(CatalogRows.toLong(row[0]), new Stream(CatalogRows.toLong(row[1]), CatalogRows.toLong(row[2]),
					CatalogRows.toLong(row[3]), CatalogRows.toLong(row[4]), CatalogRows.toLong(row[5])));
		}
	}

	public static StreamCatalog getInstance()
	{
		return INSTANCE;
	}

	public Stream get(Long id)
	{
		return streams.get(id);
	}

	/**
	 * The streams of the rule in the context, in STREAM_ID order.
	 */
	public Long[] getStreamForRule(Long ruleId, Long contextId)
	{
		ArrayList<Long> found = new ArrayList<>();
		for(Map.Entry<Long, Stream> entry : streams.entrySet())
		{
			if(entry.getValue().getRuleID().equals(ruleId) && entry.getValue().getContextID().equals(contextId))
			{
				found.add(entry.getKey());
			}
		}
		return found.toArray(new Long[0]);
	}

	/**
	 * The rules whose problem uses a technique of one of the tactics; null when there are none.
	 */
	public Long[] getRuleIDsForTactics(Long[] tacticIds)
	{
		HashSet<Long> tactics = new HashSet<>(Arrays.asList(tacticIds));
		LinkedHashSet<Long> rules = new LinkedHashSet<>();
		for(Stream stream : streams.values())
		{
			Problem problem = ProblemCatalog.getInstance().get(stream.getProblemID());
			if(problem == null || problem.getTechniqueIDs() == null)
			{
				continue;
			}
			for(Long techniqueId : problem.getTechniqueIDs())
			{
				Technique technique = TechniqueCatalog.getInstance().get(techniqueId);
				if(technique != null && tactics.contains(technique.getTactic()))
				{
					rules.add(stream.getRuleID());
				}
			}
		}
		return rules.isEmpty() ? null : rules.toArray(new Long[0]);
	}

	/**
	 * The rules reporting one of the problems; null when there are none.
	 */
	public Long[] getRuleIdsForProblems(Long[] problemIds)
	{
		HashSet<Long> problems = new HashSet<>(Arrays.asList(problemIds));
		LinkedHashSet<Long> rules = new LinkedHashSet<>();
		for(Stream stream : streams.values())
		{
			if(problems.contains(stream.getProblemID()))
			{
				rules.add(stream.getRuleID());
			}
		}
		return rules.isEmpty() ? null : rules.toArray(new Long[0]);
	}
}
