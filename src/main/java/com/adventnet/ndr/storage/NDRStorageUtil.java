package com.adventnet.ndr.storage;

/**
 * An event's RULEMAP_ID packs the resource and the rule as resource * 1000000 + rule.
 */
public final class NDRStorageUtil
{
	private static final long RULEMAP_FACTOR = 1000000L;

	private NDRStorageUtil()
	{
	}

	public static Long getRuleIDForRuleMapID(Long ruleMapID)
	{
		return ruleMapID % RULEMAP_FACTOR;
	}

	public static Long getResourceIDForRuleMapID(Long ruleMapID)
	{
		return ruleMapID / RULEMAP_FACTOR;
	}
}
