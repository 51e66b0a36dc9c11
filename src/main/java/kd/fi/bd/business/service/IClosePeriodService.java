package kd.fi.bd.business.service;

/**
 * 结账服务接口
 */
public interface IClosePeriodService {

    /**
     * 触发结账
     *
     * @param orgId         财务组织ID
     * @param bookTypeId    账簿类型ID
     * @param bizAppNumber  业务应用编码
     * @param periodId      期间ID
     */
    void triggerClose(Long orgId, String bookTypeId, String bizAppNumber, Long periodId);

    /**
     * 查询结账执行结果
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
     * @param paramJson 参数 JSON 字符串
     *
     * @return 查询结果 JSON 字符串
     */
    String queryCloseResult(String paramJson);
}
