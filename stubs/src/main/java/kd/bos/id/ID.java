/*
 * Stand-in of the platform's id service: new ids from the store's generator.
 */
package kd.bos.id;

import host.Store;

public final class ID {

    private ID() {
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
