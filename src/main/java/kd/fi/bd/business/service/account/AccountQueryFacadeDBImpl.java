/*
 * Reads account rows from the bd_accountview entity for a set of organizations, one account table
 * and an optional cutoff date, and returns them as Algo DataSets or as master id sets. Every
 * public query adds a base filter to the caller's filters: the account table, status "C", and
 * either a current-version date window or a started-by history bound. It then merges several
 * sources chosen by ctrlstrategy code: rows read with no org restriction, rows whose createorg is
 * one of the orgs, and rows linked to the orgs through t_bd_account_u, t_bd_accountusereg or
 * t_bd_accountexc. Org ids are processed in chunks of 1999 and id lists in bounded batches, and
 * partial results are combined with DataSet.union. Subordinate queries narrow the rows to given
 * parent long numbers, whose segments are joined with '_'. History variants first collect master
 * ids at the cutoff and then reload every version of those master ids that started by it.
 */
package kd.fi.bd.business.service.account;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.PeriodService;
import kd.fi.bd.business.vo.AccLongNum;
import kd.fi.bd.interfaces.service.account.IAccountQueryBaseService;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.DataSetHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.QFBuilder;

/**
 * Holds no per-instance state: every method builds its own filter lists and DataSets, and the only
 * shared values are the static constants below.
 */
public class AccountQueryFacadeDBImpl implements IAccountQueryBaseService
{
    private static final Log LOG = LogFactory.getLog(AccountQueryFacadeDBImpl.class);

    /**
     * Shared filter for status "C". It is attached to every base filter through and(), and
     * queryAllSubordinateLatest also adds it to its list directly.
     */
    private static final QFilter STATUS_QFILTER = new QFilter("status", "=", "C");
    /**
     * Alias under which the subordinate queries put longnumber in front of the caller's select
     * list, so filterChildAccount can read it. The column is removed again before the DataSet is
     * returned.
     */
    private static final String ALIA_LONG_NUM = "lnum";

    @Override
    public DataSet query(String selectFields, Collection<Long> orgIds, long accountTableId, long endPeriodId,
                         List<QFilter> accountExtFilters)
    {
        // Period-based variant: the period id is turned into its end date inside _queryAccount
        // before the filters are built.
        return _queryAccount(orgIds, accountTableId, endPeriodId, accountExtFilters, selectFields);
    }

    @Override
    public DataSet queryParentAndSelfAccount(Long pOrgId, long accountTableId, long endPeriodId, String selectFields, Set<Long> eOrgIds, Set<Long> leafAccMIds)
    {
        // Two-step lookup. First the leaf versions of the given master ids are read in eOrgIds.
        // Then the accounts of pOrgId are read whose number equals any segment of those leaves'
        // long numbers.
        List<Long> orgIds = Lists.newArrayList( pOrgId);
        List<QFilter> filters = new QFBuilder("masterid", "in", leafAccMIds).and("isleaf", "=", true).toList();

        DataSet longNumDs = _queryAccount(eOrgIds, accountTableId, endPeriodId, filters, "longnumber");
        // Every '_'-separated segment of every leaf long number is collected. A leaf 1001_01_02
        // adds 1001, 01 and 02, so the second query returns the leaf and all its ancestors as
        // numbered in pOrgId.
        Set<String> allNums = Lists.newArrayList(Iterators.transform(longNumDs, row -> row.getString("longnumber")))//
                .stream().flatMap(longNum -> Arrays.stream(longNum.split(String.valueOf('_')))).collect(Collectors.toSet());
        filters = new QFBuilder("number", "in", allNums).toList();
        // Only the number filter is passed here, because _queryAccount appends the account table,
        // status and date window itself.
        return _queryAccount(orgIds, accountTableId, endPeriodId, filters, selectFields);
    }

    @Override
    public DataSet query(String selectFields, Collection<Long> orgIds, long accountTableId, Date endDate,
                         List<QFilter> accountExtFilters)
    {
        // Date-based variant. A null endDate removes the date window and leaves only the account
        // table and status conditions.
        return _queryAccount(orgIds, accountTableId, endDate, accountExtFilters, selectFields);
    }

    private static DataSet _queryAccount(Collection<Long> orgIds, long accountTableId, long endPeriodId,
                                         List<QFilter> accountFilters, String selectFields)
    {
        // A non-positive period id, or one with no cached bd_period row, leaves endDate null,
        // which later means no date restriction at all.
        Date endDate = null;
        if (endPeriodId > 0) {
            // Only the enddate field of the period is loaded; it becomes the cutoff for the
            // version window.
            DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(endPeriodId, "bd_period", "enddate");
            if (periodDyn != null) {
                endDate = periodDyn.getDate("enddate");
            }
        }
        return _queryAccount(orgIds, accountTableId, endDate, accountFilters, selectFields);
    }

