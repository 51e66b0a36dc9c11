/*
 * Runs a chain of unassign steps over one org's context, in one transaction: a step that throws
 * rolls back the rows the chain removed.
 */
package kd.fi.bd.assign.unassign;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class UnAssigner {

    private final OrgSingleAssignCtx ctx;

    private IUnAssign unAssign;

    public UnAssigner(OrgSingleAssignCtx ctx) {
        this.ctx = ctx;
    }

    public void setUnAssign(IUnAssign unAssign) {
        this.unAssign = unAssign;
    }

    public void doUnAssign() {
        try (TXHandle tx = TX.required()) {
            try {
                for (IUnAssign step = unAssign; step != null; step = step.getNextUnAssign()) {
                    step.unAssign(ctx);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
