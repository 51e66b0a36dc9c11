/*
 * Migrates account records into an account table for an organization and, optionally, its child
 * organizations, then reports the rows that failed. The number-based entry point converts
 * organization and table numbers to IDs and delegates to the ID-based entry point. That entry
 * point refuses organizations that already have balances and builds the organization tree. It then
 * picks the top-most account long numbers to migrate and saves each branch on the thread service
 * under a distributed lock. Each selected row's outcome is written back as integration status,
 * and the failures are returned with readable messages.
 */
package kd.fi.bd.business.service.account.migrate;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.accountmigrate.BuildMigrateAccData;
import kd.fi.bd.accountmigrate.TaskContext;
import kd.fi.bd.accountmigrate.enums.AccountControlTips;
import kd.fi.bd.accountmigrate.taskexecutor.TaskExecutor;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateCommonService;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateQueryService;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountVersionMigrateService;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.vo.OrgVO;
import kd.fi.bd.vo.accountmigrate.AccountOrgMigPairVO;

public class AccountVersionMigrateServiceImpl implements IAccountVersionMigrateService {

    private final Log LOGGER = LogFactory.getLog(AccountVersionMigrateServiceImpl.class);
    private final String LOG_PREFIX = "AccountVersionMigrateServiceImpl_";

    /**
     * Builds the organization tree and writes back the integration status for every collected
     * row.
     */
    private IAccountMigrateCommonService commonService = BDGLServiceFactory.getService(IAccountMigrateCommonService.class);

    @Override
    public Map<String, Object> saveAccFromMigrateByParamNum(Map<String, Object> params) {
        // Both keys must be present before String.valueOf, otherwise a null would become the text
        // "null" and be looked up as a number.
        checkParams(params);
        Object orgNumber = params.get("org");
        Object accountTableNumber = params.get("accounttable");
        String rootOrgNumber = String.valueOf(orgNumber);
        String accountTabNumber = String.valueOf(accountTableNumber);
        // 根据编码转ID
        long orgId = BDUtil.numberTransferToId(rootOrgNumber, "bos_org");
        long accountTableId = BDUtil.numberTransferToId(accountTabNumber, "bd_accounttable");
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("org", orgId);
        paramMap.put("accounttable", accountTableId);
        paramMap.put("isIncludeChildOrg", params.get("isIncludeChildOrg"));
        paramMap.put("accountNumbers", params.get("accountNumbers"));
        return saveAccFromMigrateByParamId(paramMap);
    }

