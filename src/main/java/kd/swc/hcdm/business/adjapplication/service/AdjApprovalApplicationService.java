/*
 * Serves the salary-adjustment confirmation flow and the salary-standard matching used by
 * adjustment bills. Confirmation persons are created from a bill's adjustment persons, then
 * counted and listed per tab, and sent a message that marks them sent; only after that can they
 * confirm or refuse online. Letters are filled per person from the bill's confirm template and
 * turned into PDFs. To identify a person, the phone, a picture code and an SMS code kept by
 * LoginVerifyCodeHelper are checked together, and accounts store only a salted SHA-256 hash of the
 * password. The second half matches file and scheme versions by date, finds an item's standard
 * table, rules and grade/rank range, and reads contrast-property values.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.print.PrintServiceHelper;
import kd.bos.servicehelper.sms.SmsServiceHelper;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.entityservice.AdjConfirmTemplateService;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmConfirmType;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmPasswordType;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmSendStatus;
import kd.swc.hcdm.business.adjapplication.interfaces.dto.VerifyCodeDto;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.AdjConfirmPdfBuilder;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.LoginVerifyCodeHelper;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import java.util.Collections;
import java.util.Date;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.adj.PersonQueryParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjFileNotFoundErrorEnum;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.helper.HisDynMatchVersionHelper;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableForCandidateParam;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.salarystandard.ContrastConfigHelper;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.business.stdapplication.domain.stdtab.entityservice.SalaryStdTabService;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 定调薪申请应用服务
 */
public class AdjApprovalApplicationService {

    /**
     * Entity of the variable parameters, edited by AdjConfirmVarCfgEdit.
     */
    private static final String ENTITY_VAR_PARAM = "hcdm_adjconfirmvarcfg";

    /**
     * Persons of an adjustment bill: one record per adjustment file of the bill.
     */
    private static final String ENTITY_APPR_PERSON = "hcdm_adjapprperson";

    /**
     * Entity of the confirmation persons; each points at the adjustment file (adjfile) it
     * confirms, and holds the person's send status, feedback and confirm type.
     */
    private static final String ENTITY_CONFIRM_PERSON = "hcdm_adjconfirmperson";

    /**
     * Entity of the confirmation persons' login accounts.
     */
    private static final String ENTITY_ACCOUNT = "hcdm_adjconfirmaccount";

    /**
     * Attachments uploaded to records: the entity, the record's id (pkid) and the file's url.
     */
    private static final String ENTITY_ATTACHMENT = "bos_attachment";

    /**
     * Fields of the confirm persons that the confirmation tab and the sending read.
     */
    private static final String CONFIRM_PERSON_FIELDS =
            "id,adjapprbill,adjapprperson,adjfile,name,number,issend,confirmstatus,confirmtype,attachmentnum";

    /**
     * Characters of the picture code; 0/O and 1/I are left out, as they read alike.
     */
    private static final String IMAGE_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * Four characters drawn from the 32-character set give 32^4 = 1,048,576 possible picture
     * codes.
     */
    private static final int IMAGE_CODE_LENGTH = 4;

    /**
     * Six decimal digits, each 0 to 9, so codes run from 000000 to 999999; building them as a
     * string keeps leading zeros such as 042193.
     */
    private static final int SMS_CODE_LENGTH = 6;

    /**
     * One generator shared by every instance for picture codes, SMS codes, password salts and the
     * noise drawn into the picture.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The variables of the adjustment-confirm template: variable key (number) to caption (name).
     */
    public Map<String, String> getVarParamMap() {
        // Only variables of the confirm-template group are queried, so variables of other groups
        // never appear.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_VAR_PARAM);
        QFilter filter = new QFilter("group", "=", AdjConfirmTemplateService.GROUP_ID_ADJ_CONFIRM_TPL);
        // LinkedHashMap keeps the order the query returns; two variables with the same number
        // leave only the later caption.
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
        // LoginVerifyCodeHelper gives the newest stored code of the picture type, or null when
        // there is none, and toVerifyCodeDto passes that null on.
        return toVerifyCodeDto(LoginVerifyCodeHelper.queryLastVerifyCode(LoginVerifyCodeHelper.TYPE_IMAGE));
    }

    /**
     * 查询最新的短信验证码
     */
    public VerifyCodeDto queryLastSMS() {
        // Same lookup for the SMS type; the DTO of an SMS code carries no url.
        return toVerifyCodeDto(LoginVerifyCodeHelper.queryLastVerifyCode(LoginVerifyCodeHelper.TYPE_SMS));
    }

