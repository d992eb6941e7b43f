/*
 * Runs the bill form with its three plugins through host.Runner scenarios on the detail-grid seed
 * and checks the printed lines. run opens a bill as user 1 and appends commands, open builds the
 * open command so a reopen shows what was saved, and after slices out what the last run of a
 * command printed. The tests cover opening, wizard buttons, draft saving and its permission,
 * licence refusals in and out of the audit view (processDefinitionId), unsubmit, refresh, copying
 * and deleting rows, the nine-grid and little-K analysis, the pickers, and the excess-control
 * confirmation.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.Runner;

/**
 * The bill form with its plugins, as user 1 (may modify bills) on the
 * detail grid's seed: bill 1 a decision bill in status A, bill 2 an adjustment bill in status A,
 * bill 3 an adjustment bill in status B (scheme 601: confirmation, approval workflow of type 2,
 * little-K; locked), bill 4 a decision bill whose persons hold different items. Scheme 602 has the
 * decision basis, with business data of 张三 in 2023.
 */
public class AdjApproveBillEditTest {

    /**
     * Plugins attached on every open, in this order.
     */
    private static final String PLUGINS = "kd.swc.hcdm.formplugin.adjapprbill.AdjApproveBillEdit,"
        + "kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprovalDetailPlugin,"
        + "kd.swc.hcdm.formplugin.adjapprbill.adjconfirm.AdjConfirmEdit";

    /** The bill opened as user 1, then the commands. */
    static List<String> run(String bill, String... commands) throws Exception {
        // Every scenario loads the same seed and starts as user 1.
        List<String> scenario = new ArrayList<>(Arrays.asList("data detailgrid.json", "user 1", open(bill)));
        scenario.addAll(Arrays.asList(commands));
        return Runner.run(scenario, new File("src/test/resources/adjapprbill"));
    }

    static String open(String bill) {
        // Extra words in bill follow pkid, as in run("3 processDefinitionId=9").
        return "open hcdm_adjapprbill " + PLUGINS + " pkid=" + bill;
    }

    /** What the command printed (its last run: the lines up to the next command). */
    static List<String> after(List<String> out, String command) {
        // lastIndexOf reads a repeated command from its final run; a command that is not found
        // gives -1 + 1 = 0, so the slice starts at the top of the output.
        int from = out.lastIndexOf("> " + command) + 1;
        int to = from;
        // Stops at the next echoed command, or at the end of the output.
        while (to < out.size() && !out.get(to).startsWith("> ")) {
            to++;
        }
        // subList returns a view backed by out.
        return out.subList(from, to);
    }

    /**
     * Bill 3 is locked: a plain open unlocks it, and an open with processDefinitionId leaves it
     * locked.
     */
    @Test
    public void openFillsLabelsCollapsesDecisionAndReleasesTheLock() throws Exception {
        List<String> out = run("1");
        assertTrue(out.containsAll(Arrays.asList("visible false: progressbarap", "collapse true: flexdecision",
            "text orgname: 总部", "text createname: 王经理", "text createnum: U001", "active tabap11: tabpageapproval")));
        assertTrue(run("3").contains("unlocked: hcdm_adjapprbill id=3"));
        assertFalse(run("3 processDefinitionId=9").contains("unlocked: hcdm_adjapprbill id=3"));
    }

    /**
     * A new bill opens with the scheme id typed as Long, and its audit status prints as A.
     */
    @Test
    public void newBillOpensAsADraftWithItsWizard() throws Exception {
        List<String> out = Runner.run(Arrays.asList("data detailgrid.json", "user 1", "open hcdm_adjapprbill " + PLUGINS
            + " status=ADDNEW attributiontype=1 adjfieldcfgid:Long=1", "print auditstatus"), new File("src/test/resources/adjapprbill"));
        assertTrue(out.contains("visible true: bar_save1,bar_savedraft,bar_submit1,baritemap"));
        assertEquals("auditstatus=A", out.get(out.size() - 1));
    }

    /**
     * Bill 3's scheme adds the wizard buttons; next step moves to the confirm tab and hides the
     * right panel, and last step shows it again.
     */
    @Test
    public void wizardButtonsFollowSchemeStatusAndTab() throws Exception {
        assertTrue(run("1").contains("visible true: bar_save1,bar_savedraft,bar_submit1,baritemap"));
        List<String> out = run("3", "item baritemaplnextstep", "item baritemaplaststep");
        assertTrue(out.contains("visible true: littlektab,flexpanelap14,baritemaplnextstep,baritemap,tabpageap"));
        assertTrue(after(out, "item baritemaplnextstep").containsAll(Arrays.asList("active tabap11: tabpageconfirm",
            "visible true: baritemaplaststep,flexpanelap14", "panel splitcontainerap right hidden: true")));
        assertTrue(after(out, "item baritemaplaststep").contains("panel splitcontainerap right hidden: false"));
    }

