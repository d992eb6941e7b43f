/*
 * Stand-in of the platform's panel of the items picked in a picker list.
 */
package kd.bos.list;

import host.Out;
import kd.bos.form.control.Control;

public class F7SelectedList extends Control {

    public void removeAllItems() {
        Out.print("cleared: " + getKey());
    }
}
