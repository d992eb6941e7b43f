/*
 * Stand-in of the platform's handle of one transaction.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;
    private boolean closed;

    public TXHandle() {
        host.SqlDb.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        // the store writes at once; SQL statements are committed or rolled back
        if (!closed) {
            closed = true;
            host.SqlDb.end(rollback);
        }
    }
}
