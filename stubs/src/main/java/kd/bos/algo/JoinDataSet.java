// Stand-in for the platform's join builder: ds.join(other, type).on(l, r)...select(...).finish() gives the joined DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.impl.Expr;
import kd.bos.algo.impl.MemDataSet;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;
    private String[] anyFields;

    public JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    // Each name (or "name as alias") is taken from the left side, else from the right.
    public JoinDataSet select(String[] fields) {
        this.anyFields = fields;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        // Output columns: {side (0 left, 1 right), index, name}
        List<Object[]> cols = new ArrayList<>();
        if (anyFields != null) {
            for (String f : anyFields) {
                String[] ea = Expr.splitAlias(f);
                int i = lm.getFieldIndex(ea[0], false);
                if (i >= 0) {
                    cols.add(new Object[] {0, i, ea[1] != null ? ea[1] : lm.getField(i).getName()});
                } else {
                    int j = rm.getFieldIndex(ea[0]);
                    cols.add(new Object[] {1, j, ea[1] != null ? ea[1] : rm.getField(j).getName()});
                }
            }
        } else {
            String[] lf = leftFields != null ? leftFields : lm.getFieldNames();
            String[] rf = rightFields != null ? rightFields : rm.getFieldNames();
            addCols(cols, 0, lm, lf);
            addCols(cols, 1, rm, rf);
        }
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int k = 0; k < on.size(); k++) {
            lk[k] = lm.getFieldIndex(on.get(k)[0]);
            rk[k] = rm.getFieldIndex(on.get(k)[1]);
        }
        List<Object[]> lrows = MemDataSet.rowsOf(left);
        List<Object[]> rrows = MemDataSet.rowsOf(right);
        Map<List<Object>, List<Integer>> index = new HashMap<>();
        for (int r = 0; r < rrows.size(); r++) {
            List<Object> key = key(rrows.get(r), rk);
            if (key != null) {
                index.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        Set<Integer> matchedRight = new HashSet<>();
        for (Object[] l : lrows) {
            List<Object> key = key(l, lk);
            List<Integer> matches = key == null ? null : index.get(key);
            if (matches != null) {
                for (int r : matches) {
                    matchedRight.add(r);
                    out.add(combine(cols, l, rrows.get(r)));
                }
            } else if (type == JoinType.LEFT || type == JoinType.FULL) {
                out.add(combine(cols, l, null));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int r = 0; r < rrows.size(); r++) {
                if (!matchedRight.contains(r)) {
                    out.add(combine(cols, null, rrows.get(r)));
                }
            }
        }
        Field[] fields = new Field[cols.size()];
        for (int c = 0; c < fields.length; c++) {
            Object[] col = cols.get(c);
            RowMeta m = (Integer) col[0] == 0 ? lm : rm;
            fields[c] = new Field((String) col[2], m.getField((Integer) col[1]).getDataType());
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    private static void addCols(List<Object[]> cols, int side, RowMeta meta, String[] names) {
        for (String f : names) {
            String[] ea = Expr.splitAlias(f);
            int i = meta.getFieldIndex(ea[0]);
            cols.add(new Object[] {side, i, ea[1] != null ? ea[1] : meta.getField(i).getName()});
        }
    }

    private static Object[] combine(List<Object[]> cols, Object[] l, Object[] r) {
        Object[] values = new Object[cols.size()];
        for (int c = 0; c < values.length; c++) {
            Object[] src = (Integer) cols.get(c)[0] == 0 ? l : r;
            values[c] = src == null ? null : src[(Integer) cols.get(c)[1]];
        }
        return values;
    }

    // Null when a key value is null (nulls never match).
    private static List<Object> key(Object[] row, int[] idx) {
        Object[] values = new Object[idx.length];
        for (int k = 0; k < idx.length; k++) {
            if (row[idx[k]] == null) {
                return null;
            }
            values[k] = row[idx[k]];
        }
        return MemDataSet.key(values);
    }
}
