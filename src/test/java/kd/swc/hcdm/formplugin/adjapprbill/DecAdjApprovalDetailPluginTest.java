package kd.swc.hcdm.formplugin.adjapprbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.Runner;

/**
 * The detail grid of the approval bill (J1-J15 of issue 10) on a decision bill (pkid=1: 张三 with
 * 基本工资 at G1/R1 5000, 李四 without an item) and an adjustment bill (pkid=2: 张三 by ratio from 5000,
 * 李四 by grade and rank from 6000). Standard 400: G1 4000-7000, G2 7000-10000; USD is 7.0 CNY, 7.2 from
 * 2024-06-01.
 */
public class DecAdjApprovalDetailPluginTest {

    private static final String OPEN = "open hcdm_adjapprbill kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprovalDetailPlugin pkid=";

    private static List<String> run(String bill, String... commands) throws Exception {
        List<String> scenario = new ArrayList<>(Arrays.asList("data detailgrid.json", OPEN + bill));
        scenario.addAll(Arrays.asList(commands));
        return Runner.run(scenario, new File("src/test/resources/adjapprbill"));
    }

    /** The last printed line of the row (from "print adjapprdetailentry"). */
    private static String row(List<String> out, int index) {
        String prefix = "adjapprdetailentry " + index + ":";
        return out.stream().filter(line -> line.startsWith(prefix)).reduce((first, last) -> last).orElse("");
    }

    @Test
    public void j1OpeningBuildsTheGridFromTheConfiguration() throws Exception {
        List<String> out = run("1");
        assertTrue(out.get(2).startsWith("controls adjapprdetailentry: [{\"key\":\"dy_name\",\"caption\":\"姓名\"}"));
        assertTrue(out.contains("grid adjapprdetailentry frozen: dy_name,dy_number"));
        assertTrue(out.stream().anyMatch(line -> line.startsWith("grid adjapprdetailentry hidden: dy_adjfilevent,")
            && line.contains(",dy_salargrel,dy_salarystd,")));
    }

    @Test
    public void j2CaptionsAndButtonsFollowTheAttributionType() throws Exception {
        List<String> dec = run("1");
        assertTrue(dec.contains("text labelap3: 定薪总人数"));
        assertTrue(dec.contains("metadata advconbaritemap: {\"text\":{\"zh_CN\":\"添加定薪人员\"}}"));
        assertTrue(dec.contains("visible false: salaryadjscm,advconbaritemapdecision,caltype"));
        List<String> adj = run("2");
        assertTrue(adj.contains("metadata flexadj: {\"text\":{\"zh_CN\":\"调薪明细信息\"}}"));
        assertTrue(adj.contains("visible true: salaryadjscm,advconbaritemapdecision,caltype"));
    }

    @Test
    public void j3BoundPageShowsStatesTotalsAndCount() throws Exception {
        List<String> dec = run("1");
        assertTrue(dec.contains("page adjapprdetailentry: rows 2 of 2"));
        assertTrue(dec.contains("client adjapprdetailentry setCellStyle: [{\"fieldKey\":\"dy_overstandardtype\",\"foreColor\":\"#000000\",\"row\":0}]"));
        assertTrue(dec.contains("text adjtotalamount: ¥5000.00/月"));
        assertTrue(dec.contains("text personnum: 2"));
        assertTrue(dec.contains("enable false: dy_grade[1]"));
        List<String> adj = run("2");
        assertTrue(adj.contains("enable true: dy_actualrange[0]"));
        assertTrue(adj.contains("enable false: dy_actualrange[1]"));
    }

    @Test
    public void j4ItemPickerOffersTheFileItemsNotYetUsed() throws Exception {
        List<String> out = run("1", "f7 dy_standarditem 0", "f7 dy_standarditem 1");
        assertTrue(out.contains("f7 dy_standarditem: hsbs_standarditem caption=null filters=[id in [12, 13]] multi=false"));
        assertTrue(out.contains("f7 dy_standarditem: hsbs_standarditem caption=null filters=[id in [11, 12, 13]] multi=false"));
    }

