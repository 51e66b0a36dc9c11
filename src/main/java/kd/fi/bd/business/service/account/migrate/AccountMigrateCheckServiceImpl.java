/*
 * Runs a health check of account migration for one organisation and one account table and returns
 * only the failures. Both public entry points first require that org and account table are
 * present; the number-based one resolves the numbers to ids and then delegates to the id-based
 * one. That method builds the organisation tree and caps its size. It then queries the enabled
 * first-level accounts created by those orgs and submits one thread-pool task per account, which
 * runs the validation executor over each task tree and gathers the failed nodes. Failures are
 * merged into a set sorted by org and account number, then trimmed and their messages turned into
 * display text.
 */
package kd.fi.bd.business.service.account.migrate;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.accountmigrate.BuildMigrateAccData;
import kd.fi.bd.accountmigrate.TaskContext;
import kd.fi.bd.accountmigrate.enums.AccountControlTips;
import kd.fi.bd.accountmigrate.taskexecutor.TaskExecutor;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateCheckService;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateCommonService;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateQueryService;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.vo.OrgVO;
import kd.fi.bd.vo.accountmigrate.AccountOrgMigPairVO;

public class AccountMigrateCheckServiceImpl implements IAccountMigrateCheckService {
    private final Log LOGGER = LogFactory.getLog(AccountMigrateCheckServiceImpl.class);

    private final String LOG_PREFIX = "AccountMigrateCheckServiceImpl_";

    private IAccountMigrateCommonService commonService;

    public AccountMigrateCheckServiceImpl() {
        // Resolved once per instance and reused for every org tree this service builds.
        commonService = BDGLServiceFactory.getService(IAccountMigrateCommonService.class);
    }

    @Override
    public Map<String, Object> checkAccMidTableDataByParamNum(Map<String, Object> params) {
        checkParams(params);
        Object orgNumber = params.get("org");
        Object accountTableNumber = params.get("accounttable");

        // 编码 -> id
        long orgId = BDUtil.numberTransferToId(String.valueOf(orgNumber), "bos_org");
        // Both lookups happen before delegation, so the id-based method always receives numeric
        // ids; isFromMigrateListView is not copied into the new map, so calls through this path
        // always get the trimmed result.
        long accountTableId = BDUtil.numberTransferToId(String.valueOf(accountTableNumber), "bd_accounttable");

        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("org", orgId);
        paramMap.put("accounttable", accountTableId);

        return this.checkAccMidTableDataByParamId(paramMap);
    }

