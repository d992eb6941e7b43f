package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.Runner;

/** Bill with three confirm persons: 31 not sent, 32 sent, 33 confirmed offline. */
public class AdjConfirmEditTest {

    private static final String OPEN = "open hcdm_adjapprbill "
        + "kd.swc.hcdm.formplugin.adjapprbill.adjconfirm.AdjConfirmEdit pkid=";

    private static List<String> run(String... commands) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("data confirm-seed.json", OPEN + "1"));
        all.addAll(Arrays.asList(commands));
        return Runner.run(all, new File("src/test/resources/adjconfirm"));
    }

    private static String last(List<String> out) {
        return out.get(out.size() - 1);
    }

    /** Counts, tab captions, the rows of each tab and of a keyword search. */
    @Test
    public void countsTabsAndSearch() throws Exception {
        List<String> out = run("listbox tabap1 tab_waitsend", "print confirmentry", "listbox tabap1 tab_offlineconfirm",
            "print confirmentry", "listbox tabap1 tab_all", "search searchap 李", "print confirmentry");
        assertTrue(out.containsAll(Arrays.asList("text feedback_total: 3", "text feedback_confirmed: 1",
            "text feedback_unconfirmed: 2",
            "items tabap1: tab_all=全部, tab_waitsend=待发送(1), tab_hassent=已发送(1), tab_offlineconfirm=线下处理(1)",
            "items tabap1: tab_all=全部, tab_waitsend=待发送(0), tab_hassent=已发送(1), tab_offlineconfirm=线下处理(0)",
            "text feedback_total: 1")));
        assertTrue(out.get(out.indexOf("> listbox tabap1 tab_offlineconfirm") - 1).matches(
            "confirmentry 0: .*adjconfirmperson=31 .*issendtext=待发送.*"));
        assertTrue(out.get(out.indexOf("> listbox tabap1 tab_all") - 1).matches(
            "confirmentry 0: .*adjconfirmperson=33 .*issendtext=线下处理.*"));
        assertTrue(last(out).matches("confirmentry 0: .*adjconfirmperson=32 .*issendtext=已发送.*"));
    }

    /** The template follows the scheme, the message template and buttons follow the template. */
    @Test
    public void templatesFollowSchemeAndTemplate() throws Exception {
        List<String> out = run("print adjconfirmtpl msgtpl buttonselect", "set adjconfirmtpl 12", "print buttonselect",
            "set salaryadjscm 6", "print adjconfirmtpl msgtpl");
        assertTrue(out.containsAll(Arrays.asList("enable false: msgtpl", "adjconfirmtpl=11", "msgtpl=51",
            "buttonselect=1,2", "buttonselect=1", "adjconfirmtpl=null", "msgtpl=null")));
    }

    /** The bill's persons become confirm persons, once. */
    @Test
    public void generatesConfirmPersons() throws Exception {
        List<String> out = Runner.run(Arrays.asList("data confirm-seed.json", OPEN + "2", "click buttonap2",
            "click buttonap2", "tab tabap11 tabpageconfirm", "print confirmentry"), new File("src/test/resources/adjconfirm"));
        assertTrue(out.contains("text feedback_total: 1"));
        assertTrue(last(out).matches("confirmentry 0: .*confirm_adjfile=24 .*issendtext=待发送.*"));
    }

    /** Sending needs a selection and unsent rows; a mix sends part; the rows and counts refresh. */
    @Test
    public void sendsToUnsentRows() throws Exception {
        List<String> out = run("op donothing_sendconfirm", "select 1", "op donothing_sendconfirm", "select 0 1",
            "op donothing_sendconfirm", "print confirmentry");
        assertTrue(out.containsAll(Arrays.asList("tip: 请选择要执行的数据。", "error: 只能对未发送状态的人员进行调薪确认操作。",
            "message: 张三: 调薪确认通知: 张三，请确认您的调薪结果。", "success: 部分发送成功。",
            "items tabap1: tab_all=全部, tab_waitsend=待发送(0), tab_hassent=已发送(2), tab_offlineconfirm=线下处理(1)")));
        assertTrue(out.get(out.size() - 3).matches("confirmentry 0: .*issendtext=已发送.*"));

        out = run("select 0", "op donothing_sendconfirm");
        assertTrue(out.contains("success: 发送成功。"));
    }

    /** Sending from the toolbar: only the rows actually sent are marked sent, not the offline one. */
    @Test
    public void toolbarSendMarksOnlySentRows() throws Exception {
        List<String> out = run("select 0 2", "item opkey_sendconfirm", "print confirmentry");
        assertTrue(out.get(out.size() - 3).matches("confirmentry 0: .*issend=1 .*"));
        assertTrue(last(out).matches("confirmentry 2: .*issend=null .*"));
    }

    /** Only sent, unconfirmed rows offer resend; the summary counts; a partial resend says so. */
    @Test
    public void resendsSentRows() throws Exception {
        List<String> out = run("print confirmentry", "select 1 2", "op donothing_repeatsend");
        assertTrue(out.get(out.indexOf("> print confirmentry") + 1).endsWith("operationcolumnap=donothing_repeatsend(locked)"));
        assertTrue(out.get(out.indexOf("> print confirmentry") + 2).endsWith("operationcolumnap=donothing_repeatsend"));
        assertTrue(out.containsAll(Arrays.asList("message: 李四: 调薪确认通知: 李四，请确认您的调薪结果。",
            "success: 部分发送成功。", "log: hcdm_adjapprbill donothing_repeatsend: 共选择2条数据，成功1条，失败1条。")));
        assertFalse(out.contains("success: 发送成功。"));
        assertEquals("error: 王五：只能对已发送且未确认的人员重新发送。", last(out));
    }

    /** Offline confirm and upload open the offline form with the ids; its close refreshes. */
    @Test
    public void opensOfflineConfirm() throws Exception {
        List<String> out = run("item opkey_offlineconfirm", "select 0 2", "op donothing_offlineconfirm", "return null",
            "link attachmentnum 1");
        assertTrue(out.containsAll(Arrays.asList("tip: 请选择要执行的数据。",
            "form opened: hcdm_offlineconfirm {\"adjconfirmpersonids\":\"31,33\",\"operatetype\":\"offlineconfirm\"}",
            "updated: confirmentry", "selected confirmentry: 1")));
        assertEquals("form opened: hcdm_offlineconfirm {\"adjconfirmpersonids\":\"32\",\"operatetype\":\"upload\"}", last(out));
    }

    /** The focus row's confirmation downloads as a PDF file. */
    @Test
    public void downloadsConfirmationPdf() throws Exception {
        List<String> out = run("select 0", "op donothing_downloadattachment");
        assertEquals("download: target/files/adjconfirm_31.pdf", last(out));
        String pdf = new String(Files.readAllBytes(Paths.get("target/files/adjconfirm_31.pdf")), "US-ASCII");
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.endsWith("%%EOF\n"));
    }

    /** Batch download gives the attachments and the PDF of a confirmed person, or says there is none. */
    @Test
    public void batchDownloadsAttachments() throws Exception {
        List<String> out = run("select 2", "op donothing_batchdownload", "select 0 1", "op donothing_batchdownload");
        assertTrue(out.containsAll(Arrays.asList("download: target/files/offline_33.jpg",
            "download: target/files/adjconfirm_33.pdf", "log: hcdm_adjapprbill donothing_batchdownload: 成功")));
        assertEquals("error: 暂无可下载文件。", out.get(out.size() - 2));
    }

    /** Preview opens the preview form on the focus row's person. */
    @Test
    public void previewsFocusRow() throws Exception {
        List<String> out = run("select 0 2", "op donothing_preview");
        assertEquals("form opened: hcdm_adjconfirmpreview {\"adjconfirmpersonid\":\"33\"}", last(out));
    }

    /** Batch print needs the print permission and a default printer. */
    @Test
    public void batchPrints() throws Exception {
        List<String> out = run("select 0", "user 2", "op donothing_batchprint", "user 3", "op donothing_batchprint",
            "return \"btnok\"", "user 1", "op donothing_batchprint", "return \"btnok\"");
        assertTrue(out.containsAll(Arrays.asList("error: 无“员工定调薪申请单”的“打印”权限，请联系管理员。",
            "form opened: bos_printsetting {}", "tip: 请先设置打印机。",
            "printed: 财务室打印机: target/files/adjconfirm_31.pdf")));
        assertEquals("success: 打印成功。", out.get(out.size() - 2));
    }

    /** Changing the template needs the edit permission and a pick inside the filters; it is saved. */
    @Test
    public void changesTemplate() throws Exception {
        List<String> out = run("user 2", "op donothing_modifyconfirmtpl", "return [12]", "user 3",
            "op donothing_modifyconfirmtpl", "return [13]", "op donothing_modifyconfirmtpl", "return [12]",
            OPEN + "1", "print adjconfirmtpl");
        assertTrue(out.containsAll(Arrays.asList("tip: 您没有“员工定调薪申请单”的“修改”权限，请联系管理员。",
            "form opened: bos_listf7 {} list hcdm_adjconfirmtpl filters=[country = 1000001, status = C, enable = 1,"
                + " createorg = 100, number in [\"tpl01\",\"tpl02\"]]",
            "tip: 您没有“调薪确认模板配置”“查询”的数据规则权限，请联系管理员。", "updated: adjconfirmtpl")));
        assertEquals("adjconfirmtpl=12", last(out));
    }

    /** After submit-and-effect the view refreshes. */
    @Test
    public void refreshesAfterSubmitEffect() throws Exception {
        assertEquals("updated", last(run("op donothing_submiteffect")));
    }
}
