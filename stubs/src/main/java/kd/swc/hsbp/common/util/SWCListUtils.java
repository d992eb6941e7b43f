/*
 * Stand-in of the salary platform's list utilities (null-safe).
 */
package kd.swc.hsbp.common.util;

import java.util.Collection;

public final class SWCListUtils {

    private SWCListUtils() {
    }

    public static String join(Collection<String> items, String separator) {
        return String.join(separator, items);
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