    @Override
    public Map<String, Object> saveAccFromMigrateByParamId(Map<String, Object> paramMap) {
        // Rejects a null or empty map, or one missing "org" or "accounttable", before either value
        // is dereferenced.
        checkParams(paramMap);

        Object org = paramMap.get("org");
        Object accountTbale = paramMap.get("accounttable");
        Object accountNumberList = paramMap.get("accountNumbers");
        long orgId = Long.parseLong(org.toString());
        long accountTableId = Long.parseLong(accountTbale.toString());

        // Looked up on every call: the registry hands out one shared instance of this service.
        String rootOrgNumber = BDUtil.idTransferToNumber(orgId, "bos_org");
        String accountTabNumber = BDUtil.idTransferToNumber(accountTableId, "bd_accounttable");

        QFilter filter = new QFilter("accounttable_id", "=", accountTableId);
        filter.and(new QFilter("org_id", "=", orgId));
        // Any balance row for this table and organization means business has already happened
        // there, so the whole call is rejected before anything is saved.
        boolean isExistBiz = QueryServiceHelper.exists("gl_acctbalance", filter.toArray());
        Preconditions.checkArgument(!isExistBiz, ResManager.loadKDString("当前组织已有业务发生，暂不支持集成科目。",
                LOG_PREFIX + 2, "fi-bd-common"));

        Object isIncludeChild = paramMap.get("isIncludeChildOrg");
        // A missing flag means only the given organization is migrated; a missing account list
        // means every level-1 account is used as a root.
        boolean isIncludeChildOrg = Objects.isNull(isIncludeChild) ? false : Boolean.parseBoolean(isIncludeChild.toString());
        List<String> accountNumbers = Objects.isNull(accountNumberList) ? new ArrayList<>(8) : (List<String>) accountNumberList;
        // 构造当前orgTree
        BiTreeNode<Long, OrgVO> orgTreeNode = commonService.buildOrgTreeNode(orgId, isIncludeChildOrg, accountTableId);
        // Flattens the tree into an ID-keyed map whose key set is the organization scope for the
        // limit check and the account queries.
        Map<Long, BiTreeNode<Long, OrgVO>> orgNodeMap = BiTreeNode.toMap(orgTreeNode);
        // 组织数据量达到上限报错不让保存
        checkOrgNums(orgNodeMap);
        // 获取需要同步的最顶级编码
        List<String> rootLongNumbers = getRootLongNumbers(accountTableId, new HashSet<>(accountNumbers), orgNodeMap);
        // 开启多线程 执行同步
        LinkedHashSet<Map<String, Object>> saveResVOS = executeSave(accountTableId, orgTreeNode, rootLongNumbers, accountNumbers);
        // 回写数据集成状态 (copies, since the write-back runs in the background while the rows
        // below are trimmed to the failures and their messages rendered)
        commonService.writeOutIntegratedStatus(saveResVOS.stream().map(HashMap::new).collect(Collectors.toCollection(LinkedHashSet::new)));
        saveResVOS.removeIf(x -> Boolean.TRUE.equals(x.get("isSuccess")));

        // 根据异常类型信息，返回结果
        Object isFromMigrateListView = paramMap.get("isFromMigrateListView");
        boolean isFromMigrateList = Objects.isNull(isFromMigrateListView) ? false : Boolean.parseBoolean(isFromMigrateListView.toString());
        List<Map<String, Object>> result = getResetResultByControlType(saveResVOS, isFromMigrateList);

        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("orgNumber", rootOrgNumber);
        resultMap.put("accountTableNum", accountTabNumber);
        resultMap.put("result", result);
        // saveResVOS holds only failed rows, so this counts failures rather than processed
        // accounts, even when the returned list is cut short.
        resultMap.put("failedCount", saveResVOS.size());
        return resultMap;
    }

    /**
     * The organization count must be strictly below the configured limit: with the default of 500,
     * exactly 500 organizations are already rejected.
     */
    protected void checkOrgNums(Map<Long, BiTreeNode<Long, OrgVO>> orgNodeMap) {
        Set<Long> orgIds = orgNodeMap.keySet();
        int maxOrgs = BillParamUtil.getIntegerValue("fibd", "fi.bd.account.migrate.orgs.limit", 500);
        Preconditions.checkArgument(orgIds.size() < maxOrgs, ResManager.loadKDString("组织数据量较大，请联系管理员处理。",
                LOG_PREFIX + 0, "fi-bd-common"));
    }

    /**
     * Rows are returned in insertion order; unless called from the migrate list view, a set larger
     * than 10000 rows is cut to its first 1000.
     */
    protected List<Map<String, Object>> getResetResultByControlType(LinkedHashSet<Map<String, Object>> saveResVOS, boolean isFromMigrateList) {
        List<Map<String, Object>> result = new ArrayList<>(8);
        if (isFromMigrateList) {
            result = new ArrayList<>(saveResVOS);
        } else {
            result = saveResVOS.size() > 10000 ? saveResVOS.stream().limit(1000).collect(Collectors.toList()) : new ArrayList<>(saveResVOS);
        }

        for (Map<String, Object> res : result) {
            Object failedInfo = res.get("errorMessage");
            // Stored messages are expected to be JSON maps that AccountControlTips turns into a
            // control message; anything that does not parse is kept as its plain text.
            if (StringUtils.isNotBlank(failedInfo)) {
                try {
                    Map<String, String> failedInfoMap = (Map<String, String>) SerializationUtils.fromJsonString(String.valueOf(failedInfo), Map.class);
                    res.put("errorMessage", AccountControlTips.getControlMessage(failedInfoMap));
                } catch (Exception e) {
                    res.put("errorMessage", failedInfo.toString());
                }
            }
        }
        return result;
    }

