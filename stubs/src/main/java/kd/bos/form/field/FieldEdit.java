/*
 * Stand-in of the platform's field editor: the control of one field of the model, header or entry;
 * enabling it on one entry row prints the field and row.
 */
package kd.bos.form.field;

import host.Out;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private IDataEntityProperty property;

    /** The field: the one set by the host, else the model's field of this editor's key. */
    public IDataEntityProperty getProperty() {
        return property != null || getView() == null ? property : getView().getModel().getProperty(getKey());
    }

    /** The host: the field this editor shows. */
    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public void setEnable(String lockKey, boolean enable, int rowIndex) {
        Out.print("enable " + enable + ": " + getKey() + "[" + rowIndex + "]");
    }

    public void setMustInput(boolean mustInput) {
        Out.print("mustinput " + mustInput + ": " + getKey());
    }
}
