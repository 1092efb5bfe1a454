package com.adventnet.ndr.catalog;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the rows of the catalogs' tables, each row as the text of its columns (SQL NULL as null). A query that fails
 * is logged and gives no rows.
 */
final class CatalogRows
{
	private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.catalog");

	private CatalogRows()
	{
	}

	static ArrayList<String[]> read(String sql, LinkedList<Object> values)
	{
		ArrayList<String[]> rows = new ArrayList<>();
		try(Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement stmt = conn.prepareStatement(sql))
		{
			DBQueryUtil.setStmtValues(conn, stmt, values);
			try(ResultSet rs = stmt.executeQuery())
			{
				int columns = rs.getMetaData().getColumnCount();
				while(rs.next())
				{
					String[] row = new String[columns];
					for(int i = 0; i < columns; i++)
					{
						row[i] = rs.getString(i + 1);
					}
					rows.add(row);
				}
			}
		}
		catch(SQLException e)
		{
			LOGGER.log(Level.SEVERE, "Could not read the catalog rows of " + sql, e);
		}
		return rows;
	}

	static Long toLong(String value)
	{
		return value == null ? null : Long.valueOf(value.trim());
	}
}
