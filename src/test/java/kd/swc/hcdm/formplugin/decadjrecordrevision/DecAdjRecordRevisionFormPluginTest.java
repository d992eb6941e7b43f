/*
 * Drives the revision form plugin through scripted command lists and checks the lines they print.
 * Every test starts in the salary-adjustment-file view of file 1001. Most tests then open the
 * record list and the revision form in revise or add-new mode, and go on to edit cells, open
 * pickers, run operations and answer prompts. The helpers build the scenario, pick the latest
 * printed state of a grid row, match space-delimited key=value tokens, and cut out one command's
 * output. Several assertions read lines by position, so they depend on each command printing a
 * fixed set of lines in a fixed order.
 */
package kd.swc.hcdm.formplugin.decadjrecordrevision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.Runner;

/**
 * The record revision form, opened from the record list in the view of file
 * 1001 (张三): records 701 (入职定薪, 基本工资 G1-R1 5000, 2023) and 703 (年度调薪 by grade and rank,
 * G2-R1 8000, 2024), standard 400 as in the detail grid's seed (基本工资 may not exceed it, 岗位津贴
 * may). A new row of the add-new mode takes today as its effective date.
 */
public class DecAdjRecordRevisionFormPluginTest {

    /**
     * Used both to open the form and in the "shown" command, so it has to name the plugin class
     * exactly.
     */
    private static final String PLUGIN = "kd.swc.hcdm.formplugin.decadjrecordrevision.DecAdjRecordRevisionFormPlugin";

    /**
     * Revise mode on records 701 and 703 with the tips panel visible; the tests expect row 0 to
     * hold 701 and row 1 to hold 703.
     */
    private static final String REVISE = "open hcdm_revision " + PLUGIN
        + " type=revise ids=[701,703] tipsvisible=true tipsno=1 tipscontent=修订说明";

    /**
     * Add-new mode opens with no records and gets the file only through key_custom_param_fileid,
     * with the tips panel hidden.
     */
    private static final String ADDNEW = "open hcdm_revision " + PLUGIN + " type=addnew key_custom_param_fileid=1001 tipsvisible=false";

    /** The record list of the file view. */
    private static final String LIST = "list hcdm_salaryadjrecord kd.swc.hsbp.formplugin.web.SWCDataBaseList";

    /** Runs the commands in the view of file 1001. */
    private static List<String> run(String... commands) throws Exception {
        // The data files, the user and the file view come before the test's commands, so every
        // command runs as user 9 inside that view.
        List<String> scenario = new ArrayList<>(Arrays.asList("data ../adjapprbill/detailgrid.json", "data revision.json",
            "user 9", "open hcdm_adjsalaryfileview kd.swc.hcdm.formplugin.adjfile.SalaryAdjFilePlugin key_custom_param_fileid=1001"));
        scenario.addAll(Arrays.asList(commands));
        // The returned list holds every printed line, including the "> command" echoes that
        // after() uses as boundaries.
        return Runner.run(scenario, new File("src/test/resources/decadjrecordrevision"));
    }

    /** The last printed line of the row (from "print revisionentry"). */
    private static String row(List<String> out, int index) {
        // The colon keeps row 1 from also matching the lines of row 10 or above.
        String prefix = "revisionentry " + index + ":";
        // reduce keeps the last match, so after several prints the latest state wins. The trailing
        // space lets the final token match assertRow's " value " pattern, and with no match the
        // result is just " ", so any assertRow on it fails.
        return out.stream().filter(line -> line.startsWith(prefix)).reduce((first, last) -> last).orElse("") + " ";
    }

    private static void assertRow(String row, String... values) {
        for (String value : values) {
            // Spaces on both sides match whole tokens only, so "amount_r=500" does not pass
            // against a row holding "amount_r=5000".
            assertTrue(value + " in " + row, row.contains(" " + value + " "));
        }
    }

    /** The lines printed by the command, but the hint panels each new request shows again. */
    private static List<String> after(List<String> out, String command) {
        List<String> lines = new ArrayList<>();
        // Starts after the last echo of the command, so a repeated command is judged by its latest
        // run, and stops at the next echo. If the command never ran, lastIndexOf gives -1 and the
        // scan starts at the first line.
        for (int i = out.lastIndexOf("> " + command) + 1; i < out.size() && !out.get(i).startsWith("> "); i++) {
            // Drops "visible true/false: hintap…", "client: hintap…" and "client hintap…" lines,
            // so exact-list assertions are not upset by the hint panel.
            if (!out.get(i).matches("(visible (true|false)|client): hintap.*|client hintap.*")) {
                lines.add(out.get(i));
            }
        }
        return lines;
    }

