/*
 * Drives the approval bill's detail-grid plugin through Runner. The script first loads
 * detailgrid.json, then opens bill 1 or 2 with the plugin, then applies cell edits, pickers,
 * pastes and operations. Assertions read the returned output lines; the row helper reduces
 * repeated prints of a row to its latest state. seedFiles writes large temporary seeds for the
 * batch-adding tests. The two nested extensions are bound to extension points with an "ext"
 * command, which comes before the data and open commands.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.Runner;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.DefaultDecAdjApprSupportPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AfterF7PersonSelectWithFlatStructureEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.DecAdjPropertyChangeEvent;

/**
 * The detail grid of the approval bill on a decision bill
 * (pkid=1: 张三 with 基本工资 at G1/R1 5000, 李四 without an item) and an adjustment bill (pkid=2: 张三 by
 * ratio from 5000, 李四 by grade and rank from 6000). Standard 400: G1 4000-7000, G2 7000-10000; USD is
 * 7.0 CNY, 7.2 from 2024-06-01. Files not on a bill: 王五 (F1021), 赵六 (F1031, structure without 基本工资).
 */
public class DecAdjApprovalDetailPluginTest {

    /**
     * The bill id is appended to this command, so the string must end with "pkid=".
     */
    private static final String OPEN = "open hcdm_adjapprbill kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprovalDetailPlugin pkid=";

    private static List<String> run(String bill, String... commands) throws Exception {
        // The seed is loaded before the open command, so the bill and its files exist when the
        // plugin opens.
        List<String> scenario = new ArrayList<>(Arrays.asList("data detailgrid.json", OPEN + bill));
        scenario.addAll(Arrays.asList(commands));
        // Resources such as detailgrid.json are resolved against the adjapprbill test folder.
        return Runner.run(scenario, new File("src/test/resources/adjapprbill"));
    }

    /** The last printed line of the row (from "print adjapprdetailentry"). */
    private static String row(List<String> out, int index) {
        // The trailing colon keeps row 1 from also matching rows 10 to 19.
        String prefix = "adjapprdetailentry " + index + ":";
        // reduce keeps the last matching line, which is the latest print of the row. A row that
        // was never printed gives "", so contains assertions fail instead of throwing.
        return out.stream().filter(line -> line.startsWith(prefix)).reduce((first, last) -> last).orElse("");
    }

