/*
 * Checks temporary vouchers in two steps. First it reads voucher IDs from
 * t_gl_tempvoucher_cf_index for the organizations, and in one overload also for the cash-flow
 * item. Then it asks t_gl_voucher whether any of those vouchers falls in one of the periods. An
 * empty organization list or an empty index result ends in false without the second query.
 */
package kd.fi.bd.cfversion.bizchecker;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.util.CollectionUtils;

/**
 * 暂存凭证
 */
public class TempVoucherChecker implements ExistBizChecker {

	@Override
	public boolean isExist(List<Object> orgIds, long masterId, long itemId,
			List<Object> periodIds) {
		if (itemId == 0L || orgIds.isEmpty()) {
			return false;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendIn(
				"select fvoucherid from t_gl_tempvoucher_cf_index where forgid",
				orgIds);
		sqlBuilder.append(" and fcashflowitemid=?", itemId);
		// The second query runs inside this try block, so the first DataSet stays open until the
		// period check finishes.
		try (DataSet ds = DB.queryDataSet("temvoucherchecker", route,
				sqlBuilder)) {
			List<Object> ids = new ArrayList<>();
			for (Row row : ds) {
				ids.add(row.getLong("fvoucherid"));
			}
			if (ids.isEmpty()) {
				return false;
			}
			// With no periods, any indexed voucher is enough, and the voucher table is not
			// consulted.
			if (CollectionUtils.isEmpty(periodIds)) {
				return true;
			}
			sqlBuilder = new SqlBuilder();
			sqlBuilder.appendIn(
					"select top 1 fid from t_gl_voucher where fid ", ids);
			sqlBuilder.appendIn(" and fperiodid", periodIds);
			return executeSql(sqlBuilder);
		}
	}

	@Override
	public boolean isExist(List<Object> orgIds, List<Object> periodIds) {
		if (orgIds.isEmpty()) {
			return false;
		}
		SqlBuilder indexSql = new SqlBuilder();
		indexSql.appendIn(
				"select fvoucherid from t_gl_tempvoucher_cf_index where forgid",
				orgIds);
		List<Object> voucherIds = new ArrayList<>();
		try (DataSet ds = DB.queryDataSet("temvoucherchecker", route,
				indexSql)) {
			for (Row row : ds) {
				voucherIds.add(row.getLong("fvoucherid"));
			}
		}
		if (voucherIds.isEmpty()) {
			return false;
		}
		SqlBuilder vchSql = new SqlBuilder();
		vchSql.appendIn("select top 1 fid from t_gl_voucher where fid",
				voucherIds);
		// Unlike the item overload, this voucher-table query always runs even when no periods are
		// given, and then it only confirms that at least one indexed voucher exists in
		// t_gl_voucher.
		if (CollectionUtils.isNotEmpty(periodIds)) {
			vchSql.appendIn("and fperiodid", periodIds);
		}
		return executeSql(vchSql);
	}
}
