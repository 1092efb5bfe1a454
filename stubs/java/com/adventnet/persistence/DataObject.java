// Stand-in for the host framework's DataObject class; not the host's code.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Rows read by DataAccess.get, and the rows added or updated since, which DataAccess.update writes. */
public class DataObject
{
	private final List<Row> rows = new ArrayList<>();
	final List<Row> addedRows = new ArrayList<>();
	final List<Row> updatedRows = new ArrayList<>();

	public Iterator<Row> getRows(String tableName)
	{
		return rowsOf(tableName).iterator();
	}

	public int size(String tableName)
	{
		return rowsOf(tableName).size();
	}

	public Row getFirstRow(String tableName)
	{
		List<Row> list = rowsOf(tableName);
		return list.isEmpty() ? null : list.get(0);
	}

	public void addRow(Row row)
	{
		rows.add(row);
		addedRows.add(row);
	}

	public void updateRow(Row row)
	{
		updatedRows.add(row);
	}

	/** A row read from the database. */
	void addStoredRow(Row row)
	{
		row.markStored();
		rows.add(row);
	}

	private List<Row> rowsOf(String tableName)
	{
		List<Row> list = new ArrayList<>();
		for(Row r : rows)
		{
			if(r.getTableName().equalsIgnoreCase(tableName))
			{
				list.add(r);
			}
		}
		return list;
	}
}
