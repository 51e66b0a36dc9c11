/*
 * Resolves account (bd_accountview) queries in two stages: an AccountQueryTemplate carrying the
 * account table, org set, flex list, end period or date and extra filters is handed to the
 * in-memory computing service, which returns matching ids, master ids or numbers. Only then are
 * the requested columns loaded from the database by id, in batches. Filters the template reports
 * as not supported in memory are applied in that database step, so every result still honours the
 * full filter list. Hierarchy queries chain two template passes (first find numbers, then expand
 * to subordinates or parents). Use-relation queries join per-org id sets onto the loaded rows, and
 * a further join can add each account's parent id.
 */
package kd.fi.bd.business.service.account;

import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.exception.MemoryCalException;
import kd.fi.bd.interfaces.service.account.IAccountQueryBaseService;
import kd.fi.bd.interfaces.service.account.imc.IMCComputingService;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.DataSetHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.LongNumUtil;
import kd.fi.bd.util.QFBuilder;

public class AccountQueryFacadeMemCalImpl implements IAccountQueryBaseService {

    private static final Log LOG = LogFactory.getLog(AccountQueryFacadeMemCalImpl.class);

    /**
     * Shared by every method; all id, master-id and number resolution goes through this service,
     * so results depend on its in-memory data rather than on a direct database scan.
     */
    private final IMCComputingService COMPUTING_SVC = BDGLServiceFactory.getService(IMCComputingService.class);

    @Override
    public DataSet query(String selectFields, Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters) {
        // Empty flex list: no flex restriction. The filters the template cannot evaluate come back
        // from getNotSupportQFilters and are re-applied in the database load, so callers may pass
        // any QFilter.
        AccountQueryTemplate paramTpl = AccountQueryTemplate.create(accountTableId, new HashSet<>(orgIds), new ArrayList<>(), endPeriodId);
        paramTpl.setOtherFilters(accountExtFilters);
        if (DebugTrace.enable()) {
            LOG.info("query template: " + paramTpl);
        }
        Set<Long> ids = COMPUTING_SVC.queryAccountIds(paramTpl);
        List<QFilter> dbFilter = paramTpl.getNotSupportQFilters();
        return queryAccountDataByDb(ids, selectFields, dbFilter);
    }

    /**
     * 适配上级和本身分配查询全部科目
     */
    @Override
    public DataSet queryParentAndSelfAccount(Long pOrgId, long accountTableId, long endPeriodId, String selectFields, Set<Long> eOrgIds, Set<Long> leafAccMIds) {
        Set<Long> orgIds = Sets.newHashSet(pOrgId);
        // First pass runs over the executing orgs eOrgIds and keeps only leaf accounts whose
        // master id is in leafAccMIds, collecting their numbers.
        AccountQueryTemplate paramTpl = AccountQueryTemplate.create(accountTableId, eOrgIds, new ArrayList<>(), endPeriodId);
        paramTpl.setAccMIdFilterFunc(leafAccMIds::contains);
        //查询叶子节点科目编码
        paramTpl.setOtherFilters(new QFBuilder("isleaf", "=", true).toList());
        Set<String> leafNums = COMPUTING_SVC.queryAccountNumbers(paramTpl);
        //查询科目
        paramTpl = AccountQueryTemplate.create(accountTableId, orgIds, new ArrayList<>(), endPeriodId);
        // Second pass switches to the parent org alone and expands those leaf numbers to
        // themselves plus all their parents; no extra filters remain, so the database load uses
        // ids only.
        paramTpl.setNumberQueryType(AccountQueryTemplate.SpecificType.PARENT_AND_SELF, leafNums);
        Set<Long> ids = COMPUTING_SVC.queryAccountIds(paramTpl);
        return queryAccountDataByDb(ids, selectFields, new ArrayList<>(0));
    }

    @Override
    public DataSet query(String selectFields, Collection<Long> orgIds, long accountTableId, Date endDate, List<QFilter> accountExtFilters) {
        // Same flow as the period-based query, but the account version is cut off by a date
        // instead of a period id.
        AccountQueryTemplate paramTpl = AccountQueryTemplate.create(accountTableId, new HashSet<>(orgIds), new ArrayList<>(), endDate);
        paramTpl.setOtherFilters(accountExtFilters);
        if (DebugTrace.enable()) {
            LOG.info("query template: " + paramTpl);
        }
        Set<Long> ids = COMPUTING_SVC.queryAccountIds(paramTpl);
        List<QFilter> dbFilter = paramTpl.getNotSupportQFilters();
        return queryAccountDataByDb(ids, selectFields, dbFilter);
    }

