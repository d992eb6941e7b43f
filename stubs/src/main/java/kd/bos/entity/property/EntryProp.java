/*
 * Stand-in of the platform's entry property: its value is the collection of the entry's rows,
 * each of the item type.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "entry", null, itemType);
    }
}
