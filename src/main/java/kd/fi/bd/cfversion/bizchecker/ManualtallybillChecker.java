/*
 * Checks manual tally bills, joining t_fr_manutalbill headers to t_fr_manutalentry lines. It looks
 * for a given main cash-flow item, or for any main item, within the given tally companies and
 * optional periods.
 */
package kd.fi.bd.cfversion.bizchecker;

import java.util.List;

import kd.bos.db.SqlBuilder;
import kd.bos.util.CollectionUtils;

/**
 * 手工录入
 */
public class ManualtallybillChecker implements ExistBizChecker {

	@Override
	public boolean isExist(List<Object> orgIds, long masterId, long itemId,
			List<Object> periodIds) {
		// 不存在指定现金流量
		if (itemId == 0L || orgIds.isEmpty()) {
			return false;
		}

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder
				.appendIn(
						"select TOP 1 v.fid from t_fr_manutalbill v inner join t_fr_manutalentry ve on v.fid=ve.fid where ftallycompany ",
						orgIds);
		sqlBuilder.append(" and fmaincfitem = ?", itemId);
		if (CollectionUtils.isNotEmpty(periodIds)) {
			sqlBuilder.appendIn(" and v.fperiod ", periodIds);
		}
		return executeSql(sqlBuilder);
	}

	@Override
	public boolean isExist(List<Object> orgIds, List<Object> periodIds) {
		// This overload has no empty-list guard, so orgIds goes straight into the IN clause.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder
				.appendIn(
						"select TOP 1 v.fid from t_fr_manutalbill v inner join t_fr_manutalentry ve on v.fid=ve.fid where ftallycompany ",
						orgIds);
		// Any positive fmaincfitem counts as an assigned main item, matching the itemId == 0 test
		// that means no item in the other overload.
		sqlBuilder.append(" and fmaincfitem > 0");
		if (CollectionUtils.isNotEmpty(periodIds)) {
			sqlBuilder.appendIn(" and v.fperiod ", periodIds);
		}
		return executeSql(sqlBuilder);
	}
}
