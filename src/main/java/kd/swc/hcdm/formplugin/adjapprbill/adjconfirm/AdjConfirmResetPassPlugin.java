/*
 * Handles the finish button of a password-reset form for an adjustment confirmer. It checks the
 * new password locally, then asks the application service to reset it, and logs the outcome either
 * way. On success it also clears the cached failed-login counter and opens a result-tip form
 * suited to the client. The confirmer id always comes from this form's show parameters through
 * AdjConfirmHelper, and click only sees the finish button because registerListener subscribes it
 * first.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmPasswordType;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 重置密码
 */
public class AdjConfirmResetPassPlugin extends AbstractBasePlugIn {

    /**
     * Obtained once per plugin instance from DomainFactory and used for both resetPassword and
     * getPasswordType.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = (AdjApprovalApplicationService) DomainFactory
            .getInstance(AdjApprovalApplicationService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Without this subscription click would never receive finish-button events, since click
        // does not listen for them by itself.
        Button butFinish = this.getControl("finish");
        butFinish.addClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        // The caption reuses the resource key of the initial-login plugin, so changing that
        // resource text changes this caption too.
        showParameter.setCaption(ResManager.loadKDString("登录", "AdjConfirmInitLoginPlugin_0", "swc-hcdm-formplugin"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView formView = this.getView();
        Control sControl = (Control) evt.getSource();
        // Only the finish control is handled; clicks from any other control fall through with no
        // effect.
        if (StringUtils.equals("finish", sControl.getKey())) {
            //操作名称
            String tipsContent = ResManager.loadKDString("密码修改", "AdjConfirmResetPassPlugin_1", "swc-hcdm-formplugin");
            // The same operation name is written to the log on both the failure and the success
            // branch, while tipsContent is handed to the result form.
            MultiLangEnumBridge opName = new MultiLangEnumBridge("密码修改", "AdjConfirmResetPassPlugin_1", "swc-hcdm-formplugin");

            // 确认人id
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            // This one id drives the reset call, the password-type lookup, the cache key and the
            // custom parameter of the result form.
            Long adjConfirmPersonId = AdjConfirmHelper.getAdjConfirmPersonIdFromParam(showParameter);
            String newpassword = (String) this.getModel().getValue("newpassword");
            // 校验密码是否满足规则：
            // 长度8~20个字符，必须包含大写字母、小写字母、数字、特殊字符中的3种组合。
            if (!AdjConfirmHelper.checkPassword(newpassword)) {
                // Returning here skips the service call, and no operation log is written for a
                // locally rejected password.
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("密码长度8~20个字符，必须包含大写字母、小写字母、数字、特殊字符中的3种组合。",
                                "AdjConfirmInitLoginPlugin_1", "swc-hcdm-formplugin"));
                return;
            }
            // 调用密码修改接口
            ValidateResult validateResult = adjApprovalApplicationService.resetPassword(newpassword, adjConfirmPersonId);
            // On failure only the first error message is shown; a null or empty error list shows
            // nothing, but the log entry is still written.
            if (!validateResult.isSuccess()) {
                // 提示
                List<String> errorList = validateResult.getErrorList();
                if (errorList != null && !errorList.isEmpty()) {
                    this.getView().showErrorNotification(errorList.get(0));
                }
                // 增加日志
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("新密码不能与旧密码相同。", "AdjConfirmResetPassPlugin_0",
                        "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(formView, "change password", opName, "", opDesc);
            } else {
                // 重置错误次数
                AdjConfirmPasswordType passwordType = adjApprovalApplicationService.getPasswordType(adjConfirmPersonId);
                if (passwordType != null) {
                    // The counter lives in the app cache region LOGIN_PASSWORD_ERROR and is
                    // cleared only when a password type is found for the confirmer.
                    ISWCAppCache appCache = SWCAppCache.get("LOGIN_PASSWORD_ERROR");
                    // The key is the prefix, type code and id joined with no separator, e.g. code
                    // "1" and id 100 give "LOGIN_PASSWORD_ERROR1100", so any writer of the counter
                    // must build it the same way.
                    String cacheKey = "LOGIN_PASSWORD_ERROR" + passwordType.getCode() + adjConfirmPersonId;
                    appCache.remove(cacheKey);
                }
                // 增加日志
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("密码修改成功", "AdjConfirmResetPassPlugin_2", "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(formView, "change password", opName, "", opDesc);
                // 弹出页面
                String client;
                // A mobile form model forces the "Mobile" client whatever client the request
                // context reports.
                if (StringUtils.contains(showParameter.getFormConfig().getModelType(), "mobileform")) {
                    client = "Mobile";
                } else {
                    client = RequestContext.get().getClient();
                }
                // Both the PC and the H5 tip form ids are passed, and the helper chooses between
                // them using the resolved client.
                final String formId = AdjConfirmHelper.formShowFormIdBySource(client, "hcdm_adjopresulttip",
                        "hcdm_h5adjopresulttip");
                FormShowParameter showParam = new FormShowParameter();
                ShowType showType = ShowType.Modal;
                // PC clients get a modal FormShowParameter, while every other client gets a
                // MobileFormShowParameter shown floating.
                if (AdjConfirmHelper.isPcSource(client)) {
                    showParam = new FormShowParameter();
                } else {
                    showParam = new MobileFormShowParameter();
                    showType = ShowType.Floating;
                }
                showParam.setFormId(formId);
                showParam.getOpenStyle().setShowType(showType);
                showParam.setCustomParam("adjConfirmPersonId", adjConfirmPersonId);
                showParam.setCustomParam("tipsContent", tipsContent);
                // Setting the parent page id ties the tip form to this view's page.
                showParam.setParentPageId(this.getView().getFormShowParameter().getPageId());
                getView().showForm(showParam);
            }
        }
    }
}
