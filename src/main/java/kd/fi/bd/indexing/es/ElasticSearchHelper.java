/*
 * Wraps the platform full-text API for Elasticsearch. It caches updater and query clients per
 * physical index name in a shared singleton, resolves physical index names and registered server
 * configuration, and converts QFilter conditions into FTFilter conditions. Client lookups use
 * double-checked locking over concurrent maps, and clear and reload change entries under the same
 * locks. Filter conversion runs through one callback-based method; the other overloads only wrap
 * inputs or collect results into a list.
 */
package kd.fi.bd.indexing.es;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDException;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.storage.highlevel.HighLevelAccess;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.business.service.es.exp.ESErrorCode;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.filter.WildcardMatcher;
import kd.fi.bd.util.filter.WildcardPositionEnum;

/**
 * @Description : 平台API封装, ES操作基础类
 */
public class ElasticSearchHelper {

    /**
     * Selects which client cache clear empties.
     */
    public enum ESConnectorType {
        Updater, Query;
    }

    /**
     * Keyed by the physical name from buildIndexFullName, while clients are created from the
     * logical name; writes lock on the map itself.
     */
    private final Map<String, FullTextUpdater> fullTextUpdaterMap = new ConcurrentHashMap<>(4);
    private final Map<String, FullTextQuery> fullTextQueryMap = new ConcurrentHashMap<>(4);
    /**
     * Shared singleton; the private constructor prevents other instances, so all callers share the
     * same client caches.
     */
    public final static ElasticSearchHelper instance = new ElasticSearchHelper();

    private ElasticSearchHelper() {
    }

    /**
     * Empties only the chosen cache, and later getters recreate clients on demand. A null type
     * throws from the switch.
     */
    public void clear(ESConnectorType cacheType) {
        switch (cacheType) {
            case Updater: {
                synchronized (this.fullTextUpdaterMap) {
                    this.fullTextUpdaterMap.clear();
                }
                break;
            }
            case Query: {
                synchronized (this.fullTextQueryMap) {
                    this.fullTextQueryMap.clear();
                }
                break;
            }
        }
    }

    /**
     * 获取Client
     *
     * @param indexName 索引/索引前缀
     * @return 数据变更Client
     */
    @Deprecated
    public FullTextUpdater getFullTextUpdater(String indexName) {
        String fullIndexName = ElasticSearchHelper.buildIndexFullName(indexName);
        FullTextUpdater updater = this.fullTextUpdaterMap.get(fullIndexName);
        // Double-checked: the unlocked read serves the common case, and the second read under the
        // lock keeps two threads from both creating a client for the same index.
        if (updater == null) {
            synchronized (this.fullTextUpdaterMap) {
                if ((updater = this.fullTextUpdaterMap.get(fullIndexName)) == null) {
                    this.fullTextUpdaterMap.put(fullIndexName, (updater = FullTextFactory.getFullTextUpdater(indexName)));
                }
            }
        }
        return updater;
    }

    /**
     * 获取Client
     *
     * @param esIndexName 索引/索引前缀
     */
    @Deprecated
    public FullTextQuery getFullTextQuery(String esIndexName) {
        // Same lookup-then-lock pattern as getFullTextUpdater, for query clients.
        String fullIndexName = ElasticSearchHelper.buildIndexFullName(esIndexName);
        FullTextQuery fullTextQuery = this.fullTextQueryMap.get(fullIndexName);
        if (fullTextQuery == null) {
            synchronized (this.fullTextQueryMap) {
                if ((fullTextQuery = this.fullTextQueryMap.get(fullIndexName)) == null) {
                    this.fullTextQueryMap.put(fullIndexName, fullTextQuery = FullTextFactory.getFullTextQuery(esIndexName));
                }
            }
        }

        return fullTextQuery;
    }

    /**
     * 重载数据变更/查询Client
     *
     * @param esIndexName 索引/索引前缀
     */
    @Deprecated
    public void reloadFullTextClient(String esIndexName) {
        // Replaces both cached clients unconditionally, creating new ones even if none was cached;
        // each map is locked on its own, not both together.
        synchronized (this.fullTextUpdaterMap) {
            this.fullTextUpdaterMap.put(buildIndexFullName(esIndexName), FullTextFactory.getFullTextUpdater(esIndexName));
        }
        synchronized (this.fullTextQueryMap) {
            this.fullTextQueryMap.put(buildIndexFullName(esIndexName), FullTextFactory.getFullTextQuery(esIndexName));
        }
    }

