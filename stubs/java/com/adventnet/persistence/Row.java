// Stand-in for the host framework's Row class; not the host's code.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** One row of a table: column values by case-insensitive name, plus the values it was read with. */
public class Row
{
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Map<String, Object> originalValues = new LinkedHashMap<>();

	public Row(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public Object get(String column)
	{
		return values.get(column.toUpperCase(Locale.ROOT));
	}

	public String getString(String column)
	{
		Object v = get(column);
		return v == null ? null : v.toString();
	}

	public void set(String column, Object value)
	{
		values.put(column.toUpperCase(Locale.ROOT), value);
	}

	Map<String, Object> getValues()
	{
		return values;
	}

	/** The values as last read from or written to the database (empty for a new row). */
	Map<String, Object> getOriginalValues()
	{
		return originalValues;
	}

	void markStored()
	{
		originalValues = new LinkedHashMap<>(values);
	}
}
