/*
 * Sends account queries either to an in-memory computing implementation or to a database
 * implementation, based on the IMCConfig query pattern, the memory-calculation switch and whether
 * the latest version's repository is already loaded. Each public query method checks its arguments
 * and wraps the matching IAccountQueryBaseService call in a lambda. It then hands that lambda to
 * selectAndQuery, which can add a result-size limit, picks the implementation, and runs memory
 * queries inside an IMCContext that carries the latest version id. In DEBUG pattern both
 * implementations run and their results must match. The Id variants call the DataSet methods with
 * "id" as the only field and collect the ids into a set.
 */
package kd.fi.bd.business.service.account;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.exception.MemoryCalException;
import kd.fi.bd.interfaces.service.account.IAccountQueryBaseService;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.interfaces.service.account.imc.IMCContext;
import kd.fi.bd.interfaces.service.account.imc.InMemComputingDataHelper;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersionDAO;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.service.common.BillParamService;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.DataSetHelper;
import kd.fi.bd.util.FibdApp;

/**
 * Every call goes through the two implementation fields below, so one route object serves all
 * queries. The version DAO is static and shared by all instances.
 */
public class AccountQueryFacadeRoute implements IAccountQueryFacadeService {
	private static final Log LOG = ExtLogFactory.getLog(AccountQueryFacadeRoute.class);
	/**
	 * The database implementation. It is the target for memory-off runs, unloaded repositories,
	 * fallbacks and the reference run in DEBUG.
	 */
	private final IAccountQueryBaseService DBQueryInstance = new AccountQueryFacadeDBImpl();
	/**
	 * The memory implementation. It is only called inside an IMCContext whose version id was set
	 * from VERSION_DAO.
	 */
	private final IAccountQueryBaseService MemoryQueryInstance = new AccountQueryFacadeMemCalImpl();
	
	/**
	 * Resolved once when the class loads. It supplies the latest version id for an account table
	 * before every memory attempt.
	 */
	private static final IMCVersionDAO VERSION_DAO = BDGLServiceFactory.getService(IMCVersionDAO.class);

