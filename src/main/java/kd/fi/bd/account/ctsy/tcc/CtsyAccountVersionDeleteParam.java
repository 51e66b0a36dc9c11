/*
 * Carries one tenant's part of an account version delete from the coordinator to the TCC service
 * and its executors, which read the tenant to route and the two ids to act on.
 */
package kd.fi.bd.account.ctsy.tcc;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.kdtx.common.Param;

public class CtsyAccountVersionDeleteParam implements Param {

    /**
     * Keep this value fixed so previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = 5621814567163363577L;
    /**
     * 目标租户
     */
    private CtsyTenant ctsyTenant;

    /**
     * accountId 会计科目版本 Id
     */
    private Long accountId;

    /**
     * Account table of the version; it is the lock key in the coordinator and in the local
     * executor's write lock.
     */
    private Long accountTableId;

    public CtsyAccountVersionDeleteParam(CtsyTenant ctsyTenant, Long accountId, Long accountTableId) {
        this.ctsyTenant = ctsyTenant;
        this.accountId = accountId;
        this.accountTableId = accountTableId;
    }

    public CtsyTenant getCtsyTenant() {
        return ctsyTenant;
    }

    public void setCtsyTenant(CtsyTenant ctsyTenant) {
        this.ctsyTenant = ctsyTenant;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    /**
     * Appears in the local executor's log lines for every phase.
     */
    @Override
    public String toString(){
        return "CtsyAccountVersionDeleteParam{" +
                "ctsyTenant=" + ctsyTenant +
                ", accountId=" + accountId +
                ", accountTableId=" + accountTableId +
                '}';
    }
}
