package kd.fi.bd.interfaces.service.accountmigrate;

import java.util.Map;

/**
 * 从科目迁移表创建会计科目和科目版本
 * 先根据科目迁移表批量导入会计科目：
 * 1） 状态置为无权限；
 * 2） 刷新已有会计科目
 * 3） 批量导入新增会计科目
 * 4） 刷新有权限的会计科目
 * 5） 创建科目版本信息，用于传递给核算引擎
 * 6   更新版本状态为可用
 *
 */
public interface IAccountVersionMigrateService {

    /**
     * 科目迁移表科目集成入口，传入参数：
     * <pre>
     * biz_task 业务流程编码
     * isHandBack 是否退回 true/false
     * </pre>
     *
     * @return paramMap = {biz_task,isHandBack}
     * <p>
     * 返回结果：
     * status 0 success/1 failed/5 other
     * stage 阶段标记
     * version 版本号
     * migrateInfo 结果信息
     * </p>
     */
    Map<String, Object> saveAccFromMigrateByParamNum(Map<String, Object> paramMap);

    /**
     * <p>
     * 科目迁移表科目集成入口，传入参数：
     *<pre>
     * biz_task_id 业务流程id
     * isHandBack 是否退回 true/false
     *</pre>
     *
     * @return paramMap = {biz_task_id,isHandBack}
     * <p>
     * 返回结果：
     * status 0 success/1 failed/5 other
     * stage 阶段标记
     * version 版本号
     * migrateInfo 结果信息
     * </p>
     */
    Map<String, Object> saveAccFromMigrateByParamId(Map<String, Object> paramMap);


}
