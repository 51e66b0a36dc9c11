/*
 * Migrates accounts from a staging entity into account views, one task per pair of account and
 * organization, walked through account and organization trees. validateBeforeExecution runs first
 * for each pair. It skips pairs that are outside the selection or outside the organization's used
 * numbers, and fails on incomplete data, a missing parent account or a missing creation
 * permission. It reports an already identical account as an early success, and assigns a parent
 * organization's account down when this organization has none. execute (or batchExecute for a
 * list) then loads or creates the account view, copies staging fields onto it and saves it, either
 * once or as a series of dated versions. Both steps read and update one shared table from
 * organization id and account number to account id, so later pairs see the ids written by earlier
 * ones.
 */
package kd.fi.bd.business.service.account.migrate;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.account.IgnoreIntegrationContext;
import kd.fi.bd.accountmigrate.BuildMigrateAccData;
import kd.fi.bd.accountmigrate.TaskContext;
import kd.fi.bd.accountmigrate.consts.AccountMigrate;
import kd.fi.bd.accountmigrate.enums.AccountControlTips;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.account.AccountQueryServiceImpl;
import kd.fi.bd.business.service.account.migrate.validate.MigrateAccountCompletenessChecker;
import kd.fi.bd.enhance.treetask.ITaskService;
import kd.fi.bd.enums.IntegrateSource;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateCommonService;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateQueryService;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BatchProcessHelper;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.OrgVO;
import kd.fi.bd.vo.accountmigrate.AccountMigrateVO;
import kd.fi.bd.vo.accountmigrate.AccountOrgMigPairVO;

import org.apache.commons.collections.MapUtils;

/**
 * Each result carries an AccountOrgMigPairVO naming the pair. This class returns code E004 when
 * validation fails and code E001 when the save operation fails.
 */
public class MigrateAccountSaveServiceImpl implements ITaskService<TaskExecutionResult<AccountOrgMigPairVO>, TaskContext> {
    private static final Log LOG = LogFactory.getLog(MigrateAccountSaveServiceImpl.class);
    /**
     * Both services are resolved once per instance through BDGLServiceFactory and used by the
     * version-record and assignment steps below.
     */
    private IAccountMigrateCommonService commonService = BDGLServiceFactory.getService(IAccountMigrateCommonService.class);
    private IAccountMigrateQueryService queryService = BDGLServiceFactory.getService(IAccountMigrateQueryService.class);

    @Override
    public TaskExecutionResult<AccountOrgMigPairVO> buildExceptionResult(TaskContext taskContext, Exception e) {
        return null;
    }

    @Override
    public TaskExecutionResult<AccountOrgMigPairVO> buildFastFailResult(TaskContext taskContext) {
        return null;
    }

