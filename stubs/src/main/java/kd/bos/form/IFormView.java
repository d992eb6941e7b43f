/*
 * Stand-in of the platform's form view, with the members the plugins call; the host's FormView
 * implements it and prints what the user would see.
 */
package kd.bos.form;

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
}
