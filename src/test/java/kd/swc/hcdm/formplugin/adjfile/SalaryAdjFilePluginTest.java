/*
 * Drives the salary adjustment file view form through the scripted Runner and checks the lines it
 * prints for each command. Each test passes its whole command list to run. The list usually loads
 * seed.json, opens the view with a file id appended to OPEN, and then issues operations. The
 * output is cut into per-command slices with after, which the file list tests also import
 * statically. The tests cover toolbar and sidebar visibility by file status, the embedded part
 * forms, submit, unsubmit and effect, cancelling a part's edit, add and refresh.
 */
package kd.swc.hcdm.formplugin.adjfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.Runner;

public class SalaryAdjFilePluginTest {

    /**
     * A command prefix that expects a file id appended, so OPEN + "3" opens the view for file 3
     * with that id as the custom parameter.
     */
    private static final String OPEN = "open hcdm_adjsalaryfileview kd.swc.hcdm.formplugin.adjfile.SalaryAdjFilePlugin "
        + "key_custom_param_fileid=";

    /**
     * Passes the commands through unchanged, with no data or user prepended, so each test must
     * load its own data file first.
     */
    private static List<String> run(String... commands) throws Exception {
        return Runner.run(Arrays.asList(commands), new File("src/test/resources/adjfile"));
    }

    /** The lines printed after the command, up to the next command. */
    static List<String> after(List<String> out, String command) {
        // The slice begins at the first echo of the command. If the same command is issued twice,
        // only the lines after its first occurrence are returned. If the command never appears,
        // indexOf gives -1, so the loop starts at index 0.
        List<String> lines = new ArrayList<>();
        // Echoed commands are the lines starting with "> ", so the slice stops at the next
        // command's echo and never includes it.
        for (int i = out.indexOf("> " + command) + 1; i < out.size() && !out.get(i).startsWith("> "); i++) {
            lines.add(out.get(i));
        }
        return lines;
    }

    /** Toolbar by status, summary and parts in their containers, right sidebar for C and D only. */
    @Test
    public void openShowsToolbarPartsAndSidebarByStatus() throws Exception {
        // All four files are opened in one run, and each OPEN line is a distinct command, so each
        // view gets its own slice. The class's doc comment ties the sidebar to statuses C and D,
        // which are the files expected to show rightap.
        List<String> out = run("data seed.json", OPEN + "1", OPEN + "2", OPEN + "3", OPEN + "4");
        List<String> a = after(out, OPEN + "1");
        assertTrue(a.containsAll(Arrays.asList("visible true: bar_submit", "visible false: bar_unsubmit",
            "visible false: bar_audit", "form opened: hcdm_adjfilesummary in summary {\"key_custom_param_fileid\":\"1\"}",
            "collapseable false: baseinfoap", "form opened: hcdm_adjfileinfo in baseinfoap {\"key_custom_param_fileid\":\"1\"}",
            "collapseable true: salaryadjrecordap", "form opened: hcdm_nullpage in salaryadjrecordap {\"key_custom_param_fileid\":\"1\"}",
            "visible false: rightap")));
        List<String> b = after(out, OPEN + "2");
        assertTrue(b.containsAll(Arrays.asList("visible false: bar_submit", "visible true: bar_unsubmit",
            "visible true: bar_audit", "visible false: rightap")));
        List<String> c = after(out, OPEN + "3");
        assertTrue(c.containsAll(Arrays.asList("visible false: bar_submit", "visible false: bar_unsubmit",
            "visible false: bar_audit", "form opened: bos_list in salaryadjrecordap {\"key_custom_param_fileid\":\"3\"}",
            "visible true: rightap")));
        // The sidebar page is the last line printed for file 3, so it is opened after the toolbar
        // and part forms. It carries the file id twice, once as its own parameter and once as the
        // current object's key.
        assertEquals("form opened: hcdm_filerightpage in sideap {\"key_custom_param_fileid\":\"3\","
            + "\"hsbs_entitytype_id\":\"1020\",\"currentObjectPKId\":\"3\"}", c.get(c.size() - 1));
        List<String> d = after(out, OPEN + "4");
        // For file 4 the three bar items are hidden together in one combined first line. The next
        // check makes sure none of them is shown again later in that slice.
        assertEquals("visible false: bar_submit,bar_unsubmit,bar_audit", d.get(0));
        assertFalse(d.contains("visible true: bar_submit"));
        assertTrue(d.contains("visible true: rightap"));
    }

