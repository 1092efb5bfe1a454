package com.adventnet.ndr.dedup.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Shares one String instance per distinct value, so cached flows do not each hold their own copy
 * of the same cloud names.
 */
public final class StringPoolUtil {

    private static final StringPoolUtil INSTANCE = new StringPoolUtil();

    private final ConcurrentHashMap<String, String> pool = new ConcurrentHashMap<>();

    private StringPoolUtil() {
    }

    public static StringPoolUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the pooled instance equal to value, adding value when it is the first. Null stays
     * null.
     */
    public String intern(String value) {
        if (value == null) {
            return null;
        }
        String pooled = pool.putIfAbsent(value, value);
        return pooled != null ? pooled : value;
    }
}
