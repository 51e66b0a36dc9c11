/*
 * One org of the tree an unassign runs over: an org that got its accounts through another org
 * (its parent in this tree). A parent id that is null or not positive marks a root.
 */
package kd.fi.bd.vo;

import java.io.Serializable;

public class AssignOrgTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;

    private Long parentId;

    public AssignOrgTreeNode() {
    }

    public AssignOrgTreeNode(Long orgId, Long parentId) {
        this.orgId = orgId;
        this.parentId = parentId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
