package kd.swc.hcdm.business.adjapplication.service;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.sms.SmsServiceHelper;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.entityservice.AdjConfirmTemplateService;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmPasswordType;
import kd.swc.hcdm.business.adjapplication.interfaces.dto.VerifyCodeDto;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.LoginVerifyCodeHelper;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请应用服务
 */
public class AdjApprovalApplicationService {

    /**
     * Entity of the variable parameters, edited by AdjConfirmVarCfgEdit.
     */
    private static final String ENTITY_VAR_PARAM = "hcdm_adjconfirmvarcfg";

    /**
     * Entity of the confirmation persons; each points at the adjustment file (adjfile) it
     * confirms.
     */
    private static final String ENTITY_CONFIRM_PERSON = "hcdm_adjconfirmperson";

    /**
     * Entity of the confirmation persons' login accounts.
     */
    private static final String ENTITY_ACCOUNT = "hcdm_adjconfirmaccount";

    /**
     * Characters of the picture code; 0/O and 1/I are left out, as they read alike.
     */
    private static final String IMAGE_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final int IMAGE_CODE_LENGTH = 4;

    private static final int SMS_CODE_LENGTH = 6;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The variables of the adjustment-confirm template: variable key (number) to caption (name).
     */
    public Map<String, String> getVarParamMap() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_VAR_PARAM);
        QFilter filter = new QFilter("group", "=", AdjConfirmTemplateService.GROUP_ID_ADJ_CONFIRM_TPL);
        Map<String, String> varParamMap = new LinkedHashMap<>();
        for (DynamicObject varParam : helper.query("number,name", new QFilter[] {filter})) {
            varParamMap.put(varParam.getString("number"), varParam.getString("name"));
        }
        return varParamMap;
    }

    /**
     * 查询最新的图形验证码
     */
    public VerifyCodeDto queryLastImageCode() {
        return toVerifyCodeDto(LoginVerifyCodeHelper.queryLastVerifyCode(LoginVerifyCodeHelper.TYPE_IMAGE));
    }

    /**
     * 查询最新的短信验证码
     */
    public VerifyCodeDto queryLastSMS() {
        return toVerifyCodeDto(LoginVerifyCodeHelper.queryLastVerifyCode(LoginVerifyCodeHelper.TYPE_SMS));
    }

    private static VerifyCodeDto toVerifyCodeDto(DynamicObject verifyCode) {
        return verifyCode == null ? null : new VerifyCodeDto(verifyCode.getString("code"),
                verifyCode.getString("url"), verifyCode.getLong("codevalidtime"));
    }

    /**
     * 生成图形验证码：draws random characters into a PNG, writes it to the file service and keeps
     * the code for the current session.
     */
    public VerifyCodeDto generateRandomImageCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < IMAGE_CODE_LENGTH; i++) {
            code.append(IMAGE_CODE_CHARS.charAt(RANDOM.nextInt(IMAGE_CODE_CHARS.length())));
        }
        String url = FileServiceHelper.upload("verifycode_" + UUID.randomUUID() + ".png", drawImageCode(code.toString()));
        return LoginVerifyCodeHelper.saveVerifyCode(LoginVerifyCodeHelper.TYPE_IMAGE, code.toString(), url, null, null);
    }

    /**
     * The code in dark random colours over a few light random lines, as PNG bytes.
     */
    private static byte[] drawImageCode(String code) {
        int width = 20 * code.length() + 20;
        int height = 36;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        for (int i = 0; i < 6; i++) {
            graphics.setColor(new Color(150 + RANDOM.nextInt(100), 150 + RANDOM.nextInt(100), 150 + RANDOM.nextInt(100)));
            graphics.drawLine(RANDOM.nextInt(width), RANDOM.nextInt(height), RANDOM.nextInt(width), RANDOM.nextInt(height));
        }
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        for (int i = 0; i < code.length(); i++) {
            graphics.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
            graphics.drawString(String.valueOf(code.charAt(i)), 10 + 20 * i, 27);
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * 手机号是否为确认人本人的：the phone of the person on the confirmed adjustment file.
     */
    public boolean isUserPhoneLegal(String phone, Long adjConfirmPersonId) {
        if (StringUtils.isBlank(phone) || adjConfirmPersonId == null) {
            return false;
        }
        Map<Long, DynamicObject> adjFileInfo = queryAdjFileInfo(adjConfirmPersonId);
        return adjFileInfo != null && phone.equals(adjFileInfo.get(adjConfirmPersonId).getString("person.phone"));
    }

    /**
     * 按模板发送短信验证码：sends a new random code to the phone and keeps it, with the phone and the
     * confirmation person, for the current session. False when the SMS could not be sent.
     */
    public boolean sendSMSVerifyCodeByTpl(String phone, Long adjConfirmPersonId) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < SMS_CODE_LENGTH; i++) {
            code.append(RANDOM.nextInt(10));
        }
        String content = ResManager.loadKDString("您的定调薪确认验证码为{0}。", "AdjApprovalApplicationService_0",
                "swc-hcdm-business", code);
        if (!SmsServiceHelper.send(phone, content)) {
            return false;
        }
        LoginVerifyCodeHelper.deleteVerifyCodeSms();
        LoginVerifyCodeHelper.saveVerifyCode(LoginVerifyCodeHelper.TYPE_SMS, code.toString(), null, phone, adjConfirmPersonId);
        return true;
    }

    /**
     * 校验手机号、图形验证码和短信验证码：the phone must be the person's, the picture code the
     * session's latest (case ignored), and the SMS code the latest one sent to this phone for this
     * person. Every failed check adds its message.
     */
    public ValidateResult validateUserPhone(String phone, String imgCode, String smsCode, Long adjConfirmPersonId) {
        ValidateResult result = new ValidateResult();
        if (!isUserPhoneLegal(phone, adjConfirmPersonId)) {
            result.addError(ResManager.loadKDString("当前用户手机号不匹配。", "AdjApprovalApplicationService_1", "swc-hcdm-business"));
        }
        VerifyCodeDto imageCode = queryLastImageCode();
        if (imageCode == null || imgCode == null || !imgCode.equalsIgnoreCase(imageCode.getCode())) {
            result.addError(ResManager.loadKDString("随机验证码错误。", "AdjApprovalApplicationService_2", "swc-hcdm-business"));
        }
        DynamicObject sms = LoginVerifyCodeHelper.queryLastVerifyCode(LoginVerifyCodeHelper.TYPE_SMS);
        if (sms == null || !StringUtils.equals(sms.getString("code"), smsCode) || !StringUtils.equals(sms.getString("phone"), phone)
                || adjConfirmPersonId == null || sms.getLong("adjconfirmperson") != adjConfirmPersonId) {
            result.addError(ResManager.loadKDString("短信验证码错误。", "AdjApprovalApplicationService_3", "swc-hcdm-business"));
        }
        return result;
    }

    /**
     * 查询确认人的定调薪档案：confirmation person id to the adjustment file it confirms (with
     * person), or null when the person or the file is not found.
     */
    public Map<Long, DynamicObject> queryAdjFileInfo(Long adjConfirmPersonId) {
        DynamicObject confirmPerson = new SWCDataServiceHelper(ENTITY_CONFIRM_PERSON).queryOne("id,adjfile", adjConfirmPersonId);
        if (confirmPerson == null || confirmPerson.getDynamicObject("adjfile") == null) {
            return null;
        }
        Map<Long, DynamicObject> adjFileInfo = new HashMap<>(1);
        adjFileInfo.put(adjConfirmPersonId, confirmPerson.getDynamicObject("adjfile"));
        return adjFileInfo;
    }

    /**
     * 确认人是否已有登录账号
     */
    public boolean isAdjConfirmAccount(Long adjConfirmPersonId) {
        return queryAccount(adjConfirmPersonId) != null;
    }

    /**
     * 保存确认人登录账号：null when saved.
     */
    public String saveAdjConfirmAccount(String password, Long personId, Long adjConfirmPersonId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_ACCOUNT);
        DynamicObject account = helper.generateEmptyDynamicObject();
        account.set("adjconfirmperson", adjConfirmPersonId);
        account.set("person", personId);
        account.set("passwordtype", AdjConfirmPasswordType.CUSTOM.getCode());
        setPassword(account, password);
        helper.saveOne(account);
        return null;
    }

    /**
     * 重置密码：the account must exist and the new password must differ from the current one.
     */
    public ValidateResult resetPassword(String password, Long adjConfirmPersonId) {
        ValidateResult result = new ValidateResult();
        DynamicObject account = queryAccount(adjConfirmPersonId);
        if (account == null) {
            result.addError(ResManager.loadKDString("请先完成密码初始化。", "AdjApprovalApplicationService_5", "swc-hcdm-business"));
        } else if (hash(account.getString("salt"), password).equals(account.getString("password"))) {
            result.addError(ResManager.loadKDString("新密码不能与旧密码相同。", "AdjApprovalApplicationService_6", "swc-hcdm-business"));
        } else {
            setPassword(account, password);
            new SWCDataServiceHelper(ENTITY_ACCOUNT).saveOne(account);
        }
        return result;
    }

    /**
     * 查询确认人账号的密码类型，无账号时为null
     */
    public AdjConfirmPasswordType getPasswordType(Long adjConfirmPersonId) {
        DynamicObject account = queryAccount(adjConfirmPersonId);
        return account == null ? null : AdjConfirmPasswordType.getByCode(account.getString("passwordtype"));
    }

    private static DynamicObject queryAccount(Long adjConfirmPersonId) {
        DynamicObject[] accounts = new SWCDataServiceHelper(ENTITY_ACCOUNT).query("id,password,salt,passwordtype",
                new QFilter[] {new QFilter("adjconfirmperson", "=", adjConfirmPersonId)});
        return accounts.length == 0 ? null : accounts[0];
    }

    /**
     * Keeps a new random salt and the hash of salt and password, never the password itself.
     */
    private static void setPassword(DynamicObject account, String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        String saltHex = toHex(salt);
        account.set("salt", saltHex);
        account.set("password", hash(saltHex, password));
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return toHex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
