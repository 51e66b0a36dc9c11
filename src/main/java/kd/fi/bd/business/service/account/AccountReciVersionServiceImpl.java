/*
 * Groups the leaf, reconciliation-enabled versions of each account master into reconciliation
 * groups, for one organization or for several. Each query loads the versions (id, masterid, start
 * and end dates, plus the creating org for history queries) and keeps each master's ids in row
 * order. It then loads each version's reconciliation-enabled assist item ids in batches of 1000
 * and passes the three maps to a grouping method. Grouping walks each master's versions in pairs
 * and starts a new group whenever neighbours differ in assist set or their dates do not join. The
 * by-id lookups run the history query for one master, then keep the group holding the version plus
 * same-assist neighbours.
 */
package kd.fi.bd.business.service.account;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.DataSetHelper;
import kd.fi.bd.util.Dates;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.AccCheckAccountInfo;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Holds no state besides the logger, so every call builds its own maps and the methods can be
 * called in any order.
 */
public class AccountReciVersionServiceImpl implements IAccountReciVersionService {

    /**
     * Written to only when DebugTrace is enabled; every log call below sits behind that check.
     */
    private static final Log logger = LogFactory.getLog(AccountReciVersionServiceImpl.class);
    /**
     * Uses the period-bound facade query for one org. Rows are sorted by number, then start date,
     * and each master's id list keeps that order. The grouping step relies on this because it only
     * compares each version with the one just before it.
     */
    @Override
    public Set<AccCheckAccountInfo> queryAccheckAccounts(long orgId, long accountTableId, long endPeriodId, Set<Long> masterIds) {

        // Keyed by version id; start and end dates are read back later to build each version's
        // entry and each group's overall interval.
        Map<Long, Tuple<Date,Date>> idToStartDateMap = new HashMap<>();
        Map<Long, List<Long>> masterIdToIdsMap = new HashMap<>(8);
        List<Long> accounts = new ArrayList<>(8);

        // A fresh mutable list is returned, so the master filter can be appended here; with an
        // empty masterIds the query is not limited by master.
        List<QFilter> filters = accCheckCustomFilter();
        if (!CollectionUtils.isEmpty(masterIds)) {
            filters.add(new QFilter("masterid", "in", masterIds));
        }
        String selectFileds = "id,masterid,startdate,enddate,number";

        IAccountQueryFacadeService accountQueryFacadeService = BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
        // Try-with-resources closes the data set once the rows have been copied into the three
        // maps.
        try (DataSet dataSet = accountQueryFacadeService.query(selectFileds, Collections.singleton(orgId), accountTableId, endPeriodId, filters).orderBy(new String[]{"number", "startdate"})) {
            if (DebugTrace.enable()) {
                // Printing reads a copy of the data set, so the original's rows are left for the
                // loop below.
                logger.info("AccountReciVersionServiceImpl_queryAccheckAccounts_param:{}, dataSet: {}", orgId + "-" + endPeriodId + "-" + accountTableId + "-" + masterIds, DataSetHelper.printDataSet(dataSet.copy()));
            }
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                long id = row.getLong("id");
                long masterId = row.getLong("masterid");
                Date versionDate = row.getDate("startdate");
                Date endDate = row.getDate("enddate");

                idToStartDateMap.put(id, Tuple.create(versionDate, endDate));
                // computeIfAbsent appends in row order, so each master's list follows the
                // number/start-date sort.
                masterIdToIdsMap.computeIfAbsent(masterId, k -> new ArrayList<>(8)).add(id);
                accounts.add(id);
            }
        }

        // Keeps each IN list for the assist query to at most 1000 ids; for example, 2500 ids give
        // batches of 1000, 1000 and 500.
        List<List<Long>> batchIdList = Lists.partition(accounts, 1000);
        Map<Long, Set<Long>> idToAssistMap = new HashMap<>(8);
        for (List<Long> accountIds : batchIdList) {
            // Each batch returns entries only for ids that have at least one
            // reconciliation-enabled assist row.
            idToAssistMap.putAll(batchGetAssist(accountIds));
        }

