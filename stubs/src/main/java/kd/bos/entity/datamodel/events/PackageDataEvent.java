/*
 * Stand-in of the platform's event of one list cell being packaged for the client: the column
 * (source), the row's data and the value to show, which a plugin may replace.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicObject rowData;
    private Object formatValue;
    private boolean formatValueSet;

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
        this.formatValueSet = true;
    }

    /** The host: whether a plugin replaced the value. */
    public boolean isFormatValueSet() {
        return formatValueSet;
    }
}
