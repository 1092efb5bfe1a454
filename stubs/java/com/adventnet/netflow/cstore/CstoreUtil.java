// Stand-in for the host flow-analysis server's CstoreUtil class; not the host's code.
package com.adventnet.netflow.cstore;

import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.LinkedList;

public class CstoreUtil
{
	private static final CstoreUtil INSTANCE = new CstoreUtil();

	public static CstoreUtil getInstance()
	{
		return INSTANCE;
	}

	/** True when a table or foreign table of that (unquoted, so lower-cased) name is visible in the current database. */
	public boolean isCStoreTableExists(String name)
	{
		LinkedList<Object> params = new LinkedList<>();
		params.add(name.toLowerCase());
		return DBQueryUtil.getInstance().executeQueryForSingleValue(
				"select 1 from pg_class c where c.relname = ? and c.relkind in ('f', 'r') and pg_table_is_visible(c.oid)", params) != null;
	}
}
