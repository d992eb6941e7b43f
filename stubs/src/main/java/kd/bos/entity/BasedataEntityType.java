/*
 * Stand-in of the platform's base-data entity type: a main entity type with the property that
 * serves as the number of its records (shown and typed in base-data fields).
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private String numberProperty = "number";

    public BasedataEntityType(String name) {
        super(name);
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }
}
