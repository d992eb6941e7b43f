/*
 * Stand-in of the platform's confirm callback: the id the form's plugins get with the answer, and
 * the plugin that asked, when one is named (else every plugin of the form hears the answer).
 */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;

    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The host: the class of the plugin that asked, null when none is named. */
    public String getClassName() {
        return plugin == null ? null : plugin.getClass().getName();
    }
}
