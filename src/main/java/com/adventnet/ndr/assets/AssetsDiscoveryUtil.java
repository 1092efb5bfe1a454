package com.adventnet.ndr.assets;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The discovered assets as NDRAPIUtil reads them: display name by asset ID and back, the critical flag, and the
 * current IPs (LAST_SEEN -1 in the address-history partitions listed in NDR_Asset_Metatable), oldest first.
 * Filled when the class loads and again by loadAssets(). A reload builds new maps and then swaps them in, so a
 * reader never sees a half-filled map; when the database cannot be read the previous maps stay.
 */
public final class AssetsDiscoveryUtil
{
	private static final Logger LOGGER = Logger.getLogger(AssetsDiscoveryUtil.class.getName());

	public static volatile Map<Long, String> idVSAsset = new ConcurrentHashMap<>();
	public static volatile Map<String, Long> assetsVSID = new ConcurrentHashMap<>();
	public static volatile Map<Long, Boolean> criticalAssetMap = new ConcurrentHashMap<>();
	public static volatile Map<Long, LinkedHashSet<String>> assetIDvsIPs = new ConcurrentHashMap<>();

	static
	{
		loadAssets();
	}

	private AssetsDiscoveryUtil()
	{
	}

	public static synchronized void loadAssets()
	{
		Map<Long, String> names = new ConcurrentHashMap<>();
		Map<String, Long> ids = new ConcurrentHashMap<>();
		Map<Long, Boolean> critical = new ConcurrentHashMap<>();
		Map<Long, LinkedHashSet<String>> ips = new ConcurrentHashMap<>();
		try(Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement())
		{
			// An asset without a display name is known by its host name.
			try(ResultSet rs = stmt.executeQuery("SELECT ASSET_ID, COALESCE(DISPLAY_NAME, HOST_NAME), IS_CRITICAL FROM NDR_Assets"))
			{
				while(rs.next())
				{
					Long id = rs.getLong(1);
					String name = rs.getString(2);
					if(name != null)
					{
						names.put(id, name);
						ids.put(name, id);
					}
					critical.put(id, rs.getBoolean(3));
				}
			}
			ArrayList<String> partitions = new ArrayList<>();
			try(ResultSet rs = stmt.executeQuery("SELECT RAW_TABLENAME FROM NDR_Asset_Metatable ORDER BY START_INDEX"))
			{
				while(rs.next())
				{
					partitions.add(rs.getString(1));
				}
			}
			for(String partition : partitions)
			{
				try(ResultSet rs = stmt.executeQuery("SELECT ASSET_ID, host(IP_ADDR) FROM " + partition + " WHERE LAST_SEEN = -1 ORDER BY FIRST_SEEN"))
				{
					while(rs.next())
					{
						ips.computeIfAbsent(rs.getLong(1), k -> new LinkedHashSet<>()).add(rs.getString(2));
					}
				}
			}
		}
		catch(SQLException e)
		{
			LOGGER.log(Level.WARNING, "Assets could not be loaded, the previous ones are kept", e);
			return;
		}
		idVSAsset = names;
		assetsVSID = ids;
		criticalAssetMap = critical;
		assetIDvsIPs = ips;
		LOGGER.log(Level.INFO, "Loaded {0} assets, {1} with current IPs", new Object[]{names.size(), ips.size()});
	}
}
