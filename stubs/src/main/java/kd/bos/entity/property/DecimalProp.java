/*
 * Stand-in of the platform's decimal property: scale (metadata "scale", else 2), precision
 * (metadata "precision", else 23), rounding half up, and the range of allowed values (metadata
 * "datascope", e.g. "[0,100]"; none when empty).
 */
package kd.bos.entity.property;

import java.math.RoundingMode;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    private int scale = 2;
    private int precision = 23;
    private String dataScope = "";

    public DecimalProp(String name) {
        super(name, "decimal", null, null);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public RoundingMode getRoundingMode() {
        return RoundingMode.HALF_UP;
    }
}