	/**
	 * 此方法之范型T指定 IAccountQueryBaseService 的某个方法的返回类型<br/>
	 * <p>入参群：queryFunc- 指向 IAccountQueryBaseService 的某个方法，输入参数为 IAccountQueryBaseService, 输出参数是任意类型 T
	 */
	protected <T> T selectAndQuery(long accountTableId, Function<IAccountQueryBaseService, T> queryFunc, boolean needLimitResultSet) {
		// The size limiter wraps the lambda before routing. The limit therefore applies to
		// whichever implementation answers, including the fallback run and both DEBUG runs.
		if (needLimitResultSet) {
			queryFunc = wrapSvcInvokerWithSizeLimiter(queryFunc);
		}
		// The pattern is read on every call, so a configuration change takes effect on the next
		// query without building a new route.
		IMCConfig.QueryPattern queryPattern = IMCConfig.getQueryPattern();

		// 非DEBUG模式：按配置选择内存计算或DB查询
		if (queryPattern != IMCConfig.QueryPattern.DEBUG) {
			// NORMAL:若内存计算未开启，则走DB重算
			if (IMCConfig.isEnableMemoryCal()) {
				// 若开启，查一下版本
				long lastVersion = VERSION_DAO.queryLastedVerId(accountTableId);

				// 还是先看有没有初始化 -> add to CREATE TASK
				// 如果对应的repo已在内存里，就返回true
				// 否则提交Task，并返回false
				boolean lastedVerRepoExists = InMemComputingDataHelper.existOrSubmitRepoInitTask(accountTableId, lastVersion);
				// existOrSubmitRepoInitTask returns true only when the repository for lastVersion
				// is already in memory. Otherwise it submits an init task, and this call is
				// answered by the database.
				if (lastedVerRepoExists) {
					// try-with-resources closes the context once apply returns or throws. The
					// version id must be set before apply so the memory implementation reads that
					// exact version.
					try (IMCContext context = IMCContext.getOrCreate()) {
						context.setVersionId(lastVersion);
						return queryFunc.apply(MemoryQueryInstance);
					} catch (MemoryCalException mce) {
						LOG.warn("failed to query account on MEMORY CAL Pattern: " + mce.getMessage(), mce);
						// With auto fallback on, the whole query is rerun on the database through
						// the same possibly size-limited lambda, so the limit is checked again.
						if (IMCConfig.isAutoFallBack()) {
							return queryFunc.apply(DBQueryInstance);
						} else {
							// Without auto fallback, the caller receives a KDBizException carrying
							// only the message; the original cause is kept only in the warning log
							// above.
							throw new KDBizException(mce.getMessage());
						}
					}
				} else {
					// This branch runs whenever the repository for lastVersion is not in memory,
					// which includes the call that has just submitted its init task.
					LOG.warn("memory calculation version {} is retired, fall back to DB query.", lastVersion);
					return queryFunc.apply(DBQueryInstance);
				}
			}

			// 若未开启，那直接DB重算
			return queryFunc.apply(DBQueryInstance);
		}

		// DEBUG PATTERN 时分别算出内存和DB结果并作 AB 比较
		// 若内存计算未开启，DEBUG模式相当于DB重算
		if (IMCConfig.isEnableMemoryCal()) {
			// mc前缀命名说明是Memory Calculate
			long lastVersion = VERSION_DAO.queryLastedVerId(accountTableId);

			// DEBUG path: runs the memory query when possible, always runs the database query, and
			// compares the two results only when both are non-null.
			boolean lastedVerRepoExists = InMemComputingDataHelper.existOrSubmitRepoInitTask(accountTableId, lastVersion);
			long memoryCallCost = 0;
			long dbCallCost = 0;
			// mcResult stays null when the repository is not loaded or the memory call throws
			// MemoryCalException; either case skips the comparison.
			T mcResult = null;
			if (lastedVerRepoExists) {
				try (IMCContext context = IMCContext.getOrCreate()) {
					context.setVersionId(lastVersion);
					long memoryTick = System.currentTimeMillis();
					mcResult = queryFunc.apply(MemoryQueryInstance);
					memoryCallCost = System.currentTimeMillis() - memoryTick;
				} catch (MemoryCalException mce) {
					LOG.warn("failed to query account on MEMORY CAL Pattern: " + mce.getMessage(), mce);
				}
			}
			long tickDB = System.currentTimeMillis();
			// The database run comes after the memory run and is always executed in DEBUG; its
			// exceptions are not caught.
			T dbResult = queryFunc.apply(DBQueryInstance);
			dbCallCost = System.currentTimeMillis() - tickDB;
			// Matching results return the memory result. A mismatch fails the query outright, so
			// DEBUG never silently returns one side of a disagreement.
			if (null != dbResult && null != mcResult) {
				boolean isSame = checkResultIsSame(mcResult, dbResult);
				if (isSame) {
					closeIfDataSet(dbResult);
					return mcResult;
				} else {
					closeIfDataSet(mcResult);
					closeIfDataSet(dbResult);
					throw new KDBizException("DEBUG PATTERN check result failed.");
				}
			}
			if (mcResult == null) {
				LOG.warn("Memory cal failed, ignore result compare.");
			}
			// This log is reached only when no comparison happened. memoryCallCost remains 0 when
			// the memory run was skipped or failed.
			LOG.info("Memory cal cost: {} ms, DB cal cost: {} ms", memoryCallCost, dbCallCost);
			return dbResult;
		}
		// In DEBUG with memory calculation disabled, the query behaves exactly like the plain
		// database path.
		return queryFunc.apply(DBQueryInstance);
	}

