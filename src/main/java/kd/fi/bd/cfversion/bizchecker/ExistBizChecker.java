/*
 * Contract for checks that ask whether a cash-flow master item, or any cash-flow data at all, is
 * in use for the given organizations and periods. Each implementation builds a SqlBuilder query
 * and passes it to the shared executeSql.
 */
package kd.fi.bd.cfversion.bizchecker;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 现金流量方案中的核算主项是否被使用业务校验接口
 */
public interface ExistBizChecker {

	/**
	 * Fields of an interface are implicitly public static final, so every checker queries through
	 * this single gl route.
	 */
	DBRoute route = DBRoute.of("gl");

	/**
	 * 按公司+核算主项+会计期间作为条件进行校验
	 *
	 * @param orgIds
	 * @param masterId
	 * @param itemId
	 * @param periodIds
	 * @return boolean true 被引用, false 未被引用
	 */
	boolean isExist(List<Object> orgIds, long masterId, long itemId,
			List<Object> periodIds);

	/**
	 * 按公司+会计期间作为条件进行校验
	 *
	 * @param orgIds
	 * @param periodIds
	 * @return boolean true 被引用, false 未被引用
	 */
	boolean isExist(List<Object> orgIds, List<Object> periodIds);

	default boolean executeSql(SqlBuilder sqlBuilder) {
		// Returns true as soon as the result has any row, and try-with-resources closes the
		// DataSet even when hasNext throws.
		try (DataSet ds = DB.queryDataSet("CashflowChecker", route, sqlBuilder)) {
			return ds.hasNext();
		}
	}
}
