/*
 * Stand-in of the platform's collection utilities.
 */
package kd.bos.orm.util;

import java.util.Map;

/**
 * Null counts as empty in both.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(java.util.Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