	/**
	 * Returns a lambda that runs the original query and then rejects results larger than the
	 * configured maximum number of accounts.
	 */
	private <T> Function<IAccountQueryBaseService, T> wrapSvcInvokerWithSizeLimiter(Function<IAccountQueryBaseService, T> queryFunc) {
		return svc -> {
			// A null result is passed straight through without consulting the limit.
			T result = queryFunc.apply(svc);
			if (result == null) {
				return null;
			}
			// 获取查询科目对应最大的行数
			int accountIdQueryMaxSize = BillParamService.getAccountIdQueryMaxSize();
			// -1 marks an unknown size. A result that is neither a DataSet nor a Collection, or a
			// DataSet with no fields, keeps -1 and is never rejected when the limit is zero or
			// more.
			int resSize = -1;
			if (result instanceof DataSet) {
				Field[] fields = ((DataSet) result).getRowMeta().getFields();
				if (fields.length > 0) {
					// Rows are counted on a copy so the returned DataSet can still be iterated by
					// the caller; the count uses the name of the first field.
					try (DataSet copy = ((DataSet) result).copy()) {
						resSize = copy.count(fields[0].getName(), false);
					}
				}
			}
			if (result instanceof Collection) {
				resSize = ((Collection<?>) result).size();
			}
			// The comparison is strictly greater. With a maximum of 5000, a result of 5000 rows
			// passes and 5001 throws.
			if (resSize > accountIdQueryMaxSize) {
				closeIfDataSet(result);
				// The localized message inserts the configured maximum as its first argument.
				throw new KDBizException(ResManager.loadKDString("查询的科目超过%1$s条数据，请缩小查询范围。", "LimitSizeArrayList_0", FibdApp.instance.commonModule(), accountIdQueryMaxSize));
			}
			return result;
		};
	}

	private static void closeIfDataSet(Object res) {
		if (res instanceof DataSet) {
			((DataSet) res).close();
		}
	}

	/**
	 * Decides which comparison to use from the runtime type of memRes and assumes dbRes has the
	 * same kind of type; a differing dbRes fails on the cast.
	 */
	private static <T> boolean checkResultIsSame(final T memRes, final T dbRes) {
		// selectAndQuery already calls this only when both results are non-null, so this guard
		// only protects other callers.
		if (null == memRes || null == dbRes) {
			throw new IllegalArgumentException("param memRes/dbRes are both required.");
		}
		if (memRes instanceof DataSet) {
			DataSet ds1 = (DataSet) memRes;
			DataSet ds2 = (DataSet) dbRes;
			// Equality of DataSets is decided entirely by DataSetHelper.compare.
			boolean isSame = DataSetHelper.compare(ds1, ds2);
			if (!isSame) {
				// On a mismatch, both sides are logged as copies sorted by their first field,
				// leaving the originals untouched and making the two dumps easier to line up.
				DataSetHelper.logDataSet("MEM_DATASET:", ds1.copy().orderBy(new String[]{ds1.getRowMeta().getField(0).getName()}));
				DataSetHelper.logDataSet("DB_DATASET:", ds2.copy().orderBy(new String[]{ds2.getRowMeta().getField(0).getName()}));
			}
			return isSame;
		}
		if (memRes instanceof Collection) {
			// Both collections are turned into sets of Long, so order and duplicates are ignored:
			// [3, 1, 1] and [1, 3] compare equal. The elements are assumed to be Long.
			Set<Long> c1 = new HashSet<>((Collection<Long>) memRes);
			Set<Long> c2 = new HashSet<>((Collection<Long>) dbRes);
			boolean isSame = c1.equals(c2);
			if (!isSame) {
				LOG.error("MEM_COLL: {}", c1);
				LOG.error("DB_COLL: {}", c2);
			}
			return isSame;
		}
		// Only DataSet and Collection results can be compared; any other type fails the DEBUG
		// query.
		throw new IllegalArgumentException("unsupported type: " + memRes.getClass());
	}

