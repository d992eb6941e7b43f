/*
 * Stand-in of the platform's confirm callback: the id the form's plugins get with the answer, and
 * the plugin (by class) that hears of it, when one is named.
 */
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    private String className;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.className = plugin.getClass().getName();
    }

    /** The class of the plugin that hears of the answer, null for every plugin of the form. */
    public String getClassName() {
        return className;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
