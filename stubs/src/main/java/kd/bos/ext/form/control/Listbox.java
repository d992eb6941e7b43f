/*
 * Stand-in of the platform's listbox control: a row of items the user clicks. addItems shows the
 * items given in place of the ones shown before, and prints them ("items <key>: id=caption, ...").
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import host.Out;
import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public void addItems(List<ListboxItem> items) {
        Out.print("items " + getKey() + ": "
            + items.stream().map(item -> item.getId() + "=" + item.getName()).collect(Collectors.joining(", ")));
    }

    /** The host: the user clicked the item. */
    public void clickItem(String itemId) {
        ListboxEvent evt = new ListboxEvent(this, itemId);
        new ArrayList<>(listeners).stream().filter(ListboxClickListener.class::isInstance)
            .forEach(listener -> ((ListboxClickListener) listener).listboxClick(evt));
    }
}
