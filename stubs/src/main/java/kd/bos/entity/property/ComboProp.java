/*
 * Stand-in of the platform's combo property: a text field choosing among items, with the default
 * value its metadata gives ("default").
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    private final Object defValue;

    public ComboProp(String name, Object defValue) {
        super(name, "combo", null, null);
        this.defValue = defValue;
    }

    public Object getDefValue() {
        return defValue;
    }
}
