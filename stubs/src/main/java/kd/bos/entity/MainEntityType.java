/*
 * Stand-in of the platform's main entity type: the type of a form's data entity, which also names
 * the types of its entries.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The field of this name: a header field, or a field of an entry or of an entry's sub-entry. */
    public DynamicProperty findProperty(String name) {
        return findProperty(this, name);
    }

    private static DynamicProperty findProperty(DynamicObjectType type, String name) {
        DynamicProperty found = type.getProperty(name);
        for (int i = 0; found == null && i < type.getProperties().size(); i++) {
            DynamicProperty property = type.getProperties().get(i);
            if ("entry".equals(property.getKind())) {
                found = findProperty(property.getItemType(), name);
            }
        }
        return found;
    }

    /** This type under its own name and the row type of each entry under the entry's name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (DynamicProperty property : getProperties()) {
            if ("entry".equals(property.getKind())) {
                entities.put(property.getName(), (EntityType) property.getItemType());
            }
        }
        return entities;
    }
}
