/*
 * Resolves which accounts of an account table an accounting organization may use, and returns that
 * set as filters, id collections, loaded objects or DataSets. Most paths go through
 * queryAccountIds, which merges two queries on bd_accountview: globally shared approved accounts
 * (control strategy "5", status "C") and accounts linked to the organizations through a join on
 * t_bd_account_u. Single-organization lookups without extra filters are kept in an entity-local
 * cache. Separate raw-SQL methods read account versions whose validity overlaps a date window, and
 * three synchronized probes cache whether any account has a given control strategy.
 */
package kd.fi.bd.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Static-only helper; its only state is a per-thread map of serialized base-data filters plus
 * entries held by EntityLocalCacheService.
 */
public class AccountUtils {

    private static final Log logger = LogFactory.getLog(AccountUtils.class);

    /**
     * Per-thread map from organization id to a Base64 string of that organization's serialized
     * base-data filter, filled lazily by getBaseDataFilter.
     */
    private static final ThreadLocal<Map<Long, String>> ORG_FILTER_THL = ThreadLocals.create();

    /**
     * Every member is static, so no instance is ever needed.
     */
    private AccountUtils() {
        // 私有构造方法
    }

    /**
     * 查询可用的末级科目列表
     * 
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param date 启用日期
     * @return 末级科目
     */
    public static List<Long> getLeafAccountIds(final long orgId, final long accountTableId, final Date date) {
        // Passes LEAF_FILTER as the extra condition, so only enabled accounts with isleaf '1' that
        // are valid on date are returned; a null date selects the current version.
        return getAccountIds(orgId, accountTableId, date, LEAF_FILTER);
    }

