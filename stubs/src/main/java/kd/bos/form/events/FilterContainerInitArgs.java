/*
 * Stand-in of the platform's arguments of the filter panel's init event.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        super(filterContainerInitEvent.getSource());
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    /** The panel's filter column of this field, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        return filterContainerInitEvent.getCommonFilterColumns().stream()
            .filter(column -> column.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }
}
