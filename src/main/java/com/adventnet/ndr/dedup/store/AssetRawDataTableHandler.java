/*
 * Manages a chain of columnar foreign tables on CSTORE_SERVER that receive raw asset flow rows,
 * along with the UID counter for those rows. A metatable stores each table's name with START_INDEX
 * and END_INDEX millisecond timestamps, and an END_INDEX of -1 marks the table currently being
 * filled. The singleton's constructor makes sure the metatable exists, finds or creates the active
 * table, and seeds the UID counter. Writers then take UIDs from nextUID and add to the in-memory
 * row count. Once the split limit is reached they call rotateAssetRawTable, which replaces the
 * current name, count and COPY SQL. The UID is saved to and restored from NDR_SYSTEM_PROPERTIES so
 * it carries across restarts.
 */
package com.adventnet.ndr.dedup.store;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ndr.streamtodb.pgsql.PostgresCopyIngestor;
import com.adventnet.netflow.cstore.CstoreUtil;
import com.adventnet.netflow.flow.util.NFAProperties;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controls access to ASSET_Raw_Table.
 */
public final class AssetRawDataTableHandler {
    
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.dedup");
    
    public static final String ASSET_RAW_METATABLE = "NDR_Asset_RawMetatable";
    public static final String ASSET_RAW_TABLEPREFIX = "NDR_Asset_Raw_";
    /**
     * Zero means not yet loaded; getNDRAssetMaxRowsCount fills it on the first call and keeps it
     * from then on.
     */
    private volatile long ndrAssetRawMaxRowCount = 0L;
    
    /**
     * Stays null if no active table could be found or created at start-up; rotateAssetRawTable
     * replaces it together with the row count and COPY SQL.
     */
    private String current_ASSET_Raw_Table = null;
    /**
     * In-memory count, seeded from count(*) at start-up and afterwards only advanced by callers,
     * never re-read from the table.
     */
    private final AtomicLong current_ASSET_Raw_Table_RowCount = new AtomicLong(0L);
    private String current_ASSET_Raw_TABLE_CopySQL = null;
    /**
     * Holds the last UID handed out; nextUID increments first, so a counter at 520 issues 521.
     */
    private final AtomicLong uidCounter = new AtomicLong(0L);

    private static final String NDR_SYSTEM_PROPERTIES = "NDR_SYSTEM_PROPERTIES";
    private static final String ASSET_RAW_UID_PROP = "ASSET_RAW_UID";

    /**
     * Volatile so the unlocked first check in getInstance sees a fully constructed instance.
     */
    private static volatile AssetRawDataTableHandler instance;
    
    private AssetRawDataTableHandler() {
        initialize();
    }

    /**
     * Returns the singleton instance of {@link AssetRawDataTableHandler}.
     *
     * @return the singleton instance
     */
    public static AssetRawDataTableHandler getInstance() {
        if (instance != null) {
            return instance;
        }
        // Double-checked locking: the lock is taken only while no instance exists yet, and the
        // second null check keeps two threads that both saw null from building two instances.
        synchronized (AssetRawDataTableHandler.class) {
            if (instance == null) {
                instance = new AssetRawDataTableHandler();
            }
        }
        return instance;
    }
    
    private void initialize() {
        // The order matters: the metatable must exist before it is queried for the active table,
        // and the active table must be known before its max UID is read.
        initAssetRawMetaTable();
        initCurrentTableName();
        initUidCounter();
    }

    private void initUidCounter() {
        long maxUid = getAssetRawUIDFromNDRSystemProperties();
        long tableMaxUid = 0L;
        if (current_ASSET_Raw_Table != null) {
            // The seed is the larger of the saved property and the table's own max UID, because
            // the property is rewritten only periodically and can lag behind rows already stored.
            // For example, a property of 500 and a table max of 520 give 520, so the next UID is
            // 521. coalesce turns an empty table's null max into 0.
            ArrayList result = DBQueryUtil.getInstance().executeQueryForSingleColumn("select coalesce(max(UID), 0) from " + current_ASSET_Raw_Table, null);
            if (result != null && !result.isEmpty()) {
                tableMaxUid = Long.parseLong(result.get(0).toString());
            }
        }
        uidCounter.set(Math.max(maxUid, tableMaxUid));
        LOGGER.log(Level.INFO, "UID counter initialized to {0} from values {1} {2} or {3} {4}", new Object[]{uidCounter.get(), maxUid, NDR_SYSTEM_PROPERTIES, tableMaxUid, current_ASSET_Raw_Table});
    }

