/*
 * Stand-in of the salary platform's data service of one entity, over the host's store. Queries
 * return whole records, which hold the fields asked for.
 */
package kd.swc.hsbp.business.servicehelper;

import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.find(entityName, pk);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The whole records passing the filters. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The record with this id, or null. */
    public DynamicObject queryOne(String fields, Object pk) {
        return Store.find(entityName, pk);
    }

    /** The record with this id, or null. */
    public DynamicObject queryOne(Object pk) {
        return Store.find(entityName, pk);
    }

    /** A new record of the entity, not yet saved. */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Metadata.type(entityName));
    }

    /** Writes the record (a new one gets an id); returns its id. */
    public Object saveOne(DynamicObject dynamicObject) {
        return Store.save(dynamicObject);
    }

    /** How many records pass the filters. */
    public int count(QFilter[] filters) {
        return Store.query(entityName, filters).size();
    }

    /** Deletes the records that pass the filters. */
    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject record : Store.query(entityName, filters)) {
            Store.delete(entityName, record.getPkValue());
        }
    }

    /** Deletes the records with these ids. */
    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entityName, pk);
        }
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.query(entityName, filters).isEmpty();
    }
}
