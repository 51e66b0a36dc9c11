/*
 * Starts financial period closing asynchronously and reports its latest outcome. triggerClose
 * checks its four arguments. buildCloseInfo then packs them into a FinancialCloseInfo, together
 * with the looked-up business app id and the serialized current RequestContext. sendMqMessage
 * publishes that object as JSON to a fixed queue, so the closing itself runs wherever that queue
 * is consumed. queryCloseResult parses a JSON parameter object and reads the newest
 * bd_closecheckitem row for the org, app and period; it turns that row's closeresult code into a
 * one-letter status via mapCloseResultToStatus and asks getDetailFormShowParam for a form
 * parameter backed by gl_closestate. Calls share no state beyond the static constants and logger.
 */
package kd.fi.bd.business.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.financialclose.ClosePeriodLogHelper;
import kd.fi.bd.financialclose.FinancialCloseInfo;

/**
 * 结账服务实现#IClosePeriodService
 */
public class ClosePeriodServiceImpl implements IClosePeriodService {

    private static final Log log = LogFactory.getLog(ClosePeriodServiceImpl.class);

    /** 消息队列名称 */
    private static final String MQ_QUEUE = "fi.bd.financialclose_queue";

    /** 消息队列应用标识 */
    private static final String MQ_APP = "fi";

