/*
 * Stand-in of the platform's object-relational mapper: here only the generator of new record ids,
 * shared with the store.
 */
package kd.bos.orm;

import host.Store;

public final class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return Store.newId();
    }

    public long[] genLongIds(String entityNumber, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
