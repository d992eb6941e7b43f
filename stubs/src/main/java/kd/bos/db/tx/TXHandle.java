/*
 * Stand-in of the platform's handle of one transaction: of the transaction it began, or of the one
 * it joined. Closing the handle that began a transaction marked for rollback puts the store back.
 */
package kd.bos.db.tx;

import host.Store;

public class TXHandle implements AutoCloseable {

    private final TXHandle joined;
    private final Object storeBefore;
    private boolean rollback;

    TXHandle(TXHandle joined, Object storeBefore) {
        this.joined = joined;
        this.storeBefore = storeBefore;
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
        if (joined == null) {
            TX.closed(this);
            if (rollback) {
                Store.restore(storeBefore);
            }
        }
    }
}
