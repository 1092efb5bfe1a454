package com.adventnet.ndr.dedup.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Centralised configuration for the NDR flow deduplication subsystem.
 *
 * <p>Values are resolved in the following priority order (first match wins):
 * <ol>
 *   <li>Properties file at {@code $server.home/conf/ndr/DedupConfig.properties}</li>
 *   <li>Hard-coded defaults in this class</li>
 * </ol>
 *
 * <p>Properties file format (all keys use the {@code netflow.dedup.} prefix):
 * <pre>{@code
 * netflow.dedup.ttlWindowMillis=60000
 * netflow.dedup.cacheMaxLimit=9000000
 * netflow.dedup.poolMaxSize=100000
 * netflow.dedup.evictSchedulerMillis=60000
 * netflow.dedup.bufferRows=60000
 * netflow.dedup.maxBufferRows=60000
 * netflow.dedup.maxFlushRetries=2
 * }</pre>
 *
 * <p>If the properties file is absent, contains invalid values, or
 * {@code server.home} is not set the defaults are used transparently.
 */
public final class DedupConfig {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.dedup");

  private static volatile DedupConfig instance = null;

    private final long ttlWindowMillis;
    private final long cacheMaxLimit;
    private final long poolMaxSize;
    private final long evictSchedulerMillis;
    private final int bufferRows;
    /**
     * Fixed upper bound for bufferRows. It is not read from the properties file.
     */
    private final int throttleLimitForBufferRows = 400000;
    private final int maxBufferRows;
    private final int maxFlushRetries;

    /**
     * The file is read once, on the first call, and later edits are not picked up by this
     * instance. The volatile field lets threads that skip the lock see the fully built instance.
     */
    public static DedupConfig getInstance() {
        if (instance == null) {
            synchronized (DedupConfig.class) {
                if (instance == null) {
                    instance = new DedupConfig();
                }
            }
        }
        return instance;
    }
    
    // -----------------------------------------------------------------------
    // Main loader
    // -----------------------------------------------------------------------

    private DedupConfig() {
		LOGGER.log(Level.INFO, "*************************************************");

        // All fields are parsed from this one snapshot. An empty Properties makes every field take
        // its default.
        Properties fileProperties = loadPropertiesFile();
        ttlWindowMillis = parseLong("netflow.dedup.ttlWindowMillis", TimeUnit.MINUTES.toMillis(1),fileProperties);
        cacheMaxLimit = parseLong("netflow.dedup.cacheMaxLimit", 9_000_000L, fileProperties);
        poolMaxSize = parseLong("netflow.dedup.poolMaxSize", 100_000L, fileProperties);
        evictSchedulerMillis = parseLong("netflow.dedup.evictSchedulerMillis", 60_000L, fileProperties);
        int parsedBufferRows = parseInt("netflow.dedup.bufferRows", 60_000, fileProperties);
        // Only the upper bound is checked. An over-limit value falls back to 60000, not to the
        // limit itself.
        if (parsedBufferRows > throttleLimitForBufferRows) {
            LOGGER.log(Level.WARNING, "DedupConfig: bufferRows value {0} exceeds throttle limit of 400000, resetting to default 60000", parsedBufferRows);
            parsedBufferRows = 60_000;
        }
        // bufferRows must be assigned before maxBufferRows, because the maxBufferRows default is
        // computed from it.
        bufferRows = parsedBufferRows;
        // maxBufferRows defaults to 30x bufferRows unless explicitly overridden in the properties file
        maxBufferRows = parseInt("netflow.dedup.maxBufferRows", bufferRows * 30, fileProperties);
        maxFlushRetries = parseInt("netflow.dedup.maxFlushRetries", 2, fileProperties);

        LOGGER.log(Level.INFO,
                "DedupConfig initialised: ttlWindowMillis={0}, cacheMaxLimit={1}, poolMaxSize={2}, "
                        + "evictSchedulerMillis={3}, bufferRows={4}, maxBufferRows={5}, maxFlushRetries={6}",
                new Object[]{ttlWindowMillis, cacheMaxLimit, poolMaxSize, evictSchedulerMillis, bufferRows, maxBufferRows, maxFlushRetries});
    }

    // -----------------------------------------------------------------------
    // Getters
    // -----------------------------------------------------------------------

    public long getTTLWindowMillis() {
        return ttlWindowMillis;
    }

    public long getCacheMaxLimit() {
        return cacheMaxLimit;
    }

    public long getPoolMaxSize() {
        return poolMaxSize;
    }

    public long getEvictSchedulerMillis() {
        return evictSchedulerMillis;
    }

    public int getBufferRows() {
        return bufferRows;
    }

    public int getMaxBufferRows() {
        return maxBufferRows;
    }

    public int getMaxFlushRetries() {
        return maxFlushRetries;
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    /**
     * Loads the DedupConfig.properties file from
     * {@code $server.home/conf/ndr/DedupConfig.properties} and returns a
     * {@link Properties} instance. If the file is absent or cannot be read
     * an empty Properties is returned so that all callers fall back to defaults.
     */
    private static Properties loadPropertiesFile() {
        Properties props = new Properties();
        String serverHome = System.getProperty("server.home");
        if (serverHome == null) {
            LOGGER.log(Level.WARNING,
                    "DedupConfig: 'server.home' system property not set, skipping properties file load");
            return props;
        }

        // The path is resolved under server.home, so a relative server.home depends on the working
        // directory.
        String configFilePath = "conf" + File.separator + "ndr" + File.separator + "DedupConfig.properties";
        File configFile = new File(serverHome + File.separator + configFilePath);
        if (!configFile.exists()) {
            LOGGER.log(Level.WARNING,
                    "DedupConfig: properties file not found at {0}, using hardcoded defaults",
                    configFile.getAbsolutePath());
            return props;
        }

        // Try-with-resources closes the stream even when load fails. Keys read before an
        // IOException stay in props and are still used.
        try (InputStream is = new FileInputStream(configFile)) {
            props.load(is);
            LOGGER.log(Level.INFO, "DedupConfig: loaded properties from {0}", configFile.getAbsolutePath());
        } catch (IOException e) {
            LOGGER.log(Level.WARNING,
                    "DedupConfig: failed to read properties file " + configFile.getAbsolutePath() + ", using hardcoded defaults", e);
        }
        return props;
    }

    /**
     * Parses a long property value from the properties file.
     * Falls back to {@code defaultValue} when the key is absent, blank or non-numeric.
     */
    private long parseLong(String property, long defaultValue,Properties fileProperties) {
        String value = fileProperties.getProperty(property);
        if (value != null) {
            try {
                // Trimming lets values with stray spaces parse. A blank value becomes an empty
                // string, throws, and falls back to the default with a warning.
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                LOGGER.log(Level.WARNING,
                        "DedupConfig: invalid value for property {0}=''{1}'', using default {2}",
                        new Object[]{property, value, defaultValue});
            }
        }
        return defaultValue;
    }

    /**
     * Parses an int property value from the properties file.
     * Falls back to {@code defaultValue} when the key is absent, blank or non-numeric.
     */
    private int parseInt(String property, int defaultValue,Properties fileProperties) {
        String value = fileProperties.getProperty(property);
        if (value != null) {
            try {
                // Values beyond int range also throw NumberFormatException and fall back to the
                // default.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                LOGGER.log(Level.WARNING,
                        "DedupConfig: invalid value for property {0}=''{1}'', using default {2}",
                        new Object[]{property, value, defaultValue});
            }
        }
        return defaultValue;
    }
}
