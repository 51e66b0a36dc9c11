/*
 * Works out where sharded entities keep their data, and turns query filters into XDB sharding
 * hints. Sharding checks go through DB and the XDB config, with a per-thread cache for the
 * database-level check. Filter analysis runs from parseShardingValue(IDataEntityType, ...) through
 * getShardingFieldsOnEntity and getShardingValuesInFilter to buildSingleSliceHintConditions.
 * doSharingTableOperation then runs a caller's function inside a ShardingHintContext built from
 * those hints. Other helpers map property aliases to names, group field-value combinations by
 * shard table through ShardingMetadataService, and rewrite voucher SQL to the shard table for one
 * org and period.
 */
package kd.fi.bd.util.xdb;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.mservice.Condition;
import kd.bos.xdb.mservice.ShardingMetadataService;
import kd.bos.xdb.mservice.ShardingTableResultInfo;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.iterators.impl.IntArraySequenceIterator;
import kd.fi.bd.util.iterators.impl.IntArraySequenceIteratorBuilder;
import kd.fi.bd.util.optimizor.OptimizeControlPanel;

import org.apache.commons.collections4.MapUtils;

public class FIXDBShardingHelper {
    /**
     * Per-thread cache of isDatabaseSharded results, keyed by the exact table string passed in.
     * Entries stay for the life of the thread until clearShardedCache removes the whole map, so a
     * pooled thread keeps earlier answers across tasks.
     */
    private static final ThreadLocal<Map<String, Boolean>> DATABASE_SHARDED_CACHE = ThreadLocal.withInitial(HashMap::new);

    /**
     * Drops the calling thread's whole cache map. The next isDatabaseSharded call on this thread
     * starts with a fresh empty map from withInitial.
     */
    public static void clearShardedCache() {
        DATABASE_SHARDED_CACHE.remove();
    }



    /**
     * 判断表是否启用了分表
     *
     * @param tableName 表名或者实体alias
     * @return
     */
    public static boolean isTableEnabledSharding(String tableName) {
        // No caching here, unlike isDatabaseSharded: every call asks DB again.
        return DB.isSharded(tableName);
    }


    /**
     * 判断表是否启用分库
     * 此方法有缓存（按线程），只有判断完第一次后，后面再判断就只会从缓存中拿结果
     *
     * @param tableName 表名或者实体alias
     * @return
     */
    public static boolean isDatabaseSharded(String tableName) {
        // The key is case-sensitive, so "t_gl_voucher" and "T_GL_VOUCHER" are looked up and stored
        // as separate entries.
        Map<String, Boolean> cache = DATABASE_SHARDED_CACHE.get();
        Boolean cached = cache.get(tableName);
        if (cached != null) {
            return cached;
        }

        // Only reached on a cache miss. A false result is stored as well, so a negative answer is
        // not asked again on this thread.
        boolean result = DB.isDatabaseSharded(tableName);
        cache.put(tableName, result);
        return result;
    }

    /**
     * 传入期间，判断凭证在分库，即非fi库中
     *
     * @param periodId
     * @return
     */
    public static boolean isVoucherInShardingTable(long periodId) {
        // Uses the cached database-level check, so on one thread this gate costs a DB call only
        // the first time.
        if (!isDatabaseSharded("t_gl_voucher")) {
            return false;
        }
        Condition condition = new Condition("period", "=", periodId);
        List<Condition> conditions = Collections.singletonList(condition);
        // The lookup uses the entity name "gl_voucher" with a single period-equals condition,
        // while the gate above uses the table name "t_gl_voucher".
        List<ShardingTableResultInfo> results = ShardingMetadataService.getInstance().getShardingTableName("gl_voucher", conditions);
        if (results == null || results.isEmpty()) {
            return false;
        }
        // True as soon as any shard returned for the period has a route other than "fi", compared
        // ignoring case. A null or empty result has already returned false.
        return results.stream().anyMatch(x -> !"fi".equalsIgnoreCase(x.getDbRoute()));
    }


