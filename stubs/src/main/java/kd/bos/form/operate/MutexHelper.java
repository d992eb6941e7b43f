/*
 * Stand-in of the platform's network mutex of bills: a user editing a bill holds a lock on it, a
 * bos_mutex record of the store (entity, pkid, user). release drops the lock of the view's bill
 * (printed: "unlocked: <entity> id=N"), when one is held.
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
}
