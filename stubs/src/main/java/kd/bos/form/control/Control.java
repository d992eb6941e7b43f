/*
 * Stand-in of the platform's control: a key on a view, with the click listeners the plugins of the
 * current user action registered. The host calls click when the user clicks the control; a
 * listener's beforeClick may cancel it ("cancelled: click <key>").
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private String key;
    private IFormView view;
    protected final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    /** The host: the user clicked this control. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        new ArrayList<>(listeners).stream().filter(ClickListener.class::isInstance)
            .forEach(listener -> ((ClickListener) listener).beforeClick(before));
        if (before.isCancel()) {
            host.Out.print("cancelled: click " + key);
            return;
        }
        EventObject evt = new EventObject(this);
        new ArrayList<>(listeners).stream().filter(ClickListener.class::isInstance)
            .forEach(listener -> ((ClickListener) listener).click(evt));
    }

    /** The host: a new user action starts with no listeners. */
    public void clearListeners() {
        listeners.clear();
    }
}
