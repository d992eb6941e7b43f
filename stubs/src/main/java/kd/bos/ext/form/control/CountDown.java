/*
 * Stand-in of the platform's countdown control: setDuration starts it on the client (printed). The
 * listeners are kept for the countdown's end, which no scenario plays yet.
 */
package kd.bos.ext.form.control;

import host.Out;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    public void setDuration(int seconds) {
        Out.print("countdown " + getKey() + ": " + seconds);
    }
}
