/*
 * Loads 3000 generated rows into a scratch table through PostgresCopyIngestor and reads three
 * back. It checks the returned row count and that the configured delimiter and null text are
 * honoured.
 */
package com.adventnet.ndr.streamtodb.pgsql;

import com.adventnet.ndr.streamtodb.pgsql.config.CopyIngestionConfig;
import com.adventnet.netflow.utils.CustomStrBuilder;
import com.adventnet.netflow.utils.DBQueryUtil;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * COPY bulk load with the SQL built from a CopyIngestionConfig.
 */
class PostgresCopyIngestorTest {

    @Test
    void ingestLoadsRowsWithTheConfiguredDelimiterAndNull() throws Exception {
        DBQueryUtil db = DBQueryUtil.getInstance();
        assertTrue(db.executeUpdate("drop table if exists flow_copy_test", null));
        assertTrue(db.executeUpdate("create table flow_copy_test (ID bigint, NAME varchar(20), NOTE varchar(20))", null));
        // The null text N'A contains a single quote; row 2 checks that it is still recognized as
        // null.
        PostgresCopyIngestor ingestor = new PostgresCopyIngestor(CopyIngestionConfig.builder()
                .delimiter('|').nullRepresentation("N'A").copyBufferSize(4096).build());
        CustomStrBuilder data = new CustomStrBuilder(16);
        // Commas in NAME are plain data, since '|' is the delimiter; only row 2's NOTE is the null
        // text and must load as SQL NULL. The data runs to tens of thousands of characters, far
        // beyond the 4096 copy buffer.
        for (int i = 1; i <= 3000; i++) {
            data.append(i).append("|name,").append(i).append('|').append(i == 2 ? "N'A" : "x").append('\n');
        }
        assertEquals(3000L, ingestor.ingest("flow_copy_test", data, null));
        // An empty builder loads nothing and returns 0.
        assertEquals(0L, ingestor.ingest("flow_copy_test", new CustomStrBuilder(16), null));
        assertEquals(List.of("1|name,1|x", "2|name,2|null", "3000|name,3000|x"), db.executeQueryForSingleColumn(
                "select ID || '|' || NAME || '|' || coalesce(NOTE, 'null') from flow_copy_test where ID in (1, 2, 3000) order by ID", null));
    }
}
