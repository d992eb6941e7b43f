/*
 * The host's session: the current user (the runner's "user" command), whose record, permissions
 * and settings are records of bos_user in the store.
 */
package host;

import kd.bos.dataentity.entity.DynamicObject;

public final class Session {

    private static long userId;

    private Session() {
    }

    static void reset() {
        userId = 0L;
    }

    public static void setUserId(long id) {
        userId = id;
    }

    /** The current user's bos_user record, or null when there is none. */
    public static DynamicObject user() {
        return Store.find("bos_user", userId);
    }
}