    private static DataSet _queryAccount(Collection<Long> orgIds, long accountTableId, Date endDate,
                                         List<QFilter> accountFilters, String selectFields)
    {
        // Both checks run before any query, so an empty org set or select list fails with
        // IllegalArgumentException instead of producing an empty result.
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new IllegalArgumentException("param orgIds is empty");
        }
        if (StringUtils.isEmpty(selectFields)) {
            throw new IllegalArgumentException("param selectFields is empty");
        }
        // The caller's filters are copied and null entries are dropped, so the caller's list is
        // never changed by the base filter appended below.
        List<QFilter> filters = new ArrayList<>(2);
        if (accountFilters != null) {
            accountFilters.stream().filter(x -> null != x).forEach(x -> filters.add(x));
        }
        QFilter baseFilter = buildAccountBaseFilterForDateVer(endDate, accountTableId);
        filters.add(baseFilter);
        // orgIds is copied into a HashSet, which removes duplicate org ids before they are
        // chunked.
        return queryAccountsByOrgs(filters, new HashSet<>(orgIds), selectFields);
    }

    /**
     * Current-version window: the version must start on or before the period's end date and end on
     * or after it. Without a resolvable period, only the account table and status conditions
     * apply.
     */
    private static QFilter buildAccountBaseFilterForDateVer(long endPeriodId, long accountTableId)
    {
        QFilter filter = new QFilter("accounttable", "=", accountTableId).and(STATUS_QFILTER);
        if (endPeriodId > 0) {
            DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(endPeriodId,
                    "bd_period", "enddate");
            if (null != periodDyn) {
                filter.and("startdate", "<=", periodDyn.getDate("enddate"))
                        .and("enddate", ">=", periodDyn.getDate("enddate"));
            }
        }
        return filter;
    }

    /**
     * Same window as the period overload, but it takes the date directly; a null date means no
     * window.
     */
    private static QFilter buildAccountBaseFilterForDateVer(Date endDate, long accountTableId)
    {
        QFilter filter = new QFilter("accounttable", "=", accountTableId).and(STATUS_QFILTER);
        if (endDate != null) {
            filter.and("startdate", "<=", endDate)
                    .and("enddate", ">=", endDate);
        }
        return filter;
    }

    /**
     * History bound: only startdate <= the period's end date is required, so versions that already
     * ended also pass. The current-version filter would exclude them.
     */
    private static QFilter buildAccountBaseFilterForHistory(long endPeriodId, long accountTableId)
    {
        QFilter filter = new QFilter("accounttable", "=", accountTableId).and(STATUS_QFILTER);
        if (endPeriodId > 0) {
            DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(endPeriodId,
                "bd_period", "enddate");
            if (null != periodDyn) {
                filter.and("startdate", "<=", periodDyn.getDate("enddate"));
            }
        }
        return filter;
    }

    /**
     * Date overload of the history bound; a null date leaves only the account table and status
     * conditions.
     */
    private static QFilter buildAccountBaseFilterForHistory(Date endDate, long accountTableId)
    {
        QFilter filter =  new QFilter("accounttable", "=", accountTableId).and(STATUS_QFILTER);
        if (endDate != null) {
            filter.and("startdate", "<=", endDate);
        }
        return filter;
    }

    /**
     * Unions rows of selectFields from three sources. Each of the first two runs only when the
     * matching AccountUtils flag reports that such data exists; the third always runs.
     */
    private static DataSet queryAccountsByOrgs(List<QFilter> accountFilters, Set<Long> orgIds, String selectFields)
    {
        // Both arguments are mandatory here and fail with KDBizException, unlike the
        // IllegalArgumentException thrown by the public entry points.
        if (CollectionUtils.isEmpty(accountFilters)) {
            throw new KDBizException("param accountFilter is empty");
        }
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new KDBizException("param orgIds is empty");
        }
        // The always-false condition 1!=1 returns an empty DataSet with the selected columns. It
        // seeds the unions, so the method returns a typed empty result when no source contributes.
        DataSet allDs = QueryServiceHelper.queryDataSet("AccountQueryServiceImpl.queryAccountIdsByOrgs",
            "bd_accountview", selectFields, QFilter.of("1!=1").toArray(), null);
        boolean hasGlobalShareData = AccountUtils.isHasGlobalShareData();
        if (hasGlobalShareData) {
            // Strategy '5' rows are read with the account filters alone, without any org
            // restriction.
            List<QFilter> shareFilters = new ArrayList<>(accountFilters);
            shareFilters.add(new QFilter("ctrlstrategy", "=", Character.valueOf('5')));
            //获取全局共享的内容
            allDs = allDs.union(QueryServiceHelper.queryDataSet("queryAccountIdsByOrgs_query_share_account",
                "bd_accountview", selectFields, shareFilters.toArray(new QFilter[shareFilters.size()]),
                null));
        }

        boolean hasPrivateData = AccountUtils.isHasPrivateData();
        if (hasPrivateData) {
            //获取创建组织的内容
            List<DataSet> privateDsList = Lists.partition(new ArrayList<>(orgIds), 1999).stream().map(orgSubList -> {
                List<QFilter> privateFilters = new ArrayList<>(accountFilters);
                privateFilters.add(new QFilter("createorg", "in", orgSubList));
                privateFilters.add(new QFilter("ctrlstrategy", "=", Character.valueOf('7')));
                return QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview", selectFields,
                    privateFilters.toArray(new QFilter[privateFilters.size()]), null);
            }).collect(Collectors.toList());
            //合并所有数据
            for (DataSet dataSet : privateDsList) {
                // Chunks that returned no rows are left out of the union.
                if (dataSet.hasNext()) {
                    allDs = allDs.union(dataSet);
                }
            }
        }

        List<QFilter> otherFilters = new ArrayList<>(accountFilters);
        // The remaining strategies 1, 2, 3, 4 and 6 are matched through t_bd_account_u, joined on
        // the account fid and restricted to the use orgs.
        otherFilters.add(new QFilter("ctrlstrategy", "in", new String[]{"1", "2", "3", "4", "6"}));
        DataSet assignIdDs = Lists.partition(new ArrayList<>(orgIds), 1999).stream()
                .map(orgSubList -> {
                    List<QFilter> assignFilters = new ArrayList<>(otherFilters);
                    // One placeholder is written per org id. A chunk of three ids gives
                    // "u.fuseorgid in (?,?,?) ", and orgSubList supplies the bound values in the
                    // same order.
                    StringBuilder joinSQL = new StringBuilder(
                            "inner join t_bd_account_u u on u.fdataid = bd_accountview.fid and u.fuseorgid in (");
                    for (int i = 0; i < orgSubList.size(); i++) {
                        joinSQL.append(i > 0 ? ",?" : "?");
                    }
                    joinSQL.append(") ");
                    QFilter useOrgFilter = QFilter.joinSQL("bd_accountview", joinSQL.toString(),
                            orgSubList.toArray(new Object[0]));
                    assignFilters.add(useOrgFilter);
                    // Only ids are fetched at this stage. An account used by several orgs of the
                    // chunk joins several times, so each chunk is made distinct.
                    return QueryServiceHelper
                            .queryDataSet("query_account_id", "bd_accountview", "id",
                                    assignFilters.toArray(new QFilter[assignFilters.size()]), null)
                            .distinct();
                }).filter(Objects::nonNull)
                .reduce((DataSet::union)).orElse(null);

        if (assignIdDs != null) {
            // Distinct runs again because the same id can come from two chunks when orgs in both
            // chunks use it.
            assignIdDs = assignIdDs.distinct();
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("AccountQueryFacadeDBImpl.queryAllSubordinateWithHistory_idDS", assignIdDs);
            }
            DataSet assignDS = QueryServiceHelper.queryDataSet("AccountQueryServiceImpl.queryAccountsByOrgs",
                "bd_accountview", selectFields, QFilter.of("1!=1").toArray(), null);
            // Full rows are reloaded by id in batches. A batch is queried once it reaches 2001
            // ids, and the ids left after the loop are queried separately.
            List<Long> batchIds = new ArrayList<>(1000);
            while (assignIdDs.hasNext()) {
                Row row = assignIdDs.next();
                batchIds.add(row.getLong("id"));
                if (batchIds.size() > 2000) {
                    DataSet dataSet = QueryServiceHelper.queryDataSet("query_account_by_id", "bd_accountview",
                            selectFields, new QFilter("id", "in", batchIds).toArray(), null);
                    assignDS = assignDS.union(dataSet);
                    batchIds.clear();
                }
            }
            if (batchIds.size() > 0) {
                DataSet dataSet = QueryServiceHelper.queryDataSet("query_account_by_id", "bd_accountview",
                        selectFields, new QFilter("id", "in", batchIds).toArray(), null);
                assignDS = assignDS.union(dataSet);
            }
            // The reloaded rows join the result only if at least one id was found.
            if (assignDS.hasNext()) {
                allDs = allDs.union(assignDS);
            }
        }
        return allDs;
    }

    /**
     * Returns every version of each account that started by endDate and is visible to the orgs. It
     * merges global, control-scope, private and use-registration sources, then removes duplicate
     * rows.
     */
    @Override
    public DataSet queryWithHistory(String selectFields, Collection<Long> orgIds, long accountTableId, Date endDate,
                                    List<QFilter> accountExtFilters)
    {
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new IllegalArgumentException("param orgIds is empty");
        }
        if (StringUtils.isEmpty(selectFields)) {
            throw new IllegalArgumentException("param selectFields is empty");
        }
        // Unlike the current-version queries, a date is mandatory here.
        if (endDate == null) {
            throw new IllegalArgumentException("param startDate or endDate is null");
        }
        List<QFilter> filters = new ArrayList<>(2);
        if (accountExtFilters != null) {
            accountExtFilters.stream().filter(x -> null != x).forEach(x -> filters.add(x));
        }
        // The history bound requires only startdate <= endDate, so versions that have already
        // ended are included.
        filters.add(buildAccountBaseFilterForHistory(endDate, accountTableId));
        DataSet allDs = QueryServiceHelper.queryDataSet("AccountQueryServiceImpl.queryHistoryAccount",
            "bd_accountview", selectFields, QFilter.of("1!=1").toArray(), null);

        boolean hasGlobalShareData = AccountUtils.isHasGlobalShareData();
        if (hasGlobalShareData) {
            List<QFilter> shareFilters = new ArrayList<>(filters);
            shareFilters.add(new QFilter("ctrlstrategy", "=", Character.valueOf('5')));
            //获取全局共享的内容
            DataSet globalShareData = QueryServiceHelper.queryDataSet("queryHistoryAccount_query_share_account",
                "bd_accountview", selectFields, shareFilters.toArray(new QFilter[shareFilters.size()]),
                null);
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("AccountQueryFacadeDBImpl.queryWithHistory_globalsharedata", globalShareData);
            }
            allDs = allDs.union(globalShareData);
        }

        // Strategy '6' rows are joined through t_bd_account_u for the requested orgs, chunked by
        // 1999 like the other org lists.
        boolean hasControlScopeShareData = AccountUtils.isHasControlScopeShareData();
        if (hasControlScopeShareData) {
            List<QFilter> shareFilters = new ArrayList<>(filters);
            shareFilters.add(new QFilter("ctrlstrategy", "=", Character.valueOf('6')));
            List<DataSet> assignDsList = Lists.partition(new ArrayList<>(orgIds), 1999).stream()
                    .map(orgSubList -> {
                        List<QFilter> assignFilters = new ArrayList<>(shareFilters);
                        StringBuilder joinSQL = new StringBuilder(
                                "inner join t_bd_account_u u on u.fdataid = bd_accountview.fid and u.fuseorgid in (");
                        // Builds one "?" per org of the chunk. The org values are passed as the
                        // joinSQL parameters in list order.
                        for (int i = 0; i < orgSubList.size(); i++) {
                            joinSQL.append(i > 0 ? ",?" : "?");
                        }
                        joinSQL.append(") ");
                        QFilter useOrgFilter = QFilter.joinSQL("bd_accountview", joinSQL.toString(), orgSubList.toArray(new Object[0]));
                        assignFilters.add(useOrgFilter);
                        return QueryServiceHelper.queryDataSet("query_assign_account", "bd_accountview",
                            selectFields, assignFilters.toArray(new QFilter[assignFilters.size()]), null);
                    }).collect(Collectors.toList());
            //合并所有assign数据
            if (CollectionUtils.isNotEmpty(assignDsList)) {
                // Chunk DataSets are folded left to right into one union before being added to the
                // result.
                DataSet shareDS = assignDsList.get(0);
                for (int i = 1; i < assignDsList.size(); i++) {
                    shareDS = shareDS.union(assignDsList.get(i));
                }
                if (DebugTrace.enable()) {
                    DataSetHelper.logDataSet("AccountQueryFacadeDBImpl.queryWithHistory_sharedata", shareDS);
                }
                allDs = allDs.union(shareDS);
            }
        }

        boolean hasPrivateData = AccountUtils.isHasPrivateData();
        if (hasPrivateData) {
            List<DataSet> privateDsList = Lists.partition(new ArrayList<>(orgIds), 1999).stream().map(orgSubList -> {
                List<QFilter> privateFilters = new ArrayList<>(filters);
                privateFilters.add(new QFilter("createorg", "in", orgSubList));
                // Private rows are matched by creating org, using the strategy codes '7', '1' and
                // '2' from getPrivateRelatedStrategy.
                privateFilters.add(new QFilter("ctrlstrategy", "in", getPrivateRelatedStrategy()));
                return QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview", selectFields,
                    privateFilters.toArray(new QFilter[privateFilters.size()]), null);
            }).collect(Collectors.toList());
            //合并所有数据
            if(CollectionUtils.isNotEmpty(privateDsList)) {
                DataSet privateDS = privateDsList.get(0);
                for (int i = 1; i < privateDsList.size(); i++) {
                    privateDS = privateDS.union(privateDsList.get(i));
                }
                if (DebugTrace.enable()) {
                    DataSetHelper.logDataSet("AccountQueryFacadeDBImpl.queryWithHistory_privatedata", privateDS);
                }
                allDs = allDs.union(privateDS);
            }
        }

        // A separate list carrying the same history bound is built for the use-registration
        // lookup. That lookup matches strategies 1, 2, 3, 4 and 6 through t_bd_accountusereg.
        List<QFilter> historyFilters = new ArrayList<>(2);
        if(accountExtFilters != null) {
            accountExtFilters.stream().filter(x -> null != x).forEach(x -> historyFilters.add(x));
        }
        historyFilters.add(buildAccountBaseFilterForHistory(endDate, accountTableId));
        DataSet otherDs = this._queryAccountHistoryByUseReg(selectFields, orgIds, historyFilters);
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("AccountQueryFacadeDBImpl.queryWithHistory_otherdata", otherDs);
        }
        if (otherDs.hasNext()) {
            allDs = allDs.union(otherDs);
        }

        // Strategies '6', '1' and '2' can each be matched by more than one branch above, so the
        // final distinct collapses identical rows.
        return allDs.distinct();
    }

    /**
     * Joins bd_accountview to t_bd_accountusereg on the account fid, restricted to the org ids in
     * chunks of 1999, and unions the chunk results. It throws KDBizException when either the
     * filters or the org ids are null or empty.
     */
    private DataSet _queryAccountHistoryByUseReg(String selectFields, Collection<Long> orgIds, List<QFilter> accountAllFilters)
    {
        if (accountAllFilters != null && !accountAllFilters.isEmpty()) {
            if (orgIds != null && !orgIds.isEmpty()) {
                List<QFilter> otherFilters = new ArrayList<>(accountAllFilters);
                otherFilters.add(new QFilter("ctrlstrategy", "in", new String[]{"1", "2", "3", "4", "6"}));
                List<DataSet> assignDsList = Lists.partition(new ArrayList<>(orgIds), 1999).stream().map(orgSubList -> {
                    List<QFilter> assignFilters = new ArrayList<>(otherFilters);
                    // The alias r and the placeholder list follow the same pattern as the
                    // t_bd_account_u joins, one "?" per org of the chunk.
                    StringBuilder joinSQL = new StringBuilder("inner join t_bd_accountusereg r on r.fdataid = bd_accountview.fid and r.fuseorgid in (");
                    for (int i = 0; i < orgSubList.size(); i++) {
                        joinSQL.append(i > 0 ? ",?" : "?");
                    }
                    joinSQL.append(") ");
                    QFilter regOrgFilter = QFilter.joinSQL("bd_accountview", joinSQL.toString(), orgSubList.toArray(new Object[0]));
                    assignFilters.add(regOrgFilter);
                    return QueryServiceHelper.queryDataSet("query_usereg_account", "bd_accountview", selectFields,
                            assignFilters.toArray(new QFilter[assignFilters.size()]), null);
                }).collect(Collectors.toList());

                if (CollectionUtils.isNotEmpty(assignDsList)) {
                    DataSet result = assignDsList.get(0);
                    for (int i = 1; i < assignDsList.size(); i++) {
                        result = result.union(assignDsList.get(i));
                    }
                    return result;
                }

                // Reached only when partitioning produced no chunk.
                return DataSetHelper.createEmptyDataSet();
            } else {
                throw new KDBizException("orgIds is required.");
            }
        } else {
            throw new KDBizException("accountAllFilters is required.");
        }
    }

    /**
     * Strategy codes treated as private in queryWithHistory. A new fixed-size list is returned on
     * each call.
     */
    private static List<String> getPrivateRelatedStrategy()
    {
        return Arrays.asList("7", "1", "2");
    }

    /**
     * Returns master ids of accounts usable by the orgs at the period whose long number contains a
     * segment equal to the last segment of some account matching the caller filters. With
     * isIncludeSuperior, the master ids of those matches' ancestors are added as well.
     */
    @Override
    public Set<Long> queryAllSubordinateMasterIds(Collection<Long> orgIds, long accountTableId, long endPeriodId,
                                                  List<QFilter> accountExtFilters, boolean isIncludeSuperior)
    {
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new IllegalArgumentException("param orgIds is empty");
        }
        // numbers collects the last segment of every matched long number, and parentNumbers
        // collects the segments before it.
        Set<String> numbers = new HashSet<>(8);
        Set<String> parentNumbers = new HashSet<>(8);//用于查询父级科目

        try {
            // The ORM instance is given a clone of the cached bd_accountview metadata. A
            // CloneNotSupportedException is rethrown as KDBizException carrying its message.
            ORM orm = ORM.create();
            MainEntityType entityType = (MainEntityType)EntityMetadataCache.getDataEntityType("bd_accountview").clone();
            orm.setDataEntityType("bd_accountview", entityType);
            List<QFilter> accountNumberFilters = new ArrayList<>(2);
            if(accountExtFilters != null) {
                accountExtFilters.stream().filter(x -> null != x).forEach(x -> accountNumberFilters.add(x));
            }
            // This first pass filters by account table only, with no status or date window, so
            // matches can come from any version.
            accountNumberFilters.add(new QFilter("accounttable","=",accountTableId));
            try (DataSet ds = orm.queryDataSet(AccountQueryServiceImpl.class.getName(), "bd_accountview",
                "longnumber", accountNumberFilters.toArray(new QFilter[accountNumberFilters.size()]), null, -1, WithDistinctable.get())) {
                for (Row row : ds) {
                    // For 1001_01_02, the segment 02 goes into numbers and, with
                    // isIncludeSuperior, 1001 and 01 go into parentNumbers.
                    String[] numberSplits = row.getString("longnumber").split("_");
                    numbers.add(numberSplits[numberSplits.length - 1]);
                    if(isIncludeSuperior && numberSplits.length >1){
                        for (int i = 0; i < numberSplits.length - 1; i++) {
                            parentNumbers.add(numberSplits[i]);
                        }
                    }
                }
            }
        }
        catch (CloneNotSupportedException ex) {
            throw new KDBizException(ex.getMessage());
        }

        String selFields = "longnumber,masterid";
        // The second pass reads long number and master id of accounts in the orgs at the period
        // through _queryAccount, with no caller filters.
        try (DataSet accountSet = _queryAccount(new HashSet(orgIds), accountTableId, endPeriodId, null,
                selFields).distinct()) {
            Set<Long> masterid = new HashSet<>(10);
            if (accountSet != null) {
                for (Row row : accountSet) {
                    String longNumber = row.getString("longnumber");
                    String[] numberSplits = longNumber.split("_");
                    // A row is kept if any of its segments, in any position, is in numbers. With
                    // numbers {02}, both 1001_01_02 and 1001_01_02_05 qualify.
                    for (String s : numberSplits) {
                        if (numbers.contains(s)) {
                            masterid.add(row.getLong("masterid"));
                            break;
                        }
                    }
                    // Ancestor rows are recognized by their own last segment. Row 1001_01 ends in
                    // 01, which is in parentNumbers, so its master id is added.
                    if(isIncludeSuperior){
                        String curNumber = numberSplits[numberSplits.length-1];
                        if(parentNumbers.contains(curNumber)){
                            masterid.add(row.getLong("masterid"));
                        }
                    }
                }
            }
            // The set collapses master ids found through several rows or versions; if nothing
            // matched, it is empty.
            return masterid;
        }
    }

    /**
     * Produces one row per account and using org. Optionally it resolves each account's parent id
     * within the same org.
     */
    @Override
    public DataSet queryUseRelation(Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters,
                                    boolean isIncludeParentIdField)
    {
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new IllegalArgumentException("param orgIds is empty");
        }
        List<QFilter> filters = new ArrayList<>(2);
        if(accountExtFilters != null) {
            accountExtFilters.stream().filter(x -> null != x).forEach(x -> filters.add(x));
        }
        // Applies the current-version window from the period, as the plain query does.
        QFilter baseFilter = buildAccountBaseFilterForDateVer(endPeriodId, accountTableId);
        filters.add(baseFilter);
        // id must be in this list because queryAccountInfoWithUseOrg enforces it; the helper
        // appends the org column.
        DataSet accUseInfoDs = queryAccountInfoWithUseOrg(filters, new HashSet<>(orgIds),
            "id,masterid,number,longnumber,level");
        if (DebugTrace.enable()) {
            // Logging reads a copy, so the rows iterated below are still available.
            DataSetHelper.logDataSet("accUseInfoDs_detail", accUseInfoDs.copy());
        }

        if (isIncludeParentIdField) {
            // A constant empty-string pnumber column is added only to get row metadata with a slot
            // for it. The rows are rebuilt below with the computed value.
            accUseInfoDs = accUseInfoDs.addField("''", "pnumber");
            RowMeta resultMeta = accUseInfoDs.getRowMeta();
            // The builder uses the widened metadata, so every appended row must supply values for
            // all columns, including pnumber.
            DataSetBuilder resultDsBuilder = Algo.create(getClass().getName() + ".buildParentDS").createDataSetBuilder(resultMeta);
            int cols = resultMeta.getFieldCount();
            int longNumberColIndex = resultMeta.getFieldIndex("longnumber");
            int pNumberColIndex = resultMeta.getFieldIndex("pnumber");
            while (accUseInfoDs.hasNext()) {
                Row row = accUseInfoDs.next();
                Object[] values = new Object[cols];
                // All original values are copied by index first; only the pnumber slot is
                // overwritten afterwards.
                for (int i = 0; i < cols; i++) {
                    values[i] = row.get(i);
                }
                // pnumber is the second-to-last long number segment: 01 for 1001_01_02, and null
                // for a top-level account.
                values[pNumberColIndex] = AccountQueryFacadeDBImpl.getParentNum(row.getString(longNumberColIndex));
                resultDsBuilder.append(RowFactory.createRow(resultMeta, values, false));
            }

            DataSet resultDs = resultDsBuilder.build();
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("resultDs_with_pnumber_detail", resultDs.copy());
            }
            // Distinct (number, org, id) triples form the parent lookup, with id exposed as
            // parent.
            DataSet parentDs = resultDs.copy().select(true, new String[]{"number", "org", "id"}).addField("id", "parent");
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("parentDs_detail", parentDs.copy());
            }
            // The left join keeps accounts that have no parent in the same org. For 1001_01_02 in
            // org A, parent becomes the id of the account numbered 01 in org A. The output drops
            // longnumber and pnumber.
            resultDs = resultDs.leftJoin(parentDs).on("pnumber", "number").on("org", "org")
                    .select(new String[]{"id", "masterid", "number", "level", "org"}, new String[]{"parent"})
                    .finish();
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("resultDs_detail", resultDs.copy());
            }
            return resultDs;
        } else {
            return accUseInfoDs;
        }
    }

    /**
     * Date-based form of the use-org fan-out: caller filters plus the current-version window.
     * accountExtFilters and orgIds must not be null, since both are copied through constructors.
     * An empty org set yields an empty result because no source then produces a row.
     */
    @Override
    public DataSet queryUseAccountData(String selectFields, Collection<Long> orgIds, long accountTableId,
                                       Date endDate, List<QFilter> accountExtFilters)
    {
        // The list is copied so the appended base filter does not end up in the caller's list.
        accountExtFilters = new ArrayList<>(accountExtFilters);
        accountExtFilters.add(buildAccountBaseFilterForDateVer(endDate, accountTableId));
        return queryAccountInfoWithUseOrg(accountExtFilters, new HashSet<>(orgIds), selectFields);
    }

    /**
     * Example: 1001_01_02 gives 01. A single segment such as 1001 gives null, as does a null
     * input.
     */
    private static String getParentNum(String longNumber)
    {
        if (null == longNumber) {
            return null;
        }

        String[] numbers = longNumber.split("_");
        if (numbers.length > 1) {
            return numbers[numbers.length - 2];
        } else {
            return null;
        }
    }

    /**
     * Builds, row by row, a DataSet of selectFields plus a trailing org column. Each account
     * appears once for every org it belongs to under its strategy.
     */
    private static DataSet queryAccountInfoWithUseOrg(List<QFilter> accountFilters,
                                                      Set<Long> orgIds, String selectFields)
    {
        if(CollectionUtils.isEmpty(accountFilters)) {
            throw new KDBizException("param accountFilter is empty");
        }
        // selectFields is split on commas without trimming, so the token must be exactly id; " id"
        // with a space fails the check.
        if (!Arrays.asList(selectFields.split(",")).contains("id")) {
            throw new IllegalArgumentException("selectFields must be include 'id'");
        }
        // This empty query is used only for its metadata. metaWithoutOrg and selectCols describe
        // the caller's columns, and after org is added the last index holds the org.
        DataSet resultDsEmpty = QueryServiceHelper.queryDataSet("query_share_account",
            "bd_accountview", selectFields, QFilter.of("1!=1").toArray(), null);
        RowMeta metaWithoutOrg = resultDsEmpty.getRowMeta();
        int selectCols = resultDsEmpty.getRowMeta().getFieldCount();
        // -1L only types the org column as long; every appended row writes a real org id into that
        // slot.
        resultDsEmpty = resultDsEmpty.addField("-1L", "org");
        RowMeta resultMeta = resultDsEmpty.getRowMeta();
        int resultCols = resultMeta.getFieldCount();
        DataSetBuilder resultDsBuilder = Algo.create(AccountQueryFacadeDBImpl.class.getName() + ".queryAccountIdsByOrgs")
                .createDataSetBuilder(resultMeta);
        // The DataSet is closed as soon as its metadata has been captured.
        resultDsEmpty.close();

        boolean hasGlobalShareData = AccountUtils.isHasGlobalShareData();
        if (hasGlobalShareData) {
            List<QFilter> shareFilters = new ArrayList<>(accountFilters);
            shareFilters.add(new QFilter("ctrlstrategy", "=", Character.valueOf('5')));
            try (DataSet shareDs = QueryServiceHelper.queryDataSet("query_share_account",
                    "bd_accountview", selectFields, shareFilters.toArray(new QFilter[shareFilters.size()]), null)) {
                while (shareDs.hasNext()) {
                    Row row = shareDs.next();
                    Object[] values = new Object[resultCols];
                    for (int i = 0; i < selectCols; i++) {
                        values[i] = row.get(i);
                    }
                    // Strategy '5' rows carry no org, so each is copied once per requested org: 2
                    // rows and 3 orgs give 6 output rows.
                    for (long orgId : orgIds) {
                        Object[] copy = Arrays.copyOf(values, values.length);
                        copy[values.length - 1] = Long.valueOf(orgId);
                        resultDsBuilder.append(RowFactory.createRow(resultMeta, copy, false));
                    }
                }
            }
        }

        boolean hasPrivateData = AccountUtils.isHasPrivateData();
        if (hasPrivateData) {
            Lists.partition(new ArrayList<>(orgIds), 1999).forEach(orgSubList -> {
                List<QFilter> privateFilters = new ArrayList<>(accountFilters);
                privateFilters.add(new QFilter("createorg", "in", orgSubList));
                privateFilters.add(new QFilter("ctrlstrategy", "=", Character.valueOf('7')));
                // createorg is added to the query so the org can be filled from it. Only the first
                // selectCols values are copied, so the extra column does not shift the layout.
                try (DataSet privateDs = QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview", selectFields + ",createorg",
                    privateFilters.toArray(new QFilter[privateFilters.size()]), null)) {
                    while (privateDs.hasNext()) {
                        Row row = privateDs.next();
                        Object[] values = new Object[resultCols];
                        for (int i = 0; i < selectCols; i++) {
                            values[i] = row.get(i);
                        }
                        // The creating org becomes the row's org, so a private account appears
                        // exactly once.
                        values[values.length - 1] = row.getLong("createorg");
                        resultDsBuilder.append(RowFactory.createRow(resultMeta, values, false));
                    }
                }
            });

        }

        List<QFilter> otherFilters = new ArrayList<>(accountFilters);
        otherFilters.add(new QFilter("ctrlstrategy", "in", new String[] {"1", "2", "3", "4", "6"}));
        // Strategy 1, 2, 3, 4 and 6 rows are read without any org filter and then paired with
        // their orgs through t_bd_account_u.
        try (DataSet otherDs = QueryServiceHelper.queryDataSet("query_other_account", "bd_accountview",
            selectFields, otherFilters.toArray(new QFilter[otherFilters.size()]), null)) {
            if (otherDs.hasNext()) {
                // A copy keeps the account columns available, because otherDs itself is consumed
                // by select("id") for the partitioned lookup.
                DataSet accountInfoDs = otherDs.copy();
                // Ids are sent in groups of 1999 to queryAccountUseDataSet, which returns (id,
                // org) pairs for the requested orgs only.
                DataSet accUseDs = DataSetHelper.partitionBuild(otherDs.select("id"), "id", 1999, ids -> queryAccountUseDataSet(new ArrayList<>(ids), new ArrayList<>(orgIds)));
                // The inner join drops accounts that no requested org uses and repeats an account
                // once for each org using it. The select restores the caller's columns followed by
                // org.
                DataSet assignUseDs = accountInfoDs.join(accUseDs, JoinType.INNER).on("id", "id")
                        .select(metaWithoutOrg.getFieldNames(), new String[]{"org"})
                        .finish();
                while (assignUseDs.hasNext()) {
                    Row row = assignUseDs.next();
                    Object[] values = new Object[resultCols];
                    for (int i = 0; i < selectCols; i++) {
                        values[i] = row.get(i);
                    }
                    values[values.length - 1] = row.getLong("org");
                    resultDsBuilder.append(RowFactory.createRow(resultMeta, values, false));
                }
            }
        }
        // Rows are appended in a fixed order: global, then private, then use-org rows. Duplicates
        // across sources are not removed.
        return resultDsBuilder.build();
    }

    /**
     * Runs plain SQL on the fi route over t_bd_account_u, returning fdataid as id and fuseorgid as
     * org. If either list is empty, it returns an empty DataSet without touching the database.
     */
    private static DataSet queryAccountUseDataSet(List<Object> ids, List<Long> orgIds)
    {
        if (CollectionUtils.isEmpty(ids) || CollectionUtils.isEmpty(orgIds)) {
            return DataSetHelper.createEmptyDataSet();
        }
        SqlBuilder usql = new SqlBuilder();
        usql.append("select fdataid id, fuseorgid org from t_bd_account_u where ");
        usql.appendIn("fdataid ", ids);
        usql.appendIn(" and fuseorgid ", new ArrayList(orgIds));
        return DB.queryDataSet("query_account_u", DBRoute.of("fi"), usql);
    }

    /**
     * Without parent long numbers this is the plain period query; otherwise rows are restricted to
     * the given parents and their descendants. An empty org set returns an empty DataSet instead
     * of throwing.
     */
    @Override
    public DataSet queryAllSubordinate(String selectFields, Collection<Long> orgIds, long accountTableId,
                                       long endPeriodId, List<QFilter> accountExtFilters,
                                       Collection<String> specificParentLongNums)
    {
        if(CollectionUtils.isEmpty(orgIds)) {
            return DataSetHelper.getEmptyDS(AccountQueryFacadeDBImpl.class);
        }

        List<QFilter> allFilters = new ArrayList<>(8);
        if(null != accountExtFilters) {
            allFilters.addAll(accountExtFilters);
        }
        if (null == specificParentLongNums || specificParentLongNums.isEmpty()) {
            return _queryAccount(orgIds, accountTableId, endPeriodId, allFilters, selectFields);
        } else {
            //构建后期查询过滤条件
            allFilters.add(buildAccountBaseFilterForDateVer(endPeriodId, accountTableId));
            return _querySubordinateByOrgs(selectFields, orgIds, allFilters, specificParentLongNums);
        }
    }

    /**
     * 根据多个组织及上级科目长编码
     *
     * @param selectFields             查询字段
     * @param orgIds                   业务组织
     * @param accountExtFilters        其它过滤条件
     * @param specificParentLongNums   上级科目长编码
     * @return 最终形成的数据集
     * */
    private DataSet _querySubordinateByOrgs(String selectFields, Collection<Long> orgIds,
        List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {

        // Empty orgs give an empty DataSet. Without parent numbers the call reduces to
        // queryAccountsByOrgs, which the history paths rely on by passing null.
        if(CollectionUtils.isEmpty(orgIds)){
            return DataSetHelper.getEmptyDS(AccountQueryFacadeDBImpl.class);
        }

        if(null == specificParentLongNums || specificParentLongNums.isEmpty()) {
            return queryAccountsByOrgs(accountExtFilters, new HashSet<>(orgIds), selectFields);
        } else {
            List<QFilter> allFilters = new ArrayList<>(8);
            if (null != accountExtFilters) {
                allFilters.addAll(accountExtFilters);
            }

            DataSet acctDs;
            // With more than 30 parents, no database-side parent filter is added: every row in the
            // orgs is fetched and filtered in memory. With 30 or fewer, the AccLongNum child
            // filters are first combined into one filter.
            boolean largeNumSelected = specificParentLongNums != null && specificParentLongNums.size() > 30;
            if (largeNumSelected) {
                // longnumber is placed first under the lnum alias for filterChildAccount and
                // removed afterwards, so the caller sees only selectFields.
                String newSelectFields = String.format("longnumber %s, %s", ALIA_LONG_NUM, selectFields);
                acctDs = queryAccountsByOrgs(allFilters, new HashSet<>(orgIds), newSelectFields);
                acctDs = filterChildAccount(acctDs, new HashSet<>(specificParentLongNums));
                acctDs = acctDs.removeFields(new String[] {ALIA_LONG_NUM});
            } else {
                if ( CollectionUtils.isNotEmpty( specificParentLongNums)) {
                    // One child filter per parent long number is combined with or. The fetched
                    // rows still pass through filterChildAccount below.
                    specificParentLongNums.stream().map(AccLongNum::new).map(AccLongNum::getChildFilter)
                            .reduce(( f1, f2) -> f2.or( f1)).ifPresent( allFilters::add);
                }
                String newSelectFields = String.format("longnumber %s, %s", ALIA_LONG_NUM, selectFields);
                acctDs = queryAccountsByOrgs(allFilters, new HashSet<>(orgIds), newSelectFields);
                acctDs = filterChildAccount(acctDs, new HashSet<>(specificParentLongNums));
                acctDs = acctDs.removeFields(new String[] {ALIA_LONG_NUM});
            }

            return acctDs;
        }
    }

    /**
     * Latest-version variant: instead of a date window, it requires enddate equal to
     * AccountVersionUtil.getEndDate(), together with the account table and status "C".
     */
    @Override
    public DataSet queryAllSubordinateLatest(String selectFields, Collection<Long> orgIds, long accountTableId,
                                             List<QFilter> accountExtFilters,
                                             Collection<String> specificParentLongNums)
    {
        if (CollectionUtils.isEmpty(orgIds)) {
            return DataSetHelper.getEmptyDS(AccountQueryFacadeDBImpl.class);
        }

        List<QFilter> allFilters = new ArrayList<>(8);
        if (null != accountExtFilters) {
            allFilters.addAll(accountExtFilters);
        }

        // 获取最新版本 基本条件 科目表，状态C，有效期
        allFilters.add(new QFilter("accounttable", "=", accountTableId));
        allFilters.add(STATUS_QFILTER);
        allFilters.add(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));

        if (null == specificParentLongNums || specificParentLongNums.isEmpty()) {
            return queryAccountsByOrgs(allFilters, new HashSet<>(orgIds), selectFields);
        } else {
            return _querySubordinateByOrgs(selectFields, orgIds, allFilters, specificParentLongNums);
        }
    }


    /**
     * Adds filters requiring every listed flex item, then delegates to queryAllSubordinate. The
     * flex lookup runs even when orgIds is empty.
     */
    @Override
    public DataSet queryAllSubordinateWithFlex(List<String> flexes, String selectFields, Collection<Long> orgIds,
                                               long accountTableId, long endPeriodId, List<QFilter> accountExtFilters,
                                               Collection<String> specificParentLongNums)
    {
        List<QFilter> allFilters = new ArrayList<>(8);
        if(null != accountExtFilters) {
            allFilters.addAll(accountExtFilters);
        }

        if ( CollectionUtils.isNotEmpty( flexes)) {
            allFilters.addAll(buildFlexFilters(flexes));
        }

        return queryAllSubordinate(selectFields, orgIds, accountTableId, endPeriodId, allFilters,
                specificParentLongNums);
    }

    /**
     * Turns flex field names into filters that keep only accounts linked to all of their assist
     * item ids in T_BD_AccountAsstActItem.
     */
    private static List<QFilter> buildFlexFilters(List<String> flexes)
    {
        List<QFilter> allFilters = new ArrayList<>(8);
        List<Long> flexItemIds = flexField2AssistItemId(flexes);
        // For up to five items, one inner join is added per item, each under its own alias
        // (assist_x0, assist_x1 and so on), so an account must have a row for every item.
        if (flexes.size() <= 5) {
            int filterIndex = 0;
            for (Long flexItemId : flexItemIds) {
                String alias = "assist_x" + filterIndex++;
                QFilter filter = QFilter.joinSQL(
                    "bd_accountview",
                    String.format(
                        "inner join T_BD_AccountAsstActItem %1$s on %1$s.fid = bd_accountview.fid and %1$s.fasstactitemid=?",
                        alias),
                    new Object[] {
                        flexItemId});
                allFilters.add(filter);
            }
        } else {
            // For more than five items, one grouped query returns the fids whose row count over
            // those items equals the number of flexes, 6 for six flexes. The result becomes an id
            // IN filter.
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid from T_BD_AccountAsstActItem where ");
            sqlBuilder.appendIn(" fasstactitemid ", flexItemIds.stream().collect(Collectors.toList()));
            sqlBuilder.append("  group by fid having count(1) = " + flexes.size());
            try (DataSet fidDs = DB.queryDataSet("query_account_asst_act_item", DBRoute.of("fi"), sqlBuilder)) {
                List<Long> fids = new ArrayList<>(10);
                while (fidDs.hasNext()) {
                    fids.add(fidDs.next().getLong("fid"));
                }
                allFilters.add(new QFilter("id", "in", fids));
            }
        }
        return allFilters;
    }

    /**
     * Works in two phases. First it finds master ids of accounts valid at the period's end date
     * under the parent restriction. Then it reloads every version of those master ids that started
     * by that date.
     */
    @Override
    public DataSet queryAllSubordinateWithHistory(String selectFields, Collection<Long> orgIds, long accountTableId,
                                                  long endPeriodId, List<QFilter> accountExtFilters,
                                                  Collection<String> specificParentLongNums)
    {
        QFilter baseFilter = new QFilter("accounttable", "=", accountTableId).and(STATUS_QFILTER);
        List<QFilter> endAvailableFilters = new ArrayList<>(2);
        if (null != accountExtFilters) {
            endAvailableFilters.addAll(accountExtFilters);
        }

        endAvailableFilters.add(baseFilter);

        //结束日期直接获取入参的
        Date endDate = PeriodService.getEndDate(endPeriodId);
        //组织集合
        Set<Long> orgIdSet = new HashSet<>(orgIds);

        // Seed DataSet with the select columns, so finding no master ids still gives a typed empty
        // result.
        DataSet allDs = QueryServiceHelper.queryDataSet("AccountQueryFacadeDBImpl._queryExecAccount",
            "bd_accountview", selectFields, QFilter.of("1!=1").toArray(), null);
        // With no end date, neither this window nor the per-batch startdate bound is applied.
        if (endDate != null) {
            QFilter dateFilter = new QFilter("startdate", "<=", endDate).and(new QFilter("enddate", ">=", endDate));
            endAvailableFilters.add(dateFilter);
        }

        // Phase one reads only masterid, made distinct, through _querySubordinateByOrgs with the
        // window applied.
        try (DataSet masterDS = _querySubordinateByOrgs("masterid", orgIdSet, endAvailableFilters, specificParentLongNums)
            .distinct()) {
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet(
                    "AccountQueryFacadeDBImpl.queryAllSubordinateWithHistory_masterDS",
                    masterDS);
            }

            // The batch filters carry caller filters, account table and status, but not the
            // window; each batch adds only startdate <= endDate.
            List<QFilter> sourceFilters = new ArrayList<>(8);
            if (null != accountExtFilters) {
                sourceFilters.addAll(accountExtFilters);
            }
            sourceFilters.add(baseFilter);
            List<Long> batchMids = new ArrayList<>(1000);
            while (masterDS.hasNext()) {
                Row row = masterDS.next();
                batchMids.add(row.getLong("masterid"));
                // A batch is flushed once it reaches 1001 master ids; the remainder is handled
                // after the loop.
                if (batchMids.size() > 1000) {
                    allDs = allDs.union(
                        queryAllSubordinateWithHistoryByMasterIDs(selectFields, orgIdSet, batchMids, endDate,
                            sourceFilters, specificParentLongNums));
                    batchMids.clear();
                }
            }
            if (batchMids.size() > 0) {
                allDs = allDs.union(
                    queryAllSubordinateWithHistoryByMasterIDs(selectFields, orgIdSet, batchMids, endDate,
                        sourceFilters, specificParentLongNums));
            }
        }
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("AccountQueryFacadeDBImpl.queryAllSubordinateWithHistory_allDs", allDs);
        }
        return allDs;
    }

    /**
     * For one batch of master ids, unions the versions the orgs see through the usual strategies
     * with those linked through t_bd_accountexc. The master ids already reflect the parent
     * restriction, so null is passed and _querySubordinateByOrgs goes straight to
     * queryAccountsByOrgs.
     */
    private DataSet queryAllSubordinateWithHistoryByMasterIDs(String selectFields, Set<Long> orgIds,
                                                              List<Long> masterIDs, Date endDate,
                                                              List<QFilter> accountExtFilters,
                                                              Collection<String> specificParentLongNums)
    {
        List<QFilter> sourceFilters = new ArrayList<>(8);
        if (null != accountExtFilters) {
            sourceFilters.addAll(accountExtFilters);
        }
        sourceFilters.add(new QFilter("masterid", "in", masterIDs.toArray(new Long[0])));
        List<QFilter> endAvailableFilters = new ArrayList<>(sourceFilters);
        if (endDate != null) {
            endAvailableFilters.add(new QFilter("startdate", "<=", endDate));
        }
        DataSet normalDS = _querySubordinateByOrgs(selectFields, orgIds, endAvailableFilters, null);

        DataSet execDs = _queryExecAccount(selectFields, orgIds, endAvailableFilters);
        return normalDS.union(execDs);
    }

    /**
     * Reads rows joined to t_bd_accountexc for the orgs, chunked by 1999 like the use-org joins.
     * All chunk results are unioned onto an empty seed that has the select columns.
     */
    private static DataSet _queryExecAccount(String selectFields, Collection<Long> orgIds,
                                             List<QFilter> allFilters)
    {
        DataSet allDs = QueryServiceHelper.queryDataSet("AccountQueryFacadeDBImpl._queryExecAccount",
            "bd_accountview", selectFields, QFilter.of("1!=1").toArray(), null);

        List<DataSet> execDsList = Lists.partition(new ArrayList<>(orgIds), 1999).stream()
                .map(orgSubList -> {
                    List<QFilter> execFilters = new ArrayList<>(allFilters);
                    StringBuilder joinSQL = new StringBuilder(
                            "inner join t_bd_accountexc e on e.fdataid = bd_accountview.fid and e.fuseorgid in (");
                    for (int i = 0; i < orgSubList.size(); i++) {
                        joinSQL.append(i > 0 ? ",?" : "?");
                    }
                    joinSQL.append(") ");
                    QFilter execOrgFilter =
                            QFilter.joinSQL("bd_accountview", joinSQL.toString(), orgSubList.toArray(new Object[0]));
                    execFilters.add(execOrgFilter);
                    return QueryServiceHelper.queryDataSet("query_exec_account",
                            "bd_accountview", selectFields,
                            execFilters.toArray(new QFilter[execFilters.size()]), null);
                }).collect(Collectors.toList());
        // All chunk DataSets are passed to one union call at once instead of being folded
        // pairwise.
        return allDs.union(execDsList.toArray(new DataSet[0]));
    }


    /**
     * Flex-aware form of queryAllSubordinateWithHistory. Phase one selects master ids through
     * queryAllSubordinate using the flex and caller filters. Phase two reloads their versions with
     * the history bound derived from the period.
     */
    @Override
    public DataSet queryAllSubordinateWithHistoryAndFlex(List<String> flexes, String selectFields,
                                                         Collection<Long> orgIds,
                                                         long accountTableId, long endPeriodId,
                                                         List<QFilter> accountExtFilters,
                                                         Collection<String> specificParentLongNums)
    {
        List<QFilter> allFilters = new ArrayList<>(8);
        if(null != accountExtFilters) {
            allFilters.addAll(accountExtFilters);
        }

        if ( CollectionUtils.isNotEmpty( flexes)) {
            allFilters.addAll(buildFlexFilters(flexes));
        }

        Set<Long> orgIdSet = new HashSet<>(orgIds);

        DataSet allDs = QueryServiceHelper.queryDataSet(
                "AccountQueryFacadeDBImpl.queryAllSubordinateWithHistoryAndFlex", "bd_accountview",
                selectFields, QFilter.of("1!=1").toArray(), null);

        try (DataSet masterDS = queryAllSubordinate("masterid", orgIds, accountTableId,
            endPeriodId, allFilters, specificParentLongNums)
            .distinct()) {
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet(
                    "AccountQueryFacadeDBImpl.queryAllSubordinateWithHistory_masterDS",
                    masterDS);
            }

            List<QFilter> sourceFilters = new ArrayList<>(8);
            if (null != accountExtFilters) {
                sourceFilters.addAll(accountExtFilters);
            }
            // Flex filters are not repeated here, because the master ids already satisfy them. The
            // history bound keeps versions that start by the period's end date.
            sourceFilters.add(buildAccountBaseFilterForHistory(endPeriodId, accountTableId));
            List<Long> batchMids = new ArrayList<>(1000);
            while (masterDS.hasNext()) {
                Row row = masterDS.next();
                batchMids.add(row.getLong("masterid"));
                // A batch is flushed once it reaches 1001 master ids; the remainder is handled
                // after the loop.
                if (batchMids.size() > 1000) {
                    allDs = allDs.union(queryAllSubordinateWithHistoryAndFlexByMasterId(selectFields, orgIdSet, batchMids,
                        sourceFilters, specificParentLongNums));
                    batchMids.clear();
                }
            }
            if (batchMids.size() > 0) {
                allDs = allDs.union(queryAllSubordinateWithHistoryAndFlexByMasterId(selectFields, orgIdSet, batchMids,
                    sourceFilters, specificParentLongNums));
            }
        }
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("AccountQueryFacadeDBImpl.queryAllSubordinateWithHistory_allDs", allDs);
        }
        return allDs;

    }

    /**
     * Per-batch reload: caller filters plus the master id list, merged from the strategy sources
     * and from t_bd_accountexc.
     */
    private DataSet queryAllSubordinateWithHistoryAndFlexByMasterId(String selectFields, Set<Long> orgIds,
                                                                    List<Long> masterIds,
                                                                    List<QFilter> accountExtFilters,
                                                                    Collection<String> specificParentLongNums)
    {
        List<QFilter> sourceFilters = new ArrayList<>(accountExtFilters);
        sourceFilters.add(new QFilter("masterid", "in", masterIds.toArray(new Long[0])));

        DataSet normalDS = _querySubordinateByOrgs(selectFields, orgIds, sourceFilters, null);

        DataSet execDS = _queryExecAccount(selectFields, orgIds, sourceFilters);
        return normalDS.union(execDS);
    }

    /**
     * Maps each flex name to its FlexProperty id in input order. A name missing from the returned
     * map makes FlexProperty::getId run on null and throw NullPointerException.
     */
    private static List<Long> flexField2AssistItemId(List<String> flexFields)
    {
        Map<String, FlexProperty> propMap = FlexUtils.batchGetFlexProperty(flexFields.toArray(new String[0]));
        return flexFields.stream().map(propMap::get).map(FlexProperty::getId).collect(Collectors.toList());
    }

    /**
     * Keeps rows whose lnum, or any prefix of it ending before a '_', is in longNums. With
     * {1001_01}, rows 1001_01 and 1001_01_02 pass, and 1001 does not.
     */
    private DataSet filterChildAccount(DataSet acctDs, Set<String> longNums)
    {

        return acctDs.filter(new FilterFunction() {
            // FilterFunction instances are serializable, hence the fixed serialVersionUID.
            private static final long serialVersionUID = 2500000498865491271L;

            @Override
            public boolean test(Row row) {
                String longNum = row.getString(ALIA_LONG_NUM);
                return getAllSuperLongNum(longNum, '_').stream()
                    .anyMatch(x -> longNums.contains(x));
            }
        });
    }

    /**
     * 以指定分隔符得到全部上级父编码（含本身）
     *  例1. 1.1.1 -> (1), (1.1), (1.1.1)
     *
     * @param fullNum 全编码
     * @param splitChar 分隔符
     * @return 父编码
     * */
    public static List<String> getAllSuperLongNum(final String fullNum, final char splitChar){
        // Example with '_': 1001_01_02 gives [1001, 1001_01, 1001_01_02], and a string without the
        // separator gives a list holding just itself.
        char[] chars = fullNum.toCharArray();
        List<String> fullNums = new ArrayList<>(4);
        for ( int i = 0; i < chars.length; i++) {
            if ( chars[i] == splitChar) {
                fullNums.add(fullNum.substring(0, i));
            }
        }

        fullNums.add(fullNum);
        return fullNums;
    }

    /**
     * Reads the long column named aliaId from every row into a set, consuming ds. Duplicates
     * collapse and row order is not kept.
     */
    public static Set<Long> getLongs(DataSet ds, String aliaId)
    {
        Set<Long> ids = new HashSet<>(128);
        ds.forEach( r -> ids.add(r.getLong(aliaId)));
        return ids;
    }
}
