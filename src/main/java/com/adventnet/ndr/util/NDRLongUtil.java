package com.adventnet.ndr.util;

/**
 * Shared Long instances for the common values of ports, application and router ids.
 */
public final class NDRLongUtil {

    private static final NDRLongUtil INSTANCE = new NDRLongUtil();

    private static final int LOW = -128;
    private static final int HIGH = 65535;

    // Filled on first use. Two threads racing on one slot may each make an instance; either is kept.
    private final Long[] cache = new Long[HIGH - LOW + 1];

    private NDRLongUtil() {
    }

    public static NDRLongUtil getInstance() {
        return INSTANCE;
    }

    public Long getCachedLong(long value) {
        if (value < LOW || value > HIGH) {
            return Long.valueOf(value);
        }
        int index = (int) value - LOW;
        Long cached = cache[index];
        if (cached == null) {
            cached = Long.valueOf(value);
            cache[index] = cached;
        }
        return cached;
    }
}