    /**
     * Returns the next unique UID by incrementing the internal counter.
     *
     * @return the next unique UID
     */
    public long nextUID() {
        return uidCounter.incrementAndGet();
    }

    /**
     * Returns the current UID value.
     *
     * @return the current UID
     */
    public long getCurrentUID() {
        return uidCounter.get();
    }

    private void initAssetRawMetaTable() {
        // Returns early when the metatable exists, so creation is attempted only when it is
        // missing.
        if (CstoreUtil.getInstance().isCStoreTableExists(ASSET_RAW_METATABLE)) {
            LOGGER.log(Level.INFO, "{0} already exists", ASSET_RAW_METATABLE);
            return;
        }

        boolean result = DBQueryUtil.getInstance().executeUpdate(getCreateQueryForAssetRawMetaTable(), null);
        LOGGER.log(Level.INFO, "is {0} created successfully : {1}", new Object[]{ASSET_RAW_METATABLE, result});
    }

    private String getCreateQueryForAssetRawMetaTable() {
         // START_INDEX and END_INDEX hold millisecond timestamps set when a table is opened and
         // closed; LOOKUP_TABLENAME names the data table.
         return "CREATE FOREIGN TABLE IF NOT EXISTS " + ASSET_RAW_METATABLE + " ( START_INDEX bigint NOT NULL, END_INDEX bigint NOT NULL, LOOKUP_TABLENAME varchar(100) NOT NULL ) " + " SERVER CSTORE_SERVER";
    }

    private void initCurrentTableName() {
        if (current_ASSET_Raw_Table != null) {
            return;
        }
        // Use NDR_Asset_RawMetatable to find the first active ASSET_Raw_Table (where END_INDEX=-1)
        ArrayList tableList = DBQueryUtil.getInstance().executeQueryForSingleColumn("select LOOKUP_TABLENAME from " + ASSET_RAW_METATABLE + " where END_INDEX=-1", null);
        if (tableList != null && !tableList.isEmpty()) {
            // If several rows carry END_INDEX=-1, the first one returned becomes current.
            current_ASSET_Raw_Table = (String) tableList.get(0);
            // Counting the existing rows lets the split limit include rows written before a
            // restart.
            current_ASSET_Raw_Table_RowCount.set(getTableRowCount(current_ASSET_Raw_Table));
            current_ASSET_Raw_TABLE_CopySQL = PostgresCopyIngestor.getInstance().buildCopySql(current_ASSET_Raw_Table);
            LOGGER.log(Level.INFO, "{0} is initialized from {1} with row count {2}", new Object[]{current_ASSET_Raw_Table, ASSET_RAW_METATABLE, current_ASSET_Raw_Table_RowCount.get()});
        } else {
            // No active table in metatable, create a new table and insert a row
            String tableName = ASSET_RAW_TABLEPREFIX + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // The name suffix is the local creation time formatted as yyyyMMddHHmmss, down to the
            // second.
            if (createNewAssetRawTable(ASSET_RAW_METATABLE, tableName)) {
                current_ASSET_Raw_Table = tableName;
                current_ASSET_Raw_Table_RowCount.set(0L);
                current_ASSET_Raw_TABLE_CopySQL = PostgresCopyIngestor.getInstance().buildCopySql(current_ASSET_Raw_Table);
                LOGGER.log(Level.INFO, "{0} created successfully and initialized with rowcount 0", new Object[]{tableName});
            } else {
                // When creation fails, the current table and COPY SQL stay null and the UID seed
                // comes from the property alone.
                LOGGER.log(Level.INFO, "{0} creation failed", new Object[]{tableName});
            }
        }
    }

