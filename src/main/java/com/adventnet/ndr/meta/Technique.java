package com.adventnet.ndr.meta;

/**
 * A MITRE ATT&CK technique and the tactic (TacticCatalog ID) it serves.
 */
public final class Technique
{
	private final Long id;
	private final String name;
	private final String link;
	private final Long tactic;

	public Technique(Long id, String name, String link, Long tactic)
	{
		this.id = id;
		this.name = name;
		this.link = link;
		this.tactic = tactic;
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

	public Long getTactic()
	{
		return tactic;
	}
}