        return getCurrOrgAccCheckInfo(idToStartDateMap, masterIdToIdsMap, idToAssistMap);
    }

    /**
     * 查询所有科目的历史科目版本
     *
     * @param orgId          组织
     * @param accountTableId 科目表ID
     * @param endPeriodId    <b>已无用</b> 截止期间ID
     * @param masterIds      需要查询的科目masterId集合
     * @return 科目版本分组数据
     */
    @Override
    public Set<AccCheckAccountInfo> queryHistorAccheckAccounts(long orgId, long accountTableId, long endPeriodId, Set<Long> masterIds) {

        // Left is the start date, middle the end date, right the creating org id, which only the
        // history grouping reads.
        Map<Long, Triple<Date,Date,Long>> idToStartDateCreateOrgMap = new HashMap<>();
        Map<Long, List<Long>> masterIdToIdsMap = new HashMap<>(8);
        List<Long> accounts = new ArrayList<>(8);

        List<QFilter> filters = accCheckCustomFilter();
        if (!CollectionUtils.isEmpty(masterIds)) {
            filters.add(new QFilter("masterid", "in", masterIds));
        }

        // createorg is the one extra column compared with the period-bound query; it fills the
        // right side of each Triple.
        String selectFileds = "id,masterid,startdate,enddate,number, createorg";
        IAccountQueryFacadeService accountQueryFacadeService = BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
        // 查询所有历史科目版本，不传期间，传入最大日期
        try (DataSet dataSet = accountQueryFacadeService.queryWithHistory(selectFileds, Collections.singleton(orgId), accountTableId, AccountVersionUtil.getEndDate(), filters).orderBy(new String[]{"number", "startdate", "enddate desc"})) {
            if (DebugTrace.enable()) {
                logger.info("queryHistorAccheckAccounts_param:{}, dataSet: {}", orgId + "-" + endPeriodId + "-" + accountTableId + "-" + masterIds, DataSetHelper.printDataSet(dataSet.copy()));
            }
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                // 科目id
                long id = row.getLong("id");
                // 科目masterId
                long masterId = row.getLong("masterid");
                // 版本生效时间
                Date versionDate = row.getDate("startdate");
                // 版本失效时间
                Date endDate = row.getDate("enddate");
                // 创建组织
                Long createOrgId = row.getLong("createorg");

                idToStartDateCreateOrgMap.put(id, Triple.of(versionDate, endDate, createOrgId));
                masterIdToIdsMap.computeIfAbsent(masterId, k -> new ArrayList<>(8)).add(id);
                accounts.add(id);
            }
        }

        // Same batching as the period-bound query: at most 1000 ids per assist query.
        List<List<Long>> batchIdList = Lists.partition(accounts, 1000);
        Map<Long, Set<Long>> idToAssistMap = new HashMap<>(8);
        for (List<Long> accountIds : batchIdList) {
            idToAssistMap.putAll(batchGetAssist(accountIds));
        }

        // Hands off to the history grouping, which also has the creating org of each version.
        return getHistoryCurrOrgAccCheckInfo(idToStartDateCreateOrgMap, masterIdToIdsMap, idToAssistMap);
    }

    /**
     * Reads usage rows directly from the account and usage tables rather than through the facade,
     * and returns one group set per requested org. When periodId is nonzero, only versions in
     * effect at the period's end date are read.
     */
    @Override
    public Map<Long, Set<AccCheckAccountInfo>> queryAccheckAccounts(Set<Long> orgIds, long accountTableId, long periodId, Set<Long> masterIds) {
        List<Long> accounts = new ArrayList<>(8);

        // Row key is the org id, column key the version id, value the version's start and end
        // dates; the masters table below uses the same row key.
        Table<Long, Long, Tuple<Date, Date>> orgAccIdToStartDateTable = HashBasedTable.create();
        Table<Long, Long, List<Long>> orgAccMasterIdToIdsTable = HashBasedTable.create();
        Map<Long, Set<Long>> orgToMasteridMap = new HashMap<>(8);
        // The order string is placed after order by in the SQL, so it must name physical columns
        // such as fnumber rather than aliases.
        // Try-with-resources closes the combined data set once its rows are read.
        try (DataSet accountIdsForOrgDataSet = queryAccountIdsByOrgs(orgIds, accountTableId, periodId, masterIds, "fnumber,fstartdate")) {
            for (Row row : accountIdsForOrgDataSet) {
                Long useOrgId = row.getLong("useorg");
                Long accountId = row.getLong("id");
                String ctrlStrategy = row.getString("ctrlstrategy");
                Long masterId = row.getLong("masterid");
                Date startDate = row.getDate("startdate");
                Date endDate = row.getDate("enddate");

                //每个组织都能查看全数据的科目
                if (ctrlStrategy.equals("5")) {
                    accounts.add(accountId);
                    for (Long orgId : orgIds) {
                        // A version can come back once per usage row; the dates are stored only the
                        // first time, so later duplicates leave them unchanged.
                        Tuple<Date, Date> dateDateTuple = orgAccIdToStartDateTable.get(orgId, accountId);
                        if (Objects.isNull(dateDateTuple)) {
                            orgAccIdToStartDateTable.put(orgId, accountId, Tuple.create(startDate, endDate));
                        }
                        addAccountIds(orgAccMasterIdToIdsTable, orgId, accountId, masterId);
                    }
                } else {
                    // Other strategies belong only to the row's useorg. Rows whose useorg is the
                    // account-table org, which is queried but not requested, land in a table row that
                    // the loop below never reads.
                    accounts.add(accountId);
                    orgToMasteridMap.computeIfAbsent(useOrgId, x -> new HashSet<>(8)).add(masterId);
                    Tuple<Date, Date> dateDateTuple = orgAccIdToStartDateTable.get(useOrgId, accountId);
                    if (Objects.isNull(dateDateTuple)) {
                        Tuple<Date, Date> startEndDateTuple = new Tuple<>(startDate, endDate);
                        orgAccIdToStartDateTable.put(useOrgId, accountId, startEndDateTuple);
                    }
                    addAccountIds(orgAccMasterIdToIdsTable, useOrgId, accountId, masterId);
                }
            }
        }

        // Assist sets are loaded once for all orgs together; every org's grouping reads the same
        // map.
        List<List<Long>> batchIdList = Lists.partition(accounts, 1000);
        Map<Long, Set<Long>> idToAssistMap = new HashMap<>(8);
        for (List<Long> accountIds : batchIdList) {
            idToAssistMap.putAll(batchGetAssist(accountIds));
        }

        Map<Long, Tuple<Date,Date>> idToStartDateMap = new HashMap<>();
        Map<Long, List<Long>> masterIdToIdsMap = new HashMap<>(8);
        Map<Long, Set<AccCheckAccountInfo>> res = new HashMap<>(8);
        // row(orgId) is a live view of the Guava table. An org with no rows gets an empty view, so
        // its entry in the result is an empty set, not a missing key.
        for (Long orgId : orgIds) {
            idToStartDateMap = orgAccIdToStartDateTable.row(orgId);
            masterIdToIdsMap = orgAccMasterIdToIdsTable.row(orgId);
            Set<AccCheckAccountInfo> currOrgAccCheckInfo = getCurrOrgAccCheckInfo(idToStartDateMap, masterIdToIdsMap, idToAssistMap);
            res.put(orgId, currOrgAccCheckInfo);
        }

        if (DebugTrace.enable()) {
            logger.info("queryAccheckAccountsByOrgd_res:{}", res.toString());
        }
        return res;
    }

    /**
     * Flattens the version ids of every group returned, so the result includes same-assist
     * neighbouring groups, not only the one holding accountId.
     */
    @Override
    public Set<Long> queryCurrOrgAccCheckIdsById(long orgId, long accountId) {
        Set<AccCheckAccountInfo> accCheckAccountInfos = queryCurrOrgAccCheckInfoById(orgId, accountId);
        Set<Long> result = accCheckAccountInfos.stream().flatMap(x -> x.getAccountIds().stream()).collect(Collectors.toSet());
        if (DebugTrace.enable()) {
            logger.info("queryCurrOrgAccCheckIdsById_result:{}", result);
        }
        return result;
    }

    /**
     * Works on the whole history of the account's master, not on one period. Any group that shares
     * the version's assist set and sits next to its group is added to the result.
     */
    @Override
    public Set<AccCheckAccountInfo> queryCurrOrgAccCheckInfoById(long orgId, long accountId) {
        Set<AccCheckAccountInfo> accCheckAccountInfos = queryAccCheckAccountInfosById(orgId, accountId);

        // 若查询到的结果里面不含当前版本，则数据错误。
        Optional<AccCheckAccountInfo> first = accCheckAccountInfos.stream().filter(x -> x.getAccountIds().contains(accountId)).findFirst();
        // An empty history, or one without the requested version, ends the call here instead of
        // returning an empty set.
        if (!first.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("科目版本有误。", "AccountReciVersionServiceImpl_1", "fi-bd-common", new Object[0]));
        }

        Set<AccCheckAccountInfo> result = getVersionAccountIds(accountId, accCheckAccountInfos);
        // Logs the full group set before it is narrowed, not the returned result.
        if (DebugTrace.enable()) {
            logger.info("queryCurrOrgAccCheckInfoById_param:{}, accCheckAccountInfos:{}", orgId + "," + accountId, accCheckAccountInfos.toString());
        }
        return result;
    }

    /**
     * Sorts the groups by interval start, then for each group holding accountId adds that group
     * and its direct neighbours with the same assist set. Example: G1{1,2}, G2{1,2} holding the
     * id, G3{3} give {G1, G2}. Only one step each way is checked, so a matching G0 before G1 is
     * not added.
     */
    @Override
    public Set<AccCheckAccountInfo> getVersionAccountIds(long accountId, Set<AccCheckAccountInfo> accCheckAccountInfos) {
        Set<AccCheckAccountInfo> result = new HashSet<>(8);
        // 按版本区间起始日期排序
        List<AccCheckAccountInfo> infoList = accCheckAccountInfos.stream().sorted(Comparator.comparing(x -> x.getDateInterval().item1)).collect(Collectors.toList());
        // todo 科目版本比较多，可考虑二分法查询，当前科目日期在哪个区间内。
        for (int i = 0; i < infoList.size(); i++) {
            AccCheckAccountInfo info = infoList.get(i);
            // The loop does not stop at the first match, so every group holding the id is expanded
            // in the same way.
            if (info.getAccountIds().contains(accountId)) {
                result.add(info);
                Set<Long> assists = info.getAssists();
                // The first and last positions have no neighbour on one side; these checks keep
                // get() inside the list.
                if (i != 0) {
                    AccCheckAccountInfo preInfo = infoList.get(i - 1);
                    // 相邻版本分组的辅助核算项与当前一致时一并加入结果
                    if (assists.equals(preInfo.getAssists())) {
                        result.add(preInfo);
                    }
                }
                if (i != infoList.size() - 1) {
                    AccCheckAccountInfo nextInfo = infoList.get(i + 1);
                    if (assists.equals(nextInfo.getAssists())) {
                        result.add(nextInfo);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fails fast on an empty batch. Otherwise it returns, for each given id that has
     * reconciliation-enabled assist rows, the set of those assist item ids; ids without such rows
     * get no key.
     */
    private Map<Long, Set<Long>> batchGetAssist(List<Long> accountIds) {
        if (accountIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("组织没有科目的使用权限。", "AccountReciVersionServiceImpl_2", "fi-bd-common", new Object[0]));
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fasstactitemid from t_bd_Accountasstactitem", new Object[0]);
        // Only assist items flagged for reconciliation count, so two versions that differ only in
        // other assist items compare as equal.
        sqlBuilder.append(" where fenaccheck = ? ", new Object[]{"1"});
        sqlBuilder.appendIn(" and fid ", accountIds.toArray());

        Map<Long, Set<Long>> idToAssistMap = new HashMap<>(8);
        // 查询出各个科目的辅助核算项，以集合表示，方便进行比较
        try (DataSet data = DB.queryDataSet("batchGetAssist#assist", DBRoute.of("fi"), sqlBuilder)) {
            while (data.hasNext()){
                Row row = data.next();
                // fid is matched against the account version ids passed in, so this map uses the
                // same keys as the callers' date and master maps.
                long id = row.getLong("fid");
                long assistItemId = row.getLong("fasstactitemid");
                idToAssistMap.computeIfAbsent(id, k -> new HashSet<>(8)).add(assistItemId);
            }
        }
        return idToAssistMap;
    }

    /**
     * 参与校验的科目过滤
     *
     * @return List<QFilter>
     */
    private List<QFilter> accCheckCustomFilter() {
        List<QFilter> filters = new ArrayList<>(8);
        // Both conditions sit in one QFilter joined with and, so the list starts with one element
        // that callers may extend.
        QFilter accCheckFilter = new QFilter("accheck", "=", true);
        accCheckFilter.and(new QFilter("isleaf", "=", true));
        filters.add(accCheckFilter);
        return filters;
    }

    /**
     * 根据查询到的信息，组装成键值对的需要的数据结构
     *
     * 该方法只是对最后的账户版本信息进行分组并保存，不应根据不同度量对分组方式造成影响
     * 
     * @param idToStartDateMap  账户id到起止日期的映射
     * @param masterIdToIdsMap  masterId 到账户id的映射
     * @param idToAssistMap     账户id到辅助核算项的映射
     * @return 封装的账户版本信息
     */
    private Set<AccCheckAccountInfo> getCurrOrgAccCheckInfo(Map<Long, Tuple<Date, Date>> idToStartDateMap, Map<Long, List<Long>> masterIdToIdsMap, Map<Long, Set<Long>> idToAssistMap) {
        // Each master's ordered id list is cut into runs of adjacent versions with equal assist
        // sets where each version's start equals the previous version's end. Each run becomes one
        // AccCheckAccountInfo whose interval runs from the first start to the last end. Splits
        // depend only on the immediate predecessor, so list order decides the groups.
        Set<AccCheckAccountInfo> res = new HashSet<>(8);
        for (Map.Entry<Long, List<Long>> entry : masterIdToIdsMap.entrySet()) {
            final long masterId = entry.getKey();
            final List<Long> idList = entry.getValue();

            // Tracks the first id of the run being built; it is reset to the current id after each
            // split and stored in every group.
            long firstAccountId = idList.get(0);
            Map<Long, Tuple<Date, Date>> versionDates = new HashMap<>(8);
            // 该科目只有一个生效版本
            if (idList.size() == 1) {
                    // With one version, the group's interval is simply that version's own start
                    // and end dates.
                    versionDates.put(firstAccountId, idToStartDateMap.get(firstAccountId));
                // 创建当前科目的版本分组
                Tuple<Date, Date> dateInterval = new Tuple<>(idToStartDateMap.get(idList.get(0)).item1, idToStartDateMap.get(idList.get(idList.size() - 1)).item2);
                    // idList is passed as is, without a copy, because this branch never changes it
                    // afterwards.
                    AccCheckAccountInfo checkAccountInfo = new AccCheckAccountInfo(masterId, idToAssistMap.get(firstAccountId), idList, versionDates, firstAccountId, dateInterval);
                    res.add(checkAccountInfo);
            }else {

                // 逐个比较相邻科目版本的辅助核算项和日期
                List<Long> accountIds = new ArrayList<>(8);
                // Example with D1<D2<D3<D4: a[D1,D2]{1}, b[D2,D3]{1}, c[D3,D4]{2}. At i=1, a joins
                // the run and no split happens. At i=2, b joins, the assists differ, so group
                // {a,b} with interval [D1,D3] is emitted. Then c, as the last version, becomes
                // group {c} [D3,D4].
                for (int i = 1; i < idList.size(); i++) {
                    boolean isSplit = false;
                    long preVerAccountId = idList.get(i - 1);
                    long currVerAccountId = idList.get(i);
                    Date startDate = idToStartDateMap.get(currVerAccountId).item1;
                    Date preEndDate = idToStartDateMap.get(preVerAccountId).item2;
                    // Only the previous version is added each pass; the current one is added on a
                    // later pass or by the last-version block below.
                    accountIds.add(preVerAccountId);
                    versionDates.put(preVerAccountId, idToStartDateMap.get(preVerAccountId));
                    // 相邻版本辅助核算项不同、日期不连续则拆分，若是最后版本则需要特殊处理
                    if (!Objects.equals(idToAssistMap.get(preVerAccountId), idToAssistMap.get(currVerAccountId)) || Dates.notEquals(startDate, preEndDate, false)) {
                        isSplit = true;
                        // The interval spans the first version's start to the last version's end
                        // in the run just closed.
                        Tuple<Date, Date> dateInterval = new Tuple<>(idToStartDateMap.get(accountIds.get(0)).item1, idToStartDateMap.get(accountIds.get(accountIds.size() - 1)).item2);
                        Map<Long, Tuple<Date, Date>> versionDateMap = new HashMap<>(8);
                        // Copies are needed because versionDates and accountIds are cleared right
                        // after, while the emitted group must keep its contents.
                        versionDateMap.putAll(versionDates);
                        AccCheckAccountInfo checkAccountInfo = new AccCheckAccountInfo(masterId, idToAssistMap.get(preVerAccountId), new ArrayList<>(accountIds), versionDateMap, firstAccountId, dateInterval);
                        res.add(checkAccountInfo);
                        accountIds.clear();
                        versionDates.clear();
                        // The current version starts the next run, whether it is later closed by a
                        // split or by the last-version block.
                        firstAccountId = currVerAccountId;
                    }
                    // 处理最后一个版本：若刚发生拆分则单独成组，否则并入当前组
                    if (idList.size() == i + 1) {
                        List<Long> accountList = new ArrayList<>(8);
                        // After a split the open run is empty, so the last version forms a
                        // one-member group with its own dates.
                        if (isSplit) {
                            accountList.add(currVerAccountId);
                        } else {
                            accountIds.add(currVerAccountId);
                            accountList.addAll(accountIds);
                        }
                        // In the no-split case versionDates already holds the run's earlier
                        // versions, so this only adds the last version's dates.
                        accountList.forEach(x -> versionDates.put(x, idToStartDateMap.get(x)));

                        Tuple<Date, Date> dateInterval = new Tuple<>(idToStartDateMap.get(accountList.get(0)).item1, idToStartDateMap.get(accountList.get(accountList.size() - 1)).item2);
                        // The last group takes its assist set from the last version, which equals
                        // the set for the whole run when no split happened.
                        AccCheckAccountInfo lastAccountInfo = new AccCheckAccountInfo(masterId, idToAssistMap.get(currVerAccountId), accountList, versionDates, firstAccountId, dateInterval);
                        res.add(lastAccountInfo);
                        accountIds.clear();
                    }
                }
            }
        }
        if (DebugTrace.enable()) {
            logger.info("getCurrOrgAccCheckInfo_res:{}", res.toString());
        }
        return res;
    }

    /**
     * 根据查询到的信息，组装成键值对的需要的数据结构
     *
     * 该方法只是对最后的账户版本信息进行分组并保存，不应根据不同度量对分组方式造成影响
     * 
     * @param idToStartDateCreateOrgMap  账户id到起止日期及创建组织的映射
     * @param masterIdToIdsMap           masterId 到账户id的映射
     * @param idToAssistMap              账户id到辅助核算项的映射
     * @return 封装的账户版本信息
     */
    private Set<AccCheckAccountInfo> getHistoryCurrOrgAccCheckInfo(Map<Long, Triple<Date,Date,Long>> idToStartDateCreateOrgMap, Map<Long, List<Long>> masterIdToIdsMap, Map<Long, Set<Long>> idToAssistMap) {
        // Uses the same run-building walk as the period-bound grouping, but reads dates from the
        // Triple and also evaluates the creating org in the split test. Lists come from the
        // history query, so one master may cover every past version.
        Set<AccCheckAccountInfo> res = new HashSet<>(8);
        for (Map.Entry<Long, List<Long>> entry : masterIdToIdsMap.entrySet()) {
            final long masterId = entry.getKey();
            final List<Long> idList = entry.getValue();

            // Same meaning as in the period-bound grouping: the first id of the open run, stored
            // in each emitted group.
            long firstAccountId = idList.get(0);
            Map<Long, Tuple<Date, Date>> versionDates = new HashMap<>(8);
            // 该科目只有一个生效版本
            if (idList.size() == 1) {
                    Triple<Date, Date, Long> startEnddateCreateOrgTriple = idToStartDateCreateOrgMap.get(firstAccountId);
                    Date startOfStartDate = startEnddateCreateOrgTriple.getLeft();
                    Date startOfEndDate = startEnddateCreateOrgTriple.getMiddle();
                    versionDates.put(firstAccountId, Tuple.create(startOfStartDate, startOfEndDate));

                // With one version, this reads the same Triple again, so the interval is that
                // version's own start and end.
                Triple<Date, Date, Long> dateDateLongTriple = idToStartDateCreateOrgMap.get(idList.get(idList.size() - 1));
                Date endOfEndDate = dateDateLongTriple.getMiddle();

                // 创建当前科目的版本分组
                Tuple<Date, Date> dateInterval = new Tuple<>(startOfStartDate, endOfEndDate);
                AccCheckAccountInfo checkAccountInfo = new AccCheckAccountInfo(masterId, idToAssistMap.get(firstAccountId), idList, versionDates, firstAccountId, dateInterval);
                    res.add(checkAccountInfo);
            }else {

                // 逐个比较相邻科目版本的辅助核算项、创建组织和日期
                List<Long> accountIds = new ArrayList<>(8);
                for (int i = 1; i < idList.size(); i++) {
                    boolean isSplit = false;
                    long preVerAccountId = idList.get(i - 1);
                    long currVerAccountId = idList.get(i);

                    // 前置版本
                    Triple<Date, Date, Long> preTriple = idToStartDateCreateOrgMap.get(preVerAccountId);
                    Date preStartDate = preTriple.getLeft();
                    Date preEndDate = preTriple.getMiddle();
                    Long preCreateOrgId = preTriple.getRight();

                    // The previous version joins the run before the split test, as in the
                    // period-bound grouping.
                    accountIds.add(preVerAccountId);
                    versionDates.put(preVerAccountId, Tuple.create(preStartDate, preEndDate));

                    // 当前版本
                    Triple<Date, Date, Long> currTriple = idToStartDateCreateOrgMap.get(currVerAccountId);
                    Date currStartDate = currTriple.getLeft();
                    Long currCreateOrgId = currTriple.getRight();

                    // 根据分组策略划分科目组
                    // 相邻版本辅助核算项不同则拆分
                    boolean isSameAssist = Objects.equals(idToAssistMap.get(preVerAccountId), idToAssistMap.get(currVerAccountId));
                    // Example: equal assist sets, the previous version ends at D2 and the current
                    // one starts at D3, so the last clause splits. With equal assist sets and
                    // joining dates there is no split, even when the creating orgs differ.
                    if (!Objects.equals(idToAssistMap.get(preVerAccountId), idToAssistMap.get(currVerAccountId))
                            // 创建组织相同且相邻版本日期不连续则拆分
                            || (preCreateOrgId.equals(currCreateOrgId) && Dates.notEquals(preEndDate, currStartDate, false))
                            // 辅助核算项相同且相邻版本日期不连续则拆分
                            || (isSameAssist && Dates.notEquals(preEndDate, currStartDate, false))) {
                        isSplit = true;
                        // The interval starts at the first version in the closed run and ends at
                        // the last version's end date.
                        Triple<Date, Date, Long> firstTriple = idToStartDateCreateOrgMap.get(accountIds.get(0));
                        Date firstStartDate = firstTriple.getLeft();

                        Triple<Date, Date, Long> lastTriple = idToStartDateCreateOrgMap.get(accountIds.get(accountIds.size() - 1));
                        Date lastEndDate = lastTriple.getMiddle();

                        Tuple<Date, Date> dateInterval = new Tuple<>(firstStartDate, lastEndDate);
                        Map<Long, Tuple<Date, Date>> versionDateMap = new HashMap<>(8);
                        versionDateMap.putAll(versionDates);
                        // accountIds and versionDates are copied because both are cleared just
                        // below.
                        AccCheckAccountInfo checkAccountInfo = new AccCheckAccountInfo(masterId, idToAssistMap.get(preVerAccountId), new ArrayList<>(accountIds), versionDateMap, firstAccountId, dateInterval);
                        res.add(checkAccountInfo);
                        accountIds.clear();
                        versionDates.clear();
                        // The current version opens the next run.
                        firstAccountId = currVerAccountId;
                    }
                    // 处理最后一个版本：若刚发生拆分则单独成组，否则并入当前组
                    if (idList.size() == i + 1) {
                        List<Long> accountList = new ArrayList<>(8);
                        if (isSplit) {
                            accountList.add(currVerAccountId);
                        } else {
                            accountIds.add(currVerAccountId);
                            accountList.addAll(accountIds);
                        }
                        // Only start and end are carried into the version map; the creating org is
                        // not kept in the emitted group.
                        for (Long accountId : accountList) {
                            Triple<Date, Date, Long> triple = idToStartDateCreateOrgMap.get(accountId);
                            versionDates.put(accountId, Tuple.create(triple.getLeft(), triple.getMiddle()));
                        }

                        Triple<Date, Date, Long> firstTriple = idToStartDateCreateOrgMap.get(accountList.get(0));
                        Date firstStartDate = firstTriple.getLeft();

                        Triple<Date, Date, Long> lastTriple = idToStartDateCreateOrgMap.get(accountList.get(accountList.size() - 1));
                        Date lastEndDate = lastTriple.getMiddle();

                        Tuple<Date, Date> dateInterval = new Tuple<>(firstStartDate, lastEndDate);
                        // As in the period-bound grouping, the last group takes the last version's
                        // assist set.
                        AccCheckAccountInfo lastAccountInfo = new AccCheckAccountInfo(masterId, idToAssistMap.get(currVerAccountId), accountList, versionDates, firstAccountId, dateInterval);
                        res.add(lastAccountInfo);
                        accountIds.clear();
                    }
                }
            }
        }
        if (DebugTrace.enable()) {
            logger.info("getHistoryCurrOrgAccCheckInfo_res:{}", res.toString());
        }
        return res;
    }

    /**
     * 向table添加科目id，行为组织id，列为科目masterId，值为科目id列表
     *
     * @param orgAccMasterIdToIdsTable table表
     * @param useOrgId                 组织id
     * @param accountId                科目id
     * @param masterId                 科目masterId
     */
    private void addAccountIds(Table<Long, Long, List<Long>> orgAccMasterIdToIdsTable, Long useOrgId, Long accountId, Long masterId) {
        // The list held in the table is changed in place, so later calls for the same org and
        // master add to the same list; a version that comes back in several rows is kept once.
        List<Long> accountIds = orgAccMasterIdToIdsTable.get(useOrgId, masterId);
        // A missing cell and an empty list are treated alike: a new list is created and stored.
        if (CollectionUtils.isEmpty(accountIds)) {
            accountIds = new ArrayList<>(8);
            accountIds.add(accountId);
            orgAccMasterIdToIdsTable.put(useOrgId, masterId, accountIds);
        } else if (!accountIds.contains(accountId)) {
            accountIds.add(accountId);
        }
    }

    /**
     * 查询该期间下组织可使用的科目ID
     *
     * @param orgIds          查询的组织id
     * @param accountTableId  科目表id
     * @param periodId        期间id
     * @param masterIds       masterids
     * @param orderBy         排序字段
     * @return 各组织可使用科目的数据集
     */
    private DataSet queryAccountIdsByOrgs(Set<Long> orgIds, long accountTableId, long periodId, Set<Long> masterIds, String orderBy) {
        // Rejects a null or empty org set, so the batch loop below always runs at least once and
        // the result is never null.
        if (Objects.isNull(orgIds) || orgIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("查询“核算组织”不能为空。", "AccountUtils_1", "fi-bd-common", new Object[0]));
        }
        DataSet res = null;
        // 999 orgs per batch plus the account-table org keep each IN list at 1000 values.
        List<List<Long>> orgList = ListUtils.partition(new ArrayList<>(orgIds), 999);
        DynamicObject accountTable = BusinessDataServiceHelper.loadSingleFromCache(accountTableId, "bd_accounttable", "org");
        // Stays 0 when the account table is not found, and 0 is then added to the useorg list.
        long accountTableOrgId = 0L;
        if (accountTable != null) {
            accountTableOrgId = accountTable.getLong("org.id");
        }

        for (List<Long> orgs : orgList) {
            // 构造可使用科目组织的范围，包括组织和科目表归属的组织
            List<Long> useOrgIds = new ArrayList<>(8);
            useOrgIds.addAll(orgs);
            // Also matching usage rows of the account table's own org brings in versions recorded
            // under that org, such as shared-strategy rows.
            useOrgIds.add(accountTableOrgId);

            // 查询各组织可使用的明细科目，按传入字段排序
            String selectFields = "a.fid id,a.fmasterid masterid,a.fstartdate startdate,a.fenddate enddate,a.fnumber number,u.fuseorgid useorg,a.fctrlstrategy ctrlstrategy";
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select ", new Object[0]).append(selectFields, new Object[0]);
            sqlBuilder.append(" from t_bd_account a inner join t_bd_Account_u u on a.fid = u.fdataid ", new Object[0]);
            sqlBuilder.append(" where a.faccounttableid = ? ", new Object[]{accountTableId});
            sqlBuilder.appendIn(" and u.fuseorgid ", useOrgIds.toArray());
            sqlBuilder.append(" and a.fisleaf = ? ", new Object[]{"1"});
            // 参与核对的科目
            sqlBuilder.append(" and a.faccheck = ? ", new Object[]{"1"});
            // 按科目masterId过滤
            if (!CollectionUtils.isEmpty(masterIds)) {
                sqlBuilder.appendIn(" and a.fmasterid ", masterIds.toArray());
            }
            // A period id of 0, or a period that cannot be loaded, leaves the query unrestricted
            // by date.
            if (periodId != 0) {
                DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "enddate");
                if (periodDyn != null) {
                    // Keeps versions in effect on the period's end date E: start <= E and end > E.
                    // A version [D1,D3) with D1 <= E < D3 is included; one ending exactly at E is
                    // not.
                    sqlBuilder.append(" and a.fstartdate <= ? ", new Object[]{periodDyn.getDate("enddate")});
                    sqlBuilder.append(" and a.fenddate > ? ", new Object[]{periodDyn.getDate("enddate")});
                }
            }

            // The order by applies within each batch's query.
            sqlBuilder.append(" order by ", new Object[0]).append(orderBy, new Object[0]);

            DataSet dataSet = DB.queryDataSet("queryAccountIdsForOrg", DBRoute.of("fi"), sqlBuilder);

            // Batch results are combined with union into one data set returned to the caller.
            res = res == null ? dataSet : res.union(dataSet);
        }

        return res;
    }

    /**
     * 获取科目所属masterId下的全部历史科目版本分组
     * @param orgId     组织id
     * @param accountId 科目id
     * @return 科目版本分组数据
     */
    private Set<AccCheckAccountInfo> queryAccCheckAccountInfosById(long orgId, long accountId) {
        // Reads the master and account table of the given version from the cached account view;
        // both are needed to run the history query.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview", "masterid,accounttable.id");
        if (Objects.isNull(dynamicObject)) {
            throw new KDBizException(ResManager.loadKDString("科目不存在。", "AccountReciVersionServiceImpl_0", "fi-bd-common", new Object[0]));
        }
        long masterId = dynamicObject.getLong("masterid");
        long accountTableId = dynamicObject.getLong("accounttable.id");
        // Passes 0 for the period, which the history query uses only in its debug log. The
        // singleton master limits the result to this account's versions.
        return queryHistorAccheckAccounts(orgId, accountTableId, 0L, Collections.singleton(masterId));
    }


}
