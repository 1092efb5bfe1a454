// Stand-in for the host framework's SelectQuery interface; not the host's code.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery
{
	void addSelectColumn(Column column);

	void setCriteria(Criteria criteria);

	Table getTable();

	List<Column> getSelectColumns();

	Criteria getCriteria();
}