    /**
     * 查询可用的科目id列表
     * 
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param date 启用日期
     * @param customFilter 额外条件
     * @return 科目id集合
     */
    public static List<Long> getAccountIds(final long orgId, final long accountTableId, final Date date,
        final QFilter customFilter) {
        // Loads only the id field through getAccountDOs and maps each object to its id, keeping
        // the order of the loaded array; repeated ids are not removed here.
        return AccountUtils.getAccountDOs(orgId, accountTableId, date, customFilter, "id").stream()
            .map(x -> x.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 查询可用的科目id集合
     * 
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param date 启用日期
     * @return 科目id集合
     */
    public static Set<Long> getAccountIdSet(final long orgId, final long accountTableId, final Date date,
        final QFilter customFilter) {
        // Same query as getAccountIds but collected into a Set, so repeated ids collapse and order
        // is not kept.
        return AccountUtils.getAccountDOs(orgId, accountTableId, date, customFilter, "id").stream()
            .map(x -> x.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Shared leaf condition comparing isleaf with the char '1'; one instance is reused by every
     * method that adds a leaf restriction.
     */
    private static final QFilter LEAF_FILTER = new QFilter("isleaf", QCP.equals, '1');

    /**
     * 查询可用的末级科目列表
     * 
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param date 启用日期
     * @return 末级科目
     */
    public static List<DynamicObject> getLeafAccountDOs(final long orgId, final long accountTableId, final Date date,
        QFilter customFilter, final String... fields) {
        // isOnlyLeaf true makes getAccountFilter combine LEAF_FILTER with customFilter before the
        // id query runs.
        return getAccountDOs(orgId, accountTableId, date, true, customFilter, fields);
    }

    public static List<DynamicObject> getLeafAccountDOs(final long orgId, final long accountTableId, final Date date,
        final String... fields) {
        // A null custom filter is skipped by getAccountFilter, so only validity, enable and leaf
        // conditions apply.
        return getLeafAccountDOs(orgId, accountTableId, date, null, fields);
    }

    public static List<DynamicObject> getAccountDOs(final long orgId, final long accountTableId, final Date date,
        QFilter customFilter, final String... fields) {
        // Non-leaf variant: every enabled account valid on date that the organization can use.
        return getAccountDOs(orgId, accountTableId, date, false, customFilter, fields);
    }

    /**
     * 查询可用的科目列表
     * 
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param date 有效日期，为空时查询当前版本科目
     * @param isOnlyLeaf 是否只查询末级科目
     * @param customFilter 其他过滤条件
     * @param fields 返回的字段列表
     * @return 科目列表
     */
    @Deprecated
    public static List<DynamicObject> getAccountDOs(final long orgId, final long accountTableId, final Date date,
        final boolean isOnlyLeaf, QFilter customFilter, final String... fields) {
        // The returned builder holds a single id-IN filter; date, enable, leaf and custom
        // conditions were already applied while those ids were queried.
        QFBuilder qfBuilder = getAccountFilter(orgId, accountTableId, date, isOnlyLeaf, customFilter);
        // Logs the resolved filter only when debug tracing is switched on.
        if (DebugTrace.enable()) {
            logger.info("getAccountDOs getAccountFilter : {} ", DebugTraceHelper.toString(qfBuilder));
        }
        // With no field list, full objects come from the business-data cache as a map keyed by
        // primary key, and its values are copied into a new list.
        if (Objects.isNull(fields) || fields.length == 0) {
            return new ArrayList<>(BusinessDataServiceHelper
                .loadFromCache("bd_accountview", qfBuilder.toArray()).values());
        }
        // With a field list, only the named properties are loaded, joined into one select string
        // such as "id,number,name".
        DynamicObject[] accountDOs =
            BusinessDataServiceHelper.load("bd_accountview", String.join(",", fields), qfBuilder.toArray());
        return Stream.of(accountDOs).collect(Collectors.toList());
    }

    /**
     * Returns accounts as a DataSet instead of objects, with the same validity rules as
     * getAccountFilter and rows ordered by id.
     */
    @Deprecated
    public static DataSet getAccountDataSet(final long orgId, final long accountTableId, final Date date,
        final boolean isOnlyLeaf, QFilter customFilter, final String... fields) {
        // Defaults to selecting only id, because queryAccountDataSet rejects an empty select
        // string.
        String[] selectFields;
        if (Objects.isNull(fields) || fields.length == 0) {
            selectFields = new String[] {"id"};
        } else {
            selectFields = fields;
        }
        // Collects the same validity, enable, custom and leaf conditions as getAccountFilter; here
        // they go straight to queryAccountDataSet as extra filters on its id query.
        QFBuilder qfBuilder = new QFBuilder();
        // 每个科目时间范围内包含该日期，即该科目有效。 开始日期 <= X；结束日期>X
        if (Objects.isNull(date)) {
            // 查询当前科目
            qfBuilder.add("enddate", QCP.equals, AccountVersionUtil.getEndDate());
        } else {
            // Example: a version whose enddate is day D is excluded when date is D and included
            // when date is the day before, so on a boundary day only the following version
            // matches.
            qfBuilder.add("startdate", QCP.less_equals, date);
            qfBuilder.add("enddate", QCP.large_than, date);
        }

        // Only enabled accounts, where enable holds the string "1".
        qfBuilder.add("enable", QCP.equals, "1");
        if (!Objects.isNull(customFilter)) {
            qfBuilder.add(customFilter);
        }
        if (isOnlyLeaf) {
            qfBuilder.add(LEAF_FILTER);
        }
        // Sorts by id; the single organization becomes a one-element set inside
        // queryAccountDataSet.
        return queryAccountDataSet(orgId, accountTableId, String.join(",", selectFields), qfBuilder.toList(), "id");

    }

    /**
     * 根据组织id和科目表id获取对应的科目过滤条件
     *
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param date 有效日期，为空时查询当前版本科目
     * @param isOnlyLeaf 是否只过滤末级科目
     * @param customFilter 额外条件
     * @return 科目过滤条件
     */
    @Deprecated
    public static QFBuilder getAccountFilter(final long orgId, final long accountTableId, final Date date,
        final boolean isOnlyLeaf, final QFilter customFilter) {
        // The conditions gathered here are only inputs to the id query; this builder is discarded
        // once the ids are known.
        QFBuilder qfBuilder = new QFBuilder();
        // 每个科目时间范围内包含该日期，即该科目有效。 开始日期 <= X；结束日期>X
        if (Objects.isNull(date)) {
            // 查询当前科目
            qfBuilder.add("enddate", QCP.equals, AccountVersionUtil.getEndDate());
        } else {
            qfBuilder.add("startdate", QCP.less_equals, date);
            qfBuilder.add("enddate", QCP.large_than, date);
        }
        qfBuilder.add("enable", QCP.equals, "1");
        if (!Objects.isNull(customFilter)) {
            qfBuilder.add(customFilter);
        }
        if (isOnlyLeaf) {
            qfBuilder.add(LEAF_FILTER);
        }
        // Runs queryAccountIds immediately, so the database is read when the filter is built, not
        // when it is later used.
        QFilter accountDataFilter = getAccountDataFilter(orgId, accountTableId, qfBuilder.toList());
        // A fresh builder carrying only the id-IN filter is returned, since every id in it already
        // meets the date, enable and leaf conditions.
        qfBuilder = new QFBuilder();
        qfBuilder.add(accountDataFilter);
        return qfBuilder;
    }

    /**
     * 根据组织id获取对应的基础资料权限过滤条件
     * 
     * @param orgId 组织id
     * @return 科目基础资料过滤条件
     */
    @Deprecated
    @SdkDeprecated
    public static QFilter getBaseDataFilter(final long orgId) {
        // The map is created on first use in each thread and stored in the thread-local so later
        // calls on that thread reuse it.
        Map<Long, String> filterMap = ORG_FILTER_THL.get();
        if (filterMap == null) {
            filterMap = new HashMap<>(1);
            ORG_FILTER_THL.set(filterMap);
        }
        // 按组织在当前线程内缓存序列化后的过滤条件
        String filterStr = filterMap.computeIfAbsent(orgId, k -> SerializationUtils
            .serializeToBase64(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId)));
        // Each call deserializes a new QFilter from the cached string, so a caller that changes
        // the returned filter does not affect what later callers receive.
        return (QFilter)SerializationUtils.deSerializeFromBase64(filterStr);
    }

    /**
     * 获取科目过滤条件，包含全局共享科目和指定组织范围内核算的科目
     * 
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @return 科目过滤条件
     */
    public static QFilter getAccountDataFilter(final long orgId, final long accountTableId) {
        // Evaluates the id query now with no extra filters; for a single organization this path
        // can be served from the cache in queryAccountIds.
        return new QFilter("id", QCP.in, queryAccountIds(orgId, accountTableId, null));
    }

    /**
     * 获取科目过滤条件，包含全局共享科目和指定组织范围内核算的科目
     * 
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param otherFilters 其他过滤条件
     * @return 科目过滤条件
     */
    public static QFilter getAccountDataFilter(final long orgId, final long accountTableId,
        final List<QFilter> otherFilters) {
        // Non-empty otherFilters bypass the cache in queryAccountIds, so the ids are queried on
        // every call.
        return new QFilter("id", QCP.in, queryAccountIds(orgId, accountTableId, otherFilters));
    }

    /**
     * 获取科目过滤条件
     *
     * @param orgIds 核算组织集合
     * @param accountTableId 科目表id
     * @return 科目过滤条件
     */
    public static QFilter getAccountDataFilter(final Set<Long> orgIds, final long accountTableId) {
        // Null otherFilters is accepted; queryAccountIds treats it like an empty list.
        return getAccountDataFilter(orgIds, accountTableId, null);
    }

    /**
     * 获取科目过滤条件
     *
     * @param orgIds 核算组织集合
     * @param accountTableId 科目表id
     * @param otherFilters 其他过滤条件
     * @return 科目过滤条件
     */
    public static QFilter getAccountDataFilter(final Set<Long> orgIds, final long accountTableId,
        final List<QFilter> otherFilters) {
        // With more than one organization the id set is never cached; a null or empty set raises
        // KDBizException from queryAccountIds.
        return new QFilter("id", QCP.in, queryAccountIds(orgIds, accountTableId, otherFilters));
    }

    /**
     * 校验指定组织是否存在范围内核算科目
     * 
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param otherFilters 其他过滤值
     * @return true-存在，false-不存在
     */
    public static boolean existUseRangeAccountByOrg(final long orgId, final long accountTableId,
        List<QFilter> otherFilters) {
        // Wraps the single organization into a one-element set for the set-based check.
        Set<Long> orgIds = new HashSet<>(1);
        orgIds.add(orgId);
        return existUseRangeAccountByOrg(orgIds, accountTableId, otherFilters);
    }

    /**
     * 校验指定组织是否存在范围内核算科目
     * 
     * @param orgIds 核算组织集合
     * @param accountTableId 科目表id
     * @param otherFilters 其他过滤值
     * @return true-存在，false-不存在
     */
    @Deprecated
    public static boolean existUseRangeAccountByOrg(final Set<Long> orgIds, final long accountTableId,
        List<QFilter> otherFilters) {
        // A null or empty organization set is rejected before any query runs.
        if (Objects.isNull(orgIds) || orgIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("查询“核算组织”不能为空。", "AccountUtils_1", "fi-bd-common"));
        }
        // First pass: globally shared accounts (ctrlstrategy "5") that are approved (status "C")
        // in this table, whatever the organization.
        List<QFilter> globalShareFilters = new ArrayList<>(10);

        if (Objects.nonNull(otherFilters) && !otherFilters.isEmpty()) {
            globalShareFilters.addAll(otherFilters);
        }
        globalShareFilters.add(new QFilter("accounttable", QCP.equals, accountTableId));
        globalShareFilters.add(new QFilter("ctrlstrategy", QCP.equals, "5"));
        globalShareFilters.add(new QFilter("status", QCP.equals, "C"));
        boolean exists = QueryServiceHelper.exists("bd_accountview", globalShareFilters.toArray(new QFilter[0]));
        // A shared account counts for every organization, so finding one returns true without
        // running the join query.
        if (exists) {
            return exists;
        }

        // Second pass: rows of this table linked to any of the organizations through
        // t_bd_account_u; no control-strategy or status condition is added here.
        List<QFilter> useRangeFilters = new ArrayList<>(10);
        if (Objects.nonNull(otherFilters) && !otherFilters.isEmpty()) {
            useRangeFilters.addAll(otherFilters);
        }

        useRangeFilters.add(new QFilter("accounttable", QCP.equals, accountTableId));
        // The joined SQL gets one placeholder per organization, bound in order to the values of
        // orgIds.toArray(); three organizations give three placeholders.
        QFilter useRange = QFilter.joinSQL("bd_accountview",
            "inner join t_bd_account_u u on u.fdataid=bd_accountview.fid and u.fuseorgid in "
                + QFilterBuilder.buildSQLParamHolder(orgIds.size()),
            orgIds.toArray());
        useRangeFilters.add(useRange);
        exists = QueryServiceHelper.exists("bd_accountview", useRangeFilters.toArray(new QFilter[0]));
        return exists;
    }

    /**
     * 查询全局共享科目和指定组织范围内核算的科目id
     *
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param filters 其他过滤条件
     * @return 科目id集合
     */
    @Deprecated
    public static Set<Long> queryAccountIds(final long orgId, final long accountTableId, final List<QFilter> filters) {
        // Single-organization form; only this shape can reach the cache branch, and only when
        // filters is null or empty.
        Set<Long> orgIds = new HashSet<>(1);
        orgIds.add(orgId);
        return queryAccountIds(orgIds, accountTableId, filters);
    }

    /**
     * 查询全局共享科目和指定组织范围内核算的科目id
     *
     * @param orgIds 核算组织集合
     * @param accountTableId 科目表id
     * @param filters 其他过滤条件
     * @return 科目id集合
     */
    @Deprecated
    public static Set<Long> queryAccountIds(final Set<Long> orgIds, final long accountTableId,
        List<QFilter> filters) {
        // Validation comes before the loader is built, so an empty set fails even when a cached
        // entry exists.
        if (Objects.isNull(orgIds) || orgIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("查询“核算组织”不能为空。", "AccountUtils_1", "fi-bd-common"));
        }
        // The loader captures orgIds, accountTableId and filters; it runs either directly or
        // through the cache service, which uses it to fill the entry.
        Supplier<Object> accountIdLoader = () -> {
            List<QFilter> globalShareFilters = new ArrayList<>(10);
            List<QFilter> useRangeFilters = new ArrayList<>(10);
            // The same caller filters go into both lists so the two queries are narrowed
            // identically.
            if (Objects.nonNull(filters) && !filters.isEmpty()) {
                globalShareFilters.addAll(filters);
                useRangeFilters.addAll(filters);
            }
            // Shared branch: this table, ctrlstrategy "5" and status "C".
            globalShareFilters.add(new QFilter("accounttable", QCP.equals, accountTableId));
            globalShareFilters.add(new QFilter("ctrlstrategy", QCP.equals, "5"));
            globalShareFilters.add(new QFilter("status", QCP.equals, "C"));
            // Use-range branch: this table plus the t_bd_account_u join added below.
            useRangeFilters.add(new QFilter("accounttable", QCP.equals, accountTableId));

            QFilter useRange = QFilter.joinSQL("bd_accountview",
                "inner join t_bd_account_u u on u.fdataid=bd_accountview.fid and u.fuseorgid in "
                    + QFilterBuilder.buildSQLParamHolder(orgIds.size()),
                orgIds.toArray());

            useRangeFilters.add(useRange);

            // The HashSet merges both results; an account returned by both queries appears once.
            Set<Long> accountIds = new HashSet<>(10);
            // Each DataSet is fully iterated to copy out its ids.
            try (DataSet globalShareDataSet = QueryServiceHelper.queryDataSet(AccountUtils.class.getName(),
                "bd_accountview", "id", globalShareFilters.toArray(new QFilter[0]), null)) {
                for (Row row : globalShareDataSet) {
                    accountIds.add(row.getLong("id"));
                }
            }

            try (DataSet useRangeDataSet = QueryServiceHelper.queryDataSet(AccountUtils.class.getName(),
                "bd_accountview", "id", useRangeFilters.toArray(new QFilter[0]), null)) {
                for (Row row : useRangeDataSet) {
                    accountIds.add(row.getLong("id"));
                }
            }
            return accountIds;
        };
        // Caching stays on unless the parameter read here turns it off; the default passed is
        // true.
        boolean enableCache = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.bd.account.enableRegCache", true);
        // Only one organization with no extra filters is cached, because the key carries only the
        // table and organization; every other call runs the loader.
        if (enableCache && orgIds.size() == 1 && CollectionUtils.isEmpty(filters)) {

            // Expiry comes from a parameter with a default of 108000 and is handed to the cache
            // service unchanged.
            int expireTime = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.account.regCacheExpireTime", 108000);
            Long orgId = orgIds.iterator().next();
            // Key example: table 100 and organization 7 give "RegCache100-7"; the cached value is
            // cast back to Set<Long>.
            return (Set<Long>)new EntityLocalCacheService<Object>("bd_accountview").getOrLoad("RegCache" + accountTableId + "-" + orgId.toString(), accountIdLoader, expireTime);
        }
        // Uncached path runs both queries on every call.
        return (Set<Long>)accountIdLoader.get();
    }


    @SdkDeprecated
    @Deprecated
    public static DataSet queryAccountDataSet(final long orgId, final long accountTableId, final String selectFields,
        final List<QFilter> otherFilters) {
        // A null order leaves rows in the order the chunk unions produce.
        return queryAccountDataSet(orgId, accountTableId, selectFields, otherFilters, null);
    }

    /**
     * 获取科目数据集，包含全局共享科目和指定组织范围内核算的科目
     * 
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param selectFields 查询字段列表
     * @param otherFilters QFilter过滤值
     * @param orderBys 排序
     * @return 科目DataSet
     */
    @SdkDeprecated
    @Deprecated
    public static DataSet queryAccountDataSet(final long orgId, final long accountTableId, final String selectFields,
        final List<QFilter> otherFilters, final String orderBys) {
        // Wraps the organization into a set and forwards the order string unchanged.
        Set<Long> orgIds = new HashSet<>(1);
        orgIds.add(orgId);
        return queryAccountDataSet(orgIds, accountTableId, selectFields, otherFilters, orderBys);
    }

    /**
     * 获取科目数据集，包含全局共享科目和指定组织范围内核算的科目
     * 
     * @param orgIds 组织列表
     * @param accountTableId 科目表id
     * @param selectFields 查询字段列表
     * @param otherFilters QFilter过滤值
     * @param orderBys 排序
     * @return 科目DataSet
     */
    @SdkDeprecated
    @Deprecated
    public static DataSet queryAccountDataSet(final Set<Long> orgIds, final long accountTableId,
        final String selectFields, final List<QFilter> otherFilters, final String orderBys) {
        // A null or empty select string is rejected before the id query runs.
        if (Objects.isNull(selectFields) || selectFields.length() == 0) {
            throw new KDBizException(ResManager.loadKDString("查询字段不能为空。", "AccountUtils_2", "fi-bd-common"));
        }
        // Ids are resolved first and the selected fields are then read by id, so the caller's
        // filters only decide which ids qualify.
        Set<Long> accountIds = queryAccountIds(orgIds, accountTableId, otherFilters);

        DataSet accountDataSet = null;

        // Ids are split into chunks of at most 1999 per IN list; 4500 ids give chunks of 1999,
        // 1999 and 502, that is three queries unioned in order.
        for (List<Long> idList : Lists.partition(new ArrayList<>(accountIds), 1999)) {
            DataSet dataSet = QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), "bd_accountview",
                selectFields, new QFilter[] {new QFilter("id", QCP.in, idList)}, null);
            if (null == accountDataSet) {
                accountDataSet = dataSet;
            } else {
                accountDataSet = accountDataSet.union(dataSet);
            }
        }
        // orderBys is split on commas into separate sort keys, so "number,id" becomes two keys; no
        // sorting is done when no chunk was queried.
        if (null != accountDataSet && StringUtils.isNotEmpty(orderBys)) {
            accountDataSet = accountDataSet.orderBy(orderBys.split(","));
        }
        // With no ids the loop never runs, so an empty DataSet with no fields is returned instead
        // of null.
        if (null == accountDataSet) {
            accountDataSet = Algo.create(AccountUtils.class.getName()).createDataSet(Collections.emptyIterator(),
                new RowMeta(new Field[] {}));
        }
        return accountDataSet;
    }

    /**
     * Returns the ids of usable accounts whose number matches any segment of the given long
     * numbers and whose version is valid on endDate.
     */
    @Deprecated
    public static Set<Long> getSuperAccIds(final long orgId, final Set<String> numbers, final Long accountableId,
        Date endDate) {
        // Each long number is split on "_" and every segment is kept, so "1001_100101" adds "1001"
        // and "100101".
        Set<String> superNumbers = new HashSet<>(16);
        numbers.forEach(v -> {
            String[] split = v.split("_");
            superNumbers.addAll(Arrays.asList(split));
        });
        // Version validity here includes both ends: startdate <= endDate and enddate >= endDate.
        QFilter atFilter = new QFilter("startdate", "<=", endDate);
        atFilter.and(new QFilter("enddate", ">=", endDate));
        atFilter.and(new QFilter("number", QCP.in, superNumbers));
        // Goes through queryAccountIds for the organization's shared and use-range accounts; the
        // extra filter means the cache is not used.
        return queryAccountIds(orgId, accountableId, Collections.singletonList(atFilter));
    }

    /**
     * 以 Map 形式批量加载科目集合
     *
     * @param orgId 组织id
     * @param accttableId 科目表Id
     * @param onlyLeaf 是否末级科目
     * @param filters 其他过滤条件
     * @param fields 查询科目内容
     * @return 科目集合
     */
    @Deprecated
    public static Map<Long, DynamicObject> loadAccounts(final long orgId, final long accttableId,
        final boolean onlyLeaf, List<QFilter> filters, final String[] fields) {
        // The leaf restriction is appended to the caller's list, so filters must accept additions
        // and holds LEAF_FILTER after the call.
        if (onlyLeaf) {
            filters.add(LEAF_FILTER);
        }
        Set<Long> ids = queryAccountIds(orgId, accttableId, filters);
        QFilter fids = new QFilter("id", QCP.in, ids);
        // Plain rows with only the named fields are returned; fields must include id because the
        // map key reads it.
        DynamicObjectCollection result =
            QueryServiceHelper.query("bd_accountview", String.join(",", fields), new QFilter[] {fids});
        // Keyed by id; Collectors.toMap throws IllegalStateException if an id repeats.
        return result.stream().collect(Collectors.toMap(x -> (x.getLong("id")), x -> x));
    }

    /**
     * 获取长编码中包含指定科目编码的科目信息
     *
     * @param numbers 指定科目编码
     * @param endPeriod 截止期间id
     * @param pOrg 核算组织id
     * @param accountableId 科目表id
     * @return DS
     */
    @Deprecated
    public static DataSet getAllLeafAcct(final Set<String> numbers, final Long endPeriod, final Long pOrg,
        final Long accountableId) {

        // Collects ids whose long number contains one of the given numbers as a whole segment.
        Set<Long> ids = new HashSet<>(100);
        // Restricts to accounts valid at the end date of the endPeriod period and usable by pOrg.
        QFilter atFilter = getBaseAcctFilter(endPeriod, pOrg, accountableId, null, null);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
            AccountUtils.class.getName() + "#getAcctLongNumber", "bd_accountview", "id,longnumber",
            atFilter.toArray(), null)) {
            // A row can match several segments; adding it to the set keeps it once.
            for (Row row : dataSet) {
                String longnumber = row.getString("longnumber");
                String[] split = longnumber.split("_");
                for (String s : split) {
                    if (numbers.contains(s)) {
                        ids.add(row.getLong("id"));
                    }
                }
            }
            // The id filter is built before try-with-resources closes the first DataSet; the
            // second DataSet returned below stays open for the caller.
            QFilter filter = new QFilter("id", QCP.in, ids);

            // parent.id and parent.number appear in the result under the aliases parent and pnum.
            return QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + "#getAllLeafAcct",
                "bd_accountview",
                "id,masterid,parent.id parent,parent.number pnum,number," + "level,isleaf,dc,isassist,isqty",
                filter.toArray(), null);
        }
    }

    /**
     * Builds an id-IN filter for accounts of the table that the organization can use and that are
     * valid at the end date of the given period.
     */
    public static QFilter getBaseAcctFilter(final Long endPeriod, final Long orgId, final Long accountableId,
        final Set<Long> masterIdSet, final List<Long> accountList) {
        // Reads only the period's enddate, which becomes the validity date for the account
        // versions.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
            new QFilter("id", QCP.equals, endPeriod).toArray());
        // Both ends are inclusive: startdate <= period end and enddate >= period end.
        QFilter atFilter = new QFilter("startdate", "<=", period.getDate("enddate"));
        atFilter.and(new QFilter("enddate", QCP.large_equals, period.getDate("enddate")));
        if (null != masterIdSet) {
            atFilter.and(new QFilter("masterid", QCP.in, masterIdSet));
        }
        if (null != accountList) {
            atFilter.and(new QFilter("id", QCP.in, accountList));
        }
        // The ids are queried now through queryAccountIds and returned as an id-IN filter.
        return getAccountDataFilter(orgId, accountableId, Collections.singletonList(atFilter));
    }

    /**
     * 查询指定期间内存在的历史时期科目
     *
     * @param orgId 组织
     * @param accountTableId 科目表
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 科目id集合
     */
    @Deprecated
    public static Set<Long> queryHistoryAcctIds(final long orgId, final long accountTableId, final Date startDate,
        final Date endDate) {
        // Selects a.fid, which the DataSet exposes under the column name fid.
        String selectFields = "a.fid";
        Set<Long> actIds = new HashSet<>(16);
        try (DataSet acctHisDataSet =
            queryHistoryAcct(orgId, accountTableId, startDate, endDate, selectFields, null)) {
            // Ids from all three branches are collected; the DataSet has already been made distinct.
            for (Row row : acctHisDataSet) {
                actIds.add(row.getLong("fid"));
            }
        }
        return actIds;
    }

    /**
     * 查询指定期间内存在的历史时期科目列表
     *
     * @param orgId 组织
     * @param accountTableId 科目表
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 科目DS
     */
    @Deprecated
    public static DataSet queryHistoryAcct(final long orgId, final long accountTableId, final Date startDate,
        final Date endDate, final String selectFields, final SqlBuilder sql) {

        // First branch: globally shared, approved accounts of the table.
        SqlBuilder shareSql = new SqlBuilder();
        shareSql.append("SELECT ").append(selectFields);
        shareSql.append(" FROM t_bd_account a where a.fctrlstrategy = '5' AND a.fstatus = 'C' ");
        shareSql.append(" and a.faccounttableid = ?", accountTableId);
        // 科目有效期与查询期间有交集
        shareSql.append(" and a.fstartdate < ? ", endDate);
        // Overlap test: a version from s to e overlaps the window when s < endDate and e >=
        // startDate; a version ending exactly on startDate still counts, one starting on endDate
        // does not.
        shareSql.append(" and a.fenddate >= ? ", startDate);
        // The extra builder is appended as is with no connector, so its text must start with its
        // own "and" clause.
        shareSql.appendSqlBuilder(sql);
        DataSet shareDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), shareSql);

        // Second branch: accounts created by the organization, with no control-strategy or status
        // condition.
        SqlBuilder createSql = new SqlBuilder();
        createSql.append("SELECT ").append(selectFields);
        createSql.append(" from t_bd_account a where ");
        createSql.append(" a.faccounttableid = ?", accountTableId);
        createSql.append(" and a.fcreateorgid = ?", orgId);
        // 科目有效期与查询期间有交集
        createSql.append(" and a.fstartdate < ? ", endDate);
        createSql.append(" and a.fenddate >= ? ", startDate);
        createSql.appendSqlBuilder(sql);
        DataSet createDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), createSql);

        // 范围内核算
        SqlBuilder useregSql = new SqlBuilder();
        // Third branch: accounts assigned to the organization through t_bd_accountusereg.
        useregSql.append("SELECT ").append(selectFields);
        useregSql.append(
            " FROM t_bd_accountusereg as u inner join t_Bd_account as a on a.fid=u.fdataid  where ");
        useregSql.append(" a.faccounttableid = ?", accountTableId);
        useregSql.append(" and u.fuseorgid = ?", orgId);
        // 科目有效期与查询期间有交集
        useregSql.append(" and a.fstartdate < ? ", endDate);
        useregSql.append(" and a.fenddate >= ? ", startDate);
        useregSql.appendSqlBuilder(sql);
        DataSet useregDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), useregSql);
        // union stacks the three branches and distinct removes rows found in more than one, such
        // as a shared account that is also assigned to the organization.
        return shareDataSet.union(createDataSet).union(useregDataSet).distinct();
    }

    /**
     * 查询指定期间内存在的历史时期科目列表
     *
     * @param orgId 组织
     * @param accountTableId 科目表
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 科目DS
     */
    @Deprecated
    public static DataSet queryHistoryAcct(final List<Long> orgId, final long accountTableId, final Date startDate,
        final Date endDate, final String selectFields, final SqlBuilder filterBuilder) {

        // List form: the same branches for several organizations plus a fourth through
        // t_bd_account_u; a null date leaves that side of the window open.
        SqlBuilder shareSql = new SqlBuilder();
        shareSql.append("SELECT ").append(selectFields);
        shareSql.append(" FROM t_bd_account a ");
        shareSql.append(" where a.fctrlstrategy = '5' AND a.fstatus = 'C' ");
        shareSql.append(" and a.faccounttableid = ?", accountTableId);
        // 科目有效期与查询期间有交集
        if (endDate != null) {
            // When endDate is null this bound is omitted, so versions starting at any time
            // qualify.
            shareSql.append(" and a.fstartdate < ? ", endDate);
        }
        if (startDate != null) {
            shareSql.append(" and a.fenddate >= ? ", startDate);
        }

        // Here the extra builder is prefixed with " and " and skipped when empty, unlike in the
        // single-organization overload.
        if (filterBuilder != null && !filterBuilder.isEmpty()) {
            shareSql.append(" and ").appendSqlBuilder(filterBuilder);
        }
        DataSet shareDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), shareSql);

        SqlBuilder createSql = new SqlBuilder();
        createSql.append("SELECT ").append(selectFields);
        createSql.append(" from t_bd_account a ");
        createSql.append(" where ");
        createSql.append(" a.faccounttableid = ?", accountTableId);
        // appendIn turns the organization list into an IN clause with one bound value per id.
        createSql.appendIn(" and a.fcreateorgid ", orgId.toArray());

        // 科目有效期与查询期间有交集
        if (endDate != null) {
            createSql.append(" and a.fstartdate < ? ", endDate);
        }
        if (startDate != null) {
            createSql.append(" and a.fenddate >= ? ", startDate);
        }

        if (filterBuilder != null && !filterBuilder.isEmpty()) {
            createSql.append(" and ").appendSqlBuilder(filterBuilder);
        }
        DataSet createDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), createSql);

        // 范围内核算
        SqlBuilder useregSql = new SqlBuilder();
        useregSql.append("SELECT ").append(selectFields);
        useregSql.append(
            " FROM t_bd_accountusereg as u inner join t_Bd_account as a on a.fid=u.fdataid ");
        useregSql.append(" where ");
        useregSql.append(" a.faccounttableid = ?", accountTableId);
        useregSql.appendIn(" and u.fuseorgid ", orgId.toArray());
        if (endDate != null) {
            useregSql.append(" and a.fstartdate < ? ", endDate);
        }
        if (startDate != null) {
            useregSql.append(" and a.fenddate >= ? ", startDate);
        }
        if (filterBuilder != null && !filterBuilder.isEmpty()) {
            useregSql.append(" and ").appendSqlBuilder(filterBuilder);
        }
        DataSet useregDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), useregSql);

        // Fourth branch: accounts linked through t_bd_account_u, the same table the use-range join
        // in queryAccountIds reads.
        SqlBuilder useSql = new SqlBuilder();
        useSql.append("SELECT ").append(selectFields);
        useSql.append(
            " FROM t_bd_account_u as u inner join t_Bd_account as a on a.fid=u.fdataid ");
        useSql.append(" where ");
        useSql.append(" a.faccounttableid = ?", accountTableId);
        useSql.appendIn(" and u.fuseorgid ", orgId.toArray());
        if (endDate != null) {
            useSql.append(" and a.fstartdate < ? ", endDate);
        }
        if (startDate != null) {
            useSql.append(" and a.fenddate >= ? ", startDate);
        }
        if (filterBuilder != null && !filterBuilder.isEmpty()) {
            useSql.append(" and ").appendSqlBuilder(filterBuilder);
        }
        DataSet useDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), useSql);

        // Rows from all four branches with duplicates removed.
        return shareDataSet.union(createDataSet).union(useregDataSet).union(useDataSet).distinct();
    }

    /**
     * synchronized on the class, so only one thread at a time checks and fills this entry; the
     * other two probes share the same lock.
     */
    public synchronized static boolean isHasGlobalShareData() {
        EntityLocalCacheService<Boolean> entityLocalCacheService = new EntityLocalCacheService<>("bd_accountview");
        Boolean isHasGlobalShareData = entityLocalCacheService.get("hasGlobalShareData");
        if (isHasGlobalShareData == null) {
            // Checks for any account, in any table, with ctrlstrategy '5'; the result is cached
            // with expiry argument 1.
            isHasGlobalShareData = QueryServiceHelper.exists("bd_accountview",
                new QFilter[] {new QFilter("ctrlstrategy", QCP.equals, Character.valueOf('5'))});
            entityLocalCacheService.set("hasGlobalShareData", isHasGlobalShareData, 1);
        }
        return isHasGlobalShareData.booleanValue();
    }

    /**
     * Same check-then-cache pattern for ctrlstrategy '6'.
     */
    public synchronized static boolean isHasControlScopeShareData() {
        EntityLocalCacheService<Boolean> entityLocalCacheService = new EntityLocalCacheService<>("bd_accountview");
        Boolean isHasControlScopeShareData = entityLocalCacheService.get("hasControlScopeShareData");
        if (isHasControlScopeShareData == null) {
            isHasControlScopeShareData = QueryServiceHelper.exists("bd_accountview",
                new QFilter[] {new QFilter("ctrlstrategy", QCP.equals, Character.valueOf('6'))});
            entityLocalCacheService.set("hasControlScopeShareData", isHasControlScopeShareData, 1);
        }
        return isHasControlScopeShareData.booleanValue();
    }

    /**
     * Same check-then-cache pattern for ctrlstrategy '7'.
     */
    public synchronized static boolean isHasPrivateData() {
        EntityLocalCacheService<Boolean> entityLocalCacheService = new EntityLocalCacheService<>("bd_accountview");
        Boolean isHasPrivateData = entityLocalCacheService.get("hasPrivateData");
        if (isHasPrivateData == null) {
            isHasPrivateData = QueryServiceHelper.exists("bd_accountview",
                new QFilter[] {new QFilter("ctrlstrategy", QCP.equals, Character.valueOf('7'))});
            entityLocalCacheService.set("hasPrivateData", isHasPrivateData, 1);
        }
        return isHasPrivateData.booleanValue();
    }

    /**
     * 通过科目主档数据ID取得其科目表ID
     *
     * @param masterId 科目主档id
     * @return 科目表id，不存在时返回null
     */
    public static Long getAccountTableIdByMasterId(long masterId) {
        // Several versions can share a master id; TOP 1 reads a single one of them.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select TOP 1 faccounttableid from t_bd_account where ");
        sqlBuilder.append(" fmasterid = ? ", masterId);
        try (DataSet ds =
            DB.queryDataSet("kd.fi.gl.util.AccountUtils.getAccountTableIdByMasterId", DBRoute.of("gl"), sqlBuilder);) {
            // A master id with no row gives null instead of an exception.
            if (!ds.hasNext()) {
                return null;
            }
            Row next = ds.next();
            return next.getLong("faccounttableid");
        }
    }

}
