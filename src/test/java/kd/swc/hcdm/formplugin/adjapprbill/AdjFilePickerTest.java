package kd.swc.hcdm.formplugin.adjapprbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.Runner;

/**
 * The adjustment-file picker of the bill (hcdm_adjfilelistf7): its base date (F1) and the
 * add-person filter by the bill's reason type (D1).
 */
public class AdjFilePickerTest {

    private static final String LIST = "list hcdm_adjfilelistf7 kd.swc.hcdm.formplugin.adjapprbill.AdjFileF7FormPlugin,"
        + "kd.swc.hcdm.formplugin.adjapprbill.DecAdjAddPersonSetFilterDemoList effectiveDate=2024-03-01";

    private static List<String> run(String... commands) throws Exception {
        return Runner.run(Arrays.asList(commands), new File("src/test/resources/adjapprbill"));
    }

    /** F1: the date comes from effectiveDate; changing it clears the selection; OK returns rows and date. */
    @Test
    public void pickFilesWithBaseDate() throws Exception {
        List<String> out = run("data filepicker.json", LIST, "print datefield", "click btnok", "select 1",
            "set datefield 2024-04-01", "select 0", "click btnok");
        assertTrue(out.contains("datefield=2024-03-01"));
        assertTrue(out.contains("tip: 请选择一行数据。"));
        assertTrue(out.contains("tip: 切换日期，已选的人员将被清空。"));
        assertEquals("returned: {\"selectedRows\":[{\"primaryKeyValue\":1}],\"bsed\":\"2024-04-01\"}", out.get(out.size() - 2));
        assertEquals("closed", out.get(out.size() - 1));
    }

    /** D1: reason type 1 lists type 0, type 2 lists type 1, other types and no flag list all. */
    @Test
    public void addPersonFilterFollowsReasonType() throws Exception {
        assertTrue(run("data filepicker.json", LIST + " addPersonFlag=true billid=11").contains("list hcdm_adjfileinfo: 2 rows"));
        List<String> out = run("data filepicker.json", LIST + " addPersonFlag=true billid=12");
        assertTrue(out.contains("list hcdm_adjfileinfo: 1 rows"));
        assertTrue(out.contains("row 0: id=2 number=F002 type=1"));
        assertTrue(run("data filepicker.json", LIST + " addPersonFlag=true billid=13").contains("list hcdm_adjfileinfo: 3 rows"));
        assertFalse(run("data filepicker.json", LIST + " billid=11").contains("list hcdm_adjfileinfo: 2 rows"));
    }
}