    /**
     * 触发结账
     *
     * @param orgId         财务组织ID
     * @param bookTypeId    账簿类型ID
     * @param bizAppNumber  业务应用编码
     * @param periodId      期间ID
     */
    @Override
    public void triggerClose(Long orgId, String bookTypeId, String bizAppNumber, Long periodId) {

        log.info("ClosePeriodServiceImpl#triggerClose start. orgId={}, bookTypeId={}, bizAppNumber={}, periodId={}",
                orgId, bookTypeId, bizAppNumber, periodId);

        // All four checks run before anything is built or sent, so a bad argument never reaches
        // the queue; bookTypeId and bizAppNumber also reject the empty string, while the two ids
        // reject only null.
        if (orgId == null) {
            throw new KDBizException(BosErrorCode.systemError, "triggerClose: orgId cannot be null");
        }
        if (bookTypeId == null || bookTypeId.isEmpty()) {
            throw new KDBizException(BosErrorCode.systemError, "triggerClose: bookTypeId cannot be null or empty");
        }
        if (bizAppNumber == null || bizAppNumber.isEmpty()) {
            throw new KDBizException(BosErrorCode.systemError, "triggerClose: bizAppNumber cannot be null or empty");
        }
        if (periodId == null) {
            throw new KDBizException(BosErrorCode.systemError, "triggerClose: periodId cannot be null");
        }

        // Any failure while building or publishing, including a KDBizException, is logged with the
        // arguments and rethrown wrapped as a systemError KDBizException; nothing is published if
        // buildCloseInfo fails, because sendMqMessage runs after it.
        try {
            // 1. 构建 FinancialCloseInfo 消息体
            FinancialCloseInfo closeInfo = buildCloseInfo(orgId, bookTypeId, bizAppNumber, periodId);

            // 2. 发送 MQ 消息触发结账
            sendMqMessage(closeInfo);

            log.info("ClosePeriodServiceImpl#triggerClose success. orgId={}, bookTypeId={}, bizAppNumber={}, periodId={}",
                    orgId, bookTypeId, bizAppNumber, periodId);
        } catch (Exception e) {
            log.error("ClosePeriodServiceImpl#triggerClose failed. orgId={}, bookTypeId={}, bizAppNumber={}, periodId={}",
                    orgId, bookTypeId, bizAppNumber, periodId, e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * 查询结账执行结果
     *
     * @param paramJson 参数 JSON 字符串，包含:
     *
     * <pre>
     *     {
     *         "bizAppId": "1",
     *         "orgId": "2",
     *         "subBizAppCode": "3",
     *         "periodId": "4"
     *     }
     * </pre>
     *
     * @return 查询结果 JSON 字符串
     */
    @Override
    public String queryCloseResult(String paramJson) {
        log.info("ClosePeriodServiceImpl#queryCloseResult start. paramJson={}", paramJson);

        // Only null or empty text is rejected here; malformed JSON fails inside parseObject within
        // the try and comes back to the caller as a wrapped systemError.
        if (paramJson == null || paramJson.isEmpty()) {
            throw new KDBizException(BosErrorCode.systemError, "queryCloseResult: paramJson cannot be null or empty");
        }

        try {
            // 解析参数
            JSONObject paramObj = JSONObject.parseObject(paramJson);
            // subBizAppCode is optional and never validated; orgId and periodId are read with
            // getLong, so a numeric string such as "2" in the sample becomes 2L.
            String bizAppId = paramObj.getString("bizAppId");
            String subBizAppCode = paramObj.getString("subBizAppCode");
            Long orgId = paramObj.getLong("orgId");
            Long periodId = paramObj.getLong("periodId");

            if (bizAppId == null || bizAppId.isEmpty()) {
                throw new KDBizException(BosErrorCode.systemError, "queryCloseResult: bizAppId cannot be null or empty");
            }
            if (orgId == null) {
                throw new KDBizException(BosErrorCode.systemError, "queryCloseResult: orgId cannot be null");
            }
            if (periodId == null) {
                throw new KDBizException(BosErrorCode.systemError, "queryCloseResult: periodId cannot be null");
            }

            // 查询结账详细信息表
            List<QFilter> filters = new ArrayList<>(4);
            // company, bizapp and period always filter; the value passed as subBizAppCode is
            // matched against booktypeid only when it is non-empty, so leaving it out widens the
            // search to every book type for that org, app and period.
            filters.add(new QFilter("company", "=", orgId));
            filters.add(new QFilter("bizapp", "=", bizAppId));
            filters.add(new QFilter("period", "=", periodId));
            if (StringUtils.isNotEmpty(subBizAppCode)) {
                filters.add(new QFilter("booktypeid", "=", subBizAppCode));
            }

            // Rows come back newest first by starttime, so element 0 is the latest run; the
            // selected fields are exactly what the later branches and getDetailFormShowParam read.
            DynamicObjectCollection latestRecords = QueryServiceHelper.query(
                    "bd_closecheckitem",
                    "optype,subsysformnum,accountbooks,closeresult,closeuser,starttime,endtime,errorinfo",
                    filters.toArray(new QFilter[0]),
                    "starttime desc"
            );

            // A null collection and an empty one are both treated as no record.
            DynamicObject obj = (latestRecords != null && !latestRecords.isEmpty()) ? latestRecords.get(0) : null;

            // 构建返回结果
            Map<String, Object> resultMap = new HashMap<>(16);
            // 公共字段
            resultMap.put("executionTraceId", RequestContext.get() != null ? RequestContext.get().getRequestId() : "");
            // These common keys are filled for every outcome; errMsg is overwritten only for an E
            // or W status, and onlineViewId and billFilters never change after this.
            resultMap.put("onlineViewId", "");
            resultMap.put("billFilters", new ArrayList<>());
            resultMap.put("errMsg", "");

            // No record and an anti-close record (optype "2") both report N with null executor and
            // times, and neither adds a detailFormShowParam key, so that key appears only when a
            // closing record was found.
            if (obj == null) {
                // 无记录，状态为"未执行"
                resultMap.put("executeStatus", "N");
                resultMap.put("executor", null);
                resultMap.put("executeStartTime", null);
                resultMap.put("executeEndTime", null);
                log.info("ClosePeriodServiceImpl#queryCloseResult not found.  orgId={}, subBizAppCode={}, bizAppId={}, periodId={}", orgId, subBizAppCode, bizAppId, periodId);
            } else {
                String optype = obj.getString("optype");
                if (ClosePeriodLogHelper.OP_TYPE_UNCLOSE.equals(optype)) {
                    // 反结账记录，状态为"未执行"
                    resultMap.put("executeStatus", "N");
                    resultMap.put("executor", null);
                    resultMap.put("executeStartTime", null);
                    resultMap.put("executeEndTime", null);
                    log.info("ClosePeriodServiceImpl#queryCloseResult anti-close record. orgId={}, subBizAppCode={}, bizAppId={}, periodId={}", orgId, subBizAppCode, bizAppId, periodId);
                } else {
                    // Example: closeresult "3" maps to E, which also copies errorinfo into errMsg
                    // below; "2" maps to S and leaves errMsg empty.
                    String closeResult = obj.getString("closeresult");
                    String executeStatus = mapCloseResultToStatus(closeResult);
                    resultMap.put("executeStatus", executeStatus);

                    Long closeUser = obj.getLong("closeuser");
                    resultMap.put("executor", closeUser);

                    // Start and end times are stored as Date objects, and their JSON form is left
                    // to JSONUtils.toString.
                    Date startTime = obj.getDate("starttime");
                    Date endTime = obj.getDate("endtime");
                    resultMap.put("executeStartTime", startTime);
                    resultMap.put("executeEndTime", endTime);

                    // 关联 gl_closestate 准备detailFormShowParam
                    resultMap.put("detailFormShowParam", getDetailFormShowParam(obj, orgId, periodId));

                    // 状态为异常或不合规时，返回错误信息
                    if ("E".equals(executeStatus) || "W".equals(executeStatus)) {
                        resultMap.put("errMsg", obj.getString("errorinfo"));
                    }

                    log.info("ClosePeriodServiceImpl#queryCloseResult result closeResult={}, executeStatus={}. orgId={}, subBizAppCode={}, bizAppId={}, periodId={}", closeResult, executeStatus, orgId, subBizAppCode, bizAppId, periodId);
                }
            }

            // Because resultMap is a HashMap, the key order in the returned JSON is not fixed.
            return JSONUtils.toString(resultMap);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error("ClosePeriodServiceImpl#queryCloseResult failed. paramJson={}", paramJson, e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * 获取详情表单show参数
     *
     * @param checkitem     结账详细信息
     * @param orgId         组织
     * @param periodId      期间
     * @return 详情表单show参数
     */
    private String getDetailFormShowParam(DynamicObject checkitem, Long orgId, Long periodId) {

        // Failures here never break queryCloseResult: any exception is logged at warn level and
        // becomes an empty string, the same value returned when no gl_closestate row matches.
        try {
            // 关联 gl_closestate 准备detailFormShowParam
            String subsysformnum = checkitem.getString("subsysformnum");
            String accountbooks = checkitem.getString("accountbooks");
            List<QFilter> csfilters = new ArrayList<>(5);
            QFilter org = new QFilter("company", "=", orgId); // 组织
            QFilter period = new QFilter("period", "=",periodId); // 期间
            QFilter optype = new QFilter("optype", "=","1"); // 结账
            csfilters.add(org);
            csfilters.add(period);
            csfilters.add(optype);

            if (StringUtils.isNotEmpty(subsysformnum)) {
                QFilter system = new QFilter("subsysformnum", "=",subsysformnum); // 子系统
                csfilters.add(system);
            }

            if (StringUtils.isNotEmpty(accountbooks)) {
                QFilter accountbook = new QFilter("accountbooks", "=",accountbooks); // 核算账簿
                csfilters.add(accountbook);
            }

            // 查询期间结账表中匹配记录
            DynamicObject closestate = QueryServiceHelper.queryOne("gl_closestate", "id", csfilters.toArray(new QFilter[0]));
            if (closestate == null) {
                return "";
            }

            // The result is FormShowParameter.toString() for a gl_periodclosedetails form opened
            // in a new main tab, with checkItems set to an empty string.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("gl_periodclosedetails");
            formShowParameter.setCustomParam("accountId", closestate.getLong("id"));
            formShowParameter.setCustomParam("checkItems", "");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            return formShowParameter.toString();

        } catch (Exception e) {
            log.warn("ClosePeriodServiceImpl#getDetailFormShowParam failed, return empty.", e);
            return "";
        }
    }

    /**
     * 结账结果枚举转状态
     * 结账结果：结账停止-0 / 反结账中-1 / 结账成功-2 / 结账异常-3 / 不合规-4
     * 返回状态：N / P / S / E / W，其他值为 N
     *
     * @param closeResult 结账结果
     * @return 状态值
     */
    private String mapCloseResultToStatus(String closeResult) {

        // A null code returns N before the switch, which would otherwise throw a
        // NullPointerException when switching on a null string.
        if (closeResult == null) {
            return "N";
        }

        switch (closeResult) {
            // 结账停止
            case "0":
                return "N";
            // 反结账中
            case "1":
                return "P";
            // 结账成功
            case "2":
                return "S";
            // 结账异常
            case "3":
                return "E";
            // 不合规
            case "4":
                return "W";
            // Any unlisted code, such as "5", also yields N, so the caller cannot tell an unknown
            // code from a stopped close.
            default:
                return "N";
        }
    }

    /**
     * 构建结账消息对象
     *
     * @param orgId          财务组织ID
     * @param bookTypeId     账簿类型ID
     * @param bizAppNumber   业务应用编码
     * @param periodId       期间ID
     * @return FinancialCloseInfo
     */
    private FinancialCloseInfo buildCloseInfo(Long orgId, String bookTypeId, String bizAppNumber, Long periodId) {

        // Only the app id needs a lookup, resolved from bizAppNumber by getAppIdByAppNumber; the
        // other fields are copied straight from the arguments.
        FinancialCloseInfo closeInfo = new FinancialCloseInfo();
        closeInfo.setOrg(orgId);
        closeInfo.setBookType(bookTypeId);
        closeInfo.setBizAppNumber(bizAppNumber);
        // 根据业务应用编码，获取业务应用ID
        closeInfo.setBizAppId(BizAppServiceHelp.getAppIdByAppNumber(bizAppNumber));
        closeInfo.setCurPeriodId(periodId);

        // 序列化RequestContext
        closeInfo.setRequestContextStr(SerializationUtils.serializeToBase64(RequestContext.get()));
        // The current RequestContext goes into the message twice, as a Base64 serialized whole and
        // as its request id; getRequestId needs a context to be present, and any exception here is
        // wrapped by triggerClose.
        closeInfo.setRequestId(RequestContext.get().getRequestId());

        return closeInfo;
    }

    /**
     * 发送MQ消息
     *
     * @param closeInfo 结账消息对象
     */
    private void sendMqMessage(FinancialCloseInfo closeInfo) {

        // A new publisher is created for each message for the fi app and the
        // fi.bd.financialclose_queue queue; the finally block closes it even when publish throws,
        // and that exception then reaches triggerClose.
        MessagePublisher mp = MQFactory.get().createSimplePublisher(MQ_APP, MQ_QUEUE);

        try {
            mp.publish(SerializationUtils.toJsonString(closeInfo));
        } finally {
            mp.close();
        }
    }
}