    @Override
    public DataSet queryWithHistory(String selectFields, Collection<Long> orgIds, long accountTableId, Date endDate, List<QFilter> accountExtFilters) {
        AccountQueryTemplate paramTpl = AccountQueryTemplate.create(accountTableId, new HashSet<>(orgIds), new ArrayList<>(), endDate);
        paramTpl.setOtherFilters(accountExtFilters);
        // Widens the id set to historical account versions as well as the current ones.
        paramTpl.setIncludeHistory();
        if (DebugTrace.enable()) {
            LOG.info("query template: " + paramTpl);
        }
        Set<Long> ids = COMPUTING_SVC.queryAccountIds(paramTpl);
        List<QFilter> dbFilter = paramTpl.getNotSupportQFilters();
        return queryAccountDataByDb(ids, selectFields, dbFilter);
    }

    @Override
    public Set<Long> queryAllSubordinateMasterIds(Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, boolean isIncludeSuperior) {
        //会配置修改参数，在编辑前进行区分
        accountExtFilters = accountExtFilters != null ? new ArrayList<>(accountExtFilters) : new ArrayList<>();
        AccountQueryTemplate paramTpl = AccountQueryTemplate.create(accountTableId, new HashSet<>(orgIds), new ArrayList<>(), endPeriodId);

        // 如果能从查询条件中获取到number过滤条件，则尝试去直接取查询
        Set<String> specificNums = findNumberFilterAndRemove(accountExtFilters);

        // A number filter was found but held no numbers (for example "in" with an empty array), so
        // nothing can match.
        if (specificNums!= null &&  specificNums.isEmpty()) {
            return new HashSet<>(0);
        }

        // No usable number filter: derive the starting numbers from the other filters instead.
        // Period id 0 and include-history let a number qualify if any version of the account
        // matched.
        if (specificNums == null) {
            // 基于科目编码查询，不加期间条件，并包含历史版本
            long numEndPeriodFilterId = 0;
            AccountQueryTemplate numberParamTpl = AccountQueryTemplate.create(accountTableId, new HashSet<>(orgIds), new ArrayList<>(), numEndPeriodFilterId);
            numberParamTpl.setOtherFilters(accountExtFilters);
            numberParamTpl.setIncludeHistory();
            // 当且仅当查询条件都是支持内存计算的时候，才通过内存计算查询科目编码
            if (CollectionUtils.isEmpty(numberParamTpl.getNotSupportQFilters())) {
                specificNums = COMPUTING_SVC.queryAccountNumbers(numberParamTpl);
            } else {
                // 通用查询
                DataSet numDs = this.query("number", orgIds, accountTableId, numEndPeriodFilterId, accountExtFilters);
                specificNums  = Sets.newHashSet(Iterators.transform(numDs, item -> item.getString("number")));
            }
            // A number list can only come out empty here if no account matched the filters.
            if (specificNums.isEmpty()) {
                return new HashSet<>(0);
            }
            // 将条件从原来的过滤条件中清除，避免重复查询
            accountExtFilters = new ArrayList<>();
        }

        // Both modes expand to all subordinates of each number and the number itself; the other
        // mode also adds every parent.
        if (!isIncludeSuperior) {// 不包含上级
            paramTpl.setNumberQueryType(AccountQueryTemplate.SpecificType.SUBORDINATE_AND_SELF, specificNums);
        } else {
            paramTpl.setNumberQueryType(AccountQueryTemplate.SpecificType.SUBORDINATE_AND_PARENT_AND_SELF, specificNums);
        }
        // When the numbers came from an explicit number filter, the remaining filters still apply
        // here. Example: [number = "1001", isleaf = true] gives {"1001"}, and the list left is
        // [isleaf = true], applied to 1001 and its subordinates.
        paramTpl.setOtherFilters(accountExtFilters);
        if (DebugTrace.enable()) {
            LOG.info("query template: " + paramTpl);
        }

        List<QFilter> dbFilter = paramTpl.getNotSupportQFilters();
        // With nothing left for the database, master ids come straight from memory; otherwise ids
        // are resolved first and masterid is loaded with the leftover filters.
        if (dbFilter.isEmpty()) {
            return COMPUTING_SVC.queryAccountMIds(paramTpl);
        }

        Set<Long> ids = COMPUTING_SVC.queryAccountIds(paramTpl);
        return queryMIdByDB(ids, dbFilter);
    }