    @Test
    public void reviseModeCopiesTheRecords() throws Exception {
        // Besides the copied values, the form should push the tips to the client, hide the
        // row-editing buttons and show the adjustment columns.
        List<String> out = run(LIST, REVISE, "print revisionentry");
        assertTrue(out.contains("client hintap v: {\"no\":\"1\",\"content\":\"修订说明\"}"));
        assertTrue(out.contains("visible false: newentry,deleteentry,moveup,movedown"));
        assertTrue(out.contains("visible true: calctype_r,actualrange_r,actualamount_r"));
        assertRow(row(out, 0), "thisrecord=701", "salaryadjrsn_r=1", "grade_r=41", "amount_r=5000", "amountlogic=5000",
            "stdscm_p=501", "excesscontrol=1", "personname_p=张三", "empnumber_p=E001", "amountstdrangedisplay=G1-R1~G2-R2");
        // Row 1 links back to record 701, and its change amount 3000 is 8000 minus the 5000 of
        // that earlier record.
        assertRow(row(out, 1), "thisrecord=703", "calctype_r=3", "lastrecord=701", "actualamount_r=3000");
    }

    @Test
    public void addNewModeFromTheFileView() throws Exception {
        // The add-new operation in the file view opens the form, which must start with an empty
        // grid, its caption and the revise-only columns hidden.
        List<String> out = run("op donothing_addnew", "shown " + PLUGIN);
        assertTrue(out.contains("form opened: hcdm_revision {\"type\":\"addnew\",\"key_custom_param_fileid\":\"1001\",\"tipsvisible\":false}"));
        assertTrue(out.contains("page revisionentry: rows 0 of 0"));
        assertTrue(out.contains("metadata advconap: {\"text\":{\"zh_TW\":\"新增定调薪数据\",\"en_US\":\"新增定调薪数据\",\"zh_CN\":\"新增定调薪数据\"}}"));
        assertTrue(out.contains("visible false: revreason,initbatch_r,initstatus_r,initdatasource_r,hiscompanyname_p,hisadminorgname_p,hisjobname_p"));
    }

    @Test
    public void newRowTakesTheFileAndItsVersion() throws Exception {
        // A new row takes file 1001, its version 1002, the scheme and the salary structure, and
        // the add-new data source.
        List<String> out = run("op donothing_addnew", "shown " + PLUGIN, "item newentry", "print revisionentry");
        assertRow(row(out, 0), "seq=1", "salaryadjfile_r=1001", "salaryadjfilevid_r=1002", "stdscm_p=501", "salaystructure_p=300",
            "bsled_r=2999-12-31", "datasource_r=salaryadjrecord_revision_addnew", "personname_p=张三");
        // Right after a row is added, its standard item cell is disabled.
        assertTrue(after(out, "item newentry").stream().anyMatch(line -> line.startsWith("enable false: standarditem_r[0],")));
    }

    @Test
    public void insertedRowTakesTheReasonBeforeIt() throws Exception {
        // Trace: two rows [A, B] with reason 2 on A. Inserting at row 1 gives [A, C, B], and C
        // copies A's reason 2. Inserting at row 0 gives [D, A, C, B], and D has no row before it,
        // so its reason stays null. C ends at index 2 with seq 3.
        List<String> out = run(LIST, ADDNEW, "item newentry", "set salaryadjrsn_r 2 0", "item newentry", "select 1", "item insertentry",
            "select 0", "item insertentry", "print revisionentry");
        assertRow(row(out, 2), "seq=3", "salaryadjrsn_r=2", "salaryadjfilevid_r=1002");
        assertRow(row(out, 0), "salaryadjrsn_r=null", "salaryadjfilevid_r=1002");
    }

    @Test
    public void deletingRowsHidesTheAdjustmentColumns() throws Exception {
        List<String> out = run(LIST, ADDNEW, "item newentry", "set salaryadjrsn_r 2 0", "select 0", "item deleteentry");
        // An exact list, so deleting the only row must print just the deletion and the hiding of
        // the adjustment columns.
        assertEquals(Arrays.asList("deleted: revisionentry[0]", "visible false: calctype_r,actualrange_r,actualamount_r"),
            after(out, "item deleteentry"));
    }

