/*
 * Runs a task tree bottom-up, one level at a time. Each level's nodes first get a schedule
 * sequence number, then pass through three stages: nodes whose dependencies or children hold an
 * unsuccessful result get a fast-fail result, the rest are pre-validated, and those still lacking
 * a result go together to batchExecute. Every stage writes its result into the node's context, so
 * later stages skip nodes that already have one and the next level up can see failures below it. A
 * context that already holds a result before execute is called is never validated or run.
 */
package kd.fi.bd.enhance.treetask;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ListMultimap;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;

public class TreeDepthFirstScheduleExecutor<T extends ITaskContext>{

    private final static Log LOG = LogFactory.getLog(TreeDepthFirstScheduleExecutor.class);


    // 任务树的根节点
    private final DependBiTreeNode<T> taskRootTreeNode;

    public TreeDepthFirstScheduleExecutor(DependBiTreeNode<T> taskRootTreeNode) {
        this.taskRootTreeNode = taskRootTreeNode;
        if (DebugTrace.enable()) {
            LOG.info("start_to_execute_TreeDepthFirstScheduleExecutor with: " + taskRootTreeNode.showFormatTree("\n"));
        }
    }

    /***
     * 启动调度，从最底层开始逐层向上执行任务树
     * @param taskService 任务服务，负责任务的校验与实际执行
     */
    public <V extends ITaskResult> void execute(ITaskService<V, T> taskService) {
        /* 获取每个任务的层级，方便逐层处理 */
        long executeTick = System.currentTimeMillis();
        // Passing null only groups the nodes by level, counted from 1 at the root, without running
        // a callback on them.
        ListMultimap<Integer, DependBiTreeNode<T>> levelNodeMap = (ListMultimap) taskRootTreeNode.tagNodeWithLevel(null);
        int maxLevel = Collections.max(levelNodeMap.keySet());
        // 从最底层开始逐层向上处理，调度序号递增
        int seq = 0;
        for (int level = maxLevel; level > 0; level--) {
            List<DependBiTreeNode<T>> nodes = levelNodeMap.get(level);
            // In a tree every level from 1 to the maximum holds at least one node, so an empty
            // level means the grouping itself is broken.
            Preconditions.checkState(!CollectionUtils.isEmpty(nodes), "logic error");
            // The deepest level gets 1; in a tree three levels deep the root gets 3.
            seq++;
            for (DependBiTreeNode<T> node : nodes) {
                // 标记调度序号
                node.setScheduleSeq(seq);
            }
            // 依赖项或子节点中有执行失败的，则快速失败处理
            Predicate<DependBiTreeNode<T>> isExistChildFailed = node -> {
                // Children sit one level deeper and already have results here; dependencies must
                // also lie on deeper levels, otherwise their result is still null and isSuccessful
                // throws.
                return !CollectionUtils.isEmpty(node.getDependencies()) && node.getDependencies().stream().anyMatch(x -> !x.getData().getExecutionResult().isSuccessful()) ||
                        !CollectionUtils.isEmpty(node.getChild()) && node.getChild().stream().anyMatch(x -> !x.getData().getExecutionResult().isSuccessful());
            };
            // 关键处理逻辑开始，根据当前逻辑的依赖情况，执行不同的流程
            // 1) 快速失败处理
            nodes.stream().filter(node -> isExistChildFailed.test(node)).forEach(node -> node.getData().setExecutionResult(taskService.buildFastFailResult(node.getData())));
            // 2) 任务预检查，有检查结果的节点不再执行
            List<BiTreeNode<String, T>> needValidateNodes = nodes.stream().filter(x -> Objects.isNull(x.getData().getExecutionResult())).collect(Collectors.toList());
            // An exception thrown by one validation becomes an exception result for that node
            // only, so the other nodes on the level are still validated.
            needValidateNodes.stream().forEach(x -> {
                try {
                    Optional<V> validateResult = taskService.validateBeforeExecution(x.getData());
                    // An empty Optional means the node goes on to the batch run.
                    if (validateResult.isPresent()) {
                        // 检查成功 与 检查失败 都算是有结果集，无需进行实际的计算执行调度
                        x.getData().setExecutionResult(validateResult.get());
                    }
                } catch (Exception e) {
                    // 预检查本身的抛错处理
                    x.getData().setExecutionResult(taskService.buildExceptionResult(x.getData(), e));
                }
            });
            // 3) 批量执行剩余尚无结果的节点
            List<BiTreeNode<String, T>> needOperateNodes = nodes.stream().filter(x -> Objects.isNull(x.getData().getExecutionResult())).collect(Collectors.toList());
            if(!needOperateNodes.isEmpty()){
                long tick = System.currentTimeMillis();
                // 对于未执行的节点，进行实际的批量调度启动计算操作
                try {
                    // Contexts are passed in list order and the results are matched back by index,
                    // which is why the service must return exactly one result per input.
                    List<V> nodeResults = taskService.batchExecute(needOperateNodes.stream().map(x -> x.getData()).collect(Collectors.toList()));
                    LOG.info(String.format("batchExecute count: %s, cost: %s",needOperateNodes.size(),(System.currentTimeMillis()-tick)));
                    // A size mismatch throws IllegalStateException inside the try, so every
                    // pending node gets an exception result instead.
                    Preconditions.checkState(needOperateNodes.size() == nodeResults.size(), "logic error, result size not match feeds");
                    // 逐个设置节点的执行结果，方便后面快速失败时能检测到
                    for (int i=0;i<needOperateNodes.size();i++) {
                        // Results are stored at once so the fast-fail check on the next level up
                        // can read them.
                        needOperateNodes.get(i).getData().setExecutionResult(nodeResults.get(i));
                    }
                }catch (Exception e) {
                    // 批量执行异常时，所有待执行节点均记为异常结果
                    for (int i=0;i<needOperateNodes.size();i++) {
                        BiTreeNode<String, T> node = needOperateNodes.get(i);
                        // Every pending node gets a result built from the same batch exception, so
                        // nodes above it fail fast.
                        node.getData().setExecutionResult(taskService.buildExceptionResult(node.getData(), e));
                    }
                    // 持久化异常堆栈日志
                    AccountOperationLogUtil.persistLog(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
        LOG.info(String.format("%s tree_execute cost: %s",getClass().getName(), (System.currentTimeMillis() - executeTick)));
        // Prints the service's own summary after all levels are done; by default the summary is
        // empty.
        LOG.info("show statistic info on {}: {}", taskService, taskService.showStatisticInfo());
    }
}
