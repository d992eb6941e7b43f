/*
 * Stand-in of the platform's combo property: a combo field with the default value its metadata
 * gives ("default"), which a new record of the form starts with, and its items (metadata "items":
 * value -> name shown).
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {

    private Object defValue;

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name, "combo", null, null);
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
