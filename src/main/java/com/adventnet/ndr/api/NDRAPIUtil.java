package com.adventnet.ndr.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ndr.assets.AssetsDiscoveryUtil;
import com.adventnet.ndr.catalog.NDRI18NCatalog;
import com.adventnet.ndr.catalog.ProblemCatalog;
import com.adventnet.ndr.catalog.ResourceCatalog;
import com.adventnet.ndr.catalog.ResourceContextCatalog;
import com.adventnet.ndr.catalog.StreamCatalog;
import com.adventnet.ndr.catalog.TacticCatalog;
import com.adventnet.ndr.catalog.TechniqueCatalog;
import com.adventnet.ndr.meta.NDRResource;
import com.adventnet.ndr.meta.Problem;
import com.adventnet.ndr.meta.Stream;
import com.adventnet.ndr.meta.Tactic;
import com.adventnet.ndr.meta.Technique;
import com.adventnet.ndr.storage.NDRStorageUtil;
import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.TimeZoneUtil;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that build PostgreSQL text with ? placeholders and append the values for those
 * placeholders to the caller's whereCrit list, plus converters from result rows to maps. Every
 * builder appends values in exactly the order its ? marks appear in the returned text. Table and
 * column names are concatenated into the text, not bound.
 */
public class NDRAPIUtil {
	public static final String ASCENDING_ORDER = "ASC";
	public static final String DESCENDING_ORDER = "DESC";
	public static final String TIME = "TIME";
	public static final String MIN_TIME = "MIN_TIME";
	public static final String COUNT = "COUNT";
	public static final String NAME = "NAME";
	public static final String SCORE = "SCORE";
	public static final String FIRST_SEEN = "START_TIME";
	public static final String LAST_SEEN = "END_TIME";
	public static final String REPORTED_TIME = "REPORTED_TIME";
	public static final String OFFENDER_COUNT = "OFFENDER_COUNT";
	public static final String VICTIM_COUNT = "VICTIM_COUNT";	
	public static final String STATUS_OPEN = "Open";	
	public static final String STATUS_IN_PROGRESS = "In Progress";	
	public static final String STATUS_CLOSED = "Closed";	
	public static final String STATUS_FALSE_POSITIVE = "False Positive";


	public static final String SEVERITY_CRITICAL = "CRITICAL";	
	public static final String SEVERITY_HIGH = "HIGH";	
	public static final String SEVERITY_MEDIUM = "MEDIUM";	
	public static final String SEVERITY_LOW = "LOW";
	
	public static final String ASSET_TYPE_OFFENDER = "OFFENDER";	
	public static final String ASSET_TYPE_VICTIM = "VICTIM";
	
	public static final String EVENT_TYPE_SIGNATURE_DETECTION = "Signature Detection";


    /**
     * TOS/4 turns the TOS byte into its 6-bit DSCP value by dropping the two low bits, so 184
     * becomes 46. The OVERALL list below keeps the raw TOS and qualifies the name columns with
     * NFARAW for use inside a join.
     */
    public static final String NFA_RAW_SELECT_COLUMNS = "UID, SRC_ADDR_ID, SRC_NAME, DST_ADDR_ID, DST_NAME, SRC_CATEGORY, DST_CATEGORY, "
    		+ "SRC_MAC_ADDR, DST_MAC_ADDR, PROT_ID, PORT, DST_PORT, FLOW_START_TIME, FLOW_END_TIME, COLLECTION_TIME, OCTETS, PACKETS, SRC_AS, "
    		+ "DST_AS, TOS/4 as TOS, TCP_FLAGS, NEXTHOP, APP_ID, SRC_IF, DST_IF";

    public static final String NFA_RAW_OVERALL_SELECT_COLUMNS = "UID, SRC_ADDR_ID, NFARAW.SRC_NAME, DST_ADDR_ID, NFARAW.DST_NAME, SRC_CATEGORY,"
    		+ " DST_CATEGORY, SRC_MAC_ADDR, DST_MAC_ADDR, PROT_ID, PORT, DST_PORT, FLOW_START_TIME, "
    		+ "FLOW_END_TIME, COLLECTION_TIME, OCTETS, PACKETS, SRC_AS, DST_AS, TOS, TCP_FLAGS, NEXTHOP, APP_ID, SRC_IF, DST_IF";

    /**
     * These columns are, in order, the indices getConvMapFromAssetRawResult reads.
     * ASSET_RAW_COL_COUNT is their count and must change together with them.
     */
    public static final String ASSET_RAW_SELECT_COLUMNS = "UID, SRC_ADDR_ID, DST_ADDR_ID, SRC_ASSET_ID, DST_ASSET_ID, APP_ID, PROT_ID, PORT, DST_PORT, OCTETS, PACKETS, FLOW_START_TIME, FLOW_END_TIME, COLLECTION_TIME, SRC_AS, DST_AS, TOS/4 as TOS, TCP_FLAGS, NBAR_APP_ID, SRC_MAC_ADDR, DST_MAC_ADDR";
    public static final int ASSET_RAW_COL_COUNT = 21;

    /**
     * The maximum number of offender or victim names kept per event in the name-list queries.
     */
    public static final int OFFENDER_VICTIM_PER_EVENT = 4;
    
    public static final int CRITICAL_EVENT_TIMELINE_BAR_COUNT = 6;

    /**
     * Inclusive lower bounds of the score bands: 75 and above is CRITICAL, 50 HIGH, 25 MEDIUM, and
     * below 25 LOW.
     */
    public static final int CRITICAL_SCORE_LIMIT = 75;
    public static final int HIGH_SCORE_LIMIT = 50;
    public static final int MEDIUM_SCORE_LIMIT = 25;
    public static final int LOW_SCORE_LIMIT = 0;
    
    /**
     * 7 days is 604,800,000 ms; an asset not seen for longer is Stale.
     */
    public static final long STALE_THRESHOLD_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * 24 hours is 86,400,000 ms; an asset added more recently is New.
     */
    public static final long NEW_ASSET_THRESHOLD_MS = 24L * 60 * 60 * 1000;

	/**
	 * RULEMAP_ID packs a resource ID and a rule ID as resource * 1000000 + rule, so 42000017
	 * yields rule 17 here and resource 42 below. Rule IDs must stay under 1000000 for the split to
	 * hold.
	 */
	public static final String RULEID_FROM_RULEMAPID = "MOD(NDR_Event.RULEMAP_ID, 1000000)";
	public static final String RESOURCEID_FROM_RULEMAPID = "DIV(NDR_Event.RULEMAP_ID, 1000000)";
	// Stands in for the raw event tables when none covers the range, so the query returns no rows.
	private static final String NO_RAW_EVENT_TABLE = "(select RULEMAP_ID, MIN_TIME as EVENT_TIME, 0 as RAW_UID, TOTAL_VALUE as ACTUAL_VALUE, "
			+ "'' as SRC_NAME, '' as DST_NAME from NDR_Event where false) as NoRawTable";
	
	public static final String ASSET_NEW = "New";
	public static final String ASSET_ACTIVE = "Active";
	public static final String ASSET_STALE = "Stale";


    private static final Logger NDRLOGGER = Logger.getLogger(NDRAPIUtil.class.getName());
    private static final long HOUR_MS = 60L * 60 * 1000;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;


    public static String getDateStringWithoutTZ(Timestamp ts, String timeZone, String timeFormat) {
        // A null or blank format falls back to a day-month-year pattern with a 12-hour clock and a
        // zone abbreviation.
        if(timeFormat == null || "".equals(timeFormat.trim())){
            timeFormat = "d MMM yyyy hh:mm:ss a z"; //NO I18N
        }
        SimpleDateFormat display = TimeZoneUtil.getSimpleDateFormat(timeFormat, timeZone);
        return display.format(ts);
    }
    
    public static Long getStartHourTime(Long eventTime){
    	Calendar cs = Calendar.getInstance();
    	cs.setTimeZone(TimeZone.getDefault());
    	cs.setTimeInMillis(eventTime);
    	// Floors to the start of the hour in the JVM default zone by subtracting minutes, seconds
    	// and milliseconds, so 10:37:12.500 becomes 10:00:00.000.
    	cs.setTimeInMillis(cs.getTimeInMillis() - (cs.get(Calendar.MINUTE)*60*1000 + cs.get(Calendar.SECOND)*1000 + cs.get(Calendar.MILLISECOND)));
    	return cs.getTimeInMillis();
    }
    
    public static Long getEndHourTime(Long eventTime){
    	Calendar cs = Calendar.getInstance();
    	cs.setTimeZone(TimeZone.getDefault());
    	cs.setTimeInMillis(eventTime);
    	// Applies the same floor, then adds one hour less a millisecond to reach the hour's last
    	// instant. 10:37:12.500 becomes 10:59:59.999, so inclusive bounds take the whole hour.
    	cs.setTimeInMillis(cs.getTimeInMillis() - (cs.get(Calendar.MINUTE)*60*1000 + cs.get(Calendar.SECOND)*1000 + cs.get(Calendar.MILLISECOND)) + (HOUR_MS - 1));
    	return cs.getTimeInMillis();
    }
    
    public static ArrayList<String> getRawEventTablesListForTime(long stTime, long edTime, Object ndrEventID) {
    	LinkedList<Object> whereCrit = new LinkedList<Object>();
    	String query = null;
    	
    	if(ndrEventID != null){
    		query = "select LOOKUP_TABLENAME from NDR_RawMetatable ";
    		whereCrit.add(getStartHourTime(stTime));
    		// The ? inside this subquery comes before the ones getWhereQueryForEvents adds, so the
    		// reference hour has to be added to whereCrit before that call. The same holds for the
    		// second subquery. A table qualifies when it starts before the latest event's hour
    		// ends and ends after the earliest event's hour begins, so every table overlapping one
    		// of the events' reported hours is listed. For a single event, that means every table
    		// overlapping its reported hour.
    		query += "where START_INDEX <= (select max(NDR_Event.REPORTED_TIME + 3600000 - MOD((NDR_Event.REPORTED_TIME-?),3600000)) from ndr_event "
    				+ getWhereQueryForEvents(null, null, null, null, whereCrit, ndrEventID, null, null) + ") ";
    		whereCrit.add(getStartHourTime(stTime));
    		query += "and (END_INDEX >= (select min(NDR_Event.REPORTED_TIME - MOD((NDR_Event.REPORTED_TIME-?),3600000)) from ndr_event "
    				+ getWhereQueryForEvents(null, null, null, null, whereCrit, ndrEventID, null, null) + ") or END_INDEX = -1)";
    	}
    	else{
    		// Overlap test: a table qualifies if it starts no later than the end of edTime's hour
    		// and ends no earlier than the start of stTime's hour. END_INDEX = -1 marks a table
    		// with no end yet, which matches any range reaching it. The end bound is added first
    		// because its ? comes first.
    		query = "select LOOKUP_TABLENAME from NDR_RawMetatable where START_INDEX <= ? and (END_INDEX >= ? or END_INDEX = -1)";
    		
    		whereCrit.add(getEndHourTime(edTime));	//endTime should also consider min time value	
    		whereCrit.add(getStartHourTime(stTime));
    	}
   
    	ArrayList<String> tableList = DBQueryUtil.getInstance().executeQueryForSingleColumn(query, whereCrit);

    	return tableList;
    }
    
    /**
     * getLong throws for a non-numeric element, and an empty array gives an empty result.
     */
    public static Long[] getLongArrayFromJSONArray(JSONArray jsonArray) {
        Long[] longArray = new Long[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            longArray[i] = jsonArray.getLong(i);
        }
        return longArray;
    }

