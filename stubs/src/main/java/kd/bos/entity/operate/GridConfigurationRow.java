/*
 * Stand-in of the platform's column setting of a grid: a column hidden or frozen.
 */
package kd.bos.entity.operate;

public class GridConfigurationRow {

    private String fieldKey;
    private boolean hide;
    private boolean freeze;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }
}
