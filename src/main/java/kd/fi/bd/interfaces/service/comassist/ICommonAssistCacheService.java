/*
 * Hands out four typed caches with String keys, covering item properties, books, bd_sysparamstp
 * system parameters and accounting tables. Each caller picks the value type T, so T has to match
 * what was put in that cache.
 */
package kd.fi.bd.interfaces.service.comassist;

import kd.fi.bd.interfaces.service.CacheService;

public interface ICommonAssistCacheService {

    /**
     * 获取 CommonAssistProperty 的数据缓存
     */
    <T> CacheService<String, T> getComAssistPropertyCacheService();

    /**
     * 获取 CommonAssistBook 的数据缓存
     */
    <T> CacheService<String, T> getBookCacheService();

    /**
     *
     * 获取 bd_sysparamstp 参数配置对象的缓存
     */
    <T> CacheService<String, T> getSystemParamCacheService();

    /**
     * 获取 会计体系的缓存
     */
    <T> CacheService<String, T> getAccountTableCacheService();

}
