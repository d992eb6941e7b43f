/*
 * Stand-in of the platform's network mutex: a user editing data holds a lock on it, a bos_mutex
 * record of the store (entity, pkid, user; opkey, the operation, when the lock is for one). release
 * drops the lock of the view's bill, or of a record for an operation (printed: "unlocked: <entity>
 * id=N"), when one is held.
 */
package kd.bos.form.operate;

import host.Out;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public final class MutexHelper {

    private MutexHelper() {
    }

    public static void release(IFormView view) {
        Object pkId = view.getModel().getDataEntity().getPkValue();
        String entity = view.getEntityId();
        for (DynamicObject lock : Store.query("bos_mutex", new QFilter("entity", "=", entity), new QFilter("pkid", "=", pkId))) {
            Store.delete("bos_mutex", lock.getPkValue());
            Out.print("unlocked: " + entity + " id=" + pkId);
        }
    }

    /** The mutex group of an operation of the entity. */
    public static String getMutexGroupId(String entityKey, String operationKey) {
        return entityKey + "/" + operationKey;
    }

    /** Releases the lock on the record for the operation; false when none was held. */
    public static boolean release(String entityKey, String operationKey, String pkId) {
        boolean held = false;
        for (DynamicObject lock : Store.query("bos_mutex", new QFilter("entity", "=", entityKey),
            new QFilter("pkid", "=", Long.valueOf(pkId)), new QFilter("opkey", "=", operationKey))) {
            Store.delete("bos_mutex", lock.getPkValue());
            Out.print("unlocked: " + entityKey + " id=" + pkId);
            held = true;
        }
        return held;
    }
}
