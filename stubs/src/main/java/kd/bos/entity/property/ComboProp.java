/*
 * Stand-in of the platform's combo property: its items (metadata "items": value -> name shown).
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name, "combo", null, null);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
