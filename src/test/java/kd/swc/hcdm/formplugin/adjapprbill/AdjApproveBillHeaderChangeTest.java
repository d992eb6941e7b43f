/*
 * Each test passes a bill id and then a command script to the imported run, which returns the
 * printed output lines. Assertions either find a command's echoed line ("> " plus the command)
 * with indexOf and read the line after it, or read the lines following a command through after.
 * Commands after a "set" answer its confirm with "answer yes" or "answer no", and "user" switches
 * the acting user between steps.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import static kd.swc.hcdm.formplugin.adjapprbill.AdjApproveBillEditTest.after;
import static kd.swc.hcdm.formplugin.adjapprbill.AdjApproveBillEditTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Header changes of the bill form that ask to confirm, on the seed of
 * AdjApproveBillEditTest: "yes" applies the linked changes, "no" restores the old value without
 * asking again.
 */
public class AdjApproveBillHeaderChangeTest {

    @Test
    public void reasonOfAnotherTypeClearsTheDetails() throws Exception {
        // User 1 declines, user 2 tries the same change, and then user 1 accepts it. The
        // assertions below check each of these three outcomes.
        List<String> out = run("1", "set salaryadjrsn 2", "answer no", "print salaryadjrsn", "user 2", "set salaryadjrsn 2",
            "answer yes", "user 1", "set salaryadjrsn 2", "answer yes", "print salaryadjrsn adjfieldcfg caltype totalperson");
        // indexOf finds the first of the three identical sets, so this checks the confirm raised
        // for user 1's first attempt. The line right after the echo is the confirm text.
        assertEquals("confirm: 修改定调薪类型，以下数据存在关联关系，将被清空。 | 定薪明细信息：列表中所有定薪人员定薪数据。",
            out.get(out.indexOf("> set salaryadjrsn 2") + 1));
        // The only print of the reason comes right after "answer no", so reason 1 still being
        // there shows the decline restored the old value.
        assertEquals(Arrays.asList("salaryadjrsn=1"), after(out, "print salaryadjrsn"));
        // User 2 gets a permission error instead of a confirm.
        assertTrue(out.contains("error: 无“员工定调薪申请单”的“修改”权限，请联系管理员。"));
        // Accepting a reason of another type empties the detail entry, so its page reports 0 rows.
        assertTrue(after(out, "answer yes").contains("page adjapprdetailentry: rows 0 of 0"));
        // The accepted reason 2 also sets the field configuration and the calculation type, and
        // the person count drops to 0.
        assertEquals(Arrays.asList("salaryadjrsn=2", "adjfieldcfg=2", "caltype=1", "totalperson=0"),
            after(out, "print salaryadjrsn adjfieldcfg caltype totalperson"));
    }

    @Test
    public void clearingTheReasonAfterACancelledChangeAppliesNoReason() throws Exception {
        // The declined change to 2 must leave no trace, so the later change to null behaves as if
        // started from reason 1.
        List<String> out = run("1", "set salaryadjrsn 2", "answer no", "set salaryadjrsn null", "answer yes",
            "print salaryadjrsn adjfieldcfg caltype");
        // Clearing the reason keeps field configuration 1 and leaves the calculation type empty.
        assertEquals(Arrays.asList("salaryadjrsn=null", "adjfieldcfg=1", "caltype=null"),
            after(out, "print salaryadjrsn adjfieldcfg caltype"));
    }

    @Test
    public void cancelAfterPickingIntoAnEmptyFieldLeavesItEmpty() throws Exception {
        // Country and calculation type are first cleared with "yes", then set and declined. A
        // decline into a field that was empty must restore null.
        List<String> out = run("2", "set country null", "answer yes", "set salaryadjscm 602", "set country 2", "answer no",
            "print country", "set caltype null", "answer yes", "set caltype 2", "answer no", "print caltype");
        // The first "answer no" is followed directly by the next command's echo, so the cancel
        // raised no second confirm and printed nothing.
        assertEquals("> print country", out.get(out.indexOf("> answer no") + 1));
        assertEquals(Arrays.asList("country=null"), after(out, "print country"));
        assertTrue(after(out, "answer no").isEmpty());
        // The calculation type follows the same rule as the country: cancelling back to empty
        // leaves it null.
        assertEquals(Arrays.asList("caltype=null"), after(out, "print caltype"));
    }

    @Test
    public void countryChangeClearsRowsSchemeAndItems() throws Exception {
        List<String> out = run("1", "set country 2", "answer no", "print country", "set country 2", "answer yes",
            "print country totalperson stditem");
        // get(0) is the first line printed after the set, which is the confirm. For bill 1 it
        // lists only the detail rows.
        assertEquals("confirm: 修改或删除国家/地区，相关数据将被清空。 | 定薪明细信息：列表中所有定薪人员定薪数据。",
            after(out, "set country 2").get(0));
        assertEquals(Arrays.asList("country=1"), after(out, "print country"));
        // Accepting the change empties the persons and the default items.
        assertEquals(Arrays.asList("country=2", "totalperson=0", "stditem=[]"), after(out, "print country totalperson stditem"));
        // On bill 3 the same change also names a scheme among the data to be cleared.
        assertTrue(run("3", "set country 2").contains("confirm: 修改或删除国家/地区，相关数据将被清空。 | 定调薪方案：年度调薪方案"));
        // On bill 2 a scheme is picked after the country change, so clearing the country must
        // clear that scheme too.
        out = run("2", "set country 2", "answer yes", "set salaryadjscm 602", "set country null", "answer yes", "print country salaryadjscm");
        assertEquals(Arrays.asList("country=null", "salaryadjscm=null"), after(out, "print country salaryadjscm"));
    }

