// Stand-in for the platform's account cache helper: the ids of the accounts (bd_accountview) the org sees through the base-data filter.
package kd.bos.ext.fi.bd.account.cache;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class AccountCacheHelper {
    private AccountCacheHelper() {
    }

    public static Set<Long> getAccountIdsByOrgId(long orgId) {
        Set<Long> ids = new HashSet<>();
        for (Object id : QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                new QFilter[] {BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId)}, null, -1)) {
            ids.add(((Number) id).longValue());
        }
        return ids;
    }
}
