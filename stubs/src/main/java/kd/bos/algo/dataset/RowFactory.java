// Stand-in for the platform's RowFactory: wraps an Object[] as a Row of the given RowMeta.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowFactory {
    public static Row createRow(RowMeta meta, Object[] values) {
        return new ArrayRow(meta, values);
    }

    // copy: take a copy of the array instead of keeping the caller's.
    public static Row createRow(RowMeta meta, Object[] values, boolean copy) {
        return new ArrayRow(meta, copy ? values.clone() : values);
    }

    public static class ArrayRow extends AbstractRow {
        private final Object[] values;

        public ArrayRow(RowMeta meta, Object[] values) {
            super(meta);
            this.values = values;
        }

        @Override
        public Object[] values() {
            return values;
        }
    }
}
