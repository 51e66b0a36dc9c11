// Stand-in for the platform's account-reference helpers: the open end date of versions (2999-12-31), and whether an account
// takes part in an account-table reference (bd_accounttableref) that the org sees, as a mapping entry's source or target.
package kd.bos.ext.fi.accountref;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class AccountRefUtils {
    private AccountRefUtils() {
    }

    public static Date getEndDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2999, Calendar.DECEMBER, 31);
        return c.getTime();
    }

    public static Map<Long, Boolean> isAccountTableRefEnabled(long orgId, List<Long> accountIds) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Long id : accountIds) {
            result.put(id, Boolean.FALSE);
        }
        DynamicObject[] refs = BusinessDataServiceHelper.load("bd_accounttableref", "mappingentry",
                new QFilter[] {BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", orgId)});
        for (DynamicObject ref : refs) {
            for (DynamicObject row : ref.getDynamicObjectCollection("mappingentry")) {
                for (String side : new String[] {"oldaccount", "newaccount"}) {
                    DynamicObject account = row.getDynamicObject(side);
                    if (account != null && result.containsKey(account.getLong("id"))) {
                        result.put(account.getLong("id"), Boolean.TRUE);
                    }
                }
            }
        }
        return result;
    }
}
