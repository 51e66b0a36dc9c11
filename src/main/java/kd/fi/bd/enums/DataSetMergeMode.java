package kd.fi.bd.enums;

/**
 * 基于DataSet实现的功能，多个DataSet结构合并之后用此类枚举描述
 * 1.多DataSet间模式一致，使用STRICT严格模式
 * 2.多DataSet列可能存在缺失，使用AUTO_FILL_MISSING_COLUMNS暴力填补模式
 */
public enum DataSetMergeMode {

    /** 严格模式，DataSet结构不一致抛出异常 **/
    STRICT,
    /** 自动填充数据集可能缺失列，期望自动匹配 **/
    AUTO_FILL_MISSING_COLUMNS;
}
