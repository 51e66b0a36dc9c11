/*
 * Decides whether accounting business data already exists for a ledger account in given
 * organizations and periods. It runs a fixed list of checkers against the voucher index, balance,
 * initial balance, reconciliation-init and balance-log tables. The single-account path goes
 * through checkBizType, which narrows the orgs to those that own account books, caches per thread,
 * and returns the type of the first checker that finds a row; the exist helpers reduce that type
 * to a boolean. The batch path splits accounts and orgs into chunks, asks every checker for
 * org–account pairs and ORs their type values into a nested map. The balance checker works on
 * master ids, so its rows are mapped back to concrete account versions through use relations and
 * period dates.
 */
package kd.fi.bd.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.ext.fi.util.AppHelper;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.account.IgnoreIntegrationContext;

import org.apache.commons.lang3.StringUtils;

/**
 * description: contains biz data like voucher, balance
 */
public class BizHappenUtils {

    /**
     * Route "fi" that every checker query and executeCheckSql run against.
     */
    private static DBRoute ROUNTE_FI = DBRoute.of("fi");

    private static final Log LOG = LogFactory.getLog(BizHappenUtils.class);

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private BizHappenUtils() {
    }

    /**
     * Checkers in evaluation order. The single-account check stops at the first checker that
     * reports data, so this order decides which BizType is returned when several tables hold rows.
     * The batch check runs all of them and ORs their values, so order does not matter there.
     */
    private static List<BizHappenChecker> BIZ_CHECKERS = new ArrayList<>(4);

    static {
        // Voucher index is checked first, then balance, reconciliation data, initial balance and
        // the balance log.
        BIZ_CHECKERS.add(new SaveVoucherChecker());
        BIZ_CHECKERS.add(new BalanceChecker());
        BIZ_CHECKERS.add(new InitAccCurrentChecker());
        BIZ_CHECKERS.add(new ReciInitStateChecker());
        BIZ_CHECKERS.add(new InitBalanceChecker());
        BIZ_CHECKERS.add(new BalanceLogChecker());
    }

