// Stand-in for the platform's shard lookup: resolves field values to slice tables through XDBConfig; an unsharded entity has none (null).
package kd.bos.xdb.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.XDBConfig;

public class ShardingMetadataService {
    private static final ShardingMetadataService INSTANCE = new ShardingMetadataService();

    public static ShardingMetadataService getInstance() {
        return INSTANCE;
    }

    public List<ShardingTableResultInfo> getShardingTableName(String entity, List<Condition> conditions) {
        XDBConfig.ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(entity);
        if (config == null) {
            return null;
        }
        Map<String, Collection<?>> values = new LinkedHashMap<>();
        for (Condition c : conditions) {
            values.put(c.getField(), valuesOf(c.getOp(), c.getValue()));
        }
        List<ShardingTableResultInfo> result = new ArrayList<>();
        for (String table : tables(config, values)) {
            result.add(new ShardingTableResultInfo(table, config.getDbRoute()));
        }
        return result;
    }

    // Keys are "field$=" or "field$in".
    public List<String> getShardingTableName(String entity, Map<String, Object> params) {
        XDBConfig.ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(entity);
        if (config == null) {
            return null;
        }
        Map<String, Collection<?>> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> en : params.entrySet()) {
            String key = en.getKey();
            int i = key.lastIndexOf('$');
            values.put(i < 0 ? key : key.substring(0, i), valuesOf(i < 0 ? "=" : key.substring(i + 1), en.getValue()));
        }
        return new ArrayList<>(tables(config, values));
    }

    private static Collection<?> valuesOf(String op, Object value) {
        if ("in".equalsIgnoreCase(op) && value instanceof Collection) {
            return (Collection<?>) value;
        }
        if ("in".equalsIgnoreCase(op) && value instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            Collections.addAll(l, (Object[]) value);
            return l;
        }
        return Collections.singletonList(value);
    }

    // Every combination of the values, each resolved to its slice table; combinations with no slice are left out.
    private static Set<String> tables(XDBConfig.ShardingConfig config, Map<String, Collection<?>> values) {
        List<Map<String, Object>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<String, Object>());
        for (Map.Entry<String, Collection<?>> en : values.entrySet()) {
            List<Map<String, Object>> next = new ArrayList<>();
            for (Map<String, Object> combo : combos) {
                for (Object v : en.getValue()) {
                    Map<String, Object> m = new LinkedHashMap<>(combo);
                    m.put(en.getKey(), v);
                    next.add(m);
                }
            }
            combos = next;
        }
        Set<String> result = new LinkedHashSet<>();
        for (Map<String, Object> combo : combos) {
            String t = config.sliceTable(combo);
            if (t != null) {
                result.add(t);
            }
        }
        return result;
    }
}
