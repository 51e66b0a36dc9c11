/*
 * A tree node holding an id and a data value, linked both ways: setParent also puts the node among
 * its new parent's children (and takes it out of the old parent's), so a tree built only through
 * setParent can be walked downward from its root. A node may carry loose named properties for the
 * algorithms that walk it. Equality stays identity, so nodes can key a HashMap even when two
 * nodes share an id.
 */
package kd.fi.bd.util;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

public class BiTreeNode<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final K id;

    private final V data;

    private BiTreeNode<K, V> parent;

    private final List<BiTreeNode<K, V>> child = new ArrayList<>(4);

    /**
     * Loose properties set by the algorithms that walk the tree; created on first use.
     */
    private Map<String, Object> props;

    public BiTreeNode(K id, V data) {
        this.id = id;
        this.data = data;
    }

    public K getId() {
        return id;
    }

    public V getData() {
        return data;
    }

    public BiTreeNode<K, V> getParent() {
        return parent;
    }

    /**
     * The parent's id, or null for a root.
     */
    public K getParentId() {
        return parent == null ? null : parent.getId();
    }

    /**
     * Hangs this node under the given parent: it leaves its former parent's children and joins the
     * new parent's children at the end. A null parent just detaches the node.
     */
    public void setParent(BiTreeNode<K, V> parent) {
        if (this.parent == parent) {
            return;
        }
        if (parent != null) {
            // A node may not be hung below itself or one of its own descendants.
            for (BiTreeNode<K, V> p = parent; p != null; p = p.parent) {
                if (p == this) {
                    throw new IllegalArgumentException("tree node can not be its own ancestor: " + id);
                }
            }
        }
        if (this.parent != null) {
            this.parent.child.remove(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.child.add(this);
        }
    }

    /**
     * Detaches this node (with its subtree) from its parent.
     */
    public void disconnectParent() {
        setParent(null);
    }

    /**
     * The direct children in the order they were attached. This is the node's own list, so it
     * changes when children are attached or detached.
     */
    public List<BiTreeNode<K, V>> getChild() {
        return child;
    }

    public void setPropValue(String key, Object value) {
        if (props == null) {
            props = new HashMap<>(4);
        }
        props.put(key, value);
    }

    public Object getPropValue(String key) {
        return props == null ? null : props.get(key);
    }

    /**
     * Pre-order walk of this node's subtree: each node before its children, children in order.
     */
    public void preTravel(Consumer<BiTreeNode<K, V>> consumer) {
        Deque<BiTreeNode<K, V>> stack = new ArrayDeque<>();
        stack.push(this);
        while (!stack.isEmpty()) {
            BiTreeNode<K, V> node = stack.pop();
            consumer.accept(node);
            List<BiTreeNode<K, V>> children = node.child;
            for (int i = children.size() - 1; i >= 0; i--) {
                stack.push(children.get(i));
            }
        }
    }

    /**
     * Applies the function to every node of this subtree, this node included, in pre-order.
     */
    public <R> List<R> collect(Function<BiTreeNode<K, V>, R> function) {
        List<R> result = new ArrayList<>(8);
        preTravel(x -> result.add(function.apply(x)));
        return result;
    }

    /**
     * Applies the function to the ancestors of this node, nearest first; the node itself is not
     * included, so a root gives an empty list.
     */
    public <R> List<R> collectOnAncestors(Function<BiTreeNode<K, V>, R> function) {
        List<R> result = new ArrayList<>(4);
        for (BiTreeNode<K, V> p = parent; p != null; p = p.parent) {
            result.add(function.apply(p));
        }
        return result;
    }

    /**
     * Groups this subtree by level, this node being level 1, each level in pre-order. The consumer,
     * when given, runs on every node in the same pre-order.
     */
    public ListMultimap<Integer, BiTreeNode<K, V>> tagNodeWithLevel(Consumer<BiTreeNode<K, V>> consumer) {
        ListMultimap<Integer, BiTreeNode<K, V>> levelMap = ArrayListMultimap.create();
        Map<BiTreeNode<K, V>, Integer> levels = new HashMap<>(16);
        preTravel(x -> {
            int level = x == this ? 1 : levels.get(x.parent) + 1;
            levels.put(x, level);
            levelMap.put(level, x);
            if (consumer != null) {
                consumer.accept(x);
            }
        });
        return levelMap;
    }

    /**
     * Maps the id of every node of the subtree (the given node included) to its node; a later node
     * with an id already seen replaces the earlier one.
     */
    public static <K, V> Map<K, BiTreeNode<K, V>> toMap(BiTreeNode<K, V> root) {
        Map<K, BiTreeNode<K, V>> map = new LinkedHashMap<>(16);
        if (root != null) {
            root.preTravel(x -> map.put(x.getId(), x));
        }
        return map;
    }

    public String showFormatTree(String separator) {
        return showFormatTree(separator, null);
    }

    /**
     * One line per node in pre-order, each indented by its depth and showing its id, followed by
     * the extra text of the function when one is given; lines are joined by the separator.
     */
    public String showFormatTree(String separator, Function<BiTreeNode<K, V>, String> extraInfo) {
        StringBuilder sb = new StringBuilder();
        Map<BiTreeNode<K, V>, Integer> depths = new HashMap<>(16);
        preTravel(x -> {
            int depth = x == this ? 0 : depths.get(x.parent) + 1;
            depths.put(x, depth);
            if (sb.length() > 0) {
                sb.append(separator);
            }
            for (int i = 0; i < depth; i++) {
                sb.append("    ");
            }
            sb.append("|-").append(x.getId());
            if (extraInfo != null) {
                sb.append(" [").append(extraInfo.apply(x)).append(']');
            }
        });
        return sb.toString();
    }

    @Override
    public String toString() {
        return "BiTreeNode{id=" + id + ", parentId=" + getParentId() + ", data=" + data + '}';
    }
}
