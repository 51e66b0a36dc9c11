/*
 * Caches one value per string key inside the platform's data-entity cache for a given entity,
 * using a memoized QFilter on gl_entitycachekey as the cache key. get and set go straight to a
 * DataEntityCacheManager that is built fresh for the entity on every call. getOrLoad and
 * getOrLoadSync add load-on-miss on top of get and set. The synchronized variant uses a static
 * lock map shared by all instances, so callers in different instances with the same account and
 * key wait on the same lock.
 */
package kd.fi.bd.business.service.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ConcurrentReferenceHashMap;
import kd.fi.bd.exception.ErrorCodeConfig;
import kd.fi.bd.interfaces.service.CacheService;

public class EntityLocalCacheService<V> implements CacheService<String,V> {
    /**
     * Locks are keyed by account id plus cache key and shared by every instance and entity, so the
     * same key string under two entities also shares one lock.
     */
    protected static final Map<String, ReentrantLock> LOCK_MAP = new ConcurrentReferenceHashMap(16);
    private final static Log logger = LogFactory.getLog(EntityLocalCacheService.class);
    /**
     * Memoizes one QFilter per key for this instance; the map gains an entry for each distinct key
     * used and never drops one.
     */
    private Map<String,QFilter> qFilterKeyMap= new HashMap<>(16);
    private final String entityId;

    public EntityLocalCacheService(String entityId){
        this.entityId = entityId;
    }

    @Override
    public V get(String key) {
        QFilter qFilterKey = buildQFilterKey(key);
        DataEntityCacheManager cacheManager = getCacheManager();
        Object[] cacheValue = cacheManager.getCachePks(qFilterKey.toArray());
        // The value is stored as the first element of a one-element array, and a miss returns
        // null, so a stored null reads back the same as a miss.
        return cacheValue==null?null:(V)cacheValue[0];
    }

    @Override
    public void set(String key, V value, int ttl) {
        QFilter qFilterKey = buildQFilterKey(key);
        DataEntityCacheManager cacheManager = getCacheManager();
        cacheManager.putCachePks(qFilterKey.toArray(),new Object[]{value});
    }
    @Override
    public void delete(String key) {
        DataEntityCacheManager cacheManager = getCacheManager();
        cacheManager.removeByFilterDt();
    }

    @Override
    public boolean exists(String key) {
        return get(key)!=null;
    }

    @Override
    public V getOrLoad(String key, Supplier<V> loader, int timeOutSeconds) {
        V value = get(key);
        if (value != null) {
            return value;
        }
        value = loader.get();
        // A null from the loader is not cached, so the loader runs again on the next call for that
        // key.
        if (value != null) {
            set(key, value, timeOutSeconds);
        }
        return value;
    }

    @Override
    public V getOrLoadSync(String key, Supplier<V> loader, int timeOutSeconds) {
        V result = get(key);
        if (result==null) {
            ReentrantLock reentrantLock = LOCK_MAP.computeIfAbsent(CacheKeyUtil.getAcctId() + key, k -> new ReentrantLock());
            boolean locked = false;
            try {
                locked = reentrantLock.tryLock(10L, TimeUnit.SECONDS);
                if (!locked) {
                    logger.error("Lock acquisition timed out after 10 seconds.");
                    // If the per-key lock is not acquired within 10 seconds, the call fails with
                    // the system-busy business error rather than loading without the lock.
                    throw new KDBizException(ErrorCodeConfig.get().systemBusy());
                }
                // The value is read again under the lock because another thread may have loaded
                // and stored it while this one waited; this check keeps the loader from running
                // twice.
                result = get(key);
                if (result == null) {
                    result = loader.get();
                    set(key, result, timeOutSeconds);
                }
            } catch (InterruptedException e) {
                throw new KDBizException(ErrorCodeConfig.get().systemBusy());
            } finally {
                // only release a lock that was actually acquired
                if (locked) {
                    reentrantLock.unlock();
                }
            }
        }
        return result;

    }

    protected QFilter buildQFilterKey(String key){
        return qFilterKeyMap.computeIfAbsent(key, k->QFilter.of("gl_entitycachekey = ?", k));
    }

    protected DataEntityCacheManager getCacheManager() {
        return new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(this.entityId));
    }

}
