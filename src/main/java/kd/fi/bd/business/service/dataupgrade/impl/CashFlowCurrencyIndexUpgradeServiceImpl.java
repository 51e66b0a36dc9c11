/*
 * Applies one gl schema SQL file, which adds a cash-flow original-currency constraint, through
 * DBSchemaServiceHelper inside a new transaction. Any exception is printed through BDUtil, logged
 * with the inherited LOG, and returned as an unsuccessful result carrying that text.
 */
package kd.fi.bd.business.service.dataupgrade.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.bd.business.service.dataupgrade.UpgradeResult;
import kd.fi.bd.business.service.dbschema.DBSchemaServiceHelper;
import kd.fi.bd.business.service.dbschema.DBSchemaSqlFile;
import kd.fi.bd.util.BDUtil;

public class CashFlowCurrencyIndexUpgradeServiceImpl extends AbstractUpgradeService {
	@Override
	protected UpgradeResult doUpgrade() {
		UpgradeResult result = new UpgradeResult();
		try {
			List<DBSchemaSqlFile> sqlFiles = new ArrayList<>(1);
			sqlFiles.add(new DBSchemaSqlFile("gl", "kd_1.5.304_gl_cashflow_oricurrency_constraint.sql"));
			// requiresNew keeps the schema change in a transaction that is separate from any
			// transaction the caller already has.
			try (TXHandle tx = TX.requiresNew()) {
				DBSchemaServiceHelper.execute(sqlFiles);
			}
		} catch (Exception ex) {
			String errorMsg = BDUtil.printError(ex);
			LOG.error(errorMsg);
			result.setSuccess(false);
			result.setMessage(errorMsg);
		}
		return result;
	}
}
