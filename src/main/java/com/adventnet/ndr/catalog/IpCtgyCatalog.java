package com.adventnet.ndr.catalog;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IPv4 address categories. RESERVED holds the reserved ranges of NDR_Reserved_IpRanges, read once
 * from the database: -2 loopback, -1 link-local, 5 multicast, any other value a zone.
 */
public final class IpCtgyCatalog {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.catalog");

    public static final int RESERVED = 0;

    private static final String RESERVED_QUERY =
            "select CATEGORY_ID, START_IP, END_IP from NDR_Reserved_IpRanges order by START_IP";

    private static volatile IpCtgyCatalog instance = null;

    private Long[] categories = new Long[0];
    private long[] startIps = new long[0];
    private long[] endIps = new long[0];

    private IpCtgyCatalog() {
        loadReservedRanges();
    }

    public static IpCtgyCatalog getInstance() {
        if (instance == null) {
            synchronized (IpCtgyCatalog.class) {
                if (instance == null) {
                    instance = new IpCtgyCatalog();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the categories of the given kind whose ranges hold the address, or null when none do.
     */
    public Long[] lookup(int type, long ip) {
        if (type != RESERVED) {
            return null;
        }
        ArrayList<Long> found = null;
        // Ranges are sorted by start, so the scan stops at the first one starting above the address.
        for (int i = 0; i < startIps.length && startIps[i] <= ip; i++) {
            if (ip <= endIps[i]) {
                if (found == null) {
                    found = new ArrayList<>(2);
                }
                found.add(categories[i]);
            }
        }
        return found == null ? null : found.toArray(new Long[0]);
    }

    private void loadReservedRanges() {
        ArrayList<Long> ctgys = new ArrayList<>();
        ArrayList<Long> starts = new ArrayList<>();
        ArrayList<Long> ends = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement stmt = conn.prepareStatement(RESERVED_QUERY);
                ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                ctgys.add(rs.getLong(1));
                starts.add(rs.getLong(2));
                ends.add(rs.getLong(3));
            }
        } catch (Exception e) {
            // Without its ranges no address has a reserved category.
            LOGGER.log(Level.SEVERE, "Could not load the reserved IP ranges", e);
            return;
        }
        categories = ctgys.toArray(new Long[0]);
        startIps = starts.stream().mapToLong(Long::longValue).toArray();
        endIps = ends.stream().mapToLong(Long::longValue).toArray();
        LOGGER.log(Level.INFO, "Loaded {0} reserved IP ranges", categories.length);
    }
}
