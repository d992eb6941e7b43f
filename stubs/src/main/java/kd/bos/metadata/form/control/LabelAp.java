/*
 * Stand-in of the platform's label metadata: text, font size, colour and whether it is clickable.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * createControl adds type "label" and all four settings; fontSize defaults to 0, clickable to
 * false.
 */
public class LabelAp extends ControlAp {

    private String name;
    private int fontSize;
    private boolean clickable;
    private String foreColor;

    public void setName(String name) {
        this.name = name;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "label");
        control.put("text", name);
        control.put("fontSize", fontSize);
        control.put("clickable", clickable);
        control.put("foreColor", foreColor);
        return control;
    }
}
