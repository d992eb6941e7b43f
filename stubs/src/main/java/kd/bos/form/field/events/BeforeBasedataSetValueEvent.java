/*
 * Stand-in of the platform's event before a picked base-data value is set into its field: its
 * source is the field's editor.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeBasedataSetValueEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeBasedataSetValueEvent(Object source) {
        super(source);
    }
}
