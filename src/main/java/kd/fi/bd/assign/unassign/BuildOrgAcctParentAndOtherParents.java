/*
 * First unassign step: reads which accounts are registered to the org and to the orgs below it in
 * the assign tree. An account that stays in an org below (not withdrawn there, or kept there, or
 * the parent of one that stays) must stay in this org too, since the org below got it through
 * this one.
 */
package kd.fi.bd.assign.unassign;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

public class BuildOrgAcctParentAndOtherParents implements IUnAssign {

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
        Map<String, OrgAccountInfo> orgAccounts = ctx.getOrgAccounts();
        for (Long subOrgId : ctx.getSubOrgIds()) {
            Set<String> subRemain = ctx.getRemainNumbers(subOrgId);
            for (Map.Entry<String, OrgAccountInfo> entry : orgAccounts.entrySet()) {
                OrgAccountInfo info = entry.getValue();
                if (!info.isRef() && subRemain.contains(entry.getKey())) {
                    // 组织“%1$s”的下级组织“%2$s”仍使用科目“%3$s”，不允许取消分配。
                    ctx.keep(info, String.format(ResManager.loadKDString("组织“%1$s”的下级组织“%2$s”仍使用科目“%3$s”，不允许取消分配。",
                            "BuildOrgAcctParentAndOtherParents_0", "fi-bd-common"),
                            ctx.getOrgName(ctx.getOrgId()), ctx.getOrgName(subOrgId), entry.getKey()));
                }
            }
        }
    }
}
