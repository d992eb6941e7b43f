/*
 * Stand-in of the salary platform's label metadata builder.
 */
package kd.swc.hsbp.common.control;

import kd.bos.metadata.form.control.LabelAp;

public class SWCLabelAp {

    public static class Builder {

        private final LabelAp labelAp = new LabelAp();

        public Builder(String key) {
            labelAp.setKey(key);
        }

        public Builder setFontSize(int fontSize) {
            labelAp.setFontSize(fontSize);
            return this;
        }

        public Builder setName(String name) {
            labelAp.setName(name);
            return this;
        }

        public Builder setClickable(boolean clickable) {
            labelAp.setClickable(clickable);
            return this;
        }

        public Builder setForeColor(String foreColor) {
            labelAp.setForeColor(foreColor);
            return this;
        }

        public LabelAp build() {
            return labelAp;
        }
    }
}
