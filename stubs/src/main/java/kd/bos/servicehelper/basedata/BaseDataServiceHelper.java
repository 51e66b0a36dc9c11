// Stand-in for the platform's base-data helper. The base-data filter lets an org see the rows it created, rows without a
// creating org, shared approved rows (ctrlstrategy "5", status "C"), and, for accounts, the rows registered to it in the
// use tables t_bd_accountusereg / t_bd_account_u (read live, so refreshing the use range has nothing to do). The create-org
// list is empty, meaning no restriction. The save operation registers the creating org
// of an account whose control strategy lets its creator use it ("1", "2") in t_bd_account_u, as the platform's use range does.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    /** entity -> tables whose (fdataid, fuseorgid) rows register a row for an org */
    private static final Map<String, String[]> USE_TABLES = new HashMap<>();

    static {
        USE_TABLES.put("bd_accountview", new String[] {"t_bd_accountusereg", "t_bd_account_u"});
    }

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityNumber, long orgId) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.or(QFilter.isNull("createorg"));
        filter.or(new QFilter("ctrlstrategy", "=", "5").and("status", "=", "C"));
        String[] tables = USE_TABLES.get(entityNumber);
        if (tables != null) {
            for (String table : tables) {
                filter.or(QFilter.joinSQL(entityNumber, "inner join " + table + " u on u.fdataid = " + entityNumber
                        + ".fid and u.fuseorgid = ?", orgId));
            }
        }
        return filter;
    }

    public static List<Long> getCreateOrgList(String entityNumber, String appId) {
        return new ArrayList<>();
    }

    public static void refreshBaseDataUseRange(String entityNumber, List<Long> orgIds) {
        // the use range is read live from the use tables
    }

    /** Stand-in internal (called by the save operation): the creating org of each saved row it may use becomes a user of it. */
    public static void registerCreateOrgUse(String entityNumber, DynamicObject[] rows) {
        String[] tables = USE_TABLES.get(entityNumber);
        if (tables == null || rows == null) {
            return;
        }
        // the org's own use table (t_bd_account_u), after the registration table
        String useTable = tables[1];
        for (DynamicObject row : rows) {
            String strategy = row.getString("ctrlstrategy");
            long createOrg = row.getLong("createorg_id");
            if (createOrg != 0L && ("1".equals(strategy) || "2".equals(strategy))) {
                DB.execute(DBRoute.of("fibd"), "insert into " + useTable + " (fdataid, fuseorgid) select ?, ? where not exists "
                        + "(select 1 from " + useTable + " where fdataid = ? and fuseorgid = ?)",
                        new Object[] {row.getPkValue(), createOrg, row.getPkValue(), createOrg});
            }
        }
    }
}
