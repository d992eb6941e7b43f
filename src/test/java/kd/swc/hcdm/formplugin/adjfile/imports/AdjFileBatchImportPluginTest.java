/*
 * Checks the import of adjustment files in two ways. One is the full UI script: open the list,
 * start the import, download the template, fill its rows with upload commands and press OK. The
 * other calls checkRows and saveFiles on the plugin directly, so the saving step can be checked
 * even though the licence refusal stops it in the UI. Results are read from the printed lines and
 * from Store, which holds the data loaded by Runner.
 */
package kd.swc.hcdm.formplugin.adjfile.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** The import of adjustment files from the filled template (AdjFileBatchImportPlugin, named by the file list). */
public class AdjFileBatchImportPluginTest {

    private static final File DIR = new File("src/test/resources/adjfile");

    /**
     * Each upload command writes row:field=value cells into the downloaded template. The row
     * number before the colon becomes the row number in the import messages.
     */
    private static final String UPLOAD = "upload target/files/hcdm_adjfileimptstart_定调薪档案.xlsx ";

    /**
     * Formats stored dates as yyyy-MM-dd text so they can be compared inside one expected string.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The %d is filled with the sheet row number. The refused count in the message stays at 2 for
     * both rows, matching the two rows that pass the field checks.
     */
    private static final String LICENCE = "import row %d: 没有可用的许可：0VO5EV13=I9W / hcdm_adjfileinfo，2 人被拒绝。";

    /** The four rows of the filled template: good, good (update of F001), without organisation, organisation O20. */
    @Test
    public void faultyRowsGetMessagesGoodRowsTheLicenceRefusal() throws Exception {
        List<String> out = Runner.run(Arrays.asList("data list.json", "user 1001",
            "list hcdm_adjfilelist kd.swc.hcdm.formplugin.adjfile.AdjFileList", "op donothing_bar_import",
            "shown kd.bos.form.plugin.impt.ImportStartPlugin", "set template 1", "click downloadtemplate",
            UPLOAD + "5:empposorgrel.number=R002 5:org.number=O10 5:country.number=CN 5:empgroup.number=G01 5:firstbsed=2024-03-01",
            UPLOAD + "6:number=F001 6:empposorgrel.number=R001 6:org.number=O10 6:country.number=CN 6:empgroup.number=G01 "
                + "6:firstbsed=2023-01-01",
            UPLOAD + "7:empposorgrel.number=R001 7:country.number=CN 7:empgroup.number=G01 7:firstbsed=2024-03-01",
            UPLOAD + "8:empposorgrel.number=R002 8:org.number=O20 8:country.number=CN 8:empgroup.number=G01 8:firstbsed=2024-03-01",
            "click btnok"), DIR);
        // Rows 5 and 6 pass the checks, so both reach the licence refusal. Row 7 leaves out the
        // organisation number, and row 8 names O20, which is reported as missing or not usable.
        // Messages come in row order.
        assertEquals(Arrays.asList(String.format(LICENCE, 5), String.format(LICENCE, 6), "import row 7: 必填项：薪酬管理组织.编码未填写。",
            "import row 8: 薪酬管理组织.编码“O20”不存在或无权使用。"), out.subList(out.indexOf("> click btnok") + 1, out.size()));
        // Four files are still stored after the run, so neither the refused rows nor the faulty
        // rows added anything.
        assertEquals(4, Store.query("hcdm_adjfileinfo").size());
    }

    /** Behind the licence check: a row without a number adds a file, numbered by the code rule, with the relation's person. */
    @Test
    public void behindLicenceBlankNumberAddsFile() throws Exception {
        // A blank number makes the row an addition, and relation R002 supplies the person and
        // employee of the new file.
        Map<Integer, String> results = saveBehindLicence("", "R002");
        assertEquals(Collections.singletonMap(5, "已新增档案F003。"), results);
        // Index 4 is the entry after the four files already stored, which is where the added file
        // is expected.
        DynamicObject added = Store.query("hcdm_adjfileinfo").get(4);
        // F003 is the code-rule number. Person 12 and employee 62 come from relation R002, org 10
        // from O10, and the first start date from the row.
        assertEquals("F003 12 62 10 2024-03-01", added.getString("number") + " " + added.getLong("person.id") + " "
            + added.getLong("employee.id") + " " + added.getLong("org.id") + " " + DAY.format(added.getDate("firstbsed")));
    }

    /** Behind the licence check: the number of a file updates its current version. */
    @Test
    public void behindLicenceNumberUpdatesFile() throws Exception {
        // Giving F001 makes the row an update, so the count stays at four and the change lands on
        // file id 1.
        Map<Integer, String> results = saveBehindLicence("F001", "R001");
        assertEquals(Collections.singletonMap(5, "已更新档案F001。"), results);
        assertEquals(4, Store.query("hcdm_adjfileinfo").size());
        DynamicObject updated = Store.find("hcdm_adjfileinfo", 1L);
        // Country 1, group 41 and relation 81 are what CN, G01 and R001 resolve to. The start date
        // is replaced by the row's date.
        assertEquals("1 41 81 2024-03-01", updated.getLong("country.id") + " " + updated.getLong("empgroup.id") + " "
            + updated.getLong("empposorgrel.id") + " " + DAY.format(updated.getDate("firstbsed")));
    }

    /** Checks one row as the import does, then saves what passed, as the import does after the licence check. */
    private static Map<Integer, String> saveBehindLicence(String number, String relation) throws Exception {
        // Only loads the data and sets user 1001, so the direct plugin calls below see the same
        // store and current user as the import would.
        Runner.run(Arrays.asList("data list.json", "user 1001"), DIR);
        Map<String, String> row = new HashMap<>();
        row.put("number", number);
        row.put("empposorgrel.number", relation);
        row.put("org.number", "O10");
        row.put("country.number", "CN");
        row.put("empgroup.number", "G01");
        row.put("firstbsed", "2024-03-01");
        AdjFileBatchImportPlugin plugin = new AdjFileBatchImportPlugin();
        Map<Integer, String> failed = new HashMap<>();
        // The row is keyed by its sheet row, 5. The two empty collections are passed as they
        // stand. The failed map collects messages per row, and the returned map holds a built file
        // for each row that passed.
        Map<Integer, DynamicObject> files = plugin.checkRows(Collections.singletonMap(5, row), Collections.emptySet(),
            Collections.emptyMap(), failed);
        // The row must pass every check, or the save below would not be reached the way the import
        // reaches it.
        assertTrue(failed.isEmpty());
        // Returns one message per saved row, keyed by the same sheet row number.
        return plugin.saveFiles(files);
    }
}
