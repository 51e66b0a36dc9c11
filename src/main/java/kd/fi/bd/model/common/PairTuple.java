/*
 * An immutable key and value pair, compared by both parts.
 */
package kd.fi.bd.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Holds a key and a value set once in the constructor; either may be null, and equality and
 * hashing both use the two parts, so a pair can serve as a map key.
 */
public class PairTuple<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final K key;

    private final V value;

    public PairTuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Type arguments are erased, so pairs with equal parts are equal whatever their declared
        // types.
        if (!(o instanceof PairTuple)) {
            return false;
        }
        PairTuple<?, ?> that = (PairTuple<?, ?>) o;
        return Objects.equals(key, that.key) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Null parts hash as 0, so a pair of two nulls gives 31 * (31 + 0) + 0 = 961.
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "PairTuple{key=" + key + ", value=" + value + '}';
    }
}