    /**
     * User 2 lacks the modify permission and gets the error right after the first draft save; as
     * user 1, the amount 5500 is saved as a draft, survives a reopen and shows as ¥5500.00/月.
     */
    @Test
    public void saveDraftNeedsTheModifyPermission() throws Exception {
        List<String> out = run("1", "user 2", "item bar_savedraft", "user 1", "set dy_amount 5500 0",
            "item bar_savedraft", "print isdraft", open("1"), "print adjapprdetailentry");
        assertEquals("error: 无“员工定调薪申请单”的“修改”权限，请联系管理员。", out.get(out.indexOf("> item bar_savedraft") + 1));
        assertTrue(out.containsAll(Arrays.asList("saved: hcdm_adjapprbill id=1", "isdraft=1")));
        assertTrue(out.get(out.size() - 2).contains("dy_amount=5500"));
        assertTrue(after(out, "item bar_savedraft").contains("text adjtotalamount: ¥5500.00/月"));
        assertTrue(after(out, open("1")).contains("text adjtotalamount: ¥5500.00/月"));
    }

    /**
     * Outside the audit view the licence notice opens and save and submit are cancelled; with
     * processDefinitionId the save goes through, printed twice, and 6000 persists.
     */
    @Test
    public void saveAndSubmitAreRefusedByTheLicenceOutsideTheAuditView() throws Exception {
        List<String> out = run("1", "op save", "op submit");
        assertTrue(after(out, "op save").get(0).startsWith("form opened: hbp_certnotice {\"noticetype\":\"forbidden\""));
        assertTrue(out.containsAll(Arrays.asList("cancelled: save", "cancelled: submit")));
        out = run("1 processDefinitionId=9", "set dy_amount 6000 0", "op save", open("1"), "print adjapprdetailentry");
        assertEquals(Arrays.asList("saved: hcdm_adjapprbill id=1", "saved: hcdm_adjapprbill id=1"),
            after(out, "op save").subList(0, 2));
        assertTrue(out.get(out.size() - 2).contains("dy_amount=6000"));
        assertTrue(after(out, "op save").contains("text adjtotalamount: ¥6000.00/月"));
        assertTrue(after(out, open("1")).contains("text adjtotalamount: ¥6000.00/月"));
    }

    /**
     * Submit-effect is cancelled both in the plain open and in the audit view.
     */
    @Test
    public void submitEffectChecksTheLicenceInBothViews() throws Exception {
        assertTrue(run("1", "op donothing_submiteffect").contains("cancelled: donothing_submiteffect"));
        assertTrue(run("1 processDefinitionId=9", "op donothing_submiteffect").contains("cancelled: donothing_submiteffect"));
    }

    /**
     * Unsubmitting bill 3 prints the unsubmit, then the approval-record update, then the button
     * set, in that order.
     */
    @Test
    public void unsubmitRefreshesRecordsAndButtons() throws Exception {
        List<String> out = after(run("3", "op unsubmit"), "op unsubmit");
        assertEquals(Arrays.asList("unsubmitted: hcdm_adjapprbill id=3", "updated: approvalrecordap",
            "visible true: bar_save1,littlektab,bar_savedraft,flexpanelap14,baritemaplnextstep,baritemap"), out.subList(0, 3));
        assertTrue(out.contains("updated"));
    }

    /**
     * After the switch to the confirm tab, refresh keeps that tab and opens the analysis in
     * littlektab again.
     */
    @Test
    public void refreshReturnsToTheTabAndReopensTheAnalysis() throws Exception {
        List<String> out = after(run("3", "tab tabap11 tabpageconfirm", "op refresh"), "op refresh");
        assertTrue(out.contains("active tabap11: tabpageconfirm"));
        assertTrue(out.contains("form opened: hcdm_littlekanalysis in littlektab {\"billid\":3,\"source\":\"ADJAPPROVEBILL\"}"));
    }

