/*
 * Holds string constants for period-close check items: check statuses from "0" pending to "3"
 * warning, and operation types "1" close and "2" unclose. They are strings, so compare them with
 * equals.
 */
package kd.fi.bd.financialclose;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 期末关账日志帮助类
 */
public class ClosePeriodLogHelper {

    private static final Log log = LogFactory.getLog(ClosePeriodLogHelper.class);

    /**
     * 实体编码
     */
    private static final String ENTITY_NUMBER = "bd_closecheckitem";

    /**
     * 检查状态-0[待检查]
     */
    public static final String CLOSE_RESULT_PENDING = "0";
    /**
     * 检查状态-1[检查中]
     */
    public static final String CLOSE_RESULT_PROCESSING = "1";
    /**
     * 检查状态-2[通过，允许关闭]
     */
    public static final String CLOSE_RESULT_SUCCESS = "2";
    /**
     * 检查状态-3[警告]
     */
    public static final String CLOSE_RESULT_FAIL = "3";

    /**
     * 业务类型-1[关闭]
     */
    public static final String OP_TYPE_CLOSE = "1";

    /**
     * 业务类型-2[反关闭]
     */
    public static final String OP_TYPE_UNCLOSE = "2";

}
