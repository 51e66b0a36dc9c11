/*
 * Reads the parts of a long number, the numbers of a base-data node and its ancestors joined by a
 * separator from the top level down, for example "1001_01_02".
 */
package kd.fi.bd.util;

public class LongNumUtil {

    private LongNumUtil() {
    }

    /**
     * The node's own number, the last segment: "02" for "1001_01_02"; null for null.
     */
    public static String getNumByLongNum(String longNumber, char separator) {
        if (longNumber == null) {
            return null;
        }
        int idx = longNumber.lastIndexOf(separator);
        return idx < 0 ? longNumber : longNumber.substring(idx + 1);
    }

    /**
     * The parent's number, the second-to-last segment: "01" for "1001_01_02"; null for a top-level
     * long number or null.
     */
    public static String getParentNum(String longNumber, char separator) {
        if (longNumber == null) {
            return null;
        }
        int idx = longNumber.lastIndexOf(separator);
        if (idx < 0) {
            return null;
        }
        String parentLongNumber = longNumber.substring(0, idx);
        return getNumByLongNum(parentLongNumber, separator);
    }

    /**
     * The parent's long number: "1001_01" for "1001_01_02"; null for a top-level long number.
     */
    public static String getParentLongNum(String longNumber, char separator) {
        if (longNumber == null) {
            return null;
        }
        int idx = longNumber.lastIndexOf(separator);
        return idx < 0 ? null : longNumber.substring(0, idx);
    }
}
