/*
 * Stand-in of the platform's text property: its longest text (metadata "maxlength", else 255).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    private int maxLenth = 255;

    public TextProp(String name) {
        super(name, "text", null, null);
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
