package kd.fi.bd.accountmigrate.consts;

/**
 * 生态集成情况，是否集成，失败，成功值
 */
public class IntegratedStstus {
    /**未同步*/
    public static final String NO_INTEGRATED = "0";
    /**同步成功*/
    public static final String INTEGRATED_SUCCESS = "1";
    /**同步失败*/
    public static final String INTEGRATED_FAILED = "2";
}