    @Override
    public Map<String, Object> checkAccMidTableDataByParamId(Map<String, Object> paramMap) {
        checkParams(paramMap);

        Object org = paramMap.get("org");
        Object accountTable = paramMap.get("accounttable");
        // Values are parsed from their string form, so both Long ids and numeric strings are
        // accepted; any other text throws NumberFormatException.
        long orgId = Long.parseLong(org.toString());
        long accountTableId = Long.parseLong(accountTable.toString());
        Object isFromMigrateListView = paramMap.get("isFromMigrateListView");
        // A missing flag, or any text other than "true" in any case, gives false.
        boolean isFromMigrateList = Objects.isNull(isFromMigrateListView) ? false : Boolean.parseBoolean(isFromMigrateListView.toString());
        // 从会计科目表对应的创建组织向下树
        BiTreeNode<Long, OrgVO> orgTreeNode = commonService.buildOrgTreeNode(orgId, true, accountTableId);
        Map<Long, BiTreeNode<Long, OrgVO>> orgNodeMap = BiTreeNode.toMap(orgTreeNode);
        // Must run before the account query, because the org ids in this map become the createorg
        // filter of that query.
        checkOrgNums(orgNodeMap);

        // Two failures with the same orgId and accNumber compare as equal here, so the set keeps
        // only the first of them.
        Set<Map<String, Object>> sortedSet = new TreeSet<>(buildComparator());
        List<Future<Set<Map<String, Object>>>> futures = new ArrayList<>(8);
        // 查询组织注册并生效的所有一级科目
        try (DataSet firstLevelAccounts = getFirstLevelAccounts(accountTableId, orgNodeMap)) {
            while (firstLevelAccounts.hasNext()) {
                Row row = firstLevelAccounts.next();
                // The row is captured by the task, and each task fills its own local set, so tasks
                // do not share mutable result state.
                futures.add(ThreadService.submit(() -> {
                    Set<Map<String, Object>> checkRest = new HashSet<>(8);
                    String rootNumber = row.getString("number");

                    // 创建该科目的所有组织树
                    BuildMigrateAccData migrateAccData = new BuildMigrateAccData(orgTreeNode, accountTableId, true, rootNumber, null);

                    //构建科目所有组织树，并执行校验
                    Map<String, DependBiTreeNode<TaskContext>> taskNodeMap = migrateAccData.getTaskContextDependBiTreeNodeMap();
                    for (Map.Entry<String, DependBiTreeNode<TaskContext>> taskNode : taskNodeMap.entrySet()) {
                        DependBiTreeNode<TaskContext> taskTreeNode = taskNode.getValue();

                        TaskExecutor executor = new TaskExecutor<>(taskTreeNode);
                        // The executor stores each node's outcome in its TaskContext, which is why
                        // the tree is walked only after execute returns.
                        executor.execute(new AccountMigrateValidateServiceImpl());

                        taskTreeNode.preTravel((x) -> {
                            // 只收集校验失败的节点
                            TaskExecutionResult<AccountOrgMigPairVO> executionResult = x.getData().getExecutionResult();
                            if (Objects.isNull(executionResult) || StringUtils.isBlank(executionResult.getFailedMsg())) {
                                return;
                            }
                            String failedMsg = executionResult.getFailedMsg();
                            TaskContext taskContext = x.getData();
                            String accountNumber = taskContext.getAccountNumber();
                            long failOrgId = taskContext.getOrgId();
                            String failOrgName = taskContext.getOrgName();
                            // The failing org's own source account of this number.
                            String srcAccountId = taskContext.getBuildMigrateAccData().getOrgToAccInfoTable().get(failOrgId, accountNumber);
                            Map<String, Object> failureRecord = new HashMap<>(8);
                            failureRecord.put("srcAccId", srcAccountId);
                            failureRecord.put("accNumber", accountNumber);
                            // This is the moment the failure record was built, not the moment the
                            // account was migrated.
                            failureRecord.put("startDate", new Date());
                            failureRecord.put("orgId", failOrgId);
                            failureRecord.put("orgName", failOrgName);
                            failureRecord.put("errorMessage", failedMsg);
                            failureRecord.put("isSuccess", false);
                            checkRest.add(failureRecord);
                        });
                    }
                    return checkRest;
                }, TaskType.FIBD_ACCOUNT_HEALTH_CHECK_TASK));

                // Every future gathered so far is waited on after each submit, so results seen on
                // an earlier pass are added again and then dropped by the set as equal entries.
                for (Future<Set<Map<String, Object>>> future : futures) {
                    try {
                        Set<Map<String, Object>> itemResults = future.get();
                        if (itemResults.isEmpty()) {
                            continue;
                        }
                        sortedSet.addAll(itemResults);
                    } catch (Exception e) {
                        // Any failure in any task aborts the whole check: the cause is logged and
                        // a generic business exception replaces it.
                        this.LOGGER.info(LOG_PREFIX + e.getMessage(), e);
                        throw new KDBizException("get future result failed");
                    }
                }
            }
        }

        // 日志与前台显示根据控制方式不同给出不同提示
        List<Map<String, Object>> result = getResetResultByControlType(sortedSet, isFromMigrateList);
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("checkDate", new Date());
        resultMap.put("orgId", orgId);
        resultMap.put("accountTableId", accountTableId);
        resultMap.put("result", result);
        // Counts the returned list, so after trimming it can be lower than the real number of
        // failures.
        resultMap.put("failedCount", result.size());
        return resultMap;
    }

