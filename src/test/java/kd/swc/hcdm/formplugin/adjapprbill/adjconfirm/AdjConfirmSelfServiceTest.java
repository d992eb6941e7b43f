package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.AbstractList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The confirmer's own pages: phone check (AdjConfirmCheckPlugin), first login, password reset. */
public class AdjConfirmSelfServiceTest {

    private static final String PKG = "kd.swc.hcdm.formplugin.adjapprbill.adjconfirm.";
    private static final String CHECK = "open hcdm_adjconfirmcheck " + PKG + "AdjConfirmCheckPlugin adjConfirmPersonId=1";
    private static final String INIT = "open hcdm_adjconfirminitlogin " + PKG + "AdjConfirmInitLoginPlugin pkId=1";
    private static final String RESET = "open hcdm_adjnewpassword " + PKG + "AdjConfirmResetPassPlugin adjConfirmPersonId=1";
    private static final String RULE = "error: 密码长度8~20个字符，必须包含大写字母、小写字母、数字、特殊字符中的3种组合。";

    /**
     * Commands are read as the runner reaches them, so $img and $sms stand for the codes stored
     * just before: what the user reads off the picture and the SMS.
     */
    private static List<String> run(String... commands) throws Exception {
        return Runner.run(new AbstractList<String>() {
            @Override
            public String get(int i) {
                return commands[i].replace("$img", lastCode("image")).replace("$sms", lastCode("sms"));
            }

            @Override
            public int size() {
                return commands.length;
            }
        }, new File("src/test/resources/adjconfirm"));
    }

    private static String lastCode(String type) {
        List<DynamicObject> codes = Store.query("hcdm_adjconfirmverifycode", new QFilter("type", "=", type));
        return codes.isEmpty() ? "" : codes.get(codes.size() - 1).getString("code");
    }

    private static List<String> images(List<String> out) {
        return out.stream().filter(line -> line.startsWith("image imgverifycode: "))
            .map(line -> line.substring("image imgverifycode: ".length())).collect(Collectors.toList());
    }

    /** Opening shows a picture code, refresh replaces it, closing deletes it. */
    @Test
    public void pictureCodeShownRefreshedDeleted() throws Exception {
        List<String> out = run("data selfservice.json", CHECK, "click choose", "close");
        List<String> urls = images(out);
        assertEquals(2, urls.size());
        assertNotEquals(urls.get(0), urls.get(1));
        assertTrue(urls.get(1).endsWith(".png"));
        assertEquals("closed", out.get(out.size() - 1));
        assertFalse(new File(urls.get(1)).exists());
        assertTrue(Store.query("hcdm_adjconfirmverifycode").isEmpty());
    }

    /** Picture code and phone are checked, a good request sends the SMS, a second within 60 s is refused. */
    @Test
    public void smsCodeSentOncePerMinute() throws Exception {
        List<String> out = run("data selfservice.json", CHECK, "set phone 13800000001", "set randomcode 0000",
            "click getcheckcode", "set randomcode $img", "set phone 13800000009", "click getcheckcode",
            "set phone 13800000001", "click getcheckcode", "click getcheckcode");
        assertTrue(out.contains("error: 随机验证码错误。"));
        assertTrue(out.contains("error: 当前用户手机号不匹配。"));
        assertTrue(out.contains("sms: 13800000001 您的定调薪确认验证码为" + lastCode("sms") + "。"));
        assertTrue(out.contains("countdown countdownap: 60"));
        assertTrue(out.contains("visible false: getcheckcode"));
        assertEquals("error: 60秒内仅能获取一次验证码，请稍后重试。", out.get(out.size() - 1));
    }

    /** Wrong codes show the errors and a new picture; right ones open the new-password form. */
    @Test
    public void nextChecksCodesThenOpensNewPassword() throws Exception {
        List<String> out = run("data selfservice.json", CHECK, "set phone 13800000001", "set randomcode $img",
            "click getcheckcode", "set checkcode abc", "click next", "set randomcode $img", "set checkcode $sms",
            "click next");
        assertTrue(out.contains("error: 短信验证码错误。"));
        assertEquals(2, images(out).size());
        assertEquals("form opened: hcdm_adjnewpassword {\"adjConfirmPersonId\":1,\"pkId\":1}", out.get(out.size() - 1));
    }

    /** Name shown; mismatch, weak password and a second try refused; a good one creates the account. */
    @Test
    public void firstLoginCreatesAccountOnce() throws Exception {
        List<String> out = run("data selfservice.json", INIT, "set newpassword Abcdef12", "set newpasswordagain Abcdef13",
            "click confirm", "set newpassword abcdefgh", "set newpasswordagain abcdefgh", "click confirm",
            "set newpassword Abcdef12", "set newpasswordagain Abcdef12", "click confirm", "click confirm");
        assertTrue(out.contains("text namelab: 张三"));
        assertTrue(out.contains("error: 两次密码不一致，请重新输入。"));
        assertTrue(out.contains(RULE));
        assertTrue(out.contains("form opened: hcdm_adjopresulttip {\"adjConfirmPersonId\":1,\"tipsContent\":\"密码设置\"}"));
        assertEquals("error: 密码初始化已完成，请勿重复操作。", out.get(out.size() - 1));
        DynamicObject account = Store.query("hcdm_adjconfirmaccount").get(0);
        assertEquals(11L, account.getLong("person"));
        assertNotEquals("Abcdef12", account.getString("password"));
    }

    /** Initialising for a person without an adjustment file: an error is shown instead of a failure. */
    @Test
    public void firstLoginWithoutFileShowsError() throws Exception {
        List<String> out = run("data selfservice.json", INIT.replace("pkId=1", "pkId=2"), "set newpassword Abcdef12",
            "set newpasswordagain Abcdef12", "click confirm");
        assertEquals("error: 未找到人员定调薪档案信息。", out.get(out.size() - 1));
    }

    /** Weak or unchanged passwords refused; a good one resets it and clears the failed-login counter. */
    @Test
    public void resetPassword() throws Exception {
        List<String> out = run("data selfservice.json", INIT, "set newpassword Abcdef12", "set newpasswordagain Abcdef12",
            "click confirm", RESET, "set newpassword abcdef12", "click finish", "set newpassword Abcdef12",
            "click finish", "set newpassword abcdef1!", "click finish");
        assertTrue(out.contains(RULE));
        assertTrue(out.contains("error: 新密码不能与旧密码相同。"));
        assertTrue(out.contains("cache remove: LOGIN_PASSWORD_ERROR11"));
        assertEquals("form opened: hcdm_adjopresulttip {\"adjConfirmPersonId\":1,\"tipsContent\":\"密码修改\"}",
            out.get(out.size() - 1));
    }
}
