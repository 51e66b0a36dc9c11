/*
 * Mutable holder for a batch's raw index groupings: a collection of global account indexes and a
 * map from org id to the indexes that org uses. Both fields start null and the setters store the
 * given objects by reference.
 */
package kd.fi.bd.interfaces.service.account.imc.model;

import java.util.Collection;
import java.util.Map;

public class BatchRawIndexDTO {

    private Collection<Integer> globalAccountsIndex;

    private Map<Long, Collection<Integer>> accountUseDataMap;

    public BatchRawIndexDTO() {}

    public Collection<Integer> getGlobalAccountsIndex() {
        return globalAccountsIndex;
    }

    public void setGlobalAccountsIndex(Collection<Integer> globalAccountsIndex) {
        this.globalAccountsIndex = globalAccountsIndex;
    }

    public Map<Long, Collection<Integer>> getAccountUseDataMap() {
        return accountUseDataMap;
    }

    public void setAccountUseDataMap(Map<Long, Collection<Integer>> accountUseDataMap) {
        this.accountUseDataMap = accountUseDataMap;
    }
}
