// Stand-in for the platform's ORM (internal part): value conversions and comparisons shared by DynamicObject, QFilter and the entity store.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
    private Values() {
    }

    // A reference's id: the pk of a nested object, else the value itself.
    public static Object idOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    public static long toLong(Object v) {
        v = idOf(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        if (s.indexOf('.') >= 0 || s.indexOf('E') >= 0) {
            return new BigDecimal(s).longValue();
        }
        return Long.parseLong(s);
    }

    public static int toInt(Object v) {
        return (int) toLong(v);
    }

    public static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toDecimal(Object v) {
        v = idOf(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            if (s.length() != p.replace("'", "").length()) {
                continue;
            }
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object id = ((DynamicObject) v).getPkValue();
            return id == null ? null : id.toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    private static boolean isNumeric(String s) {
        if (s.isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static Object plain(Object v) {
        v = idOf(v);
        if (v instanceof Character || v instanceof LocaleString || v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof java.sql.Timestamp) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    // Null-safe comparison across the kinds of value the store holds (numbers, strings, dates, booleans, references).
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return toDate(a).compareTo(toDate(b));
            } catch (IllegalArgumentException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Number || b instanceof Number) {
            String sa = a.toString();
            String sb = b.toString();
            if ((a instanceof Number || isNumeric(sa)) && (b instanceof Number || isNumeric(sb))) {
                return new BigDecimal(sa.trim()).compareTo(new BigDecimal(sb.trim()));
            }
            return sa.compareTo(sb);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            Comparable<Object> ca = (Comparable<Object>) a;
            return ca.compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean eq(Object a, Object b) {
        Object pa = plain(a);
        Object pb = plain(b);
        if (pa == null || pb == null) {
            return pa == null && pb == null;
        }
        return compare(pa, pb) == 0;
    }
}
