/*
 * Drives the single-candidate salary-setting form through Runner and checks what it prints. The
 * run helper loads the detail-grid seed and candsetsal.json, optionally bills.json, and signs in
 * user 1 before a test's own commands. The bill helper reopens a stored bill by its key, and fresh
 * starts a new bill with 王五 picked. Results are read with contains, with next for the first
 * meaningful line after a marker, and with row for the latest printed state of an entry row. Tests
 * switch to user 2 to see the narrower pickers a non-super user gets.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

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
 * The single-candidate salary-setting form, on the standard data of the detail
 * grid's seed (structure 300, scheme 500 with version 501 from 2020: 基本工资 11 cannot exceed, 岗位津贴 12
 * may; standard 400) and candsetsal.json: 王五 (onboarding 21, not yet onboarded, no offer) and 张三
 * (onboarding 22, onboarded, offer 7500 + 600, two salary files). bills.json: draft 1 of 王五 dated 2019
 * (no scheme version), submitted 2 of 张三 with 基本工资 5000 and 岗位津贴 500 at G1/R1.
 */
public class SingleCandidateSetSalApplicationEditTest {

    /**
     * The trailing space lets a tail such as "status=ADDNEW" or "pkid=2" be appended directly.
     */
    private static final String OPEN = "open hcdm_singlecandsetsalappl "
        + "kd.swc.hcdm.formplugin.candidatesetsalaryappl.SingleCandidateSetSalApplicationEdit ";

    private static final String NEW = OPEN + "status=ADDNEW";

    /** 王五 on a new bill, with structure 300 and the date that builds the detail rows. */
    private static final String[] WANGWU_WITH_ROWS = {NEW, "f7 selectcandidate pick=21", "set country 1",
        "set showsalarystructure 300", "set showsetsalaryeffdt 2024-03-01"};

    private static List<String> run(boolean bills, String... commands) throws Exception {
        // The detail-grid seed is reached by a path relative to the candsetsal resource directory,
        // and it is loaded before candsetsal.json.
        List<String> scenario = new ArrayList<>(Arrays.asList("data ../adjapprbill/detailgrid.json", "data candsetsal.json"));
        // Only tests that reopen stored bills 1 and 2 load bills.json, so a new bill saved without
        // it gets id 100001.
        if (bills) {
            scenario.add("data bills.json");
        }
        // The user line comes before the test's commands, so a later "user 2" inside a test
        // switches user mid-scenario.
        scenario.add("user 1");
        scenario.addAll(Arrays.asList(commands));
        return Runner.run(scenario, new File("src/test/resources/candsetsal"));
    }

    /**
     * Returns a new array with first's entries followed by more, without changing first, so the
     * shared WANGWU_WITH_ROWS array can be reused across tests.
     */
    private static String[] with(String[] first, String... more) {
        List<String> commands = new ArrayList<>(Arrays.asList(first));
        commands.addAll(Arrays.asList(more));
        return commands.toArray(new String[0]);
    }

    private static List<String> bill(int pkId, String... commands) throws Exception {
        // Per the class comment, pk 1 is the draft of 王五 and pk 2 the submitted bill of 张三.
        return run(true, with(new String[] {OPEN + "pkid=" + pkId}, commands));
    }

    /** A new bill with 王五 picked. */
    private static List<String> fresh(String... commands) throws Exception {
        // Copying only the first two entries keeps the new bill and the pick of 王五. Country,
        // structure and date stay unset, so no detail rows are built.
        return run(false, with(Arrays.copyOf(WANGWU_WITH_ROWS, 2), commands));
    }

    /** The first line after the marker line, leaving out the column locks each user action applies. */
    private static String next(List<String> out, String marker) {
        // Lines starting "enable " are skipped anywhere after the marker. If the marker is
        // missing, indexOf gives -1 and the search starts at the first line. An empty string is
        // returned when nothing follows.
        return out.subList(out.indexOf(marker) + 1, out.size()).stream().filter(line -> !line.startsWith("enable "))
            .findFirst().orElse("");
    }

