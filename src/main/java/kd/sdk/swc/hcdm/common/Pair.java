/*
 * Immutable key–value holder; both fields are final and either may be null.
 */
package kd.sdk.swc.hcdm.common;

/**
 * 二元组
 *
 * @param <K> 键
 * @param <V> 值
 */
public class Pair<K, V> {

    private final K key;
    private final V value;

    public Pair(K key, V value) {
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
    public String toString() {
        // For example, key 1 and value "a" print as (1, a), and a null key prints as null.
        return "(" + key + ", " + value + ")";
    }
}
