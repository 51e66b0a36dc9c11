// Stand-in for the platform's reference-keyed concurrent map: a plain concurrent map (entries are held strongly).
package kd.bos.orm.util;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentReferenceHashMap<K, V> extends ConcurrentHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public ConcurrentReferenceHashMap() {
    }

    public ConcurrentReferenceHashMap(int initialCapacity) {
        super(initialCapacity);
    }
}
