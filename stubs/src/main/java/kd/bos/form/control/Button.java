/*
 * Stand-in of the platform's button control.
 */
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Button extends Control {

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }
}