    /** Whether the last printed line of the entry row holds each field=value. */
    private static boolean row(List<String> out, String entry, int index, String... fields) {
        // The colon in the prefix stops "persetsalrec 1:" from also matching row 10 or later.
        String prefix = entry + " " + index + ":";
        // The reduce keeps the last matching line, the state from the latest print. With no match,
        // the split of "" gives one empty token, so any requested field fails.
        List<String> line = Arrays.asList(out.stream().filter(each -> each.startsWith(prefix))
            .reduce((first, last) -> last).orElse("").split(" "));
        // Fields are matched as whole space-separated tokens, so "amount=5000" does not match
        // "amount=5000.00".
        return line.containsAll(Arrays.asList(fields));
    }

    @Test
    public void openingShowsLabelsButtonsStatusAndPositions() throws Exception {
        List<String> draft = bill(1);
        assertTrue(draft.contains("text createname: 薪酬管理员"));
        assertTrue(draft.contains("qrcode qrcodeap: CS-001"));
        assertTrue(draft.contains("visible false: bar_submit,bar_submiteffect,refresh"));
        assertTrue(draft.contains("panel splitcontainerap right hidden: true"));
        assertTrue(draft.contains("visible true: draft"));
        assertTrue(draft.contains("visible true: showposition,showjob"));
        List<String> submitted = bill(2);
        assertTrue(submitted.contains("visible true: bar_submit"));
        assertTrue(submitted.contains("visible true: submitted"));
        assertTrue(submitted.contains("visible true: showstdposition,showjob"));
        // Bill 2's confirmed total is 基本工资 5000 plus 岗位津贴 500, which gives 5500 per month.
        assertTrue(submitted.contains("text calconfirmedamountlab: ¥5500.00/月"));
    }

    @Test
    public void draftWithoutSchemeVersionTipsOnce() throws Exception {
        // Counts over the whole run, covering both opening bill 1 and the refresh, so the
        // missing-version tip must appear exactly once.
        List<String> out = bill(1, "op refresh");
        assertEquals(1, out.stream().filter("tip: 当前所选生效日期下没有匹配到有效的薪酬体系版本。"::equals).count());
    }

    @Test
    public void pickingAndReplacingTheCandidate() throws Exception {
        // The first replacement is answered no, so 21 stays selected. The second is answered yes,
        // which loads 张三's offer into the detail rows.
        List<String> out = fresh("print candsetsalperson org salaryadjrsn", "f7 selectcandidate pick=22", "answer no",
            "print selectcandidate", "f7 selectcandidate pick=22", "answer yes", "print persetsalrec");
        assertTrue(out.contains("f7 selectcandidate: hom_onbrdinfo caption=添加定薪人员 filters=[enrollstatus in [2, 3]]"));
        assertTrue(row(out, "candsetsalperson", 0, "onbrdinfo=21", "department=61", "schoolcharacter=[52]"));
        assertTrue(out.contains("org=1") && out.contains("salaryadjrsn=1060"));
        assertTrue(out.contains("confirm: 更改候选人，会清空“人员信息”和“定薪信息”面板的所有信息，是否继续？"));
        assertTrue(out.contains("selectcandidate=21"));
        // The offer's 7500 fills 基本工资 and is marked as from the offer. With the 600 allowance, the
        // label shows 7500 + 600 = 8100.
        assertTrue(row(out, "persetsalrec", 0, "standarditem=11", "amount=7500", "grade=41", "isfromoffer=true"));
        assertTrue(out.contains("text calconfirmedamountlab: ¥8100.00/月"));
    }

