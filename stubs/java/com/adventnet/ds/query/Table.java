// Stand-in for the host framework's query Table class; not the host's code.
package com.adventnet.ds.query;

public class Table
{
	private final String tableName;

	public Table(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}
}
