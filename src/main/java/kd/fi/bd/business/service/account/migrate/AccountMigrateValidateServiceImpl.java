/*
 * Validates one account-and-organization pair per task during account migration. Each TaskContext
 * carries a tuple of the account tree node and the org tree node, plus the shared
 * BuildMigrateAccData. validateBeforeExecution and execute both first skip pairs where the org
 * uses no accounts, the account was not selected, or the org does not use it. They then run
 * ControllerCheckUtil.controllerCheck and turn any returned error map into a failed result with
 * code E004. An exception becomes a failed result carrying the exception text and the request
 * trace id.
 */
package kd.fi.bd.business.service.account.migrate;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.accountmigrate.BuildMigrateAccData;
import kd.fi.bd.accountmigrate.TaskContext;
import kd.fi.bd.business.service.account.migrate.checkutil.ControllerCheckUtil;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.enhance.treetask.ITaskService;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.OrgVO;
import kd.fi.bd.vo.accountmigrate.AccountMigrateVO;
import kd.fi.bd.vo.accountmigrate.AccountOrgMigPairVO;

/**
 * desc: 会计科目校验服务
 **/
public class AccountMigrateValidateServiceImpl implements
        ITaskService<TaskExecutionResult<AccountOrgMigPairVO>, TaskContext> {

    private static final Log LOG = LogFactory.getLog(AccountMigrateValidateServiceImpl.class);

    @Override
    public TaskExecutionResult<AccountOrgMigPairVO> buildExceptionResult(TaskContext taskContext, Exception e) {
        Tuple<BiTreeNode<String, AccountMigrateVO>, BiTreeNode<Long, OrgVO>> accOrgInfo = taskContext.getData();
        // Only the account number and org id are read, which is enough to tie the failure back to
        // its pair.
        String accNumber = accOrgInfo.item1.getId();
        long orgId = accOrgInfo.item2.getId();
        AccountOrgMigPairVO pairVO = new AccountOrgMigPairVO(accNumber, orgId);
        // The exception text comes from BDUtil and is wrapped with the current request's trace id,
        // under the same code E004 used for check failures.
        return TaskExecutionResult.failed(pairVO, BDCommonResource.getMessageConstantsE006Text(BDUtil.buildExceptionMsg(e, 20, true),
                RequestContext.get().getTraceId()), "E004");
    }

    @Override
    public TaskExecutionResult<AccountOrgMigPairVO> buildFastFailResult(TaskContext taskContext) {
        // No fast-fail result is produced; null is returned for every context.
        return null;
    }

    @Override
    public Optional<TaskExecutionResult<AccountOrgMigPairVO>> validateBeforeExecution(TaskContext taskContext) {
        Tuple<BiTreeNode<String, AccountMigrateVO>, BiTreeNode<Long, OrgVO>> accOrgInfo = taskContext.getData();
        BiTreeNode<String, AccountMigrateVO> accountTreeNode = accOrgInfo.item1;
        BiTreeNode<Long, OrgVO> orgTreeNode = accOrgInfo.item2;
        // 当前科目在组织中未使用，则跳过当前科目的校验
        BuildMigrateAccData accountMigrateInfo = taskContext.getBuildMigrateAccData();
        // The org id keys the map of source account numbers that org uses. An org using none needs
        // no check, so the pair passes with an empty Optional.
        Set<String> currOrgUsedAccNumbers = accountMigrateInfo.getOrgToSrcAccNumMap().get(orgTreeNode.getId());
        if (CollectionUtils.isEmpty(currOrgUsedAccNumbers)) {
            return Optional.empty();
        }
        if (isSkipNode(accountTreeNode.getId(), accountMigrateInfo.getAccountNumbers(), currOrgUsedAccNumbers)) {
            return Optional.empty();
        }
        // Each entry maps an error type to its parameters. Any entry fails the pair, and the whole
        // map is serialized to JSON as the failure message.
        Map<String, String> errTypeToParams = ControllerCheckUtil.controllerCheck(taskContext);
        if (!CollectionUtils.isEmpty(errTypeToParams)) {
            AccountOrgMigPairVO pairVO = new AccountOrgMigPairVO(accountTreeNode.getId(), orgTreeNode.getId());
            return Optional.of(TaskExecutionResult.failed(pairVO, SerializationUtils.toJsonString(errTypeToParams), "E004"));
        }
        return Optional.empty();
    }

    @Override
    public TaskExecutionResult<AccountOrgMigPairVO> execute(TaskContext taskContext) {
        Tuple<BiTreeNode<String, AccountMigrateVO>, BiTreeNode<Long, OrgVO>> accOrgInfo = taskContext.getData();
        BiTreeNode<String, AccountMigrateVO> accountTreeNode = accOrgInfo.item1;
        BiTreeNode<Long, OrgVO> orgTreeNode = accOrgInfo.item2;
        // 当前科目在组织中未使用，则跳过当前科目的校验
        BuildMigrateAccData accountMigrateInfo = taskContext.getBuildMigrateAccData();
        // Same checks as validateBeforeExecution, but a pass is reported as null rather than an
        // empty Optional, so callers must read null as success.
        Set<String> currOrgUsedAccNumbers = accountMigrateInfo.getOrgToSrcAccNumMap().get(orgTreeNode.getId());
        if (CollectionUtils.isEmpty(currOrgUsedAccNumbers)) {
            return null;
        }
        if (isSkipNode(accountTreeNode.getId(), accountMigrateInfo.getAccountNumbers(), currOrgUsedAccNumbers)) {
            return null;
        }
        // The controller check runs here too, so a pair checked both before and during execution
        // is checked twice.
        Map<String, String> errTypeToParams = ControllerCheckUtil.controllerCheck(taskContext);
        if (!CollectionUtils.isEmpty(errTypeToParams)) {
            AccountOrgMigPairVO pairVO = new AccountOrgMigPairVO(accountTreeNode.getId(), orgTreeNode.getId());
            return TaskExecutionResult.failed(pairVO, SerializationUtils.toJsonString(errTypeToParams), "E004");
        }
        return null;
    }

    @Override
    public List<TaskExecutionResult<AccountOrgMigPairVO>> batchExecute(List<TaskContext> taskContexts) {
        // No batching of its own: the interface's default batch handling is used.
        return ITaskService.super.batchExecute(taskContexts);
    }

    /**
     * 判断是否跳过当前节点
     *
     * @param accountNumber      源科目
     * @param selectActNumbers 当前选择的迁移的科目
     * @param currOrgUsedAccNumbers   当前组织使用的科目编码
     * @return 是否跳过当前节点
     */
    protected boolean isSkipNode(String accountNumber, Set<String> selectActNumbers, Set<String> currOrgUsedAccNumbers) {
        // 当前科目如果不是选中的科目，则跳过
        boolean isNotSelected = !CollectionUtils.isEmpty(selectActNumbers) && !selectActNumbers.contains(accountNumber);
        // 当前科目如果未被当前组织使用，则跳过
        boolean isNotUsedByCurrOrg = !CollectionUtils.isEmpty(currOrgUsedAccNumbers) && !currOrgUsedAccNumbers.contains(accountNumber);
        // The first flag is true when the account is not selected, and the second when the org
        // does not use it. An empty selection means every account counts as selected, and an empty
        // used set means no usage limit. For example, with selected {1001} and used {1001, 1002},
        // account 1002 is skipped as unselected, while 1001 is checked. Both callers already
        // return when the used set is empty, so from them the second test just means the org does
        // not use the account.
        return isNotSelected || isNotUsedByCurrOrg;
    }
}
