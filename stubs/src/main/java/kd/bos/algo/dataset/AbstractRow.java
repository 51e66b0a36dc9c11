// Stand-in for the platform's AbstractRow: a Row over an Object[] with lenient value conversions.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {
    protected final RowMeta meta;

    protected AbstractRow(RowMeta meta) {
        this.meta = meta;
    }

    // The row's values in field order (the live array).
    public abstract Object[] values();

    @Override
    public int size() {
        return meta.getFieldCount();
    }

    @Override
    public Object get(int index) {
        return values()[index];
    }

    @Override
    public Object get(String field) {
        return values()[meta.getFieldIndex(field)];
    }

    @Override
    public Long getLong(int index) {
        return toLong(get(index));
    }

    @Override
    public Long getLong(String field) {
        return toLong(get(field));
    }

    @Override
    public Integer getInteger(int index) {
        return toInteger(get(index));
    }

    @Override
    public Integer getInteger(String field) {
        return toInteger(get(field));
    }

    @Override
    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    @Override
    public Boolean getBoolean(int index) {
        return toBoolean(get(index));
    }

    @Override
    public Boolean getBoolean(String field) {
        return toBoolean(get(field));
    }

    @Override
    public Date getDate(String field) {
        return (Date) get(field);
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) return (Long) v;
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    // null reads as false.
    public static Boolean toBoolean(Object v) {
        if (v == null) return Boolean.FALSE;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        return Arrays.toString(values());
    }
}
