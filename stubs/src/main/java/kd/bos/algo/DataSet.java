// Stand-in for the platform's DataSet: a read-once cursor over rows with a RowMeta, plus the relational operations the module uses.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    DataSet copy();

    DataSet union(DataSet other);

    DataSet union(DataSet... others);

    DataSet distinct();

    DataSet filter(FilterFunction function);

    DataSet map(MapFunction function);

    DataSet select(String... fields);

    DataSet select(boolean distinct, String... fields);

    DataSet addField(String expression, String alias);

    DataSet removeFields(String... fields);

    DataSet orderBy(String[] fields);

    DataSet top(int n);

    int count(String field, boolean distinct);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);
}