    /**
     * Copies code, url and codevalidtime from the stored record; a null record gives a null DTO,
     * which validateUserPhone treats as a wrong picture code.
     */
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
        // Each position picks uniformly among the 32 characters; e.g. indexes 9, 29, 15 and 23
        // give "K7RZ".
        for (int i = 0; i < IMAGE_CODE_LENGTH; i++) {
            code.append(IMAGE_CODE_CHARS.charAt(RANDOM.nextInt(IMAGE_CODE_CHARS.length())));
        }
        // A random UUID makes each file name unique, so a new code never overwrites an earlier
        // picture; the url from the file service goes into the DTO.
        String url = FileServiceHelper.upload("verifycode_" + UUID.randomUUID() + ".png", drawImageCode(code.toString()));
        // The code is saved with no phone and no confirmation person, as only SMS codes are tied
        // to them; the helper's DTO is returned as is.
        return LoginVerifyCodeHelper.saveVerifyCode(LoginVerifyCodeHelper.TYPE_IMAGE, code.toString(), url, null, null);
    }

    /**
     * The code in dark random colours over a few light random lines, as PNG bytes.
     */
    private static byte[] drawImageCode(String code) {
        // Twenty pixels per character plus a twenty-pixel margin: four characters give a 100 by 36
        // image.
        int width = 20 * code.length() + 20;
        int height = 36;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // A TYPE_INT_RGB image starts black, so the white fill must come before the lines and
        // letters are drawn.
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        for (int i = 0; i < 6; i++) {
            // Six lines with each colour channel in 150 to 249, lighter than the letters so the
            // code stays readable.
            graphics.setColor(new Color(150 + RANDOM.nextInt(100), 150 + RANDOM.nextInt(100), 150 + RANDOM.nextInt(100)));
            graphics.drawLine(RANDOM.nextInt(width), RANDOM.nextInt(height), RANDOM.nextInt(width), RANDOM.nextInt(height));
        }
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        for (int i = 0; i < code.length(); i++) {
            // Each letter gets its own colour with channels in 0 to 119; letters sit 20 pixels
            // apart from x = 10 (10, 30, 50, 70 for four) on baseline y = 27 of the 36-pixel
            // height.
            graphics.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
            graphics.drawString(String.valueOf(code.charAt(i)), 10 + 20 * i, 27);
        }
        // Releases the graphics context before the image is encoded.
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            // Writing to an in-memory stream is not expected to fail, so the checked IOException
            // becomes an unchecked one.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * 手机号是否为确认人本人的：the phone of the person on the confirmed adjustment file.
     */
    public boolean isUserPhoneLegal(String phone, Long adjConfirmPersonId) {
        // A blank phone or a null id fails at once, without any query.
        if (StringUtils.isBlank(phone) || adjConfirmPersonId == null) {
            return false;
        }
        Map<Long, DynamicObject> adjFileInfo = queryAdjFileInfo(adjConfirmPersonId);
        // The phone must equal person.phone of the confirmed file exactly, with no trimming; a
        // non-null map always holds the id passed, so the get cannot miss.
        return adjFileInfo != null && phone.equals(adjFileInfo.get(adjConfirmPersonId).getString("person.phone"));
    }

    /**
     * 按模板发送短信验证码：sends a new random code to the phone and keeps it, with the phone and the
     * confirmation person, for the current session. False when the SMS could not be sent.
     */
    public boolean sendSMSVerifyCodeByTpl(String phone, Long adjConfirmPersonId) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < SMS_CODE_LENGTH; i++) {
            // Each digit is appended as 0 to 9; e.g. 0, 4, 2, 1, 9, 3 gives "042193".
            code.append(RANDOM.nextInt(10));
        }
        // The code fills {0} of the localized text.
        String content = ResManager.loadKDString("您的定调薪确认验证码为{0}。", "AdjApprovalApplicationService_0",
                "swc-hcdm-business", code);
        // A failed send returns before anything is deleted or saved, so the earlier SMS code stays
        // valid.
        if (!SmsServiceHelper.send(phone, content)) {
            return false;
        }
        // Old SMS codes are deleted before the new one is saved, so the latest code is the only
        // one validateUserPhone can find.
        LoginVerifyCodeHelper.deleteVerifyCodeSms();
        // The phone and the confirmation person are stored with the code so that validation can
        // require both to match.
        LoginVerifyCodeHelper.saveVerifyCode(LoginVerifyCodeHelper.TYPE_SMS, code.toString(), null, phone, adjConfirmPersonId);
        return true;
    }

    /**
     * 校验手机号、图形验证码和短信验证码：the phone must be the person's, the picture code the
     * session's latest (case ignored), and the SMS code the latest one sent to this phone for this
     * person. Every failed check adds its message.
     */
    public ValidateResult validateUserPhone(String phone, String imgCode, String smsCode, Long adjConfirmPersonId) {
        // The three checks run independently and every failure is collected, so the caller can
        // show each wrong field at once.
        ValidateResult result = new ValidateResult();
        if (!isUserPhoneLegal(phone, adjConfirmPersonId)) {
            result.addError(ResManager.loadKDString("当前用户手机号不匹配。", "AdjApprovalApplicationService_1", "swc-hcdm-business"));
        }
        VerifyCodeDto imageCode = queryLastImageCode();
        // Case is ignored, so "k7rz" matches the picture code "K7RZ"; a missing stored code or a
        // null input fails.
        if (imageCode == null || imgCode == null || !imgCode.equalsIgnoreCase(imageCode.getCode())) {
            result.addError(ResManager.loadKDString("随机验证码错误。", "AdjApprovalApplicationService_2", "swc-hcdm-business"));
        }
        DynamicObject sms = LoginVerifyCodeHelper.queryLastVerifyCode(LoginVerifyCodeHelper.TYPE_SMS);
        // The SMS code, phone and person must all equal those stored at send time; the null check
        // on the id comes before the comparison, where unboxing a null Long would throw.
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
        // Only the id and the adjfile reference are read.
        DynamicObject confirmPerson = new SWCDataServiceHelper(ENTITY_CONFIRM_PERSON).queryOne("id,adjfile", adjConfirmPersonId);
        // A missing person and a person without a file both give null, which isUserPhoneLegal
        // reads as a wrong phone.
        if (confirmPerson == null || confirmPerson.getDynamicObject("adjfile") == null) {
            return null;
        }
        // A one-entry map keyed by the confirmation person id.
        Map<Long, DynamicObject> adjFileInfo = new HashMap<>(1);
        adjFileInfo.put(adjConfirmPersonId, confirmPerson.getDynamicObject("adjfile"));
        return adjFileInfo;
    }

    /**
     * 确认人是否已有登录账号
     */
    public boolean isAdjConfirmAccount(Long adjConfirmPersonId) {
        // True as soon as any account row points at the person.
        return queryAccount(adjConfirmPersonId) != null;
    }

    /**
     * 保存确认人登录账号：null when saved.
     */
    public String saveAdjConfirmAccount(String password, Long personId, Long adjConfirmPersonId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_ACCOUNT);
        // Each call builds and saves a new account row; no existing account is looked up here.
        DynamicObject account = helper.generateEmptyDynamicObject();
        account.set("adjconfirmperson", adjConfirmPersonId);
        account.set("person", personId);
        // Every account saved here gets the CUSTOM type.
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
        // A missing account is reported first, and then no password is compared or saved.
        if (account == null) {
            result.addError(ResManager.loadKDString("请先完成密码初始化。", "AdjApprovalApplicationService_5", "swc-hcdm-business"));
        } else if (hash(account.getString("salt"), password).equals(account.getString("password"))) {
            result.addError(ResManager.loadKDString("新密码不能与旧密码相同。", "AdjApprovalApplicationService_6", "swc-hcdm-business"));
        } else {
            // A fresh salt is drawn, so both the stored salt and the hash change.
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
        // An account whose passwordtype holds an unknown code also yields null.
        return account == null ? null : AdjConfirmPasswordType.getByCode(account.getString("passwordtype"));
    }

    private static DynamicObject queryAccount(Long adjConfirmPersonId) {
        // Reads password, salt and passwordtype so that resetPassword and getPasswordType need no
        // second query.
        DynamicObject[] accounts = new SWCDataServiceHelper(ENTITY_ACCOUNT).query("id,password,salt,passwordtype",
                new QFilter[] {new QFilter("adjconfirmperson", "=", adjConfirmPersonId)});
        // No account gives null; if several rows point at the person, the first one returned is
        // used.
        return accounts.length == 0 ? null : accounts[0];
    }

    /**
     * Keeps a new random salt and the hash of salt and password, never the password itself.
     */
    private static void setPassword(DynamicObject account, String password) {
        // Sixteen random bytes become a 32-character hex salt.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        String saltHex = toHex(salt);
        account.set("salt", saltHex);
        // The hash is taken over the hex text of the salt, not the raw bytes, so any check must
        // hash with the stored salt string, as resetPassword does.
        account.set("password", hash(saltHex, password));
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The UTF-8 salt bytes go in first and digest() adds the password bytes and completes
            // the hash; SHA-256 gives 32 bytes, which is 64 hex characters.
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return toHex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this exception is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte prints two lower-case digits and treats negative bytes as unsigned;
            // e.g. 10 gives "0a" and -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * 生成申请单的调薪确认人：申请单的每个调薪人员一条，已生成的人员不再重复生成
     *
     * @param billIds the adjustment bills
     */
    public void createAdjConfirmPerson(List<Long> billIds) {
        SWCDataServiceHelper confirmHelper = new SWCDataServiceHelper(ENTITY_CONFIRM_PERSON);
        // The adjustment persons of all the bills are read in one query.
        QFilter billFilter = new QFilter("adjapprbill", "in", billIds);
        for (DynamicObject apprPerson : new SWCDataServiceHelper(ENTITY_APPR_PERSON).query("id,adjapprbill,adjfile,name,number",
                billFilter.toArray())) {
            // An adjustment person that already has a confirmation person is skipped, so running
            // this again creates no duplicates and leaves existing records unchanged.
            if (confirmHelper.isExists(new QFilter("adjapprperson", "=", apprPerson.getLong("id")).toArray())) {
                continue;
            }
            DynamicObject confirmPerson = confirmHelper.generateEmptyDynamicObject();
            confirmPerson.set("adjapprbill", apprPerson.getLong("adjapprbill"));
            confirmPerson.set("adjapprperson", apprPerson.getLong("id"));
            confirmPerson.set("adjfile", apprPerson.getLong("adjfile"));
            confirmPerson.set("name", apprPerson.getString("name"));
            confirmPerson.set("number", apprPerson.getString("number"));
            // New confirmation persons start as not sent, not confirmed and with no attachments;
            // confirmtype is not set, so they are not offline.
            confirmPerson.set("issend", AdjConfirmSendStatus.NOT_SENT.getCode());
            confirmPerson.set("confirmstatus", AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode());
            confirmPerson.set("attachmentnum", 0);
            confirmHelper.saveOne(confirmPerson);
        }
    }

    /**
     * 调薪确认统计：每张有确认人的申请单一组计数。total、confirmed、refused、unconfirmed 按反馈状态；
     * notsent、hassent、offlineconfirmed 按页签（线下处理的人员只计入 offlineconfirmed）
     *
     * @param billIds the adjustment bills
     * @param keyword counts only the persons whose name or number contains it; blank counts all
     * @return bill id to counts; a bill without confirm persons has no entry
     */
    public Map<Long, Map<String, Integer>> countAdjConfirmStatistic(List<Long> billIds, String keyword) {
        // LinkedHashMap keeps the bills in the order of billIds.
        Map<Long, Map<String, Integer>> statistics = new LinkedHashMap<>();
        for (Long billId : billIds) {
            // One query per bill; the keyword filter applies to every count.
            DynamicObject[] persons = queryConfirmPerson(billId, keyword);
            if (persons.length == 0) {
                continue;
            }
            Map<String, Integer> counts = new LinkedHashMap<>();
            // All seven keys are seeded with zero, so a counted bill always has every key.
            for (String key : new String[] {"total", "confirmed", "refused", "unconfirmed", "notsent", "hassent",
                "offlineconfirmed"}) {
                counts.put(key, 0);
            }
            for (DynamicObject person : persons) {
                counts.merge("total", 1, Integer::sum);
                // Any status other than confirmed or refused, including null, counts as
                // unconfirmed.
                String confirmStatus = person.getString("confirmstatus");
                if (AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(confirmStatus)) {
                    counts.merge("confirmed", 1, Integer::sum);
                } else if (AdjConfirmFeedbackStatus.REFUSED.getCode().equals(confirmStatus)) {
                    counts.merge("refused", 1, Integer::sum);
                } else {
                    counts.merge("unconfirmed", 1, Integer::sum);
                }
                // Offline is checked first, so an offline person never counts as sent or not sent,
                // and the three tab counts add up to total. E.g. an offline confirmed person, a
                // sent refused one and an unsent one give total 3, confirmed 1, refused 1,
                // unconfirmed 1, offlineconfirmed 1, hassent 1 and notsent 1.
                if (isOffline(person)) {
                    counts.merge("offlineconfirmed", 1, Integer::sum);
                } else if (AdjConfirmSendStatus.HAS_SENT.getCode().equals(person.getString("issend"))) {
                    counts.merge("hassent", 1, Integer::sum);
                } else {
                    counts.merge("notsent", 1, Integer::sum);
                }
            }
            statistics.put(billId, counts);
        }
        return statistics;
    }

    /**
     * 全部确认人
     */
    public DynamicObject[] queryAllConfirmPerson(long billId, String keyword) {
        // No filter beyond the bill and the keyword.
        return queryConfirmPerson(billId, keyword);
    }

    /**
     * 待发送的确认人（线下处理的除外）
     */
    public DynamicObject[] queryWaitSendConfirmPerson(long billId, String keyword) {
        // Both filters join the bill and keyword filters, and all of them must hold in one query.
        return queryConfirmPerson(billId, keyword, new QFilter("issend", "=", AdjConfirmSendStatus.NOT_SENT.getCode()),
                new QFilter("confirmtype", "!=", AdjConfirmConfirmType.OFF_LINE.getCode()));
    }

    /**
     * 已发送的确认人（线下处理的除外）
     */
    public DynamicObject[] queryHasSentConfirmPerson(long billId, String keyword) {
        return queryConfirmPerson(billId, keyword, new QFilter("issend", "=", AdjConfirmSendStatus.HAS_SENT.getCode()),
                new QFilter("confirmtype", "!=", AdjConfirmConfirmType.OFF_LINE.getCode()));
    }

    /**
     * 线下处理的确认人
     */
    public DynamicObject[] queryOfflineConfirmPerson(long billId, String keyword) {
        // Only the confirm type decides this tab, whatever the send status.
        return queryConfirmPerson(billId, keyword, new QFilter("confirmtype", "=", AdjConfirmConfirmType.OFF_LINE.getCode()));
    }

    /**
     * The confirm persons of the bill whose name or number contains the keyword (all when it is
     * blank) and that pass the filters.
     */
    private DynamicObject[] queryConfirmPerson(long billId, String keyword, QFilter... filters) {
        // The varargs filters are copied into a modifiable list so the bill and keyword filters
        // can be added; all of them must hold together.
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.add(new QFilter("adjapprbill", "=", billId));
        if (!StringUtils.isBlank(keyword)) {
            // The keyword is trimmed and wrapped for a contains match; e.g. " Li " becomes "%Li%".
            String like = "%" + keyword.trim() + "%";
            // Name and number are ORed with each other, and that pair is ANDed with the other
            // filters.
            all.add(new QFilter("name", "like", like).or(new QFilter("number", "like", like)));
        }
        return new SWCDataServiceHelper(ENTITY_CONFIRM_PERSON).query(CONFIRM_PERSON_FIELDS, all.toArray(new QFilter[0]));
    }

    /**
     * Ids with no record produce no row, so the callers below silently skip them.
     */
    private DynamicObject[] loadConfirmPerson(List<Long> personIds) {
        return new SWCDataServiceHelper(ENTITY_CONFIRM_PERSON).query(CONFIRM_PERSON_FIELDS,
                new QFilter("id", "in", personIds).toArray());
    }

    private boolean isOffline(DynamicObject person) {
        // A null or unknown confirm type maps to null and so is not offline.
        return AdjConfirmConfirmType.getByCode(person.getString("confirmtype")) == AdjConfirmConfirmType.OFF_LINE;
    }

    /**
     * 发送调薪确认：只发送待发送的人员（线下处理的除外），发送后置为已发送
     *
     * @param personIds the confirm persons selected
     * @return the ids of the persons sent to
     */
    public List<Long> sendAdjConfirm(List<Long> personIds) {
        SWCDataServiceHelper confirmHelper = new SWCDataServiceHelper(ENTITY_CONFIRM_PERSON);
        List<Long> sentIds = new ArrayList<>();
        for (DynamicObject person : loadConfirmPerson(personIds)) {
            // Persons already sent, or offline, are skipped without a message and do not appear in
            // the result.
            if (AdjConfirmSendStatus.NOT_SENT.getCode().equals(person.getString("issend")) && !isOffline(person)) {
                // The message goes out before the status is saved, and each person is saved on its
                // own, so a failure part-way leaves the earlier persons marked sent.
                sendMessage(person);
                person.set("issend", AdjConfirmSendStatus.HAS_SENT.getCode());
                confirmHelper.saveOne(person);
                sentIds.add(person.getLong("id"));
            }
        }
        return sentIds;
    }

    /**
     * 重新发送调薪确认：只对已发送、尚未确认的人员（线下处理的除外）再发一次
     *
     * @param personIds the confirm persons selected
     * @return successPk (List of ids sent to) and errorMsgList (one message per person refused)
     */
    public Map<String, Object> repeatSendAdjConfirm(List<Long> personIds) {
        List<Long> successPk = new ArrayList<>();
        List<String> errorMsgList = new ArrayList<>();
        for (DynamicObject person : loadConfirmPerson(personIds)) {
            // A resend needs the person sent, not offline and not yet confirmed; issend is not
            // changed.
            if (AdjConfirmSendStatus.HAS_SENT.getCode().equals(person.getString("issend")) && !isOffline(person)
                    && AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(person.getString("confirmstatus"))) {
                sendMessage(person);
                successPk.add(person.getLong("id"));
            } else {
                // Each refused person gets its own message, with the name in {0}.
                errorMsgList.add(ResManager.loadKDString("{0}：只能对已发送且未确认的人员重新发送。",
                        "AdjApprovalApplicationService_7", "swc-hcdm-business", person.getString("name")));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("successPk", successPk);
        result.put("errorMsgList", errorMsgList);
        return result;
    }

    /**
     * 查询确认人的调薪确认通知：确认书的标题和（为人员填好变量的）内容，及发送和确认状态
     *
     * @param personIds the confirm persons
     * @return one map per person found: person id to its notice (name, number, title, content, issend,
     * confirmstatus)
     */
    public List<Map<Long, Map<String, Object>>> queryAdjConfirmNotify(List<Long> personIds) {
        List<Map<Long, Map<String, Object>>> notices = new ArrayList<>();
        for (DynamicObject person : loadConfirmPerson(personIds)) {
            // The template comes from the bill, or else from its adjustment scheme; without one
            // the title is empty and the content is "".
            DynamicObject template = getConfirmTemplate(person.getDynamicObject("adjapprbill"));
            Map<String, Object> notice = new LinkedHashMap<>();
            notice.put("name", person.getString("name"));
            notice.put("number", person.getString("number"));
            notice.put("title", template == null ? "" : template.getString("name"));
            notice.put("content", fillContent(template == null ? null : template.getString("content"), person));
            notice.put("issend", person.getString("issend"));
            notice.put("confirmstatus", person.getString("confirmstatus"));
            // Each person's notice is wrapped in its own immutable one-entry map keyed by the
            // person id.
            notices.add(Collections.singletonMap(person.getLong("id"), notice));
        }
        return notices;
    }

    /**
     * 线上确认同意：已发送、尚未确认的人员（线下处理的除外）置为已确认
     */
    public void onLineConfirmAgree(Long personId) {
        onLineConfirm(personId, AdjConfirmFeedbackStatus.CONFIRMED);
    }

    /**
     * 线上确认拒绝：已发送、尚未确认的人员（线下处理的除外）置为已拒绝
     */
    public void onLineConfirmRefuse(Long personId) {
        onLineConfirm(personId, AdjConfirmFeedbackStatus.REFUSED);
    }

    private void onLineConfirm(Long personId, AdjConfirmFeedbackStatus status) {
        // An unknown id yields no row, and a person in any other state is left unchanged, both
        // without an error.
        for (DynamicObject person : loadConfirmPerson(Collections.singletonList(personId))) {
            if (AdjConfirmSendStatus.HAS_SENT.getCode().equals(person.getString("issend")) && !isOffline(person)
                    && AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(person.getString("confirmstatus"))) {
                // Only confirmstatus changes; issend stays "1".
                person.set("confirmstatus", status.getCode());
                new SWCDataServiceHelper(ENTITY_CONFIRM_PERSON).saveOne(person);
            }
        }
    }

    /**
     * Sends the person the bill's message template (the bill's own, else the confirm template's),
     * its variables filled for the person.
     */
    private void sendMessage(DynamicObject person) {
        DynamicObject bill = person.getDynamicObject("adjapprbill");
        // The bill's own message template wins; the confirm template's message template is used
        // only when the bill has none.
        DynamicObject msgTemplate = bill.getDynamicObject("msgtpl");
        DynamicObject confirmTemplate = getConfirmTemplate(bill);
        if (msgTemplate == null && confirmTemplate != null) {
            msgTemplate = confirmTemplate.getDynamicObject("msgtemplate");
        }
        // Without any template the message still goes out, with an empty title and empty content.
        String title = msgTemplate == null ? "" : msgTemplate.getString("name");
        String content = fillContent(msgTemplate == null ? null : msgTemplate.getString("content"), person);
        // The person's name is passed as the recipient.
        MessageServiceHelper.send(person.getString("name"), title, content);
    }

    /**
     * The bill's confirm template; a bill without one uses its adjustment scheme's.
     */
    private DynamicObject getConfirmTemplate(DynamicObject bill) {
        DynamicObject template = bill.getDynamicObject("adjconfirmtpl");
        // Null when neither the bill nor its scheme has a template.
        return template != null ? template : bill.getDynamicObject("salaryadjscm.adjconfirmtpl");
    }

    /**
     * Replaces each {variable} of the content with the person's value: a variable taken from an
     * entity field (gettype "0") gets that field of the person's adjustment record, any other
     * variable is left empty.
     */
    private String fillContent(String content, DynamicObject person) {
        if (content == null) {
            // No template content gives an empty string, never null.
            return "";
        }
        // Entity-field values are read from the adjustment person record behind the confirmation
        // person.
        DynamicObject apprPerson = person.getDynamicObject("adjapprperson");
        QFilter groupFilter = new QFilter("group", "=", AdjConfirmTemplateService.GROUP_ID_ADJ_CONFIRM_TPL);
        String filled = content;
        // The group's variables are queried on every call, so each notice, message and PDF reads
        // them again.
        for (DynamicObject varParam : new SWCDataServiceHelper(ENTITY_VAR_PARAM).query("number,gettype,entityfield",
                groupFilter.toArray())) {
            // Only gettype "0" with an adjustment person reads a field; e.g. a variable "name"
            // with entityfield "name" turns "Dear {name}" into "Dear " plus that person's name.
            String value = "0".equals(varParam.getString("gettype")) && apprPerson != null
                    ? apprPerson.getString(varParam.getString("entityfield")) : null;
            // replace swaps every literal occurrence; a missing value becomes empty, and
            // placeholders that name no variable are left as they are.
            filled = filled.replace("{" + varParam.getString("number") + "}", value == null ? "" : value);
        }
        return filled;
    }

    /**
     * 下载调薪确认书：每个确认人一份 PDF
     *
     * @return the urls of the PDF files, one per person
     */
    public List<String> downloadAdjConfirmPDF(List<Long> personIds) {
        List<String> urls = new ArrayList<>();
        for (DynamicObject person : loadConfirmPerson(personIds)) {
            // Each call renders and uploads a new PDF, so repeated downloads give new urls.
            urls.add(writeConfirmPdf(person));
        }
        return urls;
    }

    /**
     * 预览调薪确认书
     *
     * @return the urls of the PDF files, one per person
     */
    public List<String> previewAdjConfirmPDF(List<Long> personIds) {
        // Preview is the same call, so each preview also uploads new files.
        return downloadAdjConfirmPDF(personIds);
    }

    /**
     * 打印调薪确认书：每个确认人的 PDF 发送到打印机
     */
    public void doPrintAdjConfirmPDF(List<Long> personIds, String printerId) {
        // All PDFs are built and uploaded before the first one is printed.
        for (String url : downloadAdjConfirmPDF(personIds)) {
            PrintServiceHelper.print(printerId, url);
        }
    }

    /**
     * Writes the person's confirmation letter: the confirm template's name as title, its content
     * (rich text, tags dropped) filled for the person. Returns the file's url.
     */
    private String writeConfirmPdf(DynamicObject person) {
        DynamicObject template = getConfirmTemplate(person.getDynamicObject("adjapprbill"));
        String title = template == null ? "" : template.getString("name");
        String content = fillContent(template == null ? null : template.getString("content"), person);
        // <br>, <br/>, <br /> and </p>, in any case, become line breaks, then every other tag is
        // removed; entities such as &nbsp; stay as text. E.g. "<p>A</p><p>B<br/>C</p>" becomes
        // "A\nB\nC\n".
        String text = content.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]+>", "");
        // split drops trailing empty strings, so the example gives the lines A, B and C.
        byte[] pdf = AdjConfirmPdfBuilder.build(title, Arrays.asList(text.split("\n")));
        // The person id names the file, and each call uploads it again.
        return FileServiceHelper.upload("adjconfirm_" + person.getLong("id") + ".pdf", pdf);
    }

    /**
     * 确认人的附件：上传的附件，需要时加上已反馈人员的调薪确认书
     *
     * @param withConfirmPdf whether a person who has given feedback also gets the PDF of the letter
     * @return person id to files (each a map with the "url"); persons without files are left out
     */
    public Map<Long, List<Map<String, Object>>> getConfirmPersonAttachment(List<Long> personIds, boolean withConfirmPdf) {
        SWCDataServiceHelper attachmentHelper = new SWCDataServiceHelper(ENTITY_ATTACHMENT);
        Map<Long, List<Map<String, Object>>> attachments = new LinkedHashMap<>();
        for (DynamicObject person : loadConfirmPerson(personIds)) {
            List<String> urls = new ArrayList<>();
            // Uploaded files are found by the confirmation-person entity and the person's id as
            // pkid.
            for (DynamicObject attachment : attachmentHelper.query("url", new QFilter[] {
                new QFilter("entity", "=", ENTITY_CONFIRM_PERSON), new QFilter("pkid", "=", person.getLong("id"))})) {
                urls.add(attachment.getString("url"));
            }
            // Any status other than "0", including null, counts as feedback, and then a freshly
            // rendered letter is added after the uploads.
            if (withConfirmPdf && !AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(person.getString("confirmstatus"))) {
                urls.add(writeConfirmPdf(person));
            }
            List<Map<String, Object>> files = new ArrayList<>();
            for (String url : urls) {
                // Each file is a map holding only its url.
                Map<String, Object> file = new LinkedHashMap<>();
                file.put("url", url);
                files.add(file);
            }
            // Persons with no uploads and no letter are left out, so the result need not have an
            // entry for every id.
            if (!files.isEmpty()) {
                attachments.put(person.getLong("id"), files);
            }
        }
        return attachments;
    }

    /**
     * 定调薪档案（版本）
     */
    public static final String ENTITY_ADJ_FILE = "hcdm_adjfileinfo";

    /**
     * 薪酬体系（版本）
     */
    public static final String ENTITY_STD_SCM = "hcdm_stdscm";

    /**
     * 调整字段配置
     */
    public static final String ENTITY_ADJ_FIELD_CFG = "hcdm_adjfieldcfg";

    /**
     * @param adjFieldCfgId 调整字段配置
     * @return 配置，分录 entryentity 的 adjdetailfield 为明细字段（fieldnumber、defhidden、deffrozen）
     */
    public DynamicObject getAdjFieldCfgById(Long adjFieldCfgId) {
        // Reads only the id and the entry's detail-field reference of the configuration with that
        // id.
        return new SWCDataServiceHelper(ENTITY_ADJ_FIELD_CFG).queryOne("id,entryentity.adjdetailfield", adjFieldCfgId);
    }

    /**
     * 按档案版本和定调薪项目匹配薪酬标准。薪酬体系版本取参数中的版本（须在生效日期有效），没有时取档案的薪酬体系在生效日期
     * 的版本；生效日期为空时取档案版本的生效日期。体系中档案薪酬结构下该项目的设置给出薪酬标准表、系数、超标管控和薪等薪档
     * 匹配规则；薪等薪档范围为标准表中该项目有标准数据的全部薪等薪档。
     *
     * @param params 档案版本、项目、生效日期
     * @return 档案版本 id 到（项目 id 到匹配结果），未匹配到时结果给出原因
     */
    public Map<Long, Map<Long, SalaryStdMatchResultNew>> batchMatchStdTable(List<MatchStdTableWithAdjFileParam> params) {
        Map<Long, Map<Long, SalaryStdMatchResultNew>> results = new HashMap<>(params.size());
        // Every contrast-property configuration is loaded once and used for all params.
        Map<Long, ContrastPropConfigEntity> contrastConfigs = ContrastConfigHelper.getAllContrastConfigMap();
        for (MatchStdTableWithAdjFileParam param : params) {
            DynamicObject fileVersion = new SWCDataServiceHelper(ENTITY_ADJ_FILE).queryOne(param.getAdjFileId());
            // A missing file version gives no result at all, unlike the other failures, which are
            // recorded with a reason.
            if (fileVersion == null) {
                continue;
            }
            SalaryStdMatchResultNew result = new SalaryStdMatchResultNew();
            // The result is registered before any check so that failures still come back with
            // their reason; the same file and item given twice keep only the later result.
            results.computeIfAbsent(param.getAdjFileId(), key -> new HashMap<>(4)).put(param.getStdItemId(), result);
            // A param without a date falls back to the file version's own bsed.
            Date bsed = param.getBsed() != null ? param.getBsed() : fileVersion.getDate("bsed");
            DynamicObject scmVersion;
            // An explicit scheme version must be valid on the date, and its id is still recorded
            // so the caller sees which version failed; a null lookup falls through to
            // NOSTDSCM_INBSED below.
            if (param.getStdScmVid() > 0L) {
                scmVersion = new SWCDataServiceHelper(ENTITY_STD_SCM).queryOne(param.getStdScmVid());
                if (scmVersion != null && !HisDynMatchVersionHelper.isValidOn(scmVersion, bsed)) {
                    result.setStdScmVid(scmVersion.getLong("id"));
                    result.setStdTableNotFoundType(StdTabNotFoundType.BSED_NOTMATCHWITH_SCMVID);
                    continue;
                }
            } else {
                // Otherwise the version of the file's scheme that is in effect on the date is
                // matched.
                scmVersion = HisDynMatchVersionHelper.matchVidDynByDate(bsed, boid(fileVersion, "stdscm"), ENTITY_STD_SCM);
            }
            if (scmVersion == null) {
                result.setStdTableNotFoundType(StdTabNotFoundType.NOSTDSCM_INBSED);
                continue;
            }
            result.setStdScmVid(scmVersion.getLong("id"));
            // The structure comes from the file version's salaystructure.
            matchInStdScm(result, scmVersion, fileVersion.getLong("salaystructure.id"), param.getStdItemId());
            if (result.getStdTableNotFoundType() == null) {
                // Property values are filled only on success, with references reduced to their
                // ids.
                result.setPersonPropValue(getPersonPropValue(fileVersion, contrastConfigs.values(), true));
            }
        }
        return results;
    }

    /**
     * 候选人定薪项目匹配薪酬标准：在参数的薪酬体系版本中（有生效日期时须在该日期有效）取薪酬结构下该项目的设置，规则同
     * {@link #batchMatchStdTable(List)}
     *
     * @param params 候选人、薪酬体系版本、薪酬结构、项目、生效日期
     * @return 候选人 id 到（项目 id 到匹配结果），未匹配到时结果给出原因
     */
    public Map<Long, Map<Long, SalaryStdMatchResultNew>> batchMatchStdTableForCandidate(
        List<MatchStdTableForCandidateParam> params) {
        Map<Long, Map<Long, SalaryStdMatchResultNew>> results = new HashMap<>(params.size());
        for (MatchStdTableForCandidateParam param : params) {
            // Unlike batchMatchStdTable, every param gets a result and no person property values
            // are read.
            SalaryStdMatchResultNew result = new SalaryStdMatchResultNew();
            results.computeIfAbsent(param.getCandidateId(), key -> new HashMap<>(4)).put(param.getStdItemId(), result);
            DynamicObject scmVersion = new SWCDataServiceHelper(ENTITY_STD_SCM).queryOne(param.getStdScmId());
            if (scmVersion == null) {
                result.setStdTableNotFoundType(StdTabNotFoundType.NOSTDSCM_INBSED);
                continue;
            }
            result.setStdScmVid(scmVersion.getLong("id"));
            // A null date skips the validity check, so any existing version is accepted.
            if (param.getBsed() != null && !HisDynMatchVersionHelper.isValidOn(scmVersion, param.getBsed())) {
                result.setStdTableNotFoundType(StdTabNotFoundType.BSED_NOTMATCHWITH_SCMVID);
                continue;
            }
            matchInStdScm(result, scmVersion, param.getSalaryStructureId(), param.getStdItemId());
        }
        return results;
    }

    /**
     * 在薪酬体系版本中匹配：薪酬结构下该项目的设置给出薪酬标准表、系数、超标管控和薪等薪档匹配规则，未匹配到时结果给出原因
     */
    public void matchInStdScm(SalaryStdMatchResultNew result, DynamicObject scmVersion, long structureId, long itemId) {
        DynamicObject scmEntry = null;
        // Entries are matched on both structure and item; the loop does not stop early, so when
        // several entries match the last one is used.
        for (DynamicObject entry : scmVersion.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("salstructurent.id") == structureId && entry.getLong("standarditem.id") == itemId) {
                scmEntry = entry;
            }
        }
        if (scmEntry == null) {
            result.setStdTableNotFoundType(StdTabNotFoundType.ITEM_NOTEXIST_INSCM);
            return;
        }
        // The rules are copied before the table checks, so a result that fails below still carries
        // them.
        result.setExcessControl(scmEntry.getString("excesscontrol"));
        result.setIsMatchGradeRank(scmEntry.getString("ismatchgraderank"));
        result.setMatchStrategy(scmEntry.getString("matchstrategy"));
        long stdId = scmEntry.getLong("salarystandard.id");
        // A zero table id means the entry names no standard table.
        if (stdId == 0L) {
            result.setStdTableNotFoundType(StdTabNotFoundType.ITEM_NOTSETSTD_INSCM);
            return;
        }
        DynamicObject std = new SalaryStdTabService().queryStdObj(Collections.singleton(stdId)).get(stdId);
        // The table is usable only when status is exactly "C" and enable is exactly "1"; a missing
        // table fails the same way.
        if (std == null || !"C".equals(std.getString("status")) || !"1".equals(std.getString("enable"))) {
            result.setStdTableNotFoundType(StdTabNotFoundType.STD_UNUSEABLE);
            return;
        }
        // The item must also appear in the table's itementry.
        boolean itemInStd = std.getDynamicObjectCollection("itementry").stream()
            .anyMatch(row -> row.getLong("standarditem.id") == itemId);
        if (!itemInStd) {
            result.setStdTableNotFoundType(StdTabNotFoundType.ITEM_NOTEXIST_INSTD);
            return;
        }
        result.setStdTableVid(stdId);
        long coefficientId = scmEntry.getLong("coefficient.id");
        // A zero coefficient id is stored as null.
        result.setCoefficientVid(coefficientId == 0L ? null : coefficientId);
        Map<Long, List<Long>> rangeData = getRangeData(std, itemId);
        result.setRangeData(rangeData);
        // Grade and rank are chosen only when ismatchgraderank is "1"; the choice within the range
        // follows matchStrategy.
        if ("1".equals(result.getIsMatchGradeRank())) {
            Pair<Long, Long> gradeRank = new SalaryStdApplicationService().getMinOrMaxGradeAndRankIdFromRel(rangeData,
                stdId, result.getMatchStrategy());
            result.setGradeId(gradeRank.getKey());
            result.setRankId(gradeRank.getValue());
        }
    }

    /**
     * 标准表中项目有标准数据的薪等到薪档，按薪等薪档的顺序
     */
    public static Map<Long, List<Long>> getRangeData(DynamicObject std, long itemId) {
        long stdId = std.getLong("id");
        // A table without grades or ranks gets empty maps, so its range is empty.
        Map<Long, SalaryGradeEntity> grades = GradeRankHelper.queryGradeData(Collections.singleton(stdId))
            .getOrDefault(stdId, new HashMap<>());
        Map<Long, SalaryRankEntity> ranks = GradeRankHelper.queryRankData(Collections.singleton(stdId))
            .getOrDefault(stdId, new HashMap<>());
        Map<Long, List<Long>> rangeData = new LinkedHashMap<>(grades.size());
        // For each grade, every rank is tried and then rank 0, the grade-only row, in the key
        // order of the helper's maps. E.g. grades G1 and G2, ranks R1 and R2, and data rows
        // (G1,R2) and (G2,0) give {G1: [R2], G2: []}.
        for (Long gradeId : grades.keySet()) {
            for (Long rankId : ranks.keySet()) {
                addIfData(std, itemId, gradeId, rankId, rangeData);
            }
            addIfData(std, itemId, gradeId, 0L, rangeData);
        }
        return rangeData;
    }

    private static void addIfData(DynamicObject std, long itemId, long gradeId, long rankId, Map<Long, List<Long>> rangeData) {
        // Each grade and rank pair scans all data rows, so the work grows with grades times ranks
        // times rows.
        for (DynamicObject row : std.getDynamicObjectCollection("dataentry")) {
            if (row.getLong("standarditem.id") == itemId && row.getLong("grade.id") == gradeId
                && row.getLong("rank.id") == rankId) {
                // The grade key is created on the first matching row, even for rank 0, which adds
                // no rank id.
                List<Long> rankIds = rangeData.computeIfAbsent(gradeId, key -> new java.util.ArrayList<>(4));
                if (rankId != 0L) {
                    rankIds.add(rankId);
                }
                // Returning on the first match keeps a rank from being listed twice when the item
                // has duplicate rows.
                return;
            }
        }
    }

    /**
     * 按生效日期匹配档案版本（及薪酬体系版本）
     *
     * @param params      档案、生效日期、失效日期；没有 unionId 的参数不匹配
     * @param withStdScm  是否同时匹配档案的薪酬体系在生效日期的版本
     * @param wholePeriod 档案版本是否须覆盖到失效日期
     * @return unionId 到匹配结果，没有档案版本时结果中档案版本为 null
     */
    public Map<String, AdjfileMatchResult> matchAdjFileVersionWithBsedForBill(List<AdjFileMatchParam> params,
        boolean withStdScm, boolean wholePeriod) {
        Map<String, AdjfileMatchResult> results = new HashMap<>(params.size());
        for (AdjFileMatchParam param : params) {
            // A param without a unionId is skipped and gets no result.
            if (param.getUnionId() == null) {
                continue;
            }
            AdjfileMatchResult result = new AdjfileMatchResult();
            result.setUnionId(param.getUnionId());
            result.setAdjFileBoId(param.getAdjFileBoId());
            result.setBsed(param.getBsed());
            // The file number is read from the record whose id is the business object id.
            DynamicObject file = new SWCDataServiceHelper(ENTITY_ADJ_FILE).queryOne("id,number", param.getAdjFileBoId());
            result.setAdjFileNumber(file == null ? null : file.getString("number"));
            DynamicObject version = HisDynMatchVersionHelper.matchVidDynByDate(param.getBsed(), param.getAdjFileBoId(),
                ENTITY_ADJ_FILE);
            // Only when no version is in effect on the date and the param asks for it is the
            // earliest later version taken.
            if (version == null && param.isMatchUnEffect()) {
                version = matchUnEffectVersion(param);
            }
            result.setAdjfileNotFoundErrorEnum(version == null ? AdjFileNotFoundErrorEnum.NO_VERSION_IN_BSED : null);
            // With wholePeriod the version must also be valid on the end date; otherwise it is
            // dropped and the error becomes VERSION_NOT_COVER_BSLED.
            if (version != null && wholePeriod && !HisDynMatchVersionHelper.isValidOn(version, param.getBsled())) {
                version = null;
                result.setAdjfileNotFoundErrorEnum(AdjFileNotFoundErrorEnum.VERSION_NOT_COVER_BSLED);
            }
            result.setAdjfileVersion(version);
            if (version != null && withStdScm) {
                // The scheme version is matched on the param's date, not on the file version's.
                result.setStdScmVersion(HisDynMatchVersionHelper.matchVidDynByDate(param.getBsed(),
                    boid(version, "stdscm"), ENTITY_STD_SCM));
            }
            // Params that share a unionId leave only the last result.
            results.put(param.getUnionId(), result);
        }
        return results;
    }

    /**
     * 修订页面按生效日期匹配档案版本（及薪酬体系版本），同申请单的匹配
     *
     * @return unionId 到匹配结果，没有档案版本时结果中档案版本为 null
     */
    public Map<String, AdjfileMatchResult> matchAdjFileVersionWithBsedForRevision(List<AdjFileMatchParam> params,
        boolean withStdScm, boolean wholePeriod) {
        return matchAdjFileVersionWithBsedForBill(params, withStdScm, wholePeriod);
    }

    /**
     * @return 在生效日期之后、失效日期（含）之前最早开始生效的档案版本，没有时为 null
     */
    private static DynamicObject matchUnEffectVersion(AdjFileMatchParam param) {
        // Without a start date there is nothing to compare, so the result is null.
        if (param.getBsed() == null) {
            return null;
        }
        DynamicObject first = null;
        for (DynamicObject version : new SWCDataServiceHelper(ENTITY_ADJ_FILE).query("id,boid,bsed,bsled",
            new QFilter[] {new QFilter("boid", "=", param.getAdjFileBoId()), new QFilter("id", "!=", param.getAdjFileBoId())})) {
            Date bsed = version.getDate("bsed");
            // A version qualifies when it starts strictly after bsed and no later than bsled,
            // where a null bsled means no limit. E.g. bsed on day 1, bsled on day 90 and versions
            // starting on days 1, 30, 60 and 120 give the day-30 version.
            boolean inPeriod = bsed != null && bsed.after(param.getBsed())
                && (param.getBsled() == null || !bsed.after(param.getBsled()));
            // The earliest start wins; on a tie the first one read is kept.
            if (inPeriod && (first == null || bsed.before(first.getDate("bsed")))) {
                first = version;
            }
        }
        return first;
    }

    /**
     * 人员在档案版本下的对比属性值：属性配置的 propKey 为档案版本的字段
     *
     * @param configs      对比属性配置
     * @param personParams 档案版本和日期
     * @param refIdOnly    引用字段是否只取 id
     * @return 档案版本 id 到（日期到（配置 id 到属性值））
     */
    public Map<Long, Map<Date, Map<Long, Object>>> getContrastPropValueNew(List<ContrastPropConfigEntity> configs,
        List<PersonQueryParam> personParams, boolean refIdOnly) {
        Map<Long, Map<Date, Map<Long, Object>>> values = new HashMap<>(personParams.size());
        for (PersonQueryParam personParam : personParams) {
            DynamicObject fileVersion = new SWCDataServiceHelper(ENTITY_ADJ_FILE).queryOne(
                personParam.getAdjFileVersionId());
            // A missing version or a param without a date is skipped.
            if (fileVersion == null || personParam.getBsed() == null) {
                continue;
            }
            // Params with the same version and different dates add one entry per date, and each
            // one queries the version again.
            values.computeIfAbsent(personParam.getAdjFileVersionId(), key -> new HashMap<>(2))
                .put(personParam.getBsed(), getPersonPropValue(fileVersion, configs, refIdOnly));
        }
        return values;
    }

    private static Map<Long, Object> getPersonPropValue(DynamicObject fileVersion,
        java.util.Collection<ContrastPropConfigEntity> configs, boolean refIdOnly) {
        Map<Long, Object> values = new HashMap<>(configs.size());
        for (ContrastPropConfigEntity config : configs) {
            // Null configurations and ones without a propKey are skipped.
            if (config == null || config.getPropKey() == null) {
                continue;
            }
            // propKey names a field of the file version, read directly from it.
            Object value = fileVersion.get(config.getPropKey());
            if (value instanceof DynamicObject && refIdOnly) {
                // With refIdOnly a referenced object is reduced to its primary key.
                value = ((DynamicObject) value).getPkValue();
            }
            // Null values are left out, so a missing key means no value.
            if (value != null) {
                values.put(config.getId(), value);
            }
        }
        return values;
    }

    /**
     * 引用的历史版本数据的业务对象
     */
    private static long boid(DynamicObject data, String refKey) {
        // Uses the reference's boid, falling back to its own id when that is 0; e.g. boid 0 and id
        // 5 give 5.
        long boid = data.getLong(refKey + ".boid");
        return boid != 0L ? boid : data.getLong(refKey + ".id");
    }

    /**
     * 定调薪应用
     */
    private static final String APP_ID = "0VO5EV13=I9W";

    /**
     * 查看权限项
     */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * 取组织可用、当前用户有权查看的第一条该归属类型的调整字段配置
     * The first field configuration of the attribution type that the organisation may use and
     * whose data the current user may see.
     *
     * @param orgId    组织
     * @param attrCode 归属类型编码（AdjAttributionType）
     * @return 调整字段配置，没有时为 null
     */
    public DynamicObject getFirstAdjFieldCfgWithPerm(long orgId, String attrCode) {
        List<QFilter> filters = new ArrayList<>();
        // All three kinds of filter must hold together: the attribution type, what the
        // organisation may use, and the current user's view data rules.
        filters.add(new QFilter("attributiontype", "=", attrCode));
        filters.add(SWCPermissionServiceHelper.getBaseDataFilter(ENTITY_ADJ_FIELD_CFG, orgId));
        filters.addAll(SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(APP_ID, ENTITY_ADJ_FIELD_CFG, PERM_ITEM_VIEW));
        DynamicObject[] adjFieldCfgs = new SWCDataServiceHelper(ENTITY_ADJ_FIELD_CFG).query("id,number,name",
                filters.toArray(new QFilter[0]));
        // The first row the query returns is taken; with no row the result is null.
        return adjFieldCfgs.length == 0 ? null : adjFieldCfgs[0];
    }
}
