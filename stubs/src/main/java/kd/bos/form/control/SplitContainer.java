/*
 * Stand-in of the platform's split container: a form area split in panels, one of which the
 * plugin may hide or show (printed: "panel <key> right hidden: true").
 */
package kd.bos.form.control;

import host.Out;

public class SplitContainer extends Control {

    public void hidePanel(SplitDirection direction, boolean hide) {
        Out.print("panel " + getKey() + " " + direction + " hidden: " + hide);
    }
}
