package com.adventnet.ndr.meta;

/**
 * A MITRE ATT&CK tactic: the catalog's ID, the name's message key, the link and MITRE's own ID such as "TA0007".
 */
public final class Tactic
{
	private final Long id;
	private final String name;
	private final String link;
	private final String tacticID;

	public Tactic(Long id, String name, String link, String tacticID)
	{
		this.id = id;
		this.name = name;
		this.link = link;
		this.tacticID = tacticID;
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getLink()
	{
		return link;
	}

	public String getTacticID()
	{
		return tacticID;
	}
}
