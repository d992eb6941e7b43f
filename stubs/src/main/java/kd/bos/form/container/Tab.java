/*
 * Stand-in of the platform's tab container: the user selects one of its pages.
 */
package kd.bos.form.container;

import java.util.ArrayList;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private String currentTab;

    /** The page shown now; null until one is activated or selected. */
    public String getCurrentTab() {
        return currentTab;
    }

    /**
     * The plugin shows the page (printed: "active <tab>: <page>"); the client reports it selected,
     * as when the user selects it.
     */
    public void activeTab(String tabKey) {
        host.Out.print("active " + getKey() + ": " + tabKey);
        selectTab(tabKey);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The host: the user selected the page. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).stream().filter(TabSelectListener.class::isInstance)
            .forEach(listener -> ((TabSelectListener) listener).tabSelected(evt));
    }
}
