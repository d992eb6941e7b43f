/*
 * Stand-in of the platform's data mutex: locks held on records for an operation, kept as
 * bos_datamutex records of the store (entity, objid, opkey); a seed may hold locks that other pages
 * took. Releasing a held lock prints "unlocked: <entity> <id> <operation>".
 */
package kd.bos.form.operate;

import host.Out;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class MutexHelper {

    private static final String ENTITY_MUTEX = "bos_datamutex";

    private MutexHelper() {
    }

    /** The mutex group of an operation of the entity. */
    public static String getMutexGroupId(String entityKey, String operationKey) {
        return entityKey + "/" + operationKey;
    }

    /** Releases the lock on the record for the operation; false when none was held. */
    public static boolean release(String entityKey, String operationKey, String pkId) {
        boolean held = false;
        for (DynamicObject lock : Store.query(ENTITY_MUTEX, new QFilter("entity", "=", entityKey),
            new QFilter("objid", "=", pkId), new QFilter("opkey", "=", operationKey))) {
            Store.delete(ENTITY_MUTEX, lock.getPkValue());
            held = true;
        }
        if (held) {
            Out.print("unlocked: " + entityKey + " " + pkId + " " + operationKey);
        }
        return held;
    }
}