	/**
	 * Queries accounts for a single organization as of the date returned by
	 * AccountVersionUtil.getEndDate, with the size limit applied.
	 */
	@Override
	public DataSet queryLatest(String selectFields, long orgId, long accountTableId, List<QFilter> accountExtFilters) {
		//selectFields不能为空
		if (StringUtils.isEmpty(selectFields)) {
			throw new IllegalArgumentException("param selectFields is empty");
		}

		// Timing wraps the whole routed call, and the finally block logs the cost even when
		// routing or validation downstream throws.
		long tick = System.currentTimeMillis();
		try {
			return selectAndQuery(accountTableId, svc -> svc.query(selectFields, Collections.singletonList(orgId), accountTableId, AccountVersionUtil.getEndDate(), accountExtFilters), true);
		} finally {
			LOG.info("queryLatest cost: {} ms on selectFields: {}, orgId: {}, accountTableId: {}, accountExtFilters: {}", System.currentTimeMillis() - tick, selectFields, orgId, accountTableId, accountExtFilters);
		}
	}

	/**
	 * Queries accounts for several organizations up to a period id. Empty selectFields or orgIds
	 * are rejected before any routing, with the size limit applied.
	 */
	@Override
	public DataSet query(String selectFields, Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters) {
		//selectFields不能为空
		if (StringUtils.isEmpty(selectFields)) {
			throw new IllegalArgumentException("param selectFields is empty");
		}
		//组织不能为空
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}

