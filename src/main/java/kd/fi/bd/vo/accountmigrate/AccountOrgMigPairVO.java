/*
 * Serializable pair of an account number and the organization it is sourced from. It carries the
 * account name, organization name and source account id as extras. Identity is the accountNumber
 * and orgId pair alone, so the extras can be filled later through the chaining setters without
 * changing equality or hash.
 */
package kd.fi.bd.vo.accountmigrate;

import java.io.Serializable;
import java.util.Objects;

public class AccountOrgMigPairVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accountNumber;
    /**
     * 科目名称
     */
    private String accountName;
    /**
     * 数据源的组织ID
     */
    private Long orgId;
    /**
     * 组织名称
     */
    private String orgName;
    /**
     * 源的科目ID
     */
    private String srcAccountId;

    /**
     * orgId is boxed from a primitive long, so it stays non-null unless setOrgId is later given
     * null.
     */
    public AccountOrgMigPairVO(String accountNumber, long orgId) {
        this.accountNumber = accountNumber;
        this.orgId = orgId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSrcAccountId() {
        return srcAccountId;
    }

    /**
     * Returns this so that calls chain, for example new AccountOrgMigPairVO("1001",
     * 5L).setSrcAccountId(id).setAccountName(name).
     */
    public AccountOrgMigPairVO setSrcAccountId(String srcAccountId) {
        this.srcAccountId = srcAccountId;
        return this;
    }

    public String getAccountName() {
        return accountName;
    }

    public AccountOrgMigPairVO setAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public String getOrgName() {
        return orgName;
    }

    public AccountOrgMigPairVO setOrgName(String orgName) {
        this.orgName = orgName;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o != null && getClass() == o.getClass())) return false;
        AccountOrgMigPairVO that = (AccountOrgMigPairVO) o;
        // orgId is compared by a direct call, so it must be non-null, while accountNumber may be
        // null on both sides.
        return orgId.equals(that.orgId) &&
                Objects.equals(accountNumber, that.accountNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountNumber, orgId);
    }

    /**
     * Prints only the two identity fields, leaving the extras out.
     */
    @Override
    public String toString() {
        return "AccountOrgPairVO{" +
                "accountNumber=" + accountNumber +
                ", orgId=" + orgId +
                '}';
    }
}
