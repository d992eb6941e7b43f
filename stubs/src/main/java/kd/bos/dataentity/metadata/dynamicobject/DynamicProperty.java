/*
 * Stand-in of the platform's dynamic property: one field of an entity as its metadata names it,
 * with its kind (text, combo, boolean, integer, long, decimal, date, basedata, mulbasedata, entry)
 * and, for base data, the entity it points at; for an entry or a multi-base-data field, the type
 * of its rows. The display name is the metadata's caption, else the name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Cloneable {

    private String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;
    private LocaleString displayName;
    private boolean mustInput;
    private IDataEntityType parent;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public LocaleString getDisplayName() {
        if (displayName == null) {
            displayName = new LocaleString(name);
        }
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** A copy with its own display name, not yet in any type. */
    @Override
    public Object clone() {
        try {
            DynamicProperty copy = (DynamicProperty) super.clone();
            copy.displayName = new LocaleString(getDisplayName().getLocaleValue());
            copy.parent = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
