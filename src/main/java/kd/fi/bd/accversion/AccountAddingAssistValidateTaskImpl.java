/*
 * Validates whether assist accounting may be added to one account in one organization, as a task
 * bound to a node of a dependency tree of account and org pairs. execute runs the checks and
 * returns success when none of them fires. Otherwise the message becomes a failed, skipped or
 * delayed result, and a delayed result links the bound node to an ancestor node that acts as its
 * proxy. All lookups read maps preloaded in the AssistAddingContext, except the per-account
 * business check used when batch checking is off. Two counters record how that check was used and
 * are reported by showStatisticInfo.
 */
package kd.fi.bd.accversion;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.enhance.treetask.AccountContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.enhance.treetask.ITaskService;
import kd.fi.bd.enums.PeriodStateEnum;
import kd.fi.bd.util.AccountBizCheckUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.MessageVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;

public class AccountAddingAssistValidateTaskImpl implements ITaskService<TaskExecutionResult<AccountOrgPairVO>, AccountContext> {

    private static final Log LOG = LogFactory.getLog(AccountAddingAssistValidateTaskImpl.class);

    /**
     * Incremented on each business check made without batch checking.
     */
    private int isBizAfterDateCnt = 0;
    /**
     * Incremented when such a check is skipped because the account is missing from the context map
     * or is not a leaf.
     */
    private int isBizAfterDateDecreaseCnt = 0;

    protected RequestContext requestContext = RequestContext.get();

    @Override
    public TaskExecutionResult<AccountOrgPairVO> buildExceptionResult(AccountContext context, Exception e) {
        Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> accOrgInfo = context.getData();
        String accNumber = accOrgInfo.item1.getId();
        long orgId = accOrgInfo.item2.getId();
        AccountOrgPairVO pairVO = new AccountOrgPairVO(accNumber, orgId);
        // The message combines the exception text with the current trace id, while the result code
        // is E004.
        return TaskExecutionResult.failed(pairVO, BDCommonResource.getMessageConstantsE006Text(
                        BDUtil.buildExceptionMsg(e, 20, true),RequestContext.get().getTraceId()),
                "E004");
    }

    @Override
    public TaskExecutionResult<AccountOrgPairVO> buildFastFailResult(AccountContext context) {
        Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> accOrgInfo = context.getData();
        String accNumber = accOrgInfo.item1.getId();
        long orgId = accOrgInfo.item2.getId();
        AccountOrgPairVO pairVO = new AccountOrgPairVO(accNumber, orgId);
        if (DebugTrace.enable()) {
            LOG.info(String.format("AccOrgNodeRecursiveTask execute auto-failed: acc: %s,  org: %s", accNumber, orgId));
        }
        // Carries code E003 and a fixed message; the pair is logged only when debug tracing is on.
        return TaskExecutionResult.fastFail(pairVO, BDCommonResource.getMessageConstantsE003Text(), "E003");
    }

