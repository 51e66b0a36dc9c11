/*
 * Date comparisons that treat two nulls as equal and one null as different. With compareTime
 * false only the calendar day counts, so 2024-01-01 00:00 and 2024-01-01 23:59:59 are equal.
 */
package kd.fi.bd.util;

import java.util.Calendar;
import java.util.Date;

public class Dates {

    private Dates() {
    }

    public static boolean equals(Date a, Date b, boolean compareTime) {
        if (a == null || b == null) {
            return a == b;
        }
        if (compareTime) {
            return a.getTime() == b.getTime();
        }
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean notEquals(Date a, Date b, boolean compareTime) {
        return !equals(a, b, compareTime);
    }
}
