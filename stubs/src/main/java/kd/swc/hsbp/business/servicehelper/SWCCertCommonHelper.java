/*
 * Stand-in of the salary platform's licence helper: asks the licence service about an entity of an
 * application and shows its answer on the view, as an error when it forbids, else as a tip.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.Collections;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public final class SWCCertCommonHelper {

    private SWCCertCommonHelper() {
    }

    public static void showWarningOrErrorTip(String appId, String entityNumber, IFormView view) {
        Map<String, Object> answer = LicenseServiceHelper.checkCert(appId, entityNumber, Collections.emptyList());
        String message = (String) answer.get("message");
        if (message == null || message.isEmpty()) {
            return;
        }
        if ("1".equals(answer.get("showMessageType"))) {
            view.showErrorNotification(message);
        } else {
            view.showTipNotification(message);
        }
    }
}
