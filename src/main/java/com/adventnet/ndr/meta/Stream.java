package com.adventnet.ndr.meta;

/**
 * A rule's detection in one resource context: the problem it reports, which flow end is the offender (1 the source,
 * otherwise the destination) and what it aggregates (0 flow, 1 volume, 2 packet).
 */
public final class Stream
{
	private final Long ruleID;
	private final Long contextID;
	private final Long problemID;
	private final Long offenderVictimType;
	private final Long aggregationType;

	public Stream(Long ruleID, Long contextID, Long problemID, Long offenderVictimType, Long aggregationType)
	{
		this.ruleID = ruleID;
		this.contextID = contextID;
		this.problemID = problemID;
		this.offenderVictimType = offenderVictimType;
		this.aggregationType = aggregationType;
	}

	public Long getRuleID()
	{
		return ruleID;
	}

	public Long getContextID()
	{
		return contextID;
	}

	public Long getProblemID()
	{
		return problemID;
	}

	public Long getOffenderVictimType()
	{
		return offenderVictimType;
	}

	public Long getAggregationType()
	{
		return aggregationType;
	}
}
