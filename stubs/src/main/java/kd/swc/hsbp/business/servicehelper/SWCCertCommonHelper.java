/*
 * Stand-in of the salary platform's licence helper: asks the licence service about an entity of an
 * application and shows its answer on the view, as an error when it forbids, else as a tip; and
 * registers ids as using the licence (refused).
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.Out;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public final class SWCCertCommonHelper {

    private SWCCertCommonHelper() {
    }

    /**
     * Registers these ids as using the licence of the application's entity. The licence service
     * refuses (it always does), and the refusal is printed ("licence refused: <reason>").
     */
    public static void updateCert(String appId, String entityNumber, List<Long> ids) {
        Map<String, Object> answer = LicenseServiceHelper.checkCert(appId, entityNumber, ids);
        if ("1".equals(answer.get("showMessageType"))) {
            Out.print("licence refused: " + answer.get("message"));
        }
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
