/*
 * Inserts security events, their offenders and victims, two raw event tables with their
 * NDR_RawMetatable ranges, and an asset raw flow table, all keyed by ids in 970000-970099. It then
 * checks NDRAPIUtil's list, summary, offender/victim, conversation and raw-table queries against
 * that data. Each query string comes with a bind list the builder fills and runs through
 * getResult; row vectors then go to the map builders, which fill names, tactics and help text.
 * removeRows runs before and after. insertRows must finish, with assets loaded and the router
 * address registered, before any test runs.
 */
package com.adventnet.ndr.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ndr.assets.AssetsDiscoveryUtil;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The security-event screens (event list, summary rows, offenders and victims, conversations, last event time, raw
 * event tables) on events the test inserts 2 days back (so scores are not decayed): 970001 port scan on web-01 (score
 * 80, Open), 970002 C2 beacon on db-01 (55, In Progress), 970003 DoS on router 97 (30, Open), 970004 exfiltration
 * on db-01 (15, Closed); 970005, a C2 beacon on db-01 at T0+4h, lies outside the listed range. Raw event table A
 * covers hour T0 (closed), B from T0+1h on (open).
 */
class NDRAPIUtilEventsTest
{
	/**
	 * T0 comes from getStartHourTime of two days back. Every event and raw time is an offset from
	 * it, and the listed range is T0..T0+3h.
	 */
	static final long T0 = NDRAPIUtil.getStartHourTime(System.currentTimeMillis() - 2 * 86400000L), MIN = 60000L, HOUR = 3600000L;
	/**
	 * Resource ids reuse the event numbers: WEB equals E1's value but is the resource of asset
	 * 970001, and RTR is resource 970003 for router 97.
	 */
	static final long E1 = 970001, E2 = 970002, E3 = 970003, E4 = 970004, E5 = 970005, WEB = 970001, DB = 970002, RTR = 970003;

	static void sql(String... statements) throws Exception
	{
		try(Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement())
		{
			for(String st : statements)
			{
				s.execute(st);
			}
		}
	}

	static String event(long id, long resource, long rule, long reported, String status, int ruleScore, int ovScore, int ovType, long min, long max, long threshold, long total)
	{
		// RULEMAP_ID packs resource and rule as resource * 1000000 + rule, the form NDRStorageUtil
		// takes apart: WEB with rule 1 gives 970001000001. The two scores add up to the event's
		// score, 60 + 20 = 80 for 970001.
		return "insert into NDR_Event values (" + id + "," + reported + "," + threshold + "," + (resource * 1000000 + rule) + ",'" + status + "',"
				+ ruleScore + "," + ovScore + "," + ovType + "," + min + "," + max + "," + total + ")";
	}

	static String raw(String table, long resource, long rule, long time, long uid, long value, String src, String dst)
	{
		// Raw rows carry the same packed RULEMAP_ID, so a raw row meets its event only through the
		// rule map and its time.
		return "insert into " + table + " values (" + (resource * 1000000 + rule) + "," + time + "," + uid + "," + value + ",'" + src + "','" + dst + "')";
	}

	/** The database may be shared with other test classes: this one's rows are removed before and after. */
	@AfterAll
	static void removeRows() throws Exception
	{
		// One range covers events, resources and assets, spare asset 970009 included.
		String ids = " between 970000 and 970099";
		// The foreign table is created when missing so the delete on it can run on a fresh
		// database.
		sql("CREATE FOREIGN TABLE IF NOT EXISTS NDR_Asset_RawMetatable ( START_INDEX bigint NOT NULL, END_INDEX bigint NOT NULL, LOOKUP_TABLENAME varchar(100) NOT NULL ) SERVER CSTORE_SERVER",
				"delete from NDR_Event where EVENT_ID" + ids, "delete from NDR_Event_Offenders where EVENT_ID" + ids, "delete from NDR_Event_Victims where EVENT_ID" + ids,
				"delete from NDR_Resource where RESOURCE_ID" + ids, "delete from NDR_Assets where ASSET_ID" + ids,
				"delete from NDR_RawMetatable where LOOKUP_TABLENAME like 'ndr_evtest%'", "delete from NDR_Asset_RawMetatable where LOOKUP_TABLENAME like 'ndr_evtest%'",
				"drop table if exists ndr_evtest_raw_a, ndr_evtest_raw_b, ndr_evtest_asset_raw");
	}

