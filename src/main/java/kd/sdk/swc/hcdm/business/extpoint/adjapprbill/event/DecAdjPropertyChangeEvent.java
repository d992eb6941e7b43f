/*
 * Collects the column keys whose linked calculation an extension wants switched off, in a set
 * created empty with the event.
 */
package kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

/**
 * 明细字段联动事件：扩展在 disableColumns 中加入要禁用联动的列
 */
public class DecAdjPropertyChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Set<String> disableColumns = new HashSet<>();

    public DecAdjPropertyChangeEvent(Object source) {
        super(source);
    }

    /**
     * Returns the live set, not a copy; add keys to it directly, and duplicates collapse.
     */
    public Set<String> getDisableColumns() {
        return disableColumns;
    }
}
