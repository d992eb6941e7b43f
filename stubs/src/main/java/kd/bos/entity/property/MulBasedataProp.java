/*
 * Stand-in of the platform's multi-base-data property: its value is a collection of rows, each
 * holding one referenced record in fbasedataid.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp(String name, String refEntity) {
        super(name, "mulbasedata", refEntity, rowType(name, refEntity));
    }

    private static DynamicObjectType rowType(String name, String refEntity) {
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.addProperty(new BasedataProp("fbasedataid", refEntity));
        return rowType;
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    /** The property of the records it points at that shows them (see BasedataProp.getDispProp). */
    public String getDisplayProp() {
        return host.Metadata.displayProp(getRefEntity());
    }

    public DynamicProperty getRefBaseProp() {
        return getItemType().getProperty("fbasedataid");
    }
}
