/*
 * Last unassign step: removes the org's assignment rows (t_bd_accountusereg) and use rows
 * (t_bd_account_u) of every chosen account that may go, and records on each what was removed.
 */
package kd.fi.bd.assign.unassign;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * Only chosen accounts that earlier steps left unmarked by keep are removed, and only in this org;
 * the orgs below are not touched here.
 */
public class UnAssignExcuter implements IUnAssign {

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
        // The ids come from the context's one-time read of both tables, by number. A chosen number
        // with no rows in this org gets null and is skipped, so it is never marked unAssigned.
        Map<String, Set<Long>> registered = ctx.getRegisteredAccounts(ctx.getOrgId());
        List<Long> goingIds = new ArrayList<>();
        for (Map.Entry<String, OrgAccountInfo> entry : ctx.getOrgAccounts().entrySet()) {
            OrgAccountInfo info = entry.getValue();
            Set<Long> ids = registered.get(entry.getKey());
            if (info.isRef() || ids == null) {
                continue;
            }
            goingIds.addAll(ids);
            info.setAccountIds(new ArrayList<>(ids));
            info.setUnAssigned(true);
        }
        // With no ids there is nothing to delete, and the "in" list would otherwise have no
        // placeholders.
        if (goingIds.isEmpty()) {
            return;
        }
        // The org id goes first to match the "fuseorgid = ?" placeholder, then one id per
        // placeholder of the "in" list.
        List<Object> params = new ArrayList<>();
        params.add(ctx.getOrgId());
        params.addAll(goingIds);
        // Both deletes use the same parameters. UnAssigner runs them in one transaction, so an
        // exception in the second delete also rolls back the first.
        for (String table : new String[]{"t_bd_accountusereg", "t_bd_account_u"}) {
            DB.update(DBRoute.of("gl"), "delete from " + table + " where fuseorgid = ? and fdataid in "
                    + QFilterBuilder.buildSQLParamHolder(goingIds.size()), params.toArray());
        }
    }
}
