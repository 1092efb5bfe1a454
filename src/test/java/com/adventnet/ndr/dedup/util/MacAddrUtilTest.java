/*
 * Checks that parseMac turns colon- or dash-separated MAC text, in any case and with surrounding
 * spaces, into a 48-bit value. toMacString must print lowercase colon form with leading zeros, and
 * null or malformed text must give -1.
 */
package com.adventnet.ndr.dedup.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MacAddrUtilTest {

    @Test
    void macTextIsParsedAndWrittenBack() {
        assertEquals(0xAABBCCDDEE0FL, MacAddrUtil.parseMac("AA-bb-CC-dd-EE-0f"));
        assertEquals(0xFFFFFFFFFFFFL, MacAddrUtil.parseMac(" ff:ff:ff:ff:ff:ff "));
        assertEquals("0a:0b:0c:0d:0e:0f", MacAddrUtil.toMacString(MacAddrUtil.parseMac("0A:0B:0C:0D:0E:0F")));
        assertEquals("ff:ff:ff:ff:ff:ff", MacAddrUtil.toMacString(0xFFFFFFFFFFFFL));
        for (String bad : new String[]{null, "aa:bb:cc:dd:ee", "aa.bb.cc.dd.ee.ff", "aa:bb:cc:dd:ee:gg"}) {
            assertEquals(-1L, MacAddrUtil.parseMac(bad), String.valueOf(bad));
        }
    }
}
