/*
 * Stand-in of the salary platform's application cache: named regions of values shared by all
 * pages of the application, kept in memory.
 */
package kd.swc.hsbp.common.cache;

import java.util.HashMap;
import java.util.Map;

public final class SWCAppCache {

    private static final Map<String, ISWCAppCache> REGIONS = new HashMap<>();

    private SWCAppCache() {
    }

    public static ISWCAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, key -> new ISWCAppCache() {
            private final Map<String, Object> values = new HashMap<>();

            @Override
            public void put(String name, Object value) {
                values.put(name, value);
            }
        });
    }
}
