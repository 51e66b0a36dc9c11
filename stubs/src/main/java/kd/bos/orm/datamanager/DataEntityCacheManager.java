// Stand-in for the platform's entity cache manager: per entity, filter arrays -> cached values, in process memory.
package kd.bos.orm.datamanager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class DataEntityCacheManager {
    private static final Map<String, Map<List<QFilter>, Object[]>> CACHES = new ConcurrentHashMap<>();
    private final String entityName;

    public DataEntityCacheManager(IDataEntityType type) {
        this.entityName = type.getName() == null ? "" : type.getName().toLowerCase();
    }

    private Map<List<QFilter>, Object[]> cache() {
        return CACHES.computeIfAbsent(entityName, k -> new ConcurrentHashMap<>());
    }

    public Object[] getCachePks(QFilter[] filters) {
        return cache().get(Arrays.asList(filters));
    }

    public void putCachePks(QFilter[] filters, Object[] values) {
        cache().put(Arrays.asList(filters), values);
    }

    // Drops every filter entry of this entity.
    public void removeByFilterDt() {
        cache().clear();
    }

    public static void clearAll() {
        CACHES.clear();
    }
}
