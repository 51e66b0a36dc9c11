/*
 * Turns a stored account-table versioning record into an AccountTableRef that pairs each source
 * account with a target account and the default dimension values to carry over.
 * castFromDynamicObject reads the mapping entries twice. The first pass checks that the accounts
 * are filled in and groups the dimension values by base-data entity. The second pass loads the
 * accounts the org can use on the version date from both tables and checks each pair. Errors are
 * collected into one list and thrown together by throwKDBizException, which adds a hint when the
 * calling org did not create the record. A null DisableParam selects the stricter enable checks.
 */
package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.MasterBaseDataUtils;
import kd.fi.bd.util.QFBuilder;

/**
 * 会计科目表版本化转换工具
 **/
public class AccountTableRefCastUtils {

    /**
     * Used only when DebugTrace is enabled, to log the id sets that caused a source or target
     * mismatch.
     */
    private static final Log logger = LogFactory.getLog(AccountTableRefCastUtils.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call here.
     */
    private static final String FI_BD_COMMON = "fi-bd-common";

    private AccountTableRefCastUtils() {
    }

    /**
     * Joins number and name with no separator, using only the properties the object has. For
     * example, number "1001" and name "Cash" give "1001Cash". A null account gives an empty
     * string, so error messages never fail on a missing account.
     */
    public static String getAccountInfo(DynamicObject account) {
        if (account == null) {
            return "";
        }
        String result = "";
        if (account.containsProperty("number")) {
            result += account.getString("number");
        }
        if (account.containsProperty("name")) {
            result += account.getString("name");
        }
        return result;
    }

    private static final String[] ARG_FIELDS = new String[]{"iscash", "isbank", "iscashequivalent", "isqty"};

    /**
     * In enable mode (disableParam null), every row needs a target account, and accounts are
     * matched by "id". Dimension values must also be usable by orgId, and account types, currency
     * scope and contact dimensions are compared. In disable mode, accounts are matched by
     * "masterid" and most of those checks are skipped. The mapping is added to the result only for
     * rows that pass every check. Throws KDBizException with all collected messages rather than
     * stopping at the first bad row.
     */
    protected static AccountTableRef castFromDynamicObject(DynamicObject accountTableRefDO, Date versionDate, long orgId,
                                                         DisableParam disableParam) throws KDBizException {
        // Only affects the wording of the thrown error: a non-owner org gets an extra leading
        // hint.
        boolean isOwner = orgId == accountTableRefDO.getLong("createorg_id");
        boolean isEnable = Objects.isNull(disableParam);
        // A partial change is a disable that keeps the record and really disables. In that case
        // only rows flagged "ischange" are added to the result.
        boolean isPartChange = !isEnable && !disableParam.isDeleteRecord() && disableParam.isRealDisable();
        DynamicObjectCollection mappingEntries = accountTableRefDO.getDynamicObjectCollection("mappingentry");
        int size = mappingEntries.size();
        List<String> errorMsgs = new ArrayList<>(size);
        //用于提前加载辅助资料的基础数据
        Map<String, Set<Long>> flexValues = new HashMap<>(size);
        Set<Long> srcAccountSet = new HashSet<>(8);
        Set<Long> targetAccountSet = new HashSet<>(8);
        // First pass: gathers source and target ids for the set comparisons below, and the default
        // dimension values that need an org-usability query.
        for (DynamicObject row : mappingEntries) {
            row.getString("seq");
            DynamicObject oldAccount = row.getDynamicObject("oldaccount");
            DynamicObject newAccount = row.getDynamicObject("newaccount");
            if (Objects.isNull(oldAccount)) {
                errorMsgs.add(ResManager.loadKDString("分录中源科目未填写。", "AccountTableRefCastUtils_0", FI_BD_COMMON));
                continue;
            }
            srcAccountSet.add(oldAccount.getLong("id"));
            // The source id is recorded before this check, so in disable mode a row with no target
            // still counts toward the source coverage set.
            if (isEnable && Objects.isNull(newAccount)) {
                errorMsgs.add(ResManager.loadKDString("分录中目标科目未填写。", "AccountTableRefCastUtils_1", FI_BD_COMMON));
                continue;
            }
            if (Objects.nonNull(newAccount)) {
                targetAccountSet.add(newAccount.getLong("id"));
            }
            //收集核算维度默认值
            DynamicObjectCollection flexDefVals = row.getDynamicObjectCollection("assgrpentry");
            for (DynamicObject flexDefVal : flexDefVals) {
                String value = flexDefVal.getString("value");
                if (StringUtils.isBlank(value)) {
                    continue;
                }
                DynamicObject assistType = flexDefVal.getDynamicObject("assisttype");
                String entityId = null;
                String valueType = assistType.getString("valuetype");
                // Only valuetype "1" (base data named by the value source's number) and "2"
                // (assistant data) are collected. Other dimension types are never queried and keep
                // their raw value later.
                if ("1".equals(valueType)) {
                    entityId = assistType.getString("valuesource.number");
                } else if ("2".equals(valueType)) {
                    //辅助资料
                    entityId = "bos_assistantdata_detail";
                }
                if (StringUtils.isNotBlank(entityId)) {
                    // Groups the ids by entity so each entity needs one query. Long.valueOf
                    // requires the stored value to be numeric.
                    flexValues.compute(entityId, (k, v) -> {
                        if (Objects.isNull(v)) {
                            v = new HashSet<>(10);
                        }
                        v.add(Long.valueOf(value));
                        return v;
                    });
                }
            }
        }
            // Reports missing-account errors before any database work, since later steps assume
            // every row has a source account.
            throwKDBizException(errorMsgs, isOwner);
        //加载当前组织可用的基础资料
        QFBuilder qfBuilder = new QFBuilder();
        Map<String, List<String>> curOrgCanUseFlexValues = new HashMap<>(flexValues.size());
        Map<String, Map<String, Long>> entityIdMasterIdMap = new HashMap<>(flexValues.size());
        // Usability lists are built only in enable mode. In disable mode the map stays empty and
        // every value is accepted later.
        if (isEnable) {
            for (Map.Entry<String, Set<Long>> entry : flexValues.entrySet()) {
                Set<Long> values = entry.getValue();
                if (values.isEmpty()) {
                    continue;
                }
                String entityId = entry.getKey();
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                // An entity with no org filter gets no entry in curOrgCanUseFlexValues. The null
                // check later then treats all of its values as usable.
                if (Objects.isNull(baseDataFilter)) {
                    continue;
                }
                qfBuilder.clear();
                qfBuilder.add("id", "in", values);
                qfBuilder.add(baseDataFilter);
                // A limit of -1 returns every matching key. The result holds only the requested
                // ids that pass the org's base-data filter.
                List<Object> canUseValues = QueryServiceHelper.queryPrimaryKeys(entityId, qfBuilder.toArray(), null, -1);
                Map<Object, Long> idMasterIdMap = MasterBaseDataUtils.batchGetMasterIds(entityId, canUseValues.toArray());
                //ID -> 主数据ID；取不到主数据ID时使用原ID
                if (!idMasterIdMap.isEmpty()) {
                    // Keys are converted to strings so they can be looked up directly by the
                    // string value stored in the mapping row.
                    entityIdMasterIdMap.put(entityId, idMasterIdMap.entrySet().stream().collect(Collectors.toMap(x -> x.getKey().toString(), Map.Entry::getValue)));
                }
                curOrgCanUseFlexValues.put(entityId, canUseValues.stream().map(Object::toString).collect(Collectors.toList()));
            }
        }
        AccountRef accountRef = new AccountRef();
        long oldTabId = accountTableRefDO.getLong("oldacttable_id");
        // Loads the accounts the org can use in the source table as of versionDate. Both the
        // coverage check and the per-row lookup depend on this list.
        List<DynamicObject> oldAccountDOs = AccountUtils.getAccountDOs(orgId, oldTabId, versionDate, null);
        if (oldAccountDOs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("源科目表当前启用日期没有可用的科目。", "AccountTableRefCastUtils_2", FI_BD_COMMON));
        }
        //检查所有的源科目是否都能找到对应的科目（防止有新增/删除科目的情况）
        if (isEnable) {
            // Every source-table account must be mapped. For example, if the table holds {1,2,3}
            // and the rows map {1,2}, the leftover {3} raises the error. Mapped ids missing from
            // the table are instead reported per row in the second pass.
            Set<Long> allSrcAccountSet = oldAccountDOs.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            allSrcAccountSet.removeAll(srcAccountSet);
            if (!CollectionUtils.isEmpty(allSrcAccountSet)) {
                if (DebugTrace.enable()) {
                    logger.info("currOrg allSrcAccountSet : {}", allSrcAccountSet);
                    logger.info("currOrg srcAccountSet : {}", srcAccountSet);
                }
                throw new KDBizException(ResManager.loadKDString("当前组织源科目已发生增减变动，请点开科目表版本化方案，点击更新科目后维护对照信息。", "AccountTableRefCastUtils_21", FI_BD_COMMON));
            }
        }
        // Enable mode matches the exact account version by id. Disable mode matches by master id,
        // so a later version of the same account still resolves.
        String field = isEnable ? "id" : "masterid";
        // If two loaded accounts share a key, the later one in the list wins instead of toMap
        // throwing.
        Map<Long, DynamicObject> oldMasterId2oldAccountDOs = oldAccountDOs.stream().collect(Collectors.toMap(x -> x.getLong(field), x -> x, (oldVal, newVal) -> newVal));
        //获取目标科目表科目放入map
        long newTabId = accountTableRefDO.getLong("newacttable_id");
        List<DynamicObject> newAccountDOs = AccountUtils.getAccountDOs(orgId, newTabId, versionDate, null);
        if (newAccountDOs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("目标科目表当前启用日期没有可用的科目。", "AccountTableRefCastUtils_3", FI_BD_COMMON));
        }
        Map<Long, DynamicObject> newMasterId2newAccountDOs = newAccountDOs.stream().collect(Collectors.toMap(x -> x.getLong(field), x -> x, (oldVal, newVal) -> newVal));
        //检查所有的Target是否都能找到对应的科目(防止科目被版本化或者多次更新导致引用关系变化)
        if (isEnable) {
            // This check runs the other way from the source one: every mapped target must still be
            // among the loaded target-table accounts. Extra target accounts that are not mapped
            // are allowed.
            Set<Long> allTargetAccounts = newAccountDOs.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            targetAccountSet.removeAll(allTargetAccounts);
            if (!CollectionUtils.isEmpty(targetAccountSet)) {
                if (DebugTrace.enable()) {
                    logger.info("currOrg allTargetAccounts : {}", allTargetAccounts);
                    logger.info("currOrg targetAccountSet : {}", targetAccountSet);
                }
                throw new KDBizException(ResManager.loadKDString("当前组织目标科目已发生版本变化，请点开科目表版本化方案，点击更新科目后维护对照信息。", "AccountTableRefCastUtils_22", FI_BD_COMMON));
            }
        }
        //是否校验科目类型
        boolean checkAccountType = accountTableRefDO.getBoolean("checkaccounttype");
        // Caches account types across rows, so only a pair that has not been seen before triggers
        // a query.
        Map<Long, DynamicObject> accountTypeMap = new HashMap<>(10);
        // Second pass: resolves each row against the loaded accounts and runs the pairwise checks.
        // A failing row records an error and moves to the next row.
        for (DynamicObject row : mappingEntries) {
            row.getString("seq");
            DynamicObject oldAccountDO = row.getDynamicObject("oldaccount");
            DynamicObject newAccountDO = row.getDynamicObject("newaccount");
            if (Objects.isNull(oldAccountDO)) {
                continue;
            }
            long oldMasterId = oldAccountDO.getLong(field);
            DynamicObject oldAccount = oldMasterId2oldAccountDOs.get(oldMasterId);
            if (Objects.isNull(oldAccount)) {
                String oldActDOInfo = getAccountInfo(oldAccountDO);
                errorMsgs.add(String.format(ResManager.loadKDString("分录中源科目（%s）找不到对应组织使用的科目。", "AccountTableRefCastUtils_4", FI_BD_COMMON), oldActDOInfo));
                continue;
            }
            // Only reachable in disable mode, because enable mode already rejected rows without a
            // target. Such a row adds no mapping.
            if (Objects.isNull(newAccountDO)) {
                //禁用情况下，可能未填写目标科目
                continue;
            }
            long newAccountId = newAccountDO.getLong(field);
            DynamicObject newAccount = newMasterId2newAccountDOs.get(newAccountId);
            if (Objects.isNull(newAccount)) {
                String newActDOInfo = getAccountInfo(newAccountDO);
                errorMsgs.add(String.format(ResManager.loadKDString("分录中目标科目（%s）找不到对应组织使用的科目。", "AccountTableRefCastUtils_5", FI_BD_COMMON), newActDOInfo));
                continue;
            }
            // The long number is recorded before the type, currency and dimension checks. A row
            // that fails them still leaves an entry here, keyed by id or master id according to
            // field.
            accountRef.getAccountLongNumberRef().put(newAccountId, newAccountDO.getString("longnumber"));
            if (isEnable) {
                //检查科目科目类型（ACCOUNTTYPE）是否一致
                if (checkAccountType) {
                    long oldAccountTypeId = oldAccount.getLong("accounttype_id");
                    long newAccountTypeId = newAccount.getLong("accounttype_id");
                    DynamicObject oldType = accountTypeMap.get(oldAccountTypeId);
                    DynamicObject newType = accountTypeMap.get(newAccountTypeId);
                    // On a cache miss, both types are loaded in one query and the cache is filled
                    // for later rows.
                    if (oldType == null || newType == null) {
                        DynamicObjectCollection accountTypeColl = QueryServiceHelper.query("bd_accounttype",
                                "id,accounttype",
                                new QFilter("id", "in", Arrays.asList(oldAccountTypeId, newAccountTypeId)).toArray());
                        for (DynamicObject accountType : accountTypeColl) {
                            accountTypeMap.put(accountType.getLong("id"), accountType);
                        }
                        oldType = accountTypeMap.get(oldAccountTypeId);
                        newType = accountTypeMap.get(newAccountTypeId);
                    }
                    // A type that cannot be loaded is reported as a mismatch, the same as two
                    // different accounttype values.
                    if (oldType == null || newType == null || !oldType.getString("accounttype").equals(newType.getString("accounttype"))) {
                        errorMsgs.add(String.format(ResManager.loadKDString("分录中目标科目（%1$s）与源科目（%2$s）科目类型不一致。", "AccountTableRefCastUtils_8", FI_BD_COMMON),
                                getAccountInfo(newAccount), getAccountInfo(oldAccount)));
                        continue;
                    }
                }
                //检查目标科目币种核算范围是否包含源科目币种核算范围
                if (AccountVersionControlChecker.accountCurrencyControlCheck(oldAccount, newAccount)) {
                    errorMsgs.add(String.format(ResManager.loadKDString("分录中目标科目（%1$s）币种核算范围未包含源科目（%2$s）币种核算范围。", "AccountTableRefCastUtils_23", FI_BD_COMMON),
                            getAccountInfo(newAccount), getAccountInfo(oldAccount)));
                    continue;
                }
            }
            //检查往来核算维度是否一致
            DynamicObjectCollection oldAssgrpEntries = oldAccount.getDynamicObjectCollection("checkitementry");
            DynamicObjectCollection newAssgrpEntries = newAccount.getDynamicObjectCollection("checkitementry");
            // Only compared when both accounts have contact checking on. The list holds the
            // dimension items marked enaccheck.
            if (isEnable && oldAccount.getBoolean("accheck") && newAccount.getBoolean("accheck")) {
                List<Long> oldAccountAcItems = oldAssgrpEntries.stream().filter(x -> x.getBoolean("enaccheck")).map(x -> x.getLong("asstactitem_id")).collect(Collectors.toList());
                List<Long> newAccountAcItems = newAssgrpEntries.stream().filter(x -> x.getBoolean("enaccheck")).map(x -> x.getLong("asstactitem_id")).collect(Collectors.toList());
                // The size check catches an extra or missing item, and removeAll catches a swap.
                // For example, old [A,B] and new [A,C] have the same size, but removeAll leaves
                // [B], so the row fails.
                if (oldAccountAcItems.size() != newAccountAcItems.size()) {
                    errorMsgs.add(String.format(ResManager.loadKDString("分录中目标科目（%1$s）与源科目（%2$s）往来核算维度不一致。","AccountTableRefCastUtils_24", FI_BD_COMMON),
                            getAccountInfo(newAccount), getAccountInfo(oldAccount)));
                    continue;
                }
                oldAccountAcItems.removeAll(newAccountAcItems);
                if (!oldAccountAcItems.isEmpty()) {
                    errorMsgs.add(String.format(ResManager.loadKDString("分录中目标科目（%1$s）与源科目（%2$s）往来核算维度不一致。","AccountTableRefCastUtils_17", FI_BD_COMMON),
                            getAccountInfo(newAccount), getAccountInfo(oldAccount)));
                    continue;
                }
            }

            //分录核算维度重复性判断
            long count = row.getDynamicObjectCollection("assgrpentry").stream()
                    .collect(Collectors.groupingBy(x -> x.getLong("assisttype_id")))
                    .values().stream().filter(x -> x.size() > 1).count();
            if (count > 0) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中源科目（%s）核算维度设置重复。", "AccountTableRefCastUtils_19", FI_BD_COMMON), getAccountInfo(oldAccount)));
                continue;
            }
            //核算维度值校验,检查分录中分配了值的核算维度是否存在、当前组织是否可用及必录核算维度是否设置了默认值。
            Map<Long, String> rowFlexValues = row.getDynamicObjectCollection("assgrpentry").stream().collect(Collectors.toMap(x -> x.getLong("assisttype_id"), x -> x.getString("value")));
            // Maps each source dimension to whether it is required. If a dimension repeats, its
            // last entry wins.
            Map<Long, Boolean> oldAssists2mustInput = oldAssgrpEntries.stream().collect(Collectors.toMap(x -> x.getLong("asstactitem_id"), x -> x.getBoolean("isrequire"), (oldVal, newVal) -> newVal));
            boolean isCheckPass = true;
            Map<String,Object> assgrpMap = new HashMap<>(rowFlexValues.size());
            // Walks the target account's dimensions. Any row value for a dimension the target
            // lacks is dropped, and assgrpMap is keyed by the target's flexfield.
            for (DynamicObject newAssgrpEntry : newAssgrpEntries) {
                DynamicObject assistItem = newAssgrpEntry.getDynamicObject("asstactitem");
                if (Objects.isNull(assistItem)) {
                    //防止脏数据
                    continue;
                }
                long newAssistId = assistItem.getLong("id");
                String value = rowFlexValues.get(newAssistId);
                if (StringUtils.isNotBlank(value)) {
                    //替换核算维度值
                    String entityId = null;
                    String valueType = assistItem.getString("valuetype");
                    if ("1".equals(valueType)) {
                        entityId = assistItem.getString("valuesource.number");
                    } else if ("2".equals(valueType)) {
                        //辅助资料
                        entityId = "bos_assistantdata_detail";
                    }
                    // A dimension that is not base data (no entity resolved) keeps its raw string
                    // value.
                    if (!StringUtils.isNotBlank(entityId)) {
                        //非基础资料类型，直接使用原值
                        assgrpMap.put(assistItem.getString("flexfield"), value);
                        continue;
                    }
                    // A value is accepted in disable mode, when the entity has no usability list,
                    // or when the list contains it. If the entity was queried and none of its
                    // values are usable, the list exists but is empty, so the row fails.
                    if (!isEnable || Objects.isNull(curOrgCanUseFlexValues.get(entityId))
                            || curOrgCanUseFlexValues.get(entityId).contains(value)) {
                        Map<String, Long> idMasterIdMap = entityIdMasterIdMap.get(entityId);
                        if (idMasterIdMap != null) {
                            Long masterId = idMasterIdMap.get(value);
                            // Stores the master id when one is known and non-zero. Otherwise it
                            // stores the original id, so a value with id 5 and master id 0 is
                            // stored as 5.
                            if (masterId == null || masterId == 0) {
                                assgrpMap.put(assistItem.getString("flexfield"), Long.valueOf(value));
                            } else {
                                assgrpMap.put(assistItem.getString("flexfield"), masterId);
                            }
                        } else {
                            assgrpMap.put(assistItem.getString("flexfield"), Long.valueOf(value));
                        }
                    } else {
                        errorMsgs.add(String.format(ResManager.loadKDString("分录中源科目（%1$s）\"%2$s\"核算维度默认值当前组织不可用。", "AccountTableRefCastUtils_11", FI_BD_COMMON), getAccountInfo(oldAccount), assistItem.getString("name")));
                        isCheckPass = false;
                        break;
                    }
                } else {
                    // A blank value is an error only in enable mode, when the target requires the
                    // dimension and the source did not. If the source was already required, or the
                    // dimension is new but optional, the blank is allowed.
                    if (isEnable) {
                        boolean newMustInput = newAssgrpEntry.getBoolean("isrequire");
                        Boolean oldMustInput = oldAssists2mustInput.get(newAssistId);
                        if (Objects.isNull(oldMustInput) || !oldMustInput) {
                            if (newMustInput) {
                                errorMsgs.add(String.format(ResManager.loadKDString("分录中源科目（%s）核算维度默认值未设置完成。", "AccountTableRefCastUtils_12", FI_BD_COMMON), getAccountInfo(oldAccount)));
                                isCheckPass = false;
                                break;
                            }
                        }
                    }
                }
            }
            if (isCheckPass) {
                // During a partial change only rows flagged ischange are mapped. Otherwise every
                // passing row is mapped by the real account ids, not by field.
                if (!isPartChange || row.getBoolean("ischange")) {
                    accountRef.addAccountRef(newAccount.getLong("id"), oldAccount.getLong("id"), assgrpMap);
                }
            }
        }
        // Raises the errors from the second pass. Reaching the return means every row passed.
        throwKDBizException(errorMsgs, isOwner);
        return new AccountTableRef(oldTabId, newTabId, accountRef);
    }



    /**
     * Does nothing when the list is empty. Otherwise, for a non-owner org it inserts the hint at
     * index 0 of the caller's list, then joins all messages with newlines into one exception.
     */
    private static void throwKDBizException(List<String> errorMsgs, boolean isOwner) {
        if (!errorMsgs.isEmpty()) {
            if (!isOwner) {
                errorMsgs.add(0, ResManager.loadKDString("非本组织创建的科目表版本化对照关系，请点击“管理-维护个性化数据”按钮进行处理：", "AccountTableRefCastUtils_16", FI_BD_COMMON));
            }
            throw new KDBizException(StringUtils.join(errorMsgs.toArray(), "\n"));
        }
    }
}