	@BeforeAll
	static void insertRows() throws Exception
	{
		// Clears first so leftovers of an earlier run do not double the rows.
		removeRows();
		// spare-01 gets no events, so filtering on it returns nothing. Raw table A ends at T0+1h;
		// B's end of -1 leaves it open, and it holds 970005's row at T0+245 minutes. The asset raw
		// table is mapped to T0..T0+30min.
		sql("insert into NDR_Assets values (970001,'web-01','web01.lan'," + T0 + "," + T0 + ",true), (970002,'db-01','db01.lan'," + T0 + "," + T0 + ",false),"
						+ " (970009,'spare-01','spare.lan'," + T0 + "," + T0 + ",false)",
				"insert into NDR_Resource values (970001,1,970001), (970002,1,970002), (970003,2,97)",
				event(E1, WEB, 1, T0 + 10 * MIN, "Open", 60, 20, 1, T0 + MIN, T0 + 9 * MIN, 100, 250),
				event(E2, DB, 2, T0 + 20 * MIN, "In Progress", 40, 15, 2, T0 + 15 * MIN, T0 + 15 * MIN, 5, 10),
				event(E3, RTR, 4, T0 + 30 * MIN, "Open", 20, 10, 1, T0 + 25 * MIN, T0 + 28 * MIN, 1000, 4000),
				event(E4, DB, 3, T0 + 40 * MIN, "Closed", 10, 5, 1, T0 + 35 * MIN, T0 + 39 * MIN, 1048576, 5242880),
				event(E5, DB, 2, T0 + 250 * MIN, "Open", 40, 15, 2, T0 + 245 * MIN, T0 + 245 * MIN, 5, 10),
				"insert into NDR_Event_Offenders values (970001,'web-01'), (970002,'c2.example'), (970003,'db-01'), (970004,'db-01')",
				"insert into NDR_Event_Victims values (970001,'10.0.0.9'), (970001,'10.0.0.10'), (970001,'10.0.0.11'), (970001,'10.0.0.12'), (970001,'10.0.0.13'), (970002,'db-01')",
				"create table ndr_evtest_raw_a (RULEMAP_ID bigint, EVENT_TIME bigint, RAW_UID bigint, ACTUAL_VALUE bigint, SRC_NAME varchar(255), DST_NAME varchar(255))",
				"create table ndr_evtest_raw_b (like ndr_evtest_raw_a)",
				"insert into NDR_RawMetatable values (" + T0 + "," + (T0 + HOUR) + ",'ndr_evtest_raw_a'), (" + (T0 + HOUR) + ",-1,'ndr_evtest_raw_b')",
				raw("ndr_evtest_raw_a", WEB, 1, T0 + MIN, 1, 100, "web-01", "10.0.0.9"),
				raw("ndr_evtest_raw_a", WEB, 1, T0 + 9 * MIN, 2, 150, "web-01", "10.0.0.10"),
				raw("ndr_evtest_raw_a", DB, 2, T0 + 15 * MIN, 4, 10, "db-01", "c2.example"),
				// the same rule in the next hour belongs to another event, not to 970001
				raw("ndr_evtest_raw_b", WEB, 1, T0 + HOUR + 5 * MIN, 3, 999, "web-01", "10.0.0.99"),
				raw("ndr_evtest_raw_b", DB, 2, T0 + 245 * MIN, 5, 10, "db-01", "c2.other"),
				"create table ndr_evtest_asset_raw (UID bigint, SRC_ADDR_ID inet, DST_ADDR_ID inet, SRC_ASSET_ID bigint, DST_ASSET_ID bigint, APP_ID int, PROT_ID int,"
						+ " PORT int, DST_PORT int, OCTETS bigint, PACKETS bigint, FLOW_START_TIME timestamp, FLOW_END_TIME timestamp, COLLECTION_TIME timestamp,"
						+ " SRC_AS int, DST_AS int, TOS int, TCP_FLAGS int, NBAR_APP_ID bigint, SRC_MAC_ADDR varchar(45), DST_MAC_ADDR varchar(45))",
				"insert into ndr_evtest_asset_raw values (1,'10.0.0.5','10.0.0.9',970001,-1,80,6,51000,80,2048,4,'2024-01-01 10:01','2024-01-01 10:02','2024-01-01 10:05',64500,64501,184,18,0,'aa:bb:cc:dd:ee:01',null),"
						+ " (2,'10.0.0.5','10.0.0.10',970001,970002,80,17,51001,53,100,1,'2024-01-01 10:08','2024-01-01 10:09','2024-01-01 10:10',64500,64501,0,0,0,null,null),"
						+ " (3,'10.0.0.5','10.0.0.99',970001,-1,80,6,1,2,3,4,'2024-01-01 11:05','2024-01-01 11:05','2024-01-01 11:06',1,1,0,0,0,null,null)",
				"insert into NDR_Asset_RawMetatable values (" + T0 + "," + (T0 + 30 * MIN) + ",'ndr_evtest_asset_raw')");
		// Runs after the NDR_Assets insert so web-01 and db-01 resolve by asset id.
		AssetsDiscoveryUtil.loadAssets();
		// Registers router 97's address so ROUTER_IP can be filled for 970003.
		NetFlowUtil.ipVsId.put("192.0.2.1", 97L);
	}

