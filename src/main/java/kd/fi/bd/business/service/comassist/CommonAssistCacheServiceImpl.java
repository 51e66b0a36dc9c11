/*
 * Hands out key-value caches for assist properties, account books, system parameters and account
 * tables, each an EntityLocalCacheService bound to the named entity's data-entity cache. Every
 * call builds a new instance, so memoized key filters are not kept between calls, while the static
 * lock map is still shared.
 */
package kd.fi.bd.business.service.comassist;

import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.interfaces.service.CacheService;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistCacheService;

/**
 * 功能描述: 辅助服务缓存化服务实现类
 *
 */
public class CommonAssistCacheServiceImpl implements ICommonAssistCacheService {
    @Override
    public <T> CacheService<String, T> getComAssistPropertyCacheService() {
        return new EntityLocalCacheService<T>("bd_comassist");
    }
    @Override
    public <T> CacheService<String, T> getBookCacheService() {
        return new EntityLocalCacheService<>("gl_accountbook");
    }
    @Override
    public <T> CacheService<String, T> getSystemParamCacheService() {
        return new EntityLocalCacheService<>("bos_customparam_app");
    }
    @Override
    public <T> CacheService<String, T> getAccountTableCacheService() {
        return new EntityLocalCacheService<>("bd_accounttable");
    }
}
