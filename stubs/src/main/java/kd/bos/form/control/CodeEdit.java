/*
 * Stand-in of the platform's code editor control: keeps the text the user typed (the runner's
 * "text" command) and prints each change a plugin makes, on one line, its line breaks as " | ".
 */
package kd.bos.form.control;

import host.Out;

public class CodeEdit extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        Out.print("text " + getKey() + ": " + (text == null ? "" : String.join(" | ", text.split("\r?\n"))));
    }

    /** The host: the user types the text. */
    public void type(String text) {
        this.text = text;
    }
}
