// Stand-in for the host framework's query Column class; not the host's code.
package com.adventnet.ds.query;

/** A column of a table; the column name "*" stands for all columns. */
public class Column
{
	private final String tableName;
	private final String columnName;

	public Column(String tableName, String columnName)
	{
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getColumnName()
	{
		return columnName;
	}
}
