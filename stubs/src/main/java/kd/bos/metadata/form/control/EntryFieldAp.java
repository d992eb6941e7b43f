/*
 * Stand-in of the platform's metadata of one column of an entry grid: its key, caption and the
 * kind of field it edits.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp {

    private LocaleString name;
    private String fieldKind;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getFieldKind() {
        return fieldKind;
    }

    public void setFieldKind(String fieldKind) {
        this.fieldKind = fieldKind;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("caption", name == null ? null : name.getLocaleValue());
        return control;
    }
}