    @Override
    public Optional<TaskExecutionResult<AccountOrgPairVO>> validateBeforeExecution(AccountContext accountContext) {

        Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> data = accountContext.getData();
        BiTreeNode<String, AccountVO> accountNode = data.item1;
        BiTreeNode<Long, OrgVO> orgNode = data.item2;
        AssistAddingContext context = accountContext.getAssistAddingContext();
        Optional<MessageVO> validateMsg = isValidBeforeExecution(accountNode, orgNode, context);
        if (validateMsg.isPresent()) {

            if (DebugTrace.enable()) {
                LOG.info(String.format("AccOrgNodeRecursiveTask org : %s, account ：%s, validate msg is : %s", orgNode.getId(), accountNode.getId(), validateMsg.get()));
            }

            // FAILED and any unrecognized type become failed results, SKIP becomes a skipped
            // result, and DELAY becomes a delayed result after a proxy search.
            if (validateMsg.get().getType() == MessageVO.Type.FAILED) {
                return Optional.of(TaskExecutionResult.failed(new AccountOrgPairVO(accountNode.getId(), orgNode.getId()), validateMsg.get().getName(), validateMsg.get().getCode()));
            } else if (validateMsg.get().getType() == MessageVO.Type.SKIP) {
                return Optional.of(TaskExecutionResult.skipped(new AccountOrgPairVO(accountNode.getId(), orgNode.getId()), validateMsg.get().getName(), validateMsg.get().getCode()));
            } else if (validateMsg.get().getType() == MessageVO.Type.DELAY) {

                // Walks up from the bound node to the nearest ancestor that has the same account
                // number and the org named by the message's proxy org id, and makes that ancestor
                // the proxy of the bound node; if no ancestor matches, the delayed result is still
                // returned, with no proxy set.
                DependBiTreeNode<AccountContext> curNode = (DependBiTreeNode<AccountContext>) accountContext.getBindNode();
                // 设置 代理节点的为上溯节点(注意对应的添加方案)
                while (Objects.nonNull(curNode.getParent())) {

                    curNode = (DependBiTreeNode<AccountContext>) curNode.getParent();
                    if (accountNode.getId().equals(curNode.getData().getAccountNumber()) && validateMsg.get().getProxyOrgId() == curNode.getData().getOrgId()) {
                        ((DependBiTreeNode<AccountContext>) accountContext.getBindNode()).setProxyNode(curNode);
                        break;
                    }
                }

                return Optional.of(TaskExecutionResult.delay(new AccountOrgPairVO(accountNode.getId(), orgNode.getId()), validateMsg.get().getName(), validateMsg.get().getCode()));
            } else {
                return Optional.of(TaskExecutionResult.failed(new AccountOrgPairVO(accountNode.getId(), orgNode.getId()), validateMsg.get().getName(), validateMsg.get().getCode()));
            }
        }
        if (DebugTrace.enable()) {
            LOG.info(String.format("AccOrgNodeRecursiveTask org : %s, account ：%s, validate success", orgNode.getId(), accountNode.getId()));
        }
        return Optional.empty();
    }

    @Override
    public TaskExecutionResult<AccountOrgPairVO> execute(AccountContext taskContext) {

        // The success result is built lazily, only when validation yields no message.
        Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> data = taskContext.getData();
        /* 前置校验 */
        return validateBeforeExecution(taskContext).orElseGet(
                /* 校验通过则直接返回成功结果 */
                () -> {

                    BiTreeNode<String, AccountVO> accountNode = data.item1;
                    BiTreeNode<Long, OrgVO> orgNode = data.item2;
                    return new TaskExecutionResult<>(new AccountOrgPairVO(accountNode.getId(), orgNode.getId()));
                });
    }