    @Test
    public void changingTheReasonAsksFirst() throws Exception {
        // Reason 1 on row 1 collides with record 701 already holding reason 1. Changing row 0 to
        // reason 2 prompts twice: once refused, once accepted.
        List<String> out = run(LIST, REVISE, "set salaryadjrsn_r 1 1", "set salaryadjrsn_r 2 0", "answer no", "print revisionentry",
            "set salaryadjrsn_r 2 0", "answer yes", "print revisionentry");
        assertTrue(after(out, "set salaryadjrsn_r 1 1").contains("error: 第2行：同一定调薪档案的同一定调薪项目只能有一条定薪数据。"));
        assertTrue(out.contains("confirm: 修改定调薪类型，以下数据存在关联关系，将被清空。 | 修正信息：列表中所选择的定薪数据。"));
        // Refusing prints only a refresh of row 0's reason cell.
        assertTrue(after(out, "answer no").contains("updated: salaryadjrsn_r[0]"));
        assertRow(row(out, 1), "salaryadjrsn_r=2");
        // row() reads the state after the accepted prompt: the new reason, with the item and
        // amount cleared.
        assertRow(row(out, 0), "salaryadjrsn_r=2", "standarditem_r=null", "amount_r=null", "calctype_r=3");
    }

    @Test
    public void itemMatchesTheStandard() throws Exception {
        // The picker offers only items 11 and 12. Picking 12 fills the standard, its first grade
        // and rank, and the amount 500; excess control 2 marks an item that may go above the
        // standard.
        List<String> out = run(LIST, ADDNEW, "item newentry", "set salaryadjrsn_r 2 0", "f7 standarditem_r 0 pick=12", "print revisionentry");
        assertTrue(out.contains("f7 standarditem_r: hsbs_standarditem caption=null filters=[id in [11, 12]]"));
        assertRow(row(out, 0), "standarditem_r=12", "salarystd_r=400", "grade_r=41", "rank_r=51", "amount_r=500",
            "excesscontrol=2", "overstandardtype_r=0", "stdcurrency=1");
    }

    @Test
    public void revisedItemTakesThePersonFieldsOfTheMatchAndTheHrRecords() throws Exception {
        // In revise mode, picking an item also fills the country, entry and regular dates, and the
        // probation settings.
        List<String> out = run(LIST, REVISE, "f7 standarditem_r 0 pick=12", "print revisionentry");
        assertRow(row(out, 0), "standarditem_r=12", "country_p=1", "entrydate_p=2019-07-01", "realregulardate_p=2019-10-01",
            "isprobation_r=true", "probationtime_r=3", "perprobationtime_r=month");
    }

    @Test
    public void gradeAndRankLookUpTheAmount() throws Exception {
        // Both pickers are limited to the standard's grades (41, 42) and ranks (51, 52), ordered
        // by entryseq. Grade 41 with rank 52 gives 6000: the change is 6000 − 5000 = 1000, and the
        // range is 1000 / 5000 × 100 = 20.
        List<String> out = run(LIST, REVISE, "f7 grade_r 1", "f7 rank_r 1", "set grade_r 41 1", "set rank_r 52 1", "print revisionentry");
        assertTrue(out.contains("f7 grade_r: hcdm_salarygradeentrytodb caption=null filters=[id in [41, 42]] order=entryseq asc"));
        assertTrue(out.contains("f7 rank_r: hcdm_rankgradeentrytodb caption=null filters=[id in [51, 52]] order=entryseq asc"));
        assertRow(row(out, 1), "grade_r=41", "rank_r=52", "amount_r=6000", "actualamount_r=1000",
            "actualrange_r=20.0000000000", "salarypercent_r=109.09");
    }

    @Test
    public void amountOfAnAdjustmentRecomputesItsChange() throws Exception {
        // Trace: change 12000 − 5000 = 7000, range 7000 / 5000 × 100 = 140. The over-standard type
        // becomes 1.
        List<String> out = run(LIST, REVISE, "set amount_r 12000 1", "print revisionentry");
        assertRow(row(out, 1), "amount_r=12000", "amountlogic=12000", "actualamount_r=7000", "actualrange_r=140.0000000000",
            "overstandardtype_r=1");
    }

