/*
 * Reads general-ledger and account query settings through BillParamUtil, each static method
 * passing a parameter key and a fallback value for when the setting is absent. Nothing is cached
 * here, so every call reads the parameter again.
 */
package kd.fi.bd.service.common;

import kd.fi.bd.util.BillParamUtil;

/**
 * 领域服务1: 封装会计核算体系各参数的访问操作(如:是否启用科目余额表查询,科目的显示模式是树形还是列表)
 *
 *
 */
public class BillParamService {

    /**
     * 是否启用科目余额表查询
     *
     * @return true=启用
     */
    public static boolean getEnableAcctQuery() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac",
            "fi.gl.balance.enableacctbalquery", false);
    }

    /**
     * 获取科目启用的显示模式
     *
     * @return 显示模式，默认0
     */
    public static int getEnableAccountTreeModel() {
        // 0 is the fallback display mode when the parameter is unset.
        return BillParamUtil.getIntegerValue("83bfebc8000017ac",
            "fi.gl.acctreemodel.enabletype", 0);
    }

    /**
     * 获取账户Id查询每次查询的Id数量
     *
     * @return 账户Id数量
     */
    public static int getAccountIdQueryMaxSize() {
        // The fallback allows 500000 ids in one query.
        return BillParamUtil.getIntegerValue("P9H6JC5EVP1",
            "fi.bd.account.maxQueryIdSize", 500000);
    }

    /**
     * 是否启用账号ID查询分批处理
     *
     * @return true=启用分批
     */
    public static boolean enableAccountBatchQuery() {
        // Batching is on by default, unlike the other boolean settings here.
        return BillParamUtil.getBooleanValue("83bfebc8000017ac",
            "fi.gl.report.enableAccountSplit", true);
    }


    /**
     * 账号每批次的ID个数
     * 
     * @return 账户Id数量
     */
    public static int getAccountIdBatchSize() {
        // The fallback splits account ids into batches of 2000.
        return BillParamUtil.getIntegerValue("83bfebc8000017ac",
            "fi.gl.account.vchQueryBatchIdSize", 2000);
    }
}