    @Test
    public void changingTheOrgAsksAndClears() throws Exception {
        // After the confirmed change, user 2 opens the org picker, which is limited to org 1.
        List<String> out = bill(2, "set org 2", "answer no", "print org", "set org 2", "answer yes",
            "print org showsalarystructure salaryadjrsn persetsalrec", "user 2", "f7 org");
        assertTrue(out.contains("confirm: 修改薪酬管理组织，将清除单据信息，确定修改？"));
        assertTrue(out.contains("org=1"));
        assertTrue(out.contains("org=2") && out.contains("showsalarystructure=null") && out.contains("salaryadjrsn=null"));
        assertFalse(out.get(out.size() - 3).startsWith("persetsalrec"));
        assertTrue(out.contains("f7 org: bos_org caption=null filters=[id in [1]]"));
    }

    @Test
    public void changingTheCountryAsksAndClears() throws Exception {
        List<String> out = bill(2, "set country 2", "answer no", "print country", "set country 2", "answer yes",
            "print country showsalarystructure salaryadjrsn");
        assertTrue(out.contains("confirm: 修改或删除薪酬管理属地，将清除单据信息，确定修改？"));
        assertTrue(out.contains("country=1"));
        // Unlike the org change, a country change clears the structure but keeps the adjustment
        // reason at 1.
        assertTrue(out.contains("country=2") && out.contains("showsalarystructure=null") && out.contains("salaryadjrsn=1"));
    }

    @Test
    public void choosingTheStructureFindsTheScheme() throws Exception {
        // Opening the structure picker before a country is set only gives a tip. Once country 1 is
        // set, the filter adds country and org, and picking 300 fills scheme 500.
        List<String> out = fresh("f7 showsalarystructure", "set country 1", "f7 showsalarystructure pick=300",
            "print showstdscmvid");
        assertTrue(out.contains("tip: 请先选择薪酬管理属地。"));
        assertTrue(out.contains("f7 showsalarystructure: hcdm_salaystructure caption=null "
            + "filters=[status = C and enable = 1 and country.id = 1 and createorg = 1]"));
        assertTrue(out.contains("showstdscmvid=500"));
        // Structure 310 is confirmed, but its organisation has no usable scheme, so an error
        // follows.
        out = bill(2, "set showsalarystructure 310", "answer yes");
        assertTrue(out.contains("confirm: 修改薪酬结构，以下存在关联关系的数据将被清空。 | 定薪明细信息：列表中所有定薪人员定薪数据。"));
        assertTrue(out.contains("error: 薪酬结构所属薪酬管理组织没有可用的薪酬体系，请重新选择。"));
    }

    @Test
    public void clearingTheSchemeAsksAndClearsTheRows() throws Exception {
        // Clearing the scheme clears each row's item and matched version but keeps the amount of
        // 5000 already entered.
        List<String> out = bill(2, "f7 showstdscmvid", "set showstdscmvid null", "answer yes", "print persetsalrec");
        assertTrue(out.contains("f7 showstdscmvid: hcdm_stdscm caption=null filters=[createorg = 1, country.id = 1, id in [500]]"));
        assertTrue(out.contains("confirm: 修改薪酬体系，以下存在关联关系的数据将被清空。 | 定薪明细信息：列表中所有定薪人员定薪数据。"));
        assertTrue(row(out, "persetsalrec", 0, "standarditem=null", "matchedstdscmv=null", "amount=5000"));
    }

    /** A permitted user who is not a super user picks a scheme and a structure; no data rule of theirs limits them. */
    @Test
    public void permittedUserPicksSchemeAndStructure() throws Exception {
        // Picking the scheme first fills structure 300, and picking the structure fills scheme
        // 500. No data-unavailable tip appears for user 2.
        List<String> out = fresh("user 2", "set country 1", "f7 showstdscmvid pick=500", "print showsalarystructure",
            "f7 showsalarystructure pick=300", "print showstdscmvid");
        assertTrue(out.contains("showsalarystructure=300"));
        assertTrue(out.contains("showstdscmvid=500"));
        assertFalse(out.stream().anyMatch(line -> line.startsWith("tip: 数据不可用")));
    }

