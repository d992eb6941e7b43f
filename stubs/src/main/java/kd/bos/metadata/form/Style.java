/*
 * Stand-in of the platform's style of a control; getStyle gives the form the client reads
 * ("m": the margin, "t": its top).
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {

    private Margin margin;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Map<String, Object> getStyle() {
        Map<String, Object> style = new LinkedHashMap<>();
        if (margin != null) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (margin.getTop() != null) {
                m.put("t", margin.getTop());
            }
            style.put("m", m);
        }
        return style;
    }
}