    /**
     * 获取分表字段
     *
     * @param tableOrEntity 表名或实体alias
     * @return
     */
    public static String[] getShardingFields(String tableOrEntity) {
        // Returns null rather than an empty array when the table is not sharded, so every caller
        // must check for null.
        if (isTableEnabledSharding(tableOrEntity)) {
            return XDBConfig.getShardingConfigProvider().getConfig(tableOrEntity).getShardingFields();
        }

        return null;
    }

    /**
     * Mutable holder filled by getShardingFieldsOnEntity. All names and aliases stored in it are
     * lowercased, and the primary key fields are left null when the entity has no usable key.
     * fieldNameMap maps the lowercase property name to its lowercase alias, the opposite direction
     * of the parsePropFields maps. It is null when no sharding fields were asked for.
     */
    public static class ShardingFields {
        /**
         * 主键名
         */
        private String primaryKeyName;

        /**
         * 主键别名
         */
        private String primaryKeyAlias;

        /**
         * 分表字段
         */
        private Map<String, String> fieldNameMap;

        public String getPrimaryKeyName() {
            return primaryKeyName;
        }

        public void setPrimaryKeyName(String primaryKeyName) {
            this.primaryKeyName = primaryKeyName;
        }

        public String getPrimaryKeyAlias() {
            return primaryKeyAlias;
        }

        public void setPrimaryKeyAlias(String primaryKeyAlias) {
            this.primaryKeyAlias = primaryKeyAlias;
        }

        public Map<String, String> getFieldNameMap() {
            return fieldNameMap;
        }

        public void setFieldNameMap(Map<String, String> fieldNameMap) {
            this.fieldNameMap = fieldNameMap;
        }

        @Override
        public String toString() {
            return "ShardingFields{" + "primaryKeyName='" + primaryKeyName + '\'' +
                    ", primaryKeyAlias='" + primaryKeyAlias + '\'' +
                    ", shardingFields=" + fieldNameMap +
                    '}';
        }
    }

    /**
     * 构建字段别名到字段名的map
     * 方便后面获取分表的fieldNameDbName或valueToPropertyMap，无论入参VO范围是用别名还是字段名，都能获取
     *
     * @param entityProperties
     * @return
     */
    public static Map<String, String> parsePropFields(DataEntityPropertyCollection entityProperties, Set<String> filterFields) {
        // Returns the shared immutable empty map in this case, so callers must not add to the
        // result.
        if (entityProperties == null || entityProperties.isEmpty()) {
            return Collections.EMPTY_MAP;
        }
        // Sizes the map for the filter set when there is one, otherwise for every property.
        Map<String, String> resultMap = new HashMap<>(filterFields != null ? filterFields.size() : entityProperties.size());
        for (IDataEntityProperty property : entityProperties) {
            // Properties missing an alias or a display name are skipped, even when they match
            // filterFields.
            if (property.getAlias() == null || property.getDisplayName() == null) {
                continue;
            }

            // A null filterFields keeps every property. Otherwise a property is kept when its
            // lowercased name or alias is in the set, so the set has to hold lowercase strings to
            // match.
            if (filterFields != null) {
                if (!filterFields.contains(property.getName().toLowerCase()) &&
                        !filterFields.contains(property.getAlias().toLowerCase())) {
                    continue;
                }
            }

            // Key is the lowercase alias and value the lowercase name. If two properties share an
            // alias, the later one wins.
            resultMap.put(property.getAlias().toLowerCase(), property.getName().toLowerCase());
        }
        return resultMap;
    }