    /**
     * 根据条件查库，返回主数据id集合
     *
     * @param ids      表示科目id集合
     * @param dbFilter 表示科目条件
     * @return 返回主数据id集合
     */
    private Set<Long> queryMIdByDB(Set<Long> ids, List<QFilter> dbFilter) {
        // Loads only the masterid column; getLongs puts it into a set, so accounts sharing a
        // master id give one entry.
        return getLongs(queryAccountDataByDb(ids, "masterid", dbFilter), "masterid");
    }

    /**
     * 用于尝试从查询条件中发现 number过滤条件，找到后从查询条件中移除
     *
     * @param accountExtFilters 查询的条件
     * @return number过滤条件中的编码，如果没有可用的number过滤条件，则为null
     * @throws MemoryCalException MemoryCalException
     */
    private Set<String> findNumberFilterAndRemove(List<QFilter> accountExtFilters) throws MemoryCalException {
        // Only a top-level "number" condition without nested and/or parts qualifies; if several
        // exist, findAny picks one of them.
        Optional<QFilter> numFilterOpt = accountExtFilters.stream().filter(f -> "number".equals(f.getProperty()) && f.getNests(false).isEmpty()).findAny();
        if (!numFilterOpt.isPresent()) {
            return null;
        }
        QFilter numFilter = numFilterOpt.get();
        Set<String> nums = new HashSet<>();
        Object numFilterValue = numFilter.getValue();
        // 只考虑"=","in"两种逻辑
        if ("=".equals(numFilter.getCP())) {
            // For "=", the value's toString becomes the single number.
            nums.add(numFilterValue.toString());
        } else if ("in".equals(numFilter.getCP())) {
            if (numFilterValue instanceof String[]) {
                nums.addAll(Arrays.asList((String[]) numFilterValue));
            } else if (numFilterValue instanceof Collection) {
                nums.addAll((Collection<String>) numFilterValue);
            } else {
                // An "in" value that is neither a String array nor a Collection is left alone:
                // null is returned and the filter stays in the list, so it is applied normally.
                return null;
            }
        } else {
            return null;
        }
        // 找到了number相关的过滤条件，后续不使用直接的过滤条件进行查询，故这里从原来的过滤条件中清除
        accountExtFilters.remove(numFilter);
        return nums;
    }

    @Override
    public DataSet queryUseRelation(Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, boolean isIncludeParentIdField) {
        // {id, masterid, number, longnumber, level, org}
        DataSet useRelation = this._queryUseRelation(orgIds, accountTableId, endPeriodId, accountExtFilters);

        // useRelation is null when orgIds is empty, since _queryUseRelation then never builds a
        // result; the parent step is skipped in that case.
        if (isIncludeParentIdField && useRelation != null) {
            return this.appendParentDs(useRelation);
        }
        return useRelation;
    }

    @Override
    public DataSet queryUseAccountData(String selectFields, Collection<Long> orgIds, long accountTableId, Date endDate, List<QFilter> accountExtFilters) {
        // Querying no ids returns no rows, but it yields the row structure of the selected fields;
        // the literal "0L" adds a long org column so the builder matches the per-org sets below.
        DataSet emptyDs = queryAccountDataByDb(new HashSet<>(), selectFields, new ArrayList<>()).addField("0L", "org");  //获取表结构
        DataSetBuilder builder = Algo.create("queryUseAccountData").createDataSetBuilder(emptyDs.getRowMeta());
        orgIds.stream()
            .map(orgId -> {
                // Each org gets its own template, so every row can be tagged with the org it was
                // resolved for; orgId 100 becomes the literal expression "100L".
                AccountQueryTemplate template = AccountQueryTemplate.create(accountTableId, Sets.newHashSet(orgId));
                template.setEndDate(endDate);
                template.setOtherFilters(accountExtFilters);
                Set<Long> accIds = COMPUTING_SVC.queryAccountIds(template);
                return queryAccountDataByDb(accIds, selectFields, template.getNotSupportQFilters()).addField(orgId + "L", "org");
            }).forEach(ds -> ds.forEach(builder::append));
        return builder.build();
    }

