/*
 * Stand-in of the platform's base-data field editor: the user opens its picker, whose listeners
 * may change the picker's show parameter and filters before it opens.
 */
package kd.bos.form.field;

import java.util.ArrayList;

import host.Out;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The host: the user opens the picker of this field, which lists records of refEntity. */
    public void openF7(String refEntity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(refEntity);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, getView().getModel().getDataEntityType().getProperty(getKey()),
            parameter);
        new ArrayList<>(listeners).stream().filter(BeforeF7SelectListener.class::isInstance)
            .forEach(listener -> ((BeforeF7SelectListener) listener).beforeF7Select(evt));
        Out.print("f7 " + getKey() + ": " + refEntity + " caption=" + parameter.getCaption() + " filters="
            + evt.getCustomQFilters());
    }
}
