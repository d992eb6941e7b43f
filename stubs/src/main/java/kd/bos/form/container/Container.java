/*
 * Stand-in of the platform's container control (a panel that holds other controls or a child
 * form): the controls it holds, whether the user may fold it, and whether it is folded. Each change is printed.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import host.Out;
import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    /** The controls it holds. */
    public List<Control> getItems() {
        return items;
    }

    public void setCollapseable(boolean collapseable) {
        Out.print("collapseable " + collapseable + ": " + getKey());
    }

    public void setCollapse(boolean collapse) {
        Out.print("collapse " + collapse + ": " + getKey());
    }
}
