/*
 * Stand-in of the salary platform's helper that names a form's tab after one of its fields.
 */
package kd.swc.hsbp.business.tab;

import host.Out;
import kd.bos.form.IFormView;

public final class UpdateTabNameHelper {

    private UpdateTabNameHelper() {
    }

    public static void updateTabName(IFormView view, String field) {
        Object value = view.getModel().getValue(field);
        if (value != null) {
            Out.print("tab: " + value);
        }
    }
}