    /**
     * With no selection, the tip and the cancel come first; after row 1 is selected and deleted,
     * one row remains, totalperson is 1, and a reopen still shows one row.
     */
    @Test
    public void deleteSelectedRows() throws Exception {
        List<String> out = run("1", "op donothing_deleteentryrow", "select adjapprdetailentry 1",
            "op donothing_deleteentryrow", "print totalperson", open("1"));
        // indexOf finds the first delete, while after reads the second one.
        int first = out.indexOf("> op donothing_deleteentryrow");
        assertEquals(Arrays.asList("tip: 请选择要执行的数据。", "cancelled: donothing_deleteentryrow"), out.subList(first + 1, first + 3));
        assertTrue(after(out, "op donothing_deleteentryrow").contains("page adjapprdetailentry: rows 1 of 1"));
        assertEquals(Arrays.asList("totalperson=1"), after(out, "print totalperson"));
        assertTrue(after(out, open("1")).contains("page adjapprdetailentry: rows 1 of 1"));
    }

    /**
     * Copying selected row 0 adds a third row, seq 3, with the same person and adjustment file but
     * no standard item.
     */
    @Test
    public void copySelectedRows() throws Exception {
        List<String> out = run("1", "op donothing_copyentryrow", "select adjapprdetailentry 0", "op donothing_copyentryrow",
            "print adjapprdetailentry");
        assertTrue(out.containsAll(Arrays.asList("tip: 请选择要执行的数据。", "cancelled: donothing_copyentryrow")));
        assertTrue(after(out, "op donothing_copyentryrow").contains("page adjapprdetailentry: rows 3 of 3"));
        assertTrue(out.get(out.size() - 1).contains("seq=3 dy_name=张三 dy_number=E001 dy_adjfile=1001 dy_salbsed=2024-01-01 dy_standarditem=null"));
    }

    /**
     * Scheme 602 opens the nine-grid in flexdecision; thisignored hides the relation tips, so the
     * second draft save no longer shows them; viewnow opens the nine-grid as its own form.
     */
    @Test
    public void nineGridChartAndRelationTips() throws Exception {
        List<String> out = run("2", "set salaryadjscm 602", "set dy_amount 5500 0", "item bar_savedraft",
            "click thisignored", "item bar_savedraft", "click viewnow");
        assertTrue(out.contains("form opened: hcdm_ninegrid in flexdecision {\"billid\":2,\"salaryadjscm\":602}"));
        assertTrue(out.containsAll(Arrays.asList("sent: hcdm_ninegrid", "visible true: flextips",
            "visible false: flextips")));
        assertFalse(after(out, "item bar_savedraft").contains("visible true: flextips"));
        assertTrue(after(out, "click viewnow").contains("form opened: hcdm_ninegrid {\"billid\":2,\"salaryadjscm\":602}"));
    }

    /**
     * Bill 3 opens the little-K analysis and a currency change sends data to it; with scheme 602
     * and a cached page list, the change sends data to the nine-grid.
     */
    @Test
    public void littleKAnalysisFollowsTheBill() throws Exception {
        List<String> out = run("3", "set currency 2");
        assertTrue(out.contains("form opened: hcdm_littlekanalysis in littlektab {\"billid\":3,\"source\":\"ADJAPPROVEBILL\"}"));
        assertTrue(after(out, "set currency 2").contains("sent: hcdm_littlekanalysis"));
        out = run("2", "set salaryadjscm 602", "cache littlekPages [\"p1\"]", "set currency 2");
        assertTrue(after(out, "set currency 2").contains("sent: hcdm_ninegrid"));
    }

    /**
     * With the country set, the item picker filters by country 1 and business type 1; with the
     * country cleared, both pickers are cancelled, and the scheme picker also shows a tip.
     */
    @Test
    public void pickersNeedTheCountry() throws Exception {
        List<String> out = run("2", "f7 stditem", "set country null", "f7 salaryadjscm", "f7 stditem");
        assertTrue(out.contains("f7 stditem: hsbs_standarditem caption=null filters=[country.id = 1, biztype like %,1,% or biztype = 1]"));
        assertEquals(Arrays.asList("tip: 请先填写基本信息中的“国家/地区”。", "f7 salaryadjscm: cancelled"), after(out, "f7 salaryadjscm"));
        assertEquals("f7 stditem: cancelled", out.get(out.size() - 1));
    }

    /**
     * The cached operateKey names the operation to run again: answering no prints nothing, and
     * answering yes saves the bill.
     */
    @Test
    public void excessControlConfirmRunsTheOperationAgain() throws Exception {
        List<String> out = run("1 processDefinitionId=9", "cache operateKey save", "answer no callbackid_noexcesscontrol",
            "answer yes callbackid_noexcesscontrol");
        assertTrue(after(out, "answer no callbackid_noexcesscontrol").isEmpty());
        assertEquals("saved: hcdm_adjapprbill id=1", after(out, "answer yes callbackid_noexcesscontrol").get(1));
    }
}
