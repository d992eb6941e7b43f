/*
 * Drives the standard-table API and maintenance page: each run loads a JSON seed and an SQL seed,
 * opens the page and clicks its buttons. "sql" commands query the tables directly to check what
 * the upgrade and maintenance buttons changed. Several assertions read lines by absolute index, so
 * they rely on each command printing a fixed number of lines. Two tests set or clear system
 * properties that the page reads, and one of them restores the property in a finally block.
 */
package kd.swc.hcdm.formplugin.salarystandard.api;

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
 * The standard-table API and maintenance page. Standard 400 (G1/G2, R1/R2) in
 * the store; in the SQL tables standard 1 is not upgraded (3 old data rows, 2 contrast rows) and
 * standard 2 is, with a duplicate row.
 */
public class StdApiTestPluginTest {

    /**
     * Has no pkid, and batchMatchGivesEachRowItsResult appends one.
     */
    private static final String OPEN = "open hcdm_stdapitest kd.swc.hcdm.formplugin.salarystandard.api.StdApiTestPlugin";

    private static List<String> run(String... commands) throws Exception {
        // Both seeds load before the first command, so every test starts from the same tables.
        List<String> scenario = new ArrayList<>(Arrays.asList("data seed.json", "sql seed.sql"));
        scenario.addAll(Arrays.asList(commands));
        return Runner.run(scenario, new File("src/test/resources/stdapi"));
    }

    @Test
    public void batchMatchGivesEachRowItsResult() throws Exception {
        // The result holds one entry per unionId: "0" matches standard 400 with grade 42 and rank
        // 51, while "1" reports an item that is not in the scheme.
        List<String> out = run(OPEN + " pkid=1", "click confirm", "print result");
        assertEquals("result=[{\"excessControl\":\"1\",\"gradeId\":42,\"isMatchGradeRank\":\"1\",\"matchStrategy\":\"2\","
            + "\"personPropValue\":{701:[7]},\"rangeData\":{41:[51,52],42:[51]},\"rankId\":51,\"stdScmVid\":501,"
            + "\"stdTableVid\":400,\"unionId\":\"0\"},{\"stdScmVid\":501,\"stdTableNotFoundType\":\"ITEM_NOTEXIST_INSCM\","
            + "\"unionId\":\"1\"}]", out.get(out.size() - 1));
    }

    @Test
    public void namedApiGivesItsResultAsJson() throws Exception {
        // The same API runs three times: with no input it gives null, with [400] a map keyed by
        // standard and then by rank, and with an unknown name an empty string.
        List<String> out = run(OPEN, "set methodname getRankInfo", "click confirm1", "print result1",
            "text codeeditap [400]", "click confirm1", "print result1", "set methodname nosuchapi", "click confirm1",
            "print result1");
        assertEquals("result1=null", out.get(6));
        assertTrue(out.get(10).startsWith("result1={400:{51:{\"id\":51,\"rankIndex\":1,\"rankName\":\"R1\""));
        assertEquals("result1=\"\"", out.get(out.size() - 1));
    }

    @Test
    public void settingsButtonsShowTheirValues() throws Exception {
        // Cleared first so the setting shows its default value false.
        System.clearProperty("swc_hcdm_enableConstaintValidateFormImport");
        List<String> out = run(OPEN, "click buttonap", "click buttonap1",
            "set billentryvalidatebatch 500", "click buttonap1");
        assertEquals("tip: swc_hcdm_enableConstaintValidateFormImport  value = false", out.get(4));
        assertEquals("> click buttonap1", out.get(5));
        assertEquals("tip: swc_hcdm_enableAdjBillEntryValidateBatch  size = 500", out.get(out.size() - 1));
    }

    @Test
    public void checkReportsEachCheck() throws Exception {
        // The report joins the four checks with " | ", and each check fails with the ids it found.
        List<String> out = run(OPEN, "click checkdata");
        assertEquals("text codeeditap1: 1 检查主表序号映射字段升级结果，依据薪等：不通过：[[1]] | 2 检查主表序号映射字段升级结果，依据薪档："
            + "不通过：[[1]] | 3 检查第2步旧表是否还存在数据，依据旧表名：不通过：[[3]] | 4 检查第2步新表数据重复性，"
            + "依据标准表id+项目id唯一：不通过：[[2]]", out.get(4));
        assertEquals("success: 操作成功", out.get(out.size() - 1));
    }

