// Stand-in for the host framework's query Criteria class; not the host's code.
package com.adventnet.ds.query;

/** column = value; the comparator callers pass is 0, equality, the only one read here. */
public class Criteria
{
	private final Column column;
	private final Object value;

	public Criteria(Column column, Object value, int comparator)
	{
		this.column = column;
		this.value = value;
	}

	public Column getColumn()
	{
		return column;
	}

	public Object getValue()
	{
		return value;
	}
}
