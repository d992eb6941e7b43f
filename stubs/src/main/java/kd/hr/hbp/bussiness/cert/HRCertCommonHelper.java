/*
 * Stand-in of the HR platform's licence helper: builds the show parameter of the licence notice
 * form (hbp_certnotice, modal) for a notice type, with an optional caption and message.
 */
package kd.hr.hbp.bussiness.cert;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class HRCertCommonHelper {

    private HRCertCommonHelper() {
    }

    public static FormShowParameter getFormShowParameter(String noticeType, String caption, String message) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_certnotice");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(caption);
        parameter.setCustomParam("noticetype", noticeType);
        if (message != null) {
            parameter.setCustomParam("message", message);
        }
        return parameter;
    }
}
