/*
 * Stand-in of the salary platform's application cache: named regions of values shared by all
 * pages of the application, kept in memory; a value put with a timeout expires after it. Removals
 * are printed ("cache remove: <key>").
 */
package kd.swc.hsbp.common.cache;

import java.util.HashMap;
import java.util.Map;

import host.Out;

public final class SWCAppCache implements ISWCAppCache {

    private static final Map<String, ISWCAppCache> REGIONS = new HashMap<>();

    /** key -> {value, expiry time in ms} */
    private final Map<String, Object[]> values = new HashMap<>();

    private SWCAppCache() {
    }

    public static ISWCAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, key -> new SWCAppCache());
    }

    /** The host: a new run starts with empty caches. */
    public static void reset() {
        REGIONS.clear();
    }

    @Override
    public void put(String name, Object value) {
        values.put(name, new Object[] {value, Long.MAX_VALUE});
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object[] entry = values.get(key);
        if (entry == null || (Long) entry[1] <= System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return type.cast(entry[0]);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
        Out.print("cache remove: " + key);
    }

    @Override
    public void clear() {
        values.clear();
    }
}
