/*
 * Stand-in of the platform's label control: clickable, prints each text change.
 */
package kd.bos.form.control;

import host.Out;

public class Label extends Control {

    public void setText(String text) {
        Out.print("text " + getKey() + ": " + text);
    }
}
