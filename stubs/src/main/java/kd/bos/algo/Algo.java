// Stand-in for the platform's Algo: the factory of in-memory DataSets and DataSetBuilders (the key only names the work).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;

public class Algo {
    private Algo() {
    }

    public static Algo create(String key) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(rows.next());
        }
        return new MemDataSet(meta, list);
    }

    public DataSet createDataSet(Iterable<Object[]> rows, RowMeta meta) {
        return createDataSet(rows.iterator(), meta);
    }
}
