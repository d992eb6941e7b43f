/*
 * Stand-in of the salary platform's base utilities.
 */
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class SWCBaseUtils {

    private SWCBaseUtils() {
    }

    /** True for no record or a record without an id. */
    public static boolean isEmpty(DynamicObject object) {
        return object == null || object.getLong("id") == 0L;
    }
}
