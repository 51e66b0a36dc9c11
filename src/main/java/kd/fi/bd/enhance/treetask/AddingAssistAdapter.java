/*
 * Turns an account tree and an organization tree into one task tree linked by dependencies, ready
 * for the scheduler. For each account node, buildOrgMirrorTree makes one task per organization
 * node, copies the organization's parent links, and stores the mirror's root and its first deepest
 * task on the account node as properties. buildAccOrgTree then makes every leaf task of each
 * account level depend on all mirror roots one account level lower, and only afterwards hangs each
 * child account's mirror root under its parent account's lowest task. Subclasses supply only
 * getTaskContext, which builds the context for one account and organization pair.
 */
package kd.fi.bd.enhance.treetask;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.OrgVO;

/***
 * 中层类，基础层与扩展层的适配器，屏蔽算法细节与账簿对象的具体实现，与任务内容解耦
 */
public abstract class AddingAssistAdapter<TK extends ITaskContext, VO extends Serializable, CT> {

    private static final Log LOG = ExtLogFactory.getLog(AddingAssistAdapter.class);
    /**
     * Property keys under which each account node keeps its mirror root and lowest task between
     * the build pass and the two linking passes.
     */
    private static final String ORG_MIRROR_TREE_ROOT = "orgMirrorTreeRoot";
    private static final String ORG_MIRROR_TREE_LOWEST = "orgMirrorTreeLowest";


    /***
     *  构建任务树，根据任务集合的交叉情况进行依赖关系设计，供基础层算法进行调度
     * @param orgNode 引用主组织树(机构树)
     * @param accountNode 会计主体树(账簿树)
     * @param ct 任务上下文
     * @return 总的任务树根节点
     */
    public DependBiTreeNode<TK> buildAccOrgTree(BiTreeNode<Long, OrgVO> orgNode, BiTreeNode<String, VO> accountNode, CT ct) {
        if (Objects.isNull(accountNode) || Objects.isNull(orgNode)) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数不能为空。", "AddingAssistAdapter_0", "fi-bd-common"));
        }
        /* 1)遍历账簿树，为各个账簿节点构建组织镜像树，并标记账簿节点所在的层次 */
        ListMultimap<Integer, BiTreeNode<String, VO>> accountLevelNodeMap = accountNode.tagNodeWithLevel(x -> {
            Tuple<DependBiTreeNode<TK>, DependBiTreeNode<TK>> rootAndLowestPair = buildOrgMirrorTree(orgNode, x, ct);
            x.setPropValue(ORG_MIRROR_TREE_ROOT, rootAndLowestPair.item1);
            x.setPropValue(ORG_MIRROR_TREE_LOWEST, rootAndLowestPair.item2);
        });
        // With a single account only level 1 exists, so both loops are skipped and the result is
        // that account's mirror root alone.
        int maxAccLevel = Collections.max(accountLevelNodeMap.keySet());
        /* 2)设置任务间的依赖关系，上层账簿的任务依赖下层账簿的任务 */
        // 2.1.)先行，从下往上，先设置账簿组织镜像树的依赖集合 (要先于父子关系设置)
        for (int accLevel = maxAccLevel - 1; accLevel >= 1; accLevel--) {
            // 逐层遍历上下两层账簿间的关系，判断账簿与下层账簿组织镜像树间的依赖
            List<BiTreeNode<String, VO>> accNodes = accountLevelNodeMap.get(accLevel);
            // 下一层账簿的组织镜像树根节点
            List<DependBiTreeNode<TK>> lowerLevelAccRoots = accountLevelNodeMap.get(accLevel + 1).stream().map(x -> (DependBiTreeNode<TK>) x.getPropValue(ORG_MIRROR_TREE_ROOT)).collect(Collectors.toList());
            // 为当前层各账簿组织镜像树的叶子任务设置依赖集合
            for (BiTreeNode<String, VO> accNode : accNodes) {
                // The mirrors are not linked yet, so this traversal sees only this account's own
                // tasks; if the parent links came first, the lowest task would gain children and
                // stop being a leaf, and the traversal would run into lower accounts' mirrors and
                // mark their leaves too.
                DependBiTreeNode<TK> orgMirrorTreeRoot = (DependBiTreeNode<TK>) accNode.getPropValue(ORG_MIRROR_TREE_ROOT);
                // 遍历组织镜像树的各个任务节点
                orgMirrorTreeRoot.preTravel(y -> {
                    // 仅叶子节点设置依赖：下一层账簿的组织镜像树根节点
                    if (CollectionUtils.isEmpty(y.getChild())) {
                        // 执行依赖关系标记动作
                        ((DependBiTreeNode<TK>) y).setDependencies(lowerLevelAccRoots);
                    }
                });
            }
        }
        // 2.2.)再设置父子账簿组织镜像树的父子关系：子账簿镜像树的根挂到父账簿镜像树的最底层节点下
        for (int accLevel = 2; accLevel <= maxAccLevel; accLevel++) {
            List<BiTreeNode<String, VO>> accNodes = accountLevelNodeMap.get(accLevel);
            for (BiTreeNode<String, VO> accNode : accNodes) {
                // Example: child account B at level 2 with parent A puts B's mirror root under A's
                // lowest task, so B's whole mirror becomes a subtree one level below A's deepest
                // organization level.
                DependBiTreeNode<TK> parentOrgMirrorTreeLowest = (DependBiTreeNode<TK>) accNode.getParent().getPropValue(ORG_MIRROR_TREE_LOWEST);
                DependBiTreeNode<TK> orgMirrorTreeRoot = (DependBiTreeNode<TK>) accNode.getPropValue(ORG_MIRROR_TREE_ROOT);
                // 执行父子关系标记动作
                orgMirrorTreeRoot.setParent(parentOrgMirrorTreeLowest);
            }
        }
        // 3) 返回总账簿树的根任务节点，后续进行规划使用
        DependBiTreeNode<TK> taskRootNode = (DependBiTreeNode<TK>) accountNode.getPropValue(ORG_MIRROR_TREE_ROOT);