    protected void checkParams(Map<String, Object> params) {
        Preconditions.checkArgument(!CollectionUtils.isEmpty(params), "param is empty");
        Object org = params.get("org");
        Object accountTable = params.get("accounttable");
        Preconditions.checkArgument(!Objects.isNull(org) && !Objects.isNull(accountTable), "param is illegal");
    }

    /**
     * Reduces the requested account numbers to the top-most long numbers within the organization
     * scope, so each branch is migrated once from its highest requested node.
     */
    protected List<String> getRootLongNumbers(long accountTableId, Set<String> accountNumbers, Map<Long, BiTreeNode<Long, OrgVO>> orgNodeMap) {
        List<String> rootLongNumbers = new ArrayList<>(8);
        // 如果默认不填科目，就默认同步该科目表下所有数据
        if (!kd.bos.util.CollectionUtils.isEmpty(accountNumbers)) {
            Set<Long> allOrgIds = orgNodeMap.keySet();
            QFilter filter = new QFilter("number", "in", accountNumbers);
            filter.and("createorg", "in", allOrgIds);
            // Sorting by long number puts a parent such as "1001" before its children "1001_01",
            // so a child is always met after the root that covers it.
            // The try-with-resources closes the DataSet even when reading a row fails.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("get_need_migrate_data", "bd_account_migrate",
                "longnumber", filter.toArray(), "longnumber", -1)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    String longNumber = next.getString("longnumber");
                    // 只保存最上层的longNumber
                    if (isRootNumber(longNumber, rootLongNumbers)) {
                        rootLongNumbers.add(longNumber);
                    }
                }
            }
        } else {
            //获取所有的一级长编码
            Set<String> allFirstLevelAccounts = getFirstLevelNumberByTableId(accountTableId, orgNodeMap);
            rootLongNumbers = new ArrayList<>(allFirstLevelAccounts);
        }
        return rootLongNumbers;
    }

    /**
     * Returns false when the number is already covered. Example: with roots ["1001"], "1001" and
     * "1001_02" return false, but "10012" returns true, because it does not start with "1001_".
     */
    protected boolean isRootNumber(String longNumber, List<String> currOrgRootNumbers) {
        for (String currLongNumber : currOrgRootNumbers) {
            // 长编码以"_"分隔，只有相同或其下级编码才算被覆盖
            if (longNumber.equals(currLongNumber) || longNumber.startsWith(currLongNumber + "_")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs one save task per root long number and merges the failure rows and the selected
     * successful rows of all tasks into one ordered set; any lock or task failure aborts with a
     * KDBizException.
     */
    protected LinkedHashSet<Map<String, Object>> executeSave(long accountTableId, BiTreeNode<Long, OrgVO> orgTreeNode, List<String> allRootLongNumbers, List<String> accountNumbers) {
        LinkedHashSet<Map<String, Object>> saveResVOS = new LinkedHashSet<>(8);
        List<Future<LinkedHashSet<Map<String, Object>>>> futures = new ArrayList<>(8);
        for (String rootLongNumber : allRootLongNumbers) {
            // For "1001_01_02", firstNumber is "1001" and rootNumber is "02"; the lock covers the
            // whole level-1 branch, so key "7_1001" for table 7.
            String[] numbers = rootLongNumber.split("_");
            String firstNumber = numbers[0];
            String rootNumber = numbers[numbers.length - 1];
            String lockKey = accountTableId + "_" + firstNumber;
            try (DLock lock = DLock.create(lockKey)) {
                // tryLock does not wait: if another save holds the same table and level-1 number,
                // the call fails immediately instead of blocking.
                if (lock.tryLock()) {
                    futures.add(ThreadService.submit(() -> {
                        LinkedHashSet<Map<String, Object>> checkRest = new LinkedHashSet<>(8);
                        // Builds dependency trees of per-organization tasks for this root, limited
                        // to the requested account numbers (all of them when the list is empty).
                        BuildMigrateAccData migrateAccData = new BuildMigrateAccData(orgTreeNode, accountTableId,
                            false, rootNumber, new HashSet(accountNumbers));
                        Map<String, DependBiTreeNode<TaskContext>> taskNodeMap = migrateAccData.getTaskContextDependBiTreeNodeMap();
                        for (Map.Entry<String, DependBiTreeNode<TaskContext>> taskNode : taskNodeMap.entrySet()) {
                            DependBiTreeNode<TaskContext> taskTreeNode = taskNode.getValue();
                            // 执行保存
                            TaskExecutor executor = new TaskExecutor<>(taskTreeNode);
                            // Each task tree is executed with a fresh save service before its
                            // nodes are read for results.
                            executor.execute(new MigrateAccountSaveServiceImpl());
                            // 提取保存结果
                            taskTreeNode.preTravel(x -> {
                                TaskExecutionResult<AccountOrgMigPairVO> curResult = x.getData().getExecutionResult();
                                if (!Objects.isNull(curResult)) {
                                    TaskContext taskContext = x.getData();
                                    String accountNumber = taskContext.getAccountNumber();
                                    String failOrgName = taskContext.getOrgName();
                                    // The failing org's own source account of this number.
                                    String srcAccountId = taskContext.getBuildMigrateAccData().getOrgToAccInfoTable()
                                        .get(taskContext.getOrgId(), accountNumber);
                                    if (!curResult.isSuccessful()) {
                                        Map<String, Object> result = new HashMap<>(8);
                                        result.put("srcAccId", srcAccountId);
                                        result.put("accNumber", accountNumber);
                                        result.put("orgName", failOrgName);
                                        result.put("errorMessage", curResult.getFailedMsg());
                                        result.put("isSuccess", false);
                                        checkRest.add(result);
                                    } else if (srcAccountId != null && (migrateAccData.getAccountNumbers().isEmpty()
                                        || migrateAccData.getAccountNumbers().contains(accountNumber))) {
                                        // A selected row of this org that was saved (or found
                                        // identical) is kept for the status write-back only.
                                        Map<String, Object> result = new HashMap<>(8);
                                        result.put("srcAccId", srcAccountId);
                                        result.put("isSuccess", true);
                                        checkRest.add(result);
                                    }
                                }
                            });
                        }
                        return checkRest;
                    }, TaskType.FIBD_ACCOUNT_HEALTH_CHECK_TASK));

                    // 保存结果
                    for (Future<LinkedHashSet<Map<String, Object>>> future : futures) {
                        try {
                            LinkedHashSet<Map<String, Object>> itemResults = future.get();
                            if (kd.bos.util.CollectionUtils.isEmpty(itemResults)) {
                                continue;
                            }
                            saveResVOS.addAll(itemResults);
                        } catch (Exception e) {
                            LOGGER.info(LOG_PREFIX + e.getMessage(), e);
                            // A failed or interrupted task stops the whole run, so failures of
                            // roots saved earlier are never returned to the caller.
                            throw new KDBizException("get future result failed");
                        }
                    }
                } else {
                    throw new KDBizException(ResManager.loadKDString("该“科目表”正在保存相同编码的科目，请稍后再试。"
                        , LOG_PREFIX + 1, "fi-bd-common"));
                }
            }
        }
        return saveResVOS;
    }

    /**
     * Collects the distinct numbers of level-1 migration accounts for the table across all
     * organizations in scope; these are used directly as root long numbers.
     */
    protected Set<String> getFirstLevelNumberByTableId(long accountTableId, Map<Long, BiTreeNode<Long, OrgVO>> orgNodeMap) {
        IAccountMigrateQueryService queryService = BDGLServiceFactory.getService(IAccountMigrateQueryService.class);
        QFilterBuilder filters = new QFilterBuilder();
        filters.add(new QFilter("level", "=", 1));
        DynamicObject[] firstLevelAccounts = queryService.queryAccountMigrate(filters, accountTableId, orgNodeMap.keySet(), "number");
        return Arrays.stream(firstLevelAccounts).map(x -> x.getString("number")).collect(Collectors.toSet());
    }

}
