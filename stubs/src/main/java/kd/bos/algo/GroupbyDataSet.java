// Stand-in for the platform's group-by builder: ds.groupBy(keys).sum(f).count()...finish() gives one row per key.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.impl.Expr;
import kd.bos.algo.impl.MemDataSet;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    // {kind, field (null for count), alias}
    private final List<String[]> aggs = new ArrayList<>();

    public GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys == null ? new String[0] : keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggs.add(new String[] {"sum", field, alias});
        return this;
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        aggs.add(new String[] {"max", field, alias});
        return this;
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        aggs.add(new String[] {"min", field, alias});
        return this;
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        aggs.add(new String[] {"count", null, alias});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] ki = new int[keys.length];
        for (int k = 0; k < keys.length; k++) {
            ki[k] = meta.getFieldIndex(keys[k]);
        }
        int[] ai = new int[aggs.size()];
        for (int a = 0; a < ai.length; a++) {
            ai[a] = aggs.get(a)[1] == null ? -1 : meta.getFieldIndex(aggs.get(a)[1]);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : MemDataSet.rowsOf(source)) {
            Object[] keyValues = new Object[ki.length];
            for (int k = 0; k < ki.length; k++) {
                keyValues[k] = r[ki[k]];
            }
            Object[] acc = groups.get(MemDataSet.key(keyValues));
            if (acc == null) {
                acc = new Object[ki.length + ai.length];
                System.arraycopy(keyValues, 0, acc, 0, ki.length);
                for (int a = 0; a < ai.length; a++) {
                    acc[ki.length + a] = "count".equals(aggs.get(a)[0]) ? (Object) 0L : null;
                }
                groups.put(MemDataSet.key(keyValues), acc);
            }
            for (int a = 0; a < ai.length; a++) {
                int slot = ki.length + a;
                String kind = aggs.get(a)[0];
                if (kind.equals("count")) {
                    acc[slot] = (Long) acc[slot] + 1;
                    continue;
                }
                Object v = r[ai[a]];
                if (v == null) {
                    continue;
                }
                if (acc[slot] == null) {
                    acc[slot] = kind.equals("sum") ? sumStart(v) : v;
                } else if (kind.equals("sum")) {
                    acc[slot] = add(acc[slot], v);
                } else if (kind.equals("max") ? Expr.compare(v, acc[slot]) > 0 : Expr.compare(v, acc[slot]) < 0) {
                    acc[slot] = v;
                }
            }
        }
        Field[] fields = new Field[ki.length + ai.length];
        for (int k = 0; k < ki.length; k++) {
            fields[k] = meta.getField(ki[k]);
        }
        for (int a = 0; a < ai.length; a++) {
            String kind = aggs.get(a)[0];
            DataType type = kind.equals("count") ? DataType.LongType : meta.getField(ai[a]).getDataType();
            if (kind.equals("sum") && type == DataType.IntegerType) {
                type = DataType.LongType;
            }
            fields[ki.length + a] = new Field(aggs.get(a)[2], type);
        }
        return new MemDataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
    }

    private static Object sumStart(Object v) {
        return v instanceof Integer || v instanceof Short ? (Object) ((Number) v).longValue() : v;
    }

    private static Object add(Object a, Object b) {
        if (a instanceof Long && (b instanceof Long || b instanceof Integer || b instanceof Short)) {
            return (Long) a + ((Number) b).longValue();
        }
        BigDecimal sum = AbstractRow.toBigDecimal(a).add(AbstractRow.toBigDecimal(b));
        return a instanceof Double ? (Object) sum.doubleValue() : sum;
    }
}
