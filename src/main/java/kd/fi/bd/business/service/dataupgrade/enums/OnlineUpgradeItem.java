/*
 * Upgrades that consist only of schema SQL files. The constant's name is the service name that
 * DataUpgradeHelper.addSqlUpgradeTask registers, and SqlOnlineUpgradeSvc runs the constant's files
 * when the upgrade task reaches that row.
 */
package kd.fi.bd.business.service.dataupgrade.enums;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bd.business.service.dbschema.DBSchemaSqlFile;

public enum OnlineUpgradeItem {
    GL_CASHFLOW_ORICURRENCY_CONSTRAINT("gl", "kd_1.5.304_gl_cashflow_oricurrency_constraint.sql");

    private final String app;
    private final String[] fileNames;

    OnlineUpgradeItem(String app, String... fileNames) {
        this.app = app;
        this.fileNames = fileNames;
    }

    public List<DBSchemaSqlFile> getSqlFiles() {
        List<DBSchemaSqlFile> files = new ArrayList<>(fileNames.length);
        for (String fileName : fileNames) {
            files.add(new DBSchemaSqlFile(app, fileName));
        }
        return files;
    }
}
