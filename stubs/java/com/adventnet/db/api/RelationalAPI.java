// Stand-in for the host framework's RelationalAPI class; not the host's code.
// Each call opens a new PostgreSQL connection (autocommit) from the system properties
// ndr.db.host, ndr.db.port, ndr.db.name, ndr.db.user and ndr.db.password.
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class RelationalAPI
{
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	public Connection getConnection() throws SQLException
	{
		String url = "jdbc:postgresql://" + System.getProperty("ndr.db.host", "localhost") + ":"
				+ System.getProperty("ndr.db.port", "55432") + "/" + System.getProperty("ndr.db.name", "ndr");
		Properties props = new Properties();
		props.setProperty("user", System.getProperty("ndr.db.user", "ndr"));
		props.setProperty("password", System.getProperty("ndr.db.password", ""));
		return DriverManager.getConnection(url, props);
	}
}