    @Test
    public void upgradesMoveTheData() throws Exception {
        // Step 2 moves the old rows of standard 1 into the summary table, where FID 1 appears once
        // for item 101 and once for item 102, and empties the old table. Deleting FID 1 and
        // rerunning step 2 from the backup table rebuilds item 102's data.
        List<String> out = run(OPEN, "click regradeupstep2", "click regradeupstep3",
            "sql SELECT FID,FSALARYSTDITEMID FROM T_HCDM_STDSUMDATA WHERE FID = 1",
            "sql SELECT COUNT(*) N FROM T_HCDM_SALARYSTDDATA", "sql SELECT FID FROM T_HCDM_CONTRASTSUMDATA",
            "sql DELETE FROM T_HCDM_STDSUMDATA WHERE FID = 1", "set isfrombaktb true", "text codeeditap1 1",
            "click regradeupstep2", "sql SELECT FDATA FROM T_HCDM_STDSUMDATA WHERE FSALARYSTDITEMID = 102");
        assertTrue(out.containsAll(Arrays.asList("sql: FID=1 FSALARYSTDITEMID=101", "sql: FID=1 FSALARYSTDITEMID=102",
            "sql: N=0", "sql: FID=2", "sql: FID=1", "success: 操作成功")));
        assertEquals("sql: FDATA=[{\"gradeId\":11,\"rankId\":21,\"salaryCount\":500.00,\"min\":400.00,\"middle\":550.00,"
            + "\"max\":700.00}]", out.get(out.size() - 1));

        // On a fresh seed, the one-key upgrade writes standard 1's sequence map (grades 11→1,
        // 12→2, rank 21→1) and empties the contrast table.
        out = run(OPEN, "click onekeyupgrade", "sql SELECT FGRADERANKSEQMAP FROM T_HCDM_SALARYSTD WHERE FID = 1",
            "sql SELECT COUNT(*) N FROM T_HCDM_CONTRASTDATA");
        assertTrue(out.contains("success: 操作成功"));
        assertTrue(out.contains("sql: FGRADERANKSEQMAP={\"rank\":{\"21\":1},\"grade\":{\"11\":1,\"12\":2}}"));
        assertEquals("sql: N=0", out.get(out.size() - 1));
    }

    @Test
    public void maintenanceRunsEachSceneAfterTheUnlock() throws Exception {
        // The first click fails until the code is entered through checkdata. Counting the
        // successes gives six: checkdata, four runs of supperbtn and regradeupstep2.
        List<String> out = run(OPEN, "click supperbtn", "text codeeditap1 10000000000", "click checkdata",
            "text codeeditap1 DELETE FROM T_HCDM_CONTRASTSUMDATA", "click supperbtn",
            "sql SELECT COUNT(*) N FROM T_HCDM_CONTRASTSUMDATA", "set datascene 1", "click supperbtn",
            "sql SELECT FENTRYID FROM T_HCDM_STDSUMDATA", "set datascene 3", "click supperbtn",
            "sql SELECT COUNT(*) N FROM T_HCDM_SALARYSTDDATABAK", "click regradeupstep2", "set datascene 2",
            "click supperbtn", "sql SELECT FID FROM T_HCDM_STDSUMDATA");
        assertEquals("error: 执行失败，请联系管理员。", out.get(4));
        assertEquals(Arrays.asList("sql: N=0", "sql: FENTRYID=902", "sql: N=3", "sql: FID=2"), Arrays.asList(
            out.get(out.indexOf("> sql SELECT COUNT(*) N FROM T_HCDM_CONTRASTSUMDATA") + 1),
            out.get(out.indexOf("> sql SELECT FENTRYID FROM T_HCDM_STDSUMDATA") + 1),
            out.get(out.indexOf("> sql SELECT COUNT(*) N FROM T_HCDM_SALARYSTDDATABAK") + 1), out.get(out.size() - 1)));
        assertEquals(6, out.stream().filter("success: 操作成功"::equals).count());
    }

    @Test
    public void unlockCodeIsTheSetting() throws Exception {
        // With the property set, 10000000000 no longer unlocks and 20000000000 does; the finally
        // block clears the property so other tests see the default again.
        System.setProperty("swc_hcdm_srcExecuteType", "20000000000");
        try {
            List<String> out = run(OPEN, "text codeeditap1 10000000000", "click checkdata",
                "text codeeditap1 DELETE FROM T_HCDM_CONTRASTSUMDATA", "click supperbtn",
                "text codeeditap1 20000000000", "click checkdata",
                "text codeeditap1 DELETE FROM T_HCDM_CONTRASTSUMDATA", "click supperbtn");
            assertEquals("error: 执行失败，请联系管理员。", out.get(out.indexOf("> click supperbtn") + 1));
            assertEquals("success: 操作成功", out.get(out.lastIndexOf("> click supperbtn") + 1));
        } finally {
            System.clearProperty("swc_hcdm_srcExecuteType");
        }
    }

    @Test
    public void confirmLoopsChangeTheStatus() throws Exception {
        // Acknowledging first fails without a user, then without an operation count. With count 2,
        // the loop runs passes 0 and 1, and then user 32 gives up.
        List<String> out = run(OPEN, "click adjconfirm_ack", "set adjconfirm_user 31", "click adjconfirm_ack",
            "set adjconfirm_opcount 2", "click adjconfirm_ack", "set adjconfirm_user 32", "click adjconfirm_giveup",
            "set adjconfirm_user 31,32", "set adjconfirm_opcount 1", "click adjconfirm_query");
        assertEquals("tip: adjConfirm Id is null, please input adjConfirmId.", out.get(4));
        assertEquals("tip: adjConfirm opCount need >= 0, please input opCount.", out.get(7));
        assertTrue(out.get(13).matches("text adjconfirm_result: adjconfirm_ack opCount = 0 success, cost \\d+ms  \\| "
            + "adjconfirm_ack opCount = 1 success, cost \\d+ms  \\| opCount = 2 success, total cost \\d+ms "));
        // The final query covers both users and shows statuses 1 and 2 but no 0.
        String last = out.get(out.size() - 1);
        assertTrue(last.contains("{31:{\"name\":\"张三\",\"number\":\"E001\",\"title\":\"调薪确认书\","
            + "\"content\":\"您的调薪已生效。\",\"issend\":\"1\",\"confirmstatus\":\"1\"}}"));
        assertTrue(last.contains("\"confirmstatus\":\"2\"}}]adjconfirm_query opCount = 0 success"));
        assertFalse(last.contains("\"confirmstatus\":\"0\""));
    }
}