    /**
     * 追加上级科目id
     *
     * @param accUseInfoDs {id, masterid, number, longnumber, level, org}
     * @return {id, masterid, number, level, org, parent}
     */
    private DataSet appendParentDs(DataSet accUseInfoDs) {
        // Placeholder column so the mapped rows keep the same row meta, with a slot for the parent
        // number.
        accUseInfoDs = accUseInfoDs.addField("''", "pnumber");
        RowMeta resultMeta = accUseInfoDs.getRowMeta();
        //行元信息
        final int longNumberColIndex = resultMeta.getFieldIndex("longnumber");
        final int pNumberColIndex = resultMeta.getFieldIndex("pnumber");
        DataSet resultDs = accUseInfoDs.map(
            new MapFunction() {
                @Override
                public Object[] map(Row row) {
                    Object[] values = ((AbstractRow) row).values();
                    // The parent's number is derived from the long number, with '_' as the level
                    // separator, and written into the pnumber slot of the same row.
                    values[pNumberColIndex] = LongNumUtil.getParentNum(row.getString(longNumberColIndex), '_');
                    return values;
                }

                //返回结果元数据,输入值固定传结果元数据
                @Override
                public RowMeta getResultRowMeta() {
                    return resultMeta;
                }
            }
        );

        // Distinct (number, org, id) rows, with id copied into a parent column so the join can
        // carry it over as the parent id.
        DataSet parentDs = resultDs.copy().select(true, "number", "org", "id").addField("id", "parent");
        // Left join on parent number and the same org: accounts without a parent in the set, such
        // as top-level ones, keep a null parent. longnumber and pnumber are dropped from the
        // output.
        resultDs = resultDs.leftJoin(parentDs).on("pnumber", "number").on("org", "org").select(
            new String[] {"id", "masterid", "number", "level", "org"},
            new String[] {"parent"}
        ).finish();

        if (DebugTrace.enable()) {
            // A copy is logged so the returned DataSet is not iterated by the logging.
            DataSetHelper.logDataSet("resultDs_detail", resultDs.copy());
        }
        return resultDs;
    }

    /**
     * 查询科目与组织的使用关系
     *
     * @param orgIds            组织id集合
     * @param accountTableId    科目表id
     * @param endPeriodId       科目使用截止期间id
     * @param accountExtFilters 科目数据过滤条件
     * @return DataSet 包含字段：{id, masterid, number, longnumber, level, org }
     */
    private DataSet _queryUseRelation(Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters) {
        // Stays null when orgIds is empty, and callers receive null rather than an empty DataSet.
        DataSet res = null;
        String selectFields = "id, masterid, number, longnumber, level";
        List<String> resFieldList = Arrays.stream(selectFields.split(", ")).collect(Collectors.toList());
        resFieldList.add("org");
        // 1 先查询出需要查询的数据
        // ds: {id, masterid, number, longnumber, level}
        //注意，这里的dataSet需要关闭，不然会内存泄露
        try (DataSet accData = query(selectFields, orgIds, accountTableId, endPeriodId, accountExtFilters)) {
            for (Long orgId : orgIds) {
                // 2 先查询orgId下的科目的有效id的集合
                // ds: {id}
                DataSet useRelation = getUseRelationDs(accountTableId, orgId);
                // 将有效id关联到accData上，表示科目与组织的使用关系
                DataSet orgDs = accData.copy().join(useRelation, JoinType.INNER).on("id", "id")
                    .select(resFieldList.toArray(new String[0]))
                    .finish();
                if (res == null) {
                    res = orgDs;
                } else {
                    // Per-org results are concatenated; an account usable by two orgs appears once
                    // per org.
                    res = res.union(orgDs);
                }
            }
        }

        return res;
    }

    /**
     * 根据科目编码查询指定上级下所有下级及自己
     */
    @Override
    public DataSet queryAllSubordinate(String selectFields, Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
        // Delegates with an empty flex list; the parent numbers are passed on as long numbers.
        return queryAllSubordinateWithFlex(new ArrayList<>(), selectFields, orgIds, accountTableId, endPeriodId, accountExtFilters, specificParentLongNums);
    }

    @Override
    public DataSet queryAllSubordinateLatest(String selectFields, Collection<Long> orgIds, long accountTableId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
        AccountQueryTemplate paramTpl = AccountQueryTemplate.create(accountTableId, new HashSet<>(orgIds));
        // No period: the account version is cut off at the end date AccountVersionUtil returns.
        paramTpl.setEndDate(AccountVersionUtil.getEndDate());
        paramTpl.setSubordinateAndSelfWithLongNums(specificParentLongNums);
        paramTpl.setOtherFilters(accountExtFilters);
        if (DebugTrace.enable()) {
            LOG.info("query template: " + paramTpl);
        }
        return queryAccountDataByQueryParam(paramTpl, selectFields);
    }

