/*
 * Stand-in of the HR platform's edit plugin base of bills and base data: it listens to the form's
 * main toolbar (tbmain) and marks fields must-input.
 */
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("tbmain");
    }

    /** The field must be filled in. */
    protected void setMustInput(BasedataEdit edit) {
        edit.setMustInput(true);
    }
}
