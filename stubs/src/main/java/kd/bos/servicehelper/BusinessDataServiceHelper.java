/*
 * Stand-in of the platform's business data service, over the host's store: loads a record, which
 * holds the fields asked for.
 */
package kd.bos.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** The record of the entity with this id, or null. */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Store.find(entity, pk);
    }
}