    /**
     * 获取分表字段
     *
     * @param entityType
     * @param filterFields
     * @return
     */
    public static ShardingFields getShardingFieldsOnEntity(IDataEntityType entityType, Set<String> filterFields) {
        ShardingFields shardingFields = new ShardingFields();
        // A null entity or an empty field set gives a holder whose fields are all null, including
        // fieldNameMap.
        if (entityType == null || CollectionUtils.isEmpty(filterFields)) {
            return shardingFields;
        }

        ISimpleProperty primaryKey = entityType.getPrimaryKey();
        // The key is recorded only when both its alias and name are present. This non-empty alias
        // later switches on the primary-key shortcut in getShardingValuesInFilter.
        if (primaryKey != null && primaryKey.getAlias() != null && primaryKey.getName() != null) {
            shardingFields.setPrimaryKeyAlias(primaryKey.getAlias().toLowerCase());
            shardingFields.setPrimaryKeyName(primaryKey.getName().toLowerCase());
        }

        DataEntityPropertyCollection entityProperties = entityType.getProperties();
        if (CollectionUtils.isEmpty(entityProperties)) {
            return shardingFields;
        }
        Map<String, String> resultMap = new HashMap<>(2);
        for (IDataEntityProperty property : entityProperties) {
            if (property.getAlias() == null || property.getName() == null) {
                continue;
            }

            // Matching is against lowercased name or alias, so filterFields must hold lowercase
            // entries to match anything.
            if (!filterFields.contains(property.getName().toLowerCase()) &&
                    !filterFields.contains(property.getAlias().toLowerCase())) {
                continue;
            }

            // Stored as name to alias, the reverse of parsePropFields. getShardingValuesInFilter
            // relies on this when it looks up filter property names.
            resultMap.put(property.getName().toLowerCase(), property.getAlias().toLowerCase());
        }
        shardingFields.setFieldNameMap(resultMap);
        return shardingFields;
    }

    /**
     * 构建相关字段别名到字段名的map
     * 方便后面获取分表的fieldNameDbName或valueToPropertyMap，无论入参VO范围是用别名还是字段名，都能获取
     *
     * @param entityType
     * @param filterFields 要过滤的字段列表，为空标识获取所有字段的map
     * @return
     */
    public static Map<String, String> parsePropFields(MainEntityType entityType, Set<String> filterFields) {
        if (entityType == null) {
            return Collections.EMPTY_MAP;
        }

        return parsePropFields(entityType.getProperties(), filterFields);
    }

    /**
     * 构建分表字段的别名map, 方便后面获取分表的fieldNameDbName或valueToPropertyMap，
     * 无论入参VO范围是用别名还是字段名，都能获取
     *
     * @param entityProperties
     * @return
     */
    public static Map<String, String> getShardingFieldLookupMap(DataEntityPropertyCollection entityProperties) {
        // Sharding fields are looked up by the owning entity's lowercased alias. A
        // NullPointerException follows if the collection has no parent or the parent has no alias.
        String[] shardingFields = getShardingFields(entityProperties.getParent().getAlias().toLowerCase());
        if (shardingFields == null) {
            return Collections.EMPTY_MAP;
        }

        Set<String> filterFields = new HashSet<>(shardingFields.length);
        // Configured field names are used as given. parsePropFields only matches lowercase names
        // or aliases, so a config entry matches only if it is already lowercase.
        filterFields.addAll(Arrays.asList(shardingFields));

        return parsePropFields(entityProperties, filterFields);
    }

    /**
     * 构建分表字段的别名map, 方便后面获取分表的fieldNameDbName或valueToPropertyMap，
     * 无论入参VO范围是用别名还是字段名，都能获取
     *
     * @param entityType
     * @return
     */
    public static Map<String, String> getShardingFieldLookupMap(MainEntityType entityType) {
        return getShardingFieldLookupMap(entityType.getProperties());
    }


