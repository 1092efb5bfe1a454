/*
 * Builds per-hour asset partitions, raw flow partitions and address-history partitions, and
 * registers each in its metatable with an index range. The tests then check that NDRAPIUtil picks
 * the partitions a time range needs, and that the SQL its builders return sums rows across those
 * partitions. Each query runs through getResult with the bind list the builder filled. setUp must
 * run first: it clears earlier t9_ rows and tables, inserts the three assets and reloads them
 * through AssetsDiscoveryUtil. Every builder call gets a fresh LinkedList, since the builder adds
 * its bind values to the list it is handed and getResult binds the whole list.
 */
package com.adventnet.ndr.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ndr.assets.AssetsDiscoveryUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The asset screens (traffic, peers, applications, QoS and conversations, list filters, address history) on partitions made here; assets 9101 (web-01), 9102 (db-01), 9103 (printer). */
class NDRAPIUtilAssetTest
{
	static final long HOUR = 3600_000L, DAY = 24 * HOUR, A = 9101, B = 9102, C = 9103;
	/**
	 * START lies three days before NOW, between the 2-hour and 15-day bounds of the tier test. So
	 * the tables chosen are the Hourly ones, buckets are 60 minutes and the collection interval is
	 * 3600 seconds.
	 */
	static final long NOW = System.currentTimeMillis(), START = NOW - 3 * DAY; // the hourly tier
	/**
	 * BASE is the start of the current hour two days back. So t(60), t(120) and t(180) sit on
	 * hourly bucket ends inside START..NOW, while t(-2880) lies four days back, before START.
	 */
	static final LocalDateTime BASE = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).minusDays(2);
	/**
	 * Raw flow times are counted from this fixed base through r(), apart from the BASE-relative
	 * hourly rows.
	 */
	static final LocalDateTime R0 = LocalDateTime.of(2001, 1, 1, 0, 0); // raw flows

	/**
	 * Gives the time min minutes after BASE as timestamp text; bucket rows come back in the same
	 * text, so expectations compare strings directly.
	 */
	static String t(int min)
	{
		return BASE.plusMinutes(min).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * The same r(min) values fill the raw rows and bound the raw queries, so both sides of a
	 * comparison share one conversion.
	 */
	static Timestamp r(int min)
	{
		return Timestamp.valueOf(R0.plusMinutes(min));
	}

	@BeforeAll
	static void setUp() throws Exception
	{
		// r0 comes from the same Timestamp conversion the queries use, so the raw metatable
		// indexes line up with r(10) and r(90).
		long r0 = r(0).getTime();
		// Drops and deletes come first so a rerun starts from nothing; they are narrowed to t9_
		// names and ids 9101-9103 so other rows stay. The foreign table is created when absent so
		// the delete on it can run. t9_traf_b's END of -1 does not exclude it, as the expected
		// partition list shows. t9_raw_c's range, five to six hours after r0, lies outside every
		// raw query here.
		exec("DROP TABLE IF EXISTS t9_traf_a, t9_traf_b, t9_traf_c, t9_peer_a, t9_peer_b, t9_app_a, t9_app_b, t9_raw_a, t9_raw_b, t9_hist_a, t9_hist_b",
			"DELETE FROM NDR_Asset_AggMetatable WHERE LOOKUP_TABLENAME LIKE 't9_%'",
			"DELETE FROM NDR_Asset_Metatable WHERE RAW_TABLENAME LIKE 't9_%'",
			"DELETE FROM NDR_Assets WHERE ASSET_ID BETWEEN 9101 AND 9103",
			"CREATE FOREIGN TABLE IF NOT EXISTS NDR_Asset_RawMetatable ( START_INDEX bigint NOT NULL, END_INDEX bigint NOT NULL, LOOKUP_TABLENAME varchar(100) NOT NULL )  SERVER CSTORE_SERVER",
			"DELETE FROM NDR_Asset_RawMetatable WHERE LOOKUP_TABLENAME LIKE 't9_%'",
			"INSERT INTO NDR_Assets VALUES (9101, 'web-01', 'web-01.corp', " + (NOW - 3 * DAY) + ", " + (NOW - 2 * HOUR) + ", true),"
				+ " (9102, 'db-01', 'DB-01.corp', " + (NOW - HOUR) + ", " + NOW + ", false),"
				+ " (9103, NULL, 'printer.corp', " + (NOW - 30 * DAY) + ", " + (NOW - 10 * DAY) + ", false)",
			// traffic: c ended before the start and is not read; 30 and 90 minutes fall in the buckets ending at 60 and 120
			"CREATE TABLE t9_traf_a (ASSET_ID bigint, COLLECTION_TIME timestamp, OCTETS bigint, PACKETS bigint, MIN_OCTETS bigint, MAX_OCTETS bigint, AVG_OCTETS bigint)",
			"CREATE TABLE t9_traf_b (LIKE t9_traf_a)", "CREATE TABLE t9_traf_c (LIKE t9_traf_a)",
			"INSERT INTO t9_traf_a VALUES (9101, '" + t(30) + "', 450000, 10, 100, 900, 500), (9101, '" + t(120) + "', 900000, 20, 50, 1000, 400),"
				+ " (9102, '" + t(60) + "', 7, 7, 7, 7, 7)",
			"INSERT INTO t9_traf_b VALUES (9101, '" + t(90) + "', 450000, 5, 200, 3000, 300), (9101, '" + t(180) + "', 1800000, 40, 300, 800, 600),"
				+ " (9101, '" + t(-2880) + "', 5, 5, 5, 5, 5)",
			"INSERT INTO t9_traf_c VALUES (9101, '" + t(120) + "', 99999, 9, 9, 9, 9)",
			"INSERT INTO NDR_Asset_AggMetatable VALUES ('NDR_AssetTrafficInHourly', " + (NOW - 10 * DAY) + ", " + (NOW - DAY) + ", 't9_traf_a'),"
				+ " ('NDR_AssetTrafficInHourly', " + (NOW - DAY) + ", -1, 't9_traf_b'),"
				+ " ('NDR_AssetTrafficInHourly', " + (NOW - 20 * DAY) + ", " + (START - 1) + ", 't9_traf_c'),"
				+ " ('NDR_AssetPeerInHourly', " + (NOW - 10 * DAY) + ", " + (NOW - DAY) + ", 't9_peer_a'), ('NDR_AssetPeerInHourly', " + (NOW - DAY) + ", -1, 't9_peer_b'),"
				+ " ('NDR_AssetAppOutHourly', " + (NOW - 10 * DAY) + ", " + (NOW - DAY) + ", 't9_app_a'), ('NDR_AssetAppOutHourly', " + (NOW - DAY) + ", -1, 't9_app_b')",
			"CREATE TABLE t9_peer_a (ASSET_ID bigint, PEER_ADDR_ID inet, PEER_ASSET_ID bigint, OCTETS bigint, PACKETS bigint, COLLECTION_TIME timestamp)",
			"CREATE TABLE t9_peer_b (LIKE t9_peer_a)",
			"INSERT INTO t9_peer_a VALUES (9101, '10.9.0.2', 9102, 500, 5, '" + t(60) + "'), (9101, '8.8.8.8', -1, 700, 7, '" + t(60) + "'),"
				+ " (9102, '10.9.0.1', 9101, 999, 9, '" + t(60) + "')",
			"INSERT INTO t9_peer_b VALUES (9101, '10.9.0.2', 9102, 400, 4, '" + t(120) + "'), (9101, '1.1.1.1', 0, 100, 1, '" + t(120) + "')",
			"CREATE TABLE t9_app_a (ASSET_ID bigint, APP_ID int, OCTETS bigint, COLLECTION_TIME timestamp)",
			"CREATE TABLE t9_app_b (LIKE t9_app_a)",
			"INSERT INTO t9_app_a VALUES (9101, 80, 1000, '" + t(60) + "'), (9101, 443, 3000, '" + t(60) + "')",
			"INSERT INTO t9_app_b VALUES (9101, 80, 2500, '" + t(120) + "'), (9101, 53, 10, '" + t(120) + "'), (9102, 22, 5000, '" + t(120) + "')",
			// raw flows of 2001: a holds the first hour, b the second; UIDs 3 and 6 fall outside 10-90 minutes
			"CREATE TABLE t9_raw_a (UID bigint, SRC_ADDR_ID inet DEFAULT '10.9.0.7', DST_ADDR_ID inet DEFAULT '10.9.0.1', SRC_ASSET_ID bigint DEFAULT -1,"
				+ " DST_ASSET_ID bigint DEFAULT 9101, APP_ID int, PROT_ID int DEFAULT 6, PORT int DEFAULT 5000, DST_PORT int DEFAULT 443, OCTETS bigint,"
				+ " PACKETS bigint DEFAULT 1, FLOW_START_TIME timestamp DEFAULT '2001-01-01', FLOW_END_TIME timestamp DEFAULT '2001-01-01',"
				+ " COLLECTION_TIME timestamp, SRC_AS int DEFAULT -1, DST_AS int DEFAULT -1, TOS int, TCP_FLAGS int DEFAULT 18, NBAR_APP_ID bigint DEFAULT 0,"
				+ " SRC_MAC_ADDR varchar(45), DST_MAC_ADDR varchar(45))",
			"CREATE TABLE t9_raw_b (LIKE t9_raw_a INCLUDING DEFAULTS)",
			"INSERT INTO t9_raw_a (UID, SRC_ASSET_ID, DST_ASSET_ID, APP_ID, OCTETS, TOS, COLLECTION_TIME) VALUES (1, -1, 9101, 443, 1000, 184, '" + r(20) + "'),"
				+ " (2, 9101, 9102, 80, 300, 32, '" + r(30) + "'), (3, -1, 9101, 443, 50, 184, '" + r(5) + "')",
			"INSERT INTO t9_raw_b (UID, SRC_ASSET_ID, DST_ASSET_ID, APP_ID, OCTETS, TOS, COLLECTION_TIME) VALUES (4, 9102, 9101, 443, 500, 184, '" + r(70) + "'),"
				+ " (5, -1, 9101, 80, 700, 0, '" + r(80) + "'), (6, -1, 9101, 443, 99, 184, '" + r(100) + "')",
			"INSERT INTO NDR_Asset_RawMetatable VALUES (" + r0 + ", " + (r0 + HOUR) + ", 't9_raw_a'), (" + (r0 + HOUR) + ", " + (r0 + 2 * HOUR) + ", 't9_raw_b'),"
				+ " (" + (r0 + 5 * HOUR) + ", " + (r0 + 6 * HOUR) + ", 't9_raw_c')",
			// address history: 10.9.0.1 and 10.9.0.9 are 9101's current addresses, 10.9.0.5 a past one
			"CREATE TABLE t9_hist_a (ASSET_ID bigint, IP_ADDR inet, FIRST_SEEN bigint, LAST_SEEN bigint)",
			"CREATE TABLE t9_hist_b (LIKE t9_hist_a)",
			"INSERT INTO t9_hist_a VALUES (9101, '10.9.0.1', 1000, 5000), (9101, '10.9.0.5', 6000, 9000), (9102, '10.9.0.2', 1000, -1)",
			"INSERT INTO t9_hist_b VALUES (9101, '10.9.0.1', 10000, -1), (9101, '10.9.0.9', 25000, -1), (9103, '10.9.0.3', 30000, -1)",
			"INSERT INTO NDR_Asset_Metatable VALUES (1000, 't9_hist_a'), (10000, 't9_hist_b')");
		// Runs after the NDR_Assets insert so the loaded assets include 9101-9103; peer and
		// conversation results then name 9102 as db-01.
		AssetsDiscoveryUtil.loadAssets();
	}

	/**
	 * One connection and one statement run all the SQL in order. The first failing statement
	 * throws and skips the rest, and try-with-resources closes both either way.
	 */
	static void exec(String... sqls) throws Exception
	{
		try(Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement())
		{
			for(String sql : sqls)
			{
				stmt.execute(sql);
			}
		}
	}

	/** Rows of the builder's SQL run with its values: cells joined by ',', rows by ';', decimals without trailing zeros. */
	static String run(String sql, int cols, LinkedList<Object> crit)
	{
		ArrayList<ArrayList<String>> res = NDRAPIUtil.getResult(sql, cols, crit);
		assertNotNull(res, sql);
		// A decimal cell is cut to plain form, so 450.0000 becomes 450 and expectations need not
		// know the column scale; integers and text pass unchanged.
		return res.stream().map(row -> row.stream().map(v -> v != null && v.matches("-?\\d+\\.\\d+")
			? new BigDecimal(v).stripTrailingZeros().toPlainString() : v).collect(Collectors.joining(","))).collect(Collectors.joining(";"));
	}

	static Timestamp ts(long millis)
	{
		return new Timestamp(millis);
	}

	@Test
	void trafficPerBucketSpeedSummaryAndUnitFromTheActivePartitions()
	{
		// info[0] is the traffic-in table of the tier. getActiveAssetPartitions keeps those of its
		// partitions whose range reaches START, here a and b but not c.
		String[] info = NDRAPIUtil.getAssetTrafficTableInfo(START, NOW);
		List<String> parts = NDRAPIUtil.getActiveAssetPartitions(info[0], START);
		assertEquals(List.of("t9_traf_a", "t9_traf_b"), parts);
		int bucket = NDRAPIUtil.getGraphBucketMinutes(START, NOW);
		LinkedList<Object> c = new LinkedList<>();
		// Volume per 60-minute bucket. t(30)'s 450000 lands at t(60). t(120) gets 900000 from a
		// plus t(90)'s 450000 from b, 1350000. t(180) gets 1800000. 9102's row and b's row at
		// t(-2880) are left out.
		assertEquals(t(60) + ",450000;" + t(120) + ",1350000;" + t(180) + ",1800000",
			run(NDRAPIUtil.buildAssetTrafficQuery(parts, "volume", c, A, ts(START), ts(NOW), bucket), 2, c));
		c = new LinkedList<>();
		// Speed is bits per second over the bucket: 450000 * 8 / 3600 = 1000, 1350000 * 8 / 3600 =
		// 3000, 1800000 * 8 / 3600 = 4000.
		assertEquals(t(60) + ",1000;" + t(120) + ",3000;" + t(180) + ",4000",
			run(NDRAPIUtil.buildAssetTrafficQuery(parts, "speed", c, A, ts(START), ts(NOW), bucket), 2, c));
		c = new LinkedList<>();
		// Over the four rows of 9101: 450000 + 900000 + 450000 + 1800000 = 3600000. The largest
		// MAX_OCTETS of 900, 1000, 3000 and 800 is 3000. The smallest MIN_OCTETS of 100, 50, 200
		// and 300 is 50. (500 + 400 + 300 + 600) / 4 = 450, and the row count is 4.
		assertEquals("3600000,3000,50,450,4", run(NDRAPIUtil.buildAssetTrafficSummaryQuery(parts, c, A, ts(START), ts(NOW)), 5, c));
		c = new LinkedList<>();
		long interval = NDRAPIUtil.getCollectionIntervalSeconds(START, NOW);
		// ORDER BY is appended here so the values come back in a fixed order; an interval of 3600
		// seconds matches the bucket and gives the same speeds.
		String speeds = run(NDRAPIUtil.buildAssetTrafficSpeedValuesQuery(parts, c, A, ts(START), ts(NOW), interval) + " ORDER BY 1", 1, c);
		assertEquals("1000;3000;4000", speeds);
		// The largest speed, 4000, is in thousands, so the unit is Kbps.
		assertEquals("Kbps", NDRAPIUtil.getYAxisUnit("speed", Double.parseDouble(speeds.substring(speeds.lastIndexOf(';') + 1))));
	}

	@Test
	void peersAddUpAcrossPartitionsWithAssetNameOrIp()
	{
		List<String> parts = NDRAPIUtil.getActiveAssetPartitions(NDRAPIUtil.getAssetPeerTableInfo(START, NOW, "IN")[0], START);
		LinkedList<Object> c = new LinkedList<>();
		// Rows are peer, peer asset, octets, packets and display name, largest octets first. The
		// peer with asset 9102 sums 500 + 400 and 5 + 4 across both partitions and shows as db-01;
		// peers with asset -1 or 0 show their address. 9102's own peer row is left out.
		assertEquals("10.9.0.2,9102,900,9,db-01;8.8.8.8,-1,700,7,8.8.8.8;1.1.1.1,0,100,1,1.1.1.1",
			run(NDRAPIUtil.buildAssetPeerDataQuery(parts, c, A, ts(START), ts(NOW), 10, 1), 5, c));
		c = new LinkedList<>();
		// Page 2 of one row returns two rows: the second peer, and the row past the page that
		// tells the caller a next page exists.
		assertEquals("8.8.8.8,-1,700,7,8.8.8.8;1.1.1.1,0,100,1,1.1.1.1", run(NDRAPIUtil.buildAssetPeerDataQuery(parts, c, A, ts(START), ts(NOW), 1, 2), 5, c));
		c = new LinkedList<>();
		// Three distinct peers of 9101 across both partitions.
		assertEquals("3", run(NDRAPIUtil.buildAssetPeerCountQuery(parts, c, A, ts(START), ts(NOW)), 1, c));
	}

	@Test
	void applicationsCountGraphTotalAndPages()
	{
		List<String> parts = NDRAPIUtil.getActiveAssetPartitions(NDRAPIUtil.getAssetAppTableInfo(START, NOW, "out")[0], START);
		assertEquals(List.of("t9_app_a", "t9_app_b"), parts);
		LinkedList<Object> c = new LinkedList<>();
		// Apps 80, 443 and 53 of 9101; app 22 belongs to 9102 and is not counted.
		assertEquals("3", run(NDRAPIUtil.buildAssetAppCountQuery(parts, c, A, ts(START), ts(NOW)), 1, c));
		c = new LinkedList<>();
		// Sums per app, largest first: app 80 adds 1000 + 2500 = 3500 across the partitions.
		assertEquals("80,3500;443,3000;53,10", run(NDRAPIUtil.buildAssetAppGraphQuery(parts, c, A, ts(START), ts(NOW)), 2, c));
		c = new LinkedList<>();
		// 3500 + 3000 + 10 = 6510.
		assertEquals("6510", run(NDRAPIUtil.buildAssetAppTotalBytesQuery(parts, c, A, ts(START), ts(NOW)), 1, c));
		c = new LinkedList<>();
		// Page 2 of two rows holds only the third app, and no row lies past it.
		assertEquals("53,10", run(NDRAPIUtil.buildAssetAppTableQuery(parts, c, A, ts(START), ts(NOW), 2, 2), 2, c));
	}

	@Test
	void qosClassesAndConversationsWithAppAndDscpFilters()
	{
		// The raw ranges are r0..r0+1h and r0+1h..r0+2h, and both are touched by 10 to 90 minutes.
		List<String> parts = NDRAPIUtil.getActiveAssetRawPartitions(r(10).getTime(), r(90).getTime());
		assertEquals(List.of("t9_raw_a", "t9_raw_b"), parts);
		LinkedList<Object> c = new LinkedList<>();
		// IN takes flows whose destination asset is 9101. DSCP is the TOS value shifted right two
		// bits: 184 gives 46 for UIDs 1 and 4, with 1000 + 500 = 1500, and UID 5's TOS 0 gives 0
		// with 700.
		assertEquals("46,1500;0,700", run(NDRAPIUtil.buildAssetQoSQuery(parts, "IN", c, A, r(10), r(90)), 2, c));
		c = new LinkedList<>();
		// OUT takes 9101 as source, which only UID 2 has: TOS 32 gives 8, with 300 octets.
		assertEquals("8,300", run(NDRAPIUtil.buildAssetQoSQuery(parts, "OUT", c, A, r(10), r(90)), 2, c));
		c = new LinkedList<>();
		// Conversations come newest first: UID 5 at 80 minutes, 4 at 70, 1 at 20.
		assertEquals("5;4;1", run(NDRAPIUtil.buildAssetConversationQuery(parts, "IN", c, A, r(10), r(90), 10, 1, null, null), 1, c));
		c = new LinkedList<>();
		// App 443 and DSCP 46 are matched by UIDs 1 and 4.
		String sql = NDRAPIUtil.buildAssetConversationQuery(parts, "IN", c, A, r(10), r(90), 1, 1, 443L, 46);
		ArrayList<ArrayList<String>> rows = NDRAPIUtil.getResult(sql, NDRAPIUtil.ASSET_RAW_COL_COUNT, c);
		assertEquals(2, rows.size()); // page of 1 and the row telling of a next page
		// Source asset 9102 shows as db-01, destination 9101 as web-01, and DSCP 46 as EF.
		HashMap<String, String> conv = NDRAPIUtil.getConvMapFromAssetRawResult(rows.get(0));
		assertEquals("4 db-01 web-01 EF", String.join(" ", conv.get("UID"), conv.get("SOURCE"), conv.get("DESTINATION"), conv.get("DSCP")));
		assertEquals("1", rows.get(1).get(0));
	}

	@Test
	void assetListFiltersOnCurrentIpNameAndStatus()
	{
		LinkedList<Object> c = new LinkedList<>();
		// The address filter alone leaves 9101 and 9103, whose current addresses are listed. CORP
		// matches their DNS names whatever the case, even for 9103, whose name is NULL, and both
		// pass the status filter.
		String where = NDRAPIUtil.getWhereClauseForAssetFilters("{\"ASSET_IP\":[\"10.9.0.1\",\"10.9.0.3\"],\"ASSET_NAME\":[\"CORP\"],"
			+ "\"STATUS\":[\"Active\",\"Stale\"]}", c);
		assertEquals("9101;9103", ids(where, c));
	}

	static String ids(String where, LinkedList<Object> c)
	{
		// The WHERE text sits right before ORDER BY with no space, so a non-empty clause from
		// getWhereClauseForAssetFilters must end in whitespace. The subquery limits rows to the
		// three test assets.
		return run("SELECT ASSET_ID FROM (SELECT * FROM NDR_Assets WHERE ASSET_ID BETWEEN 9101 AND 9103) a " + where + "ORDER BY 1", 1, c);
	}

	@Test
	void addressHistoryPagesAndLastSeenFields()
	{
		// Partitions come from NDR_Asset_Metatable, ordered by their start indexes 1000 and 10000.
		List<String> parts = NDRAPIUtil.getAssetHistoryPartitions();
		assertEquals(List.of("t9_hist_a", "t9_hist_b"), parts);
		LinkedList<Object> c = new LinkedList<>();
		// Only records overlapping 7000..20000 come back, ordered by IP_ADDR: 9101's record of
		// 1000-5000 ended before 7000, and its record from 25000 begins after 20000. A last seen
		// of -1 marks a current address. The two calls page through the same two records.
		assertEquals("10.9.0.1,10000,-1;10.9.0.5,6000,9000", run(NDRAPIUtil.buildAssetAddressHistoryQuery(parts, c, A, 7000, 20000, 0, 1, "IP_ADDR"), 3, c));
		c = new LinkedList<>();
		assertEquals("10.9.0.5,6000,9000", run(NDRAPIUtil.buildAssetAddressHistoryQuery(parts, c, A, 7000, 20000, 1, 2, "IP_ADDR"), 3, c));
		HashMap<String, Object> map = new HashMap<>();
		// 9000 ms in UTC formats to nine seconds past the epoch; lastSeenMillis keeps the raw
		// value.
		NDRAPIUtil.putLastSeenFields(map, 9000, "UTC", "yyyy-MM-dd HH:mm:ss");
		assertEquals("1970-01-01 00:00:09 9000", map.get("lastSeen") + " " + map.get("lastSeenMillis"));
		// Both -1 and 0 mean no last-seen time: lastSeen becomes "-" and lastSeenMillis -1, and a
		// null pattern is accepted.
		for(long none : new long[]{-1, 0})
		{
			NDRAPIUtil.putLastSeenFields(map, none, "UTC", null);
			assertEquals("- -1", map.get("lastSeen") + " " + map.get("lastSeenMillis"));
		}
	}

	@Test
	void tiersAndTheirBoundariesAgreeForTablesAndBuckets()
	{
		long[] bounds = {2 * HOUR, 15 * DAY, 62 * DAY, 90 * DAY};
		String[] tiers = {"5Min", "Hourly", "6Hour", "24Hour", "Weekly"};
		int[] minutes = {5, 60, 360, 1440, 10080};
		// Eight starts. An even i puts start one minute inside bounds[i / 2] and keeps tier i / 2;
		// an odd i puts it on the bound and moves to tier i / 2 + 1. For i = 3, start is 15 days
		// back, giving 6Hour tables, 360-minute buckets and 21600-second intervals.
		for(int i = 0; i < bounds.length * 2; i++)
		{
			// a minute inside the boundary stays in the lower tier; the boundary itself is the next one
			long start = System.currentTimeMillis() - bounds[i / 2] + (i % 2 == 0 ? 60_000 : 0);
			int tier = i / 2 + i % 2;
			String[] traffic = NDRAPIUtil.getAssetTrafficTableInfo(start, NOW);
			String[] peer = NDRAPIUtil.getAssetPeerTableInfo(start, NOW, "in");
			String[] app = NDRAPIUtil.getAssetAppTableInfo(start, NOW, "OUT");
			String s = tiers[tier];
			// Besides the table names, the second value of the peer and app info must equal the
			// third of the traffic info, and direction is matched whatever its case ("in", "OUT").
			assertEquals(String.join(" ", "NDR_AssetTrafficIn" + s, "NDR_AssetTrafficOut" + s, "NDR_AssetPeerIn" + s, "NDR_AssetAppOut" + s,
				traffic[2], traffic[2], minutes[tier] + "", minutes[tier] * 60 + ""),
				String.join(" ", traffic[0], traffic[1], peer[0], app[0], peer[1], app[1],
				NDRAPIUtil.getGraphBucketMinutes(start, NOW) + "", NDRAPIUtil.getCollectionIntervalSeconds(start, NOW) + ""), "start " + i);
		}
	}

	@Test
	void singlePartitionFormsReadOnlyThatPartition()
	{
		List<String> one = List.of("t9_traf_b");
		LinkedList<Object> c = new LinkedList<>();
		// Packets of t9_traf_b alone in 60-minute buckets: t(90)'s 5 at t(120) and 40 at t(180);
		// the t(-2880) row is before START.
		assertEquals(t(120) + ",5;" + t(180) + ",40", run(NDRAPIUtil.buildAssetTrafficQuery(one, "packets", c, A, ts(START), ts(NOW), 60), 2, c));
		c = new LinkedList<>();
		// Over b's two in-range rows: 450000 + 1800000 = 2250000, max 3000, min 200, (300 + 600) /
		// 2 = 450, count 2.
		assertEquals("2250000,3000,200,450,2", run(NDRAPIUtil.buildAssetTrafficSummaryQuery(one, c, A, ts(START), ts(NOW)), 5, c));
		c = new LinkedList<>();
		// 450000 * 8 / 3600 = 1000 and 1800000 * 8 / 3600 = 4000.
		assertEquals("1000;4000", run(NDRAPIUtil.buildAssetTrafficSpeedValuesQuery(one, c, A, ts(START), ts(NOW), 3600) + " ORDER BY 1", 1, c));
		one = List.of("t9_peer_a");
		c = new LinkedList<>();
		// From a alone, 700 octets come before 500, and the db-01 peer is not summed with b.
		assertEquals("8.8.8.8,-1,700,7,8.8.8.8;10.9.0.2,9102,500,5,db-01", run(NDRAPIUtil.buildAssetPeerDataQuery(one, c, A, ts(START), ts(NOW), 10, 1), 5, c));
		c = new LinkedList<>();
		assertEquals("2", run(NDRAPIUtil.buildAssetPeerCountQuery(one, c, A, ts(START), ts(NOW)), 1, c));
		one = List.of("t9_app_b");
		c = new LinkedList<>();
		assertEquals("2", run(NDRAPIUtil.buildAssetAppCountQuery(one, c, A, ts(START), ts(NOW)), 1, c));
		c = new LinkedList<>();
		assertEquals("80,2500;53,10", run(NDRAPIUtil.buildAssetAppGraphQuery(one, c, A, ts(START), ts(NOW)), 2, c));
		c = new LinkedList<>();
		assertEquals("2510", run(NDRAPIUtil.buildAssetAppTotalBytesQuery(one, c, A, ts(START), ts(NOW)), 1, c));
		c = new LinkedList<>();
		// A one-row page returns both rows, the second being the one past the page.
		assertEquals("80,2500;53,10", run(NDRAPIUtil.buildAssetAppTableQuery(one, c, A, ts(START), ts(NOW), 1, 1), 2, c));
		one = List.of("t9_raw_b");
		c = new LinkedList<>();
		// From b alone: UID 5's 700 at DSCP 0 and UID 4's 500 at 46; UID 6 at 100 minutes is past
		// r(90).
		assertEquals("0,700;46,500", run(NDRAPIUtil.buildAssetQoSQuery(one, "IN", c, A, r(10), r(90)), 2, c));
		c = new LinkedList<>();
		// The cells keep the raw table's column order: 0 is UID, 4 DST_ASSET_ID, 5 APP_ID and 16
		// TOS.
		String[] conv = run(NDRAPIUtil.buildAssetConversationQuery(one, "IN", c, A, r(10), r(90), 10, 1, 80L, 0), NDRAPIUtil.ASSET_RAW_COL_COUNT, c).split(",");
		assertEquals("5 9101 80 0", String.join(" ", conv[0], conv[4], conv[5], conv[16])); // UID 4 is app 443, DSCP 46
	}

	@Test
	void assetFilterRules()
	{
		LinkedList<Object> c = new LinkedList<>();
		// Null comes back because no asset holds that address now.
		assertNull(NDRAPIUtil.getWhereClauseForAssetFilters("{\"ASSET_IP\":[\"10.9.0.5\"]}", c)); // a past address only
		// Blank names are dropped, leaving an empty clause and no bind values, as c's size of 0
		// shows.
		assertEquals("", NDRAPIUtil.getWhereClauseForAssetFilters("{\"ASSET_NAME\":[\" \", \"\"]}", c));
		assertEquals("", NDRAPIUtil.getWhereClauseForAssetFilters("{}", c));
		assertEquals(0, c.size());
		// Only 9102 has db in its name or DNS name; the blank value beside it is ignored.
		assertEquals("9102", ids(NDRAPIUtil.getWhereClauseForAssetFilters("{\"ASSET_NAME\":[\"  \", \"db\"]}", c), c));
		c = new LinkedList<>();
		// 9102, first seen an hour ago, is the only one with status New.
		assertEquals("9102", ids(NDRAPIUtil.getWhereClauseForAssetFilters("{\"STATUS\":[\"New\"]}", c), c));
	}

	@Test
	void yAxisUnits()
	{
		// Speed steps by 1000 (999 stays bps, 1e6 is Mbps) and volume by 1024 (1023 stays B, 1024
		// is KB); packets keep one unit however large.
		Object[][] cases = {{"speed", 999.0, "bps"}, {"speed", 1e6, "Mbps"}, {"speed", 1e9, "Gbps"},
			{"packets", 5e9, "Packets"}, {"volume", 1023.0, "B"}, {"volume", 1024.0, "KB"}, {"volume", 1048576.0, "MB"}, {"volume", 1073741824.0, "GB"}};
		for(Object[] k : cases)
		{
			assertEquals(k[2], NDRAPIUtil.getYAxisUnit((String) k[0], (Double) k[1]), k[0] + " " + k[1]);
		}
	}
}
