/*
 * Builds the task dependency tree for account migration. Each account node gets its own copy of
 * the organization tree, made of task nodes that pair that account with each organization. Leaf
 * tasks of accounts at one level are made to depend on the root tasks of every account one level
 * deeper. Each child account's copied tree is also hung under the lowest task of its parent
 * account's copy. The result is a single tree rooted at the top account's copy, and its task nodes
 * carry root and lowest references on the account nodes as shared props.
 */
package kd.fi.bd.business.service.account.migrate;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.accountmigrate.BuildMigrateAccData;
import kd.fi.bd.accountmigrate.TaskContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.OrgVO;
import kd.fi.bd.vo.accountmigrate.AccountMigrateVO;

public class AccountMigrateCheckAdapter {

    private static final Log LOG = LogFactory.getLog(AccountMigrateCheckAdapter.class);

    /**
     * 每个科目映射的组织树根节点
     */
    private static final String ORG_MIRROR_TREE_ROOT = "orgMirrorTreeRoot";
    /**
     * 每个科目映射的组织树末级节点
     */
    private static final String ORG_MIRROR_TREE_LOWEST = "orgMirrorTreeLowest";

    public static DependBiTreeNode<TaskContext>
        buildAccOrgTree(BiTreeNode<Long, OrgVO> orgNode, BiTreeNode<String, AccountMigrateVO> accountNode,
            BuildMigrateAccData accountMigrateTreeNodeInfo) {
        // Both trees are required; a null throws IllegalArgumentException.
        if (accountNode == null || orgNode == null) {
            throw new IllegalArgumentException("param is empty。");
        }

        // 复制组织树结构，根据不同科目节点，不同层级的组织任务有依赖关系
        // 二级科目依赖一级科目的组织最末级节点
        ListMultimap<Integer, BiTreeNode<String, AccountMigrateVO>> accountLevelNodeMap =
            accountNode.tagNodeWithLevel(x -> {
                // Every account node is tagged with its level and, in the same pass, stores the
                // root and lowest task of its own copied organization tree as props read by the
                // loops below.
                Tuple<DependBiTreeNode<TaskContext>, DependBiTreeNode<TaskContext>> rootAndLowestPair =
                    buildOrgMirrorTree(orgNode, x, accountMigrateTreeNodeInfo);
                x.setPropValue(ORG_MIRROR_TREE_ROOT, rootAndLowestPair.item1);
                x.setPropValue(ORG_MIRROR_TREE_LOWEST, rootAndLowestPair.item2);
            });

        int maxAccLevel = Collections.max(accountLevelNodeMap.keySet());
        // Works upward from the second-deepest level. With a deepest level of 3, leaves of level-2
        // copies depend on level-3 roots, and leaves of level-1 copies depend on level-2 roots.
        // The loops assume levels are counted from 1.
        for (int accLevel = maxAccLevel - 1; accLevel >= 1; accLevel--) {
            List<BiTreeNode<String, AccountMigrateVO>> accNodes = accountLevelNodeMap.get(accLevel);
            // leaf tasks depend on the roots of the next account level
            List<DependBiTreeNode<TaskContext>> lowerLevelAccRoots =
                accountLevelNodeMap.get(accLevel + 1).stream()
                    .map(x -> (DependBiTreeNode<TaskContext>)x.getPropValue(ORG_MIRROR_TREE_ROOT))
                    .collect(Collectors.toList());
            // Every account at this level gets the same list, which covers the roots of all
            // accounts one level down, not only its own children.
            for (BiTreeNode<String, AccountMigrateVO> accNode : accNodes) {
                DependBiTreeNode<TaskContext> orgMirrorTreeRoot =
                    (DependBiTreeNode<TaskContext>)accNode.getPropValue(ORG_MIRROR_TREE_ROOT);
                orgMirrorTreeRoot.preTravel(y -> {
                    if (CollectionUtils.isEmpty(y.getChild())) {
                        ((DependBiTreeNode)y).setDependencies(lowerLevelAccRoots);
                    }
                });
            }
        }

        // Attaches each level-2-and-below account's copied root under its parent account's lowest
        // task. This joins the separate copies into one tree reachable from the top account's
        // root.
        for (int accLevel = 2; accLevel <= maxAccLevel; accLevel++) {
            List<BiTreeNode<String, AccountMigrateVO>> accNodes = accountLevelNodeMap.get(accLevel);
            for (BiTreeNode<String, AccountMigrateVO> accNode : accNodes) {
                DependBiTreeNode<TaskContext> parentOrgMirrorTreeLowest =
                    (DependBiTreeNode<TaskContext>)accNode.getParent().getPropValue(ORG_MIRROR_TREE_LOWEST);
                DependBiTreeNode<TaskContext> orgMirrorTreeRoot =
                    (DependBiTreeNode<TaskContext>)accNode.getPropValue(ORG_MIRROR_TREE_ROOT);
                orgMirrorTreeRoot.setParent(parentOrgMirrorTreeLowest);
            }
        }

        DependBiTreeNode<TaskContext> taskRootNode =
            (DependBiTreeNode<TaskContext>)accountNode.getPropValue(ORG_MIRROR_TREE_ROOT);
        // In debug mode, logs the tree with each node's dependency ids and child ids joined by
        // '#'.
        if (DebugTrace.enable()) {
            LOG.info("build dependency after:" + taskRootNode.showFormatTree("\n",
                x -> Stream.concat(((DependBiTreeNode<TaskContext>)x).getDependencies().stream(),
                        x.getChild().stream())
                    .map(c -> String.valueOf(c.getId()))
                    .collect(Collectors.joining("#"))));
        }

        // The root of the top account's copy, stored on the account root by the first pass.
        return taskRootNode;
    }