    @Test
    public void openingBuildsTheGridFromTheConfiguration() throws Exception {
        List<String> out = run("1");
        // The third output line must be the grid's column list built from the configuration,
        // starting with the name column.
        assertTrue(out.get(2).startsWith("controls adjapprdetailentry: [{\"key\":\"dy_name\",\"caption\":\"姓名\"}"));
        assertTrue(out.contains("grid adjapprdetailentry frozen: dy_name,dy_number"));
        // The version, relation and standard columns are among the hidden ones.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("grid adjapprdetailentry hidden: dy_adjfilevent,")
            && line.contains(",dy_salargrel,dy_salarystd,")));
    }

    @Test
    public void captionsAndButtonsFollowTheAttributionType() throws Exception {
        List<String> dec = run("1");
        assertTrue(dec.contains("text labelap3: 定薪总人数"));
        assertTrue(dec.contains("metadata advconbaritemap: {\"text\":{\"zh_CN\":\"添加定薪人员\"}}"));
        // Decision bill 1 hides the scheme, the decision button and the calculation type;
        // adjustment bill 2 shows them.
        assertTrue(dec.contains("visible false: salaryadjscm,advconbaritemapdecision,caltype"));
        List<String> adj = run("2");
        assertTrue(adj.contains("metadata flexadj: {\"text\":{\"zh_CN\":\"调薪明细信息\"}}"));
        assertTrue(adj.contains("visible true: salaryadjscm,advconbaritemapdecision,caltype"));
    }

    @Test
    public void boundPageShowsStatesTotalsAndCount() throws Exception {
        List<String> dec = run("1");
        assertTrue(dec.contains("page adjapprdetailentry: rows 2 of 2"));
        // 张三's over-standard cell is styled black, since 5000 lies inside G1 (4000-7000).
        assertTrue(dec.contains("client adjapprdetailentry setCellStyle: [{\"fieldKey\":\"dy_overstandardtype\",\"foreColor\":\"#000000\",\"row\":0}]"));
        // Only 张三 has an amount, so the total is his 5000.
        assertTrue(dec.contains("text adjtotalamount: ¥5000.00/月"));
        assertTrue(dec.contains("text personnum: 2"));
        // 李四 has no item, so his grade cell is disabled.
        assertTrue(dec.contains("enable false: dy_grade[1]"));
        List<String> adj = run("2");
        // 张三 is adjusted by ratio, so his range is editable; 李四 is adjusted by grade and rank, so
        // his is not.
        assertTrue(adj.contains("enable true: dy_actualrange[0]"));
        assertTrue(adj.contains("enable false: dy_actualrange[1]"));
    }

    @Test
    public void itemPickerOffersTheFileItemsNotYetUsed() throws Exception {
        List<String> out = run("1", "f7 dy_standarditem 0", "f7 dy_standarditem 1");
        // Row 0 already uses item 11, so only 12 and 13 are offered; row 1 has no item and is
        // offered all three.
        assertTrue(out.contains("f7 dy_standarditem: hsbs_standarditem caption=null filters=[id in [12, 13]] multi=false"));
        assertTrue(out.contains("f7 dy_standarditem: hsbs_standarditem caption=null filters=[id in [11, 12, 13]] multi=false"));
    }

    @Test
    public void gradeRankFrequencyAndCurrencyPickers() throws Exception {
        List<String> out = run("1", "f7 dy_grade 0", "f7 dy_rank 0", "f7 dy_grade 1", "f7 dy_frequency 0", "f7 dy_currency 0");
        assertTrue(out.contains("f7 dy_grade: hcdm_salarygradeentrytodb caption=null filters=[salarystandardid = 400, id in [41, 42]] order=entryseq asc"));
        assertTrue(out.contains("f7 dy_rank: hcdm_rankgradeentrytodb caption=null filters=[salarystandardid = 400, id in [51, 52]] order=entryseq asc"));
        // Row 1 has no standard, so the grade picker gets a filter that is never true and lists
        // nothing.
        assertTrue(out.contains("f7 dy_grade: hcdm_salarygradeentrytodb caption=null filters=[1 != 1]"));
        assertTrue(out.contains("f7 dy_frequency: hsbs_calfrequency caption=null filters=[country.id = 1] multi=false"));
        assertTrue(out.contains("f7 dy_currency: bd_currency caption=null filters=[] multi=false"));
    }

    @Test
    public void choosingAnItemMatchesTheStandard() throws Exception {
        List<String> out = run("1", "f7 dy_standarditem 1 pick=11", "print adjapprdetailentry");
        // Picking 11 for 李四 matches standard 400 at G1/R1, giving 5000 and raising the total to
        // 10000.
        assertTrue(row(out, 1).contains("dy_standarditem=11 dy_calctype=null dy_currency=1 dy_frequency=1 dy_grade=41 dy_rank=51 dy_amount=5000"));
        assertTrue(row(out, 1).contains("dy_salarystd=400"));
        assertTrue(out.contains("text adjtotalamount: ¥10000.00/月"));
        out = run("1", "f7 dy_standarditem 1 pick=13", "print adjapprdetailentry", "f7 dy_standarditem 1 pick=12",
            "print adjapprdetailentry");
        // Item 13 is outside the pay structure, so it is refused with a tip and the row is
        // emptied.
        assertTrue(out.contains("tip: 第2行（李四 E002）：定调薪项目不在薪酬体系中。"));
        // The line just before the next pick's echo is row 1 from the print that followed the
        // refused pick.
        String cleared = out.get(out.indexOf("> f7 dy_standarditem 1 pick=12") - 1);
        assertTrue(cleared.contains("dy_standarditem=null dy_calctype=null dy_currency=1 dy_frequency=null dy_grade=null"));
        // The scheme version survives the clearing.
        assertTrue(cleared.contains("dy_stdscmvent=501"));
        assertTrue(row(out, 1).contains("dy_standarditem=12 dy_calctype=null dy_currency=1 dy_frequency=1 dy_grade=41 dy_rank=51 dy_amount=500"));
    }

    @Test
    public void gradeAndRankRecomputeTheAmount() throws Exception {
        List<String> out = run("1", "set dy_grade 42 0", "print adjapprdetailentry", "set dy_rank 52 0", "print adjapprdetailentry");
        // Two lines before the rank command is row 0 of the previous print: a new grade clears the
        // rank and the amount.
        assertTrue(out.get(out.indexOf("> set dy_rank 52 0") - 2).contains("dy_grade=42 dy_rank=null dy_amount=null"));
        // The ratio is the amount over the grade's midpoint: 9000 / 8500 (midpoint of G2
        // 7000-10000) = 105.88%.
        assertTrue(row(out, 0).contains("dy_grade=42 dy_rank=52 dy_amount=9000 dy_stdamount=9000 dy_salarypercent=105.88"));
        assertTrue(out.contains("text adjtotalamount: ¥9000.00/月"));
        out = run("2", "set dy_rank 51 1");
        // Bill 2 totals changes: 李四 going from 6000 to G1/R1 5000 gives -1000.
        assertTrue(out.contains("text adjtotalamount: ¥-1000.00/月"));
    }

    @Test
    public void amountSetsRatioAndOverStandardType() throws Exception {
        List<String> out = run("1", "set dy_amount 12000 0", "set dy_amount 7500 0", "print adjapprdetailentry");
        // 12000 lies above G1's 7000 ceiling, so the over-standard cell turns red.
        assertTrue(out.contains("client adjapprdetailentry setCellStyle: [{\"fieldKey\":\"dy_overstandardtype\",\"foreColor\":\"#FF0000\",\"row\":0}]"));
        assertTrue(out.contains("text adjtotalamount: ¥12000.00/月"));
        // 7500 / 5500 (G1 midpoint) = 136.36%, and (7500 - 4000) / (7000 - 4000) = 116.67% is the
        // position within the band.
        assertTrue(row(out, 0).contains("dy_amount=7500 dy_stdamount=5000 dy_salarypercent=136.36 dy_salaryseeprate=116.67 dy_overstandardtype=0"));
    }

    @Test
    public void rangesAndAmountsOfAnAdjustment() throws Exception {
        List<String> out = run("2", "set dy_actualrange 10 0", "set dy_suggestminrange 6 0", "print adjapprdetailentry");
        // A 10% range on 张三's 5000 gives 5500.00, an increase of 500.00.
        assertTrue(row(out, 0).contains("dy_amount=5500.00"));
        // The suggested minimum of 6% gives 6% of 5000 = 300.00, and the maximum stays at 10.
        assertTrue(row(out, 0).contains("dy_actualrange=10 dy_actualamount=500.00 dy_suggestminrange=6 dy_suggestmaxrange=10 dy_suggestminamount=300.00"));
        assertTrue(row(out, 0).contains("dy_amountstdrangedisplay=G1-R1~G2-R2"));
    }

    @Test
    public void calculationTypeSwitchesTheEditableFields() throws Exception {
        // Calculation type 2 makes the amount the editable field instead of the range.
        List<String> out = run("2", "set dy_calctype 2 0", "set dy_actualamount 800 0", "print adjapprdetailentry");
        assertTrue(out.contains("enable true: dy_actualamount[0]"));
        assertTrue(out.contains("enable false: dy_actualrange[0]"));
        // 5800 / 5500 = 105.45%, and (5800 - 4000) / 3000 = 60.00%.
        assertTrue(row(out, 0).contains("dy_amount=5800 dy_stdamount=null dy_salarypercent=105.45 dy_salaryseeprate=60.00"));
        // The range is derived back from the amount: 800 / 5000 = 16%.
        assertTrue(row(out, 0).contains("dy_actualrange=16.0000000000 dy_actualamount=800"));
    }

    @Test
    public void currencyConvertsWithTheTableRate() throws Exception {
        List<String> out = run("1", "set dy_currency 2 0", "print adjapprdetailentry");
        // 5000 CNY / 7.0 = 714.29 USD.
        assertTrue(row(out, 0).contains("dy_currency=2 dy_frequency=1 dy_grade=41 dy_rank=51 dy_amount=714.29"));
        // Two lines before the print's echo is the total, now in dollars.
        assertEquals("text adjtotalamount: $714.29/月", out.get(out.indexOf("> print adjapprdetailentry") - 2));
        out = run("2", "set dy_currency 2 0", "print adjapprdetailentry");
        // Suggested amounts convert too; for example the 10% maximum of 500 CNY becomes 500 / 7.0
        // = 71.43.
        assertTrue(row(out, 0).contains("dy_suggestminamount=35.71 dy_suggestmaxamount=71.43"));
    }

    @Test
    public void exchangeRateDateRecalculatesAllRows() throws Exception {
        // Changing the rate date saves the bill and converts every row at the 2024-06-01 rate of
        // 7.2.
        List<String> out = run("1", "set dy_currency 2 0", "set exchangeratedate 2024-07-01", "print adjapprdetailentry");
        assertTrue(out.contains("saved: hcdm_adjapprbill id=1"));
        assertTrue(row(out, 0).contains("dy_amount=694.45"));
        assertTrue(out.contains("text adjtotalamount: $694.45/月"));
        out = run("2", "set dy_currency 2 0", "set exchangeratedate 2024-07-01", "print adjapprdetailentry");
        // The bills differ by a cent: 714.29 × 7.0 / 7.2 rounds to 694.45, while 5000 / 7.2 rounds
        // to 694.44.
        assertTrue(row(out, 0).contains("dy_amount=694.44"));
    }

    @Test
    public void frequencyRegroupsTheTotal() throws Exception {
        List<String> out = run("1", "set dy_frequency 2 0");
        // The second-to-last line is the total, now grouped per year after the frequency change.
        assertEquals("text adjtotalamount: ¥5000.00/年", out.get(out.size() - 2));
    }

    @Test
    public void effectiveDateMatchesFileVersionAndStandardAgain() throws Exception {
        List<String> out = run("1", "set dy_salbsed 2019-06-01 0", "print adjapprdetailentry");
        // No file version is valid on 2019-06-01, so a tip is shown and the item and version are
        // cleared.
        assertTrue(out.contains("tip: 档案（F1001）在生效日期（2019-06-01）下没有匹配到有效的档案版本，请先调整生效日期。"));
        assertTrue(row(out, 0).contains("dy_standarditem=null") && row(out, 0).contains("dy_adjfilevent=null"));
        out = run("1", "set dy_salbsed 2024-03-01 0", "print adjapprdetailentry");
        // A valid date matches the version and the standard again, restoring item 11 at G1/R1
        // 5000.
        assertTrue(row(out, 0).contains("dy_salbsed=2024-03-01 dy_standarditem=11 dy_calctype=null dy_currency=1 dy_frequency=1 dy_grade=41 dy_rank=51 dy_amount=5000"));
        assertTrue(row(out, 0).contains("dy_realregulardate=2019-10-01 dy_entrydate=2019-07-01 "));
    }

    @Test
    public void fileVersionCopiesItsStructure() throws Exception {
        // The version is cleared first, so setting 1012 is a real change that copies structure 300
        // into both structure fields.
        List<String> out = run("2", "set dy_adjfilevent null 1", "set dy_adjfilevent 1012 1", "print adjapprdetailentry");
        assertTrue(row(out, 1).contains("dy_salarystructure=300 dy_salaystructure=300"));
    }

    @Test
    public void pastedGradeAndRankNamesResolveAndRecalculate() throws Exception {
        List<String> out = run("2", "paste 0:dy_grade=G2 1:dy_grade=G2", "print adjapprdetailentry", "paste 0:dy_rank=R2 1:dy_grade=G9",
            "print adjapprdetailentry");
        // The line before the second paste is row 1 after the first paste: name G2 resolves to
        // grade 42 and, with rank 52, gives 9000.
        assertTrue(out.get(out.indexOf("> paste 0:dy_rank=R2 1:dy_grade=G9") - 1).contains("dy_grade=42 dy_rank=52 dy_amount=9000 dy_stdamount=9000"));
        // Pasting saves bill 2 and refreshes the entry.
        assertTrue(out.contains("saved: hcdm_adjapprbill id=2") && out.contains("updated: adjapprdetailentry"));
        assertTrue(out.contains("text adjtotalamount: ¥6000.00/月"));
        assertTrue(row(out, 0).contains("dy_grade=42 dy_rank=52 dy_amount=9000 dy_stdamount=9000"));
        // The unknown name G9 resolves to nothing, so row 1's grade, rank and amounts are cleared.
        assertTrue(row(out, 1).contains("dy_grade=null dy_rank=null dy_amount=null dy_stdamount=null"));
    }

    @Test
    public void addPersonsInlineOrThroughThePool() throws Exception {
        // The first add includes 赵六, whose structure lacks the default item, which raises a
        // confirm; the second add brings in 王五 alone.
        List<String> out = run("1", "op donothing_addperson", "return [1021,1031]", "op donothing_addperson", "return [1021]",
            "print totalperson adjapprdetailentry");
        // The picker gets the bill's org, date and id with the add flag, and lists files of
        // country 1.
        assertTrue(out.contains("form opened: hcdm_adjfilelistf7 {\"apprBillOrgId\":\"1\",\"effectiveDate\":\"2024-01-01\",\"billid\":\"1\","
            + "\"addPersonFlag\":\"true\",\"isHistoryPage\":true} list hcdm_adjfileinfof7 filters=[country.id = 1]"));
        assertTrue(out.contains("confirm: 所添加人员薪酬结构未包含基本信息中所选择的定调薪项目，是否继续？ | 档案编号（F1031）：赵六（E004）的薪酬结构未包含“基本工资”。"));
        assertTrue(out.contains("totalperson=3"));
        assertTrue(row(out, 2).contains("dy_name=王五 dy_number=E003 dy_adjfile=1021 dy_salbsed=2024-01-01 dy_standarditem=11"));
        assertTrue(row(out, 2).contains("dy_frequency=1 dy_grade=41 dy_rank=51 dy_amount=5000 dy_stdamount=5000"));
        // 王五's row takes the scheme version, the structure and standard 400.
        assertTrue(row(out, 2).contains("dy_stdscmvent=501 dy_salarystructure=300 dy_salaystructure=null dy_salarystd=400"));
        List<Long> ids = new ArrayList<>();
        File files = seedFiles(2001, ids);
        // Returning 2001 ids from the seeded file runs the adding as a background task.
        out = run("1", "data " + files.getAbsolutePath(), "op donothing_addperson", "return " + ids.toString().replace(" ", ""), "return {}");
        assertTrue(out.stream().anyMatch(line -> line.startsWith("background task: swc_hcdm_adjaddperson-")));
        assertTrue(out.stream().anyMatch(line -> line.startsWith("status swc_hcdm_adjaddperson-") && line.endsWith(": COMPLETED")));
        // 2 existing persons plus 2001 added give 2003, of which the first page shows 20.
        assertTrue(out.contains("page adjapprdetailentry: rows 20 of 2003") && out.contains("text personnum: 2003"));
    }

    /** A seed of count files G200000, G200002, ... (each with a version), their ids added to ids. */
    private static File seedFiles(int count, List<Long> ids) throws Exception {
        StringBuilder seed = new StringBuilder("{\"hcdm_adjfileinfo\": [");
        // Ids step by 2 because each file takes two records; the loop stops once count ids are
        // collected.
        for (long id = 200000; ids.size() < count; id += 2) {
            String file = "\"boid\": " + id + ", \"number\": \"G" + id + "\", \"person\": 83, \"employee\": 93, \"stdscm\": 500, \"salaystructure\": 300";
            // Each file is written as a record with id and a second one with id + 1 sharing the
            // same boid and dated 2020-01-01. The comma is omitted before the first file.
            seed.append(ids.isEmpty() ? "" : ", ").append("{\"id\": ").append(id).append(", ").append(file).append("}, {\"id\": ")
                .append(id + 1).append(", ").append(file).append(", \"bsed\": \"2020-01-01\"}");
            ids.add(id);
        }
        // The temporary file is deleted when the JVM exits.
        File files = File.createTempFile("files", ".json");
        files.deleteOnExit();
        Files.write(files.toPath(), seed.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /** An extension that fails the save group of a single row. */
    public static class FailingSmallGroup extends DefaultDecAdjApprSupportPlugin {
        @Override
        public void onAfterF7PersonSelectWithFlatStructure(AfterF7PersonSelectWithFlatStructureEvent event) {
            // Only a group of exactly one row fails.
            if (event.getDataList().size() == 1) {
                // The exception makes that group's save fail, so its file is reported.
                throw new IllegalStateException("group failed");
            }
        }
    }

    /** 501 files are one batch of two save groups (500 rows, then 1): only the file of the failed group is reported. */
    @Test
    public void filesOfASavedGroupAreNotReportedAsFailed() throws Exception {
        List<Long> ids = new ArrayList<>();
        File files = seedFiles(501, ids);
        // The extension is bound before the seed and the open, so it is in place when persons are
        // added.
        List<String> out = Runner.run(Arrays.asList("ext kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin"
            + "#onAfterF7PersonSelectWithFlatStructure " + FailingSmallGroup.class.getName(), "data detailgrid.json",
            "data " + files.getAbsolutePath(), OPEN + "1", "op donothing_addperson", "return " + ids.toString().replace(" ", "")),
            new File("src/test/resources/adjapprbill"));
        // The 501st id is 200000 + 2 × 500 = 201000, so only G201000, the one-row group, is listed
        // as failed.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("form opened: swc_operationresult ")
            && line.endsWith("[\"档案G201000添加失败。\"]}")));
    }

    @Test
    public void importAndExportNeedTheRequiredHeaderFields() throws Exception {
        // Import without a name is cancelled; export without both name and effective date lists
        // both errors.
        List<String> out = run("1", "set billname null", "op donothing_import", "set effectivedate null", "op donothing_export");
        assertTrue(out.contains("tip: 请先填写基本信息中的“名称”。") && out.contains("cancelled: donothing_import"));
        assertTrue(out.contains("form opened: swc_operationresult {\"title\":\"导出失败\",\"errors\":[\"请先填写基本信息中的“名称”。\","
            + "\"请先填写基本信息中的“生效日期”。\"]}"));
        assertTrue(out.contains("cancelled: donothing_export"));
        // With the header complete, import saves bill 1 first.
        assertTrue(run("1", "op donothing_import").contains("saved: hcdm_adjapprbill id=1"));
    }

    @Test
    public void batchCopyNeedsTheRequiredHeaderFieldsAndASelection() throws Exception {
        // Copying is tried without a name, then without a selection, then with row 1 selected.
        List<String> out = run("1", "set billname null", "op donothing_copyentryrow", "set billname 入职定薪申请",
            "op donothing_copyentryrow", "select adjapprdetailentry 1", "op donothing_copyentryrow");
        assertTrue(out.contains("tip: 请先填写基本信息中的“名称”。") && out.contains("tip: 请选择要执行的数据。"));
        // Only the first two attempts are cancelled.
        assertEquals(2, out.stream().filter("cancelled: donothing_copyentryrow"::equals).count());
    }

    @Test
    public void fileLinkOpensTheFileView() throws Exception {
        List<String> out = run("1", "link dy_adjfile 1");
        // Row 1's link opens 李四's file, 1011.
        assertEquals("form opened: hcdm_adjsalaryfileview {\"key_custom_param_fileid\":\"1011\"}", out.get(out.size() - 1));
    }

    /** An extension that switches the linkage of the amount off. */
    public static class NoAmountLinkage extends DefaultDecAdjApprSupportPlugin {
        @Override
        public void disablePropertyChange(DecAdjPropertyChangeEvent event) {
            // Listing dy_amount as disabled switches off the linkage that follows an amount
            // change.
            event.getDisableColumns().add("dy_amount");
        }
    }

    @Test
    public void anExtensionSwitchesLinkageOff() throws Exception {
        List<String> out = run("2", "set dy_amount 6000 0", "print adjapprdetailentry");
        // Without the extension, 6000 on 张三's 5000 gives 1000, a 20% range.
        assertTrue(row(out, 0).contains("dy_actualrange=20.0000000000 dy_actualamount=1000 "));
        out = run("2", "ext kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin#disablePropertyChange "
            + NoAmountLinkage.class.getName(), "set dy_amount 6000 0", "print adjapprdetailentry");
        // With the extension, the amount is stored but the range and the increase stay 0.
        assertTrue(row(out, 0).contains("dy_amount=6000 ") && row(out, 0).contains("dy_actualrange=0 dy_actualamount=0 "));
    }
}
