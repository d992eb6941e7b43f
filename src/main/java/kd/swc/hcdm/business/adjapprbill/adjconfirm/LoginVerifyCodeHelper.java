package kd.swc.hcdm.business.adjapprbill.adjconfirm;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.adjapplication.interfaces.dto.VerifyCodeDto;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 登录验证码帮助类。Picture codes and SMS codes are records of the current session; the pages
 * delete the old code before a new one is made, so each kind holds the latest code only.
 */
public class LoginVerifyCodeHelper {

    /**
     * Entity of the verification codes.
     */
    public static final String ENTITY_VERIFY_CODE = "hcdm_adjconfirmverifycode";

    /**
     * 图形验证码
     */
    public static final String TYPE_IMAGE = "image";

    /**
     * 短信验证码
     */
    public static final String TYPE_SMS = "sms";

    /**
     * Saves a code of the given kind for the current session, valid from now.
     */
    public static VerifyCodeDto saveVerifyCode(String type, String code, String url, String phone,
            Long adjConfirmPersonId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_VERIFY_CODE);
        DynamicObject verifyCode = helper.generateEmptyDynamicObject();
        long now = System.currentTimeMillis();
        verifyCode.set("type", type);
        verifyCode.set("code", code);
        verifyCode.set("url", url);
        verifyCode.set("phone", phone);
        verifyCode.set("adjconfirmperson", adjConfirmPersonId);
        verifyCode.set("sessionid", RequestContext.get().getGlobalSessionId());
        verifyCode.set("codevalidtime", now);
        helper.saveOne(verifyCode);
        return new VerifyCodeDto(code, url, now);
    }

    /**
     * The latest code of the given kind of the current session (records come in the order they
     * were written), or null.
     */
    public static DynamicObject queryLastVerifyCode(String type) {
        DynamicObject[] verifyCodes = new SWCDataServiceHelper(ENTITY_VERIFY_CODE)
                .query("code,url,phone,adjconfirmperson,codevalidtime", sessionFilter(type));
        return verifyCodes.length == 0 ? null : verifyCodes[verifyCodes.length - 1];
    }

    /**
     * 删除当前会话的图形验证码及其图片
     */
    public static void deleteVerifyCodeImage() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_VERIFY_CODE);
        for (DynamicObject verifyCode : helper.query("url", sessionFilter(TYPE_IMAGE))) {
            FileServiceHelper.delete(verifyCode.getString("url"));
        }
        helper.deleteByFilter(sessionFilter(TYPE_IMAGE));
    }

    /**
     * 删除当前会话的短信验证码
     */
    public static void deleteVerifyCodeSms() {
        new SWCDataServiceHelper(ENTITY_VERIFY_CODE).deleteByFilter(sessionFilter(TYPE_SMS));
    }

    private static QFilter[] sessionFilter(String type) {
        QFilter filter = new QFilter("type", "=", type);
        filter.and(new QFilter("sessionid", "=", RequestContext.get().getGlobalSessionId()));
        return new QFilter[] {filter};
    }
}