    /**
     * Rejects trees that reach the configured limit, which defaults to 500 when the parameter is
     * not set: 499 orgs pass, while 500 raise IllegalArgumentException.
     */
    protected void checkOrgNums(Map<Long, BiTreeNode<Long, OrgVO>> orgNodeMap) {
        Set<Long> orgIds = orgNodeMap.keySet();
        int maxOrgs = BillParamUtil.getIntegerValue("fibd", "fi.bd.account.migrate.orgs.limit", 500);
        Preconditions.checkArgument(orgIds.size() < maxOrgs, ResManager.loadKDString("组织数据量较大，请联系管理员处理。", "AccountMigrateCheckServiceImpl_0",
                "fi-bd-common"));
    }

    /**
     * List-view callers always get every failure; for other callers, more than 10000 failures are
     * cut to the first 1000 in sort order, so 12000 gives 1000 while exactly 10000 gives all
     * 10000.
     */
    protected List<Map<String, Object>> getResetResultByControlType(Set<Map<String, Object>> sortedSet, boolean isFromMigrateList) {
        List<Map<String, Object>> result = new ArrayList<>(8);
        if (isFromMigrateList) {
            result = new ArrayList<>(sortedSet);
        } else {
            result = sortedSet.size() > 10000 ? sortedSet.stream().limit(1000).collect(Collectors.toList()) : new ArrayList<>(sortedSet);
        }

        for (Map<String, Object> res: result) {
            Object failedInfo = res.get("errorMessage");
            if (StringUtils.isNotBlank(failedInfo)) {
                try {
                    // The message is expected to be a JSON object that AccountControlTips turns
                    // into a readable tip matching the control type.
                    Map<String, String> failedInfoMap = (Map<String, String>) SerializationUtils.fromJsonString(String.valueOf(failedInfo), Map.class);
                    res.put("errorMessage", AccountControlTips.getControlMessage(failedInfoMap));
                } catch (Exception e) {
                    // Plain-text messages, or any that fail to parse or map, are kept exactly as
                    // they were.
                    res.put("errorMessage", failedInfo.toString());
                }
            }
        }
        return result;
    }

    /**
     * An empty or null map, or a missing org or accounttable key, raises IllegalArgumentException;
     * the values themselves are not checked here.
     */
    protected void checkParams(Map<String, Object> params) {
        Preconditions.checkArgument(!CollectionUtils.isEmpty(params), "param is empty");
        Object org = params.get("org");
        Object accountTableNumber = params.get("accounttable");
        Preconditions.checkArgument(!Objects.isNull(org) && !Objects.isNull(accountTableNumber), "param is illegal");
    }

    protected DataSet getFirstLevelAccounts(long accountTableId, Map<Long, BiTreeNode<Long, OrgVO>> orgNodeMap) {
        IAccountMigrateQueryService queryService = BDGLServiceFactory.getService(IAccountMigrateQueryService.class);
        QFilterBuilder filters = new QFilterBuilder();
        filters.add(new QFilter("level", "=", 1));
        filters.add(new QFilter("accounttable_id", "=", accountTableId));
        filters.add(new QFilter("createorg", "in", orgNodeMap.keySet()));
        filters.add(new QFilter("enable", "=", true));
        // Only the number column is selected, and each number becomes the root of one migration
        // task.
        return queryService.queryAccountMigrate(filters, "number", null);
    }

    /**
     * Orders by orgId, then by accNumber; both must be present and of the same comparable type, or
     * the cast or the comparison throws.
     */
    protected Comparator<Map<String, Object>> buildComparator() {
        return (map1, map2) -> {
            Comparable<Object> orgId1 = (Comparable<Object>) map1.get("orgId");
            Comparable<Object> orgId2 = (Comparable<Object>) map2.get("orgId");
            int orgCompare = orgId1.compareTo(orgId2);
            if (orgCompare != 0) {
                return orgCompare;
            }
            Comparable<Object> accNum1 = (Comparable<Object>) map1.get("accNumber");
            Comparable<Object> accNum2 = (Comparable<Object>) map2.get("accNumber");
            return accNum1.compareTo(accNum2);
        };
    }
}
