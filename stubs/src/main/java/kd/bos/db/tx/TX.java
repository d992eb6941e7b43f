/*
 * Stand-in of the platform's transactions, over the store: a transaction that requiresNew begins
 * (or required, when none is open on the thread) keeps the store as it was, and its handle puts the
 * store back when it closes marked for rollback. required inside an open transaction joins it.
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import host.Store;

public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        TXHandle open = OPEN.get().peek();
        return open == null ? requiresNew() : new TXHandle(open, null);
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(null, Store.snapshot());
        OPEN.get().push(handle);
        return handle;
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
