package com.adventnet.ndr.dedup.util;

/**
 * Converts MAC address text to its 48-bit value and back. -1 stands for an unset MAC.
 */
public final class MacAddrUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private MacAddrUtil() {
    }

    /**
     * Parses "aa:bb:cc:dd:ee:ff" or "aa-bb-cc-dd-ee-ff" (either case). Null, blank or
     * unparseable text gives -1.
     */
    public static long parseMac(String mac) {
        if (mac == null) {
            return -1L;
        }
        String text = mac.trim();
        if (text.length() != 17) {
            return -1L;
        }
        long value = 0L;
        for (int i = 0; i < 17; i++) {
            char c = text.charAt(i);
            if (i % 3 == 2) {
                if (c != ':' && c != '-') {
                    return -1L;
                }
                continue;
            }
            int digit = Character.digit(c, 16);
            if (digit < 0) {
                return -1L;
            }
            value = (value << 4) | digit;
        }
        return value;
    }

    /**
     * Gives the lower-case, colon-separated text of a value from parseMac; the caller leaves -1 out.
     */
    public static String toMacString(long mac) {
        char[] text = new char[17];
        for (int i = 0; i < 6; i++) {
            int octet = (int) (mac >>> (40 - 8 * i)) & 0xFF;
            text[i * 3] = HEX[octet >>> 4];
            text[i * 3 + 1] = HEX[octet & 0xF];
            if (i < 5) {
                text[i * 3 + 2] = ':';
            }
        }
        return new String(text);
    }
}
