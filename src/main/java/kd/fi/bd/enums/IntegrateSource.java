package kd.fi.bd.enums;

/**
 * 数据整合来源
 **/
public enum IntegrateSource {

    /**
     * 数据迁移中间表迁移
     */
    MIDDLE_TABLE_MIGRATE;
}
