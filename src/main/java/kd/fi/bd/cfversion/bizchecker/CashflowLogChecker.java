/*
 * Runs the same existence test against t_gl_cashflow_log, counting only rows whose fcalculated
 * flag is '0'. A master ID of 0 returns false at once without querying. Organization and period
 * lists narrow the query only when they are non-empty.
 */
package kd.fi.bd.cfversion.bizchecker;

import java.util.List;

import kd.bos.db.SqlBuilder;
import kd.bos.util.CollectionUtils;

/**
 * gl_cashflow_log 校验
 */
public class CashflowLogChecker implements ExistBizChecker {

	@Override
	public boolean isExist(List<Object> orgIds, long masterId, long itemId,
			List<Object> periodIds) {
		// 主项ID为0时,全都是未指定核算主项的现金流量
		if (masterId == 0L) {
			return false;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select TOP 1 fid from t_gl_cashflow_log where ");
		// Log rows with any fcalculated value other than '0' are ignored by both overloads.
		sqlBuilder.append("fcalculated = '0' ");
		sqlBuilder.append(" and fcfitemid = ?", masterId);
		if (CollectionUtils.isNotEmpty(orgIds)) {
			sqlBuilder.appendIn(" and forgid ", orgIds);
		}
		if (CollectionUtils.isNotEmpty(periodIds)) {
			sqlBuilder.appendIn(" and fperiodid ", periodIds);
		}
		return executeSql(sqlBuilder);
	}

	@Override
	public boolean isExist(List<Object> orgIds, List<Object> periodIds) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select TOP 1 fid from t_gl_cashflow_log where ");
		sqlBuilder.append("fcalculated = '0' ");
		// This fragment starts with "and" but no leading space, so it depends on the trailing
		// space of the previous fragment to keep the SQL well formed.
		sqlBuilder.appendIn("and forgid ", orgIds);
		if (CollectionUtils.isNotEmpty(periodIds)) {
			sqlBuilder.appendIn("and fperiodid ", periodIds);
		}
		return executeSql(sqlBuilder);
	}
}
