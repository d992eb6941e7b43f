/*
 * Stand-in of the platform's handle of one transaction: of the transaction it began, or of the one
 * it joined. Closing the handle that began a transaction marked for rollback puts the store back.
 * SQL statements (kd.bos.db.DB) run while handles are open are committed when the last one closes,
 * or rolled back when any was marked (one database transaction for all of them).
 */
package kd.bos.db.tx;

import host.Store;

public class TXHandle implements AutoCloseable {

    private final TXHandle joined;
    private final Object storeBefore;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle joined, Object storeBefore) {
        this.joined = joined;
        this.storeBefore = storeBefore;
        host.SqlDb.begin();
    }

    public void markRollback() {
        if (joined != null) {
            joined.markRollback();
        }
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            host.SqlDb.end(rollback);
        }
        if (joined == null) {
            TX.closed(this);
            if (rollback) {
                Store.restore(storeBefore);
            }
        }
    }
}