    @Override
    public DataSet queryAllSubordinateWithFlex(List<String> flexes, String selectFields, Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
        // Flexes are carried into the template, unlike the plain subordinate query, which passes
        // an empty list.
        AccountQueryTemplate paramTpl = AccountQueryTemplate.create(accountTableId, new HashSet<>(orgIds), flexes, endPeriodId);
        //SUBORDINATE_AND_SELF，支持多个上级
        paramTpl.setSubordinateAndSelfWithLongNums(specificParentLongNums);
        paramTpl.setOtherFilters(accountExtFilters);

        if (DebugTrace.enable()) {
            LOG.info("query template: " + paramTpl);
        }

        return queryAccountDataByQueryParam(paramTpl, selectFields);
    }

    private DataSet queryAccountDataByQueryParam(AccountQueryTemplate paramTpl, String selectFields) {
        // A selection of exactly "id", "masterid" or the two together (any order or spacing, e.g.
        // " masterid , id") can be answered from memory without touching the database.
        selectFields = selectFields.trim();//去除前后空格
        boolean onlyQueryId = "id".equals(selectFields);
        boolean onlyQueryMId = "masterid".equals(selectFields);
        boolean onlyQueryIdAndMId = false;
        if (!onlyQueryId && !onlyQueryMId) {
            Set<String> fields = Arrays.stream(selectFields.split(",")).map(String::trim).collect(Collectors.toSet());
            // Both removals must succeed on a set of size two, so "id, id" or "id, number" do not
            // qualify.
            onlyQueryIdAndMId = fields.size() == 2 && fields.remove("id") && fields.remove("masterid");
        }

        List<QFilter> dbFilter = paramTpl.getNotSupportQFilters();
        if (CollectionUtils.isEmpty(dbFilter)) {
            if (onlyQueryId)
                return toIdDataSet(COMPUTING_SVC.queryAccountIds(paramTpl), "id");
            else if (onlyQueryMId)
                return toIdDataSet(COMPUTING_SVC.queryAccountMIds(paramTpl), "masterid");
            else if (onlyQueryIdAndMId) {
                // Tuples become a two-column long DataSet; select(selectFields) then restores the
                // column order the caller asked for.
                Iterator<Tuple<Long, Long>> idAndMIdItr = COMPUTING_SVC.queryAccountIdsAndMIdList(paramTpl).iterator();
                return Algo.create("imc_res")
                    .createDataSet(Iterators.transform(idAndMIdItr, item -> new Object[] {item.item1, item.item2}), new RowMeta(new Field("id", DataType.LongType), new Field("masterid", DataType.LongType)))
                    .select(selectFields);
            }
        }

        // Fallback whenever other columns are requested or some filter must run in the database.
        Set<Long> ids = COMPUTING_SVC.queryAccountIds(paramTpl);
        return queryAccountDataByDb(ids, selectFields, dbFilter);
    }

    private DataSet toIdDataSet(Set<Long> ids, String field) {
        // Wraps a set of longs as a one-column LongType DataSet named by field; row order follows
        // the set's iteration order.
        return Algo.create("imc_res").createDataSet(Iterators.transform(ids.iterator(), item -> new Object[] {item}), new RowMeta(new Field(field, DataType.LongType)));
    }

    /**
     * 根据ids进行load
     *
     * @param ids       科目id集合
     * @param dbFilter  查询条件
     * @param selectFields 查询字段
     *
     * @return dataSet数据
     */
    private DataSet queryAccountDataByDb(Set<Long> ids, String selectFields, List<QFilter> dbFilter) {
        // With no database filters and only ids wanted, the ids are returned as given, without
        // checking them against bd_accountview.
        if ("id".equals(selectFields.trim()) && CollectionUtils.isEmpty(dbFilter)) {
            return toIdDataSet(ids, "id");
        }
        // The always-false "1 != 1" condition returns no rows and is used only for the row meta of
        // the selected fields.
        DataSet emptyDs = QueryServiceHelper.queryDataSet("AccountQueryFacadeMemCalImpl#queryAccountDataByDb", "bd_accountview", selectFields, QFilter.of("1 != 1").toArray(), null); //获取表结构
        DataSetBuilder builder = Algo.create("queryAccountDataByDb").createDataSetBuilder(emptyDs.getRowMeta());
        emptyDs.close();
        // Ids go to the database in chunks of up to 5000 per "in" condition, and every chunk's
        // rows are appended to one builder.
        BatchProcessUtil.batchProcess(5000, ids, accIds -> {
            // Each batch gets its own copy, so the id condition of one batch is never added to the
            // shared dbFilter list.
            List<QFilter> filters = new ArrayList<>(dbFilter);
            filters.add(new QFilter("id", "in", accIds));
            try (DataSet ds = QueryServiceHelper.queryDataSet("AccountQueryFacadeMemCalImpl#queryAccountDataByDb", "bd_accountview", selectFields, filters.toArray(new QFilter[0]), null)) {
                ds.forEach(builder::append);
            }
            return null;
        });
        return builder.build();
    }

