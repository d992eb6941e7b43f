/*
 * Stand-in of the platform's base-data property: its complex type is the type of the entity it
 * points at; the edit-search property is the one typed text is matched against.
 */
package kd.bos.entity.property;

import host.Metadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private String editSearchProp;

    public BasedataProp(String name, String refEntity) {
        super(name, "basedata", refEntity, null);
    }

    public DynamicObjectType getComplexType() {
        return Metadata.type(getRefEntity());
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    /** The type of the records it points at. */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /**
     * The property of the records it points at that shows them: the entity's metadata
     * "displayProp", else name.
     */
    public DynamicProperty getDispProp() {
        String name = Metadata.displayProp(getRefEntity());
        DynamicProperty property = getComplexType().getProperty(name);
        return property != null ? property : new DynamicProperty(name, "text", null, null);
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }
}
