/*
 * Stand-in of the salary platform's list utilities.
 */
package kd.swc.hsbp.common.util;

import java.util.Collection;

public final class SWCListUtils {

    private SWCListUtils() {
    }

    public static String join(Collection<String> items, String separator) {
        return String.join(separator, items);
    }
}