    private Optional<MessageVO> isValidBeforeExecution(BiTreeNode<String, AccountVO> accountNode, BiTreeNode<Long, OrgVO> orgNode, AssistAddingContext context) {

        // The exact-class test makes this class validate the root pair, where both nodes lack a
        // parent, like any other pair.
        if (getClass() != AccountAddingAssistValidateTaskImpl.class
                && accountNode.getParent() == null
                && orgNode.getParent() == null) {
            // subclasses skip the virtual root node
            return Optional.of(MessageVO.of("S006", BDCommonResource.getMeesageConstantsS006Text(), MessageVO.Type.SKIP));

        }

        Date versionDate = context.getVersionDate();
        AccountVO account = accountNode.getData();
        String accountNumber = account.getNumber();
        long orgId = orgNode.getId();
        OrgVO org = orgNode.getData();
        // Resolved through the context's org and account number lookup; a pair that cannot be
        // resolved ends the checks here.
        Optional<DynamicObject> accDyn = getCurrentAccountDynObj(accountNumber, orgId, context);
        if (!accDyn.isPresent()) {
            // 校验通过，跳过添加
            return Optional.of(MessageVO.of("S001", String.format(BDCommonResource.getMessageConstantsS001Text(), org.getName(), accountNumber), MessageVO.Type.SKIP));
        }
        long accountId = accDyn.get().getLong("id");
        // 渐进校验
        boolean isCreateOrgId = isCreateOrgId(accDyn.get(), orgId);
        // Checks run in a fixed order and the first hit wins: assist already present (skip),
        // period state BOTH (fail), period state ALL_NO with the account starting on or after the
        // version date (fail), business after the date (fail), then the delay for an org that did
        // not create the account.
        boolean isIncludeAssist = isIncludeAssist(orgId, accountNumber, context.getOrgIdAccountIncudeAssistMap());
        if (isIncludeAssist) {
            return Optional.of(MessageVO.of("S002", String.format(BDCommonResource.getMessageConstantsS002Text(), org.getName(), accountNumber), MessageVO.Type.SKIP));
        }
        PeriodStateEnum stateEnum = BDUtil.getCurVersionState(context.getPeriodMap(), context.getPeriodTypeIds(), versionDate, accDyn.get().getDate("startdate"));
        if (PeriodStateEnum.BOTH == stateEnum) {
            return Optional.of(MessageVO.of("E005", BDCommonResource.getMessageConstantsE005Text(), MessageVO.Type.FAILED));
        }
        if (PeriodStateEnum.ALL_NO == stateEnum) {
            // A start date equal to the version date compares as 0, so it already fails with E001.
            boolean isVersionedAfterDate = isVersionAferDate(accDyn.get(), versionDate);
            if (isVersionedAfterDate) {
                return Optional.of(MessageVO.of("E001", BDCommonResource.getMessageConstantsE001Text(), MessageVO.Type.FAILED));
            }
        }

        // Uses the id of the record just resolved, which is the same value as accountId.
        Optional<String> isAfterDateExistsBiz = isBizAfterDate(orgId, accDyn.get().getLong("id"), context);
        if (isAfterDateExistsBiz.isPresent()) {
            // The E002 text is followed by the business type descriptions, joined with a
            // full-width comma.
            return Optional.of(MessageVO.of("E002", BDCommonResource.getMessageConstantsE002Text() + isAfterDateExistsBiz.get(), MessageVO.Type.FAILED));
        }

        if (!isCreateOrgId) {
            // Only an org other than the account's creator can be delayed: when consecutive
            // ancestor orgs use the same account id, the topmost of them differs from this org, so
            // the pair is delayed with that org id as proxy and the org's name appears in the S004
            // message.
            long callPersonalizeOpOrgId = getCallPersonalizeOpOrgId(orgNode, accountId, context);
            DynamicObject orgDyn = context.getOrgIdDynObjMap().get(callPersonalizeOpOrgId);
            if (callPersonalizeOpOrgId != orgId) {
                return Optional.of(MessageVO.ofDelay("S004", String.format(BDCommonResource.getMessageConstantsS004Text(), org.getName(), accountNumber, orgDyn.getString("name")), callPersonalizeOpOrgId));
            }
        }
        return Optional.empty();
    }

    protected Optional<DynamicObject> getCurrentAccountDynObj(String accountNumber, Long orgId, AssistAddingContext context) {
        // Empty only when the context cannot map the org and account number to an account id; the
        // entity itself comes from the preloaded id map.
        Optional<Long> accountId = context.tryGetAccountIdByOrgAndAccNum(orgId, accountNumber);
        if (!accountId.isPresent()) {
            return Optional.empty();
        }
        return Optional.of(context.getAccountIdDynObjMap().get(accountId.get()));
    }

    // 判断组织的当前科目是否包含辅助核算，false表示不包含
    private boolean isIncludeAssist(long orgId, String accountNumber, Map<Long/* 组织ID */, Map<String/* 科目编码 */, Boolean/* 是否包含辅助核算,包含为true,不包含为false */>> orgIdAccountIncudeAssistMap) {
        // A missing org and a missing account number both count as not including assist
        // accounting.
        Map<String, Boolean> numberResultMap = orgIdAccountIncudeAssistMap.get(orgId);
        if (numberResultMap == null) {
            return false;
        }
        return numberResultMap.getOrDefault(accountNumber, Boolean.FALSE);
    }

    private boolean isVersionAferDate(DynamicObject accountDynObj, Date versionDate) {
        return accountDynObj.getDate("startdate").compareTo(versionDate) >= 0;
    }

