/*
 * Stand-in of the HR platform's data service of one entity, over the host's store.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The first record passing the filters, or null. */
    public DynamicObject queryOne(QFilter[] filters) {
        List<DynamicObject> found = Store.query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The record with this id, or null. */
    public DynamicObject loadSingle(Object pk) {
        return Store.find(entityName, pk);
    }
}
