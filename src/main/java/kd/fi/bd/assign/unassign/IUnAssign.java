/*
 * One step of an unassign for one org. Steps are linked into a chain that UnAssigner walks in
 * order; setNextUnAssign answers its argument so that a.setNextUnAssign(b).setNextUnAssign(c)
 * links a -> b -> c.
 */
package kd.fi.bd.assign.unassign;

public interface IUnAssign {

    IUnAssign setNextUnAssign(IUnAssign next);

    IUnAssign getNextUnAssign();

    void unAssign(OrgSingleAssignCtx ctx);
}
