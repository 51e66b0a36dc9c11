/*
 * Keeps account numbers as a parent and child tree of BiTreeNode entries under a synthetic root,
 * indexed by number in a HashMap for direct lookup. Each node's data is its depth: the root holds
 * 0 and a child gets its parent's depth plus one, which getAllParentNum uses to stop before
 * reaching the root. Parents must be added before their children, because addChild rejects an
 * unknown parent.
 */
package kd.fi.bd.interfaces.service.account.imc.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.bd.exception.MemoryCalException;
import kd.fi.bd.util.BiTreeNode;

public class AccountTree implements Serializable {
    private static final long serialVersionUID = 2064045895044480555L;

    public static final String ROOT_NODE_NUM = "root";

    private BiTreeNode<String, Integer> root;

    private Map<String, BiTreeNode<String, Integer>> nodeMap;

    public AccountTree() {
        this.nodeMap = new HashMap<>();
        this.root = new BiTreeNode<>(ROOT_NODE_NUM, 0);
        // The root is registered under ROOT_NODE_NUM, so addChild(x, ROOT_NODE_NUM) attaches a
        // top-level account at depth 1.
        nodeMap.put(ROOT_NODE_NUM, this.root);
    }

    public BiTreeNode<String, Integer> getNodeByNumber(String number) {
        return nodeMap.get(number);
    }

    /**
     * Gathers ids via preTravel from the found node, then drops the queried number, so the result
     * never contains it; an unknown number throws MemoryCalException.
     */
    public Set<String> getAllChildNum(String number) {
        Set<String> numSet = new HashSet<>(8);
        BiTreeNode<String, Integer> curAccountNode = getNodeByNumber(number);
        if (Objects.isNull(curAccountNode)) {
            throw new MemoryCalException("node not found");
        }
        curAccountNode.preTravel(node -> numSet.add(node.getId()));
        numSet.remove(number);
        return numSet;
    }

    public Set<String> getAllParentNum(String number) {
        Set<String> numSet = new HashSet<>(8);
        BiTreeNode<String, Integer> curAccountNode = getNodeByNumber(number);
        if (Objects.isNull(curAccountNode)) {
            throw new MemoryCalException("node not found");
        }
        BiTreeNode<String, Integer> parent = curAccountNode.getParent();
        // Only the root has depth 0, so the walk ends below it; for a node at depth 3 the set gets
        // its depth-2 and depth-1 ancestors and leaves out the root.
        while (Objects.nonNull(parent) && parent.getData() > 0) {
            numSet.add(parent.getId());
            parent = parent.getParent();
        }
        return numSet;
    }

    public void addChild(String childNumber, String parentNumber) {
        if (StringUtils.isEmpty(childNumber)) {
            throw new IllegalArgumentException("param childNumber cannot be empty.");
        }
        if (StringUtils.isEmpty(parentNumber)) {
            throw new IllegalArgumentException("param parentNumber cannot be empty.");
        }
        // A number already in the map is silently ignored even if parentNumber differs, so the
        // first parent given for a number wins.
        if (nodeMap.containsKey(childNumber)) {
            return;
        }
        BiTreeNode<String, Integer> parent = nodeMap.get(parentNumber);
        if (parent == null) {
            throw new IllegalArgumentException("parent node not found.");
        }
        // Depth example: a child of the root gets 0 + 1 = 1, and a child of that node gets 2.
        BiTreeNode<String, Integer> child = new BiTreeNode<>(childNumber, parent.getData() + 1);
        child.setParent(parent);
        nodeMap.put(childNumber, child);
    }

    public boolean isExistNode(String number) {
        return Objects.nonNull(nodeMap.get(number));
    }
}