    /**
     * 获取分表字段的值，如果有集合值，key后面加$in，否则加$=
     *
     * @param srcValueObject
     * @return
     */
    public static Map<String, Object> getShardingParamMap(DynamicObject srcValueObject) {
        Map<String, Object> resultMap = new HashMap<>(2);
        IDataEntityType entityType = srcValueObject.getDataEntityType();
        if (entityType != null) {
            DataEntityPropertyCollection entityProperties = entityType.getProperties();
            Map<String, String> shardingFields = getShardingFieldLookupMap(entityProperties);
            // Iterates the map values, which are property names in the alias-to-name lookup map.
            // That is why entityProperties.get(field) resolves them by name.
            for (String field : shardingFields.values()) {
                Object fieldValueBuf = entityProperties.get(field).getValueFast(srcValueObject);
                // Builds the key format ShardingMetadataService takes. Example: a property named
                // "org" holding 100 gives "org$=" -> 100. A collection value of ids gives "org$in"
                // -> that collection. A null value adds no key at all.
                if (fieldValueBuf instanceof Collection) {
                    resultMap.put(field + "$in", fieldValueBuf);
                } else if (fieldValueBuf != null) {
                    resultMap.put(field + "$=", fieldValueBuf);
                }
            }
        }

        return resultMap;
    }

