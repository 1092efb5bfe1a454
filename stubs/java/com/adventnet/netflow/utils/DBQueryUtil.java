// Stand-in for the host flow-analysis server's DBQueryUtil class; not the host's code.
package com.adventnet.netflow.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBQueryUtil
{
	private static final Logger LOGGER = Logger.getLogger(DBQueryUtil.class.getName());

	private static final DBQueryUtil INSTANCE = new DBQueryUtil();

	public static DBQueryUtil getInstance()
	{
		return INSTANCE;
	}

	/** The first column of every row as text (SQL NULL as null); null when the query fails. */
	public ArrayList<String> executeQueryForSingleColumn(String sql, LinkedList params)
	{
		try(Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement stmt = conn.prepareStatement(sql))
		{
			setStmtValues(conn, stmt, params);
			ArrayList<String> values = new ArrayList<>();
			try(ResultSet rs = stmt.executeQuery())
			{
				while(rs.next())
				{
					values.add(rs.getString(1));
				}
			}
			return values;
		}
		catch(SQLException e)
		{
			LOGGER.log(Level.WARNING, "Query failed: " + sql, e);
			return null;
		}
	}

	/** The first column of the first row as text; null when there is no row or the query fails. */
	public String executeQueryForSingleValue(String sql, LinkedList params)
	{
		ArrayList<String> values = executeQueryForSingleColumn(sql, params);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** Runs an update or DDL statement; false (logged) when it fails. */
	public boolean executeUpdate(String sql, LinkedList params)
	{
		try(Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement stmt = conn.prepareStatement(sql))
		{
			setStmtValues(conn, stmt, params);
			stmt.executeUpdate();
			return true;
		}
		catch(SQLException e)
		{
			LOGGER.log(Level.WARNING, "Update failed: " + sql, e);
			return false;
		}
	}

	/** Binds each value in order with the setter of its type; a null list binds nothing. */
	public static void setStmtValues(Connection conn, PreparedStatement stmt, LinkedList params) throws SQLException
	{
		if(params == null)
		{
			return;
		}
		int i = 1;
		for(Object v : params)
		{
			if(v instanceof Long)
			{
				stmt.setLong(i, (Long) v);
			}
			else if(v instanceof Integer)
			{
				stmt.setInt(i, (Integer) v);
			}
			else if(v instanceof String)
			{
				stmt.setString(i, (String) v);
			}
			else if(v instanceof Timestamp)
			{
				stmt.setTimestamp(i, (Timestamp) v);
			}
			else
			{
				stmt.setObject(i, v);
			}
			i++;
		}
	}

	/** Logs the statement that ran. */
	public void showCodeGenStatus(String sql, Statement stmt, Connection conn)
	{
		LOGGER.log(Level.FINE, "Executed: {0}", stmt != null ? stmt.toString() : sql);
	}
}
