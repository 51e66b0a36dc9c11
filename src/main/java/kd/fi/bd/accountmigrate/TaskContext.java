/*
 * Carries one account-tree node paired with one org-tree node as a task in a dependency tree,
 * together with the BuildMigrateAccData instance that built it, so the task can reach the loaded
 * maps. The tree attaches itself through bindNode. A finished task stores its result through
 * setExecutionResult, which also raises a shared finished count in the distributed cache.
 */
package kd.fi.bd.accountmigrate;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;
import kd.fi.bd.enhance.treetask.ITaskContext;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.OrgVO;
import kd.fi.bd.vo.accountmigrate.AccountMigrateVO;
import kd.fi.bd.vo.accountmigrate.AccountOrgMigPairVO;

/**
 * 并发执行任务的上下文
 */
public class TaskContext implements ITaskContext<Tuple<BiTreeNode<String, AccountMigrateVO>,BiTreeNode<Long, OrgVO>>,
        TaskExecutionResult<AccountOrgMigPairVO>> , Serializable {
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.addingassit);
    /**
     * 绑定的树节点，即依赖树中的节点
     */
    private BiTreeNode<String, TaskContext> bindNode;
    /**
     * 防止并发执行完任务时竞争设置执行结果到任务上下文中
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * 任务执行的上下文场景，这里是科目-组织的关系
     */
    private final Tuple<BiTreeNode<String, AccountMigrateVO>,BiTreeNode<Long, OrgVO>> accountOrgInfo;
    /**
     * 任务上下文数据源，用于根据唯一标识get到对应的迁移数据
     */
    private final BuildMigrateAccData buildMigrateAccData;
    /**
     * 任务执行的结果
     */
    private TaskExecutionResult executionResult;

    public TaskContext(Tuple<BiTreeNode<String, AccountMigrateVO>,BiTreeNode<Long, OrgVO>> accountOrgInfo,
                       BuildMigrateAccData buildMigrateAccData) {
        this.accountOrgInfo = accountOrgInfo;
        this.buildMigrateAccData = buildMigrateAccData;
    }

    public String getAccountNumber(){
        // The account number is the id of the account tree node in item1; item2 holds the org
        // node.
        return accountOrgInfo.item1.getId();
    }

    public long getOrgId(){
        return accountOrgInfo.item2.getId();
    }

    public String getOrgName(){
        return accountOrgInfo.item2.getData().getName();
    }

    /**
     * 返回唯一标识执行任务上下文的数据内容
     * @return 唯一标识执行任务上下文的数据内容
     */
    @Override
    public Tuple<BiTreeNode<String, AccountMigrateVO>,BiTreeNode<Long, OrgVO>> getData() {
        return accountOrgInfo;
    }

    /**
     * 与依赖树绑定
     * @param bindNode 即将绑定的依赖树
     */
    @Override
    public <T extends ITaskContext<Tuple<BiTreeNode<String, AccountMigrateVO>,BiTreeNode<Long, OrgVO>>, TaskExecutionResult<AccountOrgMigPairVO>>> void bindNode(BiTreeNode<String, T> bindNode) {
        // The cast is unchecked: generics are erased, so a node holding another context type fails
        // only when its data is later read as TaskContext.
        this.bindNode = (BiTreeNode<String, TaskContext>) bindNode;
    }

    /**
     * 获取与任务上下文绑定的依赖树
     * @return 绑定的依赖树
     */
    @Override
    public BiTreeNode<String, TaskContext> getBindNode() {
        return bindNode;
    }

    @Override
    public TaskExecutionResult<AccountOrgMigPairVO> getExecutionResult() {
        return executionResult;
    }

    /**
     * 设置任务执行的结果到任务执行的上下文中，并累加页面缓存中的已完成数量
     * @param result 需要设置到任务上下文中的执行结果
     */
    @Override
    public void setExecutionResult(TaskExecutionResult<AccountOrgMigPairVO> result) {
        try {
            lock.lock();
            this.executionResult = result;
            // The count is keyed by the page id in ThreadCache, so it must be set on the calling
            // thread; without one the key becomes "nullfinishedCount".
            String pageId = (String) ThreadCache.get("viewPageId");
            String finishedCountCacheKey = pageId + "finishedCount";
            // The counter is raised only if it was already seeded: "5" becomes "6", while a
            // missing key stays missing.
            synchronized (TaskContext.class) {
                if (Objects.nonNull(cache.get(finishedCountCacheKey))){
                    int finishedCount = Integer.parseInt(cache.get(finishedCountCacheKey));
                    cache.put(finishedCountCacheKey,String.format("%s",finishedCount+1));
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public BuildMigrateAccData getBuildMigrateAccData() {
        return buildMigrateAccData;
    }

    @Override
    public String toString() {
        // Only the result is printed, not the account or org.
        return "TaskContext{" +
                "executionResult=" + executionResult +
                '}';
    }
}