	static List<HashMap<String, Object>> list(JSONObject filters, String sortBy, String order, Long page, Long rows, Long minScore, Long eventID, HashMap<String, Long> severities)
	{
		LinkedList<Object> crit = new LinkedList<>();
		// Nine columns per row; a severities map, when given, is counted up as rows are mapped.
		String q = NDRAPIUtil.getListEventsQueryForNDRTechnique(null, T0, T0 + 3 * HOUR, sortBy, order, filters, crit, eventID, page, rows, minScore, null);
		List<HashMap<String, Object>> maps = new ArrayList<>();
		for(ArrayList<String> row : NDRAPIUtil.getResult(q, 9, crit))
		{
			maps.add(NDRAPIUtil.getEventDetailsMapFromResultVector(row, true, severities, "UTC", null));
		}
		return maps;
	}

	static List<Object> ids(String filters, Long minScore)
	{
		List<Object> ids = new ArrayList<>();
		// Ordered by reported time so the expected lists follow E1 to E4.
		list(filters == null ? null : new JSONObject(filters), "REPORTED_TIME", "ASC", null, null, minScore, null, null).forEach(m -> ids.add(m.get("EVENT_ID")));
		return ids;
	}

	@Test
	void listsEventsWithCatalogDetailsAndSeverityCounts()
	{
		HashMap<String, Long> severities = new HashMap<>(Map.of("CRITICAL", 0L, "HIGH", 0L, "MEDIUM", 0L, "LOW", 0L));
		List<HashMap<String, Object>> events = list(null, "SCORE", "DESC", null, null, null, null, severities);
		assertEquals(List.of(E1, E2, E3, E4), events.stream().map(m -> m.get("EVENT_ID")).toList());
		// Scores 80, 55, 30 and 15 fall in four severities, one each.
		assertEquals(Map.of("CRITICAL", 1L, "HIGH", 1L, "MEDIUM", 1L, "LOW", 1L), severities);

		HashMap<String, Object> scan = events.get(0);
		assertEquals("Port Scan", scan.get("EVENT_NAME"));
		assertEquals("Discovery", scan.get("MITRE_TACTIC"));
		assertEquals("web-01", scan.get("ASSET_NAME"));
		assertEquals(true, scan.get("CRITICAL_ASSET"));
		assertEquals("ASSET_ID", scan.get("RESOURCE_CONTEXT"));
		assertEquals(80L, scan.get("SCORE"));
		assertEquals("CRITICAL", scan.get("SEVERITY"));
		assertEquals("FLOW", scan.get("AGGREGATION_TYPE"));
		// ACTUAL_VALUE is the event's total of 250, and START_TIME its min time T0+1min.
		assertEquals("250", scan.get("ACTUAL_VALUE"));
		assertEquals(T0 + MIN, scan.get("START_TIME_INMILLIS"));
		assertEquals(List.of("A compromised host maps the network before moving further", "A vulnerability scanner or inventory tool is running"), scan.get("POSSIBLE_REASONS"));
		assertEquals(2, ((List<?>) scan.get("SUGGESTIONS")).size());
		assertEquals("https://attack.mitre.org/techniques/T1046/", scan.get("HELP_LINK"));

		// C2 beaconing: one tactic holding both of the problem's techniques
		Map<?, ?> c2 = (Map<?, ?>) ((List<?>) events.get(1).get("MITRE_TACTIC_TECHNIQUES")).get(0);
		assertEquals("TA0011", c2.get("TACTIC_ID"));
		assertEquals("Command and Control", c2.get("NAME"));
		List<?> techniques = (List<?>) c2.get("TECHNIQUE");
		assertEquals(Set.of("Application Layer Protocol", "Non-Standard Port"), Set.of(((Map<?, ?>) techniques.get(0)).get("NAME"), ((Map<?, ?>) techniques.get(1)).get("NAME")));

		HashMap<String, Object> dos = events.get(2);
		// Resource 970003 is of router type and points to router 97.
		assertEquals(97L, dos.get("ROUTER_ID"));
		assertEquals("192.0.2.1", dos.get("ROUTER_IP"));
		assertEquals("PACKET", dos.get("AGGREGATION_TYPE"));
		// Bytes format in MB at base 1024: 5242880 = 5 * 1048576 gives 5.00 MB, and the threshold
		// 1048576 gives 1.00 MB.
		assertEquals("5.00 MB", events.get(3).get("ACTUAL_VALUE"));
		assertEquals("1.00 MB", events.get(3).get("EXPECTED_VALUE"));

		LinkedHashMap<Long, HashMap<String, Object>> byId = new LinkedHashMap<>();
		events.forEach(m -> byId.put((Long) m.get("EVENT_ID"), m));
		// Reported times are 10, 20, 30 and 40 minutes after T0, so descending puts E4 first.
		assertEquals(List.of(E4, E3, E2, E1), NDRAPIUtil.sortEventListMapBasedOnValue(byId, "REPORTED_TIME_INMILLIS", "DESC").stream().map(m -> m.get("EVENT_ID")).toList());
	}

