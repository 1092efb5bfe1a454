// Stand-in for the host framework's query Criteria class; not the host's code.
package com.adventnet.ds.query;

/** column (comparator) value; comparator 0 is equality, the only one supported here. */
public class Criteria
{
	public static final int EQUAL = 0;

	private final Column column;
	private final Object value;
	private final int comparator;

	public Criteria(Column column, Object value, int comparator)
	{
		this.column = column;
		this.value = value;
		this.comparator = comparator;
	}

	public Column getColumn()
	{
		return column;
	}

	public Object getValue()
	{
		return value;
	}

	public int getComparator()
	{
		return comparator;
	}
}
