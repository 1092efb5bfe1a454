// Stand-in for the host framework's SelectQueryImpl class; not the host's code.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
	private final Table table;
	private final List<Column> selectColumns = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table table)
	{
		this.table = table;
	}

	@Override
	public void addSelectColumn(Column column)
	{
		selectColumns.add(column);
	}

	@Override
	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	@Override
	public Table getTable()
	{
		return table;
	}

	@Override
	public List<Column> getSelectColumns()
	{
		return selectColumns;
	}

	@Override
	public Criteria getCriteria()
	{
		return criteria;
	}
}
