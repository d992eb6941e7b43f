/*
 * Stand-in of the platform's tab container: the user selects one of its pages.
 */
package kd.bos.form.container;

import java.util.ArrayList;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The host: the user selected the page. */
    public void selectTab(String tabKey) {
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).stream().filter(TabSelectListener.class::isInstance)
            .forEach(listener -> ((TabSelectListener) listener).tabSelected(evt));
    }
}