    /**
     * 查询指定上级下全部下级（含自己，含历史）
     */
    @Override
    public DataSet queryAllSubordinateWithHistory(String selectFields, Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
        return queryAllSubordinateWithHistoryAndFlex(new ArrayList<>(), selectFields, orgIds, accountTableId, endPeriodId, accountExtFilters, specificParentLongNums);
    }

    @Override
    public DataSet queryAllSubordinateWithHistoryAndFlex(List<String> flexes, String selectFields, Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
        //流程 1、先搜索期间和组织范围内的符合条件的指定上级下全部下级（含自己）
        //2、后再根据搜索出来的科目的masterId搜索所有同一主数据的科目记录（含历史）后返回
        AccountQueryTemplate paramTpl = AccountQueryTemplate.create(accountTableId, new HashSet<>(orgIds), flexes, endPeriodId);
        //SUBORDINATE_AND_SELF
        paramTpl.setSubordinateAndSelfWithLongNums(specificParentLongNums);
        paramTpl.setOtherFilters(accountExtFilters);
        if (DebugTrace.enable()) {
            LOG.info("query template: " + paramTpl);
        }
        // Step 1 resolves master ids of current matches; step 2 fetches every version of those
        // master ids, so history rows need not match the period themselves.
        Set<Long> mIds = COMPUTING_SVC.queryAccountMIds(paramTpl);
        AccountQueryTemplate historyQueryTpl = createHistoryAccountTplByMIds(accountTableId, orgIds, endPeriodId, accountExtFilters, mIds);
        //内存计算获取历史数据ids
        Set<Long> ids = COMPUTING_SVC.queryAccountIds(historyQueryTpl);
        //再请求db去获取(db获取的字段多于masterid)
        return queryAccountDataByDb(ids, selectFields, historyQueryTpl.getNotSupportQFilters());
    }

    AccountQueryTemplate createHistoryAccountTplByMIds(long accountTableId, Collection<Long> orgIds, long endPeriodId, List<QFilter> accountExtFilters, Set<Long> mIds) {
        //在mIds结果上，再查出所有同一主数据的科目记录（含历史）
        AccountQueryTemplate paramTpl = AccountQueryTemplate.create(accountTableId, new HashSet<>(orgIds), new ArrayList<>(), endPeriodId);
        // The original filters are applied again to the history rows, and any part the service
        // cannot handle is returned for the database load.
        paramTpl.setOtherFilters(accountExtFilters);   //传入之后，由imc处理
        // Selects both historical and current use records; the master-id predicate then limits
        // them to the accounts found in step 1.
        paramTpl.setUseRangeType(AccountQueryTemplate.UseRangeType.HISTORY_AND_CURRENT_USE);
        paramTpl.setAccMIdFilterFunc(mIds::contains);

        if (DebugTrace.enable()) {
            LOG.info("query template: " + paramTpl);
        }
        return paramTpl;
    }

    //查询当前存储组织下的能使用的科目
    DataSet getUseRelationDs(long accountTableId, Long orgId) {
        // The template has only the table and one org, with no period, date or extra filter.
        Set<Long> accIds = COMPUTING_SVC.queryAccountIds(AccountQueryTemplate.create(accountTableId, Sets.newHashSet(orgId)));  //查询组织能使用科目id
        RowMeta rowMeta = new RowMeta(new Field("id", DataType.LongType));
        DataSetBuilder resBuilder = Algo.create("_queryUseRelation").createDataSetBuilder(rowMeta);
        for (Long accId : accIds) {
            resBuilder.append(new Object[] {accId});
        }
        // Tags every id with the org as a literal long column, e.g. "100L" for org 100, for the
        // join in _queryUseRelation.
        return resBuilder.build().addField(orgId + "L", "org");
    }

    public static Set<Long> getLongs(DataSet ds, String aliaId) {
        // Collects the named column as Long values into a set, so duplicate values across rows
        // collapse to one.
        Set<Long> ids = new HashSet<>(128);
        ds.forEach(r -> ids.add(r.getLong(aliaId)));
        return ids;
    }
}
