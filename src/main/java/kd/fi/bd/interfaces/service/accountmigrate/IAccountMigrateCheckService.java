package kd.fi.bd.interfaces.service.accountmigrate;

import java.util.Map;

/**
 * 科目迁移校验服务
 *
 */
public interface IAccountMigrateCheckService {

    /**
     * <p>
     * 科目迁移校验入口，传入参数(paramMap驱动参数)：
     * <pre>
     *  biz_task 业务流程编码
     *  version 版本号
     *  operate 操作类型
     * </pre>
     * </p>
     *
     * @return paramMap = {biz_task,version,operate}
     * <p>
     * 返回结果：
     * status 0 success/5
     * </p>
     */
    Map<String, Object> checkAccMidTableDataByParamNum(Map<String, Object> paramMap);

    /**
     * <p>
     *
     * 科目迁移校验入口，传入参数(paramMap驱动参数)：
     *<pre>
     * biz_task_id 业务流程id
     * bos_us_amc_version_id 版本号id
     * operate 操作类型
     *</pre>
     *
     * @return paramMap = {biz_task_id,bos_us_amc_version_id,operate}
     * <p>
     * 返回结果：
     * status 0 success/5
     * paramMap：
     * stage 阶段标记
     * report_id 结果id
     * </p>
     */
    Map<String, Object> checkAccMidTableDataByParamId(Map<String, Object> paramMap);
}