	@Test
	void filtersAndMinimumScoreNarrowTheList()
	{
		// Open holds E1 and E3.
		assertEquals(List.of(E1, E3), ids("{\"STATUS\":[\"Open\"]}", null));
		assertEquals(List.of(E2, E4), ids("{\"EVENT_SOURCE\":[\"db-01\"]}", null));
		assertEquals(List.of(), ids("{\"EVENT_SOURCE\":[\"spare-01\"]}", null));
		assertEquals(List.of(E2), ids("{\"MITRE_TACTIC\":[2]}", null));
		// The problem id is the rule: only E4 has rule 3.
		assertEquals(List.of(E4), ids("{\"PROBLEM\":[3]}", null));
		// HIGH holds 55 and LOW 15.
		assertEquals(List.of(E2, E4), ids("{\"SEVERITY\":[\"HIGH\",\"LOW\"]}", null));
		assertEquals(List.of(E3), ids("{\"SEVERITY\":[\"MEDIUM\"]}", null));
		// A minimum of 50 keeps the scores 80 and 55.
		assertEquals(List.of(E1, E2), ids(null, 50L));
		// several filters together bind their values in the order of their ? marks
		assertEquals(List.of(E3), ids("{\"STATUS\":[\"Open\",\"Closed\"],\"SEVERITY\":[\"CRITICAL\",\"MEDIUM\"],\"MITRE_TACTIC\":[4,3],\"PROBLEM\":[4,1]}", 20L));
	}

