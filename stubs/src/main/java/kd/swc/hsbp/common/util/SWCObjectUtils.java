/*
 * Stand-in of the salary platform's object utilities: empty is null, an empty text, collection,
 * map or array, as for the platform's own.
 */
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public final class SWCObjectUtils {

    private SWCObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
