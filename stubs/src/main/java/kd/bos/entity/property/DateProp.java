/*
 * Stand-in of the platform's date property: its values are written yyyy-MM-dd.
 */
package kd.bos.entity.property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {

    public DateProp(String name) {
        super(name, "date", null, null);
    }

    /** A new format each call, not lenient, so a caller may set its time zone. */
    public DateFormat getDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        return format;
    }
}
