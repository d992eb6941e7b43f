/*
 * Stand-in of the platform's event fired before a form opens: its source is the form's show
 * parameter.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }

    public kd.bos.form.FormShowParameter getFormShowParameter() {
        return (kd.bos.form.FormShowParameter) getSource();
    }
}
