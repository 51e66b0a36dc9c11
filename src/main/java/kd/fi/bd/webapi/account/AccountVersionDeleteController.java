/*
 * Exposes three POST endpoints under /account/versiondelete, each forwarding the same parameter
 * type to one shared local executor. By their response annotations, tryDelete reports a lock
 * result, confirmDelete an execution result and cancelDelete a release result. All three handle
 * failure the same way: a KDBizException becomes a failed result carrying code "500" and the
 * exception message. Any other exception is not caught here and leaves the method.
 */
package kd.fi.bd.webapi.account;

import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.bd.account.ctsy.tcc.CtsyAccountVersionDeleteParam;
import kd.fi.bd.account.ctsy.versiondelete.executor.LocalAccountVersionDeleteExecutor;

/**
 * 科目版本化删除controller
 */
@ApiController(value = "fibd", desc = "科目版本化删除")
@ApiMapping("/account/versiondelete")
public class AccountVersionDeleteController {

    /**
     * Built once when the controller is created and shared by all three endpoints.
     */
    private LocalAccountVersionDeleteExecutor localExecutor = new LocalAccountVersionDeleteExecutor();

    @ApiPostMapping("/tryDelete")
    public CustomApiResult<@ApiResponseBody("锁定结果") String> tryDelete(@ApiParam(value = "执行参数", required = true) CtsyAccountVersionDeleteParam deleteParam) {
        try {
            // On success the executor's return value is not used; only the fixed "success" text
            // goes back to the caller.
            localExecutor.tryDelete(deleteParam);
        } catch (KDBizException e) {
            // "500" is the code string inside the result body, and the caller sees the executor's
            // message unchanged.
            return CustomApiResult.fail("500", e.getMessage());
        }
        return CustomApiResult.success("success");
    }

    @ApiPostMapping("/confirmDelete")
    public CustomApiResult<@ApiResponseBody("执行结果") String> confirmDelete(@ApiParam(value = "执行参数", required = true) CtsyAccountVersionDeleteParam deleteParam) {
        try {
            localExecutor.confirmDelete(deleteParam);
        } catch (KDBizException e) {
            return CustomApiResult.fail("500", e.getMessage());
        }
        return CustomApiResult.success("success");
    }

    @ApiPostMapping("/cancelDelete")
    public CustomApiResult<@ApiResponseBody("释放结果") String> cancelDelete(@ApiParam(value = "执行参数", required = true) CtsyAccountVersionDeleteParam deleteParam) {
        try {
            localExecutor.cancelDelete(deleteParam);
        } catch (KDBizException e) {
            return CustomApiResult.fail("500", e.getMessage());
        }
        return CustomApiResult.success("success");
    }
}
