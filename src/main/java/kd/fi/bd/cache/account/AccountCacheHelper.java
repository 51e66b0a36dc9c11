/*
 * Delegates the per-organization account-ID lookup to the platform cache helper of the same name,
 * and merges the results for several organizations into one set.
 */
package kd.fi.bd.cache.account;

import java.util.HashSet;
import java.util.Set;

/**
 * 会计科目缓存
 */
public class AccountCacheHelper {

    /**
     *
     * 获取某个财务组织下的科目ID集合
     * @param orgId 财务组织
     * @return 科目ID集合
     */
    public static synchronized Set<Long> getAccountIdsByOrgId(long orgId) {
	// Being synchronized on the class, every lookup is serialized, including each call made by the
	// multi-organization overload.
	return kd.bos.ext.fi.bd.account.cache.AccountCacheHelper.getAccountIdsByOrgId(orgId);
    }

    /**
     * 查询多个财务组织下的科目id
     *
     * @param orgIds
     */
    public static Set<Long> getAccountIdsByOrgId(Set<Long> orgIds) {
        Set<Long> resultIds = new HashSet<>(128);
        for (Long orgId : orgIds) {
            // A null element in orgIds throws NullPointerException at longValue, and account IDs
            // shared by several organizations collapse into one entry in the set.
            resultIds.addAll(getAccountIdsByOrgId(orgId.longValue()));
        }
        return resultIds;
    }
}