    @Test
    public void effectiveDateBuildsTheRowsFromTheScheme() throws Exception {
        // The 2024-03-01 date builds two rows from scheme version 501. Resetting the date to 2019,
        // before that version begins in 2020, gives the tip naming row 2.
        List<String> out = run(false, with(WANGWU_WITH_ROWS, "print persetsalrec", "set showsetsalaryeffdt 2019-01-01"));
        // Row amounts 5000.00 and 500.00 add up to the 5500 per month shown in the label.
        assertTrue(row(out, "persetsalrec", 0, "standarditem=11", "amount=5000.00", "itembsed=2024-03-01"));
        assertTrue(row(out, "persetsalrec", 1, "standarditem=12", "amount=500.00", "matchedstdscmv=501"));
        assertTrue(out.contains("text calconfirmedamountlab: ¥5500.00/月"));
        assertTrue(out.contains("tip: 第2行：当前所选生效日期下没有匹配到有效的薪酬体系版本，相关字段会被清空。"));
    }

    @Test
    public void escrowStaffAndAssignmentPickers() throws Exception {
        // Turning escrow staff off fills admin org 62 into the field and the person row, and
        // turning it on clears the field. User 2 then sees narrower admin-org and group pickers,
        // whose group filter repeats id in [71].
        List<String> out = bill(2, "set showescrowstaff false", "print showadminorg candsetsalperson",
            "set showescrowstaff true", "print showadminorg", "f7 showempgroup", "user 2", "f7 showadminorg", "f7 showempgroup");
        assertTrue(out.contains("showadminorg=62") && row(out, "candsetsalperson", 0, "adminorg=62", "escrowstaff=false"));
        assertTrue(out.contains("showadminorg=null"));
        assertTrue(out.contains("f7 showempgroup: hbss_empgroup caption=null filters=[id in [71, 72]]"));
        assertTrue(out.contains("f7 showadminorg: haos_adminorghr caption=null filters=[id in [61]]"));
        assertTrue(out.contains("f7 showempgroup: hbss_empgroup caption=null filters=[id in [71], id in [71]]"));
    }

    @Test
    public void pickingAnItemMatchesTheStandard() throws Exception {
        // Clearing row 1's item clears its amount and standard. Picking item 12 matches standard
        // 400 again, with grade 41, rank 51 and amount 500.00.
        List<String> out = bill(2, "set standarditem null 1", "print persetsalrec", "f7 standarditem 1 pick=12",
            "print persetsalrec");
        // Cutting the output at the pick's echo reads the row as it was printed before the pick.
        assertTrue(row(out.subList(0, out.indexOf("> f7 standarditem 1 pick=12")), "persetsalrec", 1, "amount=null", "salarystd=null"));
        assertTrue(out.contains("f7 standarditem: hsbs_standarditem caption=null filters=[id in [12]]"));
        assertTrue(row(out, "persetsalrec", 1, "standarditem=12", "salarystd=400", "grade=41", "rank=51", "amount=500.00"));
    }

    @Test
    public void rowDateOutsideTheSchemeClearsTheRow() throws Exception {
        // Row 0's 2019 date falls before the scheme version, so that row is cleared. Row 1's
        // 2024-06-01 keeps item 12 and version 501.
        List<String> out = bill(2, "set itembsed 2019-01-01 0", "set itembsed 2024-06-01 1", "print persetsalrec");
        assertTrue(out.contains("tip: 第1行：当前所选生效日期下没有匹配到有效的薪酬体系版本，相关字段会被清空。"));
        assertTrue(row(out, "persetsalrec", 0, "standarditem=null", "matchedstdscmv=null"));
        assertTrue(row(out, "persetsalrec", 1, "standarditem=12", "matchedstdscmv=501", "itembsed=2024-06-01"));
    }

