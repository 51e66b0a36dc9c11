/*
 * A task-tree node keyed by a string id. Besides its children, a task may depend on other tasks of
 * the tree (set before the tree is scheduled), may name a proxy node that does its work for it,
 * and records the schedule sequence the executor gave its level.
 */
package kd.fi.bd.enhance.treetask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.fi.bd.util.BiTreeNode;

public class DependBiTreeNode<T> extends BiTreeNode<String, T> {

    private static final long serialVersionUID = 1L;

    private List<DependBiTreeNode<T>> dependencies = Collections.emptyList();

    private DependBiTreeNode<T> proxyNode;

    private int scheduleSeq;

    public DependBiTreeNode(String id, T data) {
        super(id, data);
    }

    /**
     * The tasks this one waits for; never null. The caller's list is copied, so one list can be
     * handed to many nodes.
     */
    public Collection<DependBiTreeNode<T>> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<DependBiTreeNode<T>> dependencies) {
        this.dependencies = dependencies == null ? Collections.<DependBiTreeNode<T>>emptyList() : new ArrayList<>(dependencies);
    }

    public DependBiTreeNode<T> getProxyNode() {
        return proxyNode;
    }

    public void setProxyNode(DependBiTreeNode<T> proxyNode) {
        this.proxyNode = proxyNode;
    }

    public void setScheduleSeq(int scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }
}
