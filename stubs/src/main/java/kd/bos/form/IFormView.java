/*
 * Stand-in of the platform's form view, with the members the plugins call; the host's FormView
 * implements it and prints what the user would see.
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object returnData);

    void close();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void updateView(String key);

    void updateView();

    void download(String url);

    void openUrl(String url);

    OperationResult invokeOperation(String operateKey);

    void showOperationResult(OperationResult result);

    OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);

    /** The form this one was opened from, or null. */
    IFormView getParentView();

    /** The entity of the form's data (for a list, the entity it lists). */
    String getEntityId();

    String getPageId();

    /** The main view holding this one, null when there is none. */
    IFormView getMainView();

    /** The form's root container, whose items are the form's containers and controls. */
    Control getRootControl();

    /** Makes these controls, built at run time, the view's controls of their keys. */
    void createControlIndex(List<Control> controls);

    <T> T getService(Class<T> type);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void addClientCallBack(String name);

    /** The view of an open page, by its page id; null when there is none. */
    IFormView getView(String pageId);

    /** The same, without running the page's plugins. */
    IFormView getViewNoPlugin(String pageId);

    /** Sends to the client what was done on that view during this request. */
    void sendFormAction(IFormView view);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    /** Shows the model's value of the entry field on that row again. */
    void updateView(String key, int rowIndex);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    /** Keeps the show parameter, with the custom parameters changed, for the page's later requests. */
    void cacheFormShowParameter();
}