    private long getTableRowCount(String tableName) {
        // Yields 0 when the query returns no result.
        ArrayList countResult = DBQueryUtil.getInstance().executeQueryForSingleColumn("select count(*) from " + tableName, null);
        if (countResult != null && !countResult.isEmpty()) {
            return Long.parseLong(countResult.get(0).toString());
        }
        return 0L;
    }

    /**
     * Returns the name of the current ASSET_Raw_Table.
     *
     * @return current table name
     */
    public String getCurrent_ASSET_Raw_Table() {
        return current_ASSET_Raw_Table;
    }

    /**
     * Returns the current row count of ASSET_Raw_Table.
     *
     * @return current row count
     */
    public long getCurrent_ASSET_Raw_Table_RowCount() {
        return current_ASSET_Raw_Table_RowCount.get();
    }

    /**
     * Updates (in-memory) ASSET_Raw_Table(tableName) row count.
     *
     * @param value value to be added
     *
     * @return updated row count
     */
    public long incrementCurrent_ASSET_Raw_Table_RowCount(long value) {
        // Callers add the number of rows they wrote; the table itself is not recounted.
        return current_ASSET_Raw_Table_RowCount.addAndGet(value);
    }

    /**
     * Checks whether the current ASSET_Raw_Table has reached its maximum row count.
     *
     * @return true if row count exceeded, false otherwise
     */
    public boolean isRowCountExceededForCurrent_ASSET_Raw_Table() {
        // Uses >=, so with the default limit of 100,000,000 the table counts as full at exactly
        // 100,000,000 rows.
        return current_ASSET_Raw_Table_RowCount.get() >= getNDRAssetMaxRowsCount(); //CstoreNDRAssetRawSplit
    }

    /**
     * Returns the COPY SQL for the current ASSET_Raw_Table.
     *
     * @return COPY SQL string
     */
    public String getCurrent_ASSET_Raw_Table_CopySQL() {
        return current_ASSET_Raw_TABLE_CopySQL;
    }

    /**
     * Create next ASSET_Raw_Table.
     */
    public synchronized void rotateAssetRawTable() {
        // Update NDR_Asset_RawMetatable to close the previous table
        if (!updateEndIndexForAssetRawTable(ASSET_RAW_METATABLE, current_ASSET_Raw_Table)) {
            // If closing the current table's metatable row fails, the same table stays current and
            // nothing else changes.
            return;
        }

        String tableName = ASSET_RAW_TABLEPREFIX + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        if (createNewAssetRawTable(ASSET_RAW_METATABLE, tableName)) {
        current_ASSET_Raw_Table = tableName;
        current_ASSET_Raw_Table_RowCount.set(0L);
        // The COPY SQL is rebuilt for the new name so that bulk loads go to the new table.
        current_ASSET_Raw_TABLE_CopySQL = PostgresCopyIngestor.getInstance().buildCopySql(current_ASSET_Raw_Table);
        } else {
            // Rows keep going to the current table, so its metatable row is opened again.
            LinkedList criteria = new LinkedList();
            criteria.add(current_ASSET_Raw_Table);
            // Setting END_INDEX back to -1 means the start-up query will again find this table as
            // the active one.
            DBQueryUtil.getInstance().executeUpdate("update " + ASSET_RAW_METATABLE + " set END_INDEX=-1 where LOOKUP_TABLENAME=?", criteria);
            return;
        }
        LOGGER.log(Level.INFO, "New NDR_Asset_Raw_Table {0} created and set as current", current_ASSET_Raw_Table);
    }

