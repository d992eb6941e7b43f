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

    /** Ordered by "field [asc|desc]" of a whole-number field. */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        String[] order = orderBy.trim().split("\\s+");
        java.util.Comparator<DynamicObject> comparator = java.util.Comparator.comparingLong(record -> record.getLong(order[0]));
        return Store.query(entityName, filters).stream()
            .sorted(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator)
            .toArray(DynamicObject[]::new);
    }

    /** Writes the records (a new one gets an id). */
    public void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.save(record);
        }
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