    /**
     * 判断索引是否已经存在
     *
     * @param esIndexName 索引逻辑名/索引前缀名
     * @return 索引是否存在
     */
    public static boolean isIndexExist(String esIndexName) {
        // Creates a high-level REST client for the logical name and asks whether the physical
        // index name exists.
        return HighLevelAccess.isIndexExist(HighLevelAccess.createRestHighLevelClient(esIndexName), buildIndexFullName(esIndexName));
    }

    /**
     * 构建实际物理索引全名称，及索引前缀+"_data"
     *
     * @param esIndexEntityName 索引逻辑名/索引前缀名
     * @return 索引实际名称
     */
    public static String buildIndexFullName(String esIndexEntityName) {
        return CommonUtil.getIndexNamePrefix(esIndexEntityName) + "_data";
    }

    /**
     * 获取ES索引配置信息, 已废弃
     *
     * @param subPrefix 索引前缀开始的搜索前缀
     * @return 空Map
     */
    @Deprecated
    public static Map<String, String> getSystemConfiguredESIndex(String subPrefix) {
        // Always returns an empty mutable map, whatever the prefix.
        return new HashMap<>(1);
    }

    /**
     * 获取指定注册索引信息
     *
     * @param esIndexes 索引逻辑名称
     * @return Map(esIndex逻辑名称, 注册信息)
     */
    public static Map<String, String> getRegisteredESIndexesInfo(String... esIndexes) {
        // Null or empty input returns an empty map, not null.
        if (ArrayUtils.isEmpty(esIndexes)) {
            return new HashMap<>(1);
        }
        // LinkedHashMap keeps the caller's index order in the result.
        Map<String, String> result = new LinkedHashMap<>(esIndexes.length);

        String esPrefix = "elasticsearch.server.";
        for (String esIndex : esIndexes) {
            Optional<Map<String, String>> config = ESServiceHelper.getServerConfig(esIndex);
            // Indexes without server configuration are left out, so the result may have fewer
            // entries than inputs; each configuration found is stored as a JSON string.
            config.ifPresent(x -> result.put(esIndex, SerializationUtils.toJsonString(x)));
        }

        return result;
    }

    /**
     * 将QFilter比较运算符归一化
     *
     * @param srcQcp         QFilter比较符
     * @param forceMatchMode ES匹配模式, 参考: ESTextMatchModeEnum
     * @return 兼容的比较运算符
     */
    public static FTCompare convertFilterQCP(String srcQcp, ESTextMatchModeEnum forceMatchMode) {
        // Lower-casing makes matching case-insensitive, so "LIKE" and "like" both land on the
        // match mode; a null operator fails here with NullPointerException.
        switch (srcQcp.toLowerCase()) {
            case "=":
                return FTCompare.EQ;
            case ">":
                return FTCompare.GT;
            case "<":
                return FTCompare.LT;
            case "in":
                return FTCompare.IN;
            case "exists":
            case "ftlike":
            case "like":
            case "ilike":
            case "match":
                // Text-like operators, exists included, take the caller's forced match mode, so
                // the same QFilter can become different ES matches; forceMatchMode must be
                // non-null here.
                return forceMatchMode.getValue();
            case "is not null":
                return FTCompare.NOTNULL;
            case "not exists":
            case "not like":
            case "<>":
            case "!=":
            case "not in":
            case "is null":
            case ">=":
            case "<=":
            // Negative operators, is null and bounds that include the boundary (the index compares
            // only strictly) fall through to default and throw KDException naming the operator.
            default: {
                // 不支持的比较运算符, 直接抛出Unsupported异常
                throw new KDException(ESErrorCode.QFilter_CONVERT_TO_ESFilter_ERROR, "Unsupported Query Operator: " + srcQcp);
            }
        }
    }

