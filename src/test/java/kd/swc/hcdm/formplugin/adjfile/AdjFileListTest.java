package kd.swc.hcdm.formplugin.adjfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static kd.swc.hcdm.formplugin.adjfile.SalaryAdjFilePluginTest.after;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import host.Runner;

/** The file list (AdjFileList on hcdm_adjfilelist, and on the bill's picker hcdm_adjfilelistf7). */
public class AdjFileListTest {

    private static final String LIST = "list hcdm_adjfilelist kd.swc.hcdm.formplugin.adjfile.AdjFileList";

    private static final String NOTICE = "form opened: hbp_certnotice {\"noticetype\":\"forbidden\"}";

    private static List<String> run(String... commands) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("data list.json", "user 1001"));
        all.addAll(Arrays.asList(commands));
        return Runner.run(all, new File("src/test/resources/adjfile"));
    }

    /**
     * Columns, filter panel, toolbar and rows by mode: normal (only the files of the user's
     * administrative organisations), history page, bill picker.
     */
    @Test
    public void browseTrimsByMode() throws Exception {
        String history = LIST + " isHistoryPage=true";
        String picker = history + " addPersonFlag=true apprBillOrgId=10 effectiveDate=2023-06-01";
        List<String> out = run(LIST, "f7 stdscm.name", history, "op audit", picker);
        List<String> normal = after(out, LIST);
        assertTrue(normal.contains("filter stdscm.name: [标准方案A]"));
        assertTrue(normal.contains("columns: number,person.name,employee.empnumber,org.name,stdscm.name,status,firstbsed"));
        assertTrue(normal.contains("list hcdm_adjfileinfo: 2 rows"));
        assertEquals("f7 stdscm.name: hcdm_stdscm filters=[createorg in [10]]", after(out, "f7 stdscm.name").get(0));
        List<String> his = after(out, history);
        assertEquals("filter datastatus: [0, 1, 2, -2, -1] default [0, 1, 2]", his.get(0));
        assertTrue(his.contains("added to toolbarap: export=exportlistbyselectfields,exportdetails=exportdetails,"
            + "baritemap_refresh=refresh,tblclosehisnew=close"));
        assertTrue(his.contains("columns: number,person.name,employee.empnumber,org.name,stdscm.name,status,hisversion,"
            + "bsed,bsled,datastatus"));
        assertTrue(his.contains("list hcdm_adjfileinfo: 1 rows") && his.get(his.indexOf("list hcdm_adjfileinfo: 1 rows") + 1)
            .startsWith("row 0: id=2 "));
        assertTrue(his.contains("visible false: schemefilterview"));
        assertEquals(Arrays.asList("cancelled: audit"), after(out, "op audit"));
        List<String> pick = after(out, picker);
        assertTrue(pick.contains("list hcdm_adjfileinfo: 1 rows") && pick.get(pick.indexOf("list hcdm_adjfileinfo: 1 rows") + 1)
            .startsWith("row 0: id=2 "));
        assertFalse(pick.contains("visible false: schemefilterview"));
    }

    /** The bill's picker lists the org's files valid on the date; OK asks the licence, which refuses. */
    @Test
    public void pickerOkIsRefusedByLicence() throws Exception {
        String picker = "list hcdm_adjfilelistf7 kd.swc.hcdm.formplugin.adjfile.AdjFileList isHistoryPage=true "
            + "addPersonFlag=true apprBillOrgId=10 effectiveDate=2024-03-01";
        List<String> out = run("open hcdm_adjapprbill kd.swc.hsbp.formplugin.web.SWCDataBaseEdit", picker, "select 0",
            "click btnok");
        assertTrue(out.contains("list hcdm_adjfileinfo: 1 rows") && out.get(out.indexOf("list hcdm_adjfileinfo: 1 rows") + 1)
            .startsWith("row 0: id=1 "));
        assertEquals(Arrays.asList("form opened: hbp_certnotice {\"noticetype\":\"forbidden\","
            + "\"message\":\"没有可用的许可：0VO5EV13=I9W / hcdm_adjfileinfo，1 人被拒绝。\"}", "cancelled: click btnok"),
            after(out, "click btnok"));
    }

    /** The number link opens the file view with the file id and status, not the card. */
    @Test
    public void numberLinkOpensFileView() throws Exception {
        List<String> out = run(LIST, "link number 1");
        assertEquals(Arrays.asList("form opened: hcdm_adjsalaryfileview {\"key_custom_param_fileid\":\"3\",\"status\":\"A\"}"),
            after(out, "link number 1"));
    }

    /** New primary opens the add form; a returned id refreshes the list and opens that file. */
    @Test
    public void newPrimaryOpensAddFormThenFile() throws Exception {
        List<String> out = run(LIST, "op donothing_new_primary", "return 3");
        assertTrue(after(out, "op donothing_new_primary").contains("form opened: hcdm_adjfileinfo {\"key_custom_param_isprimary\":true,"
            + "\"customHREntityNumber\":\"hcdm_adjfileinfo\",\"customHRPermItemId\":\"47156aff000000ac\",\"customStatus\":\"ADDNEW\"}"));
        List<String> returned = after(out, "return 3");
        assertEquals("list hcdm_adjfileinfo: 2 rows", returned.get(0));
        assertEquals("form opened: hcdm_adjsalaryfileview {\"key_custom_param_fileid\":\"3\",\"status\":\"A\"}",
            returned.get(returned.size() - 1));
    }

    /** Disable asks for the end date first; the answer re-runs it with the date inside an event: the file ends then. */
    @Test
    public void unableAsksDateThenRunsInEvent() throws Exception {
        List<String> out = run(LIST, "select 0", "op unable", "return 2024-06-30");
        assertEquals(Arrays.asList("form opened: swc_dateconfirm {\"title\":\"失效日期维护\",\"content\":\"档案到失效日期后，将自动失效且不再使用"
            + "该档案的数据。\",\"dateCaption\":\"失效日期\",\"dateMustInput\":true,\"minDate\":\"\"}", "cancelled: unable"),
            after(out, "op unable"));
        List<String> done = after(out, "return 2024-06-30");
        assertTrue(done.get(0).startsWith("done: unable [1] {\"AdjFileListafterconfirm\":\"true\",\"var_bsled\":\"2024-06-30\""));
        assertTrue(done.get(0).endsWith("\"unableEventId\":\"100001\"}"));
        assertTrue(done.contains("selection cleared"));
        assertTrue(done.stream().anyMatch(line -> line.startsWith("row 0: id=1 ") && line.contains(" bsled=2024-06-30 ")));
        assertEquals("event: adjfile_unable {\"eventId\":\"100001\"}", done.get(done.size() - 1));
    }

    /** Re-effect asks for the start date first; the answer re-runs it with the date. */
    @Test
    public void effectAsksDateThenRuns() throws Exception {
        List<String> out = run(LIST, "op donothing_effect", "return 2024-07-01");
        assertEquals("cancelled: donothing_effect", after(out, "op donothing_effect").get(1));
        assertEquals(Arrays.asList("done: donothing_effect [] {\"AdjFileListagain_effect_afterconfirm\":\"true\","
            + "\"var_bsed\":\"2024-07-01\"}", "list hcdm_adjfileinfo: 2 rows"), after(out, "return 2024-07-01").subList(0, 2));
    }

    /** Abandon runs inside an event, then the list shows the file abandoned and the selection cleared. */
    @Test
    public void abandonRunsInEvent() throws Exception {
        List<String> out = after(run(LIST, "select 1", "op abandon"), "op abandon");
        assertTrue(out.get(0).startsWith("done: abandon [3] ") && out.get(0).endsWith("\"abandonEventId\":\"100001\"}"));
        assertEquals("event: adjfile_abandon {\"eventId\":\"100001\"}", out.get(1));
        assertTrue(out.stream().anyMatch(line -> line.startsWith("row 1: id=3 ") && line.contains(" status=E")));
        assertEquals("selection cleared", out.get(out.size() - 1));
    }

    /** Audit needs a selection; with one, the licence check refuses and the audit is cancelled. */
    @Test
    public void auditIsRefusedByLicence() throws Exception {
        List<String> out = run(LIST, "op audit", "select 0", "op audit");
        assertEquals("tip: 请选择要执行的数据。", after(out, "op audit").get(0));
        assertEquals(Arrays.asList(NOTICE, "cancelled: audit"), after(out, "op audit").subList(1, 3));
        assertEquals(Arrays.asList(NOTICE, "cancelled: audit"), out.subList(out.size() - 2, out.size()));
    }

    /** Import opens the import start form only for a user with the import permission. */
    @Test
    public void importOpensStartFormWithPermission() throws Exception {
        List<String> out = run(LIST, "op donothing_bar_import", "user 1002", "op donothing_bar_import");
        String opened = after(out, "op donothing_bar_import").get(0);
        assertTrue(opened.startsWith("form opened: hcdm_adjfileimptstart {"));
        assertTrue(opened.contains("\"CustPlugin\":\"kd.swc.hcdm.formplugin.downloadtemplate.AdjFileDownloadTemplatePlugin\""));
        assertTrue(opened.contains("\"ListName\":\"定调薪档案\"") && opened.contains("\"PermissionItemId\":\"QXX0020\""));
        assertEquals(Arrays.asList("done: donothing_bar_import [] {}"), out.subList(out.size() - 1, out.size()));
    }

    /** The import records need the import-record permission. */
    @Test
    public void importRecordsNeedPermission() throws Exception {
        List<String> out = run(LIST, "op show_record_importdata_hr", "user 1002", "op show_record_importdata_hr");
        assertEquals(Arrays.asList("error: 无“定调薪信息”的“导入”权限，请联系管理员。", "cancelled: show_record_importdata_hr"),
            after(out, "op show_record_importdata_hr"));
        assertEquals("done: show_record_importdata_hr [] {}", out.get(out.size() - 1));
    }

    /** Revision records open with the selected file ids. */
    @Test
    public void revisionRecordsGetSelectedIds() throws Exception {
        List<String> out = run(LIST, "select 0 1", "op donothing_revisionrecord");
        assertEquals("form opened: bos_list {\"adjFileIdList\":[1,3]}", out.get(out.size() - 1));
    }

    /** The exported workbook has the job-number column hidden. */
    @Test
    public void exportHidesJobNumber() throws Exception {
        List<String> out = run(LIST, "op exportlistbyselectfields");
        String url = out.get(out.size() - 1).substring("download: ".length());
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(url))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("人员.工号", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals("E001", sheet.getRow(1).getCell(2).getStringCellValue());
            assertTrue(sheet.isColumnHidden(2));
            assertFalse(sheet.isColumnHidden(1));
        }
    }

    /** Addcertto<n> pushes the ids after the count of hcdm_certdetail up to n; the licence refuses. */
    @Test
    public void addCertPushesIdsAndIsRefused() throws Exception {
        List<String> out = run(LIST, "item addcertto5");
        assertEquals(Arrays.asList("licence refused: 没有可用的许可：0VO5EV13=I9W / hcdm_adjfileinfo，3 人被拒绝。"),
            after(out, "item addcertto5"));
    }
}
