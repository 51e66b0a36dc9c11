/*
 * A key and value cache that can load a missing value: getOrLoad calls the loader on a miss and
 * keeps what it gives, getOrLoadSync does the same while holding a per-key lock so that only one
 * caller loads. Callers pass a keeping time in seconds (ttl); EntityLocalCacheService does not use
 * it.
 */
package kd.fi.bd.interfaces.service;

import java.util.function.Supplier;

public interface CacheService<K, V> {

    V get(K key);

    void set(K key, V value, int ttl);

    void delete(K key);

    boolean exists(K key);

    V getOrLoad(K key, Supplier<V> loader, int ttl);

    V getOrLoadSync(K key, Supplier<V> loader, int ttl);
}
