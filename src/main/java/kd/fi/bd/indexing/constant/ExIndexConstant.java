/*
 * Paging limits of full-text index queries, per index: how many hits one page fetches and how many
 * hits a query may take in all before it counts as beyond the limit. Each is the parameter
 * fi.bd.es.<index>.query.pagesize / .maxcount (or a thread's ConfigHint), else the default; a
 * value that is not positive gives the default.
 */
package kd.fi.bd.indexing.constant;

import kd.fi.bd.configuration.MutableConfigurationItem;

public class ExIndexConstant {

    public static final int DEFAULT_QUERY_PAGE_SIZE = 1000;

    public static final int DEFAULT_QUERY_MAX_COUNT = 10000;

    private ExIndexConstant() {
    }

    public static int getESQueryPageSize(String indexName) {
        return positiveOr(new MutableConfigurationItem<>(key(indexName, "pagesize"), DEFAULT_QUERY_PAGE_SIZE).getInt(),
                DEFAULT_QUERY_PAGE_SIZE);
    }

    public static int getESQueryMaxCount(String indexName) {
        return positiveOr(new MutableConfigurationItem<>(key(indexName, "maxcount"), DEFAULT_QUERY_MAX_COUNT).getInt(),
                DEFAULT_QUERY_MAX_COUNT);
    }

    private static String key(String indexName, String item) {
        return "fi.bd.es." + indexName + ".query." + item;
    }

    private static int positiveOr(int value, int defaultValue) {
        return value > 0 ? value : defaultValue;
    }
}
