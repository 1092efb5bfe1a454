package com.adventnet.ndr.meta;

/**
 * What an event reports. Name, description, help link, and each comma-separated cause and mitigation are message
 * keys of NDRI18NCatalog; the techniques are MITRE ATT&CK techniques of TechniqueCatalog.
 */
public final class Problem
{
	private final String name;
	private final String desc;
	private final String cause;
	private final String mitigations;
	private final String helpLink;
	private final Long[] techniqueIDs;

	public Problem(String name, String desc, String cause, String mitigations, String helpLink, Long[] techniqueIDs)
	{
		this.name = name;
		this.desc = desc;
		this.cause = cause;
		this.mitigations = mitigations;
		this.helpLink = helpLink;
		this.techniqueIDs = techniqueIDs;
	}

	public String getName()
	{
		return name;
	}

	public String getDesc()
	{
		return desc;
	}

	public String getCause()
	{
		return cause;
	}

	public String getMitigations()
	{
		return mitigations;
	}

	public String getHelpLink()
	{
		return helpLink;
	}

	public Long[] getTechniqueIDs()
	{
		return techniqueIDs;
	}
}