    @Test
    public void calculationTypeByAmount() throws Exception {
        // Calculation type 2 unlocks the change amount cell. An entered change of 800 gives the
        // amount 5000 + 800 = 5800 and the range 800 / 5000 × 100 = 16.
        List<String> out = run(LIST, REVISE, "set calctype_r 2 1", "set actualamount_r 800 1", "print revisionentry");
        assertTrue(after(out, "set calctype_r 2 1").stream().anyMatch(line -> line.matches("enable true: .*actualamount_r\\[1\\].*")));
        assertRow(row(out, 1), "calctype_r=2", "amount_r=5800", "actualrange_r=16.0000000000", "salaryseeprate_r=60.00");
    }

    @Test
    public void currencyKeepsTheRatioOfARowWithoutCalculationType() throws Exception {
        // With the calculation type cleared, a currency change keeps the row's interval minimum
        // and its percentage values as asserted.
        List<String> out = run(LIST, REVISE, "set rank_r 52 1", "set calctype_r null 1", "set currency_r 2 1", "print revisionentry");
        assertRow(row(out, 1), "currency_r=2", "intervalmin_r=7000", "salarypercent_r=105.88", "salaryseeprate_r=66.67");
    }

    @Test
    public void currencyOfARowWithoutAStandardIsItsOwn() throws Exception {
        // With no standard on the row, the standard currency follows the row's own currency 2.
        List<String> out = run(LIST, ADDNEW, "item newentry", "set salaryadjrsn_r 1 0", "set currency_r 2 0", "print revisionentry");
        assertRow(row(out, 0), "currency_r=2", "stdcurrency=2", "salarystd_r=null");
    }

    @Test
    public void effectiveDateMatchesTheFileVersionAgain() throws Exception {
        // A date before any version of file 1001 raises the tip, and the row loses its version,
        // scheme, item and amount.
        List<String> out = run(LIST, REVISE, "set bsed_r 2019-06-01 1", "print revisionentry");
        assertTrue(out.contains("tip: 档案（F1001）在生效日期（2019-06-01）下没有匹配到有效的档案版本，请先调整生效日期。"));
        assertRow(row(out, 1), "standarditem_r=null", "salaryadjfilevid_r=null", "stdscm_p=null", "amount_r=null");
    }

    @Test
    public void fileVersionCopiesItsPersonData() throws Exception {
        // Clearing the version and setting it again copies the person data back, with org_p left
        // null.
        List<String> out = run(LIST, REVISE, "set salaryadjfilevid_r null 0", "set salaryadjfilevid_r 1002 0", "print revisionentry");
        assertRow(row(out, 0), "salaryadjfilevid_r=1002", "country_p=1", "org_p=null", "salaystructure_p=300");
    }

    @Test
    public void pickersOfferPermittedOrganisationsAndGroups() throws Exception {
        // The user changes after the form is open, and the pickers offer only what user 10 may
        // see.
        List<String> out = run(LIST, REVISE, "user 10", "f7 org_p 0", "f7 empgroup_p 0");
        assertTrue(out.contains("f7 org_p: bos_org caption=null filters=[id in [1]]"));
        assertTrue(out.contains("f7 empgroup_p: hbss_empgroup caption=null filters=[id in [5]]"));
    }

    @Test
    public void pastedNamesAreLookedUpInTheStandard() throws Exception {
        // A pasted grade name resolves to its id in the standard. An item name not found there
        // leaves both the item and the standard null.
        List<String> out = run(LIST, REVISE, "paste 0:grade_r=G2", "paste 1:standarditem_r=绩效奖金", "print revisionentry");
        assertRow(row(out, 0), "grade_r=42");
        assertRow(row(out, 1), "standarditem_r=null", "salarystd_r=null");
    }

    @Test
    public void showAllColumns() throws Exception {
        List<String> out = run(LIST, ADDNEW, "item showallcolumns");
        List<String> shown = after(out, "item showallcolumns");
        assertTrue(shown.get(0).startsWith("visible true: salaystructure_p,amountstdrangedisplay,"));
        assertEquals("visible false: revreason,initbatch_r,initstatus_r,initdatasource_r,hiscompanyname_p,hisadminorgname_p,hisjobname_p",
            shown.get(2));
        assertEquals("updated: revisionentry", shown.get(3));
    }