    private boolean createNewAssetRawTable(String metaTableName, String tableName) {
        // Create the new ASSET_Raw_Table
        if (!DBQueryUtil.getInstance().executeUpdate(getCreateQueryForAssetRawTable(tableName), null)) {
            LOGGER.log(Level.INFO, "New NDR_Asset_Raw_Table {0} creation failed", new Object[]{tableName});
            return false;
        }
        // Insert metadata into metatable
        LinkedList criteria = new LinkedList();
        // START_INDEX gets the current time in milliseconds and END_INDEX gets -1, marking the new
        // table as active; the table is created first, so a failed creation never leaves a
        // metatable row behind.
        criteria.add(System.currentTimeMillis());
        criteria.add(tableName);
        if (!DBQueryUtil.getInstance().executeUpdate("insert into " + metaTableName + " values (?,-1,?)", criteria)) {
            LOGGER.log(Level.INFO, "Insert into {0} failed for {1}", new Object[]{metaTableName, tableName});
            return false;
        }
        return true;
    }

    private boolean updateEndIndexForAssetRawTable(String metaTableName, String tableName) {
        LinkedList criteria = new LinkedList();
        criteria.add(System.currentTimeMillis());
        criteria.add(tableName);
        // Matches on table name, so every metatable row with that name gets the same END_INDEX.
        boolean isUpdated = DBQueryUtil.getInstance().executeUpdate("update " + metaTableName + " set END_INDEX=? where LOOKUP_TABLENAME=?", criteria);
        if (!isUpdated) {
            LOGGER.log(Level.INFO, "END_INDEX update failed for NDR_Asset_Raw_Table {0}", new Object[]{tableName});
            return false;
        }
        LOGGER.log(Level.INFO, "END_INDEX updated for NDR_Asset_Raw_Table {0}", new Object[]{tableName});
        return isUpdated;
    }

    private String getCreateQueryForAssetRawTable(String tableName) {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + tableName + " ( "
                + "UID bigint NOT NULL DEFAULT '0', "
                + "SRC_ADDR_ID inet NOT NULL DEFAULT '0.0.0.0'::inet, "
                + "DST_ADDR_ID inet NOT NULL DEFAULT '0.0.0.0'::inet, "
                + "SRC_ASSET_ID bigint NOT NULL DEFAULT '-1', "
                + "DST_ASSET_ID bigint NOT NULL DEFAULT '-1', "
                + "APP_ID int NOT NULL DEFAULT '0', "
                + "PROT_ID int NOT NULL DEFAULT '0', "
                + "PORT int NOT NULL DEFAULT '0', "
                + "DST_PORT int NOT NULL DEFAULT '0', "
                + "OCTETS bigint NOT NULL DEFAULT '0', "
                + "PACKETS bigint NOT NULL DEFAULT '0', "
                + "FLOW_START_TIME timestamp NOT NULL, "
                + "FLOW_END_TIME timestamp NOT NULL, "
                + "COLLECTION_TIME timestamp NOT NULL, "
                + "SRC_AS int NOT NULL default '-1', "
                + "DST_AS int NOT NULL default '-1', "
                + "TOS int NOT NULL default '-1', "
                + "TCP_FLAGS int NOT NULL default '-1', "
                + "NBAR_APP_ID bigint NOT NULL default '0', "
                + "SRC_MAC_ADDR VARCHAR(45) default 'NA--', "
                + "DST_MAC_ADDR VARCHAR(45) default 'NA--' "
                + ") " + " SERVER CSTORE_SERVER";
    } 
    
