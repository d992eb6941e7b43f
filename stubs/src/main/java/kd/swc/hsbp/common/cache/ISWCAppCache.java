/*
 * Stand-in of the salary platform's application cache region.
 */
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {

    void put(String name, Object value);

    /** Keeps the value for timeoutSeconds. */
    void put(String key, Object value, int timeoutSeconds);

    <T> T get(String key, Class<T> type);

    void remove(String key);

    /** Empties the region. */
    void clear();
}
