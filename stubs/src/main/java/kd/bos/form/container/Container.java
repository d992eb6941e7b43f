/*
 * Stand-in of the platform's container control (a panel that holds other controls or a child
 * form): the controls it holds, whether the user may fold it, and whether it is folded; controls
 * added and removed at run time. Each change is printed.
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

    /** Removes these child controls (printed: "deleted from <key>: a,b"). */
    public void deleteControls(String[] keys) {
        Out.print("deleted from " + getKey() + ": " + String.join(",", keys));
    }

    /**
     * Adds child controls from their metadata maps (printed: "added to <key>: a,b", with the
     * operation of a toolbar item as "a=operation").
     */
    public void addControls(java.util.List<java.util.Map<String, Object>> items) {
        Out.print("added to " + getKey() + ": " + items.stream()
            .map(item -> item.get("key") + (item.get("operationKey") == null ? "" : "=" + item.get("operationKey")))
            .collect(java.util.stream.Collectors.joining(",")));
    }
}
