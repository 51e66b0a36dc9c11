/*
 * Keeps the t_gl_tempvoucher_cf_index table, which maps each voucher to its organization and
 * cash-flow item IDs, in step with voucher entries. It does this by deleting rows per voucher,
 * merging a new set of item IDs into the stored rows, or building rows from scratch.
 * updateOrInsert reads the current rows, reuses rows whose item has gone by overwriting them,
 * inserts rows for extra items and deletes rows that are left over. batchInsert and
 * batchInsertWithRoute read main and supplementary item IDs from t_gl_voucher joined to
 * t_gl_voucherentry and bulk insert them through batchInsertIntoDB. reInit empties the table and
 * rebuilds it through one of those two insert paths, chosen by whether t_gl_voucher is sharded.
 */
package kd.fi.bd.service.voucher;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.xdb.FIXDBShardingHelper;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 临时凭证流量增量更新服务,根据临时凭证ID,更新临时凭证流量索引信息
 */
public class TempVoucherCFService {

	private static final Log LOG = LogFactory.getLog(TempVoucherCFService.class);
	/**
	 * Route used for all reads and writes of the index table; the sharded rebuild reads vouchers
	 * through the "gl" route instead.
	 */
	private static DBRoute ROUNTE_FI = DBRoute.of("fi");
	private static final String ENTITY = "gl_tempvoucher_cf_index";
	/**
	 * Parameters are bound in this order: the new item ID, then the row fid.
	 */
	private static final String UPDATE_SQL = "UPDATE t_gl_tempvoucher_cf_index SET fcashflowitemid = ? WHERE fid = ?;";
	/**
	 * Parameter arrays must give fid, voucher ID, org ID and item ID in this order;
	 * batchInsertIntoDB fills the fid slot just before execution.
	 */
	private static final String INSERT_SQL = "INSERT INTO t_gl_tempvoucher_cf_index (fid,fvoucherid,forgid,fcashflowitemid) values(?,?,?,?);";

	/**
	 * 根据凭证ID批量删除
	 * 
	 * @param voucherIds 凭证id集合
	 */
	public static void deleteByIds(Long[] voucherIds) {
		// A null or empty array skips the transaction entirely, so no statement with an empty IN
		// list is built.
		if (!ArrayUtils.isEmpty(voucherIds)) {
			try (final TXHandle tx = TX.required()) {
				try {
					SqlBuilder sqlBuilder = new SqlBuilder();
					sqlBuilder.append("delete from " + "t_" + ENTITY + " where ");
					sqlBuilder.appendIn(" fvoucherid ", voucherIds);
					DB.execute(ROUNTE_FI, sqlBuilder);
				} catch (Exception e) {
					// Any failure marks the joined transaction for rollback and is rethrown
					// wrapped in a KDException whose error code carries the original message.
					tx.markRollback();
					throw new KDException(e, new ErrorCode("TempVoucherCFService", e.getMessage()), "");
				}
			}
		}
	}

