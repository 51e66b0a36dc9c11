/*
 * Second unassign step: within the org, a chosen account that is the parent of an account staying
 * in the org (one not withdrawn, or kept) must stay as well.
 */
package kd.fi.bd.assign.unassign;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

public class BuildOrgAcctParents implements IUnAssign {

    private IUnAssign next;

    @Override
    public IUnAssign setNextUnAssign(IUnAssign next) {
        this.next = next;
        return next;
    }

    @Override
    public IUnAssign getNextUnAssign() {
        return next;
    }

    @Override
    public void unAssign(OrgSingleAssignCtx ctx) {
        Set<String> remain = ctx.getRemainNumbers(ctx.getOrgId());
        for (Map.Entry<String, OrgAccountInfo> entry : ctx.getOrgAccounts().entrySet()) {
            OrgAccountInfo info = entry.getValue();
            if (!info.isRef() && remain.contains(entry.getKey())) {
                // 组织“%1$s”的科目“%2$s”有不取消分配的下级科目，不允许取消分配。
                ctx.keep(info, String.format(ResManager.loadKDString("组织“%1$s”的科目“%2$s”有不取消分配的下级科目，不允许取消分配。",
                        "BuildOrgAcctParents_0", "fi-bd-common"), ctx.getOrgName(ctx.getOrgId()), entry.getKey()));
            }
        }
    }
}
