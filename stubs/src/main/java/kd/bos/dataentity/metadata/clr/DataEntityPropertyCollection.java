/*
 * Stand-in of the platform's property collection of an entity type: the properties in their order,
 * also found by name.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {

    private static final long serialVersionUID = 1L;

    private final Map<String, DynamicProperty> byName = new HashMap<>();

    /** Adds the property, or replaces the one of the same name in its place. */
    @Override
    public boolean add(DynamicProperty property) {
        DynamicProperty old = byName.put(property.getName(), property);
        if (old != null) {
            set(indexOf(old), property);
            return true;
        }
        return super.add(property);
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    public DynamicProperty get(String name) {
        return byName.get(name);
    }
}