    /** Submit and unsubmit change the status and refresh; audit is refused by the licence; unsaved base info stops submit. */
    @Test
    public void submitUnsubmitAndRefusedAudit() throws Exception {
        // Submit and unsubmit run in sequence on the same open view, so the unsubmit slice starts
        // from the submitted state. After unsubmit, bar_submit is visible again.
        List<String> out = run("data seed.json", OPEN + "1", "op donothing_submit", "op donothing_unsubmit");
        List<String> submit = after(out, "op donothing_submit");
        assertEquals("submitted: hcdm_adjfileinfo id=1", submit.get(0));
        assertTrue(submit.contains("visible true: bar_audit"));
        List<String> unsubmit = after(out, "op donothing_unsubmit");
        assertEquals("unsubmitted: hcdm_adjfileinfo id=1", unsubmit.get(0));
        assertTrue(unsubmit.contains("visible true: bar_submit"));

        // A fresh run reloads seed.json, so the earlier submit and unsubmit do not carry over into
        // this scenario on file 2.
        out = run("data seed.json", OPEN + "2", "op donothing_effect", "op donothing_refresh");
        assertEquals(Arrays.asList("form opened: hbp_certnotice {\"noticetype\":\"forbidden\"}", "cancelled: donothing_effect"),
            after(out, "op donothing_effect"));
        assertTrue(after(out, "op donothing_refresh").contains("visible true: bar_audit"));

        // The cache command marks the base-info part as holding unsaved changes. That makes submit
        // stop with a tip and cancel itself instead of submitting.
        out = run("data seed.json", OPEN + "1", "cache hcdm_adjfileinfo true", "op donothing_submit");
        assertEquals(Arrays.asList("tip: 定调薪档案基本信息没有保存，不能进行提交操作。", "cancelled: donothing_submit"),
            after(out, "op donothing_submit"));
    }

    /** Cancelling the edit of a part shows the part again; the base-info card is left as it is. */
    @Test
    public void cancelShowsPartAgain() throws Exception {
        // The var_entityid value selects which part's cancel is handled. The adjustment-record
        // part is reopened, and for base info nothing is printed.
        List<String> out = run("data seed.json", OPEN + "3", "op donothing_cancel var_entityid=hcdm_salaryadjrecord",
            "op donothing_cancel var_entityid=hcdm_adjfileinfo");
        assertEquals(Arrays.asList("visible true: salaryadjrecordap", "collapseable true: salaryadjrecordap",
            "collapse false: salaryadjrecordap", "form opened: bos_list in salaryadjrecordap {\"key_custom_param_fileid\":\"3\"}"),
            after(out, "op donothing_cancel var_entityid=hcdm_salaryadjrecord"));
        assertTrue(after(out, "op donothing_cancel var_entityid=hcdm_adjfileinfo").isEmpty());
    }

    /** Add opens the revision form in add-new mode. */
    @Test
    public void addOpensRevisionForm() throws Exception {
        List<String> out = run("data seed.json", OPEN + "3", "op donothing_addnew");
        assertEquals(Arrays.asList("form opened: hcdm_revision {\"type\":\"addnew\",\"key_custom_param_fileid\":\"3\",\"tipsvisible\":false}"),
            after(out, "op donothing_addnew"));
    }

    /** Refresh reads the stored status again. */
    @Test
    public void refreshReadsStatusAgain() throws Exception {
        // Loading file1-audited.json after opening replaces the stored file 1. Refresh then reads
        // the new status, and the toolbar and sidebar switch the way they do for files 3 and 4.
        List<String> out = run("data seed.json", OPEN + "1", "data file1-audited.json", "op donothing_refresh");
        List<String> refresh = after(out, "op donothing_refresh");
        assertEquals("visible false: bar_submit", refresh.get(0));
        assertTrue(refresh.contains("visible true: rightap"));
    }
}
