/*
 * Stand-in of the platform's combo property: a combo field with the default value its metadata
 * gives ("default"), which a new record of the form starts with.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    private Object defValue;

    public ComboProp(String name) {
        super(name, "combo", null, null);
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
