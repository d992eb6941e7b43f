/*
 * Stand-in of the platform's toolbar (a container of items): the user clicks an item; the listeners
 * hear of it first (beforeItemClick, itemClick), then the operation the form's metadata binds to the
 * item runs ("toolbars": toolbar -> item -> operation).
 */
package kd.bos.form.control;

import java.util.ArrayList;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Container {

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    /**
     * The host: the user clicked the item, which runs the operation when one is bound to it; a
     * listener's beforeItemClick may cancel the click ("cancelled: item <key>").
     */
    public void clickItem(String itemKey, String operationKey) {
        BeforeItemClickEvent evt = new BeforeItemClickEvent(this, itemKey, operationKey);
        new ArrayList<>(listeners).stream().filter(ItemClickListener.class::isInstance)
            .forEach(listener -> ((ItemClickListener) listener).beforeItemClick(evt));
        if (evt.isCancel()) {
            host.Out.print("cancelled: item " + itemKey);
            return;
        }
        ItemClickEvent clickEvt = new ItemClickEvent(this, itemKey);
        new ArrayList<>(listeners).stream().filter(ItemClickListener.class::isInstance)
            .forEach(listener -> ((ItemClickListener) listener).itemClick(clickEvt));
        if (operationKey != null && !operationKey.isEmpty()) {
            getView().invokeOperation(operationKey);
        }
    }
}
