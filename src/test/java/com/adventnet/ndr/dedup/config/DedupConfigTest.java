/*
 * Checks DedupConfig against a properties file written under a temporary server.home. Set values
 * are read and a padded number is trimmed, while unset, non-numeric or too large values give the
 * defaults.
 */
package com.adventnet.ndr.dedup.config;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Settings from $server.home/conf/ndr/DedupConfig.properties, read once per JVM.
 */
class DedupConfigTest {

    @BeforeAll
    static void setUp() throws Exception {
        Path home = Files.createTempDirectory("ndr-home");
        Files.createDirectories(home.resolve("conf/ndr"));
        // maxFlushRetries has spaces around 3, cacheMaxLimit is not a number and bufferRows 400001
        // is too large. poolMaxSize and maxBufferRows are not set.
        Files.writeString(home.resolve("conf/ndr/DedupConfig.properties"), "netflow.dedup.ttlWindowMillis=5000\n"
                + "netflow.dedup.evictSchedulerMillis=30000\nnetflow.dedup.maxFlushRetries= 3 \n"
                + "netflow.dedup.cacheMaxLimit=lots\nnetflow.dedup.bufferRows=400001\n");
        System.setProperty("server.home", home.toString());
    }

    @Test
    void valuesComeFromTheFileAndUnsetOnesFromDefaults() {
        DedupConfig config = DedupConfig.getInstance();
        assertEquals(5000L, config.getTTLWindowMillis());
        assertEquals(30000L, config.getEvictSchedulerMillis());
        assertEquals(3, config.getMaxFlushRetries());
        assertEquals(100000L, config.getPoolMaxSize());
    }

    @Test
    void badAndOverLimitValuesFallBackToDefaults() {
        DedupConfig config = DedupConfig.getInstance();
        assertEquals(9000000L, config.getCacheMaxLimit());
        // bufferRows 400001 is rejected and the default 60000 used.
        assertEquals(60000, config.getBufferRows());
        assertEquals(1800000, config.getMaxBufferRows());
    }
}
