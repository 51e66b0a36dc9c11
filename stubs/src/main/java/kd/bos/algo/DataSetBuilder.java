// Stand-in for the platform's DataSetBuilder: collects rows of a RowMeta and builds an in-memory DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    // Values are taken by position; a shorter or longer row is padded or cut to the meta.
    public DataSetBuilder append(Row row) {
        Object[] values = new Object[meta.getFieldCount()];
        for (int i = 0; i < values.length && i < row.size(); i++) {
            values[i] = row.get(i);
        }
        rows.add(values);
        return this;
    }

    public DataSetBuilder append(Object[] values) {
        Object[] copy = new Object[meta.getFieldCount()];
        System.arraycopy(values, 0, copy, 0, Math.min(values.length, copy.length));
        rows.add(copy);
        return this;
    }

    public DataSet build() {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }
}
