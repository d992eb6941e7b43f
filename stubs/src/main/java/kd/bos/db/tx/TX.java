/*
 * Stand-in of the platform's transactions. The store has no rollback: a transaction only records
 * whether it was marked for rollback. SQL statements (kd.bos.db.DB) run inside it are rolled back
 * then, and committed else (a new transaction inside another joins it).
 */
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