    public static String[] getStringArrayFromJSONArray(JSONArray jsonArray) {
        String[] stringArray = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
        	stringArray[i] = jsonArray.getString(i);
        }
        return stringArray;
    }

    private static String getQueryListForINCriteria(JSONArray list, LinkedList<Object> whereCrit, Object type) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            // One ? per element, comma separated with a trailing space; values are appended to
            // whereCrit in the same order.
            query.append("?").append((i < list.length() - 1) ? ", " : " ");
            // type only tags how elements are read: a Long means as longs, anything else as
            // strings.
            if(type instanceof Long){
            	whereCrit.add(list.getLong(i));
            }
            else{
            	whereCrit.add(list.getString(i));
            }
        }
        return query.toString();
    }
    
    public static String getQueryListForINCriteria(Object[] list, LinkedList<Object> whereCrit) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
        	query.append("?").append((i < list.length - 1) ? ", " : " ");
        	whereCrit.add(list[i]);
        }
        return query.toString();
    }
    
    public static String getOverAllQueryFromFramework(long startTime, long endTime, LinkedList<Object> whereCrit, String selectColumn,
    		String rawTable, String rawColumn, String groupByColumn, Object eventID, Long[] ruleIds, JSONObject filters, 
    		String scoreColumnQuery, Long minScore){
    	return getOverAllQueryFromFramework(startTime, endTime, whereCrit, selectColumn,
        		rawTable, rawColumn, groupByColumn, eventID, ruleIds, filters, 
        		scoreColumnQuery, minScore, null);
    }
    
    public static String getOverAllQueryFromFramework(long startTime, long endTime, LinkedList<Object> whereCrit, String selectColumn,
    		String rawTable, String rawColumn, String groupByColumn, Object eventID, Long[] ruleIds, JSONObject filters,
    		String scoreColumnQuery, Long minScore, Long[] resourceIDArr){
    	StringBuilder fromQuery = new StringBuilder("select "+ selectColumn +" from NDR_Event ");

    	fromQuery.append("inner join (select RULEMAP_ID,EVENT_TIME");
    	if(rawColumn != null){
    		fromQuery.append(",").append(rawColumn);
    	}
    	// The raw table is pre-filtered on whole hours. The start is floored to its hour and the
    	// end is pushed to that hour's last millisecond, so events reported in the final partial
    	// hour still find their raw rows.
    	fromQuery.append(" from ").append(rawTable).append(" where EVENT_TIME>=? AND EVENT_TIME<=?) M ");
    	// Bind order must follow the ? marks: these two bounds first, then the two join
    	// references, then whatever getWhereQueryForEvents adds.
    	whereCrit.add(getStartHourTime(startTime));
		whereCrit.add(getEndHourTime(endTime));	//endTime should also consider min time value	
		
    	// The join keeps only raw rows from the event's own reporting hour. Both bound values are
    	// the start of startTime's hour, which puts the grid on whole local hours. With the
    	// reference at 10:00 and REPORTED_TIME 12:34:56, MOD gives 34:56, so the window runs from
    	// 12:00 to 13:00 with the upper end exclusive.
    	fromQuery.append("on NDR_Event.RULEMAP_ID=M.RULEMAP_ID AND M.EVENT_TIME>=(NDR_Event.REPORTED_TIME - MOD((NDR_Event.REPORTED_TIME-?),3600000)) AND M.EVENT_TIME<(NDR_Event.REPORTED_TIME + 3600000 - MOD((NDR_Event.REPORTED_TIME-?),3600000)) ");
    	whereCrit.add(getStartHourTime(startTime));
    	whereCrit.add(getStartHourTime(startTime));
    	fromQuery.append(getWhereQueryForEvents(ruleIds, startTime, endTime, filters, whereCrit, eventID, scoreColumnQuery, minScore, resourceIDArr));
    	// A null groupByColumn leaves the rows ungrouped.
    	if(groupByColumn != null){
    		fromQuery.append(" group by ").append(groupByColumn).append(" ");
    	}
    	return fromQuery.toString();
    }
    
    public static String getWhereQueryForEvents(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, LinkedList<Object> whereCrit, Object eventID, String scoreColumnQuery, Long minScore){
    	return getWhereQueryForEvents(ruleIds, sTime, eTime, filters, whereCrit, eventID, scoreColumnQuery, minScore, null);
    }
    
    public static String getWhereQueryForEvents(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, LinkedList<Object> whereCrit, Object eventID, String scoreColumnQuery, Long minScore, Long[] resourceIDArr){
    	StringBuilder query = new StringBuilder();
    	query.append("where ");
    	// Without an event ID, the range is on REPORTED_TIME with the caller's exact bounds, both
    	// inclusive. With an event ID, no time condition is added. Every later condition begins
    	// with AND and relies on this first clause.
    	if(eventID == null){
        	query.append("NDR_Event.REPORTED_TIME>=? AND NDR_Event.REPORTED_TIME<=? ");
        	whereCrit.add(sTime);
    		whereCrit.add(eTime);
    	}
    	else{
    		if(eventID instanceof Long && ((long)eventID)!=-1){
    			query.append("NDR_Event.EVENT_ID = ? ");
    			whereCrit.add(eventID);
    		}
    		// A JSONArray of event IDs is read as longs, which is what the 0L tag selects.
    		if(eventID instanceof JSONArray){
    			query.append("NDR_Event.EVENT_ID in (").append(getQueryListForINCriteria((JSONArray)eventID, whereCrit, 0L)).append(") ");
    		}
    	}
    	if(ruleIds != null){
    		query.append("AND ").append(RULEID_FROM_RULEMAPID).append(" IN (")
    			.append(getQueryListForINCriteria(ruleIds, whereCrit)).append(") ");
    	}
    	
    	// The floor is compared with the same decayed score expression that is selected, not with
    	// the stored base scores.
    	if(scoreColumnQuery != null && minScore != null){
    		query.append("AND ").append(scoreColumnQuery).append(" >= ? ");
    		whereCrit.add(minScore);
    	}
    	
    	if(resourceIDArr!=null && resourceIDArr.length > 0){
    		query.append("AND ").append(RESOURCEID_FROM_RULEMAPID).append(" IN (")
    			.append(getQueryListForINCriteria(resourceIDArr, whereCrit)).append(") ");
    	}
    	
    	if(filters != null && !filters.isEmpty()){
    		if(filters.has("STATUS") && !filters.getJSONArray("STATUS").isEmpty()){
	    		query.append("AND STATUS in ( ");
	    		query.append(getQueryListForINCriteria(filters.getJSONArray("STATUS"), whereCrit, ""));
	    		query.append(") ");
	    	}
	    	if(filters.has("EVENT_SOURCE") && !filters.getJSONArray("EVENT_SOURCE").isEmpty()){
	    		String[] assetNames = getStringArrayFromJSONArray(filters.getJSONArray("EVENT_SOURCE"));
	    		ArrayList<Long> assetIDs = new ArrayList<Long>();
	    		for(String assetName : assetNames){
	    			Long assetID = AssetsDiscoveryUtil.assetsVSID.get(assetName);
	    			if(assetID != null){
	    				assetIDs.add(assetID);
	    			}
	    		}
	    		Long[] resourceIDs = ResourceCatalog.getInstance().getResourceIdList(assetIDs);
	    		// An EVENT_SOURCE filter that resolves to no resource adds 1=0, so the query
	    		// returns nothing instead of ignoring the filter. Names missing from assetsVSID
	    		// are dropped before the resource lookup.
	    		if(resourceIDs == null || resourceIDs.length == 0){
	        		query.append("AND 1=0 ");
	    		}
	    		else{
		    		query.append("AND ").append(RESOURCEID_FROM_RULEMAPID).append(" IN (")
		    			.append(getQueryListForINCriteria(resourceIDs, whereCrit)).append(") ");
	    		}
	    	}
	    	if(filters.has("MITRE_TACTIC") && !filters.getJSONArray("MITRE_TACTIC").isEmpty()){
	    		Long[] ruleIDs = StreamCatalog.getInstance().getRuleIDsForTactics(getLongArrayFromJSONArray(filters.getJSONArray("MITRE_TACTIC")));
	    		// A null rule list from the catalog adds no condition, so in that case the tactic
	    		// filter leaves the rows unrestricted.
	    		if(ruleIDs != null){
		    		query.append("AND ").append(RULEID_FROM_RULEMAPID).append(" IN (")
		    			.append(getQueryListForINCriteria(ruleIDs, whereCrit)).append(") ");
	    		}
	    	}
	    	if(filters.has("PROBLEM") && !filters.getJSONArray("PROBLEM").isEmpty()){
	    		Long[] ruleIDs = StreamCatalog.getInstance().getRuleIdsForProblems(getLongArrayFromJSONArray(filters.getJSONArray("PROBLEM")));
	    		// As with tactics, a null rule list leaves the problem filter without effect.
	    		if(ruleIDs != null){
		    		query.append("AND ").append(RULEID_FROM_RULEMAPID).append(" IN (")
		    			.append(getQueryListForINCriteria(ruleIDs, whereCrit)).append(") ");
	    		}
	    	}
	    	// Severity bands on the score expression: CRITICAL >= 75, HIGH in [50, 75), MEDIUM in
	    	// [25, 50), LOW < 25, matching getSeverityLabel. The chosen bands are ORed inside one
	    	// parenthesised group. scoreColumnQuery is written into each band, so callers that
	    	// allow this filter must pass it.
	    	if(filters.has("SEVERITY") && !filters.getJSONArray("SEVERITY").isEmpty()){
	    		JSONArray severityArr = filters.getJSONArray("SEVERITY");
	    		query.append("AND ( ");
	    		for(int i=0; i<severityArr.length(); i++){
	    			String severity = severityArr.getString(i);
	    			if(i != 0){	    				
	    				query.append("OR ");
	    			}
	    			if(SEVERITY_CRITICAL.equalsIgnoreCase(severity)){
						query.append("(").append(scoreColumnQuery).append(" >= ? ) ");
			    		whereCrit.add(CRITICAL_SCORE_LIMIT);
	    			}
	    			else if(SEVERITY_HIGH.equalsIgnoreCase(severity)){
	    				query.append("(").append(scoreColumnQuery).append(" >= ? AND ").append(scoreColumnQuery).append(" < ? ) ");
	    				whereCrit.add(HIGH_SCORE_LIMIT);
	    				whereCrit.add(CRITICAL_SCORE_LIMIT);
	    			}
	    			else if(SEVERITY_MEDIUM.equalsIgnoreCase(severity)){
	    				query.append("(").append(scoreColumnQuery).append(" >= ? AND ").append(scoreColumnQuery).append(" < ? ) ");
	    				whereCrit.add(MEDIUM_SCORE_LIMIT);
	    				whereCrit.add(HIGH_SCORE_LIMIT);
	    			}
	    			else if(SEVERITY_LOW.equalsIgnoreCase(severity)){
	    				query.append("(").append(scoreColumnQuery).append(" < ? ) ");
	    				whereCrit.add(MEDIUM_SCORE_LIMIT);
	    			}
	    		}
	    		query.append(") ");
	    	}
    	}
		return query.toString();
    	
    }

    
	/**
	 * Generate the event list query by joining NDR_Event with every raw event table
	 * covering the requested time range (combined with UNION ALL).
	 */
	public static String getListEventsQueryForNDRTechniqueOld(Long[] ruleIds, Long sTime, Long eTime, String sortBy, String order, JSONObject filters, LinkedList<Object> whereCrit, Long eventID, Long pageCount, Long rows, Long minScore, Long[] resourceIdArr){
		long currentTime = System.currentTimeMillis();
		// The score decays in whole 10-day steps: 864000000 ms is 10 days and DIV truncates toward
		// zero. An event 25 days old gets a factor of 2.71828^-2, about 0.135, which turns a base
		// of 80 into roughly 10.8. Anything under 10 days old keeps its full base. The current
		// time is written into the SQL text, so the select, the score floor and the severity bands
		// all use one instant.
		String scoreColumnQuery = "(RULE_ASSET_SCORE+OFFENDER_THRESHOLD_SCORE) * POWER(2.71828, DIV((REPORTED_TIME-"+ currentTime +"),864000000)) ";
		// This column order, and the outer select's order, is the nine-column result vector read
		// by getEventDetailsMapFromResultVector: EVENT_ID, REPORTED_TIME, THRESHOLD, RULEMAP_ID,
		// STATUS, START_TIME, END_TIME, ACTUAL_VALUE, SCORE.
		String selectColumn = "EVENT_ID, REPORTED_TIME, THRESHOLD, NDR_Event.RULEMAP_ID as RULEMAP_ID, STATUS, min(M.EVENT_TIME) as START_TIME, max(M.EVENT_TIME) as END_TIME, "
				+ "SUM(ACTUAL_VALUE) as ACTUAL_VALUE, " + scoreColumnQuery + "as SCORE";
		String groupByColumn = "EVENT_ID, REPORTED_TIME, THRESHOLD, NDR_Event.RULEMAP_ID, STATUS, RULE_ASSET_SCORE, OFFENDER_THRESHOLD_SCORE";
		ArrayList<String> tableList = getRawEventTablesListForTime(sTime, eTime, eventID);
		if(tableList.isEmpty()){
			tableList.add(NO_RAW_EVENT_TABLE);
		}
		StringBuilder query = new StringBuilder();
		query.append("select EVENT_ID, REPORTED_TIME, THRESHOLD, RULEMAP_ID, STATUS, min(START_TIME) as START_TIME, max(END_TIME) as END_TIME, "
				+ "SUM(ACTUAL_VALUE) as ACTUAL_VALUE, SCORE from (");
    	// There is one subquery per raw table, joined with UNION ALL. The outer GROUP BY merges an
    	// event's pieces from several tables, taking the earliest start, the latest end and the
    	// summed value. Each subquery fills its own list, which is appended right after its SQL so
    	// bind order stays equal to ? order.
    	for(int j=0; j<tableList.size(); j++){
    		if(j != 0){
    			query.append(" union all ");
    		}
    		LinkedList<Object> tempCrit = new LinkedList<Object>();
    		query.append(getOverAllQueryFromFramework(sTime, eTime, tempCrit, selectColumn,
    				tableList.get(j), "RAW_UID, ACTUAL_VALUE", groupByColumn, eventID, ruleIds, filters, scoreColumnQuery, minScore, resourceIdArr));
    		whereCrit.addAll(tempCrit);
    	}
    	query.append(") as subQuery group by EVENT_ID, REPORTED_TIME, THRESHOLD, RULEMAP_ID, STATUS, SCORE ");
    	
    	// sortBy is written into the SQL only when it is one of these four column names; any other
    	// value leaves the rows unordered. Any order other than ASC, in any case, means DESC, and
    	// EVENT_ID breaks ties.
    	if(FIRST_SEEN.equalsIgnoreCase(sortBy) || LAST_SEEN.equalsIgnoreCase(sortBy) || REPORTED_TIME.equalsIgnoreCase(sortBy) || SCORE.equalsIgnoreCase(sortBy)){
    		query.append("order by ").append(sortBy).append(" ").append(ASCENDING_ORDER.equalsIgnoreCase(order) ? ASCENDING_ORDER : DESCENDING_ORDER).append(", EVENT_ID desc");
    	}
    	// One row past the page size is fetched so the caller can tell whether a next page exists.
    	// Pages are 1-based: rows 25 on page 3 gives LIMIT 26 OFFSET 50, and page 1 or null gets
    	// no offset.
    	if(rows != null){
    		query.append(" limit ").append(rows + 1);
    	}
    	if(pageCount != null && pageCount > 1 && rows != null){
    		query.append(" offset ").append((pageCount - 1) * rows);
    	}
		return query.toString();
	}
	
	public static String getListEventsQueryForNDRTechnique(Long[] ruleIds, Long sTime, Long eTime, String sortBy, String order, JSONObject filters, LinkedList<Object> whereCrit, Long eventID, Long pageCount, Long rows, Long minScore, Long[] resourceIdArr){
		// A single event goes through the raw-table join. Lists read MIN_TIME, MAX_TIME and
		// TOTAL_VALUE kept on NDR_EVENT, in the same nine-column order as the raw-table path. Ties
		// here break on EVENT_ID ascending; the raw-table path breaks them descending.
		if(eventID != null){
			return getListEventsQueryForNDRTechniqueOld(ruleIds, sTime , eTime, sortBy, order, filters, whereCrit, eventID, pageCount, rows, minScore, resourceIdArr);
		}
		long currentTime = System.currentTimeMillis();
		String scoreColumnQuery = "(RULE_ASSET_SCORE+OFFENDER_THRESHOLD_SCORE) * POWER(2.71828, DIV((REPORTED_TIME-"+ currentTime +"),864000000)) ";
		StringBuilder query = new StringBuilder();
		query.append("select EVENT_ID, REPORTED_TIME, THRESHOLD, NDR_Event.RULEMAP_ID, STATUS, MIN_TIME as START_TIME, MAX_TIME as END_TIME, ")
			.append("TOTAL_VALUE, ").append(scoreColumnQuery).append("as SCORE ").append("from NDR_EVENT ")
			.append(getWhereQueryForEvents(ruleIds, sTime, eTime, filters, whereCrit, eventID, scoreColumnQuery, minScore, resourceIdArr));
    	if(FIRST_SEEN.equalsIgnoreCase(sortBy) || LAST_SEEN.equalsIgnoreCase(sortBy) || REPORTED_TIME.equalsIgnoreCase(sortBy) || SCORE.equalsIgnoreCase(sortBy)){
    		query.append("order by ").append(sortBy).append(" ").append(ASCENDING_ORDER.equalsIgnoreCase(order) ? ASCENDING_ORDER : DESCENDING_ORDER).append(", EVENT_ID asc");
    	}
    	if(rows != null){
    		query.append(" limit ").append(rows + 1);
    	}
    	if(pageCount != null && pageCount > 1 && rows != null){
    		query.append(" offset ").append((pageCount - 1) * rows);
    	}	
    	return query.toString();
	}

	/**
	 * Generate a query returning up to OFFENDER_VICTIM_PER_EVENT offender or victim
	 * names per event, read from the raw event tables of the time range.
	 */
	public static String getNameListQueryForNDRTechnique(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, LinkedList<Object> whereCrit, boolean offender, Object eventID){
		// OFFENDER_VICTIM_TYPE 1 means the offender is the flow source and the victim its
		// destination; any other value swaps them.
		String selectColumn = "EVENT_ID, CASE WHEN OFFENDER_VICTIM_TYPE=1 THEN " + ((offender) ? "SRC_NAME" : "DST_NAME") + " ELSE "
				+ ((offender) ? "DST_NAME" : "SRC_NAME") + " END as NAME";
		String groupByColumn = "EVENT_ID, CASE WHEN OFFENDER_VICTIM_TYPE=1 THEN " + ((offender) ? "SRC_NAME" : "DST_NAME") + " ELSE "
				+ ((offender) ? "DST_NAME" : "SRC_NAME") + " END";
		ArrayList<String> tableList = getRawEventTablesListForTime(sTime, eTime, eventID);
		if(tableList.isEmpty()){
			tableList.add(NO_RAW_EVENT_TABLE);
		}
		StringBuilder query = new StringBuilder();
		// Names are deduplicated per event across all raw tables before ranking, then at most
		// OFFENDER_VICTIM_PER_EVENT are kept per event. The window has no ORDER BY, so which names
		// remain when an event has more is not fixed.
		query.append("WITH RankedNames AS ( SELECT EVENT_ID, NAME, ROW_NUMBER() OVER ")
		.append("(PARTITION BY EVENT_ID) AS rn FROM ")
		.append("(select EVENT_ID, NAME from (");
		
		for(int j=0; j<tableList.size(); j++){
			if(j != 0){
				query.append(" union all ");
			}
			LinkedList<Object> tempCrit = new LinkedList<Object>();
			query.append(getOverAllQueryFromFramework(sTime, eTime, tempCrit, selectColumn,
					tableList.get(j), "RAW_UID, SRC_NAME, DST_NAME", groupByColumn, eventID, ruleIds, filters, null, null));
			whereCrit.addAll(tempCrit);
		}
		query.append(") as subQuery1 group by EVENT_ID, NAME) as subQuery2")
		.append(") SELECT EVENT_ID, NAME FROM RankedNames WHERE rn <= ").append(OFFENDER_VICTIM_PER_EVENT).append(" ORDER BY EVENT_ID");
		return query.toString();
	}

	
	
	public static String getAllOffenderVictimQueryForNDRTechnique(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, LinkedList<Object> whereCrit, boolean offender, Long eventID, Long limit, Long[] resourceIDArr){
		long currentTime = System.currentTimeMillis();
		// The score expression is passed only so a SEVERITY filter can use it; minScore is null,
		// so no score floor applies.
		String scoreColumnQuery = "(RULE_ASSET_SCORE+OFFENDER_THRESHOLD_SCORE) * POWER(2.71828, DIV((REPORTED_TIME-"+ currentTime +"),864000000)) ";
		String selectColumn = "EVENT_ID, CASE WHEN OFFENDER_VICTIM_TYPE=1 THEN " + ((offender) ? "SRC_NAME" : "DST_NAME") + " ELSE "
				+ ((offender) ? "DST_NAME" : "SRC_NAME") + " END as NAME";
		String groupByColumn = "EVENT_ID, CASE WHEN OFFENDER_VICTIM_TYPE=1 THEN " + ((offender) ? "SRC_NAME" : "DST_NAME") + " ELSE "
				+ ((offender) ? "DST_NAME" : "SRC_NAME") + " END";
		ArrayList<String> tableList = getRawEventTablesListForTime(sTime, eTime, eventID);
		if(tableList.isEmpty()){
			tableList.add(NO_RAW_EVENT_TABLE);
		}
		StringBuilder query = new StringBuilder();

		// Each name is counted once per event however many tables or flows carry it, and the
		// busiest names come first. limit+1 leaves one row to signal that more exist.
		query.append("select NAME, count(distinct(EVENT_ID)) as NAME_COUNT from (");
		for(int j=0; j<tableList.size(); j++){
			if(j != 0){
				query.append(" union all ");
			}
			LinkedList<Object> tempCrit = new LinkedList<Object>();
			query.append(getOverAllQueryFromFramework(sTime, eTime, tempCrit, selectColumn,
					tableList.get(j), "RAW_UID, SRC_NAME, DST_NAME", groupByColumn, eventID, ruleIds, filters, scoreColumnQuery, null, resourceIDArr));
			whereCrit.addAll(tempCrit);
		}
		query.append(") as subQuery group by NAME order by NAME_COUNT desc");
		if(limit != null){
			query.append(" limit ").append(limit + 1);
		}
		return query.toString();
	}

	public static String getNameListQueryForNDRTechniqueAgg(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, LinkedList<Object> whereCrit, boolean offender, Object eventID){		
		StringBuilder query = new StringBuilder();
		// Grouping by event and name removes duplicate names before ranking, then at most
		// OFFENDER_VICTIM_PER_EVENT names per event are kept.
		query.append("WITH RankedNames AS ( SELECT EVENT_ID, NAME, ROW_NUMBER() OVER (PARTITION BY EVENT_ID) AS rn FROM ")
			.append("(select NDR_Event.EVENT_ID as EVENT_ID, NAME from NDR_Event ")
			.append("inner join ").append((offender) ? "NDR_Event_Offenders" : "NDR_Event_Victims").append(" O ")
			.append("on NDR_Event.EVENT_ID=O.EVENT_ID ")
			.append(getWhereQueryForEvents(ruleIds, sTime, eTime, filters, whereCrit, eventID, null, null))
			.append("group by NDR_Event.EVENT_ID, NAME) as subQuery")
			.append(") SELECT EVENT_ID, NAME FROM RankedNames WHERE rn <= ").append(OFFENDER_VICTIM_PER_EVENT).append(" ORDER BY EVENT_ID");
		return query.toString();
	}


	public static String getAllOffenderVictimQueryForNDRTechniqueAgg(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, LinkedList<Object> whereCrit, boolean offender, Long eventID, Long limit, Long[] resourceIDArr){
		// A single event is answered from the raw tables; otherwise the per-event offender or
		// victim table is joined. Here LIMIT is added only for a positive limit, whereas the
		// raw-table version adds it for any non-null limit.
		if(eventID != null){
			return getAllOffenderVictimQueryForNDRTechnique(ruleIds,  sTime, eTime, filters, whereCrit, offender, eventID, limit, resourceIDArr);
		}
		long currentTime = System.currentTimeMillis();
		String scoreColumnQuery = "(RULE_ASSET_SCORE+OFFENDER_THRESHOLD_SCORE) * POWER(2.71828, DIV((REPORTED_TIME-"+ currentTime +"),864000000)) ";
		StringBuilder query = new StringBuilder("select NAME, count(distinct(NDR_Event.EVENT_ID)) as NAME_COUNT from NDR_Event ");
		query.append("inner join ").append((offender) ? "NDR_Event_Offenders" : "NDR_Event_Victims").append(" O ");
		query.append("on NDR_Event.EVENT_ID=O.EVENT_ID ");
		query.append(getWhereQueryForEvents(ruleIds, sTime, eTime, filters, whereCrit, eventID, scoreColumnQuery, null, resourceIDArr));
		query.append("group by NAME order by NAME_COUNT desc ");
		if(limit != null && limit > 0){
			query.append(" limit ").append(limit + 1);
		}
		return query.toString();
	}
	
	
	public static String getConvDataForNDREvent(Long[] ruleIds, Long sTime, Long eTime, JSONObject filters, LinkedList<Object> whereCrit, Long eventID, int pageCount, int rows){
        // Find the bounded list of ASSET_RAW partition tables for this event period
        LinkedList<Object> metaCrit = new LinkedList<Object>();
        // Asset partitions overlapping the event's MIN_TIME to MAX_TIME are selected oldest first;
        // END_INDEX -1 is a partition still open. These two values go to a separate list that runs
        // at once and never reaches whereCrit.
        String metaQuery = "SELECT LOOKUP_TABLENAME FROM NDR_Asset_RawMetatable"
                + " WHERE START_INDEX <= (SELECT MAX_TIME FROM NDR_Event WHERE EVENT_ID = ?)"
                + " AND (END_INDEX >= (SELECT MIN_TIME FROM NDR_Event WHERE EVENT_ID = ?) OR END_INDEX = -1)"
                + " ORDER BY START_INDEX";
        metaCrit.add(eventID);
        metaCrit.add(eventID);
        ArrayList<String> assetRawTables = DBQueryUtil.getInstance().executeQueryForSingleColumn(metaQuery, metaCrit);

        // Returns null, not an empty string, when no asset partition or no raw event table covers
        // the event, so callers must check for null.
        if(assetRawTables == null || assetRawTables.isEmpty()){
            return null;
        }

        // Get the event's time-bounded RAW_UIDs via combined rawtable-event query
        String selectColumn = "RAW_UID, EVENT_TIME";
        ArrayList<String> eventTableList = getRawEventTablesListForTime(sTime, eTime, eventID);

        if(eventTableList == null || eventTableList.isEmpty()){
            return null;
        }

        // Build combined query using CTE for RAW_UIDs + ASSET_RAW UNION ALL
        StringBuilder query = new StringBuilder();
        // The CTE collects the event's raw row IDs once. Its values are the only ones added to
        // whereCrit, because the ASSET_RAW part below holds no ? marks.
        query.append("WITH RAWUIDS AS (SELECT RAW_UID FROM (");
        for(int j=0; j<eventTableList.size(); j++){
            if(j != 0){
                query.append(" UNION ALL ");
            }
            LinkedList<Object> tempCrit = new LinkedList<Object>();
            query.append(getOverAllQueryFromFramework(sTime, eTime, tempCrit, selectColumn,
                    eventTableList.get(j), "RAW_UID", null, eventID, ruleIds, filters, null, null));
            whereCrit.addAll(tempCrit);
        }
        query.append(") AS subQuery) ");

        // UNION ALL across ASSET_RAW partitions; the inner selects already divide TOS by 4
        query.append("SELECT * FROM (");
        for(int i=0; i<assetRawTables.size(); i++){
            if(i != 0){
                query.append(" UNION ALL ");
            }
            // Each ASSET_RAW partition is narrowed to those IDs before the union. The combined
            // rows are then sorted newest first and paged: rows 50 on page 2 gives LIMIT 51 OFFSET
            // 50.
            query.append("SELECT ").append(ASSET_RAW_SELECT_COLUMNS)
                 .append(" FROM ").append(assetRawTables.get(i))
                 .append(" WHERE UID IN (SELECT RAW_UID FROM RAWUIDS)");
        }
        query.append(") AS ASSETRAW ORDER BY COLLECTION_TIME DESC LIMIT ").append(rows + 1);
        if(pageCount > 1){
            query.append(" OFFSET ").append((pageCount - 1) * rows);
        }

		return query.toString();
	}
	

	public static HashMap<String, String> getConvMapFromAssetRawResult(ArrayList<String> row){
		
		if(row == null || row.isEmpty()){
			return null;
		}
		
		// ASSET_RAW row indices (21 columns):
		// 0: UID, 1: SRC_ADDR_ID, 2: DST_ADDR_ID, 3: SRC_ASSET_ID, 4: DST_ASSET_ID,
		// 5: APP_ID, 6: PROT_ID, 7: PORT, 8: DST_PORT, 9: OCTETS, 10: PACKETS,
		// 11: FLOW_START_TIME, 12: FLOW_END_TIME, 13: COLLECTION_TIME,
		// 14: SRC_AS, 15: DST_AS, 16: TOS, 17: TCP_FLAGS, 18: NBAR_APP_ID,
		// 19: SRC_MAC_ADDR, 20: DST_MAC_ADDR
	    HashMap<String, String> map = new HashMap<String, String>();

	    String srcIp = row.get(1);
	    String dstIp = row.get(2);
	    // The asset ID columns, and PROT_ID, OCTETS, TCP_FLAGS and APP_ID below, go through
	    // Long.parseLong, so a SQL NULL in any of them throws NumberFormatException.
	    long srcAssetId = Long.parseLong(row.get(3));
	    long dstAssetId = Long.parseLong(row.get(4));

	    map.put("UID", row.get(0));
	    map.put("SOURCE_IP", srcIp);
	    map.put("DESTINATION_IP", dstIp);

	    // Resolve source name: use asset display name if available, else IP
	    String srcName = srcAssetId > 0 ? AssetsDiscoveryUtil.idVSAsset.get(srcAssetId) : null;
	    map.put("SOURCE", (srcName != null) ? srcName : srcIp);

	    // Resolve destination name: use asset display name if available, else IP
	    String dstName = dstAssetId > 0 ? AssetsDiscoveryUtil.idVSAsset.get(dstAssetId) : null;
	    map.put("DESTINATION", (dstName != null) ? dstName : dstIp);

	    // MAC addresses - indices 19, 20 (may be null)
	    String srcMac = row.get(19);
	    String dstMac = row.get(20);
	    map.put("SOURCE_MAC", (srcMac != null) ? srcMac : "-");
	    map.put("DESTINATION_MAC", (dstMac != null) ? dstMac : "-");

	    map.put("PROTOCOL", ReportDetailsUtil.getInstance().getProtNameFromProtID(Long.parseLong(row.get(6))));
	    map.put("SOURCE_PORT", row.get(7));
	    map.put("DESTINATION_PORT", row.get(8));
	    map.put("FLOW_START_TIME", row.get(11));
	    map.put("FLOW_END_TIME", row.get(12));
	    map.put("COLLECTION_TIME", row.get(13));
	    map.put("VOLUME", ReportDetailsUtil.getInstance().getKiloMegaBytes(Long.parseLong(row.get(9))));
	    map.put("PACKETS", row.get(10));

	    // AS numbers come from the row when AS data is collected, otherwise from an IP lookup in
	    // the cache, otherwise -1.
	    if(NetFlowUtil.getASFlag()){
	        map.put("SOURCE_AS", row.get(14));
	        map.put("DESTINATION_AS", row.get(15));
	    }
	    else if(NetFlowUtil.getAS_IP_Flag()){
	        map.put("SOURCE_AS", NetFlowCacheMgr.getSingletonInstance().getAsNumberForIP(srcIp));
	        map.put("DESTINATION_AS", NetFlowCacheMgr.getSingletonInstance().getAsNumberForIP(dstIp));
	    }
	    else{
	        map.put("SOURCE_AS", "-1");
	        map.put("DESTINATION_AS", "-1");
	    }

	    // Look up AS names by AS number from cache
	    map.put("SOURCE_AS_NAME", (map.get("SOURCE_AS") == null || "-1".equals(map.get("SOURCE_AS"))) ? "-" :
	        (String)NetFlowCacheMgr.getSingletonInstance().getASInfo(Long.parseLong(map.get("SOURCE_AS"))).get(0));
	    map.put("DESTINATION_AS_NAME", (map.get("DESTINATION_AS") == null || "-1".equals(map.get("DESTINATION_AS"))) ? "-" : 
	        (String)NetFlowCacheMgr.getSingletonInstance().getASInfo(Long.parseLong(map.get("DESTINATION_AS"))).get(0));

	    // DSCP - TOS/4 value is pre-truncated in SQL, look up name from dscpMapHash
	    String tos = row.get(16);
	    map.put("DSCP", NetFlowUtil.dscpMapHash.containsKey(tos) ? (String) NetFlowUtil.dscpMapHash.get(tos) : "");

	    // TCP Flags
	    long tcp = Long.parseLong(row.get(17));
	    // These are the standard TCP flag bits from URG (0x20) down to FIN (0x01). Each unset flag
	    // leaves a blank, and the five separators are always present, so 0x12 (SYN and ACK) gives
	    // " A   S ".
	    map.put("TCP_FLAGS", ((tcp & 0x20) == 32 ? "U" : "") + " " +
	            ((tcp & 0x10) == 16 ? "A" : "") + " " +
	            ((tcp & 0x08) == 8 ? "P" : "") + " " +
	            ((tcp & 0x04) == 4 ? "R" : "") + " " +
	            ((tcp & 0x02) == 2 ? "S" : "") + " " +
	            ((tcp & 0x01) == 1 ? "F" : ""));

	    // Application name resolved from APP_ID
	    map.put("APPLICATION", NetFlowCacheMgr.getSingletonInstance().getAppName(Long.parseLong(row.get(5))));

	    // Interface not available in ASSET_RAW
	    map.put("SOURCE_INTERFACE", "-");
	    map.put("DESTINATION_INTERFACE", "-");

	    return map;
	}

    
	public static JSONObject getFilterForEvents(String filters){
		// Null or empty input gives null. Malformed JSON prints the stack trace and also gives
		// null.
		if(filters == null || filters.isEmpty()){
			return null;
		}
		JSONObject obj = null;
		try {
			obj = new JSONObject(filters);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Sorts the map's values by the Long stored under subKey, and every value must hold a non-null
	 * Long there or the comparator throws. order must be non-null: "ASC" in any case sorts
	 * ascending and anything else descending. Arrays.sort on objects is stable, so ties keep the
	 * map's insertion order. The keys are dropped from the result.
	 */
	public static ArrayList<HashMap<String, Object>> sortEventListMapBasedOnValue(LinkedHashMap<Long, HashMap<String, Object>> map, final String subKey, final String order){
		Set set = map.entrySet();
		Map.Entry[] entries = (Map.Entry[]) set.toArray(new Map.Entry[set.size()]);
		java.util.Arrays.sort(entries, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				Map.Entry le = (Map.Entry) lhs;
				Map.Entry re = (Map.Entry) rhs;
				
				Long lhsValue = (Long)((HashMap<String, Object>)le.getValue()).get(subKey);
				Long rhsValue = (Long)((HashMap<String, Object>)re.getValue()).get(subKey);
				
				if (order.equalsIgnoreCase("ASC")) {
		            return (lhsValue.compareTo(rhsValue));
		        } else {
		            return (rhsValue.compareTo(lhsValue));
		        }
			}

			
	    });
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
	    for (Map.Entry entry : entries) {
	    	resultList.add((HashMap<String, Object>)entry.getValue());
	    }
		return resultList;
	}
	
	public static HashMap<String, Object> getEventDetailsMapFromResultVector(ArrayList<String> indVector, String tZone, String timeFormat){
    	if(indVector == null || indVector.isEmpty()){
    		return null;
    	}
    	HashMap<String, Object> indMap = new HashMap<>();
    	/* Result Vector Format		
    		** General Event details only
			index 0 - EVENT_ID
			1 - REPORTED_TIME
			2 - RULEMAP_ID
			3 - SCORE
    		*/
		Long eventID = Long.parseLong(indVector.get(0));
		long reportedTime = Long.parseLong(indVector.get(1));
		Long ruleMapID = Long.parseLong(indVector.get(2));
		
		Long ruleID = NDRStorageUtil.getRuleIDForRuleMapID(ruleMapID);
		Long resourceID = NDRStorageUtil.getResourceIDForRuleMapID(ruleMapID);
		
		NDRResource resource = ResourceCatalog.getInstance().get(resourceID);
		Long assetID = resource.getAssetId();
		
		Long[] streams = StreamCatalog.getInstance().getStreamForRule(ruleID, resource.getContext());
		// Only the first stream returned for the rule in the resource's context supplies the
		// problem and the offender/victim type.
		Stream stream = StreamCatalog.getInstance().get(streams[0]);
		Long offenderVictimType = stream.getOffenderVictimType();
		Problem problem = ProblemCatalog.getInstance().get(stream.getProblemID());
		String eventName = NDRI18NCatalog.getInstance().getString(problem.getName());
		
		Long[] techniqueIDs = problem.getTechniqueIDs();
		// A HashSet keeps a tactic shared by several techniques once, so the order of the joined
		// names is not fixed. The trailing ", " is trimmed afterwards.
		HashSet<Long> tacticIDs = new HashSet<Long>();
		if(techniqueIDs != null){
			for(Long tech : techniqueIDs){
				tacticIDs.add(TechniqueCatalog.getInstance().get(tech).getTactic());
			}
		}
		StringBuilder tactics = new StringBuilder();
		for(Long tactic : tacticIDs){
			tactics.append(NDRI18NCatalog.getInstance().getString(TacticCatalog.getInstance().getName(tactic))).append(", ");
		}
		if(tactics.length() > 0){
			tactics.setLength(tactics.length() - 2);
		}

		indMap.put("EVENT_ID", eventID);
		indMap.put("EVENT_NAME", eventName);
		indMap.put("REPORTED_TIME_INMILLIS", reportedTime);
		indMap.put("REPORTED_TIME", getDateStringWithoutTZ(new Timestamp(reportedTime), tZone, timeFormat));
		indMap.put("RULEMAP_ID", ruleMapID);
		indMap.put("RULE_ID", ruleID);
		indMap.put("RESOURCE_ID", resourceID);
		indMap.put("RESOURCE_CONTEXT", ResourceContextCatalog.getInstance().getName(resource.getContext()));
		// In router context the resource's asset ID is a router ID, so its IP is looked up instead
		// of the asset fields. EVENT_SOURCE is still read from idVSAsset in both cases.
		if(!resource.getContext().equals(ResourceContextCatalog.getInstance().getId("ROUTER_ID"))){
			indMap.put("ASSET_ID", assetID);
			indMap.put("ASSET_NAME", AssetsDiscoveryUtil.idVSAsset.get(assetID));
			indMap.put("CRITICAL_ASSET", AssetsDiscoveryUtil.criticalAssetMap.getOrDefault(assetID, false));
		}
		else {
			indMap.put("ROUTER_ID", assetID);
			indMap.put("ROUTER_IP", NetFlowUtil.getIDVSIP().get(assetID));
		}
		indMap.put("EVENT_SOURCE", AssetsDiscoveryUtil.idVSAsset.get(assetID));
		indMap.put("MITRE_TACTIC", tactics.toString());
		indMap.put("EVENT_TYPE", EVENT_TYPE_SIGNATURE_DETECTION);
		indMap.put("OFFENDER_VICTIM_TYPE", offenderVictimType);

		// The SQL score is decimal and is truncated before banding, so 74.9 becomes 74 and is
		// HIGH, not CRITICAL.
		long score = (long)Double.parseDouble(indVector.get(3));
		indMap.put("SCORE", score);
		if(score >= CRITICAL_SCORE_LIMIT){
			indMap.put("SEVERITY", SEVERITY_CRITICAL);
		}
		else if(score >= HIGH_SCORE_LIMIT){
			indMap.put("SEVERITY", SEVERITY_HIGH);
		}
		else if(score >= MEDIUM_SCORE_LIMIT){
			indMap.put("SEVERITY", SEVERITY_MEDIUM);
		}
		else{
			indMap.put("SEVERITY", SEVERITY_LOW);
		}
		
    	return indMap;
    }

    public static HashMap<String, Object> getEventDetailsMapFromResultVector(ArrayList<String> indVector, boolean fetchTacticTechniques, HashMap<String, Long> allSeverityMap, String tZone, String timeFormat){
    	if(indVector == null || indVector.isEmpty()){
    		return null;
    	}
    	HashMap<String, Object> indMap = new HashMap<>();
    	/* Result Vector Format
    		** Event details and Aggregation table details 
			index 0 - EVENT_ID
			1 - REPORTED_TIME, 
			2 - THRESHOLD
			3 - RULEMAP_ID
			4 - STATUS
			5 - START_TIME
			6 - END_TIME
			7 - ACTUAL_VALUE
			8 - SCORE
		**	Other details which can be fetched from Object Catalog
			- EVENT_NAME
			- RULE_ID
			- RESOURCE_ID
			- ASSET_ID
			- OFFENDER_VICTIM_TYPE
			- MITRE_TACTICS
    	*/
		Long eventID = Long.parseLong(indVector.get(0));
		long reportedTime = Long.parseLong(indVector.get(1));
		long threshold = Long.parseLong(indVector.get(2));
		Long ruleMapID = Long.parseLong(indVector.get(3));
		
		Long ruleID = NDRStorageUtil.getRuleIDForRuleMapID(ruleMapID);
		Long resourceID = NDRStorageUtil.getResourceIDForRuleMapID(ruleMapID);
		
		NDRResource resource = ResourceCatalog.getInstance().get(resourceID);
		Long assetID = resource.getAssetId();
		
		Long[] streams = StreamCatalog.getInstance().getStreamForRule(ruleID, resource.getContext());
		Stream stream = StreamCatalog.getInstance().get(streams[0]);
		Long offenderVictimType = stream.getOffenderVictimType();
		Problem problem = ProblemCatalog.getInstance().get(stream.getProblemID());
		String eventName = NDRI18NCatalog.getInstance().getString(problem.getName());
		
		Long[] techniqueIDs = problem.getTechniqueIDs();
		HashSet<Long> tacticIDs = new HashSet<Long>();
		if(techniqueIDs != null){
			for(Long tech : techniqueIDs){
				tacticIDs.add(TechniqueCatalog.getInstance().get(tech).getTactic());
			}
		}
		StringBuilder tactics = new StringBuilder();
		for(Long tactic : tacticIDs){
			tactics.append(NDRI18NCatalog.getInstance().getString(TacticCatalog.getInstance().getName(tactic))).append(", ");
		}
		if(tactics.length() > 0){
			tactics.setLength(tactics.length() - 2);
		}
		if(fetchTacticTechniques){
			HashMap<String, HashMap<String, Object>> allTacticMap = new HashMap<String, HashMap<String, Object>>();
			
			if(techniqueIDs != null){
				for(Long tech : techniqueIDs){
					Technique technique = TechniqueCatalog.getInstance().get(tech);
					Tactic tactic = TacticCatalog.getInstance().get(technique.getTactic());
					
					HashMap<String, Object> tacticMap = null;
					
					// Tactics are grouped by translated name, so two tactics sharing a translated
					// name share one entry. The entries come from HashMap values, so their order
					// is not fixed.
					if(!allTacticMap.containsKey(NDRI18NCatalog.getInstance().getString(tactic.getName()))){
						tacticMap = new HashMap<String, Object>();
						tacticMap.put("ID", tactic.getId());
						tacticMap.put("NAME", NDRI18NCatalog.getInstance().getString(tactic.getName()));
						tacticMap.put("LINK", NDRI18NCatalog.getInstance().getString(tactic.getLink()));
						tacticMap.put("TACTIC_ID", tactic.getTacticID());
						
						allTacticMap.put(NDRI18NCatalog.getInstance().getString(tactic.getName()), tacticMap);
					}else{
						tacticMap = allTacticMap.get(NDRI18NCatalog.getInstance().getString(tactic.getName()));
					}
					ArrayList<HashMap<String, Object>> techniqueList = null;
					if(tacticMap.containsKey("TECHNIQUE")){
						techniqueList = (ArrayList<HashMap<String, Object>>) tacticMap.get("TECHNIQUE");
					}else{
					
						techniqueList = new ArrayList<HashMap<String, Object>>();
						tacticMap.put("TECHNIQUE", techniqueList);
					}
					HashMap<String, Object> mitreTechniqueMap = new HashMap<String, Object>();
					mitreTechniqueMap.put("ID", technique.getId());
					mitreTechniqueMap.put("NAME", NDRI18NCatalog.getInstance().getString(technique.getName()));
					mitreTechniqueMap.put("LINK", NDRI18NCatalog.getInstance().getString(technique.getLink()));
					techniqueList.add(mitreTechniqueMap);
					
				}
			}
			indMap.put("MITRE_TACTIC_TECHNIQUES", java.util.Arrays.asList(allTacticMap.values().toArray()));
			indMap.put("EVENT_DESCRIPTION", NDRI18NCatalog.getInstance().getString(problem.getDesc()));
			// Causes and mitigations hold comma-separated message keys, each translated on its
			// own; a null field throws.
			String[] causes = problem.getCause().split(",");
			ArrayList<String> causeList = new ArrayList<String>();
			for(String cause : causes){
				causeList.add(NDRI18NCatalog.getInstance().getString(cause));
			}
			indMap.put("POSSIBLE_REASONS", causeList);
			String[] suggestions = problem.getMitigations().split(",");
			ArrayList<String> suggestionList = new ArrayList<String>();
			for(String suggestion : suggestions){
				suggestionList.add(NDRI18NCatalog.getInstance().getString(suggestion));
			}
			indMap.put("SUGGESTIONS", suggestionList);
			indMap.put("HELP_LINK", NDRI18NCatalog.getInstance().getString(problem.getHelpLink()));
		}
		indMap.put("EVENT_ID", eventID);
		indMap.put("EVENT_NAME", eventName);
		indMap.put("REPORTED_TIME_INMILLIS", reportedTime);
		indMap.put("REPORTED_TIME", getDateStringWithoutTZ(new Timestamp(reportedTime), tZone, timeFormat));
		indMap.put("EXPECTED_VALUE_NUMERIC", threshold);
		indMap.put("RULEMAP_ID", ruleMapID);
		indMap.put("RULE_ID", ruleID);
		indMap.put("RESOURCE_ID", resourceID);
		indMap.put("RESOURCE_CONTEXT", ResourceContextCatalog.getInstance().getName(resource.getContext()));
		if(!resource.getContext().equals(ResourceContextCatalog.getInstance().getId("ROUTER_ID"))){
			indMap.put("ASSET_ID", assetID);
			indMap.put("ASSET_NAME", AssetsDiscoveryUtil.idVSAsset.get(assetID));
			indMap.put("CRITICAL_ASSET", AssetsDiscoveryUtil.criticalAssetMap.getOrDefault(assetID, false));
		}
		else {
			indMap.put("ROUTER_ID", assetID);
			indMap.put("ROUTER_IP", NetFlowUtil.getIDVSIP().get(assetID));
		}
		indMap.put("STATUS", (indVector.get(4)));
		indMap.put("START_TIME_INMILLIS", Long.parseLong(indVector.get(5)));
		indMap.put("END_TIME_INMILLIS", Long.parseLong(indVector.get(6)));
		// Aggregation type 2 is PACKET, 1 is VOLUME and anything else is FLOW. VOLUME values are
		// later formatted with getKiloMegaBytes and the rest as plain numbers.
		indMap.put("AGGREGATION_TYPE", stream.getAggregationType().equals(2L) ? "PACKET" : stream.getAggregationType().equals(1L) ? "VOLUME" : "FLOW");
		indMap.put("ACTUAL_VALUE_NUMERIC", Long.parseLong(indVector.get(7)));
		indMap.put("EVENT_SOURCE", AssetsDiscoveryUtil.idVSAsset.get(assetID));
		indMap.put("MITRE_TACTIC", tactics.toString());
		indMap.put("EVENT_TYPE", EVENT_TYPE_SIGNATURE_DETECTION);
		indMap.put("OFFENDER_VICTIM_TYPE", offenderVictimType);

		long score = (long)Double.parseDouble(indVector.get(8));
		indMap.put("SCORE", score);
		if(score >= CRITICAL_SCORE_LIMIT){
			// allSeverityMap must already hold all four severity keys. A missing key returns null,
			// and adding 1 to it throws NullPointerException.
			if(allSeverityMap != null){
				allSeverityMap.put(SEVERITY_CRITICAL, allSeverityMap.get(SEVERITY_CRITICAL)+ 1);
			}
			indMap.put("SEVERITY", SEVERITY_CRITICAL);
		}
		else if(score >= HIGH_SCORE_LIMIT){
			if(allSeverityMap != null){
				allSeverityMap.put(SEVERITY_HIGH, allSeverityMap.get(SEVERITY_HIGH)+1);
			}
			indMap.put("SEVERITY", SEVERITY_HIGH);
		}
		else if(score >= MEDIUM_SCORE_LIMIT){
			if(allSeverityMap != null){
				allSeverityMap.put(SEVERITY_MEDIUM, allSeverityMap.get(SEVERITY_MEDIUM)+ 1);
			}
			indMap.put("SEVERITY", SEVERITY_MEDIUM);
		}
		else{
			if(allSeverityMap != null){
				allSeverityMap.put(SEVERITY_LOW, allSeverityMap.get(SEVERITY_LOW) + 1);
			}		
			indMap.put("SEVERITY", SEVERITY_LOW);
		}
		if("VOLUME".equalsIgnoreCase((String) indMap.get("AGGREGATION_TYPE"))){
			indMap.put("ACTUAL_VALUE", ReportDetailsUtil.getInstance().getKiloMegaBytes((long)indMap.get("ACTUAL_VALUE_NUMERIC")));			
			indMap.put("EXPECTED_VALUE", ReportDetailsUtil.getInstance().getKiloMegaBytes((long)indMap.get("EXPECTED_VALUE_NUMERIC")));			
		}
		else{
			indMap.put("ACTUAL_VALUE", String.valueOf((long)indMap.get("ACTUAL_VALUE_NUMERIC")));			
			indMap.put("EXPECTED_VALUE", String.valueOf((long)indMap.get("EXPECTED_VALUE_NUMERIC")));			
		}
		indMap.put("START_TIME", NDRAPIUtil.getDateStringWithoutTZ(new Timestamp((long)indMap.get("START_TIME_INMILLIS")), tZone, timeFormat));
		indMap.put("END_TIME", NDRAPIUtil.getDateStringWithoutTZ(new Timestamp((long)indMap.get("END_TIME_INMILLIS")), tZone, timeFormat));
    	return indMap;
    }
    
    
    /**
     * Returns null on any failure and an empty list when there are no rows. Each row holds colNo
     * strings, with SQL NULL as null. The finally block closes everything, also after the early
     * return, and showCodeGenStatus runs before closing.
     */
    public static ArrayList<ArrayList<String>> getResult(String query, long colNo, LinkedList whereCri){
    	ResultSet rs = null;
    	Connection conn = null;
    	java.sql.PreparedStatement stmt = null;
    	ArrayList<ArrayList<String>> resultList = new ArrayList<ArrayList<String>>();
    	try{
    		conn = RelationalAPI.getInstance().getConnection();
    		stmt = conn.prepareStatement(query);
    		DBQueryUtil.setStmtValues(conn, stmt, whereCri);
    		rs = stmt.executeQuery();
    		while(rs.next()){
    			ArrayList<String> innerList = new ArrayList<String>();
    			for(int i=1; i<=colNo; i++){
    				innerList.add(rs.getString(i));
    			}
    			resultList.add(innerList);
    		}
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    		return null;
    	}
    	finally{
    		try{
    			DBQueryUtil.getInstance().showCodeGenStatus(query, stmt, conn);
				if(rs != null){
					rs.close();
				}
				if(stmt != null){
					stmt.close();
				}
				if(conn != null){
					conn.close();
				}
			}
			catch(Exception ee){
				ee.printStackTrace();
			}
    	}
    	return resultList;
	}

	/**
	 * The query text is chosen for one or two resource IDs. RULEMAP_ID/1000000 takes the resource
	 * part as DIV does for integer IDs. timeRange[0] is the start and [1] the end, both inclusive.
	 * Returns 0 when no event falls in the range.
	 */
	public static long getLastEventReportedTime(Long[] resourceIDs, long[] timeRange){
        LinkedList<Object> whereCrit = new LinkedList<>();
		String query = null;
		if(resourceIDs.length == 1){
			query = "select REPORTED_TIME from NDR_Event where RULEMAP_ID/1000000 = ? and (REPORTED_TIME>=? AND REPORTED_TIME<=?) order by REPORTED_TIME desc limit 1";
            whereCrit.add(resourceIDs[0]);
		}
		else if(resourceIDs.length == 2){
			query = "select REPORTED_TIME from NDR_Event where (RULEMAP_ID/1000000 = ? or RULEMAP_ID/1000000 = ?) and (REPORTED_TIME>=? AND REPORTED_TIME<=?) order by REPORTED_TIME desc limit 1";
            whereCrit.add(resourceIDs[0]);
            whereCrit.add(resourceIDs[1]);
		}
        whereCrit.add(timeRange[0]);
        whereCrit.add(timeRange[1]);
		String res = DBQueryUtil.getInstance().executeQueryForSingleValue(query, whereCrit);
		if(res == null){
			return 0L;
		}
		return Long.parseLong(res);
	}

	/**
	 * The tier is chosen by how far back startTime lies from now, not by the range length: under 2
	 * hours gives 5-minute tables, under 15 days hourly, under 62 days 6-hour, under 90 days
	 * daily, and otherwise weekly. Element 2 is the display label.
	 */
	public static String[] getAssetTrafficTableInfo(long startTime, long endTime) {
        long timeDiff = System.currentTimeMillis() - startTime;
        if (timeDiff < (2 * HOUR_MS)) {
            return new String[]{"NDR_AssetTrafficIn5Min", "NDR_AssetTrafficOut5Min", "5 Min Avg"};
        } else if (timeDiff < (15 * DAY_MS)) {
            return new String[]{"NDR_AssetTrafficInHourly", "NDR_AssetTrafficOutHourly", "Hourly Average"};
        } else if (timeDiff < (62 * DAY_MS)) {
            return new String[]{"NDR_AssetTrafficIn6Hour", "NDR_AssetTrafficOut6Hour", "6 Hour Average"};
        } else if (timeDiff < (90 * DAY_MS)) {
            return new String[]{"NDR_AssetTrafficIn24Hour", "NDR_AssetTrafficOut24Hour", "Daily Average"};
        } else {
            return new String[]{"NDR_AssetTrafficInWeekly", "NDR_AssetTrafficOutWeekly", "Weekly Average"};
        }
    }

    /**
     * Uses the same tiers, so a bucket is as long as a row of the tables read; returns the bucket
     * length in minutes.
     */
    public static int getGraphBucketMinutes(long startTime, long endTime) {
        long timeDiff = System.currentTimeMillis() - startTime;
        if (timeDiff < (2 * HOUR_MS)) {
            return 5;
        } else if (timeDiff < (15 * DAY_MS)) {
            return 60;
        } else if (timeDiff < (62 * DAY_MS)) {
            return 360;
        } else if (timeDiff < (90 * DAY_MS)) {
            return 1440;
        } else {
            return 10080;
        }
    }

    public static long getCollectionIntervalSeconds(long startTime, long endTime) {
        // For example, 360 minutes gives 21600 seconds.
        return (long) getGraphBucketMinutes(startTime, endTime) * 60;
    }

	/**
	 * Get active ASSET aggregation partition table names of the given table type
	 * whose range has not ended before the given start time.
	 * @param tableType the aggregation table name to look up
	 * @param startTimeMillis the requested time range start
	 * @return list of active partition table names, or null if none
	 */
	public static ArrayList<String> getActiveAssetPartitions(String tableType, long startTimeMillis) {
		LinkedList<Object> whereCrit = new LinkedList<>();
		// Selects every partition of this type that has not ended before the start, plus open ones
		// (END_INDEX -1), oldest first, with no upper time bound. Returns null rather than an
		// empty list.
		String query = "SELECT LOOKUP_TABLENAME FROM NDR_Asset_AggMetatable"
				+ " WHERE TABLE_NAME = ? AND (END_INDEX = -1 OR END_INDEX >= ?)"
				+ " ORDER BY START_INDEX";
		whereCrit.add(tableType);
		whereCrit.add(startTimeMillis);
		ArrayList<String> tables = DBQueryUtil.getInstance().executeQueryForSingleColumn(query, whereCrit);
		if(tables == null || tables.isEmpty()){
			return null;
		}
		return tables;
	}

	/**
	 * Get active ASSET_RAW partition table names, filtered by time range.
	 * Finds all partitions listed in NDR_Asset_RawMetatable overlapping the given time period.
	 * @param startTimeMillis the requested time range start
	 * @param endTimeMillis the requested time range end
	 * @return list of active ASSET_RAW partition table names, or null if none
	 */
	public static ArrayList<String> getActiveAssetRawPartitions(long startTimeMillis, long endTimeMillis) {
		LinkedList<Object> whereCrit = new LinkedList<>();
		// Overlap test again; the end bound is added first because its ? comes first.
		String query = "SELECT LOOKUP_TABLENAME FROM NDR_Asset_RawMetatable"
				+ " WHERE START_INDEX <= ? AND (END_INDEX >= ? OR END_INDEX = -1)"
				+ " ORDER BY START_INDEX";
		whereCrit.add(endTimeMillis);
		whereCrit.add(startTimeMillis);
		ArrayList<String> tables = DBQueryUtil.getInstance().executeQueryForSingleColumn(query, whereCrit);
		if(tables == null || tables.isEmpty()){
			return null;
		}
		return tables;
	}

	/**
	 * Build QoS query against ASSET_RAW partition tables.
	 * Groups by TOS/4 (DSCP class) for bar chart distribution.
	 * @param partitions list of active ASSET_RAW partition table names
	 * @param direction "IN" or "OUT"
	 * @param whereCrit output parameter for LinkedList where criteria values
	 * @param assetId the asset ID to filter on
	 * @param startTs event period start time
	 * @param endTs event period end time
	 * @return the generated SQL query string
	 */
	public static String buildAssetQoSQuery(List<String> partitions, String direction, LinkedList<Object> whereCrit,
			long assetId, Timestamp startTs, Timestamp endTs) {
		// direction must be exactly "IN", case-sensitive, to select traffic into the asset by
		// destination. Any other value, including "in", selects outgoing traffic by source. The
		// peer and app table lookups compare direction ignoring case.
		String assetCol = "IN".equals(direction) ? "DST_ASSET_ID" : "SRC_ASSET_ID";
		String aggSelect = "TOS / 4 AS DSCP, SUM(OCTETS) AS TRAFFIC";
		String innerSelect = "TOS, OCTETS";
		String whereClause = " WHERE " + assetCol + " = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?";

		// partitions must be non-empty; the partition lookups return null instead of an empty
		// list. One partition skips the wrapper. With several, raw TOS and OCTETS are unioned and
		// grouped once outside, and each branch adds its own three values.
		if(partitions.size() == 1){
			StringBuilder sb = new StringBuilder("SELECT ").append(aggSelect);
			sb.append(" FROM ").append(partitions.get(0)).append(whereClause);
			sb.append(" GROUP BY TOS / 4 ORDER BY TRAFFIC DESC");
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
			return sb.toString();
		}

		// Multiple partitions: wrapper approach (same pattern as Conversations)
		StringBuilder sb = new StringBuilder("SELECT ").append(aggSelect).append(" FROM (");
		for(int i = 0; i < partitions.size(); i++){
			if(i > 0){
				sb.append(" UNION ALL ");
			}
			sb.append("SELECT ").append(innerSelect).append(" FROM ").append(partitions.get(i)).append(whereClause);
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
		}
		sb.append(") combined GROUP BY TOS / 4 ORDER BY TRAFFIC DESC");
		return sb.toString();
	}

	/**
	 * Build Conversations query against ASSET_RAW partition tables.
	 * Uses wrapper approach with LIMIT/OFFSET for accurate pagination.
	 * Returns the 21 ASSET_RAW_SELECT_COLUMNS columns.
	 * @param partitions list of active ASSET_RAW partition table names
	 * @param direction "IN" or "OUT"
	 * @param whereCrit output parameter for LinkedList where criteria values
	 * @param assetId the asset ID to filter on
	 * @param startTs event period start time
	 * @param endTs event period end time
	 * @param rows page size (fetch rows+1 for hasNextPage detection)
	 * @param pageCount current page number (1-based)
	 * @param appId optional application ID filter (null = no filter)
	 * @param dscpCode optional DSCP (TOS/4) filter (null = no filter)
	 * @return the generated SQL query string
	 */
	public static String buildAssetConversationQuery(List<String> partitions, String direction,
			LinkedList<Object> whereCrit, long assetId, Timestamp startTs, Timestamp endTs, long rows, long pageCount,
			Long appId, Integer dscpCode) {
		String assetCol = "IN".equals(direction) ? "DST_ASSET_ID" : "SRC_ASSET_ID";
		String whereClause = " WHERE " + assetCol + " = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?";

		// Optional filters extend the shared clause. addConversationWhereCrit appends their values
		// in the same order, once per partition.
		if(appId != null){
			whereClause += " AND APP_ID = ?";
		}
		if(dscpCode != null){
			whereClause += " AND TOS/4 = ?";
		}

		// Fetch rows+1 for hasNextPage detection, with OFFSET for page skip
		long limit = rows + 1;
		// Pages are 1-based: rows 20 on page 1 gives LIMIT 21 OFFSET 0.
		long offset = (pageCount - 1) * rows;

		if(partitions.size() == 1){
			StringBuilder sb = new StringBuilder("SELECT ").append(ASSET_RAW_SELECT_COLUMNS);
			sb.append(" FROM ").append(partitions.get(0)).append(whereClause);
			sb.append(" ORDER BY COLLECTION_TIME DESC");
			sb.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
			addConversationWhereCrit(whereCrit, assetId, startTs, endTs, appId, dscpCode);
			return sb.toString();
		}

		// Wrapper approach for multiple partitions
		StringBuilder sb = new StringBuilder("SELECT * FROM (");
		for(int i = 0; i < partitions.size(); i++){
			if(i > 0){
				sb.append(" UNION ALL ");
			}
			sb.append("SELECT ").append(ASSET_RAW_SELECT_COLUMNS).append(" FROM ").append(partitions.get(i)).append(whereClause);
			addConversationWhereCrit(whereCrit, assetId, startTs, endTs, appId, dscpCode);
		}
		sb.append(") combined ORDER BY COLLECTION_TIME DESC");
		sb.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
		return sb.toString();
	}

	/**
	 * Add the shared WHERE criteria values for Conversations queries to the LinkedList.
	 */
	private static void addConversationWhereCrit(LinkedList<Object> whereCrit, long assetId,
			Timestamp startTs, Timestamp endTs, Long appId, Integer dscpCode) {
		whereCrit.add(assetId);
		whereCrit.add(startTs);
		whereCrit.add(endTs);
		if(appId != null){
			whereCrit.add(appId);
		}
		if(dscpCode != null){
			whereCrit.add(dscpCode);
		}
	}

	/**
	 * Build asset traffic query with time-bucket aggregation for graph data.
	 * No pagination - returns ALL data points for the requested graph type.
	 * @param partitions list of active partition table names
	 * @param type "speed", "packets", or anything else for volume
	 * @param whereCrit output parameter for LinkedList where criteria values
	 * @param assetId the asset ID to filter on
	 * @param startTs event period start time
	 * @param endTs event period end time
	 * @param bucketMinutes time bucket size in minutes (from getGraphBucketMinutes)
	 * @return SQL query with GROUP BY time bucket
	 */
	public static String buildAssetTrafficQuery(List<String> partitions, String type, LinkedList<Object> whereCrit,
			long assetId, Timestamp startTs, Timestamp endTs, int bucketMinutes) {
		String bucketExpr = "ceiling_minutes(COLLECTION_TIME," + bucketMinutes + ")::timestamp";
		long intervalSeconds = (long) bucketMinutes * 60;

		// Build aggregation expression for the graph type
		String aggColumns;
		String innerColumns;
		// A null type throws NullPointerException in this switch. The bucket expression is the
		// grouping key in both the single-partition and the multi-partition form.
		switch(type) {
			case "speed":
				// Speed is in bits per second: bytes times 8 over the bucket length, where 8.0
				// keeps the division decimal. A 5-minute bucket with 37,500,000 bytes gives
				// 300,000,000 / 300 = 1,000,000 bps.
				aggColumns = bucketExpr + " AS bucket_time, SUM(OCTETS) * 8.0 / " + intervalSeconds;
				innerColumns = "COLLECTION_TIME, OCTETS";
				break;
			case "packets":
				aggColumns = bucketExpr + " AS bucket_time, SUM(PACKETS)";
				innerColumns = "COLLECTION_TIME, PACKETS";
				break;
			default:
				aggColumns = bucketExpr + " AS bucket_time, SUM(OCTETS)";
				innerColumns = "COLLECTION_TIME, OCTETS";
				break;
		}

		if(partitions.size() == 1) {
			StringBuilder sb = new StringBuilder("SELECT ").append(aggColumns);
			sb.append(" FROM ").append(partitions.get(0));
			sb.append(" WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?");
			sb.append(" GROUP BY bucket_time ORDER BY bucket_time");
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
			return sb.toString();
		}

		StringBuilder sb = new StringBuilder("SELECT ").append(aggColumns).append(" FROM (");
		for(int i = 0; i < partitions.size(); i++) {
			if(i > 0) {
				sb.append(" UNION ALL ");
			}
			sb.append("SELECT ").append(innerColumns).append(" FROM ").append(partitions.get(i));
			sb.append(" WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?");
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
		}
		sb.append(") combined GROUP BY bucket_time ORDER BY bucket_time");
		return sb.toString();
	}

	/**
	 * Build aggregate summary query (total, max, min, avg) across all partitions.
	 */
	public static String buildAssetTrafficSummaryQuery(List<String> partitions,
			LinkedList<Object> whereCrit, long assetId, Timestamp startTs, Timestamp endTs) {
		// SUM of OCTETS and the extremes of per-row MAX/MIN are true totals. avg_octets is an
		// unweighted mean of per-row averages cast to bigint. data_points counts rows across all
		// partitions.
		String aggSelect = "SUM(OCTETS) AS total_octets, MAX(MAX_OCTETS) AS max_octets, "
			+ "MIN(MIN_OCTETS) AS min_octets, AVG(AVG_OCTETS)::bigint AS avg_octets, COUNT(*) AS data_points";
		if(partitions.size() == 1) {
			String query = "SELECT " + aggSelect + " FROM " + partitions.get(0)
				+ " WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?";
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
			return query;
		}
		StringBuilder sb = new StringBuilder("SELECT ").append(aggSelect).append(" FROM (");
		for(int i = 0; i < partitions.size(); i++) {
			if(i > 0) {
				sb.append(" UNION ALL ");
			}
			sb.append("SELECT OCTETS, MIN_OCTETS, MAX_OCTETS, AVG_OCTETS FROM ").append(partitions.get(i));
			sb.append(" WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?");
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
		}
		sb.append(") combined");
		return sb.toString();
	}

	/**
	 * Build query to fetch all individual speed data point values for an asset
	 * within a time range, bucketed by the given interval.
	 */
	public static String buildAssetTrafficSpeedValuesQuery(List<String> partitions,
			LinkedList<Object> whereCrit, long assetId, Timestamp startTs, Timestamp endTs, long intervalSeconds) {
		// intervalSeconds is converted back to minutes, so 3600 gives 60. Only the speed per
		// bucket is selected, with no bucket time and no ordering.
		int bucketMinutes = (int)(intervalSeconds / 60);
		String bucketExpr = "ceiling_minutes(COLLECTION_TIME," + bucketMinutes + ")";
		String speedExpr = "SUM(OCTETS) * 8.0 / " + intervalSeconds;
		if(partitions.size() == 1) {
			String query = "SELECT " + speedExpr + " FROM " + partitions.get(0)
				+ " WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?"
				+ " GROUP BY " + bucketExpr;
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
			return query;
		}
		StringBuilder sb = new StringBuilder("SELECT ").append(speedExpr).append(" FROM (");
		for(int i = 0; i < partitions.size(); i++) {
			if(i > 0) {
				sb.append(" UNION ALL ");
			}
			sb.append("SELECT COLLECTION_TIME, OCTETS FROM ").append(partitions.get(i));
			sb.append(" WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?");
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
		}
		sb.append(") combined GROUP BY ").append(bucketExpr);
		return sb.toString();
	}

	/**
	 * Get the appropriate asset peer partition table info based on time range and direction.
	 * Uses the same 5-tier time window classification as getAssetTrafficTableInfo().
	 * @param startTime event period start time in milliseconds
	 * @param endTime event period end time in milliseconds
	 * @param direction "IN" or "OUT"
	 * @return array with [tableName, displayLabel]
	 */
	public static String[] getAssetPeerTableInfo(long startTime, long endTime, String direction) {
		long timeDiff = System.currentTimeMillis() - startTime;
		boolean isIn = "IN".equalsIgnoreCase(direction);
		if (timeDiff < (2 * HOUR_MS)) {
			return new String[]{isIn ? "NDR_AssetPeerIn5Min" : "NDR_AssetPeerOut5Min", "5 Min Avg"};
		} else if (timeDiff < (15 * DAY_MS)) {
			return new String[]{isIn ? "NDR_AssetPeerInHourly" : "NDR_AssetPeerOutHourly", "Hourly Average"};
		} else if (timeDiff < (62 * DAY_MS)) {
			return new String[]{isIn ? "NDR_AssetPeerIn6Hour" : "NDR_AssetPeerOut6Hour", "6 Hour Average"};
		} else if (timeDiff < (90 * DAY_MS)) {
			return new String[]{isIn ? "NDR_AssetPeerIn24Hour" : "NDR_AssetPeerOut24Hour", "Daily Average"};
		} else {
			return new String[]{isIn ? "NDR_AssetPeerInWeekly" : "NDR_AssetPeerOutWeekly", "Weekly Average"};
		}
	}

	/**
	 * Build combined peer query across multiple partitions with UNION ALL.
	 * LEFT JOINs NDR_Assets to get peer asset names (DISPLAY_NAME), falling back to IP if unmapped.
	 * @param partitions list of active partition table names from getActiveAssetPartitions()
	 * @param whereCrit output parameter for LinkedList where criteria values
	 * @param assetId the asset ID to filter on
	 * @param startTs event period start time
	 * @param endTs event period end time
	 * @param rows page size
	 * @param pageCount current page number
	 * @return the generated SQL query string
	 */
	public static String buildAssetPeerDataQuery(List<String> partitions,
			LinkedList<Object> whereCrit, long assetId, Timestamp startTs, Timestamp endTs,
			long rows, long pageCount) {
		long limit = rows + 1; // fetch one extra to detect hasNextPage
		// Pages are 1-based, so page 1 has offset 0.
		long offset = (pageCount - 1) * rows;

		if(partitions.size() == 1) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT P.PEER_ADDR_ID, P.PEER_ASSET_ID, SUM(P.OCTETS) AS bytes, SUM(P.PACKETS) AS packets, ");
			// Peers with an asset ID of 0 or below never join, so their name falls back to host(),
			// the text form of PEER_ADDR_ID. DISPLAY_NAME is grouped because it is selected.
			sb.append("COALESCE(A.DISPLAY_NAME, host(P.PEER_ADDR_ID)) AS peer_name ");
			sb.append("FROM ").append(partitions.get(0)).append(" P ");
			sb.append("LEFT JOIN NDR_Assets A ON P.PEER_ASSET_ID = A.ASSET_ID AND P.PEER_ASSET_ID > 0 ");
			sb.append("WHERE P.ASSET_ID = ? AND P.COLLECTION_TIME >= ? AND P.COLLECTION_TIME <= ? ");
			sb.append("GROUP BY P.PEER_ADDR_ID, P.PEER_ASSET_ID, A.DISPLAY_NAME ");
			sb.append("ORDER BY bytes DESC ");
			sb.append("LIMIT ").append(limit).append(" OFFSET ").append(offset);
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
			return sb.toString();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT combined.PEER_ADDR_ID, combined.PEER_ASSET_ID, ");
		sb.append("SUM(combined.OCTETS) AS bytes, SUM(combined.PACKETS) AS packets, ");
		sb.append("COALESCE(A.DISPLAY_NAME, host(combined.PEER_ADDR_ID)) AS peer_name ");
		sb.append("FROM (");
		for(int i = 0; i < partitions.size(); i++) {
			if(i > 0) {
				sb.append(" UNION ALL ");
			}
			sb.append("SELECT PEER_ADDR_ID, PEER_ASSET_ID, OCTETS, PACKETS FROM ").append(partitions.get(i));
			sb.append(" WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?");
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
		}
		sb.append(") combined ");
		// The join runs once after the union, so a peer's bytes from all partitions add up in one
		// row.
		sb.append("LEFT JOIN NDR_Assets A ON combined.PEER_ASSET_ID = A.ASSET_ID AND combined.PEER_ASSET_ID > 0 ");
		sb.append("GROUP BY combined.PEER_ADDR_ID, combined.PEER_ASSET_ID, A.DISPLAY_NAME ");
		sb.append("ORDER BY bytes DESC ");
		sb.append("LIMIT ").append(limit).append(" OFFSET ").append(offset);
		return sb.toString();
	}

	/**
	 * Build count query to get total distinct peers for pagination.
	 * @param partitions list of active partition table names
	 * @param whereCrit output parameter for LinkedList where criteria values
	 * @param assetId the asset ID to filter on
	 * @param startTs event period start time
	 * @param endTs event period end time
	 * @return the generated SQL query string
	 */
	public static String buildAssetPeerCountQuery(List<String> partitions,
			LinkedList<Object> whereCrit, long assetId, Timestamp startTs, Timestamp endTs) {
		if(partitions.size() == 1) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT COUNT(*) FROM (SELECT DISTINCT PEER_ADDR_ID, PEER_ASSET_ID FROM ").append(partitions.get(0));
			sb.append(" WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?) t");
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
			return sb.toString();
		}
		// DISTINCT after UNION ALL counts a peer present in several partitions once, matching the
		// rows the data query groups.
		StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM (SELECT DISTINCT PEER_ADDR_ID, PEER_ASSET_ID FROM (");
		for(int i = 0; i < partitions.size(); i++) {
			if(i > 0) {
				sb.append(" UNION ALL ");
			}
			sb.append("SELECT PEER_ADDR_ID, PEER_ASSET_ID FROM ").append(partitions.get(i));
			sb.append(" WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?");
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
		}
		sb.append(") combined) t");
		return sb.toString();
	}

	/**
	 * Get the appropriate NDR_Asset App partition table info based on time range and direction.
	 * Uses the same 5-tier time window classification as getAssetPeerTableInfo().
	 * @param startTime event period start time in milliseconds
	 * @param endTime event period end time in milliseconds
	 * @param direction "IN" or "OUT"
	 * @return array with [tableName, displayLabel]
	 */
	public static String[] getAssetAppTableInfo(long startTime, long endTime, String direction) {
		long timeDiff = System.currentTimeMillis() - startTime;
		boolean isIn = "IN".equalsIgnoreCase(direction);
		if (timeDiff < (2 * HOUR_MS)) {
			return new String[]{isIn ? "NDR_AssetAppIn5Min" : "NDR_AssetAppOut5Min", "5 Min Avg"};
		} else if (timeDiff < (15 * DAY_MS)) {
			return new String[]{isIn ? "NDR_AssetAppInHourly" : "NDR_AssetAppOutHourly", "Hourly Average"};
		} else if (timeDiff < (62 * DAY_MS)) {
			return new String[]{isIn ? "NDR_AssetAppIn6Hour" : "NDR_AssetAppOut6Hour", "6 Hour Average"};
		} else if (timeDiff < (90 * DAY_MS)) {
			return new String[]{isIn ? "NDR_AssetAppIn24Hour" : "NDR_AssetAppOut24Hour", "Daily Average"};
		} else {
			return new String[]{isIn ? "NDR_AssetAppInWeekly" : "NDR_AssetAppOutWeekly", "Weekly Average"};
		}
	}

	/**
	 * Build count query for distinct application count across partitions.
	 * @param partitions list of active partition table names
	 * @param whereCrit output parameter for LinkedList where criteria values
	 * @param assetId the asset ID to filter on
	 * @param startTs event period start time
	 * @param endTs event period end time
	 * @return the generated SQL query string
	 */
	public static String buildAssetAppCountQuery(List<String> partitions,
			LinkedList<Object> whereCrit, long assetId, Timestamp startTs, Timestamp endTs) {
		if(partitions.size() == 1) {
			String query = "SELECT COUNT(DISTINCT APP_ID) FROM " + partitions.get(0);
			query += " WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?";
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
			return query;
		}
		// An app present in several partitions is counted once.
		StringBuilder sb = new StringBuilder("SELECT COUNT(DISTINCT APP_ID) FROM (");
		for(int i = 0; i < partitions.size(); i++) {
			if(i > 0) {
				sb.append(" UNION ALL ");
			}
			sb.append("SELECT APP_ID FROM ").append(partitions.get(i));
			sb.append(" WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?");
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
		}
		sb.append(") t");
		return sb.toString();
	}

	/**
	 * Build query for apps with bytes for the graph, ordered by bytes descending.
	 * @param partitions list of active partition table names
	 * @param whereCrit output parameter for LinkedList where criteria values
	 * @param assetId the asset ID to filter on
	 * @param startTs event period start time
	 * @param endTs event period end time
	 * @return the generated SQL query string
	 */
	public static String buildAssetAppGraphQuery(List<String> partitions,
			LinkedList<Object> whereCrit, long assetId, Timestamp startTs, Timestamp endTs) {
		if(partitions.size() == 1) {
			String query = "SELECT APP_ID, SUM(OCTETS) AS bytes FROM " + partitions.get(0);
			query += " WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?";
			query += " GROUP BY APP_ID ORDER BY bytes DESC";
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
			return query;
		}
		StringBuilder sb = new StringBuilder("SELECT APP_ID, SUM(OCTETS) AS bytes FROM (");
		for(int i = 0; i < partitions.size(); i++) {
			if(i > 0) {
				sb.append(" UNION ALL ");
			}
			sb.append("SELECT APP_ID, OCTETS FROM ").append(partitions.get(i));
			sb.append(" WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?");
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
		}
		sb.append(") combined GROUP BY APP_ID ORDER BY bytes DESC");
		return sb.toString();
	}

	/**
	 * Build query to get total bytes for all apps.
	 * @param partitions list of active partition table names
	 * @param whereCrit output parameter for LinkedList where criteria values
	 * @param assetId the asset ID to filter on
	 * @param startTs event period start time
	 * @param endTs event period end time
	 * @return the generated SQL query string
	 */
	public static String buildAssetAppTotalBytesQuery(List<String> partitions,
			LinkedList<Object> whereCrit, long assetId, Timestamp startTs, Timestamp endTs) {
		if(partitions.size() == 1) {
			String query = "SELECT SUM(OCTETS) FROM " + partitions.get(0);
			query += " WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?";
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
			return query;
		}
		// SUM over no matching rows yields NULL, not 0.
		StringBuilder sb = new StringBuilder("SELECT SUM(OCTETS) FROM (");
		for(int i = 0; i < partitions.size(); i++) {
			if(i > 0) {
				sb.append(" UNION ALL ");
			}
			sb.append("SELECT OCTETS FROM ").append(partitions.get(i));
			sb.append(" WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?");
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
		}
		sb.append(") combined");
		return sb.toString();
	}

	/**
	 * Build paginated app table query for all applications by bytes.
	 * @param partitions list of active partition table names
	 * @param whereCrit output parameter for LinkedList where criteria values
	 * @param assetId the asset ID to filter on
	 * @param startTs event period start time
	 * @param endTs event period end time
	 * @param rows page size
	 * @param pageCount current page number
	 * @return the generated SQL query string
	 */
	public static String buildAssetAppTableQuery(List<String> partitions,
			LinkedList<Object> whereCrit, long assetId, Timestamp startTs, Timestamp endTs,
			long rows, long pageCount) {
		long limit = rows + 1;
		long offset = (pageCount - 1) * rows;

		if(partitions.size() == 1) {
			String query = "SELECT APP_ID, SUM(OCTETS) AS bytes FROM " + partitions.get(0);
			query += " WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?";
			query += " GROUP BY APP_ID ORDER BY bytes DESC";
			query += " LIMIT " + limit + " OFFSET " + offset;
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
			return query;
		}
		StringBuilder sb = new StringBuilder("SELECT APP_ID, SUM(OCTETS) AS bytes FROM (");
		for(int i = 0; i < partitions.size(); i++) {
			if(i > 0) {
				sb.append(" UNION ALL ");
			}
			sb.append("SELECT APP_ID, OCTETS FROM ").append(partitions.get(i));
			sb.append(" WHERE ASSET_ID = ? AND COLLECTION_TIME >= ? AND COLLECTION_TIME <= ?");
			whereCrit.add(assetId);
			whereCrit.add(startTs);
			whereCrit.add(endTs);
		}
		sb.append(") combined GROUP BY APP_ID ORDER BY bytes DESC");
		sb.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
		return sb.toString();
	}

	/**
	 * Compute dynamic Y-axis unit label based on event period max value.
	 * Picks the scale that keeps the axis number readable (non-trivial, &gt; 1).
	 * @param type "speed", "packets", or anything else for volume
	 * @param maxVal maximum data value across all partitions
	 * @return unit label string (e.g., "Mbps", "GB", "Packets")
	 */
	public static String getYAxisUnit(String type, double maxVal) {
		// Speed steps are decimal and volume steps are binary. 1,500,000 gives Mbps as a speed and
		// MB as bytes, since it is at least 1,048,576. A null type throws NullPointerException.
		switch(type) {
			case "speed":
				if(maxVal >= 1e9) return "Gbps";
				if(maxVal >= 1e6) return "Mbps";
				if(maxVal >= 1e3) return "Kbps";
				return "bps";
			case "packets":
				return "Packets";
			default:
				if(maxVal >= (1024.0 * 1024 * 1024)) return "GB";
				if(maxVal >= (1024.0 * 1024)) return "MB";
				if(maxVal >= 1024.0) return "KB";
				return "B";
		}
	}

	/**
	 * Build WHERE clause for asset dashboard filters (STATUS, ASSET_NAME, ASSET_IP).
	 * ASSET_NAME supports partial matching via ILIKE. ASSET_IP matches against
	 * AssetsDiscoveryUtil.assetIDvsIPs HashMap (in-memory). STATUS evaluates
	 * ADDED_TIME and LAST_SEEN timestamps to classify as New/Active/Stale.
	 *
	 * @param filtersParam JSON filter string
	 * @param whereCrit    output: bind parameters
	 * @return WHERE clause string, or null if no results possible (empty IP filter match),
	 *         or "" if no filters active
	 */
	public static String getWhereClauseForAssetFilters(String filtersParam, LinkedList<Object> whereCrit) {
		// Returns "" for no filters or unparseable JSON. Returns null when the IP filter matches
		// no asset. Otherwise returns a clause starting with WHERE, with values added in clause
		// order: IP, then name, then status.
		JSONObject filters = getFilterForEvents(filtersParam);
		if(filters == null || filters.isEmpty()) return "";

		StringBuilder whereClause = new StringBuilder();
		long now = System.currentTimeMillis();

		// ASSET_IP filter - resolve to asset IDs from in-memory HashMap
		Set<Long> filterAssetIds = null;
		if(filters.has("ASSET_IP") && !filters.getJSONArray("ASSET_IP").isEmpty()) {
			JSONArray ipArr = filters.getJSONArray("ASSET_IP");
			HashSet<String> targetIPs = new HashSet<>();
			for(int i = 0; i < ipArr.length(); i++) {
				targetIPs.add(ipArr.getString(i));
			}
			HashSet<Long> ipMatchIds = new HashSet<>();
			// Matching is by exact string against every IP of every asset, and an asset is added
			// once, on its first matching IP.
			for(Map.Entry<Long, java.util.LinkedHashSet<String>> entry : AssetsDiscoveryUtil.assetIDvsIPs.entrySet()) {
				for(String ip : entry.getValue()) {
					if(targetIPs.contains(ip)) {
						ipMatchIds.add(entry.getKey());
						break;
					}
				}
			}
			filterAssetIds = ipMatchIds;
		}

		if(filterAssetIds != null) {
			if(filterAssetIds.isEmpty()) return null; // no asset matches IP - return null
			whereClause.append("WHERE ASSET_ID IN (")
				.append(getQueryListForINCriteria(filterAssetIds.toArray(new Long[0]), whereCrit)).append(") ");
		}

		// ASSET_NAME filter - partial match via ILIKE
		if(filters.has("ASSET_NAME") && !filters.getJSONArray("ASSET_NAME").isEmpty()) {
			JSONArray nameArr = filters.getJSONArray("ASSET_NAME");
			StringBuilder nameCond = new StringBuilder("(");
			boolean first = true;
			for(int i = 0; i < nameArr.length(); i++) {
				String token = nameArr.getString(i);
				// Blank tokens are skipped, and if all are blank the name filter adds nothing.
				// ILIKE makes each token a case-insensitive substring match on HOST_NAME, and any
				// % or _ inside a token acts as a wildcard.
				if(token == null || token.trim().isEmpty()) continue;
				if(!first) {
					nameCond.append(" OR ");
				}
				nameCond.append("HOST_NAME ILIKE ?");
				whereCrit.add("%" + token.trim() + "%");
				first = false;
			}
			if(!first) {
				nameCond.append(")");
				whereClause.append(whereClause.length() > 0 ? "AND " : "WHERE ").append(nameCond).append(" ");
			}
		}

		// STATUS filter - evaluate ADDED_TIME / LAST_SEEN timestamps
		if(filters.has("STATUS") && !filters.getJSONArray("STATUS").isEmpty()) {
			JSONArray statusArr = filters.getJSONArray("STATUS");
			HashSet<String> statuses = new HashSet<>();
			for(int i = 0; i < statusArr.length(); i++) {
				statuses.add(statusArr.getString(i));
			}

			// Both cutoffs come from one now. New means added within the last 24 hours. Active
			// means older than that and seen within 7 days. Stale means older and not seen for 7
			// days. The three are disjoint: an asset added 3 days ago and last seen 2 hours ago is
			// Active. Status strings are matched exactly and case-sensitively.
			long newCutoff = now - NEW_ASSET_THRESHOLD_MS;
			long staleCutoff = now - STALE_THRESHOLD_MS;

			StringBuilder statusCond = new StringBuilder("(");
			boolean first = true;
			if(statuses.contains(ASSET_NEW)) {
				statusCond.append("ADDED_TIME >= ?");
				whereCrit.add(newCutoff);
				first = false;
			}
			if(statuses.contains(ASSET_ACTIVE)) {
				if(!first) statusCond.append(" OR ");
				statusCond.append("(ADDED_TIME < ? AND LAST_SEEN >= ?)");
				whereCrit.add(newCutoff);
				whereCrit.add(staleCutoff);
				first = false;
			}
			if(statuses.contains(ASSET_STALE)) {
				if(!first) statusCond.append(" OR ");
				statusCond.append("(ADDED_TIME < ? AND LAST_SEEN < ?)");
				whereCrit.add(newCutoff);
				whereCrit.add(staleCutoff);
			}
			statusCond.append(")");
			whereClause.append(whereClause.length() > 0 ? "AND " : "WHERE ").append(statusCond).append(" ");
		}

		return whereClause.toString();
	}

	/**
	 * Map risk score to severity label.
	 * Reuses existing NDRAPIUtil severity constant boundaries.
	 */
	public static String getSeverityLabel(long score) {
		// Uses the same bands as the score filters: 74 is HIGH, 75 is CRITICAL.
		if(score >= CRITICAL_SCORE_LIMIT) return SEVERITY_CRITICAL;
		if(score >= HIGH_SCORE_LIMIT) return SEVERITY_HIGH;
		if(score >= MEDIUM_SCORE_LIMIT) return SEVERITY_MEDIUM;
		return SEVERITY_LOW;
	}

	/**
	 * Get all raw partition table names from NDR_Asset_Metatable in chronological order.
	 * @return list of raw_tablename values, or null if none
	 */
	public static ArrayList<String> getAssetHistoryPartitions() {
		String query = "SELECT RAW_TABLENAME FROM NDR_Asset_Metatable ORDER BY START_INDEX ASC";
		// No criteria are bound. Partitions come oldest first, and the method returns null when
		// there are none.
		ArrayList<String> partitions = DBQueryUtil.getInstance().executeQueryForSingleColumn(query, null);
		if(partitions == null || partitions.isEmpty()){
			return null;
		}
		return partitions;
	}

	/**
	 * Build UNION ALL query for Address History across all partitions where an asset existed.
	 * Column 1 is the requested column value; results are ordered by FIRST_SEEN descending
	 * and paginated when rows is positive.
	 *
	 * @param partitions all partition table names in chronological order
	 * @param whereCrit  output parameter for query bind parameters
	 * @param assetId    the asset to query
	 * @param startTime  range start (LAST_SEEN >= startTime)
	 * @param endTime    range end (FIRST_SEEN <= endTime)
	 * @param rows       page size
	 * @param pageCount  1-based page number
	 * @param columnName the address column to select
	 * @return the generated SQL query string
	 */
	public static String buildAssetAddressHistoryQuery(List<String> partitions, LinkedList<Object> whereCrit,
			long assetId, long startTime, long endTime, long rows, long pageCount, String columnName) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(columnName).append(", FIRST_SEEN, LAST_SEEN FROM (");

		for(int i = 0; i < partitions.size(); i++) {
			if(i > 0) {
				sb.append(" UNION ALL ");
			}
			sb.append("SELECT ").append(columnName).append(", FIRST_SEEN, LAST_SEEN FROM ").append(partitions.get(i));
			// Overlap test: LAST_SEEN -1 marks an address still in use, which always meets the
			// start bound. columnName is written into the SQL text.
			sb.append(" WHERE ASSET_ID = ? AND (LAST_SEEN >= ? OR LAST_SEEN = -1) AND FIRST_SEEN <= ?");
			whereCrit.add(assetId);
			whereCrit.add(startTime);
			whereCrit.add(endTime);
		}

		sb.append(") t ORDER BY FIRST_SEEN DESC");

		// rows of 0 or below returns every row without paging.
		if(rows > 0) {
			long limit = rows + 1;
			long offset = (pageCount - 1) * rows;
			sb.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
		}

		return sb.toString();
	}

	/**
	 * Populate lastSeen and lastSeenMillis keys on a result map.
	 * When lastSeen is unavailable (-1 or 0), sets lastSeen="-" for frontend display.
	 */
	public static void putLastSeenFields(HashMap<String, Object> map, long lastSeen, String tZone, String timeFormat) {
		// Zero and negative values both display as "-" and are stored as -1.
		if(lastSeen > 0){
			map.put("lastSeen", getDateStringWithoutTZ(new Timestamp(lastSeen), tZone, timeFormat));
			map.put("lastSeenMillis", lastSeen);
		}
		else{
			map.put("lastSeen", "-");
			map.put("lastSeenMillis", -1L);
		}
	}
}
