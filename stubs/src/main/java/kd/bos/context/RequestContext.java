/*
 * Stand-in of the platform's request context: the client type of the request ("PC" for a browser
 * on a computer, "Mobile" for the mobile app or H5) and the id of the user's session. The host
 * serves one session.
 */
package kd.bos.context;

import java.util.UUID;

import host.Session;
import kd.bos.dataentity.entity.DynamicObject;

public final class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private final String globalSessionId = UUID.randomUUID().toString();

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    /** The tenant the host serves. */
    public String getTenantId() {
        return "tenant";
    }

    /** The data center account the host serves. */
    public String getAccountId() {
        return "account";
    }

    public String getClient() {
        return "PC";
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    /** Makes the context the current one of this thread (there is one context here), for a worker thread. */
    public static RequestContext copyAndSet(RequestContext context) {
        return context;
    }

    public String getTraceId() {
        return globalSessionId;
    }

    /** The id of the session's user (the runner's "user" command; 0 when there is none). */
    public long getCurrUserId() {
        DynamicObject user = Session.user();
        return user == null ? 0L : user.getLong("id");
    }

    /** The organisation the session's user acts for ("org" of his bos_user record; 0 when there is none). */
    public long getOrgId() {
        DynamicObject user = Session.user();
        return user == null ? 0L : user.getLong("org");
    }
}