    @Override
    public Optional<TaskExecutionResult<AccountOrgMigPairVO>> validateBeforeExecution(TaskContext taskContext) {
        BuildMigrateAccData accountMigrateInfo = taskContext.getBuildMigrateAccData();
        // getData
        Tuple<BiTreeNode<String, AccountMigrateVO>, BiTreeNode<Long, OrgVO>> accOrgInfo = taskContext.getData();
        BiTreeNode<String, AccountMigrateVO> accountTreeNode = accOrgInfo.item1;
        AccountMigrateVO migrateVO = accountTreeNode.getData();
        String accountNumber = migrateVO.getNumber();
        BiTreeNode<Long, OrgVO> orgTreeNode = accOrgInfo.item2;
        long orgId = orgTreeNode.getId();
        // Source account numbers that have business data in this organization. An organization
        // with none passes with no result, so validation never blocks it.
        Set<String> currOrgUsedAccNumbers = accountMigrateInfo.getOrgToSrcAccNumMap().get(orgId);
        if (CollectionUtils.isEmpty(currOrgUsedAccNumbers)) {
            return Optional.empty();
        }
        // The account tree node is keyed by account number, so its id is the number tested against
        // the selection and against this organization's used numbers.
        if (isSkipNode(accountTreeNode.getId(), accountMigrateInfo.getAccountNumbers(), currOrgUsedAccNumbers)) {
            return Optional.empty();
        }
        AccountOrgMigPairVO pairVO = new AccountOrgMigPairVO(accountTreeNode.getId(), orgTreeNode.getId());
        Table<Long, String, Long> orgAccNumberToAccIdTable = accountMigrateInfo.getOrgAccNumberToAccIdTable();
        //基础校验不通过，不进行依赖关系拼接
        Map<String, String> normalCheckRes = new MigrateAccountCompletenessChecker().apply(taskContext);
        if (MapUtils.isNotEmpty(normalCheckRes)) {
            return Optional.of(TaskExecutionResult.failed(pairVO, SerializationUtils.toJsonString(normalCheckRes), "E004"));
        }
        //父级账户缺失报错 优先级最高
        Optional<TaskExecutionResult<AccountOrgMigPairVO>> result = validateParentAccountMissed(migrateVO, orgTreeNode.getData().getName(), pairVO,
                orgAccNumberToAccIdTable);
        if (result.isPresent()) {
            return result;
        }
        // The staging record is found through its source account id, looked up by organization and
        // number. loadMigrateAccountById caches it per thread, so execute later works on the same
        // object.
        DynamicObject migrateAccountDy = loadMigrateAccountById(accountMigrateInfo.getOrgToAccInfoTable().get(orgId, accountNumber));
        // 基础资料创建权限 优先级第二
        result = checkBaseDataCreationPerm(orgId, pairVO, migrateAccountDy);
        if (result.isPresent()) {
            return result;
        }
        // A non-null id means the account already exists for this organization, from the database
        // or from an earlier assignment or save in this run.
        Long migratedAccountId = orgAccNumberToAccIdTable.get(orgId, accountNumber);
        boolean isLeafOrg = isLeafOrgById(orgId);
        //不跳过 校验是否和数据库已经有的当前版本一致
        if (!Objects.isNull(migratedAccountId)) {
            // 校验是否和数据库一致的可以
            DynamicObject dbAccount = BusinessDataServiceHelper.loadSingleFromCache(migratedAccountId, "bd_accountview");
            // validateSimpleProp fails on a different number, account table, type or P&L type. It returns a
            // success carrying NO_REPATED when nothing would change, so the pair is not saved
            // again.
            result = validateSimpleProp(dbAccount, migrateAccountDy, isLeafOrg);
            if (result.isPresent()) {
                return result;
            }
        } else {
            // 拼接上级组织的当前账户
            Tuple<Long, Long> parentOrgCurrAccInfo = getParentOrgCurrAccId(accountNumber, orgTreeNode, orgAccNumberToAccIdTable);
            // Only the direct parent organization is consulted. When it holds an account of the
            // same number, that account is assigned to this organization and its id is written
            // into the shared table, so execute loads it instead of creating a new one.
            if (parentOrgCurrAccInfo != null) {
                Long pOrgAccountId = parentOrgCurrAccInfo.item1;
                Long pOrgId = parentOrgCurrAccInfo.item2;
                commonService.buildAssignRelationShip(pOrgAccountId, pOrgId, orgId);
                //重新放入table map
                orgAccNumberToAccIdTable.put(orgId, accountNumber, pOrgAccountId);
                // The assigned account is then compared like an existing one, so an unchanged
                // assignment ends as a NO_REPATED success.
                DynamicObject dbAccount = BusinessDataServiceHelper.loadSingleFromCache(pOrgAccountId, "bd_accountview");
                result = validateSimpleProp(dbAccount, migrateAccountDy, isLeafOrg);
                if (result.isPresent()) {
                    return result;
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public TaskExecutionResult<AccountOrgMigPairVO> execute(TaskContext taskContext) {
        // getData
        Tuple<BiTreeNode<String, AccountMigrateVO>, BiTreeNode<Long, OrgVO>> accOrgInfo = taskContext.getData();
        BiTreeNode<String, AccountMigrateVO> accountTreeNode = accOrgInfo.item1;
        AccountMigrateVO migrateVO = accountTreeNode.getData();
        String accountNumber = migrateVO.getNumber();
        BiTreeNode<Long, OrgVO> orgTreeNode = accOrgInfo.item2;
        long orgId = orgTreeNode.getId();
        BuildMigrateAccData accountMigrateInfo = taskContext.getBuildMigrateAccData();
        Set<String> currOrgUsedAccNumbers = accountMigrateInfo.getOrgToSrcAccNumMap().get(orgId);
        // Skipped pairs report success rather than failure, so the surrounding task flow carries
        // on to the next node.
        if (CollectionUtils.isEmpty(currOrgUsedAccNumbers)) {
            return TaskExecutionResult.succeed(new AccountOrgMigPairVO(accountNumber, orgId), "success");
        }
        if (isSkipNode(accountTreeNode.getId(), accountMigrateInfo.getAccountNumbers(), currOrgUsedAccNumbers)) {
            return TaskExecutionResult.succeed(new AccountOrgMigPairVO(accountNumber, orgId), "success");
        }
        String srcAccountId = accountMigrateInfo.getOrgToAccInfoTable().get(orgId, accountNumber);
        DynamicObject migrateAccountDy = loadMigrateAccountById(srcAccountId);
        Table<Long, String, Long> orgAccNumberToAccIdTable = accountMigrateInfo.getOrgAccNumberToAccIdTable();
        // This reads the same shared table that validation may have just filled through the
        // parent-organization assignment.
        Long accountId = orgAccNumberToAccIdTable.get(orgId, accountNumber);
        DynamicObject account;
        // No id means a new account view with default values. Otherwise the cached existing view
        // is loaded and edited in place, becoming a new version or an update.
        if (Objects.isNull(accountId)) {
            account = BusinessDataServiceHelper.newDynamicObject("bd_accountview", true, null);
        } else {
            account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
        }
        return executeSave(orgTreeNode, migrateAccountDy, orgAccNumberToAccIdTable, account);
    }

    /**
     * Decides the save options, copies staging fields onto the account, and then saves it either
     * directly or through the leaf-organization version path. On success it records the id of the
     * newest version under this organization and number.
     */
    protected TaskExecutionResult<AccountOrgMigPairVO> executeSave(BiTreeNode<Long, OrgVO> orgTreeNode, DynamicObject migrateAccountDy,
                                                                   Table<Long, String, Long> orgAccNumberToAccIdTable, DynamicObject account) {
        String accountNumber = migrateAccountDy.getString("number");
        long orgId = orgTreeNode.getId();
        AccountOrgMigPairVO pairVO = new AccountOrgMigPairVO(accountNumber, orgId);
        OperateOption option = OperateOption.create();
        //最新版本, 新增流程 创建时id为空的
        if (account.getDataEntityState().getFromDatabase()) {
            option = buildOperateOption(migrateAccountDy, account);
        } else {
            option.setVariableValue("isaddnew", "1");
        }

        option.setVariableValue("isIntegration", String.valueOf(Boolean.TRUE));
        // Copying happens after the option comparison, because buildOperateOption must see the
        // account's database values to detect a change.
        migrateDyTransferToAccount(account, migrateAccountDy, orgAccNumberToAccIdTable);
        boolean isLeafOrg = isLeafOrgById(orgId);
        OperationResult operationResult;
        // Leaf organizations may turn assist-item change history into several dated versions.
        // Other organizations always get a single save.
        if (isLeafOrg) {
            operationResult = dealAssistChangeRecords(migrateAccountDy, account, option);
        } else {
            setHiddenProperty(account);
            setRealLevel(account);
            // This sets the end date on the staging object. The account's own end date is set
            // inside executeAccountSave.
            migrateAccountDy.set("enddate", AccountVersionUtil.getEndDate());
            operationResult = executeAccountSave(option, account, false, false);
        }
        if (operationResult.isSuccess()) {
            // A save may create a new version with a new id, so the current open-ended version is
            // looked up again. Its id replaces the table entry so that child accounts and lower
            // organizations resolve to it.
            DynamicObject lastVerAccount = getLastVersionAccountBySrcAccount(migrateAccountDy);
            if (lastVerAccount != null) {
                orgAccNumberToAccIdTable.put(orgId, accountNumber, lastVerAccount.getLong("id"));
            }
            return TaskExecutionResult.succeed(pairVO, "success");
        } else {
            String validateMsg = BDUtil.buildOperationResultFailedMsg(operationResult, true);
            return TaskExecutionResult.failed(pairVO, validateMsg, "E001");
        }
    }

    /**
     * With no assist-item change records for the source account, the account is saved once,
     * exactly as for a non-leaf organization. Otherwise each recorded change becomes a dated
     * version through integratedHistoryVersion.
     */
    protected OperationResult dealAssistChangeRecords(DynamicObject migrateAccountDy, DynamicObject account, OperateOption option) {
        OperationResult operationResult = null;
        String srcAccountId = migrateAccountDy.getString("srcaccount");
        DynamicObject[] assistItems = queryService.queryAssistChangeRecordsBySrcAccountIds(Collections.singleton(srcAccountId));
        if (assistItems.length == 0) {
            setHiddenProperty(account);
            setRealLevel(account);
            migrateAccountDy.set("enddate", AccountVersionUtil.getEndDate());
            operationResult = executeAccountSave(option, account, false, false);
        } else {
            operationResult = integratedHistoryVersion(migrateAccountDy, account, assistItems);
        }
        return operationResult;
    }

    /**
     * Every save gets the open-ended end date and control strategy "1". The integration context is
     * closed by try-with-resources, so its source and assist-check flag apply only to this one
     * save.
     */
    protected OperationResult executeAccountSave(OperateOption option, DynamicObject account, boolean isIgnoreAssistCheck, boolean isMigrateLeafOrgLeafAct) {
        account.set("enddate", AccountVersionUtil.getEndDate());
        account.set("ctrlstrategy", "1");
        OperationResult operationResult = new OperationResult();
        try (IgnoreIntegrationContext ctx = new IgnoreIntegrationContext()) {
            ctx.setIntegrateSource(IntegrateSource.MIDDLE_TABLE_MIGRATE);
            ctx.setIsIgnoreAssistCheck(isIgnoreAssistCheck);
            operationResult = OperationServiceHelper.executeOperate("save", "bd_accountview", new DynamicObject[]{account}, option);
        }
        return operationResult;
    }


    /**
     * Replays assist-item changes as consecutive versions of the account. Each save is followed by
     * reloading the newest version, so the next iteration edits the version just written. The
     * first failing save stops the replay and is returned.
     */
    public OperationResult integratedHistoryVersion(DynamicObject migrateAccountDy, DynamicObject account, DynamicObject[] assistItems) {
        // 校验更新保存
        boolean isEdit = account.getDataEntityState().getFromDatabase();
        // For an existing account, its current start date is the cutoff for which versions still
        // need saving. A new account has no cutoff, because the check below is skipped when not
        // editing.
        Date dbLastVerStartDate = isEdit ? account.getDate("startdate") : AccountVersionUtil.getInitBeginDate();
        OperationResult operationResult = new OperationResult();
        // Records are sorted by start date ascending, so the parsed version list is chronological
        // and its last entry is the current version.
        List<DynamicObject> assistItemsList = Arrays.stream(assistItems).sorted(Comparator.comparing(x -> x.getDate("startdate"))).collect(Collectors.toList());
        Date defaultStartDate = AccountVersionUtil.getInitBeginDate();
        // item1是变化日期，item2是辅助项变动信息
        List<Tuple<Date, String>> versionRecords = commonService.parseVersionRecords(assistItemsList);
        // 默认结束日期
        Date defaultEndDate = AccountVersionUtil.getEndDate();

        DynamicObject opAccountDy = account;
        for (int i = 0; i < versionRecords.size(); i++) {
            // The first version always starts at the initial begin date rather than its recorded
            // date, so the history has no gap at the start. For example, changes on D1 < D2 < D3
            // give versions starting at the initial begin date, D2 and D3.
            Date startDate = i == 0 ? defaultStartDate : versionRecords.get(i).item1;
            // 数据库的版本日期比 辅助项变动的日期大，就不再处理
            if (!isEdit || startDate.compareTo(dbLastVerStartDate) >= 0) {
                opAccountDy.set("startdate", startDate);
                opAccountDy.set("enddate", defaultEndDate);
                String assistInfo = versionRecords.get(i).item2;
                // 辅助项变动转换到辅助项分录
                commonService.assItemChangeInfoTransferToAssItemEntry(assistInfo, opAccountDy);
                // Each version's use organization is set to the staging record's creating
                // organization.
                opAccountDy.set("useorg", migrateAccountDy.get("createorg"));
                opAccountDy.set("useorg_id", migrateAccountDy.get("createorg_id"));
                OperateOption option = buildOperateOption(migrateAccountDy, opAccountDy);
                option.setVariableValue("isPersonalizeData", "1");
                option.setVariableValue("viewsave", "1");
                option.setVariableValue("isversion", "1");
                option.setVariableValue("bdCtrl_skipValidation", "1");
                // Intermediate versions skip the assist check. Only the last, current version is
                // saved with the check enabled.
                if (i != versionRecords.size() - 1) {
                    operationResult = executeAccountSave(option, opAccountDy, true, true);
                } else {
                    operationResult = executeAccountSave(option, opAccountDy, false, true);
                }
                if (!operationResult.isSuccess()) {
                    return operationResult;
                }
                opAccountDy = getLastVersionAccountBySrcAccount(migrateAccountDy);
            }
        }
        return operationResult;
    }

    /**
     * Levels of accounts passed through setRealLevel on this instance, keyed by account id. It
     * lets a child whose parent is known only by id still get a level. Entries are never removed
     * and persist across tasks on the same instance.
     */
    protected Map<Long, Integer> levelMap = new HashMap(10);

    /**
     * Sets level and control level for new accounts only; accounts read from the database keep
     * theirs. Each result is recorded in levelMap for later children.
     */
    protected void setRealLevel(DynamicObject dynamicObject) {
        DynamicObject parent = dynamicObject.getDynamicObject("parent");
        if (dynamicObject.getDataEntityState().getFromDatabase()) {
            return;
        }
        if (parent == null) {
            long parentId = dynamicObject.getLong("parent_id");
            // Parent known only by id: level is the recorded parent level plus one. An unrecorded
            // parent counts as level 0, so a parent at level 2 gives 3 and an unknown parent gives
            // 1.
            if (parentId != 0) {
                int plevel = levelMap.get(parentId) == null ? 0 : levelMap.get(parentId);
                dynamicObject.set("level", plevel + 1);
                dynamicObject.set("orgcontrollevel", plevel + 1);
            } else {
                dynamicObject.set("level", 1);
            }
        } else {
            // With a parent object, the control level is first raised to at least the account's
            // own level. If it is still below the parent's control level, it becomes the parent's
            // control level plus one. Example: parent level 2 with control 4, and a child with
            // control 0, gives level 3, then 3, then 5.
            dynamicObject.set("level", parent.getInt("level") + 1);
            int controLevel = dynamicObject.getInt("orgcontrollevel");
            controLevel = (controLevel >= dynamicObject.getInt("level")) ? controLevel : dynamicObject.getInt("level");
            int pControlLevel = parent.getInt("orgcontrollevel");
            int relControlLevel = (controLevel >= pControlLevel) ? controLevel : pControlLevel + 1;
            dynamicObject.set("orgcontrollevel", relControlLevel);
            dynamicObject.set("enable", parent.get("enable"));
        }
        levelMap.put(dynamicObject.getLong("id"), dynamicObject.getInt("level"));
    }

    /**
     * Derives header flags from the entries and the type. isassist is true when any entry has an
     * assist item, and accheck is true when such an entry also has enaccheck set. Entries without
     * an item are ignored.
     */
    protected void setHiddenProperty(DynamicObject dynamicObject) {
        DynamicObjectCollection checkitems = dynamicObject.getDynamicObjectCollection("checkitementry");
        boolean isAssist = false;
        boolean isAccheck = false;
        for (DynamicObject entry : checkitems) {
            DynamicObject item = entry.getDynamicObject("asstactitem");
            if (item != null) {
                isAssist = true;
                if (entry.getBoolean("enaccheck")) {
                    isAccheck = true;
                }
            }
        }
        DynamicObject accounttype = dynamicObject.getDynamicObject("accounttype");
        if (accounttype != null) {
            String type = accounttype.getString("accounttype");
            // bw is true only for the type code "5". When no account type is set, bw is left
            // unchanged.
            dynamicObject.set("bw", type.equals("5"));
        }
        dynamicObject.set("isassist", isAssist);
        dynamicObject.set("accheck", isAccheck);
    }

    /**
     * Checks run in a fixed order and the first mismatch returns. A success result means the
     * account is identical and needs no save. An empty result means the pair should go on to
     * execute.
     */
    protected Optional<TaskExecutionResult<AccountOrgMigPairVO>> validateSimpleProp(DynamicObject dbAccount, DynamicObject migrateAccountDy, boolean isLeafOrg) {
        String accountNumber = migrateAccountDy.getString("number");
        long orgId = migrateAccountDy.getLong("createorg_id");
        Map<String, String> errTypeToParams = new HashMap<>(8);
        AccountOrgMigPairVO pairVO = new AccountOrgMigPairVO(accountNumber, orgId);
        if (!dbAccount.getString("number").equals(accountNumber)) {
            errTypeToParams.put(AccountControlTips.ACCOUNT_NUM.getControlType(), SerializationUtils.toJsonString(new String[]{accountNumber}));
            return Optional.of(TaskExecutionResult.failed(pairVO, SerializationUtils.toJsonString(errTypeToParams), "E004"));
        }

        if (migrateAccountDy.getLong("accounttable_id") != dbAccount.getLong("accounttable_id")) {
            errTypeToParams.put(AccountControlTips.ACCOUNT_TABLE.getControlType(), SerializationUtils.toJsonString(new String[]{accountNumber}));
            return Optional.of(TaskExecutionResult.failed(pairVO, SerializationUtils.toJsonString(errTypeToParams), "E004"));
        }

        if (migrateAccountDy.getLong("accounttype_id") != dbAccount.getLong("accounttype_id")) {
            errTypeToParams.put(AccountControlTips.ACCOUNT_TYPE.getControlType(), SerializationUtils.toJsonString(new String[]{accountNumber}));
            return Optional.of(TaskExecutionResult.failed(pairVO, SerializationUtils.toJsonString(errTypeToParams), "E004"));
        }

        if (!Objects.equals(migrateAccountDy.getString("pltype"), dbAccount.getString("pltype"))) {
            errTypeToParams.put(AccountControlTips.PLTYPE.getControlType(), SerializationUtils.toJsonString(new String[]{accountNumber}));
            return Optional.of(TaskExecutionResult.failed(pairVO, SerializationUtils.toJsonString(errTypeToParams), "E004"));
        }
        //核算组织作用域为叶子组织的不做 属性是否完全一致的校验了走创建变更记录的逻辑
        if (isLeafOrg && migrateAccountDy.getBoolean("isleaf")) {
            String srcAccountId = migrateAccountDy.getString("srcaccount");
            DynamicObject[] assistItems = queryService.queryAssistChangeRecordsBySrcAccountIds(Collections.singleton(srcAccountId));
            if (assistItems.length > 0) {
                List<DynamicObject> assistItemsList = Arrays.stream(assistItems).sorted(Comparator.comparing(x -> x.getDate("startdate"))).collect(Collectors.toList());
                // The list is sorted ascending, so the last index holds the most recent change
                // record.
                DynamicObject lastVersionRecord = assistItemsList.get(assistItems.length - 1);
                Date changeDate = lastVersionRecord.getDate("startdate");
                Date startDate = dbAccount.getDate("startdate");
                if (changeDate.compareTo(startDate) == 0 && accountPropIsEqual(migrateAccountDy, dbAccount)) {
                    errTypeToParams.put(AccountControlTips.NO_REPATED.getControlType(), SerializationUtils.toJsonString(new String[]{accountNumber}));
                    return Optional.of(TaskExecutionResult.succeed(pairVO, SerializationUtils.toJsonString(errTypeToParams)));
                }
            } else {
                if (accountPropIsEqual(migrateAccountDy, dbAccount)) {
                    errTypeToParams.put(AccountControlTips.NO_REPATED.getControlType(), SerializationUtils.toJsonString(new String[]{accountNumber}));
                    return Optional.of(TaskExecutionResult.succeed(pairVO, SerializationUtils.toJsonString(errTypeToParams)));
                }
            }
        } else if (accountPropIsEqual(migrateAccountDy, dbAccount)) {
            errTypeToParams.put(AccountControlTips.NO_REPATED.getControlType(), SerializationUtils.toJsonString(new String[]{accountNumber}));
            return Optional.of(TaskExecutionResult.succeed(pairVO, SerializationUtils.toJsonString(errTypeToParams)));
        }
        return Optional.empty();
    }

    /**
     * An empty or missing list of creating organizations is not treated as a restriction. Only a
     * non-empty list lacking this organization fails with ORG_PERMISSION.
     */
    protected Optional<TaskExecutionResult<AccountOrgMigPairVO>> checkBaseDataCreationPerm(long orgId, AccountOrgMigPairVO pairVO, DynamicObject migrateAccountDy) {
        Supplier<List<Long>> createOrgSupplier = () -> BaseDataServiceHelper.getCreateOrgList("bd_accountview", "fibd");
        List<Long> createOrgs = createOrgSupplier.get();
        if (!CollectionUtils.isEmpty(createOrgs) && !createOrgs.contains(orgId)) {
            DynamicObject useOrg = migrateAccountDy.getDynamicObject("useorg");
            OrmLocaleValue orgNameInfo = (OrmLocaleValue) useOrg.get("name");
            // The error parameter is the Simplified Chinese text of the staging record's
            // use-organization name.
            String orgName = orgNameInfo.get("zh_CN");
            Map<String, String> errTypeToParams = new HashMap<>(8);
            errTypeToParams.put(AccountControlTips.ORG_PERMISSION.getControlType(), SerializationUtils.toJsonString(new String[]{orgName}));
            return Optional.of(TaskExecutionResult.failed(pairVO, SerializationUtils.toJsonString(errTypeToParams), "E004"));
        }
        return Optional.empty();
    }

    /**
     * Builds save flags. isaddnew marks a new account. isversion is set when properties differ
     * from the staging record. For an unchanged account below level 1, the flags come instead from
     * how it relates to its parent.
     */
    protected OperateOption buildOperateOption(DynamicObject migrateAccountDy, DynamicObject account) {
        long orgId = migrateAccountDy.getLong("createorg_id");
        OperateOption operateOption = OperateOption.create();
        if (!account.getDataEntityState().getFromDatabase()) {
            operateOption.setVariableValue("isaddnew", "1");
        }
        if (account != null && !accountPropIsEqual(account, migrateAccountDy)) {
            operateOption.setVariableValue("isversion", "1");
        } else {
            if (account.getInt("level") != 1) {
                DynamicObject parentDy = account.getDynamicObject("parent");
                if (parentDy != null) {
                    long parentCreateOrgId = parentDy.getLong("createorg_id");
                    // A parent created by a different organization than the staging record's
                    // creating organization also forces a versioned save.
                    if (orgId != parentCreateOrgId) {
                        operateOption.setVariableValue("isversion", "1");
                    }
                    // A parent that is currently a leaf sets isimportaddleaf, because this save
                    // adds a child beneath it.
                    if (parentDy.getBoolean("isleaf")) {
                        operateOption.setVariableValue("isimportaddleaf", "1");
                    }
                }
            }
        }
        return operateOption;
    }

    /**
     * Each context goes through execute in turn, with the batch run through BatchProcessHelper
     * under the given task type. The batch size and the elapsed milliseconds are logged.
     */
    @Override
    public List<TaskExecutionResult<AccountOrgMigPairVO>> batchExecute(List<TaskContext> taskContexts) {
        if (CollectionUtils.isEmpty(taskContexts)) {
            return Collections.EMPTY_LIST;
        }
        long tick = System.currentTimeMillis();
        List<TaskExecutionResult<AccountOrgMigPairVO>> taskExecutionResults = BatchProcessHelper.batchHandle(TaskType.FIBD_ACCOUNT_HEALTH_CHECK_TASK, taskContexts, x -> x.stream().map(this::execute).collect(Collectors.toList()));
        LOG.info("adding_assist_batch size: " + taskContexts.size() + " cost: " + (System.currentTimeMillis() - tick));
        return taskExecutionResults;
    }


    /**
     * Returns the pair (parent organization's account id, parent organization id), or null when
     * the parent organization has no account of this number.
     */
    protected Tuple<Long, Long> getParentOrgCurrAccId(String accountNumber, BiTreeNode<Long, OrgVO> treeNode, Table<Long, String, Long> orgAccNumberToAccIdTable) {
        Long pOrgId = treeNode.getParentId();
        Long pOrgAccountId = orgAccNumberToAccIdTable.get(pOrgId, accountNumber);
        if (Objects.isNull(pOrgAccountId)) {
            return null;
        }
        return new Tuple<>(pOrgAccountId, pOrgId);
    }


    /**
     * Copies each staging property onto the account, with special handling for entries, start
     * date, organizations, leaf flag, parent and names. The remaining properties are copied by
     * name.
     */
    protected void migrateDyTransferToAccount(DynamicObject account, DynamicObject migrateAccountDy, Table<Long, String, Long> orgAccNumberToAccIdTable) {
        Date dbStartDate = account.getDate("startdate");
        Date startDate = migrateAccountDy.getDate("startdate");
        DataEntityPropertyCollection propertyies = migrateAccountDy.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : propertyies) {
            boolean isEntryProp = property instanceof EntryProp;
            // Entry properties are merged row by row on their key field. Any entry other than
            // checkitementry is merged as currencyentry.
            if (isEntryProp) {
                if (property.getName().equals("checkitementry")) {
                    dealEntryProp(migrateAccountDy, account, "checkitementry", "asstactitem");
                } else {
                    dealEntryProp(migrateAccountDy, account, "currencyentry", "currency");
                }
                continue;
            }
            if ("startdate".equals(property.getName())) {
                if (startDate != null && (dbStartDate == null || dbStartDate.compareTo(startDate) != 0)) {
                    account.set(property, startDate);
                }
                continue;
            }
            //以下字段父类中也有 先走自己的会计账户字段
            //创建组织和使用组织分情况处理
            if (AccountMigrate.DIFFERENCE_PROPERTIES.contains(property.getName())) {
                continue;
            } else if ("createorg".equals(property.getName()) || "createorg_id".equals(property.getName())) {
                if (!account.getDataEntityState().getFromDatabase()) {
                    account.set(property, migrateAccountDy.get(property));//父类中的 创建组织字段
                    account.set("org", migrateAccountDy.get(property));//会计账户的 创建组织字段
                }
                account.set("useorg", migrateAccountDy.get(property));//父类的 使用组织字段
                continue;
            } else if ("isleaf".equals(property.getName()) && !account.getDataEntityState().getFromDatabase()) {
                account.set("isleaf", Boolean.TRUE);
                continue;
            } else if (("parent".equals(property.getName()) || "parent_id".equals(property.getName())) && account.getInt("level") > 1) {
                //父级处理
                String longNumber = migrateAccountDy.getString("longnumber");
                String[] numbers = longNumber.split("_");
                String pAccNumber = numbers.length > 1 ? numbers[numbers.length - 2] : numbers[0];
                Long parentId = orgAccNumberToAccIdTable.get(migrateAccountDy.getLong("createorg_id"), pAccNumber);
                DynamicObject parentDy = BusinessDataServiceHelper.loadSingleFromCache(parentId, "bd_accountview");
                account.set("parent_id", parentId);
                account.set("parent", parentDy);
                continue;
            } else if ("name".equals(property.getName()) || "fullname".equalsIgnoreCase(property.getName())) {
                account.set("name", migrateAccountDy.getLocaleString("name"));
                continue;
            }
            if (property instanceof DynamicLocaleProperty) {
                continue;
            }
            account.set(property, migrateAccountDy.get(property.getName()));
        }
    }

    /**
     * Merges a staging entry collection into the account's entry collection, matching rows by the
     * id of keyFieldName. Matched rows get every property copied, and unmatched staging rows are
     * added as new rows.
     */
    public static void dealEntryProp(DynamicObject migrateAccountDy, DynamicObject account, String entryMark, String keyFieldName) {
        DynamicObjectCollection migrateEntry = migrateAccountDy.getDynamicObjectCollection(entryMark);
        DynamicObjectCollection accountEntry = account.getDynamicObjectCollection(entryMark);
        if (migrateEntry.isEmpty() && accountEntry.isEmpty()) {
            return;
        }
        //原始数据为空则清空account分录数据即可
        if (migrateEntry.isEmpty() && !accountEntry.isEmpty()) {
            accountEntry.clear();
        }
        List<Long> accountEntryItemIds = new ArrayList<>(8);
        List<Long> migrateAsstItemIds = new ArrayList<>(8);
        if (!migrateEntry.isEmpty()) {
            migrateAsstItemIds = BDUtil.getKeyFieldIdsInEntry(migrateEntry, keyFieldName);
        }
        if (!accountEntry.isEmpty()) {
            accountEntryItemIds = BDUtil.getKeyFieldIdsInEntry(accountEntry, keyFieldName);
        }
        Set<DynamicObject> deletEntrys = new HashSet<>(8);
        for (DynamicObject enrty : migrateEntry) {
            DynamicObject assistItem = enrty.getDynamicObject(keyFieldName);
            long assistItemId = assistItem.getLong("id");
            // Staging rows whose key object has id 0 are ignored, and never added or matched.
            if (assistItemId == 0) {
                continue;
            }
            if (!accountEntry.isEmpty() && accountEntryItemIds.contains(assistItemId)) {
                for (DynamicObject accEntry : accountEntry) {
                    DynamicObject existAssistItem = accEntry.getDynamicObject(keyFieldName);
                    long existAssistItemId = existAssistItem.getLong("id");
                    if (existAssistItemId == assistItemId) {
                        DataEntityPropertyCollection properties = accEntry.getDynamicObjectType().getProperties();
                        for (IDataEntityProperty property : properties) {
                            accEntry.set(property, enrty.get(property.getName()));
                        }
                    }
                }
            } else {
                DynamicObject dynamicObject = accountEntry.addNew();
                DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
                for (IDataEntityProperty property : properties) {
                    dynamicObject.set(property, enrty.get(property.getName()));
                }
            }
        }
        // Account rows whose key is absent from the staging keys are collected first and removed
        // after the loop, so the collection is not changed while it is being iterated.
        for (DynamicObject accEntry : accountEntry) {
            DynamicObject existAssistItem = accEntry.getDynamicObject(keyFieldName);
            if (existAssistItem != null && !migrateAsstItemIds.contains(existAssistItem.getLong("id"))) {
                //原始entry中没有记录需要删除
                deletEntrys.add(accEntry);
            }
        }
        if (!deletEntrys.isEmpty()) {
            accountEntry.removeAll(deletEntrys);
        }
    }

    /**
     * Header properties (excluding entries) are compared first, and entries are compared only when
     * those maps are equal.
     */
    protected boolean accountPropIsEqual(DynamicObject dynamicObject, DynamicObject dbDynamicObject) {
        Map<String, Object> accountProp = AccountVersionControlChecker.getWithoutEntryAccountProp(dynamicObject);
        Map<String, Object> dbAccountProp = AccountVersionControlChecker.getWithoutEntryAccountProp(dbDynamicObject);
        if (!dbAccountProp.equals(accountProp)) {
            return false;
        }
        return AccountVersionControlChecker.compareAccountEntryIsEqual(dynamicObject, dbDynamicObject);
    }

    /**
     * Cached per thread by source account id, so validation and execution of the same pair share
     * one loaded staging record.
     */
    public DynamicObject loadMigrateAccountById(String srcAccountId) {
        return (DynamicObject) ThreadCache.get(srcAccountId, () -> BusinessDataServiceHelper.loadSingle("bd_account_migrate", new QFilter("srcaccount", "=", srcAccountId).toArray()));
    }

    /**
     * Fails with NO_PARENT, carrying the organization name and account number, when an account
     * above level 1 has no id in its organization and neither does its parent number. The parent
     * number comes from the long number, as in migrateDyTransferToAccount.
     */
    protected Optional validateParentAccountMissed(AccountMigrateVO migrateVO, String orgName,
                                                   AccountOrgMigPairVO pairVO, Table<Long, String, Long> orgAccNumberToAccIdTable) {
        String accountNumber = migrateVO.getNumber();
        // The organization comes from the account VO, not from the organization tree node used for
        // pairVO.
        long orgId = migrateVO.getOrgId();
        if (Objects.isNull(orgAccNumberToAccIdTable.get(orgId, accountNumber))) {
            if (migrateVO.getLevel() > 1) {
                String longNumber = migrateVO.getLongNumber();
                String[] numbers = longNumber.split("_");
                String pAccNumber = numbers.length > 1 ? numbers[numbers.length - 2] : numbers[0];
                if (Objects.isNull(orgAccNumberToAccIdTable.get(orgId, pAccNumber))) {
                    Map<String, String> errTypeToParams = new HashMap<>(8);
                    errTypeToParams.put(AccountControlTips.NO_PARENT.getControlType(), SerializationUtils.toJsonString(new String[]{orgName, accountNumber}));
                    return Optional.of(TaskExecutionResult.failed(pairVO, SerializationUtils.toJsonString(errTypeToParams), "E004"));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Finds the open-ended version, with end date equal to the standard end date, for this number,
     * account table and creating organization. If several rows match, the last one read wins.
     */
    protected DynamicObject getLastVersionAccountBySrcAccount(DynamicObject migrateAccount) {
        String accountNumber = migrateAccount.getString("number");
        long orgId = migrateAccount.getLong("createorg_id");
        long accountTableId = migrateAccount.getLong("accounttable_id");
        AccountQueryServiceImpl accountQueryService = new AccountQueryServiceImpl();
        QFilter filter = new QFilter("number", "=", accountNumber);
        filter.and(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        filter.and(new QFilter("accounttable_id", "=", accountTableId));
        long accountId = 0L;
        try (DataSet dataSet = accountQueryService.queryAccount(Collections.singleton(orgId), 0L, accountTableId, Collections.singletonList(filter), "id")) {
            while (dataSet.hasNext()) {
                accountId = dataSet.next().getLong("id");
            }
        }
        return BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
    }

    /**
     * Skips when a non-empty selection lacks the number, or when a non-empty used set lacks it.
     * For example, selection {1001} with account 1002 skips, while an empty selection never causes
     * a skip.
     */
    protected boolean isSkipNode(String accountNumber, Set<String> selectActNumbers, Set<String> currOrgUsedAccNumbers) {
        //判断当前账户不在勾选范围内  或者账户没有业务数据
        boolean isNotSelected = !CollectionUtils.isEmpty(selectActNumbers) && !selectActNumbers.contains(accountNumber);
        boolean isNotUsedByCurrOrg = !CollectionUtils.isEmpty(currOrgUsedAccNumbers) && !currOrgUsedAccNumbers.contains(accountNumber);
        return isNotSelected || isNotUsedByCurrOrg;
    }

    /**
     * The leaf-organization answer is cached per thread by organization id, so repeated pairs in
     * one organization query it once.
     */
    protected boolean isLeafOrgById(long orgId) {
        return (boolean) ThreadCache.get(orgId, () -> BDUtil.isLeafOrg(orgId));
    }

}