	/**
	 * 一致性规则: 如果指定凭证已存在数据，则组织必须与数据库中一致
	 * 
	 * @param vId   凭证ID
	 * @param orgId 组织ID
	 * @return true:表示按规则比较一致，false表示检查不一致
	 */
	private static boolean checkConsistentOnOrg(long vId, long orgId) {
		// The query looks for any row of this voucher whose forgid differs from orgId, so the
		// method returns true when no such row exists, including when the voucher has no rows at
		// all.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select TOP 1 fid from t_" + ENTITY + " where ");
		sqlBuilder.append(" fvoucherid = ? ", vId);
		sqlBuilder.append(" and (");
		sqlBuilder.append(" forgid != ? ", orgId);
		sqlBuilder.append(" ) ");
		return !DB.query(ROUNTE_FI, sqlBuilder, new ResultSetHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				return rs.next();
			}
		});
	}

	/**
	 * 查询数据库中存在的流量索引ID(fcashflowitemid)
	 * 
	 * @param voucherIds 凭证ID集合
	 * @return DataSet
	 */
	private static DataSet queryExistCfIds(Set<Long> voucherIds) {
		// Returns one row per stored index entry of the given vouchers as (id, vid, cfitemid),
		// sorted by fid.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fid id,fvoucherid vid, fcashflowitemid cfitemid from t_" + ENTITY + " where ");
		sqlBuilder.appendIn(" fvoucherid ", voucherIds.toArray());
		sqlBuilder.append(" order by fid ");
		return DB.queryDataSet(TempVoucherCFService.class.getName() + "/queryExistCfIds", ROUNTE_FI, sqlBuilder);
	}

	public static void updateOrInsert(Set<Long> voucherIds, Map<Long, Long> vId2orgId, Map<Long, Set<Long>> vId2newVersionCfIds) {
		// Nothing is done when no voucher carries any new item ID, even if stored rows exist for
		// the listed vouchers.
		if (CollectionUtils.isEmpty(vId2newVersionCfIds.values())) {
			return;
		}
		DataSet existCfIdDs = queryExistCfIds(voucherIds);
		long vid = 0;
		// Starts as the total number of new item IDs and drops by one for each item already
		// stored, so it ends as the number of items still to be placed.
		int idCount = getCfCount(vId2newVersionCfIds);
		Set<Long> newVersionCfIds = new HashSet<>(1);
		Map<Long, List<Tuple<Long, Long>>> vid2dirtyCfPairs = new HashMap<>(vId2newVersionCfIds.size());
		List<Tuple<Long, Long>> dirtyCfPairs = new ArrayList<>(16);
		try {
			for (Row row : existCfIdDs) {
				long voucherId = row.getLong("vid");
				// A change of voucher ID switches the lookup set and the list of reusable rows to that
				// voucher's; rows come in fid order, so one voucher's rows may be split by others'.
				if (vid == 0 || vid != voucherId) {
					vid = voucherId;
					newVersionCfIds = vId2newVersionCfIds.get(vid);
					dirtyCfPairs = vid2dirtyCfPairs.computeIfAbsent(vid, k -> new ArrayList<>(16));
				}
				long cfitemId = row.getLong("cfitemid");
				// A stored item missing from the new set becomes a reusable (fid, item) pair; a stored
				// item that is present is removed from the caller's set, which mutates
				// vId2newVersionCfIds so the second loop only sees items still to be placed.
				if (!newVersionCfIds.contains(cfitemId)) {
					dirtyCfPairs.add(Tuple.create(row.getLong("id"), cfitemId));
				} else {
					newVersionCfIds.remove(cfitemId);
					idCount--;
				}
			}
		} finally {
			existCfIdDs.close();
		}
		if (DebugTrace.enable()) {
			LOG.info("new CfIds:" + vId2newVersionCfIds);
		}
		// One ID is generated per remaining item; index i below advances for updates as well as
		// inserts, so newIds is read only at inserted positions.
		long[] newIds = DBServiceHelper.genLongIds("t_" + ENTITY, idCount);
		try (final TXHandle tx = TX.required()) {
			try {
				List<Object[]> updateParams = new ArrayList<>(16);
				List<DynamicObject> insertDys = new ArrayList<>(8);
				List<Tuple<Long, Long>> deleteIds = new ArrayList<>(16);
				int i = 0;
				for (Map.Entry<Long, Set<Long>> entry : vId2newVersionCfIds.entrySet()) {
					final long voucherId = entry.getKey();
					// Example: stored items A, B, C in rows 10, 11, 12 and new set A, D. A is
					// removed, B and C become reusable pairs (11, B) and (12, C), D overwrites row
					// 11, and row 12 is deleted.
					List<Tuple<Long, Long>> curDirtyCfPairs = vid2dirtyCfPairs.getOrDefault(voucherId, new ArrayList<>(0));
					Set<Long> curCfitemids = entry.getValue();
					int j = 0;
					for (Long cfItemId : curCfitemids) {
						// The j-th remaining item reuses the j-th reusable row by rewriting its
						// item ID; statements are flushed every 1000 parameter sets.
						if (j < curDirtyCfPairs.size()) {
							updateParams.add(new Object[] {cfItemId, curDirtyCfPairs.get(j).item1});
							if (updateParams.size() >= 1000) {
								updateTempVoucher(updateParams, UPDATE_SQL);
								if (DebugTrace.enable()) {
									LOG.info("update cfitem info:" + updateParams);
								}
								updateParams.clear();
							}
						} else {
							// Once the reusable rows of this voucher run out, each further item
							// becomes a new entity with a generated ID, saved in groups of 1000.
							DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
							newDy.set("id", newIds[i]);
							newDy.set("voucherid", voucherId);
							newDy.set("org", vId2orgId.get(voucherId));
							newDy.set("cashflowitem", cfItemId);
							insertDys.add(newDy);
							if (insertDys.size() >= 1000) {
								SaveServiceHelper.save(insertDys.toArray(new DynamicObject[insertDys.size()]));
								if (DebugTrace.enable()) {
									LOG.info("insert new cashflow info:" + insertDys.size());
								}
								insertDys.clear();
							}
						}
						i++;
						j++;
					}
					// Reusable rows beyond the number of remaining items have no new item and are
					// queued for deletion.
					if (curCfitemids.size() < curDirtyCfPairs.size()) {
						deleteIds.addAll(curDirtyCfPairs.subList(curCfitemids.size(), curDirtyCfPairs.size()));
						if (deleteIds.size() >= 1000) {
							deleteTempVoucher(deleteIds);
							deleteIds.clear();
						}
					}
				}
				// Flush whatever is left of the three buffers inside the same transaction, so a
				// failure in any step rolls back all of them.
				if (!updateParams.isEmpty()) {
					updateTempVoucher(updateParams, UPDATE_SQL);
					if (DebugTrace.enable()) {
						LOG.info("update cashflow info:" + updateParams);
					}
					updateParams.clear();
				}
				
				if (!insertDys.isEmpty()) {
					SaveServiceHelper.save(insertDys.toArray(new DynamicObject[insertDys.size()]));
					if (DebugTrace.enable()) {
						LOG.info("insert new cashflow info:" + insertDys.size());
					}
					insertDys.clear();
				}
				if (!deleteIds.isEmpty()) {
					deleteTempVoucher(deleteIds);
					deleteIds.clear();
				}
			} catch (Exception e) {
				tx.markRollback();
				throw new KDException(e, new ErrorCode("TempVoucherCFService", e.getMessage()), "");
			}
		}
	}

	private static void deleteTempVoucher(List<Tuple<Long, Long>> deleteIds) {
		// Only the fid part of each pair is used; deletion goes through the entity service by
		// primary key.
		QFilter filter = new QFilter("id", "in", deleteIds.stream().map(x -> x.item1).collect(Collectors.toList()));
		DeleteServiceHelper.delete(ENTITY, filter.toArray());
		if (DebugTrace.enable()) {
			LOG.info("delete cashflow size:" + deleteIds.size());
		}
	}

	public static void updateTempVoucher(List<Object[]> updateParams, final String updateSql) {

		// Runs the statement once per parameter array; it is used both for the update statement
		// and for the insert statement.
		DB.executeBatch(ROUNTE_FI, updateSql, updateParams);
	}

	/**
	 * 批量插入临时凭证流量表
	 * @param voucherIds 凭证ID集合
	 */
	public static void batchInsert(List<Long> voucherIds) {
		// A null or empty list returns at once.
		if (CollectionUtils.isEmpty(voucherIds)) {
			return;
		}
		try (final TXHandle tx = TX.required()) {
			try {
				SqlBuilder sqlBuilder = new SqlBuilder();
				// DISTINCT applies to the whole (voucher, org, main item, supplementary item)
				// combination, one row per distinct pair of items per voucher.
				sqlBuilder.append(
						"select distinct v.fid fvoucherid,v.forgid,ve.fmaincfitemid,ve.fsuppcfitemid from t_gl_voucher v inner join t_gl_voucherentry ve on v.fid = ve.fid where ");
				sqlBuilder.appendIn(" v.fid ", voucherIds.toArray(new Object[voucherIds.size()]));
				List<Object[]> insertParams = new ArrayList<>(128);
				try (DataSet ds = DB.queryDataSet(TempVoucherCFService.class.getName() + "/batchInsert", ROUNTE_FI,
						sqlBuilder)) {
					while (ds.hasNext()) {
						Row row = ds.next();
						long voucherId = row.getLong("fvoucherid");
						long orgId = row.getLong("forgid");
						long mainCfIetmId = row.getLong("fmaincfitemid");
						long suppCfitemId = row.getLong("fsuppcfitemid");
						// Zero means no item; each non-zero item on a row yields its own index row, so
						// a row with both items gives two inserts.
						if (mainCfIetmId == 0 && suppCfitemId == 0) {
							continue;
						}
						if (mainCfIetmId != 0) {
							insertParams.add(new Object[] { null, voucherId, orgId, mainCfIetmId });
						}
						if (suppCfitemId != 0) {
							insertParams.add(new Object[] { null, voucherId, orgId, suppCfitemId });
						}
						// batchInsertIntoDB clears the list, so this check fires again after each
						// further 1000 parameter sets.
						if (insertParams.size() >= 1000) {
							batchInsertIntoDB(insertParams);
						}
					}
				}
				if (!insertParams.isEmpty()) {
					batchInsertIntoDB(insertParams);
				}
			} catch (Exception e) {
				tx.markRollback();
				throw new KDException(e, new ErrorCode("TempVoucherService", e.getMessage()), "");
			}
		}
	}

	private static void batchInsertIntoDB(List<Object[]> insertParams) {
		// IDs are generated in one call for the whole batch and written into slot 0 of each
		// parameter array before the insert runs.
		long[] newIds = DBServiceHelper.genLongIds("t_" + ENTITY, insertParams.size());
		for (int i = 0; i < insertParams.size(); i++) {
			insertParams.get(i)[0] = newIds[i];
		}
		updateTempVoucher(insertParams, INSERT_SQL);
		insertParams.clear();
	}

	public static void reInit() {
		long tick = System.currentTimeMillis();
		int loop = 0;
		// Runs in a new transaction of its own, so the truncate and all rebuild inserts commit or
		// roll back together, apart from any caller's transaction.
		try (final TXHandle tx = TX.requiresNew()) {
			try {
				DB.execute(ROUNTE_FI, "truncate table t_gl_tempvoucher_cf_index;");
				// Sharded vouchers need a period hint to reach the right shard, so the rebuild
				// goes by account book current period instead of scanning all vouchers.
				if (FIXDBShardingHelper.isDatabaseSharded("t_gl_voucher")) {
					Map<Long, Long> orgCurPeriodMap = queryAccountBookCurPeriods();
					if (orgCurPeriodMap.isEmpty()) {
						return;
					}
					// Groups organizations that share a current period, e.g. {org1→p5, org2→p5,
					// org3→p6} gives p5→[org1, org2] and p6→[org3], so each period is queried
					// once.
					Map<Long, List<Long>> period2OrgIds = orgCurPeriodMap.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue,
							Collectors.mapping(Map.Entry::getKey, Collectors.toList())));
					for (Map.Entry<Long, List<Long>> entry : period2OrgIds.entrySet()) {
						final long periodId = entry.getKey();
						final List<Long> orgIds = entry.getValue();
						List<Long> tempVoucherIds = queryTempVoucherIds(orgIds);
						if (tempVoucherIds.isEmpty()) {
							continue;
						}
						// Only vouchers recorded in t_gl_tempvoucher_index for these organizations
						// and having an entry with a main item above zero are kept before the
						// insert pass.
						List<Long> cfVoucherIds = queryVoucherWithCashFlow(tempVoucherIds, periodId);
						if (cfVoucherIds.isEmpty()) {
							continue;
						}
						batchInsertWithRoute(cfVoucherIds, periodId);
					}
				} else {
					SqlBuilder sqlBuilder = new SqlBuilder();
					// Unsharded path: takes vouchers from t_gl_tempvoucher_index that have at
					// least one entry with a main item above zero.
					sqlBuilder.append(
							"select distinct v.fvoucherid from (select DISTINCT fvoucherid from t_gl_tempvoucher_index ) v inner join t_gl_voucherentry ve on v.fvoucherid=ve.fid where  ve.fmaincfitemid > 0");
					try (DataSet ds = DB.queryDataSet(TempVoucherCFService.class.getName() + "reInit", ROUNTE_FI,
							sqlBuilder)) {
						List<Long> vids = new ArrayList<>(100);
						while (ds.hasNext()) {
							vids.add(ds.next().getLong("fvoucherid"));
							// The list is flushed when it exceeds 100, so each loop passes 101
							// vouchers to batchInsert, which joins this transaction.
							if (vids.size() > 100) {
								long loopTick = System.currentTimeMillis();
								batchInsert(vids);
								LOG.info("reinit_tempvoucherindex loop: {} cost: {}", ++loop,
										(System.currentTimeMillis() - loopTick));
								vids.clear();
							}
						}
						if (!vids.isEmpty()) {
							batchInsert(vids);
						}
					}
				}

			} catch (Exception e) {
				LOG.error("failed init tempvoucher index on " + e.getMessage(), e);
				tx.markRollback();
				throw new KDException(e, new ErrorCode("TempVoucherService-Reinit", e.getMessage()), "");
			}
		}
		LOG.info("reinit temp voucher index cost:" + (System.currentTimeMillis() - tick));
	}

	/**
	 * 查询业务单元账簿及其当前期间
	 * 
	 * @return key orgId,value curPeriodId
	 */
	private static Map<Long, Long> queryAccountBookCurPeriods() {
		Map<Long, Long> result = new HashMap<>();
		// Only account books with a current period above zero and marked as a business unit are
		// read; a later row for the same org overwrites an earlier one.
		QFilter filter = new QFilter("curperiod", ">", 0L);
		QFilter fisbizunit = new QFilter("isbizunit", "=", "1");
		try (DataSet ds = QueryServiceHelper.queryDataSet(TempVoucherCFService.class.getName() + "/queryCurPeriods",
				"gl_accountbook", "org orgid,curperiod curperiodid", new QFilter[] { filter, fisbizunit }, null)) {
			for (Row row : ds) {
				result.put(row.getLong("orgid"), row.getLong("curperiodid"));
			}
		}
		return result;
	}

	/**
	 * 查询临时凭证表中的凭证ID
	 * 
	 * @param orgIds 组织ID集合
	 * @return 凭证ID集合
	 */
	private static List<Long> queryTempVoucherIds(List<Long> orgIds) {
		SqlBuilder sql = new SqlBuilder();
		// The IN list is built straight from the org IDs; each voucher ID is returned once.
		sql.appendIn("select distinct fvoucherid from t_gl_tempvoucher_index where forgid", orgIds.toArray());
		List<Long> ids = new ArrayList<>();
		try (DataSet ds = DB.queryDataSet("reInit_tempVoucherIds", ROUNTE_FI, sql)) {
			for (Row row : ds) {
				ids.add(row.getLong("fvoucherid"));
			}
		}
		return ids;
	}

	/**
	 * 查询分录带主表现金流量项目的凭证ID
	 * 
	 * @param voucherIds 凭证ID集合
	 * @param periodId   期间ID
	 * @return 凭证ID集合
	 */
	private static List<Long> queryVoucherWithCashFlow(List<Long> voucherIds, long periodId) {
		List<Long> result = new ArrayList<>();
		// Voucher IDs are checked 500 at a time, and matches from all batches are gathered into
		// one list.
		BatchProcessUtil.batchProcessNoResult(500, voucherIds, batch -> {
			// The hint routes the query to t_gl_voucher shards with fperiodid at or after the
			// current period, which is narrower than a full scan.
			try (ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucher",
					new HintCondition("fperiodid", ">=", periodId))) {
				SqlBuilder sql = new SqlBuilder();
				sql.appendIn("select distinct fid from t_gl_voucherentry where fid", batch.toArray());
				sql.append(" and fmaincfitemid > 0 ");
				try (DataSet ds = DB.queryDataSet("reInit_cfVouchers", DBRoute.of("gl"), sql)) {
					for (Row row : ds) {
						result.add(row.getLong("fid"));
					}
				}
			}
		});
		return result;
	}

	private static void batchInsertWithRoute(List<Long> voucherIds, long periodId) {
		if (CollectionUtils.isEmpty(voucherIds)) {
			return;
		}
		try (final TXHandle tx = TX.required()) {
			try {
				// Vouchers are processed 100 at a time inside one transaction; here the hint asks
				// for fperiodid at or after the period, like the lookup above.
				BatchProcessUtil.batchProcessNoResult(100, voucherIds, batch -> {
					try (ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition("fperiodid", ">=", periodId))) {
						SqlBuilder sqlBuilder = new SqlBuilder();
						sqlBuilder.append("select distinct v.fid fvoucherid,v.forgid,ve.fmaincfitemid,ve.fsuppcfitemid from t_gl_voucher v inner join t_gl_voucherentry ve on v.fid = ve.fid where ");
						sqlBuilder.appendIn(" v.fid ", batch.toArray());
						List<Object[]> insertParams = new ArrayList<>(128);
						try (DataSet ds = DB.queryDataSet(TempVoucherCFService.class.getName() + "/batchInsertWithRoute", DBRoute.of("gl"), sqlBuilder)) {
							while (ds.hasNext()) {
								Row row = ds.next();
								long voucherId = row.getLong("fvoucherid");
								long orgId = row.getLong("forgid");
								long mainCfIetmId = row.getLong("fmaincfitemid");
								long suppCfitemId = row.getLong("fsuppcfitemid");
								if (mainCfIetmId == 0 && suppCfitemId == 0) {
									continue;
								}
								if (mainCfIetmId != 0) {
									insertParams.add(new Object[]{null, voucherId, orgId, mainCfIetmId});
								}
								if (suppCfitemId != 0) {
									insertParams.add(new Object[]{null, voucherId, orgId, suppCfitemId});
								}
								// Same 1000-row flush as batchInsert; batchInsertIntoDB empties
								// the list, and the rest is flushed after the query's DataSet is
								// closed.
								if (insertParams.size() >= 1000) {
									batchInsertIntoDB(insertParams);
								}
							}
						}
						if (!insertParams.isEmpty()) {
							batchInsertIntoDB(insertParams);
						}
					}
				});
			} catch (Exception e) {
				tx.markRollback();
				throw new KDException(e, new ErrorCode("TempVoucherService", e.getMessage()), "");
			}
		}
	}

	/**
	 * 获得需要新插入的数据
	 * 
	 * @param vId2newVersionCfIds 凭证新版本流量ID
	 * @return 条数
	 */
	private static int getCfCount(Map<Long, Set<Long>> vId2newVersionCfIds) {
		// Adds up the sizes of all sets, giving the count before stored items are subtracted.
		int count = 0;
		for (Map.Entry<Long, Set<Long>> entry : vId2newVersionCfIds.entrySet()) {
			count += entry.getValue().size();
		}
		return count;
	}
}
