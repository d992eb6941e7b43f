package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.print.PrintServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 调薪确认页面基类：打印设置与打印服务
 */
public abstract class AdjConfirmBaseEdit extends SWCDataBaseEdit {

    /**
     * Form of the print settings, where the user picks the default printer. Its OK button closes it
     * with the return data "btnok".
     */
    private static final String FORM_PRINT_SETTING = "bos_printsetting";

    /**
     * 打开打印设置弹窗
     *
     * @param closeCallBack called when the dialog closes
     */
    protected void openPrintSetting(CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_PRINT_SETTING);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 预先打开打印机的打印服务，之后的打印任务才能发送到该打印机
     *
     * @param printerId the printer the next jobs go to
     */
    protected void preCacheService(Long printerId) {
        PrintServiceHelper.openService(printerId);
    }
}