    @Test
    public void defaultItemsAddToEveryFileThatLacksThem() throws Exception {
        // On bill 4, adding item 12 next to 11 is accepted, and the new item is added for the file
        // that lacks it.
        List<String> out = run("4", "set stditem 11,12", "answer yes", "print adjapprdetailentry");
        assertEquals("confirm: 修改默认定调薪项目，以下关联的数据将发生变化。 | 档案编号（F1001）：张三（E001）的“岗位津贴”将自动带出。",
            after(out, "set stditem 11,12").get(0));
        // Accepting adds one row, so the page grows to 3 rows.
        assertTrue(after(out, "answer yes").contains("page adjapprdetailentry: rows 3 of 3"));
        // The last printed line is the added row: seq 3 for 张三, carrying item 12 and the base date
        // 2024-01-01.
        assertTrue(out.get(out.size() - 1).contains("seq=3 dy_name=张三 dy_number=E001 dy_adjfile=1001 dy_salbsed=2024-01-01 dy_standarditem=12"));
        out = run("1", "set stditem 12", "answer no", "print stditem");
        // Replacing 11 with 12 on bill 1 lists one removal for F1001 and an addition for each of
        // the two files.
        assertEquals("confirm: 修改默认定调薪项目，以下关联的数据将发生变化。 | 档案编号（F1001）：张三（E001）的“基本工资”将被删除。 | "
            + "档案编号（F1001）：张三（E001）的“岗位津贴”将自动带出。 | 档案编号（F1011）：李四（E002）的“岗位津贴”将自动带出。",
            after(out, "set stditem 12").get(0));
        // After the decline the default items are back to the single item 11.
        assertEquals(Arrays.asList("stditem=[11]"), after(out, "print stditem"));
        // On bill 1, adding 12 to 11 gives both files a new row, so 2 rows become 4.
        assertTrue(after(run("1", "set stditem 11,12", "answer yes"), "answer yes").contains("page adjapprdetailentry: rows 4 of 4"));
    }

    @Test
    public void calculationTypeUpdatesTheRows() throws Exception {
        List<String> out = run("2", "set caltype 2", "answer no", "print caltype", "set caltype 2", "answer yes",
            "print adjapprdetailentry");
        assertEquals("confirm: 修改默认调薪方式，调薪明细中部分字段可能被清空，是否继续？", after(out, "set caltype 2").get(0));
        // Bill 2's calculation type was 3, and declining keeps it.
        assertEquals(Arrays.asList("caltype=3"), after(out, "print caltype"));
        // Accepting writes the new type into the rows; the last printed line is a row with
        // calctype 2.
        assertTrue(out.get(out.size() - 1).contains("dy_standarditem=11 dy_calctype=2"));
    }

    @Test
    public void currencyConvertsTheRows() throws Exception {
        // The currency change runs without an "answer" step, so no confirm is expected here.
        List<String> out = run("1", "set currency 2", "print adjapprdetailentry");
        // 5000 CNY at 7.0 to the USD gives 714.29, shown with the dollar sign.
        assertTrue(after(out, "set currency 2").contains("text adjtotalamount: $714.29/月"));
        // The second-to-last line is a printed row holding the converted amount.
        assertTrue(out.get(out.size() - 2).contains("dy_currency=2 dy_frequency=1 dy_grade=41 dy_rank=51 dy_amount=714.29"));
    }

    @Test
    public void schemeSwitchesDecisionChartAndLittleK() throws Exception {
        List<String> out = run("2", "set salaryadjscm 602", "set salaryadjscm 601");
        // Scheme 602 makes the decision controls visible and opens the nine-grid form in
        // flexdecision, passing the bill id and the scheme.
        assertEquals(Arrays.asList("visible true: advconbaritemapdecision", "visible true: flexdecision",
            "form opened: hcdm_ninegrid in flexdecision {\"billid\":2,\"salaryadjscm\":602}"),
            after(out, "set salaryadjscm 602").subList(0, 3));
        // Scheme 601 hides those controls again and opens the little-K analysis in littlektab.
        assertEquals(Arrays.asList("visible false: advconbaritemapdecision", "visible false: flexdecision",
            "form opened: hcdm_littlekanalysis in littlektab {\"billid\":2,\"source\":\"ADJAPPROVEBILL\"}"),
            after(out, "set salaryadjscm 601").subList(0, 3));
        // Switching to 601 also saves bill 2.
        assertTrue(after(out, "set salaryadjscm 601").contains("saved: hcdm_adjapprbill id=2"));
    }
}
