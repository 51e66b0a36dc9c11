/*
 * Finds the largest number of t_bd_accountasstactitem rows that share one fid. If that number is
 * above 15, it is written as the value of the fi.bd.assttype.limitsize bill parameter. The outcome
 * and any error message are returned in an UpgradeResult.
 */
package kd.fi.bd.business.service.dataupgrade.impl;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.business.service.dataupgrade.UpgradeResult;

/**
 * 核算维度类型最大允许选择个数升级：已用个数超过15时，参数取已用的最大个数
 *
 */
public class AsstTypeLimitSizeUpgradeServiceImpl extends AbstractUpgradeService {

	/**
	 * 修改单据参数 sql
	 */
	private static final String UPDATE_SQL = "update t_fa_billparam set fvalue = ? where fparam = ?";
	/**
	 * 核算维度类型参数
	 */
	private static final String FI_ASSTTYPE_LIMITSIZE = "fi.bd.assttype.limitsize";
	/**
	 * fi 数据源
	 */
	private static final DBRoute FI = DBRoute.of("fi");
	private static final Log logger = LogFactory.getLog(AsstTypeLimitSizeUpgradeServiceImpl.class);

	@Override
	protected UpgradeResult doUpgrade() {
		UpgradeResult result = new UpgradeResult();
		try {
			logger.info("核算维度类型最大允许选择个数升级");
			long maxAsstSize = getMaxAsstSize();
			// For example, if the largest fid count is 20, the parameter is set to 20. A maximum
			// of 15 or less writes nothing but still counts as success.
			if (maxAsstSize > 15) {
				// The update runs in its own new transaction. A failure marks it for rollback and
				// is rethrown to the outer catch, which records the message and sets success to
				// false.
				try (TXHandle tx = TX.requiresNew("kd.fi.gl.govt.formplugin.AsstTypeLimitSizeUpgradeService.upMaxAsstSize()")) {
					try {
						DB.update(FI, UPDATE_SQL, new Object[]{maxAsstSize, FI_ASSTTYPE_LIMITSIZE});
					} catch (Exception ex) {
						tx.markRollback();
						throw ex;
					}
				}
			}
			result.setSuccess(true);
		} catch (Exception ex) {
			result.setMessage(ex.getMessage());
			result.setSuccess(false);
			logger.error("核算维度类型最大允许选择个数升级异常：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
		return result;
	}

	private long getMaxAsstSize() {
		// Rows are grouped per fid and sorted by count in descending order, and only the first row
		// is read. An empty table yields 0, so no update happens.
		String sql = "select count(fid) itemsize from t_bd_accountasstactitem  group by fid order by itemsize desc";
		return DB.query(FI, sql, resultSet -> {
			if (resultSet.next()) {
				return resultSet.getLong(1);
			}
			return 0L;
		});
	}
}
