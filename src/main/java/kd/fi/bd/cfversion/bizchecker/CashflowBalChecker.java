/*
 * Reports whether t_gl_cashflow holds a row for a cash-flow master item, or any row for the given
 * organizations, by selecting one fid and checking whether a row came back. Organization and
 * period filters are added only when their lists are non-empty, so an empty list widens the search
 * instead of emptying it.
 */
package kd.fi.bd.cfversion.bizchecker;

import java.util.List;

import kd.bos.db.SqlBuilder;
import kd.bos.util.CollectionUtils;

/**
 * gl_cashflow校验
 */
public class CashflowBalChecker implements ExistBizChecker {

	@Override
	public boolean isExist(List<Object> orgIds, long masterId, long itemId,
			List<Object> periodIds) {

		// 主项ID为0时,全都是未指定核算主项的现金流量
		if (masterId == 0L) {
			return false;
		}
		// With empty orgIds and periodIds only the fcfitemid condition remains, and the query then
		// spans all organizations and periods.
		SqlBuilder balSql = new SqlBuilder();
		balSql.append("select TOP 1 fid from t_gl_cashflow where ");
		balSql.append(" fcfitemid = ? ", masterId);
		if (CollectionUtils.isNotEmpty(orgIds)) {
			balSql.appendIn(" and forgid", orgIds);
		}
		if (CollectionUtils.isNotEmpty(periodIds)) {
			balSql.appendIn(" and fperiodid ", periodIds);
		}
		return executeSql(balSql);
	}

	@Override
	public boolean isExist(List<Object> orgIds, List<Object> periodIds) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// In this overload the organization filter is always applied, while the period filter
		// stays optional.
		sqlBuilder.append("select TOP 1 fid from t_gl_cashflow where ")
				.appendIn("forgid", orgIds);
		if (CollectionUtils.isNotEmpty(periodIds)) {
			sqlBuilder.appendIn(" and fperiodid", periodIds);
		}
		return executeSql(sqlBuilder);
	}
}
