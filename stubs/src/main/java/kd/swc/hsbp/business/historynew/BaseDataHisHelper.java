/*
 * Stand-in of the salary platform's helper of versioned (history) base data: whether a list view
 * shows the history versions of the records, which the list's show parameter says with the custom
 * param "ishislist" = "true".
 */
package kd.swc.hsbp.business.historynew;

import kd.bos.form.IFormView;

public final class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    public static boolean isHisList(IFormView view) {
        return "true".equals(String.valueOf((Object) view.getFormShowParameter().getCustomParam("ishislist")));
    }
}
