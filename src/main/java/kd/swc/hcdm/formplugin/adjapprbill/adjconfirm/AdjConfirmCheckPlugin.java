/*
 * Drives a phone check page where the user must match a picture code before an SMS code is sent,
 * then submit phone, picture code and SMS code together to reach a new-password form. Listeners
 * are registered for the refresh label, the get-code label, the next button and a countdown. The
 * countdown end and the page setup both show the get-code label and hide panel flexpanelap11,
 * while a send swaps them for 60 seconds. createVerifyCodeImage replaces the stored picture code
 * on setup, on refresh and after a failed "next", and closing the page deletes it. Sending is
 * limited to one SMS per 60 seconds and SMS_LIMIT per person per day.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.interfaces.dto.VerifyCodeDto;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.LoginVerifyCodeHelper;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.LoginVerifyCodeProcessor;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * @Description 定调薪手机号认证页面
 */
public class AdjConfirmCheckPlugin extends AbstractBasePlugIn {

    private static final Log logger = LogFactory.getLog(AdjConfirmCheckPlugin.class);

    /**
     * One service instance per plugin serves all code generation, code lookup, phone checks and
     * validation below.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);
    /**
     * Daily ceiling on SMS sends for one confirmation person; it is compared with >=, so a stored
     * count of 20 blocks the next request.
     */
    private static final int SMS_LIMIT = 20;
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The "choose" control may be absent, hence the null check; the controls after it are used
        // unchecked, so they must exist on the form.
        Label choose = (Label) getControl("choose");
        if(choose!=null){
            choose.addClickListener(this);
        }
        Label checkcode = (Label) getControl("getcheckcode");
        checkcode.addClickListener(this);
        Button butNext = getControl("next");
        butNext.addClickListener(this);
        CountDown countDown = getControl("countdownap");
        // When the countdown finishes, the get-code label reappears so another SMS can be
        // requested.
        countDown.addCountDownListener(new CountDownListener() {
            @Override
            public void onCountDownEnd(CountDownEvent evt) {
                getView().setVisible(false, "flexpanelap11");
                getView().setVisible(true, "getcheckcode");
            }

        });

    }
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        showParameter.setCaption(ResManager.loadKDString("登录", "AdjConfirmInitLoginPlugin_0", "swc-hcdm-formplugin", new Object[0]));
    }

    /**
     * 初始化获取验证码区域的显示状态，并生成图形验证码
     */
    @Override
    public void beforeBindData(EventObject object) {
        super.beforeBindData(object);
        // Same visibility as at countdown end, so a code can be requested as soon as the page
        // opens.
        getView().setVisible(false, "flexpanelap11");
        getView().setVisible(true, "getcheckcode");

        createVerifyCodeImage();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        IFormView formView = this.getView();
        FormShowParameter showParameter = getView().getFormShowParameter();
        // The person id from the show parameter drives the phone check, keys the daily send
        // counter and is passed to the next form.
        Long adjConfirmPersonId = AdjConfirmHelper.getAdjConfirmPersonIdFromParam(showParameter);
        ResManager.loadKDString("下一步", "SalaryStandardGeneralInfoEdit_1", "swc-hcdm-formplugin", new Object[0]);
        // Shared operation name for every log entry this handler writes.
        MultiLangEnumBridge opName = new MultiLangEnumBridge("下一步", "SalaryStandardGeneralInfoEdit_1", "swc-hcdm-formplugin");
        // 重新生成图形验证码
        if (StringUtils.equals("choose", sControl.getKey())) {
            createVerifyCodeImage();
        } else if (StringUtils.equals("getcheckcode", sControl.getKey())) {
            // 随机验证码
            VerifyCodeDto imgVerifyCodeDto = this.adjApprovalApplicationService.queryLastImageCode();
            // With no stored picture code the expected value is an empty string, so any typed code
            // fails; the comparison ignores case, so "aB3d" matches "AB3D".
            String randCodeImg = imgVerifyCodeDto == null ? "" : imgVerifyCodeDto.getCode();
            String imgCode = (String) this.getModel().getValue("randomcode");
            if (!imgCode.equalsIgnoreCase(randCodeImg)) {
                String msg = ResManager.loadKDString("随机验证码错误。", "AdjConfirmCheckPlugin_3", "swc-hcdm-formplugin", new Object[0]);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("随机验证码错误。", "AdjConfirmCheckPlugin_3", "swc-hcdm-formplugin");

                SWCOpLogServiceHelper.addOpLog(formView, "next step", opName, "",
                        opDesc,
                        new String[0]);

                this.getView().showErrorNotification(msg);
                return;
            }
            String phone = (String) this.getModel().getValue("phone");
            // The typed phone must belong to the person being confirmed before any SMS is sent.
            boolean isSuccess = StringUtils.isBlank(phone) || this.adjApprovalApplicationService.isUserPhoneLegal(phone, adjConfirmPersonId);
            if (!isSuccess) {
                String msg = ResManager.loadKDString("当前用户手机号不匹配。", "AdjConfirmCheckPlugin_2", "swc-hcdm-formplugin", new Object[0]);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("当前用户手机号不匹配。", "AdjConfirmCheckPlugin_2", "swc-hcdm-formplugin");

                SWCOpLogServiceHelper.addOpLog(formView, "next step", opName, "",
                        opDesc,
                        new String[0]);

                this.getView().showErrorNotification(msg);
                return;
            }

            if (StringUtils.isBlank(phone)) {
                String msg = ResManager.loadKDString("电话号码不能为空", "AdjConfirmCheckPlugin_1", "swc-hcdm-formplugin", new Object[0]);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("电话号码不能为空", "AdjConfirmCheckPlugin_1", "swc-hcdm-formplugin");

                SWCOpLogServiceHelper.addOpLog(formView, "next step", opName, "",
                        opDesc,
                        new String[0]);

                this.getView().showErrorNotification(msg);
                return;
            }

            VerifyCodeDto smsVerifyCodeDto = this.adjApprovalApplicationService.queryLastSMS();
            // Throttle based on the last SMS record: if its getCodeValidTime is 45 000 ms behind
            // now, 45 000 < 60 000 and the request is refused; at 60 000 ms or more it passes.
            // This branch and the daily limit write no log entry.
            if (smsVerifyCodeDto != null && (System.currentTimeMillis() - smsVerifyCodeDto.getCodeValidTime()) < 60000L) {
                this.getView().showErrorNotification(ResManager.loadKDString("60秒内仅能获取一次验证码，请稍后重试。", "AdjConfirmCheckPlugin_0", "swc-hcdm-formplugin", new Object[0]));
                return;
            }
            // The count is keyed by person id and the day's date, so a new day starts from the
            // count stored for that date.
            int sendSmsNum = LoginVerifyCodeProcessor.getSendSmsNum(String.valueOf(adjConfirmPersonId), SWCDateTimeUtils.getDayDate(new Date()));
            logger.info("adjConfirmPersonId is:{},  sms has send:{}", String.valueOf(adjConfirmPersonId), sendSmsNum);
            if(sendSmsNum >= SMS_LIMIT) {
                this.getView().showErrorNotification(ResManager.loadKDString("当日发送信息次数已达上限{0}次，请明日再试。"
                        ,"AdjConfirmCheckPlugin_7","swc-hcdm-formplugin",new Object[]{SMS_LIMIT}));
                return;
            }
            boolean result = this.adjApprovalApplicationService.sendSMSVerifyCodeByTpl(phone, adjConfirmPersonId);
            MultiLangEnumBridge opDesc = null;
            if (result){
                opDesc = new MultiLangEnumBridge("发送成功", "AdjConfirmCheckPlugin_4", "swc-hcdm-formplugin");
                // Only a successful send raises the stored count, so failed sends use none of the
                // quota; e.g. 19 becomes 20 and the next request hits the limit. 86400 equals the
                // seconds in one day.
                LoginVerifyCodeProcessor.putSendSmsNum(String.valueOf(adjConfirmPersonId), SWCDateTimeUtils.getDayDate(new Date()), sendSmsNum + 1, 86400);
            }else{
                opDesc = new MultiLangEnumBridge("发送失败", "AdjConfirmCheckPlugin_5", "swc-hcdm-formplugin");
            }
            SWCOpLogServiceHelper.addOpLog(formView, "next step", opName, "",
                    opDesc,
                    new String[0]);
            // The 60-second countdown starts for any attempt that reaches this point, whatever the
            // send result.
            CountDown countdown = this.getView().getControl("countdownap");
            countdown.setDuration(60);
            this.getView().setVisible(true, "flexpanelap11");
            this.getView().setVisible(false, "getcheckcode");
        } else if (StringUtils.equals("next", sControl.getKey())) {
            String phone = (String) this.getModel().getValue("phone");
            String imgCode = (String) this.getModel().getValue("randomcode");
            String smsCode = (String) this.getModel().getValue("checkcode");
            // All three inputs are checked together by the service against the codes it stored.
            ValidateResult validateResult = this.adjApprovalApplicationService.validateUserPhone(phone, imgCode, smsCode, adjConfirmPersonId);
            if (validateResult.isSuccess()) {
                // Both stored codes are deleted after a match so they cannot be used again.
                LoginVerifyCodeHelper.deleteVerifyCodeSms();
                LoginVerifyCodeHelper.deleteVerifyCodeImage();
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("验证成功", "AdjConfirmCheckPlugin_6", "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(formView, "next step", opName, "",
                        opDesc,
                        new String[0]);
                // Mobile form model types are treated as "Mobile"; otherwise the request's client
                // decides, giving a modal hcdm_adjnewpassword on PC or a floating mobile parameter
                // with hcdm_h5setnewpassword elsewhere.
                String client = StringUtils.contains(showParameter.getFormConfig().getModelType(), "mobileform") ?
                        "Mobile" : RequestContext.get().getClient();
                FormShowParameter showParam = new FormShowParameter();
                ShowType showType = ShowType.Modal;
                if(!AdjConfirmHelper.isPcSource(client)) {
                    showParam = new MobileFormShowParameter();
                    showType = ShowType.Floating;
                }
                showParam.setFormId(AdjConfirmHelper.formShowFormIdBySource(client, "hcdm_adjnewpassword",
                        "hcdm_h5setnewpassword"));
                showParam.getOpenStyle().setShowType(showType);
                // The person id is passed under both adjConfirmPersonId and pkId.
                showParam.setCustomParam("adjConfirmPersonId", adjConfirmPersonId);
                showParam.setCustomParam("pkId", adjConfirmPersonId);
                showParam.setParentPageId(getView().getFormShowParameter().getPageId());
                this.getView().showForm(showParam);
            } else {
                // A failed check replaces the picture code, so the user must read and type a new
                // one; the service's errors are shown joined by commas.
                this.createVerifyCodeImage();
                List<String> errorList = validateResult.getErrorList();
                String errorMsg = String.join(",", errorList);
                this.getView().showErrorNotification(errorMsg);
            }
        }
    }


    /**
     * 组装随机验证码
     */
    private void createVerifyCodeImage() {
        // The old picture code is deleted first, so only the newly generated one remains for
        // queryLastImageCode to return.
        LoginVerifyCodeHelper.deleteVerifyCodeImage();
        VerifyCodeDto verifyCodeImage = this.adjApprovalApplicationService.generateRandomImageCode();
        String url = verifyCodeImage.getUrl();
        Image imgVerifyCode = this.getControl("imgverifycode");
        imgVerifyCode.setUrl(url);
        this.getView().updateView("imgverifycode");
    }


    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        //每次关闭，都清除图形验证码
        LoginVerifyCodeHelper.deleteVerifyCodeImage();
    }
}
