/*
 * Runs the first-login password setup page: it shows the person's name from their adjustment file,
 * checks a password typed twice, and creates the confirmation account before opening a result tip
 * form. beforeBindData reads pkId, looks up the file, shows person.name in namelab and stores
 * person.id in the page cache under hrpersonidkey. click reads that cache value back as the HR
 * person id for the save, so it relies on beforeBindData having stored it. The save is refused
 * when an account already exists for the person.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 定调薪员工首次登录页面
 */
public class AdjConfirmInitLoginPlugin extends AbstractBasePlugIn {

    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Button btLogin = getControl("confirm");
        btLogin.addClickListener(this);
    }
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        showParameter.setCaption(ResManager.loadKDString("登录", "AdjConfirmInitLoginPlugin_0", "swc-hcdm-formplugin", new Object[0]));
    }

    /**
     * 显示人员姓名，并缓存人员ID
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Without pkId the name stays blank and hrpersonidkey is never cached.
        Object pkId = showParameter.getCustomParam("pkId");
        if(pkId == null){
            return;
        }
        // Going through String.valueOf accepts the id whether it arrives as a number or a numeric
        // string.
        long adjConfirmPersonId = Long.parseLong(String.valueOf(pkId));
        Map<Long, DynamicObject> personAdjFileInfo = this.adjApprovalApplicationService.queryAdjFileInfo(adjConfirmPersonId);
        if(personAdjFileInfo == null){
            return;
        }
        // The returned map is keyed by the same id that was queried.
        DynamicObject personAdjFileInfoDyObj = personAdjFileInfo.get(adjConfirmPersonId);
        String personName = personAdjFileInfoDyObj.getString("person.name");
        // The page cache keeps this value across later requests on the same page, which is where
        // click finds it.
        getPageCache().put("hrpersonidkey", String.valueOf(personAdjFileInfoDyObj.getLong("person.id")));
        Label label = this.getControl("namelab");
        label.setText(personName);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button)evt.getSource();
        if (StringUtils.equals(source.getKey(), "confirm")) {
            String newpassword = (String)this.getModel().getValue("newpassword");
            String newpasswordagain = (String)this.getModel().getValue("newpasswordagain");
            // Checks run in order: empty confirmation entry, then the format of both entries, then
            // equality, and only the first failure is shown.
            if(SWCStringUtils.isEmpty(newpasswordagain)) {
                this.getView().showErrorNotification(ResManager.loadKDString("登录密码错误，请重新输入。", "AdjConfirmInitLoginPlugin_4", "swc-hcdm-formplugin", new Object[0]));
            } else if (!AdjConfirmHelper.checkPassword(newpassword) || !AdjConfirmHelper.checkPassword(newpasswordagain)) {
                // The rule enforced by checkPassword is stated in this message: 8 to 20 characters
                // with at least three of upper case, lower case, digits and special characters.
                this.getView().showErrorNotification(ResManager.loadKDString("密码长度8~20个字符，必须包含大写字母、小写字母、数字、特殊字符中的3种组合。", "AdjConfirmInitLoginPlugin_1", "swc-hcdm-formplugin", new Object[0]));
            } else if (!newpassword.equals(newpasswordagain)) {
                this.getView().showErrorNotification(ResManager.loadKDString("两次密码不一致，请重新输入。", "AdjConfirmInitLoginPlugin_2", "swc-hcdm-formplugin", new Object[0]));
            } else {
                FormShowParameter showParameter = getView().getFormShowParameter();
                showParameter.setAppId(showParameter.getServiceAppId());
                Object pkId = showParameter.getCustomParam("pkId");
                // Stays 0 when pkId is missing.
                long adjConfirmPersonId = 0;
                if(pkId != null) {
                    adjConfirmPersonId = Long.parseLong(String.valueOf(pkId));
                }
                // Long.parseLong below needs this cached value, set only when beforeBindData found
                // the adjustment file.
                String hrPersonId = getPageCache().get("hrpersonidkey");
                if (SWCStringUtils.isEmpty(hrPersonId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("未找到人员定调薪档案信息。", "AdjConfirmInitLoginPlugin_11", "swc-hcdm-formplugin", new Object[0]));
                    return;
                }
                // An existing account for this person stops a second initialisation.
                boolean adjConfirmAccount = this.adjApprovalApplicationService.isAdjConfirmAccount(adjConfirmPersonId);
                if(adjConfirmAccount){
                    this.getView().showErrorNotification( ResManager.loadKDString("密码初始化已完成，请勿重复操作。", "AdjConfirmInitLoginPlugin_5", "swc-hcdm-formplugin", new Object[0]));
                    return;
                }
                // A non-null return is an error message shown as is; null means the account was
                // saved.
                String msg = this.adjApprovalApplicationService.saveAdjConfirmAccount(newpassword, Long.parseLong(hrPersonId), adjConfirmPersonId);
                if(msg != null) {
                    this.getView().showErrorNotification(msg);
                    return;
                }
                // The success log entry is written only once the account is saved.
                this.addLog(adjConfirmPersonId);
                // Same client choice as the phone check page: PC gets a modal hcdm_adjopresulttip,
                // other clients a floating mobile parameter with hcdm_h5adjopresulttip.
                String client = StringUtils.contains(showParameter.getFormConfig().getModelType(), "mobileform") ?
                        "Mobile" : RequestContext.get().getClient();
                String formId = AdjConfirmHelper.formShowFormIdBySource(client, "hcdm_adjopresulttip",
                        "hcdm_h5adjopresulttip");
                FormShowParameter showParam = new FormShowParameter();
                ShowType showType = ShowType.Modal;
                if(!AdjConfirmHelper.isPcSource(client)) {
                    showParam = new MobileFormShowParameter();
                    showType = ShowType.Floating;
                }
                showParam.setFormId(formId);
                showParam.getOpenStyle().setShowType(showType);
                showParam.setCustomParam("adjConfirmPersonId", adjConfirmPersonId);
                String tipsContent = ResManager.loadKDString("密码设置", "AdjConfirmInitLoginPlugin_6", "swc-hcdm-formplugin", new Object[0]);
                // tipsContent tells the tip page which operation completed.
                showParam.setCustomParam("tipsContent", tipsContent);
                showParam.setParentPageId(getView().getFormShowParameter().getPageId());
                this.getView().showForm(showParam);
            }

        }
    }

    /**
     * Writes one operation log entry with a fixed name and description against the current view.
     */
    private void addLog(Long adjConfirmPersonId) {
        MultiLangEnumBridge opName = new MultiLangEnumBridge("密码初始化", "AdjConfirmInitLoginPlugin_7", "swc-hcdm-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("密码初始化成功".concat(""), "AdjConfirmInitLoginPlugin_10", "swc-hcdm-formplugin");
        SWCOpLogServiceHelper.addOpLog(this.getView(), "password initialization", opName, "", opDesc, new String[0]);
    }
}
