package kd.fi.bd.business.service.es.exp;

import kd.bos.exception.ErrorCode;

/**
 * ES服务错误码定义
 * <p>
 * 错误码规则: ES错误码统一以"ES_"开头，后接4位数字，如ES_1000
 * </p>
 */
public class ESErrorCode {

    // ==================== 1000-1999: 分表配置错误 ====================

    /** 分表配置未找到 */
    public static final ErrorCode ES_SHARDING_CONFIG_NOT_FOUND =
            new ErrorCode("ES_1000", "ES sharding config not found, mainIndex:%s");

    /** 分表状态配置未找到 */
    public static final ErrorCode ES_SHARDING_STATUS_NOT_FOUND =
            new ErrorCode("ES_1001", "ES sharding status not found, mainIndex:%s");

    /** 分表字段为空 */
    public static final ErrorCode ES_SHARDING_FIELDS_EMPTY =
            new ErrorCode("ES_1002", "ES sharding fields is empty, mainIndex:%s");

    /** 分表分隔符为空 */
    public static final ErrorCode ES_SHARDING_DELIM_EMPTY =
            new ErrorCode("ES_1003", "ES sharding delim is empty, mainIndex:%s");

    // ==================== 2000-2999: 索引操作错误 ====================

    /** 索引创建超时 */
    public static final ErrorCode ES_INDEX_CREATE_TIMEOUT =
            new ErrorCode("ES_2001", "ES index create timeout, mainIndex:%s, dataIndex:%s");

    // ==================== 3000-3999: 查询参数错误 ====================

    /** QFilter转换为ESFilter失败 */
    public static final ErrorCode QFilter_CONVERT_TO_ESFilter_ERROR =
            new ErrorCode("ES_3001", "QFilter convert to es filter error:%s");
}
