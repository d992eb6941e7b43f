/*
 * Stand-in of the salary platform's data service of one entity, over the host's store. Queries
 * return whole records, which hold the fields asked for; the "original" queries return flat rows.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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

    /** The first record that passes the filters, or null. */
    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] found = query(fields, filters);
        return found.length == 0 ? null : found[0];
    }

    /** The records with these ids. */
    public DynamicObject[] query(Object[] pks) {
        return Store.query(entityName, new QFilter("id", "in", java.util.Arrays.asList(pks))).toArray(new DynamicObject[0]);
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

    /**
     * Flat rows of the records that pass the filters: each holds the fields asked for under their
     * paths ("salarystd.id"), a base-data value as its id; a path through an entry
     * ("entryentity.x") gives a row for each row of that entry (one, its values null, when it has
     * none).
     */
    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        DynamicObjectType type = Metadata.type(entityName);
        String[] paths = fields.split(",");
        String entry = null;
        for (int i = 0; i < paths.length; i++) {
            paths[i] = paths[i].trim();
            int dot = paths[i].indexOf('.');
            DynamicProperty head = dot < 0 ? null : type.getProperty(paths[i].substring(0, dot));
            if (entry == null && head != null && "entry".equals(head.getKind())) {
                entry = head.getName();
            }
        }
        DynamicObjectType flatType = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(flatType);
        for (DynamicObject record : Store.query(entityName, filters)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(record.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(flatType);
                for (String path : paths) {
                    Object value = entry != null && path.startsWith(entry + ".")
                        ? entryRow == null ? null : entryRow.get(path.substring(entry.length() + 1)) : record.get(path);
                    row.set(path, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(row);
            }
        }
        return rows;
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