    /**
     * Returns the maximum row count for NDR_Asset_Raw_Table from properties.
     *
     * @return maximum row count
     */
    public long getNDRAssetMaxRowsCount() {
        // Cached once positive, so later changes to the property are not seen by this instance.
        if (ndrAssetRawMaxRowCount > 0) {
            return ndrAssetRawMaxRowCount;
        }
        long maxRowCount = 100_000_000L; // default value
        try {
            String propValue = NFAProperties.getInstance().getProperty("CstoreNDRAssetRawSplit");
            if (propValue != null) {
                long parsed = Long.parseLong(propValue);
                // A zero or negative value keeps the default; for example "5000000" sets the limit
                // to 5,000,000 rows, while "0" leaves it at 100,000,000.
                if (parsed > 0) {
                    maxRowCount = parsed;
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric value also falls back to the default, which is then cached like any
            // other value.
            LOGGER.log(Level.WARNING, "Invalid value for property CstoreNDRAssetRawSplit, using default {0}", maxRowCount);
        }
        ndrAssetRawMaxRowCount = maxRowCount;
        return ndrAssetRawMaxRowCount;
    }

    // =======================================================================================================
    //  NDR_SYSTEM_PROPERTIES APIs
    // =======================================================================================================
    public String getFromNDRSystemProperties(String parameter, String defaultValue) throws DataAccessException {
        String paramValue = defaultValue;
        SelectQueryImpl sq = new SelectQueryImpl(new Table(NDR_SYSTEM_PROPERTIES));
        sq.addSelectColumn(new Column(NDR_SYSTEM_PROPERTIES, "*"));
        // Filters on the PARAMETER column; only the first matching row's PARAMVALUE is used, and
        // the default is returned when no row matches.
        Criteria crit = new Criteria(new Column(NDR_SYSTEM_PROPERTIES, "PARAMETER"), parameter, 0);
        sq.setCriteria(crit);
        DataObject dObject = DataAccess.get(sq);
        Iterator<Row> itr = dObject.getRows(NDR_SYSTEM_PROPERTIES);
        if (itr.hasNext()) {
            paramValue = (String) itr.next().get("PARAMVALUE");
        }
        return paramValue;
    }

    public void addOrUpdateInNDRSystemProperties(String parameter, String paramValue) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table(NDR_SYSTEM_PROPERTIES));
        sq.addSelectColumn(new Column(NDR_SYSTEM_PROPERTIES, "*"));
        Criteria crit = new Criteria(new Column(NDR_SYSTEM_PROPERTIES, "PARAMETER"), parameter, 0);
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        // With no row for the parameter a new row is added; otherwise the first matching row is
        // updated.
        if (dObj.size(NDR_SYSTEM_PROPERTIES) < 1) {
            LOGGER.log(Level.INFO, "Adding the param {0} with value {1} to table {2}", new Object[]{parameter, paramValue, NDR_SYSTEM_PROPERTIES});
            Row row = new Row(NDR_SYSTEM_PROPERTIES);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", paramValue);
            dObj.addRow(row);
        } else {
            LOGGER.log(Level.INFO, "Updating the param {0} with value {1} to table {2}", new Object[]{parameter, paramValue, NDR_SYSTEM_PROPERTIES});
            Row row = dObj.getFirstRow(NDR_SYSTEM_PROPERTIES);
            // Skips the write when the stored value already equals the new one, as happens when no
            // UIDs were issued since the last save.
            if (row.getString("PARAMVALUE").equals(paramValue)) {
                return;
            }
            row.set("PARAMVALUE", paramValue);
            dObj.updateRow(row);
        }
        // Writes the row added to or changed in the DataObject back to the database.
        DataAccess.update(dObj);
    }

    public long getAssetRawUIDFromNDRSystemProperties() {
        try {
            // The "0" default makes a missing property read as UID 0.
            return Long.parseLong(getFromNDRSystemProperties(ASSET_RAW_UID_PROP, "0"));
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "Invalid value for {0} in {1}", new Object[]{ASSET_RAW_UID_PROP, NDR_SYSTEM_PROPERTIES});
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Exception while getting vaule from NDR_SYSTEM_PROPERTIES table", e);
        }
        // Unparseable values and data-access failures also yield 0, which leaves initUidCounter
        // relying on the table's max UID.
        return 0L;
    }

    public void updateAssetRawUIDInNDRSystemProperties() {
        try {
            // Called by the eviction scheduler on each run, so the stored UID can trail the live
            // counter by the UIDs issued since the last run.
            addOrUpdateInNDRSystemProperties(ASSET_RAW_UID_PROP, String.valueOf(getCurrentUID()));
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "DataAccessException in updateAssetRawUIDInNDRSystemProperties: ", e);
        }
    }
}
