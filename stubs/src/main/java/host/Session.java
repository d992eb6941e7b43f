/*
 * The host's session: the current user (the runner's "user" command), whose record, permissions
 * and settings are records of bos_user in the store; and the pages open in it.
 */
package host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Session {

    private static long userId;

    private Session() {
    }

    static void reset() {
        userId = 0L;
        PAGES.clear();
    }

    private static final Map<String, FormView> PAGES = new HashMap<>();

    /** The pages open in the session, by page id. */
    static void addPage(FormView view) {
        PAGES.put(view.getPageId(), view);
    }

    static FormView page(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    public static void setUserId(long id) {
        userId = id;
    }

    /** The current user's bos_user record, or null when there is none. */
    public static DynamicObject user() {
        return Store.find("bos_user", userId);
    }
}
