/*
 * Stand-in of the platform's split container: prints each panel it hides or shows.
 */
package kd.bos.form.control;

import host.Out;

public class SplitContainer extends Control {

    public void hidePanel(SplitDirection direction, boolean hide) {
        Out.print("panel " + getKey() + " " + direction + " hidden: " + hide);
    }
}
