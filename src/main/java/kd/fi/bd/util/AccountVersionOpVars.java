/*
 * Reads and writes the flags and values that account-version operations pass to each other through
 * OperateOption variables. Booleans are stored as the strings "1" and "0", and each getter
 * supplies its own default when the key is absent, so some flags default to on and others to off.
 * Validation messages are gathered in one JSON map under the key OperateResultInOption, which
 * addMessageToOption reads, changes and writes back.
 */
package kd.fi.bd.util;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;

public class AccountVersionOpVars {
    /**
     * 版本化后是否自动分配下级
     */
    private static final String KEY_AUTO_VERSION_CHILD = "autoAssignChildAfterVersionalized";
    /**
     * 当前操作是否是原生操作
     */
    private static final String KEY_OPERATION_IS_ORIGIN = "isOriginOperation";
    /**
     * 当前操作是否批量补充辅助项的一部分
     */
    private static final String KEY_BATCH_ADDING_ASSIST = "isBatchAddingAssist";
    /**
     * 是否只执行校验器
     */
    private static final String KEY_IS_ONLY_VALIDATOR_WORK = "isOnlyValidatorWork";
    /**
     * 版本化新增末级的标识
     */
    public static final String KEY_IS_VERSION_ADD_LEAF = "isversionaddleaf";

    public static boolean isViewSave(OperateOption operateOption) {
        // Only the presence of the key counts, whatever its value.
        return operateOption.getVariables().containsKey("viewsave");
    }

    public static boolean isVersioning(OperateOption operateOption) {
        // A present key counts unless it holds "0", which setVersioning(false) writes.
        return !"0".equals(operateOption.getVariables().getOrDefault("isversion", "0"));
    }

    public static void setVersioning(OperateOption operateOption, boolean isVersioning) {
        operateOption.setVariableValue("isversion", isVersioning ? "1" : "0");
    }

    public static boolean isAddingAssist(OperateOption operateOption) {
        // An absent key defaults to true; only an explicit "0", written by setAddingAssist(false),
        // turns it off.
        return operateOption.getVariables().getOrDefault("isAddAllAssgrps", "1").equals("1");
    }

    public static void setAddingAssist(OperateOption operateOption, boolean isAddingAssist) {
        operateOption.setVariableValue("isAddAllAssgrps", isAddingAssist ? "1" : "0");
    }

    public static boolean isAutoAssignChildAfterVersioned(OperateOption operateOption) {
        // An absent key defaults to true, as with isAddingAssist.
        return operateOption.getVariables().getOrDefault(KEY_AUTO_VERSION_CHILD, "1").equals("1");
    }

    public static void setAutoAssignChildAfterVersioned(OperateOption operateOption, boolean enable) {
        operateOption.setVariableValue(KEY_AUTO_VERSION_CHILD, enable ? "1" : "0");
    }

    public static boolean isOriginOperation(OperateOption operateOption) {
        // An absent key counts as an origin operation; only setNonOriginOperation writes "0".
        return operateOption.getVariables().getOrDefault(KEY_OPERATION_IS_ORIGIN, "1").equals("1");
    }

    public static void setNonOriginOperation(OperateOption operateOption) {
        // Throws IllegalStateException when the option is already tagged "1"; an unset key or one
        // already at "0" passes, so marking twice is allowed. The message carries the variables as
        // JSON.
        Preconditions.checkState(!operateOption.getVariables().containsKey(KEY_OPERATION_IS_ORIGIN)
                        || operateOption.getVariables().get(KEY_OPERATION_IS_ORIGIN).equals("0"),
                "current operation had been tagged, please double check if it needed. "
                        + SerializationUtils.toJsonString(operateOption.getVariables()));
        operateOption.getVariables().put(KEY_OPERATION_IS_ORIGIN, "0");
    }


    public static long getUseOrgId(OperateOption operateOption) {
        // An absent key gives 0; a non-numeric value throws NumberFormatException.
        return Long.parseLong(operateOption.getVariables().getOrDefault("useOrgID", "0"));
    }

    public static void setUseOrgId(OperateOption operateOption, long useOrgId) {
        operateOption.setVariableValue("useOrgID", String.valueOf(useOrgId));
    }

    public static void setIsBatchAddingAssist(OperateOption operateOption, boolean isBatchAddingAssist) {
        operateOption.setVariableValue(KEY_BATCH_ADDING_ASSIST, isBatchAddingAssist ? "1" : "0");
    }

    public static boolean isBatchAddingAssist(OperateOption operateOption) {
        // An absent key defaults to false, unlike the flags above that default to true.
        return operateOption.getVariables().getOrDefault(KEY_BATCH_ADDING_ASSIST, "0").equals("1");
    }