    @Test
    public void saveChecksThenWritesTheRecords() throws Exception {
        // Saving an add-new form with no rows stops at a tip. After that, a currency that differs
        // from the standard's asks for confirmation before saving.
        assertTrue(run(LIST, ADDNEW, "op donothing_save").contains("tip: 请按要求填写定调薪数据。"));
        List<String> out = run(LIST, REVISE, "set currency_r 2 1", "op donothing_save", "answer yes");
        assertTrue(out.contains("confirm: 薪酬标准表币种与调薪币种不一致，金额将按薪酬标准表币种进行计算。"));
        assertTrue(after(out, "answer yes").contains("success: 保存成功。"));
        // Row 0's item may not exceed its standard, so 12000 blocks the save with an error and no
        // prompt.
        out = run(LIST, REVISE, "set amount_r 12000 0", "op donothing_save");
        assertTrue(out.contains("error: 张三（E001）的定调薪项目“基本工资”高于标准上限。"));
        // Item 12 may exceed its standard, so 2000 only asks for confirmation. Saving then adds a
        // fourth row to the list and closes the form.
        out = run(LIST, ADDNEW, "item newentry", "set salaryadjrsn_r 2 0", "f7 standarditem_r 0 pick=12", "set amount_r 2000 0",
            "op donothing_save", "answer yes");
        assertTrue(out.contains("confirm: 定调薪项目已超标准，是否继续？ | 张三（E001）的定调薪项目“岗位津贴”高于标准上限。"));
        List<String> saved = after(out, "answer yes");
        assertEquals("success: 保存成功。", saved.get(0));
        assertTrue(saved.contains("list hcdm_salaryadjrecord: 4 rows"));
        assertTrue(saved.stream().anyMatch(line -> line.startsWith("row 3: id=100001 ") && line.contains(" amount=2000 ")
            && line.contains(" standarditem=12 ") && line.contains(" datasource=salaryadjrecord_revision_addnew ")));
        assertTrue(saved.contains("closed"));
    }

    /** The save writes a revision record per revised record: the revision-record list shows its ranges before and after. */
    @Test
    public void saveWritesRevisionRecords() throws Exception {
        // Row 0 gets rank 52, and row 1's range map is set to grade 42 with rank 52. The
        // revision-record list opened afterwards shows each row's range before and after.
        List<String> out = run(LIST, REVISE, "set rank_r 52 0", "set salargrel_r {\"42\":[52]} 1", "op donothing_save",
            "list hcdm_revisionrecord " + DecAdjRevisionRecordListPlugin.class.getName() + " adjFileIdList=[1001]");
        // The list prints last, as a header line and two row lines, so the three final lines are
        // read by position.
        assertEquals("list hcdm_revisionrecord: 2 rows", out.get(out.size() - 3));
        assertTrue(out.get(out.size() - 2).matches("row 0: id=\\d+ salaryadjfile=1001 standarditem=11 salaryadjrsn=1 .*"
            + " amountstdrangeshow=G1-R1~G2-R2 amountstdrangeshowafter=G1-R1~G2-R2"));
        assertTrue(out.get(out.size() - 1).matches("row 1: id=\\d+ salaryadjfile=1001 standarditem=11 salaryadjrsn=2 .*"
            + " amountstdrangeshow=G1-R1~G2-R2 amountstdrangeshowafter=G2-R2"));
    }

    @Test
    public void closingRefreshesTheRecordList() throws Exception {
        // Closing shows the record list again, refreshes it and reloads its three records; only
        // these first three lines are checked.
        List<String> out = after(run(LIST, REVISE, "close"), "close");
        assertEquals(Arrays.asList("visible true: salaryadjrecordap", "updated", "list hcdm_salaryadjrecord: 3 rows"),
            out.subList(0, 3));
    }

    @Test
    public void releasingThePageUnlocksTheFile() throws Exception {
        // Closing the add-new form unlocks file 1001, and that is the last printed line.
        List<String> out = run(LIST, ADDNEW, "close");
        assertEquals("unlocked: hcdm_adjfileinfo id=1001", out.get(out.size() - 1));
    }

    @Test
    public void cellsAreLockedPerRow() throws Exception {
        // Row 1 keeps calculation type 3, so its change amount stays locked, while
        // calculationTypeByAmount shows that type 2 unlocks it.
        List<String> out = run(LIST, REVISE);
        assertTrue(out.contains("enable false: frequency_r[0],bsled_r[0],calctype_r[0]"));
        assertTrue(out.stream().anyMatch(line -> line.startsWith("enable true: ") && line.contains("calctype_r[1]")
            && line.contains("grade_r[1]")));
        assertTrue(out.stream().anyMatch(line -> line.startsWith("enable false: ") && line.contains("actualamount_r[1]")));
    }
}
