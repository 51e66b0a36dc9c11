package kd.fi.bd.interfaces.service.ctsy;

import java.util.List;

import kd.bos.ctsy.api.CtsyTenant;

/**
 * 居住地服务的通用接口
 *
 */
public interface CtsyCommonService {
    /**
     * 判断是否实现了居住地
     *
     * @return true / false
     */
    boolean isCtsyEnabled();

    /**
     * 查询租户名
     * @param tenant 居住地租户
     * @return 租户名称
     */
    String queryTenantNameByCtsyTenant(CtsyTenant tenant);

    /**
     * 判断当前租户是否是主租户
     *
     * @return true/false
     */
    boolean isMainTenant();

    /**
     * 获取通过居住地登录的所有租户列表
     *
     * @return CtsyTenant列表
     */
    List<CtsyTenant> getAllTenants();
}