    /**
     * 将QFilter转换为ES过滤条件
     *
     * @param textMatchMode 字符串的QFilter比较符的ES等效匹配模式
     * @param esFilterProps 需要被转换的属性列表, key=QFilter属性, value=(ES属性, ES数据类型)
     * @param srcFilters    被转换的QFilter源, for filters
     * @param convertProcFunc 转换处理回调：
     *                      1. 入参：kd.bos.fulltext.FTFilter,kd.bos.fulltext.FTFilter所在srcFilters中的下标
     *                      2. 可进行对转换结果的处理
     */
    public static void convertQFilterToESFilter(ESTextMatchModeEnum textMatchMode, Map<String, PairTuple<String, FTDataType>> esFilterProps, BiConsumer<FTFilter, Integer> convertProcFunc, Collection<QFilter> srcFilters) {
        // Any null or empty argument makes this a no-op, and the callback is never invoked.
        if (convertProcFunc == null || srcFilters == null || srcFilters.isEmpty() || esFilterProps == null || esFilterProps.isEmpty()) {
            return;
        }

        // collectFilterInfos is given only the mapped property names, and the lambda receives each
        // collected filter with an index.
        QFilterBuilder.collectFilterInfos(srcFilters, (filter, index) -> {
            // The filter's property is expected to be a key of esFilterProps; the pair gives the
            // ES field and its data type.
            PairTuple<String, FTDataType> esProp = esFilterProps.get(filter.getProperty());
            Object value = filter.getValue();

            // Only string fields under text-match operators pass through trimWildcardKeys with
            // Pre_Suffix; other values are used as they are.
            if (FTDataType.STRING.equals(esProp.getValue())) {
                switch (filter.getCP().toLowerCase()) {
                    case "like":
                    case "match":
                    case "ftlike":
                    case "ilike": {
                        value = WildcardMatcher.trimWildcardKeys(WildcardPositionEnum.Pre_Suffix, value);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            FTValue ftValue;
            // Example: an in filter with value [1, 2] becomes an FTValue of two values, while a
            // scalar 5 becomes a one-element array.
            if (value instanceof Collection) {
                ftValue = FTValue.normal(esProp.getValue(), ((Collection) value).toArray());
            } else {
                ftValue = FTValue.normal(esProp.getValue(), new Object[]{value});
            }

            // An unsupported operator throws KDException from inside the callback.
            convertProcFunc.accept(new FTFilter(esProp.getKey(), ElasticSearchHelper.convertFilterQCP(filter.getCP(), textMatchMode), ftValue), index);
        }, esFilterProps.keySet().toArray(new String[0]));
    }

    /**
     * 将QFilter转换为ES过滤条件
     *
     * @param textMatchMode 字符串的QFilter比较符的ES等效匹配模式
     * @param esFilterProps 需要被转换的属性列表, key=QFilter属性, value=(ES属性, ES数据类型)
     * @param srcFilters 被转换的QFilter源, for filters
     */
    public static void convertQFilterToESFilter(ESTextMatchModeEnum textMatchMode, Map<String, PairTuple<String, FTDataType>> esFilterProps, BiConsumer<FTFilter, Integer> convertProcFunc, QFilter... srcFilters) {
        // Wraps the varargs in a list and delegates; results still arrive through the callback.
        ElasticSearchHelper.convertQFilterToESFilter(textMatchMode, esFilterProps, convertProcFunc, Arrays.asList(srcFilters));
    }

    /**
     * 将QFilter转换为ES过滤条件
     *
     * @param textMatchMode 字符串的QFilter比较符的ES等效匹配模式
     * @param esFilterProps 需要被转换的属性列表, key=QFilter属性, value=(ES属性, ES数据类型)
     * @param srcFilters 被转换的QFilter源, for filters
     */
    public static List<FTFilter> convertQFilterToESFilter(ESTextMatchModeEnum textMatchMode, Map<String, PairTuple<String, FTDataType>> esFilterProps, Collection<QFilter> srcFilters) {
        // Collects converted filters in callback order; returns an empty list when nothing is
        // converted.
        List<FTFilter> esFilters = new LinkedList<>();

        ElasticSearchHelper.convertQFilterToESFilter(textMatchMode, esFilterProps, (f, i) -> esFilters.add(f), srcFilters);

        return esFilters;
    }

    /**
     * Rebuilds an FTValue of the same kind: language and pinyin values are enumerated again as
     * String arrays, and other values keep their data type and value array; null returns null.
     */
    public static FTValue cloneFTValue(FTValue src) {
        if (src == null) {
            return null;
        }

        FTValue newValue;
        if (src.isLang()) {
            newValue = FTValue.lang(src.getLang(), IDataValueUtil.enumerateObjectToArray(src.getValues(), String.class));
        } else if (src.isPinyin()) {
            newValue = FTValue.pinyin(IDataValueUtil.enumerateObjectToArray(src.getValues(), String.class));
        } else {
            newValue = FTValue.normal(src.getDataType(), src.getValues());
        }

        return newValue;
    }

}
