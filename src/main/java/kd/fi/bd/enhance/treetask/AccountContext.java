/*
 * The context of one assist-adding task: an account tree node paired with an org tree node, the
 * AssistAddingContext holding the preloaded data, the task-tree node the task is bound to, and the
 * result the executor stores for it.
 */
package kd.fi.bd.enhance.treetask;

import kd.bos.dataentity.Tuple;
import kd.fi.bd.accversion.AssistAddingContext;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.OrgVO;

public class AccountContext implements ITaskContext<Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>>,
        TaskExecutionResult<AccountOrgPairVO>> {

    private final Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> accountOrgInfo;

    private final AssistAddingContext assistAddingContext;

    private BiTreeNode<String, AccountContext> bindNode;

    private volatile TaskExecutionResult<AccountOrgPairVO> executionResult;

    public AccountContext(Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> accountOrgInfo,
                          AssistAddingContext assistAddingContext) {
        this.accountOrgInfo = accountOrgInfo;
        this.assistAddingContext = assistAddingContext;
    }

    @Override
    public Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> getData() {
        return accountOrgInfo;
    }

    /**
     * The account number is the id of the account node.
     */
    public String getAccountNumber() {
        return accountOrgInfo.item1.getId();
    }

    public long getOrgId() {
        return accountOrgInfo.item2.getId();
    }

    public AssistAddingContext getAssistAddingContext() {
        return assistAddingContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <X extends ITaskContext<Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>>, TaskExecutionResult<AccountOrgPairVO>>> void bindNode(BiTreeNode<String, X> bindNode) {
        this.bindNode = (BiTreeNode<String, AccountContext>) (BiTreeNode) bindNode;
    }

    @Override
    public BiTreeNode<String, AccountContext> getBindNode() {
        return bindNode;
    }

    @Override
    public TaskExecutionResult<AccountOrgPairVO> getExecutionResult() {
        return executionResult;
    }

    @Override
    public void setExecutionResult(TaskExecutionResult<AccountOrgPairVO> result) {
        this.executionResult = result;
    }

    @Override
    public String toString() {
        return "AccountContext{account=" + getAccountNumber() + ", org=" + getOrgId() + ", executionResult=" + executionResult + '}';
    }
}
