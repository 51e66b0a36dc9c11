/*
 * Names the account properties the bitmap store can filter on, each with its column key and
 * whether it is a yes or no flag kept as one bitmap.
 */
package kd.fi.bd.interfaces.service.account.imc.model;

public enum IMCProp {

    /**
     * 科目分配至组织
     */
    USEORG("useorg", false),

    /**
     * 管控策略
     */
    GLOBAL_ACCOUNT("ctrlstrategy", false),

    /**
     * 排除组织
     */
    ACCOUNT_EXC("useorg", false),

    /**
     * 科目编码
     */
    NUMBER("number", false),

    /**
     * 辅助项类型
     */
    ASSIST_TYPE("flexfield", false),

    /**
     * 是否明细科目
     */
    IS_LEAF("isleaf", true),

    /**
     * 是否启用
     */
    IS_ENABLE("enable", true),

    /**
     * 是否日记账
     */
    IS_JOURNAL("isjournal", true),

    /**
     * 是否银行科目
     */
    IS_BANK("isbank", true),

    /**
     * 是否现金科目
     */
    IS_CASH("iscash", true),

    /**
     * 是否辅助科目
     */
    IS_ASSIST("isassist", true),

    /**
     * 是否现金等价物科目
     */
    IS_CASH_EQUIVALENT("iscashequivalent", true),

    /**
     * 禁止手工录单
     */
    IS_MANUAL("ismanual", true);

    private final String propKey;

    /**
     * True exactly for the flags that getBinaryBitMapByType serves; asking it for a non-binary
     * prop throws.
     */
    private final boolean isBinary;

    IMCProp(String propKey, boolean isBinary) {
        this.propKey = propKey;
        this.isBinary = isBinary;
    }

    public String getPropKey() {
        return propKey;
    }

    /**
     * Linear scan in declaration order returning the first match, so the shared key useorg always
     * resolves to USEORG, never ACCOUNT_EXC; an unknown key returns null.
     */
    public static IMCProp getByPropKey(String propKey) {
        for (IMCProp value : IMCProp.values()) {
            if (value.getPropKey().equals(propKey)) {
                return value;
            }
        }
        return null;
    }

    public boolean isBinary() {
        return isBinary;
    }
}
