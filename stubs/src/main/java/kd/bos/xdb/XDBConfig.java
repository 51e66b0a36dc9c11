// Stand-in for the platform's sharding configuration: nothing is sharded unless set through the stand-in-internal setSharding (which DB.isSharded then sees too).
package kd.bos.xdb;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class XDBConfig {
    private static final Map<String, ShardingConfig> CONFIGS = new ConcurrentHashMap<>();
    private static final ShardingConfigProvider PROVIDER = new ShardingConfigProvider();

    public static ShardingConfigProvider getShardingConfigProvider() {
        return PROVIDER;
    }

    /**
     * Stand-in-internal: shards a table. The config is found by the table name and by the entity name.
     * slicer maps the sharding field values of one combination (field -> value, as the caller names them)
     * to a slice number, or null when it cannot tell; slice n lives in table "table$n" on dbRoute.
     */
    public static void setSharding(String table, String entity, String dbRoute, Function<Map<String, Object>, Integer> slicer,
                                   String... shardingFields) {
        ShardingConfig c = new ShardingConfig(table, dbRoute, slicer, shardingFields);
        CONFIGS.put(table.toLowerCase(Locale.ENGLISH), c);
        if (entity != null) {
            CONFIGS.put(entity.toLowerCase(Locale.ENGLISH), c);
        }
    }

    // Stand-in-internal: drops every sharding config.
    public static void clearSharding() {
        CONFIGS.clear();
    }

    static ShardingConfig getConfig(String tableOrEntity) {
        return tableOrEntity == null ? null : CONFIGS.get(tableOrEntity.toLowerCase(Locale.ENGLISH));
    }

    public static class ShardingConfigProvider {
        // The config of a sharded table or entity, null when it is not sharded.
        public ShardingConfig getConfig(String tableOrEntity) {
            return XDBConfig.getConfig(tableOrEntity);
        }
    }

    public static class ShardingConfig {
        private final String table;
        private final String dbRoute;
        private final Function<Map<String, Object>, Integer> slicer;
        private final String[] shardingFields;

        ShardingConfig(String table, String dbRoute, Function<Map<String, Object>, Integer> slicer, String[] shardingFields) {
            this.table = table;
            this.dbRoute = dbRoute;
            this.slicer = slicer;
            this.shardingFields = shardingFields;
        }

        public String[] getShardingFields() {
            return shardingFields.clone();
        }

        public String getDbRoute() {
            return dbRoute;
        }

        // The slice table for one combination of values, or null.
        public String sliceTable(Map<String, Object> values) {
            Integer n = slicer.apply(values);
            return n == null ? null : table + "$" + n;
        }
    }
}