    public static void setIsOnlyValidatorWork(OperateOption operateOption, boolean isOnlyValidatorWork) {
        operateOption.setVariableValue(KEY_IS_ONLY_VALIDATOR_WORK, isOnlyValidatorWork ? "1" : "0");
    }

    public static boolean isOnlyValidatorWork(OperateOption operateOption) {
        return operateOption.getVariables().getOrDefault(KEY_IS_ONLY_VALIDATOR_WORK, "0").equals("1");
    }


    public static boolean isVersionAddLeaf(OperateOption operateOption) {
        return operateOption.getVariables().getOrDefault(KEY_IS_VERSION_ADD_LEAF, "0").equals("1");
    }

    public static void setVersionAddLeaf(OperateOption operateOption, boolean isVersionAddLeaf) {
        operateOption.setVariableValue(KEY_IS_VERSION_ADD_LEAF, isVersionAddLeaf ? "1" : "0");
    }


    /**
     * 读取写在operateoption里的校验等操作的错误信息
     *
     * @param option 操作选项
     * @return 错误信息
     */
    public static Map<String, String> getOperateResultInOption(OperateOption option) {
        String operateResultInOption = option.getVariableValue("OperateResultInOption", "");
        if (StringUtils.isBlank(operateResultInOption)) {
            // A blank value yields an empty mutable map, so callers can add entries and write it
            // back.
            return new HashMap<>(8);
        }
        return SerializationUtils.fromJsonString(operateResultInOption, Map.class);
    }

    public static void setOperateResultToOption(OperateOption option, Map<String, String> errorMap) {
        // A null or empty map writes nothing, so a map stored earlier cannot be cleared through
        // this method.
        if (CollectionUtils.isEmpty(errorMap)) {
            return;
        }
        option.setVariableValue("OperateResultInOption", SerializationUtils.toJsonString(errorMap));
    }

    /**
     * 操作选项MARK是哪里用来区分 1. 版本化操作(修复科目版本) 与2. 添加辅助核算 的场景，
     *
     * @param operateOption            操作选项
     * @param isFromRepairForCurrAccOp 是否来自修复或分配
     */
    public static void setIsFromRepairOrAssignView(OperateOption operateOption, boolean isFromRepairForCurrAccOp) {
        operateOption.setVariableValue("isFromRepairOrAssignView", isFromRepairForCurrAccOp ? "1" : "0");
    }

    /**
     * 判断该预处理、校验、后处理过程是不是为了修复（第一种状态）或者是配准关系（第二种状态）
     * 都算在配准关系的范畴，应该走新增类验证，而不是走修改类验证
     *
     * @param option 操作选项MARK
     * @return boolean
     */
    public static boolean isFromRepairOrAssignView(OperateOption option) {
        return option.getVariables().getOrDefault("isFromRepairOrAssignView", "0").equals("1");
    }


    /**
     * 将单条数据的提示信息追加到操作选项中，按 使用组织_科目id 归集
     *
     * @param option     操作选项
     * @param dataEntity 数据
     * @param content    提示信息
     */
    public static void addMessageToOption(OperateOption option, ExtendedDataEntity dataEntity, String content) {
        DynamicObject accDyn = dataEntity.getDataEntity();
        long accountId = accDyn.getLong("id");
        long useOrgId = accDyn.getLong("useorg_id");

        Map<String, String> operateResultInOption = getOperateResultInOption(option);
        // The key is useOrgId_accountId; org 100 and account 200 give "100_200".
        String errorKey = StringUtils.join(new long[]{useOrgId, accountId}, '_');
        String oldVal = operateResultInOption.computeIfAbsent(errorKey, k -> "");
        // Messages under the same key are joined by a line break: existing "A" plus "B" becomes
        // "A\nB", and the first message gets no leading break.
        if (StringUtils.isNotBlank(oldVal)) {
            oldVal = oldVal + "\n";
        }
        oldVal = oldVal + content;
        operateResultInOption.put(errorKey, oldVal);
        // The whole map is serialized again, so each call rewrites the stored JSON.
        setOperateResultToOption(option, operateResultInOption);
    }

    public static void setIsMigrateHistoryVersion(OperateOption operateOption, boolean isMigrateTabHistoryVersion) {
        operateOption.setVariableValue("isMigrateHistoryVersion", isMigrateTabHistoryVersion ? "1" : "0");
    }

    // 是否处于迁移科目历史版本的过程中
    public static boolean isMigrateHistoryVersion(OperateOption option) {
        // An absent key defaults to false.
        return option.getVariables().getOrDefault("isMigrateHistoryVersion", "0").equals("1");
    }
}