    @Test
    public void j5GradeRankFrequencyAndCurrencyPickers() throws Exception {
        List<String> out = run("1", "f7 dy_grade 0", "f7 dy_rank 0", "f7 dy_grade 1", "f7 dy_frequency 0", "f7 dy_currency 0");
        assertTrue(out.contains("f7 dy_grade: hcdm_salarygradeentrytodb caption=null filters=[salarystandardid = 400, id in [41, 42]] order=entryseq asc"));
        assertTrue(out.contains("f7 dy_rank: hcdm_rankgradeentrytodb caption=null filters=[salarystandardid = 400, id in [51, 52]] order=entryseq asc"));
        assertTrue(out.contains("f7 dy_grade: hcdm_salarygradeentrytodb caption=null filters=[1 != 1]"));
        assertTrue(out.contains("f7 dy_frequency: hsbs_calfrequency caption=null filters=[country.id = 1] multi=false"));
        assertTrue(out.contains("f7 dy_currency: bd_currency caption=null filters=[] multi=false"));
    }

    @Test
    public void j6ChoosingAnItemMatchesTheStandard() throws Exception {
        List<String> out = run("1", "f7 dy_standarditem 1 pick=11", "print adjapprdetailentry");
        assertTrue(row(out, 1).contains("dy_standarditem=11 dy_calctype=null dy_currency=1 dy_frequency=1 dy_grade=41 dy_rank=51 dy_amount=5000"));
        assertTrue(row(out, 1).contains("dy_salarystd=400"));
        assertTrue(out.contains("text adjtotalamount: ¥10000.00/月"));
        out = run("1", "f7 dy_standarditem 1 pick=13", "print adjapprdetailentry", "f7 dy_standarditem 1 pick=12",
            "print adjapprdetailentry");
        assertTrue(out.contains("tip: 第2行（李四 E002）：定调薪项目不在薪酬体系中。"));
        String cleared = out.get(out.indexOf("> f7 dy_standarditem 1 pick=12") - 1);
        assertTrue(cleared.contains("dy_standarditem=null dy_calctype=null dy_currency=1 dy_frequency=null dy_grade=null"));
        assertTrue(cleared.contains("dy_stdscmvent=501"));
        assertTrue(row(out, 1).contains("dy_standarditem=12 dy_calctype=null dy_currency=1 dy_frequency=1 dy_grade=41 dy_rank=51 dy_amount=500"));
    }

    @Test
    public void j7GradeAndRankRecomputeTheAmount() throws Exception {
        List<String> out = run("1", "set dy_grade 42 0", "print adjapprdetailentry", "set dy_rank 52 0", "print adjapprdetailentry");
        assertTrue(out.get(out.indexOf("> set dy_rank 52 0") - 2).contains("dy_grade=42 dy_rank=null dy_amount=null"));
        assertTrue(row(out, 0).contains("dy_grade=42 dy_rank=52 dy_amount=9000 dy_stdamount=9000 dy_salarypercent=105.88"));
        assertTrue(out.contains("text adjtotalamount: ¥9000.00/月"));
        out = run("2", "set dy_rank 51 1");
        assertTrue(out.contains("text adjtotalamount: ¥-1000.00/月"));
    }

    @Test
    public void j8AmountSetsRatioAndOverStandardType() throws Exception {
        List<String> out = run("1", "set dy_amount 12000 0", "set dy_amount 7500 0", "print adjapprdetailentry");
        assertTrue(out.contains("client adjapprdetailentry setCellStyle: [{\"fieldKey\":\"dy_overstandardtype\",\"foreColor\":\"#FF0000\",\"row\":0}]"));
        assertTrue(out.contains("text adjtotalamount: ¥12000.00/月"));
        assertTrue(row(out, 0).contains("dy_amount=7500 dy_stdamount=5000 dy_salarypercent=136.36 dy_salaryseeprate=116.67 dy_overstandardtype=0"));
    }

