// Stand-in for the platform's DataSet implementation: an in-memory DataSet (a list of Object[] rows and a RowMeta, read once through its cursor).
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.orm.impl.Values;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    // A DataSet whose field types are inferred from the first non-null value of each column.
    public static DataSet of(String[] fieldNames, List<Object[]> rows) {
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            DataType type = DataType.AnyType;
            for (Object[] r : rows) {
                if (i < r.length && r[i] != null) {
                    type = DataType.of(r[i]);
                    break;
                }
            }
            fields[i] = new Field(fieldNames[i], type);
        }
        return new MemDataSet(new RowMeta(fields), new ArrayList<>(rows));
    }

    // The rows not yet read (the operations work on these and leave the cursor where it is).
    public List<Object[]> rows() {
        return rows.subList(Math.min(pos, rows.size()), rows.size());
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        // Past the last row the platform's DataSet answers null (callers use that to see an empty set).
        if (!hasNext()) {
            return null;
        }
        return RowFactory.createRow(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rows()));
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    // Appends the others' rows by position; their field counts must match.
    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> all = new ArrayList<>(rows());
        for (DataSet o : others) {
            if (o.getRowMeta().getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union: field counts differ: " + meta + " / " + o.getRowMeta());
            }
            all.addAll(rowsOf(o));
        }
        return new MemDataSet(meta, all);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            if (seen.add(key(r))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            if (function.test(RowFactory.createRow(meta, r))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet map(MapFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            out.add(function.map(RowFactory.createRow(meta, r.clone())));
        }
        return new MemDataSet(function.getResultRowMeta(), out);
    }

    @Override
    public DataSet select(String... fields) {
        return select(false, fields);
    }

    @Override
    public DataSet select(boolean distinct, String... fields) {
        List<String> items = new ArrayList<>();
        for (String f : fields) {
            items.addAll(Expr.splitTopLevel(f));
        }
        Expr[] exprs = new Expr[items.size()];
        String[] names = new String[items.size()];
        for (int i = 0; i < exprs.length; i++) {
            String[] ea = Expr.splitAlias(items.get(i));
            exprs[i] = Expr.parse(ea[0], meta);
            names[i] = ea[1] != null ? ea[1] : ea[0];
        }
        DataSet ds = project(exprs, names);
        return distinct ? ds.distinct() : ds;
    }

    @Override
    public DataSet addField(String expression, String alias) {
        Expr[] exprs = new Expr[meta.getFieldCount() + 1];
        String[] names = new String[exprs.length];
        for (int i = 0; i < meta.getFieldCount(); i++) {
            exprs[i] = new Expr.FieldRef(i, meta.getField(i).getDataType());
            names[i] = meta.getField(i).getName();
        }
        exprs[exprs.length - 1] = Expr.parse(expression, meta);
        names[names.length - 1] = alias;
        return project(exprs, names);
    }

    private DataSet project(Expr[] exprs, String[] names) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            Object[] values = new Object[exprs.length];
            for (int i = 0; i < exprs.length; i++) {
                values[i] = exprs[i].eval(r);
            }
            out.add(values);
        }
        Field[] fields = new Field[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            DataType type = exprs[i].type();
            for (int k = 0; type == null && k < out.size(); k++) {
                if (out.get(k)[i] != null) {
                    type = DataType.of(out.get(k)[i]);
                }
            }
            fields[i] = new Field(names[i], type);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<String> drop = new java.util.HashSet<>();
        for (String f : fields) {
            drop.add(f.trim().toLowerCase(Locale.ROOT));
        }
        List<String> keep = new ArrayList<>();
        for (Field f : meta.getFields()) {
            if (!drop.contains(f.getName().toLowerCase(Locale.ROOT))) {
                keep.add(f.getName());
            }
        }
        return select(keep.toArray(new String[0]));
    }

    // Each item is "expr [asc|desc]"; nulls sort first (last for desc).
    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String item : fields) {
            String s = item.trim();
            boolean desc = false;
            String lower = s.toLowerCase(Locale.ROOT);
            if (lower.endsWith(" desc")) {
                desc = true;
                s = s.substring(0, s.length() - 5).trim();
            } else if (lower.endsWith(" asc")) {
                s = s.substring(0, s.length() - 4).trim();
            }
            final Expr e = Expr.parse(s, meta);
            Comparator<Object[]> c = (a, b) -> Values.compare(e.eval(a), e.eval(b));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rows());
        if (cmp != null) {
            out.sort(cmp);
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> r = rows();
        return new MemDataSet(meta, new ArrayList<>(r.subList(0, Math.min(n, r.size()))));
    }

    // Rows counted on the rest of the cursor: non-null values of the field, distinct ones when asked.
    @Override
    public int count(String field, boolean distinct) {
        int i = meta.getFieldIndex(field);
        Set<Object> seen = new java.util.HashSet<>();
        int n = 0;
        for (Object[] r : rows()) {
            if (r[i] != null && (!distinct || seen.add(r[i]))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    // The unread rows of any DataSet, as arrays in its field order.
    public static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof MemDataSet) {
            return ((MemDataSet) ds).rows();
        }
        List<Object[]> out = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        while (ds.hasNext()) {
            Row row = ds.next();
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = row.get(i);
            }
            out.add(values);
        }
        return out;
    }

    // A hashable key of the values (numbers compared by value, so 1 and 1L match).
    public static List<Object> key(Object[] values) {
        List<Object> key = new ArrayList<>(values.length);
        for (Object v : values) {
            key.add(norm(v));
        }
        return key;
    }

    static Object norm(Object v) {
        if (v instanceof Number && !(v instanceof java.math.BigDecimal)) {
            if (v instanceof Double || v instanceof Float) {
                return java.math.BigDecimal.valueOf(((Number) v).doubleValue()).stripTrailingZeros();
            }
            return java.math.BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof java.math.BigDecimal) {
            java.math.BigDecimal d = ((java.math.BigDecimal) v).stripTrailingZeros();
            return d.signum() == 0 ? java.math.BigDecimal.ZERO : d;
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        return v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(meta.toString());
        for (Object[] r : rows()) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }
}
