/*
 * Plain JUnit checks of StringUtils. They cover blank tests and case-blind contains with null
 * input, and the substring helpers, including what those give when the separator is missing. They
 * also cover little-endian reads made through an instance.
 */
package com.landara.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void blankAndContains() {
        assertTrue(StringUtils.isBlank(" \t"));
        assertTrue(StringUtils.isBlank(null));
        assertTrue(StringUtils.isNotBlank(" a "));
        assertTrue(StringUtils.containsIgnoreCase("text/html; CHARSET=gbk", "charset="));
        assertFalse(StringUtils.containsIgnoreCase("ab", "abc"));
        assertFalse(StringUtils.containsIgnoreCase(null, "a"));
    }

    @Test
    public void substrings() {
        assertEquals("a", StringUtils.substringBefore("a;b;c", ";"));
        assertEquals("abc", StringUtils.substringBefore("abc", ";"));
        assertEquals("b;c", StringUtils.substringAfter("a;b;c", ";"));
        // With the separator missing, substringBefore gives the whole string and substringAfter
        // gives an empty one.
        assertEquals("", StringUtils.substringAfter("abc", ";"));
        // The trailing "<" has no closing ">", so it is dropped. With no pair at all the result is
        // null, not an empty array.
        assertArrayEquals(new String[] { "x", "y" }, StringUtils.substringsBetween("<x> <y> <", "<", ">"));
        assertNull(StringUtils.substringsBetween("none", "<", ">"));
        assertEquals("hel", StringUtils.left("hello", 3, -2));
        assertEquals("hello", StringUtils.left("hello", 0, 66));
        assertEquals("xbcxbc", StringUtils.replace("abcabc", "a", "x"));
        // An empty search string leaves the input unchanged.
        assertEquals("aaa", StringUtils.replace("aaa", "", "x"));
        assertTrue(StringUtils.startsWith("Content-Type", "content-", true));
        assertFalse(StringUtils.startsWith("Content-Type", "content-", false));
    }

    @Test
    public void littleEndianReads() {
        // The bytes FF 00 00 00 read little-endian give 255, so the -1 byte is taken as unsigned
        // 0xFF. The long adds the next four bytes, holding 1, as its high half, giving 255 | 1L <<
        // 32.
        byte[] data = { -1, 0, 0, 0, 1, 0, 0, 0 };
        StringUtils utils = new StringUtils();
        assertEquals(255, utils.readInt(data, 0));
        assertEquals(255L | 1L << 32, utils.readLong(data, 0));
        byte[] copy = new byte[9];
        utils.copyBytes(data, 0, copy, 1);
        // data[4], the 1, lands at index 5, shifted by the destination offset of 1.
        assertEquals(1, copy[5]);
    }
}
