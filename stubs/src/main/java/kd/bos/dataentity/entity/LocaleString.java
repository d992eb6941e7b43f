/*
 * Stand-in of the platform's multi-language string: one text, the one shown.
 */
package kd.bos.dataentity.entity;

public class LocaleString {

    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }
}
