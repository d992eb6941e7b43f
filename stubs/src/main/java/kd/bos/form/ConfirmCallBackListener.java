/*
 * Stand-in of the platform's confirm callback: the id the form's plugins get with the answer (the
 * plugin that asked may be named; the host tells every plugin of the form).
 */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this(callBackId);
    }

    public String getCallBackId() {
        return callBackId;
    }
}