    @Test
    public void gradeRankAndAmountRecompute() throws Exception {
        // Setting grade 42 clears the rank. Rank 52 then gives 9000.00, and a manual 12000 is
        // flagged as over standard. Both percentages fit amount / 8500 × 100: 9000 gives 105.88
        // and 12000 gives 141.18.
        List<String> out = bill(2, "f7 grade 0", "f7 rank 0", "set grade 42 0", "print persetsalrec", "set rank 52 0",
            "print persetsalrec", "set amount 12000 0", "print persetsalrec");
        assertTrue(out.contains("f7 grade: hcdm_salarygradeentrytodb caption=null filters=[id in [41, 42]] order=entryseq asc"));
        assertTrue(out.contains("f7 rank: hcdm_rankgradeentrytodb caption=null filters=[id in [51, 52]] order=entryseq asc"));
        assertTrue(row(out.subList(0, out.indexOf("> set rank 52 0")), "persetsalrec", 0, "grade=42", "rank=null"));
        assertTrue(row(out.subList(0, out.indexOf("> set amount 12000 0")), "persetsalrec", 0, "amount=9000.00",
            "salarypercent=105.88"));
        assertTrue(row(out, "persetsalrec", 0, "amount=12000", "overstandardtype=1", "salarypercent=141.18"));
        // The new total is 12000 on row 0 plus 500 on row 1, which gives 12500 per month.
        assertTrue(out.contains("text calconfirmedamountlab: ¥12500.00/月"));
    }

    @Test
    public void frequencyPickerAndCurrencyTotal() throws Exception {
        // Moving row 1 to currency 2 splits the label into one part per currency: ¥5000 and $500.
        List<String> out = bill(2, "f7 frequency 0", "set currency 2 1");
        assertTrue(out.contains("f7 frequency: hsbs_calfrequency caption=null filters=[country.id = 1 or areatype = 1]"));
        assertTrue(out.contains("text calconfirmedamountlab: ¥5000.00/月+$500.00/月"));
    }

    @Test
    public void addMoveAndDeleteRows() throws Exception {
        // The new row goes to index 2 with seq 3, date 2024-02-01 and version 501. Moving it up
        // renumbers it to seq 2. Deleting it brings item 12 back to index 1 with seq 2.
        List<String> out = bill(2, "op newentry", "print persetsalrec", "select persetsalrec 2", "op moveentryup",
            "print persetsalrec", "op deleteentry", "print persetsalrec");
        assertTrue(out.contains("added: persetsalrec[2]"));
        assertTrue(row(out.subList(0, out.indexOf("> select persetsalrec 2")), "persetsalrec", 2, "itembsed=2024-02-01",
            "matchedstdscmv=501", "seq=3"));
        assertTrue(out.contains("moved: persetsalrec[2] to [1]"));
        assertTrue(row(out.subList(0, out.indexOf("> op deleteentry")), "persetsalrec", 1, "standarditem=null", "seq=2"));
        assertTrue(out.contains("deleted: persetsalrec[1]"));
        assertTrue(row(out, "persetsalrec", 1, "standarditem=12", "seq=2"));
    }

    @Test
    public void reasonPickerNeedsTheOrgAndTakesDecisionReasons() throws Exception {
        // On a new bill without an organisation, the reason picker gives a tip and is cancelled.
        // Bill 2 shows the full filter.
        List<String> out = run(false, NEW, "f7 salaryadjrsn");
        assertTrue(out.contains("tip: 请先选择薪酬管理组织。") && out.contains("f7 salaryadjrsn: cancelled"));
        out = bill(2, "f7 salaryadjrsn");
        assertTrue(out.contains("f7 salaryadjrsn: hsbs_salaryadjustrsn caption=null "
            + "filters=[status = C and enable = 1 and attributiontype = 1 and createorg = 1]"));
    }

