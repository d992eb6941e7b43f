/*
 * Stand-in of the platform's rich-text editor control: keeps its text and prints each change.
 */
package kd.bos.form.control;

import host.Out;

public class RichTextEditor extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        Out.print("text " + getKey() + ": " + text);
    }
}
