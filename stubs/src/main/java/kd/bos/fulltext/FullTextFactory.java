// Stand-in for the platform's full-text client factory: one in-memory index (primary key -> document) per physical index name.
package kd.bos.fulltext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fulltext.common.util.CommonUtil;

public class FullTextFactory {
    private static final Map<String, Map<String, Map<String, Object>>> INDEXES = new ConcurrentHashMap<>();

    // Creates the index when it does not exist yet.
    public static FullTextUpdater getFullTextUpdater(String indexName) {
        return new FullTextUpdater(index(indexName, true));
    }

    // A query on an index that does not exist finds nothing.
    public static FullTextQuery getFullTextQuery(String indexName) {
        return new FullTextQuery(indexName);
    }

    static Map<String, Map<String, Object>> index(String indexName, boolean create) {
        String name = physicalName(indexName);
        if (create) {
            return INDEXES.computeIfAbsent(name, k -> new LinkedHashMap<>());
        }
        return INDEXES.get(name);
    }

    private static String physicalName(String indexName) {
        return CommonUtil.getIndexNamePrefix(indexName) + "_data";
    }

    // Stand-in-internal: whether an index of this physical name exists.
    public static boolean indexExists(String fullIndexName) {
        return INDEXES.containsKey(fullIndexName);
    }

    // Stand-in-internal: drops every index.
    public static void clear() {
        INDEXES.clear();
    }
}
