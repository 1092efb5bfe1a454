// Stand-in for the host framework's query Column class; not the host's code.
package com.adventnet.ds.query;

/** A column of a table; the column name "*" stands for all columns. */
public class Column
{
	private final String columnName;

	/** The table name is not kept: a query names its table. */
	public Column(String tableName, String columnName)
	{
		this.columnName = columnName;
	}

	public String getColumnName()
	{
		return columnName;
	}
}
