/*
 * Provides null-tolerant string helpers for header and body parsing, a stream-to-string reader,
 * and little-endian byte readers. Most string helpers return their input, EMPTY or null instead of
 * throwing on null or empty arguments, so callers in this package chain them without their own
 * checks. The byte helpers are instance methods, while the string helpers are static.
 */
package com.landara.sdk;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class StringUtils {
    /**
     * Public, volatile and not final, so reassigning it changes what substringBefore,
     * substringAfter and left return.
     */
    public static volatile String EMPTY = "";

    StringUtils() {
    }

    /**
     * Null, empty and whitespace-only strings, as judged by Character.isWhitespace, are blank; " a
     * " is not.
     */
    public static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0)
            return true;
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i)))
                return false;
        }
        return true;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Tries every start offset from 0 to str.length() - searchStr.length(). An empty searchStr
     * matches at offset 0. A searchStr longer than str makes max negative, so the loop never runs
     * and false is returned.
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        if (str == null || searchStr == null)
            return false;
        int len = searchStr.length();
        int max = str.length() - len;
        for (int i = 0; i <= max; i++) {
            if (str.regionMatches(true, i, searchStr, 0, len))
                return true;
        }
        return false;
    }

    /**
     * Cuts at the first occurrence: ("a;b;c", ";") gives "a". A missing separator returns str
     * whole, and an empty separator returns EMPTY.
     */
    public static String substringBefore(String str, String separator) {
        if (isEmpty(str) || separator == null)
            return str;
        if (separator.length() == 0)
            return EMPTY;
        int pos = str.indexOf(separator);
        if (pos == -1)
            return str;
        else
            return str.substring(0, pos);
    }

    /**
     * Unlike substringBefore, a null or missing separator yields EMPTY rather than str: ("abc",
     * ";") gives EMPTY, and ("x; y", "; ") gives "y".
     */
    public static String substringAfter(String str, String separator) {
        if (isEmpty(str))
            return str;
        if (separator == null)
            return EMPTY;
        int pos = str.indexOf(separator);
        if (pos == -1)
            return EMPTY;
        else
            return str.substring(pos + separator.length());
    }

    /**
     * Two nulls count as a match and one null does not. A prefix longer than str gives false
     * without comparing.
     */
    public static boolean startsWith(String str, String prefix, boolean ignoreCase) {
        boolean isEquals = false;
        if (str == null || prefix == null) {
            if (str == null && prefix == null)
                isEquals = true;
        } else if (prefix.length() <= str.length())
            isEquals = str.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
        return isEquals;
    }

    /**
     * A negative endIndex counts back from the end, so ("hello", 0, -2) gives "hel". An endIndex
     * past the end is clamped to the length.
     */
    public static String left(String str, int start, int endIndex) {
        if (str == null)
            return null;
        if (endIndex < 0)
            endIndex = str.length() + endIndex;
        if (endIndex > str.length())
            endIndex = str.length();
        if (endIndex < 0)
            return EMPTY;
        if (endIndex < 0)
            endIndex = 0;
        return str.substring(0, endIndex);
    }

    /**
     * Returns null, not an empty array, when nothing is found or when open or close is null or
     * empty, but returns an empty array for an empty str. Tracing ("<a><b>", "<", ">"): the first
     * match spans 1 to 2, pos moves to 3, the second spans 4 to 5, and the result is ["a", "b"].
     */
    public static String[] substringsBetween(String str, String open, String close) {
        if (str != null && !isEmpty(open) && !isEmpty(close)) {
            int strLen = str.length();
            if (strLen == 0)
                return new String[0];
            int closeLen = close.length();
            int openLen = open.length();
            List list = new ArrayList();
            int pos;
            for (pos = 0; pos < strLen - closeLen;) {
                int start = str.indexOf(open, pos);
                if (start < 0)
                    break;
                start += openLen;
                int end = str.indexOf(close, start);
                if (end < 0)
                    break;
                list.add(str.substring(start, end));
                pos = end + closeLen;
            }

            if (list.isEmpty())
                return null;
            else
                return (String[]) list.toArray(new String[list.size()]);
        } else {
            return null;
        }
    }

    /**
     * Replaces every occurrence left to right without overlap: ("aaa", "aa", "b") appends "b",
     * moves start to 2, finds no further match and gives "ba". The buffer is presized to the text
     * length plus sixteen times any growth per match.
     */
    public static String replace(String text, String searchString, String replacement) {
        if (isEmpty(text) || isEmpty(searchString) || replacement == null)
            return text;
        int start = 0;
        int end;
        if ((end = text.indexOf(searchString, start)) == -1)
            return text;
        int replLength = searchString.length();
        int increase = replacement.length() - replLength;
        increase = increase >= 0 ? increase : 0;
        increase = (increase << 4) + text.length();
        StringBuffer buf = new StringBuffer(increase);
        int max = -1;
        for (; end != -1; end = text.indexOf(searchString, start)) {
            buf.append(text.substring(start, end)).append(replacement);
            start = end + replLength;
            if (--max == 0)
                break;
        }

        buf.append(text.substring(start));
        return buf.toString();
    }

    /**
     * Joins lines, without their terminators, using the given encoding. Any failure, including an
     * unknown encoding, returns null. The reader is not closed, so the caller still owns fis.
     */
    public static String readStream(FileInputStream fis, String encoding) {
        String result = null;
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    fis, encoding));
            String line;
            while ((line = br.readLine()) != null)
                sb.append(line);
            result = sb.toString();
        } catch (Exception e) {
        }
        return result;
    }

    private static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Copies exactly 8 bytes. Both arrays need 8 bytes from their offsets, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void copyBytes(byte in[], int iOff, byte tgt[], int tOff) {
        for (int i = 0; i < 8; i++)
            tgt[tOff + i] = in[iOff + i];
    }

    /**
     * Little-endian: data[p] is the lowest byte. Masking with 255 stops negative bytes from
     * sign-extending, so bytes 01 00 00 00 00 00 00 80 give Long.MIN_VALUE + 1.
     */
    public long readLong(byte data[], int p) {
        return (long) data[p] & 255L | ((long) data[p + 1] & 255L) << 8 | ((long) data[p + 2] & 255L) << 16 | ((long) data[p + 3] & 255L) << 24 | ((long) data[p + 4] & 255L) << 32 | ((long) data[p + 5] & 255L) << 40 | ((long) data[p + 6] & 255L) << 48 | ((long) data[p + 7] & 255L) << 56;
    }

    /**
     * Same little-endian order over 4 bytes. FF FF FF FF gives -1, since the top byte lands in the
     * sign bit.
     */
    public int readInt(byte data[], int p) {
        return data[p] & 255 | (data[p + 1] & 255) << 8 | (data[p + 2] & 255) << 16 | (data[p + 3] & 255) << 24;
    }
}
