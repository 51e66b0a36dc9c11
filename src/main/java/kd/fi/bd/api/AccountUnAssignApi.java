/*
 * Exposes two open-API endpoints for withdrawing an accounting organization's assignment of
 * accounts. The validate endpoint only asks whether an account has business records for one
 * organization from a given start date onward. The execute endpoint turns the caller's JSON into
 * an UnAssignCtx and wraps it for the single organization. It then runs the three-step handler
 * chain, clears the account filter cache and refreshes the use range. Finally it serializes the
 * same context back, so anything the chain wrote into it reaches the caller.
 */
package kd.fi.bd.api;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.assign.unassign.BuildOrgAcctParentAndOtherParents;
import kd.fi.bd.assign.unassign.BuildOrgAcctParents;
import kd.fi.bd.assign.unassign.IUnAssign;
import kd.fi.bd.assign.unassign.OrgSingleAssignCtx;
import kd.fi.bd.assign.unassign.UnAssignCtx;
import kd.fi.bd.assign.unassign.UnAssignExcuter;
import kd.fi.bd.assign.unassign.UnAssigner;
import kd.fi.bd.util.BizHappenUtils;

/**
 * 功 能: 科目取消分配API
 */

@ApiController(value = "fibd", desc = "科目反分配处理")
@ApiMapping("/account/unassign")
public class AccountUnAssignApi {

    private static final Log logger = LogFactory.getLog(AccountUnAssignApi.class);

    /**
     * Read-only check that changes no data: the timestamp is taken as epoch milliseconds and used
     * as the period start date, and the account is checked against just the one given
     * organization.
     */
    @ApiPostMapping("/validate")
    public CustomApiResult<@ApiResponseBody("是否有业务发生")Boolean> validate(
            @ApiParam(value = "科目id", required = true, example = "1925300064625092608") Long validateAccountId,
            @ApiParam(value = "组织id", required = true, example = "1925300064625092608") Long orgId,
            @ApiParam(value = "开始日期时间戳", required = true, example = "1925300064625092608") Long timestamp
    ) {

        logger.info("开始处理反分配校验，validateAccountId = {}, orgId = {}, timestamp = {}", validateAccountId, orgId, timestamp);

        // Boxed parameters are unboxed here and by new Date, so a null timestamp raises a
        // NullPointerException before any query runs.
        boolean result = BizHappenUtils.existOnLaterPeriods(validateAccountId, Collections.singleton(orgId), new Date(timestamp));

        logger.info("反分配校验完成，result = {}", result);

        return CustomApiResult.success(result);

    }

    /**
     * Accepts the context the client built, typically after a validation round, and returns it
     * re-serialized with whatever results the handlers recorded.
     */
    @ApiPostMapping("/execute")
    public CustomApiResult<@ApiResponseBody("反分配参数结果的序列化字符串")String> execute(
            @ApiParam(value = "组织id", required = true, example = "1925300064625092608") Long orgId,
            @ApiParam(value = "反分配参数上下文的序列化字符串", required = true, example = "@see UnAssignCtx") String unAssignCtxStr
    ) {
        logger.info("开始处理反分配执行，orgId = {}, unAssignCtxStr = {}", orgId, unAssignCtxStr);

        // 将 unAssignCtxStr 参数反序列化为 UnAssignCtx
        UnAssignCtx unAssignCtx = SerializationUtils.fromJsonString(unAssignCtxStr, UnAssignCtx.class);

        // 构建组织单次反分配相关的上下文
        OrgSingleAssignCtx orgSingleAssignCtx = new OrgSingleAssignCtx(unAssignCtx, orgId);

        // 构建反分配执行链
        IUnAssign unAssign = new BuildOrgAcctParentAndOtherParents();
        // The handlers are linked in this order, so parent collection across organizations runs
        // before per-organization parent collection, and the executor comes last once both have
        // filled the context.
        unAssign.setNextUnAssign(new BuildOrgAcctParents()).setNextUnAssign(new UnAssignExcuter());

        // 取消执行组织和科目的分配关系
        UnAssigner unAssigner = new UnAssigner(orgSingleAssignCtx);
        unAssigner.setUnAssign(unAssign);
        // Must run only after setUnAssign, because the UnAssigner drives the chain handed to it.
        unAssigner.doUnAssign();

        // 清除基础资料过滤缓存并刷新使用范围
        BaseDataService baseDataService = new BaseDataService();
        // Clearing the cached base-data filter for this organization keeps later account lookups
        // from still listing the withdrawn accounts.
        baseDataService.clearBaseDataFilterCache("bd_accountview", orgId);
        BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", Lists.newArrayList(orgId));

        // The original unAssignCtx object is returned, not orgSingleAssignCtx, so only state the
        // chain placed on the shared context is visible to the client.
        return CustomApiResult.success(SerializationUtils.toJsonString(unAssignCtx));
    }

}