    /**
     * 建立科目节点的 组织*科目 任务树。建立过程采用前序构树，同时复制了组织树结构。
     */
    private static Tuple<DependBiTreeNode<TaskContext>, DependBiTreeNode<TaskContext>>
        buildOrgMirrorTree(BiTreeNode<Long, OrgVO> orgNodeRoot, BiTreeNode<String, AccountMigrateVO> accountNode,
            BuildMigrateAccData accountMigrateTreeNodeInfo) {
        // Maps each organization node to its task so a child task can find its parent task.
        // Preorder traversal visits a parent before its children, so the lookup always finds it.
        Map<BiTreeNode<Long, OrgVO>, BiTreeNode<String, TaskContext>> orgToTaskMap = new HashMap<>(8);
        LinkedListMultimap<Integer, DependBiTreeNode<TaskContext>> taskLevelMap = LinkedListMultimap.create();
        orgNodeRoot.preTravel(x -> {
            TaskContext taskContext = new TaskContext(Tuple.create(accountNode, x), accountMigrateTreeNodeInfo);
            // 任务节点ID由科目编号和组织ID组成
            DependBiTreeNode<TaskContext> taskNode =
                new DependBiTreeNode<>(String.format("%s_%s", accountNode.getId(), x.getId()), taskContext);
            taskNode.setPropValue("_orgId", x.getId());
            taskNode.setPropValue("_accNum", accountNode.getId());
            taskContext.bindNode(taskNode);
            orgToTaskMap.put(x, taskNode);
            if (Objects.nonNull(x.getParent())) {
                BiTreeNode<Long, OrgVO> orgParentNode = x.getParent();
                taskNode.setParent(orgToTaskMap.get(orgParentNode));
            }

            if (x == orgNodeRoot) {
                // _level is written on the shared organization node itself: 1 at the root,
                // parent's level plus 1 below. Preorder guarantees the parent's level is already
                // set, and every call writes the same values again.
                x.setPropValue("_level", 1);
            } else {
                x.setPropValue("_level", (int)x.getParent().getPropValue("_level") + 1);
            }
            int curLevel = (Integer)x.getPropValue("_level");
            taskLevelMap.put(curLevel, taskNode);
        });

        // LinkedListMultimap keeps insertion order, so the lowest task is the first deepest
        // organization visited in preorder. It is the only deepest node returned even when several
        // exist.
        DependBiTreeNode<TaskContext> rootTask = taskLevelMap.get(1).get(0);
        DependBiTreeNode<TaskContext> lowestTask = taskLevelMap.get(Collections.max(taskLevelMap.keySet())).get(0);
        return Tuple.create(rootTask, lowestTask);
    }

}
