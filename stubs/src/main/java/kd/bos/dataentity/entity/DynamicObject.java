/*
 * Stand-in of the platform's data entity: values kept in a map by property name. A dotted path
 * ("group.id") reads through base-data references; a base-data value held as an id is loaded from
 * the store when it is first read. Typed getters convert as the platform's do, with 0 / false for
 * missing numbers and flags.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * Reads the value stored under "id" whatever key the type declares, whereas the platform's
     * entity returns the value of its type's primary-key property.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String path) {
        if (values.containsKey(path) || path.indexOf('.') < 0) {
            return getOwn(path);
        }
        int dot = path.indexOf('.');
        Object head = getOwn(path.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
    }

    private Object getOwn(String name) {
        Object value = values.get(name);
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            return value == null && name.endsWith("_id") ? refId(name.substring(0, name.length() - 3)) : value;
        }
        if (("entry".equals(property.getKind()) || "mulbasedata".equals(property.getKind())) && value == null) {
            value = "entry".equals(property.getKind()) ? new DynamicObjectCollection(property.getItemType())
                : new MulBasedataDynamicObjectCollection(property.getItemType());
            values.put(name, value);
        } else if ("basedata".equals(property.getKind()) && value != null && !(value instanceof DynamicObject)) {
            value = Store.find(property.getRefEntity(), value);
            values.put(name, value);
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        return value;
    }

    /** The id held by a base-data field, read as "<field>_id": 0 when the field is empty. */
    private Object refId(String field) {
        DynamicProperty property = type.getProperty(field);
        if (property == null || !"basedata".equals(property.getKind())) {
            return null;
        }
        Object ref = getOwn(field);
        return ref instanceof DynamicObject ? Long.valueOf(((DynamicObject) ref).getLong("id")) : Long.valueOf(0L);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : "true".equals(String.valueOf(value))
            || "1".equals(String.valueOf(value));
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    /**
     * A deep copy: entry rows are copied, base-data references are shared.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> copy.values.put(name,
            value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).copy() : value));
        return copy;
    }

    public Map<String, Object> values() {
        return values;
    }
}
