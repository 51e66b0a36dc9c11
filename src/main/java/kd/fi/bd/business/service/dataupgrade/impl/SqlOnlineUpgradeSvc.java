/*
 * Upgrade service for rows registered by DataUpgradeHelper.addSqlUpgradeTask: the row's service
 * name is an OnlineUpgradeItem, and this runs that item's schema SQL files in a new transaction.
 */
package kd.fi.bd.business.service.dataupgrade.impl;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.bd.business.service.dataupgrade.UpgradeResult;
import kd.fi.bd.business.service.dataupgrade.enums.OnlineUpgradeItem;
import kd.fi.bd.business.service.dbschema.DBSchemaServiceHelper;

public class SqlOnlineUpgradeSvc extends AbstractUpgradeService {

    @Override
    protected UpgradeResult doUpgrade() {
        UpgradeResult result = new UpgradeResult();
        OnlineUpgradeItem item = OnlineUpgradeItem.valueOf(getServiceName());
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DBSchemaServiceHelper.execute(item.getSqlFiles());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return result;
    }
}