    private Optional<String> isBizAfterDate(long orgId, long accountId, AssistAddingContext context) {
        if (context.isEnableBatchCheck()) {
            Optional<Integer> bizTypeValue = context.getBizType(orgId, accountId);
            // In batch mode the precomputed type is read; no entry, or NONE, means there is no
            // business after the date.
            if (!bizTypeValue.isPresent() || bizTypeValue.get().equals(AccountBizCheckUtil.BizType.NONE.getValue())) {
                return Optional.empty();
            }
            final AccountBizCheckUtil.BizType bizType = AccountBizCheckUtil.BizType.getBizType(bizTypeValue.get());
            // The stored value is turned back into a BizType, and withTypes lists the types it
            // stands for; their descriptions form the returned text.
            return Optional.of(AccountBizCheckUtil.BizType.withTypes(bizType.getValue()).stream().map(AccountBizCheckUtil.BizType::getDesc).collect(Collectors.joining("，")));
        } else {
            isBizAfterDateCnt++;
            final DynamicObject accountDynObj = context.getAccountIdDynObjMap().get(accountId);
            // Without batch checking, only leaf accounts found in the context are checked, for
            // this single org and the version date; all other accounts pass.
            if (null != accountDynObj && accountDynObj.getBoolean("isleaf")) {
                final AccountBizCheckUtil.BizType bizType = BizHappenUtils.checkBizType(accountDynObj, Sets.newHashSet(orgId), context.getVersionDate());
                if (bizType != AccountBizCheckUtil.BizType.NONE) {
                    return Optional.of(AccountBizCheckUtil.BizType.withTypes(bizType.getValue()).stream().map(AccountBizCheckUtil.BizType::getDesc).collect(Collectors.joining("，")));
                }
                return Optional.empty();
            } else {
                isBizAfterDateDecreaseCnt++;
                return Optional.empty();
            }
        }
    }

    private boolean isCreateOrgId(DynamicObject accountDynObj, long useOrgId) {
        return accountDynObj.getLong("createorg_id") == useOrgId;
    }

    private long getCallPersonalizeOpOrgId(BiTreeNode<Long, OrgVO> orgNode, long accountId, AssistAddingContext context) {
        List<Long> parentUseOrgIdList = new ArrayList<>(10);
        // The list holds consecutive ancestors that use the account, nearest first. In a tree
        // where A is above B and B is above C, with C current: if B and A use it the list is [B,
        // A] and A is returned; if B does not, the walk stops there and C itself is returned, even
        // if A uses it.
        getParentUseOrgIdList(orgNode, accountId, context, parentUseOrgIdList);
        if (parentUseOrgIdList.isEmpty()) {
            // 调自己
            return orgNode.getId();
        }
        // 调组织树最上层的组织，也就是最后一个元素
        return parentUseOrgIdList.get(parentUseOrgIdList.size() - 1);
    }

    private void getParentUseOrgIdList(BiTreeNode<Long, OrgVO> sonNode, long accountId, AssistAddingContext context, List<Long> parentUseOrgIdList) {
        BiTreeNode<Long, OrgVO> parent = sonNode.getParent();
        if (parent != null) {
            boolean accountUseableOnOrg = isAccountUseableOnOrg(accountId, parent.getId(), context);
            if (!accountUseableOnOrg) {
                return;
            }
            parentUseOrgIdList.add(parent.getId());
            getParentUseOrgIdList(parent, accountId, context, parentUseOrgIdList);
        }
    }

    protected boolean isAccountUseableOnOrg(long accountId, long orgId, AssistAddingContext context) {
        // An org uses the account when the account id is among the latest account ids in its
        // ownership record; an org without a record does not use it.
        OrgAccOwnershipVO ownershipVO = context.getOrgAccNumberShip().get(orgId);
        if (Objects.isNull(ownershipVO)) {
            return false;
        }
        Map<String, Long> accountNumberIdMap = ownershipVO.getNumberLatestAccId();
        return accountNumberIdMap.containsValue(accountId);
    }

    @Override
    public String showStatisticInfo() {
        // The text ends with a trailing separator.
        StringBuilder sb = new StringBuilder();
        sb.append("isBizAfterDateCnt: ").append(isBizAfterDateCnt).append(", ");
        sb.append("isBizAfterDateDecreaseCnt: ").append(isBizAfterDateDecreaseCnt).append(", ");
        return sb.toString();
    }
}