    @Test
    public void saveChecksTheBill() throws Exception {
        // Three saves are refused: a new bill with no candidate, bill 1 with no detail rows, and
        // bill 1 with two rows both on item 11. Bill 2 then saves.
        List<String> out = run(true, NEW, "op save", "close", OPEN + "pkid=1", "op save", "op newentry",
            "set standarditem 11 0", "op newentry", "set standarditem 11 1", "op save", "close", OPEN + "pkid=2", "op save");
        assertTrue(out.contains("error: 请填写有效的候选人。"));
        assertTrue(out.contains("error: 定薪明细信息不能为空。"));
        assertTrue(out.contains("error: 定薪明细信息中存在相同的定调薪项目，请调整。"));
        assertEquals(3, out.stream().filter("cancelled: save"::equals).count());
        assertTrue(out.contains("saved: hcdm_singlecandsetsalappl id=2"));
    }

    @Test
    public void submitEffectAsksFirst() throws Exception {
        // The first confirmation is answered no and submits nothing. Only the second, answered
        // yes, submits, so exactly one submitted line appears.
        List<String> out = bill(2, "op submiteffect", "answer no", "op submiteffect", "answer yes");
        assertEquals(2, out.stream().filter("confirm: 点击后将会把候选人定薪申请直接提交生效，是否继续？"::equals).count());
        assertEquals("submitted: hcdm_singlecandsetsalappl id=2", next(out, "> answer yes"));
        assertEquals(1, out.stream().filter(line -> line.startsWith("submitted:")).count());
    }

    @Test
    public void submittingBeforeOnboardingAsks() throws Exception {
        // 王五 is not yet onboarded, so submit asks first. Answering yes saves the new bill as id
        // 100001 and submits it.
        List<String> out = run(false, with(WANGWU_WITH_ROWS, "op submit", "answer yes"));
        assertTrue(out.contains("confirm: 候选人王五尚未入职，提交后定薪信息将同步至入职办理，待入职确认。是否继续？"));
        assertTrue(out.contains("submitted: hcdm_singlecandsetsalappl id=100001"));
    }

    @Test
    public void excessControlBlocksOrAsks() throws Exception {
        // Per the class comment, 基本工资 may not exceed its standard, so 12000 blocks the save with
        // an error. 岗位津贴 may exceed it, so 1200 only opens a confirmation, and returning true
        // saves.
        List<String> out = bill(2, "set amount 12000 0", "op save", "set amount 9000 0", "set amount 1200 1", "op save",
            "return true");
        assertTrue(out.contains("error: 张三（E001）的定调薪项目“基本工资”高于标准上限。"));
        assertTrue(out.contains("form opened: swc_operationconfirm {\"title\":\"定调薪项目已超标准，是否继续？\","
            + "\"errors\":[\"张三（E001）的定调薪项目“岗位津贴”高于标准上限。\"]}"));
        assertEquals("saved: hcdm_singlecandsetsalappl id=2", next(out, "> return true"));
    }

    @Test
    public void severalSalaryFilesAskBeforeSaving() throws Exception {
        // 张三 has two salary files, so the save asks. Answering yes saves the bill without linking
        // a file.
        List<String> out = run(false, NEW, "f7 selectcandidate pick=22", "op save", "answer yes");
        assertTrue(out.contains("confirm: 候选人张三（E001）有多个定调薪档案（F1001、F1031），无法自动关联。是否不关联档案继续？"));
        assertEquals("saved: hcdm_singlecandsetsalappl id=100001", next(out, "> answer yes"));
    }

    @Test
    public void exportIsBlockedInTheForm() throws Exception {
        // Invoking the export item from inside the form is cancelled.
        List<String> out = bill(2, "item bar_export");
        assertEquals("cancelled: item bar_export", out.get(out.size() - 1));
    }

    @Test
    public void viewRefreshesAfterTheOperation() throws Exception {
        // Both after the save and after refreshonbrd, the first line that is not a column lock is
        // the view update.
        List<String> out = bill(2, "op save", "op refreshonbrd");
        assertEquals("updated", next(out, "saved: hcdm_singlecandsetsalappl id=2"));
        assertEquals("updated", next(out, "> op refreshonbrd"));
    }
}
