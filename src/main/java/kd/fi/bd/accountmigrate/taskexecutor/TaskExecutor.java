/*
 * Runs a tree of tasks level by level and stores each node's outcome as its execution result. The
 * tree is grouped by level, and levels run from the lowest to the highest. On each level, nodes
 * that have no result yet are validated first. A validation that returns a result, or that throws,
 * settles the node. If the root's migration data is marked as a check, only validation runs.
 * Otherwise the remaining nodes go to the service in one batch call. Results are matched back to
 * the nodes by their position in the list.
 */
package kd.fi.bd.accountmigrate.taskexecutor;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.accountmigrate.TaskContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.enhance.treetask.ITaskContext;
import kd.fi.bd.enhance.treetask.ITaskResult;
import kd.fi.bd.enhance.treetask.ITaskService;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;

public class TaskExecutor<T extends Serializable & ITaskContext> {

    private final static Log LOG = LogFactory.getLog(TaskExecutor.class);

    /**
     * Root of the task tree; its data must be a TaskContext, because execute casts it to one.
     */
    private final DependBiTreeNode<T> taskRootTreeNode;

    public TaskExecutor(DependBiTreeNode<T> taskRootTreeNode) {
        this.taskRootTreeNode = taskRootTreeNode;

        // Formatting the whole tree can be costly, so it is only done when debug tracing is on.
        if (DebugTrace.enable()) {
            LOG.info("start_to_execute_TreeDepthFirstScheduleExecutor with: " + taskRootTreeNode.showFormatTree("\n"));
        }
    }

    /**
     * 执行任务树, 并把最终结果设置为各个node的业务结果数据
     * 		按层级从小到大依次执行, 每一层先校验, 再批量执行未产生结果的节点
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <V extends ITaskResult> void execute(ITaskService<V, T> taskService) {

        long executeTick = System.currentTimeMillis();
        TaskContext rootTaskContext = (TaskContext) this.taskRootTreeNode.getData();
        boolean isCheckOp = rootTaskContext.getBuildMigrateAccData().isCheck();
        // Maps each level to the nodes on it. Those lists are iterated directly and fed to the
        // service in that order.
        ListMultimap<Integer, DependBiTreeNode<T>> levelNodeMap =
                (ListMultimap<Integer, DependBiTreeNode<T>>) (ListMultimap) this.taskRootTreeNode.tagNodeWithLevel(null);
        // The bounds come from the keys present, so an empty map would make Collections.min throw.
        int minLevel = Collections.min(levelNodeMap.keySet());
        int maxLevel = Collections.max(levelNodeMap.keySet());
        int seq = 0;
        // Every level between min and max must have at least one node, or the checkState below
        // aborts the whole run.
        for (int level = minLevel; level <= maxLevel; level++) {
            List<DependBiTreeNode<T>> nodes = levelNodeMap.get(level);
            Preconditions.checkState(!CollectionUtils.isEmpty(nodes), "logic error");

            // The sequence counts levels from 1 whatever the starting level is. For example,
            // levels 0, 1 and 2 get sequences 1, 2 and 3, and every node on a level shares its
            // sequence.
            seq++;
            // 设置node的执行序号
            for (DependBiTreeNode<T> node : nodes) {
                node.setScheduleSeq(seq);
                node.getData().getExecutionResult();
            }

            // 先执行校验, 校验结果直接反写到节点
            List<BiTreeNode<String, T>> needValidateNodes = nodes.stream()
                    .filter(x -> Objects.isNull(x.getData().getExecutionResult()))
                    .collect(Collectors.toList());
            // An empty Optional leaves the node without a result, so it stays eligible for batch
            // execution below.
            needValidateNodes.stream()
                    .forEach(x -> {
                        try {
                            Optional<V> validateResult = taskService.validateBeforeExecution(x.getData());
                            if (validateResult.isPresent()) {
                                x.getData().setExecutionResult(validateResult.get());
                            }
                            //校验异常，直接反写结果，不执行业务操作
                        } catch (Exception e) {
                            x.getData().setExecutionResult(taskService.buildExceptionResult(x.getData(), e));
                        }
                    });
            // In a check run every level is still validated, but nothing is executed.
            if (isCheckOp) {
                // 校验检查不执行业务操作
                continue;
            }
            // Re-filtered after validation, so nodes that validation settled are excluded from the
            // batch.
            List<BiTreeNode<String, T>> needOperateNodes = nodes.stream()
                    .filter(x -> Objects.isNull(x.getData().getExecutionResult()))
                    .collect(Collectors.toList());
            if (needOperateNodes.isEmpty()) {
                continue;
            }

            // 分批执行
            long tick = System.currentTimeMillis();
            try {
                // The service receives only the node data, in list order. The i-th result is
                // written back to the i-th node.
                List<V> nodeResults = taskService.batchExecute(needOperateNodes.stream()
                        .map(x -> x.getData()).collect(Collectors.toList()));
                LOG.info(String.format("batchExecute count: %s, cost: %s"
                        , needOperateNodes.size(), System.currentTimeMillis() - tick));
                // A size mismatch throws inside the try, so the catch below turns it into an
                // exception result on every node of the batch.
                Preconditions.checkState(needOperateNodes.size() == nodeResults.size(), "logic error, result size not match feeds");
                for (int i = 0; i < needOperateNodes.size(); i++) {
                    needOperateNodes.get(i).getData().setExecutionResult(nodeResults.get(i));
                }
            } catch (Exception e) {
                // 批量执行失败时, 本批所有节点均记录异常结果
                for (int i = 0; i < needOperateNodes.size(); i++) {
                    // One failure marks the whole batch; no node keeps a partial success.
                    BiTreeNode<String, T> node = needOperateNodes.get(i);
                    node.getData().setExecutionResult(taskService.buildExceptionResult(node.getData(), e));
                }
                // The stack trace is also saved to the account operation log, and the loop then
                // goes on to the next level.
                AccountOperationLogUtil.persistLog(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }

        LOG.info(String.format("%s tree_execute cost: %s", getClass().getName(), System.currentTimeMillis() - executeTick));
    }
}
