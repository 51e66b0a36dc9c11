/*
 * DataSet helpers for checks and logs. compare, logDataSet and printDataSet's callers keep their
 * DataSets readable: compare and logDataSet read copies, printDataSet reads the DataSet it is
 * given. compare treats two DataSets as equal when they have the same fields (by name, in any
 * order and case) and the same rows in any order. partitionBuild runs a query per slice of one
 * field's values and unions the results.
 */
package kd.fi.bd.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataSetHelper {

    private static final Log LOG = LogFactory.getLog(DataSetHelper.class);

    /**
     * At most this many rows are written by printDataSet.
     */
    private static final int MAX_PRINT_ROWS = 1000;

    private DataSetHelper() {
    }

    /**
     * An empty DataSet without fields.
     */
    public static DataSet createEmptyDataSet() {
        return getEmptyDS(DataSetHelper.class);
    }

    /**
     * An empty DataSet without fields, made under the caller's algo key.
     */
    public static DataSet getEmptyDS(Class<?> owner) {
        return Algo.create(owner.getName() + ".emptyDS").createDataSetBuilder(new RowMeta()).build();
    }

    /**
     * Each field name, and its lower-case form, mapped to the field's position.
     */
    public static Map<String, Integer> getFieldNameIndexMap(RowMeta rowMeta) {
        Map<String, Integer> map = new HashMap<>(rowMeta.getFieldCount() * 4);
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            String name = rowMeta.getField(i).getName();
            map.putIfAbsent(name, i);
            map.putIfAbsent(name.toLowerCase(Locale.ROOT), i);
        }
        return map;
    }

    /**
     * Same fields (by name, any case and order) and the same rows in any order; both DataSets are
     * read through copies, so they stay readable.
     */
    public static boolean compare(DataSet ds1, DataSet ds2) {
        if (ds1 == null || ds2 == null) {
            return ds1 == ds2;
        }
        RowMeta meta1 = ds1.getRowMeta();
        RowMeta meta2 = ds2.getRowMeta();
        if (meta1.getFieldCount() != meta2.getFieldCount()) {
            return false;
        }
        int[] order2 = new int[meta1.getFieldCount()];
        for (int i = 0; i < order2.length; i++) {
            order2[i] = meta2.getFieldIndex(meta1.getField(i).getName(), false);
            if (order2[i] < 0) {
                return false;
            }
        }
        Map<List<Object>, Integer> counts = new HashMap<>(64);
        int[] order1 = new int[order2.length];
        for (int i = 0; i < order1.length; i++) {
            order1[i] = i;
        }
        for (Row row : readRowsOfCopy(ds1)) {
            counts.merge(rowKey(row, order1), 1, Integer::sum);
        }
        for (Row row : readRowsOfCopy(ds2)) {
            List<Object> key = rowKey(row, order2);
            Integer count = counts.get(key);
            if (count == null) {
                return false;
            }
            if (count == 1) {
                counts.remove(key);
            } else {
                counts.put(key, count - 1);
            }
        }
        return counts.isEmpty();
    }

    /**
     * Logs the DataSet's fields and rows under the name; the DataSet is read through a copy.
     */
    public static void logDataSet(String name, DataSet ds) {
        if (ds == null) {
            LOG.info("{}: null", name);
            return;
        }
        try (DataSet copy = ds.copy()) {
            LOG.info("{}: {}", name, printDataSet(copy));
        }
    }

    /**
     * The fields and rows of the DataSet as text, one row a line; reads the DataSet it is given.
     */
    public static String printDataSet(DataSet ds) {
        if (ds == null) {
            return "null";
        }
        RowMeta meta = ds.getRowMeta();
        StringBuilder sb = new StringBuilder();
        sb.append(String.join(",", meta.getFieldNames()));
        int count = 0;
        while (ds.hasNext()) {
            Row row = ds.next();
            if (count < MAX_PRINT_ROWS) {
                sb.append('\n');
                for (int i = 0; i < meta.getFieldCount(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(row.get(i));
                }
            }
            count++;
        }
        if (count > MAX_PRINT_ROWS) {
            sb.append("\n... ").append(count - MAX_PRINT_ROWS).append(" more rows");
        }
        sb.append("\n(").append(count).append(" rows)");
        return sb.toString();
    }

    /**
     * Reads the field's values from the DataSet (which is used up), runs the query on each slice of
     * at most size values, and unions what the slices give; results without fields are left out
     * when others have fields. With no values the query runs once on an empty list.
     */
    public static DataSet partitionBuild(DataSet ds, String field, int size, Function<List<Object>, DataSet> query) {
        List<Object> values = new ArrayList<>(64);
        while (ds.hasNext()) {
            values.add(ds.next().get(field));
        }
        List<List<Object>> slices = BatchProcessUtil.partition(size, values);
        if (slices.isEmpty()) {
            return query.apply(Collections.emptyList());
        }
        DataSet result = null;
        DataSet empty = null;
        for (List<Object> slice : slices) {
            DataSet part = query.apply(slice);
            if (part.getRowMeta().getFieldCount() == 0) {
                empty = part;
            } else {
                result = result == null ? part : result.union(part);
            }
        }
        return result != null ? result : empty;
    }

    private static List<Row> readRowsOfCopy(DataSet ds) {
        List<Row> rows = new ArrayList<>(64);
        try (DataSet copy = ds.copy()) {
            while (copy.hasNext()) {
                rows.add(copy.next());
            }
        }
        return rows;
    }

    /**
     * The row's values in the given field order, numbers and dates made comparable across types.
     */
    private static List<Object> rowKey(Row row, int[] order) {
        List<Object> key = new ArrayList<>(order.length);
        for (int index : order) {
            key.add(normalize(row.get(index)));
        }
        return key;
    }

    private static Object normalize(Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
            return d.signum() == 0 ? BigDecimal.ZERO : d;
        }
        if (value instanceof Number) {
            return normalize(new BigDecimal(value.toString()));
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }
}
