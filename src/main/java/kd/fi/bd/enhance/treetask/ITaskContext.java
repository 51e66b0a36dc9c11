/*
 * The context of one task of a task tree: the data the task works on, the tree node it is bound
 * to, and the result the executor stores once the task has been checked or run (null before).
 */
package kd.fi.bd.enhance.treetask;

import kd.fi.bd.util.BiTreeNode;

public interface ITaskContext<D, R extends ITaskResult> {

    D getData();

    <X extends ITaskContext<D, R>> void bindNode(BiTreeNode<String, X> bindNode);

    BiTreeNode<String, ? extends ITaskContext<D, R>> getBindNode();

    R getExecutionResult();

    void setExecutionResult(R result);
}
