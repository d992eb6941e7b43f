/*
 * Stand-in of the platform's toolbar item metadata: its caption and the operation it runs.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

/**
 * createControl adds type "baritem", caption's locale value (null when unset) and operation key.
 */
public class BarItemAp extends ControlAp {

    private LocaleString name;
    private String operationKey;

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "baritem");
        control.put("text", name == null ? null : name.getLocaleValue());
        control.put("operationKey", operationKey);
        return control;
    }
}
