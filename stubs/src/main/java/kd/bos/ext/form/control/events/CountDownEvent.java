/*
 * Stand-in of the platform's countdown event: its source is the countdown control.
 */
package kd.bos.ext.form.control.events;

import java.util.EventObject;

public class CountDownEvent extends EventObject {

    public CountDownEvent(Object source) {
        super(source);
    }
}