		long tick = System.currentTimeMillis();
		try {
			return selectAndQuery(accountTableId, svc -> svc.query(selectFields, orgIds, accountTableId, endPeriodId, accountExtFilters), true);
		} finally {
			LOG.info("query cost: {} ms on selectFields: {}, orgIds: {}, accountTableId: {}, endPeriodId: {}, accountExtFilters: {}", System.currentTimeMillis() - tick, selectFields, orgIds, accountTableId, endPeriodId, accountExtFilters);
		}
	}

	@Override
	public DataSet queryParentAndSelfAccount(Long pOrgId, long accountTableId, long endPeriodId, String selectFields, Set<Long> eOrgIds, Set<Long> leafAccMIds) {
		if (StringUtils.isEmpty(selectFields)) {
			throw new IllegalArgumentException("param selectFields is empty");
		}
		if (pOrgId == null) {
			throw new IllegalArgumentException("param pOrgId is null");
		}

		long tick = System.currentTimeMillis();
		try {
			return selectAndQuery(accountTableId, svc -> svc.queryParentAndSelfAccount(pOrgId, accountTableId, endPeriodId, selectFields, eOrgIds, leafAccMIds), true);
		} finally {
			LOG.info("queryParentAndSelfAccount cost: {} ms on selectFields: {}, pOrgId: {}, accountTableId: {}, endPeriodId: {}, eOrgIds: {}, leafAccMIds: {}", System.currentTimeMillis() - tick, selectFields, pOrgId, accountTableId, endPeriodId, eOrgIds, leafAccMIds);
		}
	}

	/**
	 * Same as the period-based query, but the cutoff is a Date passed unchanged to the chosen
	 * implementation.
	 */
	@Override
	public DataSet query(String selectFields, Collection<Long> orgIds, long accountTableId, Date endDate, List<QFilter> accountExtFilters) {

		//selectFields不能为空
		if (StringUtils.isEmpty(selectFields)) {
			throw new IllegalArgumentException("param selectFields is empty");
		}
		//组织不能为空
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}

		long tick = System.currentTimeMillis();
		try {
			return selectAndQuery(accountTableId, svc -> svc.query(selectFields, orgIds, accountTableId, endDate, accountExtFilters), true);
		} finally {
			LOG.info("query cost: {} ms on selectFields: {}, orgIds: {}, accountTableId: {}, endDate: {}, accountExtFilters: {}", System.currentTimeMillis() - tick, selectFields, orgIds, accountTableId, endDate, accountExtFilters);
		}
	}

	/**
	 * Date-based query through queryWithHistory, with the same non-empty checks and the size
	 * limit.
	 */
	@Override
	public DataSet queryWithHistory(String selectFields, Collection<Long> orgIds, long accountTableId, Date endDate, List<QFilter> accountExtFilters) {
		if (StringUtils.isEmpty(selectFields)) {
			throw new IllegalArgumentException("param selectFields is empty");
		}
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}

		long tick = System.currentTimeMillis();
		try {
			return selectAndQuery(accountTableId, svc -> svc.queryWithHistory(selectFields, orgIds, accountTableId, endDate, accountExtFilters), true);
		} finally {
			LOG.info("queryWithHistory cost: {} ms on selectFields: {}, orgIds: {}, accountTableId: {}, endDate: {}, accountExtFilters: {}", System.currentTimeMillis() - tick, selectFields, orgIds, accountTableId, endDate, accountExtFilters);
		}
	}

	/**
	 * Only orgIds is checked. The size limit is off (false), so large results from this method are
	 * never rejected here.
	 */
	@Override
	public DataSet queryUseRelation(Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, boolean isIncludeParentIdField) {
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}

		long tick = System.currentTimeMillis();
		try {
			return selectAndQuery(accountTableId, svc -> svc.queryUseRelation(orgIds, accountTableId, endPeriodId, accountExtFilters, isIncludeParentIdField), false);
		} finally {
			LOG.info("queryUseRelation cost: {} ms on orgIds: {}, accountTableId: {}, endPeriodId：{}, accountExtFilters: {}", System.currentTimeMillis() - tick, orgIds, accountTableId, endPeriodId, accountExtFilters);
		}
	}

	/**
	 * selectFields is not validated, only orgIds. As with queryUseRelation, the size limit is
	 * disabled.
	 */
	@Override
	public DataSet queryUseAccountData(String selectFields, Collection<Long> orgIds, long accountTableId, Date endDate, List<QFilter> accountExtFilters) {
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}

		long tick = System.currentTimeMillis();
		try {
			return selectAndQuery(accountTableId, svc -> svc.queryUseAccountData(selectFields, orgIds, accountTableId, endDate, accountExtFilters), false);
		} finally {
			LOG.info("queryUseAccountData cost: {} ms on selectFields: {}, orgIds: {}, accountTableId: {}, endDate: {}, accountExtFilters: {}", System.currentTimeMillis() - tick, selectFields, orgIds, accountTableId, endDate, accountExtFilters);
		}
	}

	/**
	 * Returns master ids as a Set without argument checks or a timing log. Because the result is a
	 * Collection, the limiter measures it by its size.
	 */
	@Override
	public Set<Long> queryAllSubordinateMasterIds(Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, boolean isIncludeSuperior) {

		return selectAndQuery(accountTableId, svc -> svc.queryAllSubordinateMasterIds(orgIds, accountTableId, endPeriodId, accountExtFilters, isIncludeSuperior), true);
	}

	/**
	 * Checks selectFields and orgIds before routing the subordinate query with the size limit
	 * enabled.
	 */
	@Override
	public DataSet queryAllSubordinate(String selectFields, Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {

		//selectFields不能为空
		if (StringUtils.isEmpty(selectFields)) {
			throw new IllegalArgumentException("param selectFields is empty");
		}

		//组织不能为空
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}

		//selectFields不能为空
		if (StringUtils.isEmpty(selectFields)) {
			throw new IllegalArgumentException("param selectFields is empty");
		}

		long tick = System.currentTimeMillis();
		try {
			return selectAndQuery(accountTableId, svc -> svc.queryAllSubordinate(selectFields, orgIds, accountTableId, endPeriodId, accountExtFilters, specificParentLongNums), true);
		} finally {
			LOG.info("queryAllSubordinate cost: {} ms on selectFields: {}, orgIds: {}, accountTableId: {}, endPeriodId: {}, accountExtFilters: {}, specificParentLongNums: {}", System.currentTimeMillis() - tick, selectFields, orgIds, accountTableId, endPeriodId, accountExtFilters, specificParentLongNums);
		}
	}

	/**
	 * Subordinate query without a period id; the cutoff is chosen by the implementation's
	 * queryAllSubordinateLatest.
	 */
	@Override
	public DataSet queryAllSubordinateLatest(String selectFields, Collection<Long> orgIds, long accountTableId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
		//selectFields不能为空
		if (StringUtils.isEmpty(selectFields)) {
			throw new IllegalArgumentException("param selectFields is empty");
		}

		//组织不能为空
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}

		long tick = System.currentTimeMillis();
		try {
			return selectAndQuery(accountTableId, svc -> svc.queryAllSubordinateLatest(selectFields, orgIds, accountTableId, accountExtFilters, specificParentLongNums), true);
		} finally {
			LOG.info("queryAllSubordinateLatest cost: {} ms on selectFields: {}, orgIds: {}, accountTableId: {}, accountExtFilters: {}, specificParentLongNums: {}", System.currentTimeMillis() - tick, selectFields, orgIds, accountTableId, accountExtFilters, specificParentLongNums);
		}
	}

	/**
	 * flexes is passed through without a check here, unlike in
	 * queryAllSubordinateWithHistoryAndFlex.
	 */
	@Override
	public DataSet queryAllSubordinateWithFlex(List<String> flexes, String selectFields, Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
		//selectFields不能为空
		if (StringUtils.isEmpty(selectFields)) {
			throw new IllegalArgumentException("param selectFields is empty");
		}

		//组织不能为空
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}

		long tick = System.currentTimeMillis();
		try {
			return selectAndQuery(accountTableId, svc -> svc.queryAllSubordinateWithFlex(flexes, selectFields, orgIds, accountTableId, endPeriodId, accountExtFilters, specificParentLongNums), true);
		} finally {
			LOG.info("queryAllSubordinateWithFlex cost: {} ms on selectFields: {}, orgIds: {}, accountTableId: {}, endPeriodId: {}, accountExtFilters: {}, specificParentLongNums: {}", System.currentTimeMillis() - tick, selectFields, orgIds, accountTableId, endPeriodId, accountExtFilters, specificParentLongNums);
		}
	}

	/**
	 * History variant of the subordinate query with the same checks and size limit as
	 * queryAllSubordinate.
	 */
	@Override
	public DataSet queryAllSubordinateWithHistory(String selectFields, Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
		if (StringUtils.isEmpty(selectFields)) {
			throw new IllegalArgumentException("param selectFields is empty");
		}
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}

		long tick = System.currentTimeMillis();
		try {
			return selectAndQuery(accountTableId, svc -> svc.queryAllSubordinateWithHistory(selectFields, orgIds, accountTableId, endPeriodId, accountExtFilters, specificParentLongNums), true);
		} finally {
			LOG.info("queryAllSubordinateWithHistory cost: {} ms on selectFields: {}, orgIds: {}, accountTableId: {}, endPeriodId: {}, accountExtFilters: {}, specificParentLongNums: {}", System.currentTimeMillis() - tick, selectFields, orgIds, accountTableId, endPeriodId, accountExtFilters, specificParentLongNums);
		}
	}

	/**
	 * Unlike the other flex method, this one requires a non-empty flexes list in addition to
	 * selectFields and orgIds.
	 */
	@Override
	public DataSet queryAllSubordinateWithHistoryAndFlex(List<String> flexes, String selectFields, Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
		if (CollectionUtils.isEmpty(flexes)) {
			throw new IllegalArgumentException("param flexes is empty");
		}
		if (StringUtils.isEmpty(selectFields)) {
			throw new IllegalArgumentException("param selectFields is empty");
		}
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}

		long tick = System.currentTimeMillis();
		try {
			return selectAndQuery(accountTableId, svc -> svc.queryAllSubordinateWithHistoryAndFlex(flexes, selectFields, orgIds, accountTableId, endPeriodId, accountExtFilters, specificParentLongNums), true);
		} finally {
			LOG.info("queryAllSubordinateWithHistoryAndFlex cost: {} ms on flexes: {}, selectFields: {}, orgIds: {}, accountTableId: {}, endPeriodId: {}, accountExtFilters: {}, specificParentLongNums: {}", System.currentTimeMillis() - tick, flexes, selectFields, orgIds, accountTableId, endPeriodId, accountExtFilters, specificParentLongNums);
		}
	}

	/**
	 * Reuses the period-based query with "id" as the only field, so routing, logging and the size
	 * limit all apply. Duplicate ids collapse in the set.
	 */
	@Override
	public Set<Long> queryId(Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters) {
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}
		Set<Long> ids = new HashSet<>(128);

		// try-with-resources closes the DataSet after all rows have been read into the set.
		try (DataSet dataSet = query("id", orgIds, accountTableId, endPeriodId, accountExtFilters)) {
			while (dataSet.hasNext()) {
				ids.add(dataSet.next().getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * Date-based counterpart of the id query, delegating to the Date overload of query.
	 */
	@Override
	public Set<Long> queryId(Collection<Long> orgIds, long accountTableId, Date specificDate, List<QFilter> accountExtFilters) {
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}
		Set<Long> ids = new HashSet<>(128);

		try (DataSet dataSet = query("id", orgIds, accountTableId, specificDate, accountExtFilters)) {
			while (dataSet.hasNext()) {
				ids.add(dataSet.next().getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * orgId is not checked here; selectFields is always "id", so the check in queryLatest always
	 * passes.
	 */
	@Override
	public Set<Long> queryLatestId(long orgId, long accountTableId, List<QFilter> accountExtFilters) {
		Set<Long> ids = new HashSet<>(128);

		try (DataSet dataSet = queryLatest("id", orgId, accountTableId, accountExtFilters)) {
			while (dataSet.hasNext()) {
				ids.add(dataSet.next().getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * Collects ids from queryAllSubordinate. The orgIds check repeats the one there, so the error
	 * is raised before the DataSet is opened.
	 */
	@Override
	public Set<Long> queryAllSubordinateId(Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}
		Set<Long> ids = new HashSet<>(128);

		try (DataSet dataSet = queryAllSubordinate("id", orgIds, accountTableId, endPeriodId, accountExtFilters, specificParentLongNums)) {
			while (dataSet.hasNext()) {
				ids.add(dataSet.next().getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * Collects ids from queryAllSubordinateLatest, closing the DataSet once it has been read.
	 */
	@Override
	public Set<Long> queryAllSubordinateLatestId(Collection<Long> orgIds, long accountTableId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}
		Set<Long> ids = new HashSet<>(128);

		try (DataSet dataSet = queryAllSubordinateLatest("id", orgIds, accountTableId, accountExtFilters, specificParentLongNums)) {
			while (dataSet.hasNext()) {
				ids.add(dataSet.next().getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * Collects ids from queryAllSubordinateWithHistory; the set starts with capacity 128 and grows
	 * as needed.
	 */
	@Override
	public Set<Long> queryAllSubordinateWithHistoryId(Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}
		Set<Long> ids = new HashSet<>(128);

		try (DataSet dataSet = queryAllSubordinateWithHistory("id", orgIds, accountTableId, endPeriodId, accountExtFilters, specificParentLongNums)) {
			while (dataSet.hasNext()) {
				ids.add(dataSet.next().getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * Collects ids from queryAllSubordinateWithHistoryAndFlex, so both flexes and orgIds must be
	 * non-empty.
	 */
	@Override
	public Set<Long> queryAllSubordinateWithHistoryAndFlexId(List<String> flexes, Collection<Long> orgIds, long accountTableId, long endPeriodId, List<QFilter> accountExtFilters, Collection<String> specificParentLongNums) {
		if (CollectionUtils.isEmpty(flexes)) {
			throw new IllegalArgumentException("param flexes is empty");
		}
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new IllegalArgumentException("param orgIds is empty");
		}
		Set<Long> ids = new HashSet<>(128);

		try (DataSet dataSet = queryAllSubordinateWithHistoryAndFlex(flexes, "id", orgIds, accountTableId, endPeriodId, accountExtFilters, specificParentLongNums)) {
			while (dataSet.hasNext()) {
				ids.add(dataSet.next().getLong("id"));
			}
		}
		return ids;
	}
}