	@Test
	void sortsAndPages()
	{
		// Score ascending starts with E4's 15.
		assertEquals(List.of(E4, E3, E2, E1), list(null, "SCORE", "ASC", null, null, null, null, null).stream().map(m -> m.get("EVENT_ID")).toList());
		// a page brings one row more than asked when a next page exists
		assertEquals(List.of(E1, E2, E3), list(null, "START_TIME", "ASC", 1L, 2L, null, null, null).stream().map(m -> m.get("EVENT_ID")).toList());
		// End times are 39, 28, 15 and 9 minutes, so page 2 of two rows in descending order is E2
		// and E1, with no row past it.
		assertEquals(List.of(E2, E1), list(null, "END_TIME", "DESC", 2L, 2L, null, null, null).stream().map(m -> m.get("EVENT_ID")).toList());
	}

	@Test
	void singleEventIsSummedFromItsReportingHourInTheRawTables()
	{
		// Given an event id, only that event is listed. Its times and value come from raw table A,
		// the table of its reporting hour: 100 + 150 = 250, first at T0+1min and last at T0+9min,
		// while B's 999 row is not added.
		List<HashMap<String, Object>> one = list(null, null, null, null, null, null, E1, null);
		assertEquals(1, one.size());
		assertEquals(T0 + MIN, one.get(0).get("START_TIME_INMILLIS"));
		assertEquals(T0 + 9 * MIN, one.get(0).get("END_TIME_INMILLIS"));
		assertEquals("250", one.get(0).get("ACTUAL_VALUE"));
	}