        if (DebugTrace.enable()) {
            // Each task is printed with the ids of its dependencies and its children joined by
            // "#".
            LOG.info("build dependency after:" + taskRootNode.showFormatTree("\n", x -> Stream.concat(((DependBiTreeNode<TK>) x).getDependencies().stream(), x.getChild().stream()).map(c -> String.valueOf(c.getId())).collect(Collectors.joining("#"))));
        }

        // This is the mirror root of the root account, and every other task now hangs below it.
        return taskRootNode;
    }

    /***
     *  根据组织的父子关系结构，构建当前账簿的任务父子结构树 (不处理账簿间的依赖关系)
     *  账簿间的依赖处理交由上层完成，这里仅负责构建出基础结构
     * @param orgNodeRoot 引用主组织树
     * @param accountNode 账簿节点
     * @param ct 任务上下文
     * @return 当前账簿任务树的根节点与最底层节点
     */
    private Tuple<DependBiTreeNode<TK>, DependBiTreeNode<TK>> buildOrgMirrorTree(BiTreeNode<Long, OrgVO> orgNodeRoot, BiTreeNode<String, VO> accountNode, CT ct) {
        // 组织节点到任务节点的映射，用于镜像组织的父子结构
        Map<BiTreeNode<Long, OrgVO>, BiTreeNode<String, TK>> orgToTaskMap = new HashMap<>(8);
        // LinkedListMultimap keeps insertion order for each key, so get(level).get(0) is the first
        // task reached on that level in pre-order.
        LinkedListMultimap<Integer, DependBiTreeNode<TK>> taskLevelMap = LinkedListMultimap.create();
        // 深度优先遍历，按层次收集任务 (依序生成各节点的任务上下文)
        orgNodeRoot.preTravel(x -> {
            TK taskContext = getTaskContext(accountNode, x, ct);
            // The id joins the account id and the organization id, for example account "A01" with
            // organization 1001 gives "A01_1001".
            DependBiTreeNode<TK> taskNode = new DependBiTreeNode<>(String.format("%s_%s", accountNode.getId(), x.getId()), taskContext);
            taskNode.setPropValue("_orgId", x.getId());
            taskNode.setPropValue("_accNum", accountNode.getId());
            // getTaskContext must not return null, since bindNode is called on its result straight
            // away.
            taskContext.bindNode(taskNode);
            // 记录组织与任务的映射
            orgToTaskMap.put(x, taskNode);
            // preTravel visits a parent before its children, so the parent's task is already in
            // the map when a child looks it up.
            if (Objects.nonNull(x.getParent())) {
                BiTreeNode<Long, OrgVO> orgParentNode = x.getParent();
                // 以组织的父子关系更新到任务树中
                taskNode.setParent(orgToTaskMap.get(orgParentNode));
            }
            // 两步走，先按树的结构向节点打好层次标记，再根据层次利用LinkedListMultimap来分层收集
            if (x == orgNodeRoot) {
                x.setPropValue("_level", 1);
            } else {
                // The level is written onto the shared organization nodes, so it is overwritten on
                // every call, once per account; the parent's value is already set because of
                // pre-order.
                x.setPropValue("_level", ((int) x.getParent().getPropValue("_level")) + 1);
            }
            int curLevel = (int) x.getPropValue("_level");
            taskLevelMap.put(curLevel, taskNode);
        });
        // Only the traversal root is put on level 1, so this is the mirror root.
        DependBiTreeNode<TK> rootTask = taskLevelMap.get(1).get(0);
        // 返回最大层次(也就是最底层)的第一个节点
        DependBiTreeNode<TK> lowestTask = taskLevelMap.get(Collections.max(taskLevelMap.keySet())).get(0);
        return Tuple.create(rootTask, lowestTask);
    }


    /**
     * 子类实现，获取任务的上下文信息
     * @param accountNode 账簿树
     * @param orgNode 组织树
     * @param ct 上下文信息
     * @return 任务上下文信息
     */
    protected abstract TK getTaskContext(BiTreeNode<String, VO> accountNode, BiTreeNode<Long, OrgVO> orgNode, CT ct);
}
