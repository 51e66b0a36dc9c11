/*
 * One account number chosen for withdrawal in one org. ref marks an account that must stay
 * assigned (msg says why); unAssigned marks one whose assignment and use rows were removed, with
 * accountIds then holding the account versions removed from the org.
 */
package kd.fi.bd.assign.unassign;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrgAccountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;

    private String orgName;

    private String number;

    private List<Long> accountIds = new ArrayList<>();

    /** 是否被引用（不允许取消分配） */
    private boolean ref;

    private String msg;

    /** 是否已取消分配 */
    private boolean unAssigned;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public boolean isRef() {
        return ref;
    }

    public void setRef(boolean ref) {
        this.ref = ref;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isUnAssigned() {
        return unAssigned;
    }

    public void setUnAssigned(boolean unAssigned) {
        this.unAssigned = unAssigned;
    }
}
