/*
 * Maps the business-type codes "0" to "5" onto constants, each with an optional multilingual
 * label, and resolves a code to its localised text.
 */
package kd.fi.bd.enums;

public enum BizType {
    /**
     * 无
     */
    NONE("0", null),
    /**
     * 已经结束初始化
     */
    ISENDINIT("1", new MultiLangEnumBridge("已经结束初始化","BizType_9", "fi-bd-common")),
    /**
     * 凭证
     */
    VOCHER("2", new MultiLangEnumBridge("凭证","BizType_8", "fi-bd-common")),
    /**
     * 科目余额
     */
    INIT_BALANCE("3", new MultiLangEnumBridge("科目余额初始化","BizType_10", "fi-bd-common")),

    /**
     * 现金流量
     */
    INIT_CASHFLOW("4", new MultiLangEnumBridge("现金流量初始化", "BizType_11", "fi-bd-common")),

    /**
     * 往来余额
     */
    INIT_RECIPROCAL("5", new MultiLangEnumBridge("往来余额初始化", "BizType_12", "fi-bd-common"));

    private final String bizType;
    /**
     * Null only for NONE, which has no description.
     */
    private final MultiLangEnumBridge bridge;

    BizType(String bizType, MultiLangEnumBridge bridge) {
        this.bizType = bizType;
        this.bridge = bridge;
    }

    public String getBizType() {
        return bizType;
    }


    /**
     * Scans the constants in declaration order; an unknown or null code and NONE (null bridge) all
     * yield an empty string, so callers cannot tell them apart by the result.
     */
    public static String getBizTypeDesc(String bizType) {
        for (BizType type : BizType.values()) {
            if (type.getBizType().equals(bizType)) {
                // 如果enum描述为空，直接返回空
                if (type.bridge == null) {
                    return "";
                }
                return type.bridge.loadKDString();
            }
        }
        return "";
    }
}
