/*
 * Searches a control tree by key. findControl descends depth-first into containers, while
 * findControlIndex looks only at the list it is given.
 */
package kd.swc.hcdm.business.utils;

import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/**
 * 控件树查找
 */
public final class MetaUtils {

    private MetaUtils() {
    }

    /**
     * @return 控件树中标识为 key 的控件，没有时为 null
     */
    public static Control findControl(List<Control> items, String key) {
        // Pre-order search: a container whose own key matches is returned before its children are
        // searched, and the first match in list order wins. key must not be null, since equals is
        // called on it.
        for (Control item : items) {
            if (key.equals(item.getKey())) {
                return item;
            }
            if (item instanceof Container) {
                Control found = findControl(((Container) item).getItems(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * @return 控件在 items 中的位置，没有时为 -1
     */
    public static int findControlIndex(List<Control> items, String key) {
        // Only this list is checked; controls nested inside containers are not searched.
        for (int index = 0; index < items.size(); index++) {
            if (key.equals(items.get(index).getKey())) {
                return index;
            }
        }
        return -1;
    }
}