	@Test
	void summaryRowsGiveNameTacticsAndSeverity()
	{
		LinkedList<Object> crit = new LinkedList<>();
		String q = NDRAPIUtil.getListEventsQueryForNDRTechnique(null, T0, T0 + 3 * HOUR, "SCORE", "DESC", null, crit, null, null, null, null, null);
		// Row 2 in score-descending order is 970003.
		ArrayList<String> row = NDRAPIUtil.getResult(q, 9, crit).get(2);
		// The four-value overload takes cells 0, 1, 3 and 8 of the full row and formats
		// REPORTED_TIME with the given pattern in the given zone.
		HashMap<String, Object> dos = NDRAPIUtil.getEventDetailsMapFromResultVector(new ArrayList<>(List.of(row.get(0), row.get(1), row.get(3), row.get(8))), "UTC", "HH:mm");
		assertEquals("Denial of Service", dos.get("EVENT_NAME"));
		assertEquals("Impact", dos.get("MITRE_TACTIC"));
		assertEquals(java.time.format.DateTimeFormatter.ofPattern("HH:mm").withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.ofEpochMilli(T0 + 30 * MIN)), dos.get("REPORTED_TIME"));
		assertEquals("MEDIUM", dos.get("SEVERITY"));
		assertEquals("192.0.2.1", dos.get("ROUTER_IP"));
	}

	static List<List<String>> rows(String q, int columns, LinkedList<Object> crit)
	{
		// Copied into a List<List<String>> so rows compare with List.of values.
		return new ArrayList<>(NDRAPIUtil.getResult(q, columns, crit));
	}

	@Test
	void offendersAndVictimsFromEventTablesAndRawTables()
	{
		LinkedList<Object> c = new LinkedList<>();
		// Offenders from the event tables with a limit of 10: db-01 offends in both 970003 and
		// 970004, so it comes first with 2, of three names in all.
		String q = NDRAPIUtil.getAllOffenderVictimQueryForNDRTechniqueAgg(null, T0, T0 + 3 * HOUR, null, c, true, null, 10L, null);
		assertEquals(List.of(List.of("db-01", "2")), rows(q, 2, c).subList(0, 1));
		assertEquals(3, rows(q, 2, c).size());
		c = new LinkedList<>();
		// 970001 has five victims inserted, but four come back, so the fifth row is 970002's
		// db-01.
		q = NDRAPIUtil.getNameListQueryForNDRTechniqueAgg(null, T0, T0 + 3 * HOUR, null, c, false, null);
		List<List<String>> victims = rows(q, 2, c);
		assertEquals(4, victims.stream().filter(r -> r.get(0).equals(String.valueOf(E1))).count());
		assertEquals(List.of(String.valueOf(E2), "db-01"), victims.get(4));

		// raw tables: type 2 makes the beacon's destination its offender; the next hour's row is not 970001's
		c = new LinkedList<>();
		// 970001's two raw rows share web-01 as source and yield one row.
		q = NDRAPIUtil.getNameListQueryForNDRTechnique(null, T0, T0 + 3 * HOUR, null, c, true, null);
		assertEquals(List.of(List.of(String.valueOf(E1), "web-01"), List.of(String.valueOf(E2), "c2.example")), rows(q, 2, c));
		c = new LinkedList<>();
		// Victims of 970001 from its raw rows, each seen once; B's row of the next hour is not
		// among them.
		q = NDRAPIUtil.getAllOffenderVictimQueryForNDRTechniqueAgg(null, T0, T0 + 3 * HOUR, null, c, false, E1, 10L, null);
		assertEquals(Set.of(List.of("10.0.0.9", "1"), List.of("10.0.0.10", "1")), new HashSet<>(rows(q, 2, c)));
	}

	@Test
	void conversationsOfAnEventComeFromTheAssetRawPartitions()
	{
		// Turns on AS name lookup and seeds the names of AS 64500 and app 80 so the conversation
		// map can fill them.
		NetFlowUtil.asFlag = true;
		NetFlowCacheMgr.getSingletonInstance().asInfo.put(64500L, "EXAMPLE-AS");
		NetFlowCacheMgr.getSingletonInstance().appNames.put(80L, "http");
		LinkedList<Object> c = new LinkedList<>();
		// Page 1 of ten rows of 970001's conversations: UID 2, collected later, comes first, and
		// UID 3 does not come back.
		String q = NDRAPIUtil.getConvDataForNDREvent(null, T0, T0 + 3 * HOUR, null, c, E1, 1, 10);
		List<List<String>> rows = rows(q, NDRAPIUtil.ASSET_RAW_COL_COUNT, c);
		assertEquals(List.of("2", "1"), rows.stream().map(r -> r.get(0)).toList());
		// For UID 1, source asset 970001 shows as web-01 and destination asset -1 as its address.
		// Protocol 6 is TCP, 2048 octets are 2.00 KB, TOS 184 is DSCP 46 shown as EF, TCP flags 18
		// are ACK plus SYN, and a null MAC shows as "-".
		HashMap<String, String> conv = NDRAPIUtil.getConvMapFromAssetRawResult(new ArrayList<>(rows.get(1)));
		assertEquals("web-01", conv.get("SOURCE"));
		assertEquals("10.0.0.9", conv.get("DESTINATION"));
		assertEquals("TCP", conv.get("PROTOCOL"));
		assertEquals("2.00 KB", conv.get("VOLUME"));
		assertEquals("EF", conv.get("DSCP"));
		assertEquals(" A   S ", conv.get("TCP_FLAGS"));
		assertEquals("http", conv.get("APPLICATION"));
		assertEquals("EXAMPLE-AS", conv.get("SOURCE_AS_NAME"));
		assertEquals("-", conv.get("DESTINATION_MAC"));
		// UID 2's destination asset 970002 shows as db-01.
		assertEquals("db-01", NDRAPIUtil.getConvMapFromAssetRawResult(new ArrayList<>(rows.get(0))).get("DESTINATION"));

		c = new LinkedList<>();
		// Page 2 of one row holds UID 1, and nothing lies past it.
		q = NDRAPIUtil.getConvDataForNDREvent(null, T0, T0 + 3 * HOUR, null, c, E1, 2, 1);
		assertEquals(List.of("1"), rows(q, NDRAPIUtil.ASSET_RAW_COL_COUNT, c).stream().map(r -> r.get(0)).toList());
		// no asset partition covers 970004's flows
		assertNull(NDRAPIUtil.getConvDataForNDREvent(null, T0, T0 + 3 * HOUR, null, new LinkedList<>(), E4, 1, 10));
	}

	@Test
	void lastEventReportedTimeOfOneOrTwoResources()
	{
		// DB's events were reported at 20 and 40 minutes; 970005 at 250 minutes is past the range.
		assertEquals(T0 + 40 * MIN, NDRAPIUtil.getLastEventReportedTime(new Long[]{DB}, new long[]{T0, T0 + 3 * HOUR}));
		// The later of WEB's 10 and RTR's 30 minutes.
		assertEquals(T0 + 30 * MIN, NDRAPIUtil.getLastEventReportedTime(new Long[]{WEB, RTR}, new long[]{T0, T0 + 3 * HOUR}));
		// WEB reports nothing from T0+1h on, which gives 0.
		assertEquals(0L, NDRAPIUtil.getLastEventReportedTime(new Long[]{WEB}, new long[]{T0 + HOUR, T0 + 3 * HOUR}));
	}

	@Test
	void rawEventTablesOfATimeRangeOrOfAnEvent()
	{
		// The range lies inside A's hour only.
		assertEquals(List.of("ndr_evtest_raw_a"), NDRAPIUtil.getRawEventTablesListForTime(T0 + 5 * MIN, T0 + 30 * MIN, null));
		// B has no end, so it covers T0+2h..T0+5h.
		assertEquals(List.of("ndr_evtest_raw_b"), NDRAPIUtil.getRawEventTablesListForTime(T0 + 2 * HOUR, T0 + 5 * HOUR, null));
		// A range before T0 matches neither table.
		assertEquals(List.of(), NDRAPIUtil.getRawEventTablesListForTime(T0 - 5 * HOUR, T0 - 2 * HOUR, null));
		// For 970001 both tables come back, since its rule map has rows in each.
		assertEquals(Set.of("ndr_evtest_raw_a", "ndr_evtest_raw_b"), new HashSet<>(NDRAPIUtil.getRawEventTablesListForTime(T0, T0 + 3 * HOUR, E1)));
		// two events in different raw tables: both tables, and the rows of both events
		JSONArray both = new JSONArray(List.of(E1, E5));
		assertEquals(Set.of("ndr_evtest_raw_a", "ndr_evtest_raw_b"), new HashSet<>(NDRAPIUtil.getRawEventTablesListForTime(T0, T0 + 5 * HOUR, both)));
		LinkedList<Object> c = new LinkedList<>();
		String q = NDRAPIUtil.getNameListQueryForNDRTechnique(null, T0, T0 + 5 * HOUR, null, c, true, both);
		// 970005's offender is its destination c2.other, because its type is 2 like 970002's.
		assertEquals(List.of(List.of(String.valueOf(E1), "web-01"), List.of(String.valueOf(E5), "c2.other")), rows(q, 2, c));
	}
}
