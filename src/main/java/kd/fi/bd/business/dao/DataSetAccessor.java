/*
 * Runs a QueryServiceHelper dataset query and streams its rows to a caller's callback. It logs
 * every query with its parameters and the number of rows seen, and it logs an error when that
 * number passes a fixed threshold. getArrayList and getHashSet are built on forEachRow. They
 * collect converted rows into a list or a set, so all three share the same closing and logging
 * path.
 */
package kd.fi.bd.business.dao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.logger.ExtLogFactory;

/**
 * DataSet访问相关工具类
 */
public class DataSetAccessor {

    private static final Log LOG = ExtLogFactory.getLog(DataSetAccessor.class);

    /**
     * 单次dataset查询返回记录数最大阈值，超过时记录错误日志，暂定10W
     */
    static int getErrorLogRowCountThreshold() {
        // The check in log uses strictly greater than. 100000 rows stays at info level only, while
        // 100001 rows also writes the error line.
        return 100000;
    }

    /**
     * 记录queryDataSet调用情况
     */
    static void log(final String algoKey, final String entityName, final String selectFields, final QFilter[] filters,
                    final String orderBys, final int top, final int resultCount) {
        // Runs on every call, including failed ones, so the info line may show fewer rows than the
        // query would have returned.
        LOG.info("Query data set, algoKey:{}, entityName:{}, selectFields:{}, filters:{}, orderBys:{}, top:{}, resultCount:{}",
                algoKey, entityName, selectFields, filters, orderBys, top, resultCount);
        if(resultCount > getErrorLogRowCountThreshold()) {
            LOG.error("Row count exceeds, count:{}, alogKey:{}", resultCount, algoKey);
        }
    }

    /**
     * 遍历dataSet的每一行
     */
    public static void forEachRow(final String algoKey, final String entityName, final String selectFields, final QFilter[] filters,
                            final String orderBys, final int top, final Consumer<Row> action) {
        int count = 0;
        // Try-with-resources closes the DataSet before the finally block runs. The log line is
        // therefore written after the dataset is released, whether iteration finished or threw.
        try (final DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top)) {
            for (final Row row : dataSet) {
                // The count goes up before action runs. If the action throws on the fifth row, the
                // logged count is 5 and the exception still reaches the caller.
                count++;
                action.accept(row);
            }
        } finally {
            log(algoKey, entityName, selectFields, filters, orderBys, top, count);
        }
    }

    /**
     * DataSet转换成List
     */
    public static <T> List<T> getArrayList(final String algoKey, final String entityName, final String selectFields,
                                           final QFilter[] filters, final String orderBys, final int top,
                                           final Function<Row, T> converter) {
        final List<T> results = new ArrayList<>(10);
        forEachRow(algoKey, entityName, selectFields, filters, orderBys, top, row -> results.add(converter.apply(row)));
        return results;
    }

    /**
     * 将DataSet转换成Set
     */
    public static <T> Set<T> getHashSet(final String algoKey, final String entityName, final String selectFields,
                                        final QFilter[] filters, final String orderBys, final int top,
                                        final Function<Row, T> converter) {
        // Duplicates collapse according to the converted values' equals and hashCode. Ten rows
        // mapping to three distinct values give a set of size 3, while the log still reports 10.
        final Set<T> results = new HashSet<>(16);
        forEachRow(algoKey, entityName, selectFields, filters, orderBys, top, row -> results.add(converter.apply(row)));
        return results;
    }
}
