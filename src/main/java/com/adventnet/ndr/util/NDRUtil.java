package com.adventnet.ndr.util;

/**
 * IPv4 address helpers. Addresses are unsigned 32-bit values held in a long; masks are prefix
 * lengths.
 */
public final class NDRUtil {

    /** 255.255.255.255 */
    public static final Long MAX = 0xFFFFFFFFL;

    /** 0.0.0.0 */
    public static final Long MIN = 0L;

    private NDRUtil() {
    }

    /**
     * True when the host bits of the address under the prefix length are all ones.
     */
    public static boolean isBroadcast(long ip, int mask) {
        long hostBits = hostBits(mask);
        return (ip & hostBits) == hostBits;
    }

    /**
     * True when the host bits of the address under the prefix length are all zero.
     */
    public static boolean isNet(long ip, int mask) {
        return (ip & hostBits(mask)) == 0;
    }

    private static long hostBits(int mask) {
        return MAX >>> mask;
    }
}