    /**
     * 根据组织与期间获取分表名
     *
     * @param orgId
     * @param periodId
     * @return
     */
    public static String getGLOrgPeriodShardingTableName(long orgId, long periodId) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("org$=", orgId);
        params.put("period$=", periodId);
        // Asks for the "gl_voucher" shard matching both org and period exactly.
        List<String> tableNames = ShardingMetadataService.getInstance().getShardingTableName("gl_voucher", params);
        // A null or empty list maps to null. Otherwise the first returned table name is used and
        // any further names are ignored.
        return tableNames == null || tableNames.isEmpty() ? null : tableNames.get(0);
    }

    /**
     * 计算分表字段组合值
     * 最终分表结果 Map<分表名, Map<分表字段名, Set<分表字段值>>>
     * 举例：两个字段 mod与org，假设当前包含两个组合结果：
     * 1. 分表名1：Map: {"mod"-> Set(1,2), "org"-> Set（1）}
     * 2. 分表名2：Map: {"mod"-> Set(2,3), "org"-> Set（2）}
     * 实际含义就是：有两个组合，组合1：mod in （1,2） and org = 1， 组合2：mod in （2,3） and org = 2
     *
     * @param targetEntityName    实体alias
     * @param shardingQueryParams key: 分表字段名，value：分表字段值的集合
     * @return
     */
    public static Map<String, Map<String, Set<Object>>> calcShardingQueryParamGroups(String targetEntityName,
                                                                                     Map<String, Set<Object>> shardingQueryParams) {
        // LinkedHashMap keeps shard tables in the order in which their first combination was
        // resolved.
        Map<String, Map<String, Set<Object>>> resultMap = new LinkedHashMap<>();

        IntArraySequenceIteratorBuilder iteratorBuilder = new IntArraySequenceIteratorBuilder();
        int shardingFieldCnt = shardingQueryParams.size();

        String[] fieldNames = new String[shardingFieldCnt];
        int fieldIndex = 0;
        // fieldNames and the arrays added to the builder share one index. Position i of every
        // array from grpIterator.next() is the value for fieldNames[i].
        for (Map.Entry<String, Set<Object>> en : shardingQueryParams.entrySet()) {
            fieldNames[fieldIndex++] = en.getKey();
            iteratorBuilder.addArrayValue(en.getValue().toArray(new Object[0]));
        }

        IntArraySequenceIterator grpIterator = iteratorBuilder.build();
        // One params map is reused and cleared for every combination, instead of allocating a map
        // per combination.
        final Map<String, Object> params = new HashMap<>(shardingFieldCnt);
        List<String> shardingTableName;
        while (grpIterator.hasNext()) {
            params.clear();
            Object[] currentGrpValues = grpIterator.next();
            for (int i = 0; i < shardingFieldCnt; i++) {
                // Each combination is sent as exact-match keys. Example: fieldNames ["mod","org"]
                // with current values [2,1] gives {"mod$=":2, "org$=":1}.
                params.put(fieldNames[i] + "$=", currentGrpValues[i]);
            }

            // Combinations that resolve to no table are dropped and do not appear in the result.
            if ((shardingTableName = ShardingMetadataService.getInstance().getShardingTableName(targetEntityName, params))
                    != null && !shardingTableName.isEmpty()) {
                // Combinations that land in the same table are merged into one entry of per-field
                // sets. Example: (mod 1, org 1) and (mod 2, org 1) both in table A give A ->
                // {mod:{1,2}, org:{1}}.
                Map<String, Set<Object>> shardingGrpBuf = resultMap.computeIfAbsent(shardingTableName.get(0), v -> {
                    Map<String, Set<Object>> result = new HashMap<>(shardingFieldCnt);
                    for (int i = 0; i < shardingFieldCnt; i++) {
                        result.put(fieldNames[i], new HashSet<>(8));
                    }
                    return result;
                });

                for (int i = 0; i < shardingFieldCnt; i++) {
                    shardingGrpBuf.get(fieldNames[i]).add(currentGrpValues[i]);
                }
            }
        }
        return resultMap;
    }

    /**
     * Reads the number after the last '$' in a shard table name. Example: "t_gl_voucher$3" has its
     * last '$' at index 12, so substring "3" parses to 3.
     */
    public static int parseSliceIndex(String shardingTableName) {
        int startIndex = shardingTableName.length() - 1;
        while (startIndex >= 0) {
            if (shardingTableName.charAt(startIndex) == '$') {
                break;
            }
            startIndex--;
        }

        // A name with no '$' leaves startIndex at -1 and returns -1. So does a '$' at index 0 or
        // 1, an empty or blank suffix, or a suffix that is not an integer, such as
        // "t_gl_voucher$x".
        if (startIndex > 1) {
            String index = shardingTableName.substring(startIndex + 1);
            if (index != null && !"".equals(index.trim())) {
                try {
                    return Integer.parseInt(index);
                } catch (Exception e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    public static final int Default_GL_Slice_Org_Mod = 6;

    public static void main(String[] args) {
    }


    /**
     * 查询凭证SQL处理，替换分表名
     *
     * @param orgId
     * @param periodId
     * @param srcSql
     * @return
     */
    public static String updateGLQuerySQL(long orgId, long periodId, String srcSql) {
        // A null SQL string is returned unchanged. A null result is also used below to mean that
        // no shard table could be found.
        if (srcSql == null) {
            return srcSql;
        }
        String sqlCheckBuf = srcSql.toLowerCase();
        // The contains check runs on a lowercased copy, so any casing of "gl_voucher" in the SQL
        // triggers the rewrite when the voucher table is sharded.
        if (sqlCheckBuf.contains("gl_voucher") && isTableEnabledSharding("t_gl_voucher")) {
            String shardingTableName = getGLOrgPeriodShardingTableName(orgId, periodId);
            // A sharded voucher table with no shard for this org and period returns null rather
            // than the original SQL. Callers have to handle that null.
            if (shardingTableName == null || "".equals(shardingTableName)) {
                return null;
            }
            shardingTableName = shardingTableName.toLowerCase();

            // The entry table name is derived from the voucher shard name by putting
            // t_gl_voucherentry in place of t_gl_voucher. Both replacements ignore case in the
            // SQL.
            srcSql = IDataValueUtil.replaceIgnoreCase(srcSql, "t_gl_voucherentry",
                    shardingTableName.replace("t_gl_voucher", "t_gl_voucherentry"));

            srcSql = IDataValueUtil.replaceIgnoreCase(srcSql, "t_gl_voucher", shardingTableName);
            return srcSql;
        }

        return srcSql;
    }

    /**
     * 从过滤条件中收集分表字段值
     * 只返回在过滤条件中找到值的字段
     *
     * @param shardingFieldNameMap 分表字段名与字段别名的map
     * @param filterBuilder        过滤条件
     * @return key值为：shardingFieldNameMap中的字段名
     */
    public static Map<String, Set<Object>> parseShardingValue(Map<String, String> shardingFieldNameMap, QFilterBuilder filterBuilder) {
        if (shardingFieldNameMap == null || shardingFieldNameMap.isEmpty()
                || filterBuilder == null || filterBuilder.isEmpty()) {
            // Returns the shared immutable empty map when there is nothing to collect.
            return Collections.EMPTY_MAP;
        }
        int shardingFieldCnt = shardingFieldNameMap.size();
        Map<String, Integer> fieldIndexMap = new HashMap<>(shardingFieldCnt);
        int valueCacheIndex = 0;

        // 字段名，一般是下划线形式
        for (String n : shardingFieldNameMap.keySet()) {
            // Field names and aliases come from the same unmodified HashMap. keySet and values
            // iterate in the same order, so a name and its alias get the same index and share one
            // value set.
            fieldIndexMap.put(n, valueCacheIndex++);
        }
        // 字段别名，一般是驼峰形式
        // 字段名与字段别名指向同一索引值
        valueCacheIndex = 0;
        for (String n : shardingFieldNameMap.values()) {
            fieldIndexMap.put(n, valueCacheIndex++);
        }

        // One value set per sharding field, indexed like fieldIndexMap. Values found under either
        // the name or the alias collect into the same set.
        final Set<Object>[] shardingFieldValueArray = new HashSet[shardingFieldCnt];
        for (int i = 0; i < shardingFieldCnt; i++) {
            shardingFieldValueArray[i] = new HashSet<>(8);
        }

        // 按照filter的property与分表字段匹配，同时匹配带“.id”的属性名
        Set<String> keys = fieldIndexMap.keySet();
        // Both the plain keys and their ".id" forms are passed to collectFilterInfos, so filters
        // on a base-data field's id are also seen.
        Set<String> keyIds = keys.stream().map(x -> x + ".id").collect(Collectors.toSet());
        keyIds.addAll(keys);

        filterBuilder.collectFilterInfos(( filter, index) -> {
                    if (filter.getValue() == null) {
                        return;
                    }
                    String property = filter.getProperty();
                    // Every ".id" in the property is removed, so "org.id" is matched as "org". The
                    // callback's index argument is not used.
                    if (filter.getProperty().endsWith(".id")) {
                        property = property.replace(".id", "");
                    }

                    Integer f_index = fieldIndexMap.get(property);
                    if (f_index != null) {
                        // A collection filter value adds all of its elements, while a single value
                        // is added as one element. Duplicates across several filters collapse in
                        // the set.
                        if (filter.getValue() instanceof Collection) {
                            shardingFieldValueArray[f_index].addAll((Collection) filter.getValue());
                        } else {
                            shardingFieldValueArray[f_index].add(filter.getValue());
                        }
                    }
            }, keyIds.toArray(new String[0]));

        // The name array follows the same keySet order as the indexes above. Fields with no value
        // found are left out of the result entirely.
        String[] shardingFieldNames = shardingFieldNameMap.keySet().toArray(new String[0]);
        Map<String, Set<Object>> resultMap = new LinkedHashMap<>(shardingFieldCnt);
        for (int i = 0; i < shardingFieldCnt; i++) {
            if (!shardingFieldValueArray[i].isEmpty()) {
                resultMap.put(shardingFieldNames[i], shardingFieldValueArray[i]);
            }
        }

        return resultMap;
    }


    /**
     * 从过滤条件中找出分表字段及其值
     * 如果过滤条件中有主键值，只返回主键别名及主键值
     *
     * @param shardingFields
     * @param filterBuilder
     * @return key为分表字段别名，value为在过滤条件中找到的值的集合
     */
    public static Map<String, Set<Object>> getShardingValuesInFilter(ShardingFields shardingFields, QFilterBuilder filterBuilder) {
        Map<String, Set<Object>> resultMap = new LinkedHashMap<>(2);
        if (shardingFields == null || filterBuilder == null || filterBuilder.isEmpty()) {
            return resultMap;
        }

        // The primary-key shortcut only runs when getShardingFieldsOnEntity recorded a key alias.
        // The values are collected from filters on the key name.
        if(StringUtils.isNotEmpty(shardingFields.getPrimaryKeyAlias())) {
            Set<Object> ids = new HashSet<>(16);
            filterBuilder.collectFilterInfos((filter, index) -> {
                if(filter.getValue() == null) {
                    return;
                }
                String property = filter.getProperty();
                if (StringUtils.isNotEmpty(property) &&
                        property.equalsIgnoreCase(shardingFields.getPrimaryKeyName())) {
                    ids.addAll(VoucherQueryUtils.convertFilterValue(filter.getValue()));
                }

            }, new String[]{shardingFields.getPrimaryKeyName()});
            // When any key value is found, the result holds only the key alias and its ids, and
            // the sharding-field values are not collected at all.
            if(CollectionUtils.isNotEmpty(ids)) {
                resultMap.put(shardingFields.getPrimaryKeyAlias(), ids);
                return resultMap;
            }
        }

        Map<String, String> shardingFieldNameMap = shardingFields.getFieldNameMap();
        if (MapUtils.isEmpty(shardingFieldNameMap)) {
            return resultMap;
        }

        // The keys are the lowercase property names from getShardingFieldsOnEntity. Their ".id"
        // forms are added so that filters on a base-data id are matched too.
        Set<String> properties = new HashSet<>(shardingFieldNameMap.keySet());
        properties.addAll(properties.stream().map(x -> x + ".id").collect(Collectors.toSet()));

        filterBuilder.collectFilterInfos((filter, index) -> {
                    if (filter.getValue() == null) {
                        return;
                    }
                    String property = filter.getProperty();
                    if (filter.getProperty().endsWith(".id")) {
                        // Strips only a trailing ".id" of three characters. Example: "org.id"
                        // becomes "org" and is looked up as a property name.
                        property = property.substring(0 , property.length() - 3);
                    }

                    // The alias lookup is case-sensitive. The membership check below lowercases
                    // first, so an entry is added only when both tests pass for the stripped
                    // property.
                    String alias = shardingFieldNameMap.get(property);
                    if (properties.contains(property.toLowerCase())
                            && StringUtils.isNotEmpty(alias)) {

                        // Result keys are aliases, not names. Values from several filters on the
                        // same field are merged into one set.
                        Set<Object> value = resultMap.computeIfAbsent(alias, k -> new HashSet<>(8));
                        value.addAll(VoucherQueryUtils.convertFilterValue(filter.getValue()));
                    }

                }, properties.toArray(new String[0]));

        return resultMap;
    }


    /**
     * 从过滤条件中找出分表字段及其值
     *
     * @param entityType 实体
     * @param filterBuilder 过滤条件
     * @return key为分表字段别名，value为在过滤条件中找到的值的集合
     */
    public static Map<String, Set<Object>> parseShardingValue(IDataEntityType entityType, QFilterBuilder filterBuilder) {
        if (entityType == null) {
            return Collections.emptyMap();
        }

        String tableName = entityType.getAlias();
        // Gives an empty result unless the entity alias is a sharded table and the filter holds
        // something. In those cases it returns the immutable empty map.
        if (isTableEnabledSharding(tableName) && (filterBuilder != null && !filterBuilder.isEmpty())) {
            // 获取分表字段
            String[] shardingFields = getShardingFields(tableName);
            if (shardingFields == null) {
                // A sharded table whose config yields no field array gives a new mutable empty map
                // here, unlike the immutable empty maps returned elsewhere.
                return new HashMap<>(1);
            }
            return getShardingValuesInFilter(getShardingFieldsOnEntity(entityType, new HashSet<>(Arrays.asList(shardingFields))), filterBuilder);
        }

        return Collections.emptyMap();
    }

    /**
     * 将每个分表的分表字段值map转换为该分表的hintConditions
     *
     * @param shardingFieldValueMap key为分表名，value为该分表的分表字段值map
     * @return key为分表名，value为该分表的hintConditions；入参为空时返回空map
     */
    public static Map<String, List<HintCondition>> buildShardingHintConditions(Map<String, Map<String, Set<Object>>> shardingFieldValueMap) {
        if (shardingFieldValueMap == null || shardingFieldValueMap.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, List<HintCondition>> resultMap = new LinkedHashMap<>();
        // Keeps the input's table order in the LinkedHashMap and turns each table's field-value
        // map into its own hint list.
        shardingFieldValueMap.forEach((k, v) -> resultMap.put(k, buildSingleSliceHintConditions(v)));

        return resultMap;
    }


    /**
     * 根据分表字段值构建单slice的hintConditions
     *
     * @param shardingFieldValueMap key为分表字段，value为分表字段值的集合
     * @return 值为空的字段不生成hint；入参为空时返回空list
     */
    public static List<HintCondition> buildSingleSliceHintConditions(Map<String, Set<Object>> shardingFieldValueMap) {
        if (shardingFieldValueMap == null || shardingFieldValueMap.isEmpty()) {
            return Collections.emptyList();
        }

        List<HintCondition> shardingHintConditions = new LinkedList<>();
        for (Map.Entry<String, Set<Object>> en : shardingFieldValueMap.entrySet()) {
            // A null key or an empty value set makes no hint, so the returned list can be shorter
            // than the map or empty.
            if (en == null || en.getKey() == null || en.getValue().isEmpty()) {
                continue;
            }
            // 恒为in_range的方式
            HintCondition hintCondition = new HintCondition(en.getKey(), FilterType.in_range, en.getValue());
            shardingHintConditions.add(hintCondition);
        }

        return shardingHintConditions;
    }


    /**
     * 根据实体与过滤条件filterBuilder，在分表hint上下文中执行操作
     *
     * @param entityName
     * @param filterBuilder 过滤条件
     * @param processFunc   分片逻辑；无可用hint时以(null, null)调用
     * @param <T>           分片逻辑的返回值
     * @return processFunc的返回值，entityName为空时返回null
     */
    public static <T> T doSharingTableOperation(String entityName, QFilterBuilder filterBuilder,
                                                BiFunction<ShardingHintContext, List<HintCondition>, T> processFunc) {
        if (!OptimizeControlPanel.isXDBAutoOptimizeEnabled()) {
            // With auto-optimize switched off, processFunc always runs with (null, null), even
            // when entityName is null.
            return processFunc.apply(null, null);
        }

        if (entityName == null) {
            return null;
        }

        // 【1】分析过滤条件，获取分表key值过滤的filterBuilder
        IDataEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // An empty builder is packed before it is analysed.
        if (filterBuilder != null && filterBuilder.isEmpty()) {
            filterBuilder.pack(null);
        }
        // 【2】获取slice，即单slice的过滤值Map<>
        Map<String, Set<Object>> shardingFieldValueMap = parseShardingValue(entityType, filterBuilder);
        // 【3】根据【2】构建单slice的hints
        List<HintCondition> hintConditions = buildSingleSliceHintConditions(shardingFieldValueMap);

        // When no hint can be built, the function still runs, with a null context and a null list.
        if (hintConditions.isEmpty()) {
            return processFunc.apply(null, null);
        } else {
            // 【4】封装单slice的hints上下文
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet(entityType.getAlias(), hintConditions.toArray(new HintCondition[0]))) {
                // 【5】处理单slice逻辑
                return processFunc.apply(ctx, hintConditions);
            }
        }
    }


    /**
     * Wraps the query's filters in a new QFilterBuilder and routes through the entity-name
     * overload with the query's entity name.
     */
    public static <T> T doSharingTableOperation(QueryBuilder queryBuilder,
                                                BiFunction<ShardingHintContext, List<HintCondition>, T> processFunc) {
        return doSharingTableOperation(queryBuilder.getEntityName(), QFilterBuilder.create(queryBuilder.getFilters()), processFunc);
    }

}
