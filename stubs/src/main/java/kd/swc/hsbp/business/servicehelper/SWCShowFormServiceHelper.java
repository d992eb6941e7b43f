/*
 * Stand-in of the salary platform's builder of standard dialogs: the operation-result dialog
 * (swc_operationresult) lists the errors of an operation under a title, the operation-confirm dialog
 * (swc_operationconfirm) lists messages and asks whether to go on; the date-confirm dialog
 * (swc_dateconfirm) asks for one date and returns it (a java.util.Date) when confirmed.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;

public final class SWCShowFormServiceHelper {

    private SWCShowFormServiceHelper() {
    }

    public static FormShowParameter getOperationResultParameter(String opName, String title, List<String> errors) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("swc_operationresult");
        parameter.setCaption(opName);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("errors", errors);
        return parameter;
    }

    /**
     * The operation-confirm dialog (swc_operationconfirm): the messages under a title, with the
     * question whether to go on; it returns true when the user goes on.
     */
    public static FormShowParameter getOperationConfirmParameter(CloseCallBack closeCallBack, String opName,
        String title, List<String> messages) {
        FormShowParameter parameter = getOperationResultParameter(opName, title, messages);
        parameter.setFormId("swc_operationconfirm");
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    public static FormShowParameter getDateConfirmFormShowParameter(String caption, String content, boolean dateMustInput,
        CloseCallBack closeCallBack, String title, String dateCaption, String minDate) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("swc_dateconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(caption);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("content", content);
        parameter.setCustomParam("dateCaption", dateCaption);
        parameter.setCustomParam("dateMustInput", dateMustInput);
        parameter.setCustomParam("minDate", minDate);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }
}