    @Test
    public void j9RangesAndAmountsOfAnAdjustment() throws Exception {
        List<String> out = run("2", "set dy_actualrange 10 0", "set dy_suggestminrange 6 0", "print adjapprdetailentry");
        assertTrue(row(out, 0).contains("dy_amount=5500.00"));
        assertTrue(row(out, 0).contains("dy_actualrange=10 dy_actualamount=500.00 dy_suggestminrange=6 dy_suggestmaxrange=10 dy_suggestminamount=300.00"));
        assertTrue(row(out, 0).contains("dy_amountstdrangedisplay=G1-R1~G2-R2"));
    }

    @Test
    public void j10CalculationTypeSwitchesTheEditableFields() throws Exception {
        List<String> out = run("2", "set dy_calctype 2 0", "set dy_actualamount 800 0", "print adjapprdetailentry");
        assertTrue(out.contains("enable true: dy_actualamount[0]"));
        assertTrue(out.contains("enable false: dy_actualrange[0]"));
        assertTrue(row(out, 0).contains("dy_amount=5800 dy_stdamount=null dy_salarypercent=105.45 dy_salaryseeprate=60.00"));
        assertTrue(row(out, 0).contains("dy_actualrange=16.0000000000 dy_actualamount=800"));
    }

    @Test
    public void j11CurrencyConvertsWithTheTableRate() throws Exception {
        List<String> out = run("1", "set dy_currency 2 0", "print adjapprdetailentry");
        assertTrue(row(out, 0).contains("dy_currency=2 dy_frequency=1 dy_grade=41 dy_rank=51 dy_amount=714.29"));
        assertEquals("text adjtotalamount: $714.29/月", out.get(out.indexOf("> print adjapprdetailentry") - 2));
        out = run("2", "set dy_currency 2 0", "print adjapprdetailentry");
        assertTrue(row(out, 0).contains("dy_suggestminamount=35.71 dy_suggestmaxamount=71.43"));
    }

    @Test
    public void j12ExchangeRateDateRecalculatesAllRows() throws Exception {
        List<String> out = run("1", "set dy_currency 2 0", "set exchangeratedate 2024-07-01", "print adjapprdetailentry");
        assertTrue(out.contains("saved: hcdm_adjapprbill id=1"));
        assertTrue(row(out, 0).contains("dy_amount=694.45"));
        assertTrue(out.contains("text adjtotalamount: $694.45/月"));
        out = run("2", "set dy_currency 2 0", "set exchangeratedate 2024-07-01", "print adjapprdetailentry");
        assertTrue(row(out, 0).contains("dy_amount=694.44"));
    }

    @Test
    public void j13FrequencyRegroupsTheTotal() throws Exception {
        List<String> out = run("1", "set dy_frequency 2 0");
        assertEquals("text adjtotalamount: ¥5000.00/年", out.get(out.size() - 2));
    }

    @Test
    public void j14EffectiveDateMatchesFileVersionAndStandardAgain() throws Exception {
        List<String> out = run("1", "set dy_salbsed 2019-06-01 0", "print adjapprdetailentry");
        assertTrue(out.contains("tip: 档案（F1001）在生效日期（2019-06-01）下没有匹配到有效的档案版本，请先调整生效日期。"));
        assertTrue(row(out, 0).contains("dy_standarditem=null") && row(out, 0).contains("dy_adjfilevent=null"));
        out = run("1", "set dy_salbsed 2024-03-01 0", "print adjapprdetailentry");
        assertTrue(row(out, 0).contains("dy_salbsed=2024-03-01 dy_standarditem=11 dy_calctype=null dy_currency=1 dy_frequency=1 dy_grade=41 dy_rank=51 dy_amount=5000"));
    }

    @Test
    public void j15FileVersionCopiesItsStructure() throws Exception {
        List<String> out = run("2", "set dy_adjfilevent null 1", "set dy_adjfilevent 1012 1", "print adjapprdetailentry");
        assertTrue(row(out, 1).contains("dy_salarystructure=300 dy_salaystructure=300"));
    }
}
