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
 * The list of adjustment bills (AdjApprovalBillList): confirmation counts (L1), the bill-number
 * link (L2), new (L3), submit and unsubmit (L4), fixed fields (L5).
 */
public class AdjApprovalBillListTest {

    private static final String NOTICE = "form opened: hbp_certnotice {\"noticetype\":\"forbidden\"";

    private static List<String> run(String... commands) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("data billlist.json", "user 1",
            "list hcdm_adjapprbilllist kd.swc.hcdm.formplugin.adjapprbill.AdjApprovalBillList"));
        all.addAll(Arrays.asList(commands));
        return Runner.run(all, new File("src/test/resources/adjapprbill"));
    }

    /** L1: each bill's six confirmation counts; 0 for a bill without confirm persons. */
    @Test
    public void confirmationColumnsShowCounts() throws Exception {
        List<String> out = run();
        assertTrue(out.get(5).endsWith(" hassent=2 notsent=1 offlineconfirmed=1 confirmed=1 unconfirmed=2"));
        assertTrue(out.get(6).endsWith(" hassent=0 notsent=0 offlineconfirmed=0 confirmed=0 unconfirmed=0"));
    }

    /** L2: the link opens the bill with its attribution type and field configuration; a deleted bill gives a tip. */
    @Test
    public void billNumberLinkOpensBill() throws Exception {
        List<String> out = run("link billno 0", "delete hcdm_adjapprbill 1", "link billno 0");
        assertEquals("form opened: hcdm_adjapprbill {\"attributiontype\":\"2\",\"adjfieldcfgid\":7}", out.get(8));
        assertEquals("tip: 员工定调薪申请单被删除，已不存在该单据。", out.get(out.size() - 1));
    }

    /** L3: the licence refuses, its notice shows and no bill opens. */
    @Test
    public void newIsRefusedByLicence() throws Exception {
        List<String> out = run("op new");
        assertTrue(out.get(8).startsWith(NOTICE));
        assertEquals("cancelled: new", out.get(9));
        assertFalse(out.stream().anyMatch(line -> line.startsWith("form opened: hcdm_adjapprbill")));
    }

    /** L4: submit and submit-effect are refused; unsubmit of the submitted bill runs and the list reloads. */
    @Test
    public void submitRefusedUnsubmitRefreshes() throws Exception {
        List<String> out = run("select 0 1", "op submit", "op donothing_submiteffect", "select 1", "op unsubmit");
        assertEquals(Arrays.asList("cancelled: submit", "cancelled: donothing_submiteffect"),
            Arrays.asList(out.get(10), out.get(13)));
        assertEquals("unsubmitted: hcdm_adjapprbill id=2", out.get(16));
        assertTrue(out.get(19).startsWith("row 1: id=2 billname=四月定薪 auditstatus=A "));
    }

    /** L5: billno and billname stay although the user's column scheme hides billname (refused stays hidden). */
    @Test
    public void fixedFieldsStayInList() throws Exception {
        assertEquals("columns: billno,billname,auditstatus,hassent,notsent,offlineconfirmed,confirmed,unconfirmed",
            run().get(3));
    }
}
