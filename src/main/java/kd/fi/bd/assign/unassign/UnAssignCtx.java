/*
 * A whole unassign request, passed between tenants as JSON: the account table, for each org the
 * chosen account numbers (org -> number -> info), the org tree the accounts were assigned down,
 * and the messages of the accounts that must stay.
 */
package kd.fi.bd.assign.unassign;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bd.vo.AssignOrgTreeNode;

public class UnAssignCtx implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long accountTableId;

    private Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = new LinkedHashMap<>();

    private Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap = new LinkedHashMap<>();

    private List<String> acctCheckErrMsg = new ArrayList<>();

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Map<Long, Map<String, OrgAccountInfo>> getOrgAndDatas() {
        return orgAndDatas;
    }

    public void setOrgAndDatas(Map<Long, Map<String, OrgAccountInfo>> orgAndDatas) {
        this.orgAndDatas = orgAndDatas;
    }

    public Map<Long, AssignOrgTreeNode> getAssignOrgTreeNodeMap() {
        return assignOrgTreeNodeMap;
    }

    public void setAssignOrgTreeNodeMap(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap) {
        this.assignOrgTreeNodeMap = assignOrgTreeNodeMap;
    }

    public List<String> getAcctCheckErrMsg() {
        return acctCheckErrMsg;
    }

    public void setAcctCheckErrMsg(List<String> acctCheckErrMsg) {
        this.acctCheckErrMsg = acctCheckErrMsg;
    }
}
