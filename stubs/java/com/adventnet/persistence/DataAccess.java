// Stand-in for the host framework's DataAccess class; not the host's code.
// Runs the select and the writes over JDBC with connections from RelationalAPI.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringJoiner;

public class DataAccess
{
	/** select columns from table [where column = value] */
	public static DataObject get(SelectQuery query) throws DataAccessException
	{
		String table = query.getTable().getTableName();
		StringJoiner cols = new StringJoiner(", ");
		for(Column c : query.getSelectColumns())
		{
			cols.add(c.getColumnName());
		}
		String sql = "select " + cols + " from " + table;
		LinkedList<Object> params = new LinkedList<>();
		Criteria crit = query.getCriteria();
		if(crit != null)
		{
			sql += " where " + crit.getColumn().getColumnName() + " = ?";
			params.add(crit.getValue());
		}
		DataObject dObj = new DataObject();
		try(Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement stmt = conn.prepareStatement(sql))
		{
			DBQueryUtil.setStmtValues(conn, stmt, params);
			try(ResultSet rs = stmt.executeQuery())
			{
				ResultSetMetaData md = rs.getMetaData();
				while(rs.next())
				{
					Row row = new Row(table);
					for(int i = 1; i <= md.getColumnCount(); i++)
					{
						row.set(md.getColumnLabel(i), rs.getObject(i));
					}
					dObj.addStoredRow(row);
				}
			}
		}
		catch(SQLException e)
		{
			throw new DataAccessException("Select failed: " + sql, e);
		}
		return dObj;
	}

	/** Inserts the added rows and updates the updated rows, found by the values they were read with. */
	public static void update(DataObject dObj) throws DataAccessException
	{
		try(Connection conn = RelationalAPI.getInstance().getConnection())
		{
			for(Row row : dObj.addedRows)
			{
				StringJoiner cols = new StringJoiner(", ");
				StringJoiner marks = new StringJoiner(", ");
				LinkedList<Object> params = new LinkedList<>();
				for(Map.Entry<String, Object> e : row.getValues().entrySet())
				{
					cols.add(e.getKey());
					marks.add("?");
					params.add(e.getValue());
				}
				execute(conn, "insert into " + row.getTableName() + " (" + cols + ") values (" + marks + ")", params);
				row.markStored();
			}
			for(Row row : dObj.updatedRows)
			{
				StringJoiner sets = new StringJoiner(", ");
				StringJoiner where = new StringJoiner(" and ");
				LinkedList<Object> params = new LinkedList<>();
				for(Map.Entry<String, Object> e : row.getValues().entrySet())
				{
					sets.add(e.getKey() + " = ?");
					params.add(e.getValue());
				}
				for(Map.Entry<String, Object> e : row.getOriginalValues().entrySet())
				{
					where.add(e.getKey() + " = ?");
					params.add(e.getValue());
				}
				execute(conn, "update " + row.getTableName() + " set " + sets + " where " + where, params);
				row.markStored();
			}
			dObj.addedRows.clear();
			dObj.updatedRows.clear();
		}
		catch(SQLException e)
		{
			throw new DataAccessException("Update failed", e);
		}
	}

	private static void execute(Connection conn, String sql, LinkedList<Object> params) throws SQLException
	{
		try(PreparedStatement stmt = conn.prepareStatement(sql))
		{
			DBQueryUtil.setStmtValues(conn, stmt, params);
			stmt.executeUpdate();
		}
	}
}