    /**
     * check biz type, not include shared account strategy, which should check it's parent account.
     *
     * @param accountId
     * @param orgIds
     * @param startDate later period, regardless period
     * @return
     */
    public static AccountBizCheckUtil.BizType checkBizType(long accountId, Set<Long> orgIds, Date startDate) {
        // When IgnoreIntegrationContext holds a value for the current context, every check is
        // bypassed and NONE is returned without touching the database.
        if (IgnoreIntegrationContext.instance.get() != null) {
            return AccountBizCheckUtil.BizType.NONE;
        }
        // Loads only the fields the private checkBizType needs: control strategy, master id, start
        // date and account table id.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview",
                "ctrlstrategy,masterid,startdate,accounttable_id",
                new QFilter("id", "=", accountId).toArray());
        // An unknown id is a hard error, not NONE, so callers cannot mistake a missing account for
        // one without business.
        if (null == account) {
            throw new KDBizException(String.format(ResManager.loadKDString("指定科目(%s)不存在。",
                "BizHappenUtils_1", "fi-bd-common", new Object[0]), accountId));
        } else {
            // For shared control strategies, or when no orgs are given, the org set is passed
            // through unchanged. An empty set later means no org condition in the SQL, that is,
            // all orgs.
            if (AccountVersionUtil.CTRL_SHARE_STRATEGY.contains(account.getString("ctrlstrategy")) || CollectionUtils.isEmpty(orgIds)) {
                return ThreadCache.get(buildCacheKey(accountId, orgIds, startDate),
                    () -> checkBizType(accountId, account, orgIds, startDate),
                    true);
            } else {
                // Otherwise the orgs are narrowed to those that own account books. If none remain,
                // no business can exist, and NONE is returned without caching or querying the
                // business tables.
                Set<Long> checkOrgs = getCheckOrgs(orgIds);
                if (CollectionUtils.isEmpty(checkOrgs)) {
                    return AccountBizCheckUtil.BizType.NONE;
                }
                // The cache key is built from the requested orgIds rather than checkOrgs, so a
                // repeated request with the same input hits the cache before any narrowing work.
                return ThreadCache.get(buildCacheKey(accountId, orgIds, startDate),
                    () -> checkBizType(accountId, account, checkOrgs, startDate),
                    true);
            }
        }
    }

    /**
     * check biz type, not include shared account strategy, which should check it's parent account.
     *
     * @param account
     * @param orgIds
     * @param startDate later period, regardless period
     * @return
     */
    public static AccountBizCheckUtil.BizType checkBizType(DynamicObject account, Set<Long> orgIds, Date startDate) {
        // Same flow as the id overload, but the caller supplies the account row. It must carry id,
        // ctrlstrategy, masterid, startdate and accounttable_id, because the private checkBizType
        // reads them.
        if (IgnoreIntegrationContext.instance.get() != null) {
            return AccountBizCheckUtil.BizType.NONE;
        }
        if (null == account) {
            throw new KDBizException(String.format(ResManager.loadKDString("指定科目(%s)不存在。",
                "BizHappenUtils_1", "fi-bd-common", new Object[0]), account));
        } else {
            long accountId = account.getLong("id");
            if (AccountVersionUtil.CTRL_SHARE_STRATEGY.contains(account.getString("ctrlstrategy")) || CollectionUtils.isEmpty(orgIds)) {
                return ThreadCache.get(buildCacheKey(accountId, orgIds, startDate),
                    () -> checkBizType(accountId, account, orgIds, startDate),
                    true);
            } else {
                // Same narrowing as the id overload: orgs without account books are dropped, and
                // an empty result short-circuits to NONE.
                Set<Long> checkOrgs = getCheckOrgs(orgIds);
                if (CollectionUtils.isEmpty(checkOrgs)) {
                    return AccountBizCheckUtil.BizType.NONE;
                }
                return ThreadCache.get(buildCacheKey(accountId, orgIds, startDate),
                    () -> checkBizType(accountId, account, checkOrgs, startDate),
                    true);
            }
        }
    }

    /**
     * Returns the subset of orgIds that appear as org on gl_accountbook rows with isbizunit = "1".
     * For example, with input {10, 20} where only 10 has such a book, the result is {10}. Empty or
     * null input yields a fresh empty set.
     */
    private static Set<Long> getCheckOrgs(Set<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashSet<>(8);
        }
        String orgInfo = String.valueOf(StringUtils.join(orgIds, ",").hashCode());
        // The per-thread cache key holds only the hash of the joined id string, so the key depends
        // on the set's iteration order as well as its members.
        String key = "fi.bd.BizHappenUtils_cache_getCheckOrgs_" + orgInfo;
        return ThreadCache.get(key, () -> {
            Set<Long> checkOrgIds = new HashSet<>(16);
            QFilter qFilter = new QFilter("isbizunit", "=", "1");
            // Always true here, because empty input has already returned above.
            if (CollectionUtils.isNotEmpty(orgIds)) {
                qFilter.and("org", "in", orgIds);
            }
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(BizHappenUtils.class.getName(),
                    "gl_accountbook", "org_id", qFilter.toArray(),null)) {
                // Reads the first column, org_id. An org with several books yields several rows, which
                // collapse in the set.
                dataSet.forEach(row -> checkOrgIds.add(row.getLong(0)));
            }
            return checkOrgIds;
        });
    }

    /**
     * Builds the per-thread key for account checks. For example, accountId 5 with null orgs and
     * null date gives "fi.bd.BizHappenUtils_cache_5__null". With orgs {1, 2}, the middle part is
     * the hashCode of the joined string "1,2".
     */
    private static String buildCacheKey(long accountId, Set<Long> orgIds, Date date) {
        String orgs = "";
        if (CollectionUtils.isNotEmpty(orgIds)) {
            orgs = String.valueOf(StringUtils.join(orgIds, ",").hashCode());
        }
        return String.format("fi.bd.BizHappenUtils_cache_%s_%s_%s", accountId, orgs, null == date ? "null" : date.toString());
    }

    /**
     * Has a different prefix from buildCacheKey, so a domain result and an account result never
     * share a key, even with equal numbers.
     */
    private static String buildDomainExistCacheKey(long masterId, long useOrgId, Date date) {
        return String.format("fi.bd.BizHappenUtils_domainexistcache_%s_%s_%s", masterId, useOrgId, null == date ? "null" : date.toString());
    }

    /**
     * Delegates with a null start date, which means no period restriction.
     */
    private static AccountBizCheckUtil.BizType checkBizType(long accountId, Set<Long> orgIds) {
        return checkBizType(accountId, orgIds, null);
    }

    /**
     * True when any checker finds a row for the account in the given orgs, in any period.
     */
    public static boolean exist(long accountId, Set<Long> orgIds) {
        // Parsing the call source from a fresh Throwable is costly, so it is done only while debug
        // tracing is on.
        if (DebugTrace.enable()) {
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.exist param - accountId: {}, orgIds: {}, callsource: {}", accountId, orgIds, callSource);
        }
        return AccountBizCheckUtil.BizType.NONE != checkBizType(accountId, orgIds, null);
    }

    /**
     * Like exist, but only periods returned by BDUtil.getLaterCrossPeriods(startDate) count. A
     * null startDate behaves exactly like exist.
     */
    public static boolean existOnLaterPeriods(long accountId, Set<Long> orgIds, Date startDate) {
        if (DebugTrace.enable()) {
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.existOnLaterPeriods param - accountId: {}, orgIds: {}, startDate: {}, callsource: {}",
                accountId, orgIds, startDate, callSource);
        }
        return AccountBizCheckUtil.BizType.NONE != checkBizType(accountId, orgIds, startDate);
    }

    /**
     * account exist any one biz is exist.
     *
     * @param accIds
     * @param orgIds
     * @return
     */
    public static boolean batchExist(Set<Long> accIds, Set<Long> orgIds) {
        // Returns true at the first account with business, so the remaining accounts are not
        // queried. Each exist call is cached per thread. Empty accIds give false.
        if (DebugTrace.enable()) {
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.batchExist param - accIds: {}, orgIds: {}, callsource: {}", accIds, orgIds, callSource);
        }
        // The cost log below is written only when no account had business, because the true path
        // returns before it.
        long tick = System.currentTimeMillis();
        int batchSize = 0;
        for (Long accId : accIds) {
            batchSize++;
            if (exist(accId, orgIds)) {
                if (DebugTrace.enable()) {
                    LOG.info("BizHappenUtils_checkBizType batchExist accId: {}, orgs:{}", accId, null == orgIds ? "null" : orgIds);
                }
                return true;
            }
        }
        LOG.info("BizHappenUtils_checkBizType batchExist cost: {} on batch size: {}",
            System.currentTimeMillis() - tick, batchSize);
        return false;
    }

    /**
     * method exists on the org domian.
     *
     * @return 如果【该】主科目有业务，则返回True。
     */
    public static boolean existsOnOrgDomain(long masterId, long specificOrg, Date startDate) {
        // Under IgnoreIntegrationContext this reports no business, consistent with checkBizType
        // returning NONE.
        if (IgnoreIntegrationContext.instance.get() != null) {
            return false;
        }
        if (DebugTrace.enable()) {
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.existsOnOrgDomain param - masterId: {}, specificOrg: {}, startDate: {}, callsource: {}",
                masterId, specificOrg, startDate, callSource);
        }
        // The whole domain result is cached per thread by master id, org and date, so repeated
        // calls on one thread run the account queries only once.
        boolean hasBiz = ThreadCache.get(buildDomainExistCacheKey(masterId, specificOrg, startDate), () -> {
            // Looks up the row whose id equals masterId. Its control strategy decides whether
            // versions are checked across all orgs or only in their use orgs.
            DynamicObject account = QueryServiceHelper.queryOne("bd_accountview",
                "ctrlstrategy",
                new QFilter("id", "=", masterId).toArray());
            boolean _isExistBiz = false;
            // Shared strategy: every version with this master id is checked with an empty org set,
            // which means no org filter. The first version with business ends the search.
            if (AccountVersionUtil.CTRL_SHARE_STRATEGY.contains(account.getString("ctrlstrategy"))) {
                Set<Long> accIdSet = QueryServiceHelper.query("bd_accountview",
                    "id",
                    new QFilter("masterid", "=", masterId)
                        .toArray())
                    .stream().map(x -> x.getLong("id"))
                    .collect(Collectors.toSet());
                // Iterates over a set, so the order in which versions are tried is unspecified.
                // That affects only cost, not the boolean outcome.
                for (long _accId : accIdSet) {
                    if (existOnLaterPeriods(_accId, Collections.EMPTY_SET, startDate)) {
                        _isExistBiz = true;
                        break;
                    }
                }
            } else {
                // Other strategies: AccountVersionUtil maps each version id to its use orgs within
                // the specific org's domain, and each version is checked only in those orgs.
                Map<Long, Set<Long>> domainAccRelations = AccountVersionUtil.listAccOrgDomainAccRelation(masterId, specificOrg);
                long checkTick = System.currentTimeMillis();
                for (Map.Entry<Long, Set<Long>> accIdUseOrgsEntry : domainAccRelations.entrySet()) {
                    long _accId = accIdUseOrgsEntry.getKey();
                    if (existOnLaterPeriods(_accId, accIdUseOrgsEntry.getValue(), startDate)) {
                        _isExistBiz = true;
                        break;
                    }
                }
                if (DebugTrace.enable()) {
                    LOG.info("BizHappenUtils.existsOnOrgDomain cost: {}, result: {}", System.currentTimeMillis() - checkTick, _isExistBiz);
                }
            }
            return _isExistBiz;
        }, true);
        // Logged on every call, even on a cache hit, which the message allows for.
        LOG.info("BizHappenUtils.existsOnOrgDomain： {}， maybe from cache.", hasBiz);
        return hasBiz;
    }

    /**
     * method exists on masterId domain.
     */
    public static boolean batchExistsOnOrgDomain(Collection<Long> accIds, long specificOrg) {
        // Maps account ids to their master ids and checks each master over all periods, because
        // the start date is passed as null. The first master with business returns true.
        if (DebugTrace.enable()) {
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.batchExistsOnOrgDomain param - masterIds: {}, specificOrg: {} callsource: {}",
                accIds, specificOrg, callSource);
        }
        // Empty input returns false before any SQL is built. An empty IN list could not form a
        // valid query.
        if (CollectionUtils.isEmpty(accIds)) {
            return false;
        }
        // 涉及二次循环取数
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Every version row has its own fmasterid, so one master can appear several times. The
        // repeats are answered from the per-thread domain cache.
        sqlBuilder.append("select fmasterid from t_bd_account where ");
        sqlBuilder.appendIn(" fid ", new ArrayList(accIds));
        try (DataSet masterIdDs = DB
            .queryDataSet(BizHappenUtils.class.getName() + "/batchExistsOnOrgDomain", ROUNTE_FI,
                sqlBuilder)) {
            while (masterIdDs.hasNext()) {
                long masterId = masterIdDs.next().getLong("fmasterid");
                if (existsOnOrgDomain(masterId, specificOrg, null)) {
                    LOG.info("BizHappenUtils.batchExistsOnOrgDomain has biz on masterid: {}.", masterId);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * check biz type on later period for all account.
     *
     * @param accTableId 科目表ID
     * @param orgAccMap 指定组织-可使用科目映射<p>
     *                  其中，存在使用范围的科目需要手动作为key值填充进去。
     * @param specificDate
     * @return org_account-bizType映射。<p>比如：2-1，3-1，3-2，表示组织2在科目1上有业务，组织3在科目1/2上有业务）。
     */
    public static Map<Long, Map<Long, Integer>> batchCheckBizTypeOnLaterPeriods(long accTableId, Map<Long, Set<Long>> orgAccMap, Date specificDate) {
        // The periods are derived from specificDate, so null is rejected up front with an
        // IllegalArgumentException from Preconditions.
        Preconditions.checkArgument(null != specificDate, "param specificDate must be specificed.");
        // 启用期间
        Set<Long> laterPeriods = BDUtil.getLaterCrossPeriods(specificDate);
        // The org keys and the union of all account values form a full cross product. The per-org
        // account sets do not restrict which accounts are checked for which org, and null values
        // are skipped.
        Set<Long> orgs = orgAccMap.keySet();
        Set<Long> accIds = orgAccMap.values().stream().filter(Objects::nonNull).flatMap(x -> x.stream()).collect(Collectors.toSet());

        // Result shape: orgId, then accountId, then the OR of the BizType values of every checker
        // that reported the pair.
        Map<Long, Map<Long, Integer>> orgAccountIdBizMap = new HashMap<>(1024);
        // 1000*2000*4
        for (List<Long> subAccIds : Lists.partition(new ArrayList<>(accIds), 2000)) {
            // Rebuilt for each chunk of at most 2000 account ids. It groups the leaf versions in
            // the chunk under their master id, which the balance checker needs.
            Map<Long, Set<Long>> masterIdAccIdsMap = new HashMap<>(8);
            // Only leaf accounts are kept. Non-leaf ids in orgAccMap drop out silently and never
            // appear in the result.
            try (DataSet ds = QueryServiceHelper.queryDataSet("batchCheckBizTypeOnLaterPeriods", "bd_accountview",
                "id,masterid",
                new QFilter("id", "in", subAccIds).and(new QFilter("isleaf", "=", true)).toArray(), null);) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    long masterId = row.getLong("masterid");
                    long id = row.getLong("id");
                    // putIfAbsent followed by get makes every master id map to a non-null set
                    // before the id is added.
                    masterIdAccIdsMap.putIfAbsent(masterId, new HashSet<>(8));
                    masterIdAccIdsMap.get(masterId).add(id);
                }
            }
            // add check：仅叶子
            Set<Long> leafAccIds = masterIdAccIdsMap.values().stream().filter(Objects::nonNull).flatMap(x -> x.stream()).collect(Collectors.toSet());
            // A chunk with no leaf accounts would produce empty IN lists, so it is skipped.
            if (leafAccIds.isEmpty()) {
                continue;
            }
            // add check: 实体有行数上限 1000*2000*BIZ_CHECKER_NUM;
            AtomicInteger bizEntryCnt = new AtomicInteger(0);
            // The threshold comes from a bill parameter and defaults to 1,000,000 pairs.
            int entryThreshold = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.account.version.assistadding.batchcheckbiz.entry.threhold", 1000000);
            // Orgs are processed in batches of 1000. Each checker gets its own HashSet copy of the
            // batch, so it cannot change the shared batch list.
            BatchProcessUtil.batchProcessNoResult(1000, orgs, subOrgIds -> {
                for (BizHappenChecker checker : BIZ_CHECKERS) {
                    // Every checker runs for every org batch; unlike the single-account path,
                    // nothing stops at the first hit.
                    Multimap<Long, Long> bizPairs = checker.batchBizHappen(accTableId, masterIdAccIdsMap, new HashSet<>(subOrgIds), laterPeriods);
                    for (Map.Entry<Long, Long> entry : bizPairs.entries()) {
                        long orgId = entry.getKey();
                        long accId = entry.getValue();
                        // The org's inner map is created on first use, so orgs without business
                        // never appear as keys.
                        Map<Long, Integer> accountMap = orgAccountIdBizMap.get(orgId);
                        if (null == accountMap) {
                            accountMap = new HashMap<>(8);
                            orgAccountIdBizMap.put(orgId, accountMap);
                        }

                        // The first report of a pair stores the checker's value and counts toward
                        // the threshold. Later reports OR their value in. A pair seen by the
                        // voucher and balance checkers ends up holding both values ORed together.
                        Integer bizType = accountMap.get(accId);
                        if (null == bizType) {
                            accountMap.put(accId, checker.getCheckType().getValue());
                            int count = bizEntryCnt.incrementAndGet();
                            // Only newly created pairs are counted, so repeated reports of the
                            // same pair never push the count toward the threshold. Going over the
                            // threshold aborts the whole call with a KDBizException.
                            if (count > entryThreshold) {
                                throw new KDBizException("more than " + entryThreshold + " biz happen, please check the version date correct. ");
                            }
                        } else {
                            accountMap.put(accId, (bizType | checker.getCheckType().getValue()));
                        }
                    }
                }
            });
        }
        // The full map can be very large, so it is logged only under debug tracing.
        if (DebugTrace.enable()) {
            LOG.info("batch biz happen data: {}", orgAccountIdBizMap);
        }
        return orgAccountIdBizMap;
    }

    /**
     * Returns NONE unless a checker finds a row. Only the first matching checker's type is
     * returned, not a combination.
     */
    private static AccountBizCheckUtil.BizType checkBizType(long accountId, DynamicObject accountDy, Set<Long> orgIds, Date startDate) {
        AccountBizCheckUtil.BizType result = AccountBizCheckUtil.BizType.NONE;
        long accTableId = accountDy.getLong("accounttable_id");
        Date accStartDate = accountDy.getDate("startdate");
        // get effective book ids.
        Set<Long> effectiveBookTypeIds = AccountingSysUtil.getEffectiveBookTypeIds(accTableId);
        if (effectiveBookTypeIds.isEmpty()) {
            return result;
        }

        // A non-positive account id or table id skips all checkers and leaves the result as NONE.
        if (accountId > 0 && accTableId > 0) {
            long masterId = accountDy.getLong("masterid");
            // 启用期间
            Set<Long> laterPeriods = Collections.EMPTY_SET;
            if (null != startDate) {
                laterPeriods = BDUtil.getLaterCrossPeriods(startDate);
            }
            for (BizHappenChecker checker : BIZ_CHECKERS) {
                boolean isHappen;
                // Only the balance checker narrows periods by the account's own start date. The
                // other checkers use the requested periods unchanged.
                if (checker instanceof BalanceChecker) {
                    // When the account's start date formats to the literal "1900-01-01", the
                    // requested periods are used without clipping.
                    if ("1900-01-01".equals(DateUtils.formatString(accStartDate, "yyyy-MM-dd"))) {
                        isHappen = checker.isExistWrap(accountId, masterId, accTableId, orgIds, laterPeriods);
                    } else {
                        // balance records only count from the account's own start period on.
                        Set<Long> effectivePeriods;
                        // Without requested periods, the balance check covers every period from
                        // the account's start date onward, not all periods.
                        if (laterPeriods.isEmpty()) {
                            effectivePeriods = BDUtil.getLaterCrossPeriods(accStartDate);
                        } else {
                            // Requested periods are clipped to ids numerically at least the
                            // smallest id derived from the account's start date. For example,
                            // requested {103, 104, 105} with a minimum of 105 leaves {105}.
                            long minPeriodId = Collections.min(BDUtil.getLaterCrossPeriods(accStartDate));
                            effectivePeriods = laterPeriods.stream().filter(x -> x >= minPeriodId).collect(Collectors.toSet());
                        }
                        isHappen = checker.isExistWrap(accountId, masterId, accTableId, orgIds, effectivePeriods);
                        if (isHappen && DebugTrace.enable()) {
                            LOG.info("BizHappenUtils_checkBizType balance check effective periods as:" + StringUtils.join(effectivePeriods));
                        }
                    }
                } else {
                    isHappen = checker.isExistWrap(accountId, masterId, accTableId, orgIds, laterPeriods);
                }
                // The first checker that reports data decides the result, and later checkers are
                // not run.
                if (isHappen) {
                    result = checker.getCheckType();
                    break;
                }
            }
        }
        // The joined org list and the result are logged only under debug tracing.
        if (DebugTrace.enable()) {
            LOG.info("BizHappenUtils_checkBizType: account:{}, accStartDate: {}, orgIds:{}, startDate: {}, result: {}",
                accountId, accStartDate, StringUtils.join(orgIds), startDate, result);
        }
        return result;
    }

    /**
     * Each implementation answers one table-backed question in two forms: a yes/no for one account
     * (isExist) and org–account pairs for many accounts (batchBizHappen).
     */
    interface BizHappenChecker {

        /**
         * With orgs, splits them into batches (the bill parameter defaults to 1000) and runs
         * isExist for each batch on ThreadService. For example, 2500 orgs give three tasks of
         * 1000, 1000 and 500. Futures are read in submission order, and the first true ends the
         * wait. Interruption or task failure is rethrown as a RuntimeException.
         */
        default boolean isExistWrap(long accountId, long masterId, long accTableId, Set<Long> orgIds, Set<Long> periods) {
            long tick = System.currentTimeMillis();
            boolean flag = false;
            try {
                List<Future<Boolean>> futures = new ArrayList<>(16);
                if (CollectionUtils.isNotEmpty(orgIds)) {
                    List<Long> orgList = new ArrayList<>(orgIds);
                    int batchSize = BillParamUtil.getIntegerValue("P9H6JC5EVP1",
                        "fi.bd.util.BizHappenUtils.batchOrgSize", 1000);
                    List<List<Long>> batchPartition = Lists.partition(orgList, batchSize);
                    for (List<Long> batchOrg : batchPartition) {
                        Future<Boolean> future = ThreadService.submit(() -> isExist(accountId, masterId, accTableId, batchOrg, periods),
                            TaskType.BD_BIZHAPPENUTILS_ISEXISTWRAP);
                        futures.add(future);
                    }
                    for (Future<Boolean> future : futures) {
                        try {
                            boolean tempFlag = future.get();
                            if (tempFlag) {
                                flag = true;
                                break;
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    return flag;
                } else {
                    // With no orgs, a single isExist runs on the calling thread with an empty
                    // list, which the implementations treat as no org filter.
                    return isExist(accountId, masterId, accTableId, Collections.EMPTY_LIST, periods);
                }
            } finally {
                // The logged flag is assigned only on the batched path. On the no-org path it
                // always shows false, whatever was returned.
                if (DebugTrace.enable()) {
                    LOG.info("BizHappenUtils_cost: {}, accountId: {}, accTableId: {}, orgIds: {}, periods: {},flag:{}",
                            System.currentTimeMillis() - tick, accountId, accTableId, orgIds, periods, flag);
                }
            }
        }

        /**
         * This value is what the single-account path returns and what the batch path ORs into its
         * map.
         */
        AccountBizCheckUtil.BizType getCheckType();

        /**
         * is happen by specificed condition.
         *
         * @param accountId   科目ID
         * @param masterId    主科目ID，余额表使用
         * @param accTableId  科目表ID
         * @param orgIds      指定组织ID
         * @param periods     启用期间列表
         * @return
         */
        boolean isExist(long accountId, long masterId, long accTableId, List<Long> orgIds, Set<Long> periods);

        /**
         * happen counter on batch accountMid + org.
         *
         * @param accTableId
         * @param masterIdAccIdsMap masterId - accountID1, accountID2 ...
         * @param orgIds
         * @param periods           启用期间列表
         * @return
         */
        Multimap<Long, Long> batchBizHappen(long accTableId, Map<Long, Set<Long>> masterIdAccIdsMap, Set<Long> orgIds, Set<Long> periods);
    }

    /**
     * init balance
     */
    public static class InitBalanceChecker implements BizHappenChecker {

        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.BALANCE_INIT;
        }

        /**
         * Checks that a non-deleted initial-balance row exists whose org and book type match an
         * account book.
         */
        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, List<Long> orgIds, Set<Long> periods) {
            if (accountId == 0L) {
                return false;
            }
            // is init balance.
            Set<Long> effectiveBookTypeIds = AccountingSysUtil.getEffectiveBookTypeIds(accTableId);
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(" select TOP 1 b.fid from t_gl_initbalance as  b ");
            sqlBuilder.append(" inner join t_bd_accountbooks as a on b.forgid=a.forgid ");
            sqlBuilder.append(" and b.fbooktypeid = a.fbookstypeid where ");
            sqlBuilder.append(" b.faccountid = ? ", accountId);
            sqlBuilder.append(" and b.fisdeleted = ? ", '0');
            sqlBuilder.appendIn(" and b.fbooktypeid", new ArrayList(effectiveBookTypeIds));
            // Periods are matched against the account book's start period, not a period on the
            // balance row.
            if (CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.appendIn(" and a.fstartperiodid ", new ArrayList(periods));
            }
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and b.forgid ", new ArrayList(orgIds));
            }
            // executeCheckSql only asks whether a first row exists, and the query uses TOP 1, so
            // one matching row is enough.
            return executeCheckSql(sqlBuilder);
        }

        @Override
        public Multimap<Long, Long> batchBizHappen(long accTableId, Map<Long, Set<Long>> masterIdAccIdsMap, Set<Long> orgIds, Set<Long> periods) {
            Set<Long> accIds = masterIdAccIdsMap.values().stream().filter(Objects::nonNull).flatMap(x -> x.stream()).collect(Collectors.toSet());
            Set<Long> effectiveBookTypeIds = AccountingSysUtil.getEffectiveBookTypeIds(accTableId);
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(" select b.forgid, b.faccountid from t_gl_initbalance as  b ");
            sqlBuilder.append(" inner join t_bd_accountbooks as a on b.forgid=a.forgid ");
            sqlBuilder.append(" and b.fbooktypeid = a.fbookstypeid where ");
            sqlBuilder.appendIn(" b.faccountid ", new ArrayList<>(accIds));
            sqlBuilder.append(" and b.fisdeleted = ? ", '0');
            sqlBuilder.appendIn(" and b.fbooktypeid", new ArrayList(effectiveBookTypeIds));
            if (CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.appendIn(" and a.fstartperiodid ", new ArrayList(periods));
            }
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and b.forgid ", new ArrayList(orgIds));
            }
            Multimap<Long, Long> result = LinkedListMultimap.create();
            // distinct removes duplicate pairs, for example when one org and account have several
            // matching initial-balance rows.
            try (DataSet ds = DB.queryDataSet("InitBalanceChecker.batchExist", ROUNTE_FI, sqlBuilder).distinct()) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    result.put(row.getLong("forgid"), row.getLong("faccountid"));
                }
            }
            return result;
        }

    }

    /**
     * init account current data.
     */
    private static class InitAccCurrentChecker implements BizHappenChecker {
        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.RECIINIT;
        }

        /**
         * Without periods, any t_gl_initacccurrent row for the account counts. With periods, the
         * row must also have a t_gl_reci_init_state row for the same org, book type and account
         * whose end-init period is in the set.
         */
        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, List<Long> orgIds, Set<Long> periods) {
            if (accountId == 0L) {
                return false;
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select TOP 1 a.fid from t_gl_initacccurrent a ");
            // The join is added only when periods are given, because the period condition refers
            // to the joined alias b.
            if (CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.append(" inner join t_gl_reci_init_state b on a.forgid = b.forgid ");
                sqlBuilder.append(" and a.fbooktypeid = b.fbooktypeid and a.faccountid= b.faccountid ");
            }
            // in filter.
            sqlBuilder.append(" where a.faccountid = ? ", accountId);
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and a.forgid", new ArrayList(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periods)) {
                // The period filter uses the state row's end-init period.
                sqlBuilder.appendIn("AND b.fendinitperiod", new ArrayList(periods));
            }
            return executeCheckSql(sqlBuilder);
        }

        @Override
        public Multimap<Long, Long> batchBizHappen(long accTableId, Map<Long, Set<Long>> masterIdAccIdsMap, Set<Long> orgIds, Set<Long> periods) {
            Set<Long> accIds = masterIdAccIdsMap.values().stream().filter(Objects::nonNull).flatMap(x -> x.stream()).collect(Collectors.toSet());
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select a.forgid,a.faccountid from t_gl_initacccurrent a ");
            if (CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.append(" inner join t_gl_reci_init_state b on a.forgid = b.forgid ");
                sqlBuilder.append(" and a.fbooktypeid = b.fbooktypeid and a.faccountid= b.faccountid ");
            }
            // in filter.
            sqlBuilder.appendIn(" where a.faccountid ", new ArrayList<>(accIds));
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and a.forgid", new ArrayList(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.appendIn("AND b.fendinitperiod", new ArrayList(periods));
            }
            Multimap<Long, Long> result = LinkedListMultimap.create();
            // distinct collapses repeats, because the join can return one row per matching state
            // record.
            try (DataSet ds = DB.queryDataSet("InitAccCurrentChecker.batchExist", ROUNTE_FI, sqlBuilder).distinct()) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    result.put(row.getLong("forgid"), row.getLong("faccountid"));
                }
            }
            return result;
        }
    }

    /**
     * recievable state.
     */
    private static class ReciInitStateChecker implements BizHappenChecker {

        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.RECISTATE;
        }

        /**
         * Counts only reconciliation init state rows with fisendinit = '1', optionally limited by
         * org and end-init period.
         */
        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, List<Long> orgIds, Set<Long> periods) {
            if (accountId == 0L) {
                return false;
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(" select TOP 1 fid from t_gl_reci_init_state");
            sqlBuilder.append(" where faccountid = ? ", accountId);
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and forgid", new ArrayList(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.appendIn("AND fendinitperiod", new ArrayList(periods));
            }
            sqlBuilder.append("AND fisendinit=?", '1');
            return executeCheckSql(sqlBuilder);
        }

        @Override
        public Multimap<Long, Long> batchBizHappen(long accTableId, Map<Long, Set<Long>> masterIdAccIdsMap, Set<Long> orgIds, Set<Long> periods) {
            Set<Long> accIds = masterIdAccIdsMap.values().stream().filter(Objects::nonNull).flatMap(x -> x.stream()).collect(Collectors.toSet());
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(" select forgid,faccountid from t_gl_reci_init_state");
            sqlBuilder.appendIn(" where faccountid ", new ArrayList<>(accIds));
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and forgid", new ArrayList(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.appendIn("AND fendinitperiod", new ArrayList(periods));
            }
            sqlBuilder.append("AND fisendinit=?", '1');
            Multimap<Long, Long> result = LinkedListMultimap.create();
            // distinct collapses rows that share org and account across periods or book types.
            try (DataSet ds = DB.queryDataSet("ReciInitStateChecker.batchExist", ROUNTE_FI, sqlBuilder).distinct()) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    result.put(row.getLong("forgid"), row.getLong("faccountid"));
                }
            }
            return result;
        }
    }

    /**
     * balance record checker.
     */
    private static class BalanceChecker implements BizHappenChecker {

        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.BALANCE;
        }

        /**
         * Balance rows are looked up by masterId, which is bound to faccountid. The version id
         * accountId is only tested for zero.
         */
        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, List<Long> orgIds, Set<Long> periods) {
            if (accountId == 0L) {
                return false;
            }
            // The bill parameter, default false, switches the lookup from t_gl_balance to
            // t_gl_acctbalance.
            boolean enableAcctBalQuery = BillParamUtil.getBooleanValue("83bfebc8000017ac",
                "fi.gl.balance.enableacctbalquery", false);

            String table = "t_gl_balance";
            if (enableAcctBalQuery) {
                table = "t_gl_acctbalance";
            }
            // balance
            SqlBuilder balSql = new SqlBuilder();
            balSql.append("select TOP 1 fid from ");
            balSql.append(table);
            balSql.append(" where faccountid = ? ", masterId);
            if (CollectionUtils.isNotEmpty(orgIds)) {
                balSql.appendIn(" and forgid", new ArrayList(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periods)) {
                balSql.appendIn(" and fperiodid ", new ArrayList(periods));
            }
            return executeCheckSql(balSql);
        }

        @Override
        public Multimap<Long, Long> batchBizHappen(long accTableId, Map<Long, Set<Long>> masterIdAccIdsMap, Set<Long> orgIds, Set<Long> periods) {
            List<Long> masterIds = new ArrayList<>(masterIdAccIdsMap.keySet());
            SqlBuilder balSql = new SqlBuilder();
            balSql.append("select DISTINCT forgid, faccountid, fperiodid from ");
            boolean enableAcctBalQuery = BillParamUtil.getBooleanValue("83bfebc8000017ac",
                "fi.gl.balance.enableacctbalquery", false);
            String table = "t_gl_balance";
            if (enableAcctBalQuery) {
                table = "t_gl_acctbalance";
            }
            // A second parameter forces t_gl_acctbalance even when the first one is off.
            if (BillParamUtil.getBooleanValue("P9H6JC5EVP1",
                "fi.bd.account.version.bizhappen.balance.force_acct", false)) {
                table = "t_gl_acctbalance";
            }
            balSql.append(table);
            // in filter.
            balSql.appendIn(" where faccountid ", new ArrayList<>(masterIds));
            if (CollectionUtils.isNotEmpty(orgIds)) {
                balSql.appendIn(" and forgid", new ArrayList(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periods)) {
                balSql.appendIn(" and fperiodid ", new ArrayList(periods));
            }
            List<OrgMidPeriodVO> bizVOs = new ArrayList<>(128);
            List<Long> periodIds = new ArrayList<>(8);
            // SELECT DISTINCT already removes duplicates, so there is no extra distinct() here,
            // unlike the other checkers.
            try (DataSet ds = DB.queryDataSet("BalanceChecker.batchExist", ROUNTE_FI, balSql);) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    long periodId = row.getLong("fperiodid");
                    bizVOs.add(new OrgMidPeriodVO(row.getLong("forgid"), row.getLong("faccountid"), periodId));
                    periodIds.add(periodId);
                }
            }
            // Rows carry master ids, so they are translated into concrete account ids before being
            // returned.
            return matchBizAccountMasterIdToID(masterIdAccIdsMap, bizVOs, periodIds);
        }

        /**
         * One distinct balance row reduced to org, account master id and period, for the
         * master-to-version mapping.
         */
        private static class OrgMidPeriodVO {
            private long orgId;
            private long accMasterId;
            private long periodId;

            public OrgMidPeriodVO(long orgId, long accMasterId, long periodId) {
                this.orgId = orgId;
                this.accMasterId = accMasterId;
                this.periodId = periodId;
            }

            public long getOrgId() {
                return orgId;
            }

            public long getAccMasterId() {
                return accMasterId;
            }

            public long getPeriodId() {
                return periodId;
            }

            @Override
            public String toString() {
                return "OrgMidPeriodVO{" + "orgId=" + orgId + ", accMasterId=" + accMasterId + ", periodId=" + periodId + '}';
            }
        }

    }


    /**
     * 通过组织ID 与科目 master id，查询出匹配的科目ID。
     *
     * @param masterIdAccIdsMap
     * @param bizVOs
     * @param periodIds
     * @return orgId -- acountId(列表)
     */
    private static Multimap<Long, Long> matchBizAccountMasterIdToID(Map<Long, Set<Long>> masterIdAccIdsMap,
                                                                    List<BalanceChecker.OrgMidPeriodVO> bizVOs,
                                                                    List<Long> periodIds) {
        // A null list is rejected. An empty list returns an empty multimap before any query runs.
        Preconditions.checkArgument(bizVOs != null, "param bizVOs is null ");
        Multimap<Long, Long> result = LinkedListMultimap.create();
        if (bizVOs.isEmpty()) {
            return result;
        }

        if (DebugTrace.enable()) {
            LOG.info("param_masterIdAccIdsMap: {}", masterIdAccIdsMap);
            LOG.info("param_bizVOs: {}", bizVOs);
            LOG.info("param_periodIds: {}", periodIds);
        }

        // 取到masterId对应的所有科目
        // bd_accountview
        Set<Long> accIdCandidates = bizVOs.stream().map(x -> x.getAccMasterId())
                .map(mid -> masterIdAccIdsMap.get(mid))
                .flatMap(x -> x.stream())
                .collect(Collectors.toSet());
        // Start and end dates of each candidate version, used later to choose the version whose
        // validity range covers a balance period.
        Map<Long, Tuple<Date, Date>> accIdDates = new HashMap<>(8);
        List<Long> shareAccIds = new ArrayList<>(8);
        List<Long> otherStrategyAccIds = new ArrayList<>(8);
        // Candidates are every version id in the chunk whose master appears in a balance row.
        try (DataSet ds = QueryServiceHelper.queryDataSet("BalanceChecker.batchExist",
                "bd_accountview", "id,ctrlstrategy,startdate,enddate",
                new QFilter("id", "in", accIdCandidates).toArray(), null);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long id = row.getLong("id");
                accIdDates.put(id, Tuple.create(row.getDate("startdate"), row.getDate("enddate")));

                String strategy = row.getString("ctrlstrategy");
                // Versions whose ctrlstrategy equals "5" go into shareAccIds and are treated as
                // usable by every org. All other versions need an explicit use registration.
                if ("5".equals(strategy)) {
                    shareAccIds.add(id);
                } else {
                    otherStrategyAccIds.add(id);
                }
            }
        }

        // handle relation
        Map<Long, Set<Long>> orgUseAccMap = new HashMap<>(8);
        // Only orgs that actually have balance rows need usable-account sets.
        Set<Long> bizOrgs = bizVOs.stream().map(x -> x.getOrgId()).collect(Collectors.toSet());
        // 共享科目全部处理。
        for (long orgId : bizOrgs) {
            // Each org gets its own copy, so adding registered ids later does not change another
            // org's set.
            orgUseAccMap.put(orgId, new HashSet<>(shareAccIds));
        }

        // 非共享组织，若存在，才进行SQL查询。
        if (!otherStrategyAccIds.isEmpty() && !bizOrgs.isEmpty()) {
            // 合并 c.fuseorgid
            StringBuilder useSql = new StringBuilder("select c.fid, r.fuseorgid ")
                    .append("from t_bd_account c ")
                    .append("inner join t_bd_accountusereg r on r.fdataid = c.fid and r.fuseorgid in (")
                    .append(String.join(",", bizOrgs.stream()
                            .map(x -> String.valueOf(x))
                            .collect(Collectors.toList()))).append(") ")// c.fuseorgid条件取校验。
                    .append("where c.fid in (")
                    .append(String.join(",", otherStrategyAccIds.stream()
                            .map(x -> String.valueOf(x))
                            .collect(Collectors.toList()))
                    ).append(") ");
            // Reads the use registrations of the non-share versions, limited to orgs with balance
            // rows. The ids are numeric and joined straight into the SQL text rather than bound.
            try (DataSet ds = DB.queryDataSet("otherStrategyAccIds.query", ROUNTE_FI, useSql.toString());) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    long fid = row.getLong("fid");
                    long orgId = row.getLong("fuseorgid");

                    // left 以上满足条件。
                    Set<Long> accIds = orgUseAccMap.get(orgId);
                    // A registered org is always among the bizOrgs, so its set normally exists
                    // already. The null branch creates one anyway.
                    if (null == accIds) {
                        accIds = new HashSet<>(2);
                        orgUseAccMap.put(orgId, accIds);
                    }
                    accIds.add(fid);
                }
            }
        }
        if (DebugTrace.enable()) {
            LOG.info("param_orgUseAccMap: {}", orgUseAccMap);
        }

        // bd_period
        // dates <-- period.
        Map<Long, Tuple<Date, Date>> periodVOs = new HashMap<>(8);
        // Begin and end dates of every period seen in the balance rows, so each row can be
        // compared with version date ranges.
        try (DataSet rs = QueryServiceHelper.queryDataSet("BalanceChecker.getPeriodIds",
                "bd_period", "id,begindate,enddate", new QFilter("id", "in", periodIds).toArray(), null);) {
            for (Row r : rs) {
                periodVOs.put(r.getLong("id"), Tuple.create(r.getDate("begindate"), r.getDate("enddate")));
            }
        }
        if (DebugTrace.enable()) {
            LOG.info("param_periodVOs: {}", periodVOs);
        }

        // For each balance row, the master's leaf versions in this chunk are intersected with the
        // versions the org may use. The size of that intersection decides what happens next.
        for (BalanceChecker.OrgMidPeriodVO vo : bizVOs) {
            long orgId = vo.getOrgId();
            long accMasterId = vo.getAccMasterId();
            // 原始科目ID
            Set<Long> rawAccIds = new HashSet<>(masterIdAccIdsMap.get(accMasterId));
            // 可使用的科目ID  -- 必须校验使用关系。
            Set<Long> useAccIds = orgUseAccMap.get(orgId);

            if (DebugTrace.enable()) {
                LOG.info("start retrival account id from masterid, org: {}, account masterid: {}, raw account ids: {}, use AccIds: {}",
                        orgId, accMasterId, rawAccIds, useAccIds);
            }

            // 原始ID与可使用ID的交集。
            rawAccIds.retainAll(useAccIds);

            if (DebugTrace.enable()) {
                LOG.info("start retrival account id scall account id: {}", rawAccIds);
            }


            // 找到关联的ID，则之间返回。同时，需要校验使用关系。
            if (rawAccIds.size() == 1) {
                // Exactly one usable version: the row is credited to it without any date check.
                result.put(orgId, rawAccIds.iterator().next());
            } else if (rawAccIds.size() > 1) {
                // 存在diff，对AccId进行分类。
                List<SerialAccountVersion> versions = rawAccIds.stream()
                        .map(accId -> new SerialAccountVersion(accId, accIdDates.get(accId)))
                        .collect(Collectors.toList());
                // Several usable versions are sorted by start date ascending, so the earliest
                // version overlapping the period wins.
                Collections.sort(versions);
                Tuple<Date, Date> periodDates = periodVOs.get(vo.getPeriodId());

                // 仅验证启用期间，不存在统计中断。
                SerialAccountVersion matchedVersion = null;
                // A version matches when the period begins before the version ends and the period
                // ends on or after the version starts. A version ending on the period's first day
                // does not match; one starting on its last day does.
                for (SerialAccountVersion version : versions) {
                    // 可使用，且合理范围。
                    boolean match = periodDates.item1.compareTo(version.getVersionDate().item2) < 0 &&
                            periodDates.item2.compareTo(version.getVersionDate().item1) >= 0;
                    if (match) {
                        matchedVersion = version;
                        break;
                    }
                }

                // When no version overlaps the period, the row is logged as an error and dropped,
                // so that org–account pair is missing from the result.
                if (null == matchedVersion) {
                    // 忽略的话，会漏统计一条数据
                    LOG.error("BalanceChecker.batchExist: orgId={}, accMasterId={}, periodId={}, raw AccIds: {}, versions: {}",
                            orgId, accMasterId, vo.getPeriodId(), rawAccIds, versions);
                } else {
                    result.put(orgId, matchedVersion.getAccountId());
                }
            } else {
                // rawIds无数据：仅在开启参数时报错，否则跳过处理。
                if (Boolean.parseBoolean(AppHelper.getSystemProperty("fi.bd.account.force_ignore_error", "false"))) {
                    LOG.error("BalanceChecker.batchExist: orgId={}, accMasterId={}, periodId={}, No raw acc ids.",
                            orgId, accMasterId, vo.getPeriodId());
                    throw new IllegalArgumentException("No rawAccIds for orgid: " + orgId + ", accMasterId: " + accMasterId + "use. ");
                }
            }
        }

        // The same org can appear many times, once per matched row. The caller ORs those
        // duplicates into a single entry.
        return result;
    }

    /**
     * One account version with its start and end dates, ordered by start date for the overlap
     * search.
     */
    private static class SerialAccountVersion implements Comparable<SerialAccountVersion> {

        private long accountId;
        private Tuple<Date, Date> versionDate;

        public SerialAccountVersion(long accountId, Tuple<Date, Date> versionDate) {
            this.accountId = accountId;
            this.versionDate = versionDate;
        }

        public long getAccountId() {
            return accountId;
        }

        public Tuple<Date, Date> getVersionDate() {
            return versionDate;
        }

        /**
         * A null argument sorts this version first. Otherwise the start dates alone decide the
         * order, and end dates are ignored.
         */
        @Override
        public int compareTo(SerialAccountVersion other) {
            if (null == other) {
                return -1;
            }
            // compare by start date.
            return this.versionDate.item1.compareTo(other.versionDate.item1);
        }

        @Override
        public String toString() {
            return "SerialAccountVersion{" + "accountId=" + accountId + ", versionDate=" + versionDate + '}';
        }
    }

    /**
     * saved voucher checker
     */
    private static class SaveVoucherChecker implements BizHappenChecker {

        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.VOUCHER;
        }

        /**
         * Checks the temporary voucher index table by account id, optionally limited by org and
         * period.
         */
        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, List<Long> orgIds, Set<Long> periods) {
            if (accountId == 0L) {
                return false;
            }
            // tempvoucher.
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select TOP 1 fid from t_gl_tempvoucher_index where ");
            sqlBuilder.append("faccountid = ? ", accountId);
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and forgid ", new ArrayList(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.appendIn(" and fperiodid ", new ArrayList(periods));
            }
            return executeCheckSql(sqlBuilder);
        }

        @Override
        public Multimap<Long, Long> batchBizHappen(long accTableId, Map<Long, Set<Long>> masterIdAccIdsMap, Set<Long> orgIds, Set<Long> periods) {
            Set<Long> accIds = masterIdAccIdsMap.values().stream().filter(Objects::nonNull).flatMap(x -> x.stream()).collect(Collectors.toSet());
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select forgid, faccountid from t_gl_tempvoucher_index where ");
            sqlBuilder.appendIn("faccountid", new ArrayList<>(accIds));
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and forgid ", new ArrayList(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.appendIn(" and fperiodid ", new ArrayList(periods));
            }
            Multimap<Long, Long> result = LinkedListMultimap.create();
            // distinct collapses the many voucher index rows one org and account can have.
            try (DataSet ds = DB.queryDataSet("SaveVoucherChecker.batchExist", ROUNTE_FI, sqlBuilder).distinct()
            ) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    result.put(row.getLong("forgid"), row.getLong("faccountid"));
                }
            }
            return result;
        }
    }

    /**
     * Looks at balance log rows whose fcalculated is '0'.
     */
    private static class BalanceLogChecker implements BizHappenChecker {

        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.BALANCE_LOG;
        }

        /**
         * Only balance log rows with fcalculated = '0' count, with the account id bound directly.
         */
        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, List<Long> orgIds, Set<Long> periods) {
            if (accountId == 0L) {
                return false;
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select TOP 1 fid from t_gl_balance_log where ");
            sqlBuilder.append("fcalculated = '0' ");
            sqlBuilder.append(" and faccountid = ?", accountId);
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and forgid ", new ArrayList(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.appendIn(" and fperiodid ", new ArrayList(periods));
            }
            return executeCheckSql(sqlBuilder);
        }

        @Override
        public Multimap<Long, Long> batchBizHappen(long accTableId, Map<Long, Set<Long>> masterIdAccIdsMap, Set<Long> orgIds, Set<Long> periods) {
            Set<Long> accIds = masterIdAccIdsMap.values().stream().filter(Objects::nonNull).flatMap(x -> x.stream()).collect(Collectors.toSet());
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select faccountid, forgid from t_gl_balance_log where ");
            sqlBuilder.append("fcalculated = '0' ");
            sqlBuilder.appendIn(" and faccountid ", new ArrayList(accIds));
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and forgid ", new ArrayList(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.appendIn(" and fperiodid ", new ArrayList(periods));
            }
            Multimap<Long, Long> result = LinkedListMultimap.create();
            // distinct collapses repeated log rows for the same org and account.
            try (DataSet ds = DB.queryDataSet("BalanceLogChecker.batchExist", ROUNTE_FI, sqlBuilder).distinct()
            ) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    result.put(row.getLong("forgid"), row.getLong("faccountid"));
                }
            }
            return result;
        }
    }

    /**
     * Returns true when the query yields at least one row. Only the first row is read, and every
     * caller's query uses TOP 1. The call runs inside PerformanceMonitor.watch with the SQL
     * builder passed along.
     */
    private static boolean executeCheckSql(SqlBuilder sqlBuilder) {
        return PerformanceMonitor.watch(() -> DB.query(ROUNTE_FI, sqlBuilder, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet resultSet) throws Exception {
                return resultSet.next();
            }
        }), 10, sqlBuilder);
    }

}
