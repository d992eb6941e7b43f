/*
 * Tests the import of detail rows for an adjustment approval bill. Each test builds an xlsx in
 * memory, uploads it to the file service, runs AdjBillEntryImpTask through the host runner and
 * reads back the error workbook the task writes. With this seed data the licence check refuses the
 * rows that pass the earlier checks. runBehindLicence therefore rebuilds the rest of the pipeline
 * by hand: it runs validateBizData, keeps rows whose only message is the licence refusal, and
 * invokes the later private checks, the conversion and the draft save by reflection. Hooks and
 * RefuseE002 are extension plugins installed with the runner's ext command.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Out;
import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileServiceHelper;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.DefaultDecAdjApprSupportPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportLoadBaseDataEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportValidateEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportWriteEntryEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportWriteEntryWithFlatStructureEvent;
import kd.swc.hcdm.business.adjapprbill.AdjPersonPackageHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;

public class AdjBillEntryImpTaskTest {

    /** Remark row, header rows (keys, kinds, names), five data rows: two good, unknown employee, missing item, duplicate. */
    private static final String[][] SHEET = {
        {"说明：带*的列必填"},
        {"dy_number", "dy_adjfile", "dy_standarditem", "dy_salbsed", "dy_grade", "dy_rank", "dy_amount"},
        {"text", "basedata", "basedata", "date", "basedata", "basedata", "decimal"},
        {"*工号", "定调薪档案", "*定调薪项目", "生效日期", "薪等", "薪档", "金额"},
        {"E001", "F1001", "基本工资", "2024-01-01", "G1", "R2", ""},
        {"E002", "", "基本工资", "2024-01-01", "G2", "R1", ""},
        {"E999", "", "基本工资", "2024-01-01", "G1", "R1", ""},
        {"E002", "", "", "2024-01-01", "G1", "R1", ""},
        {"E001", "F1001", "基本工资", "2024-01-01", "G1", "R2", ""}};

    /**
     * This is the message the licence check leaves on each row it refuses. runBehindLicence
     * compares against it to find rows that passed every earlier check.
     */
    private static final String LICENCE = "没有可用的许可：0VO5EV13=I9W / hcdm_adjfileinfo，2 人被拒绝。";

    /**
     * Parameters are space-separated name=value pairs, so no value may contain a space. A :Integer
     * or :Long suffix on a name marks the type runBehindLicence converts the value to.
     * fixRemarkHeight and fixHeadHeight match SHEET's layout, where the first data row is at index
     * 4.
     */
    private static final String PARAMS = "fixRemarkHeight:Integer=1 fixHeadHeight:Integer=4 uploadTotalNum=5 billid=1 "
        + "salaryadjrsnType=1 adjFieldCfgId:Long=1 orgId=1 orgName=华东 countryId=1 effectivedate=2024-01-01";

    /**
     * Holds seed.json, which the runner's data command reads and which several tests also read
     * directly as JSON.
     */
    private static final File DIR = new File("src/test/resources/entryimport");

    /** Each bad row keeps its first check's message, good rows get the licence's refusal, nothing is saved. */
    @Test
    public void badRowsKeepFirstMessageGoodRowsAreRefusedByLicence() throws Exception {
        // Error texts are keyed by sheet row index. Rows 4 and 5 are the good rows, 6 is the
        // unknown employee, 7 lacks the item and 8 duplicates row 4. Row 8 shows only the licence
        // message because the duplicate check runs after the licence check.
        List<String> out = runTask(upload("数据模板_定调薪明细.xlsx", SHEET));
        Map<Integer, String> errors = errorColumn(out);
        assertEquals(Arrays.asList(LICENCE, LICENCE, "工号E999：该人员在系统中不存在，请调整。", "必填项：定调薪项目未填写", LICENCE),
            Arrays.asList(errors.get(4), errors.get(5), errors.get(6), errors.get(7), errors.get(8)));
        // Every row carries a message, so the task saves nothing.
        assertTrue(out.stream().noneMatch(line -> line.startsWith("saved: ")));
    }

    /** A file without a person is asked about too, so the licence's refusal reaches its rows. */
    @Test
    public void fileWithoutPersonIsRefusedByLicence() throws Exception {
        // Copies the seed's file records and removes the person from F1001. Only that table is
        // written to a separate seed file, which is passed as an extra data command.
        JSONArray files = JSON.parseObject(new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()),
            StandardCharsets.UTF_8)).getJSONArray("hcdm_adjfileinfo");
        files.stream().map(JSONObject.class::cast).filter(file -> "F1001".equals(file.getString("number")))
            .forEach(file -> file.remove("person"));
        // Written under target so the checked-in seed.json stays unchanged.
        File seed = new File("target/entryimport-noperson.json");
        Files.write(seed.toPath(), JSON.toJSONString(Collections.singletonMap("hcdm_adjfileinfo", files)).getBytes(StandardCharsets.UTF_8));
        Map<Integer, String> errors = errorColumn(runTask(upload("数据模板_定调薪明细.xlsx", SHEET), "data " + seed.getAbsolutePath()));
        // Rows 4, 5 and 8 all belong to F1001's or E002's good data, and each still reaches the
        // licence check.
        assertEquals(Arrays.asList(LICENCE, LICENCE, LICENCE), Arrays.asList(errors.get(4), errors.get(5), errors.get(8)));
    }

    /**
     * Behind the licence check: rows that passed it go through the later checks (the duplicate is caught),
     * conversion and the draft save; they become the bill's persons with the standard matched and amounts computed.
     */
    @Test
    public void rowsBehindLicenceAreCheckedConvertedAndSaved() throws Exception {
        // Only row 8 keeps a message: it repeats row index 4, which the message reports as Excel
        // row 5.
        AdjBillEntryImpConfig behind = runBehindLicence();
        assertEquals(Collections.singletonMap(8, Arrays.asList("工号E001：定薪信息与第5行重复，同一个定调薪档案中，不允许出现重复的定调薪项目。")),
            behind.getHandler().getLogCache());
        Map<String, String> entries = new HashMap<>();
        // Each saved person is flattened to "bill file standard gradeRank stdamount amount" so
        // both can be compared as strings.
        for (DynamicObject person : Store.query("hcdm_adjapprperson")) {
            DynamicObject entry = person.getDynamicObjectCollection("entryentity").get(0);
            entries.put(person.getString("number"), person.getLong("adjapprbill.id") + " " + person.getLong("adjfile.id") + " "
                + entry.getLong("salarystd.id") + " " + entry.getString("grade.name") + entry.getString("rank.name") + " "
                + entry.getBigDecimal("stdamount").toPlainString() + " " + entry.getBigDecimal("amount").toPlainString());
        }
        // E001 is on file 1001 with G1 and R2 matched in standard 400. The blank amount cell ends
        // up equal to the standard amount, 6000.
        assertEquals("1 1001 400 G1R2 6000 6000", entries.get("E001"));
        assertEquals("1 1011 400 G2R1 8000 8000", entries.get("E002"));
        // runBehindLicence recomputes the bill's total at its end; two persons were saved.
        assertEquals(2, Store.find("hcdm_adjapprbill", 1L).getInt("totalperson"));
    }

    /** Two items share the name 基本工资 and F1011's structure holds only the second: each row saves its own structure's item. */
    @Test
    public void rowsSharingItemNameKeepTheirStructuresItem() throws Exception {
        // The seed edits add item 12 with the same name and structure 310 holding only item 12.
        // They also move the file with boid 1011 (E002's) to structure 310 and add a scheme entry
        // and standard rows for item 12, so that row can be matched.
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()), StandardCharsets.UTF_8));
        seed.getJSONArray("hsbs_standarditem").add(JSON.parseObject("{\"id\":12,\"name\":\"基本工资\"}"));
        seed.getJSONArray("hcdm_salaystructure").add(JSON.parseObject("{\"id\":310,\"name\":\"经理薪酬结构\",\"entryentity\":[{\"id\":311,\"standarditem\":12}]}"));
        seed.getJSONArray("hcdm_adjfileinfo").stream().map(JSONObject.class::cast).filter(file -> file.getLongValue("boid") == 1011L)
            .forEach(file -> file.put("salaystructure", 310));
        // getJSONObject(1) picks the second scheme record by position, so reordering seed.json
        // changes what this edits.
        seed.getJSONArray("hcdm_stdscm").getJSONObject(1).getJSONArray("entryentity").add(JSON.parseObject("{\"id\":503,"
            + "\"salstructurent\":310,\"standarditem\":12,\"salarystandard\":400,\"excesscontrol\":\"1\",\"ismatchgraderank\":\"1\",\"matchstrategy\":\"1\"}"));
        JSONObject standard = seed.getJSONArray("hcdm_salarystandard").getJSONObject(0);
        standard.getJSONArray("itementry").add(JSON.parseObject("{\"id\":402,\"standarditem\":12,\"userank\":true}"));
        standard.getJSONArray("dataentry").add(JSON.parseObject("{\"id\":415,\"standarditem\":12,\"grade\":42,\"rank\":51,"
            + "\"salarycount\":8000,\"min\":7000,\"middle\":8500,\"max\":10000}"));
        File file = new File("target/entryimport-twoitems.json");
        Files.write(file.toPath(), seed.toJSONString().getBytes(StandardCharsets.UTF_8));
        runBehindLicence("data " + file.getAbsolutePath());
        Map<String, Long> items = new HashMap<>();
        for (DynamicObject person : Store.query("hcdm_adjapprperson")) {
            items.put(person.getString("number"), person.getDynamicObjectCollection("entryentity").get(0).getLong("standarditem.id"));
        }
        // Both rows name the same item, but E001 keeps item 11 from its own structure while E002
        // gets item 12 from structure 310.
        assertEquals(Long.valueOf(11L), items.get("E001"));
        assertEquals(Long.valueOf(12L), items.get("E002"));
    }

    /** A frequency cell with spaces around a valid name is found like the name (only the licence refuses the row). */
    @Test
    public void frequencyWithSpacesIsFound() throws Exception {
        // Adds a frequency detail field and links it to the first field config, so a dy_frequency
        // column is recognised.
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()), StandardCharsets.UTF_8));
        seed.getJSONArray("hcdm_adjdetailfield").add(JSON.parseObject("{\"id\":8,\"fieldnumber\":\"frequency\",\"name\":\"频度\"}"));
        seed.getJSONArray("hcdm_adjfieldcfg").getJSONObject(0).getJSONArray("entryentity").add(JSON.parseObject("{\"id\":108,\"adjdetailfield\":8}"));
        File file = new File("target/entryimport-frequency.json");
        Files.write(file.toPath(), seed.toJSONString().getBytes(StandardCharsets.UTF_8));
        // The second data row wraps the same frequency name in spaces. The remark and kind rows
        // are reused from SHEET.
        String[][] sheet = {SHEET[0], {"dy_number", "dy_adjfile", "dy_standarditem", "dy_salbsed", "dy_grade", "dy_rank", "dy_frequency"},
            SHEET[2], {"*工号", "定调薪档案", "*定调薪项目", "生效日期", "薪等", "薪档", "频度"},
            {"E001", "F1001", "基本工资", "2024-01-01", "G1", "R2", "月"}, {"E002", "", "基本工资", "2024-01-01", "G2", "R1", " 月 "}};
        Map<Integer, String> errors = errorColumn(runTask(upload("数据模板_定调薪明细.xlsx", sheet), "data " + file.getAbsolutePath()));
        // Both rows reach the licence check, which shows that neither row got a frequency lookup
        // error.
        assertEquals(Arrays.asList(LICENCE, LICENCE), Arrays.asList(errors.get(4), errors.get(5)));
    }

    /** Progress is fed back, the status ends COMPLETED, the app-cache snapshot holds the counts. */
    @Test
    public void progressAndSnapshot() throws Exception {
        // Progress must go 0, 99, 100 and then COMPLETED, with no other progress or status lines
        // in between.
        List<String> out = runTask(upload("数据模板_定调薪明细.xlsx", SHEET));
        assertEquals(Arrays.asList("progress task-1: 0", "progress task-1: 99", "progress task-1: 100", "status task-1: COMPLETED"),
            out.stream().filter(line -> line.matches("(progress|status) task-1: .*")).collect(Collectors.toList()));
        // runTask always ends with the appcache print, so the snapshot is the last line. Five data
        // rows were read and all five failed.
        String snapshot = out.get(out.size() - 1);
        assertTrue(snapshot, snapshot.startsWith("appcache TaskProgress_task-1: {") && snapshot.contains("\"totalRows\":5")
            && snapshot.contains("\"failRows\":5") && snapshot.contains("\"successRows\":0") && snapshot.contains("\"progress\":100"));
    }

    /** The error workbook has a merged "错误信息" column, each bad row's message in red, and its URL is reported. */
    @Test
    public void errorWorkbook() throws Exception {
        List<String> out = runTask(upload("数据模板_定调薪明细.xlsx", SHEET));
        // The URL comes from the snapshot's errorLogFileUrl; this host's file service stores files
        // under target/files.
        String url = errorUrl(out);
        assertTrue(url, url.startsWith("target/files/tenant/account/hcdm/import") && url.endsWith("/导入失败_定调薪明细.xlsx"));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(url))) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            // The error column is appended directly after SHEET's seven columns, at index 7.
            int col = SHEET[1].length;
            assertEquals("错误信息", sheet.getRow(2).getCell(col).getStringCellValue());
            // With col 7, 'A'+7 is 'H', so the header cell must be merged as H3:H4, spanning row
            // indices 2 and 3.
            assertEquals("A3:A4".replace('A', (char) ('A' + col)), sheet.getMergedRegion(0).formatAsString());
            // Row index 6 is the E999 row.
            XSSFCell bad = sheet.getRow(6).getCell(col);
            assertEquals("工号E999：该人员在系统中不存在，请调整。", bad.getStringCellValue());
            assertEquals(10, bad.getCellStyle().getFont().getColor());
        }
    }

    /** An extension of the four import points that only tells it was called, as the default changes nothing. */
    public static class Hooks extends DefaultDecAdjApprSupportPlugin {

        /**
         * Each hook only prints through Out. extensionHooksAreCalled collects these lines from the
         * runner's output and from Out.lines().
         */
        @Override
        public void onImportLoadBaseData(ImportLoadBaseDataEvent event) {
            // The default plugin adds no ignored column, so the test expects "[]" here.
            Out.print("hook: onImportLoadBaseData " + event.getIgnoreColumn());
        }

        @Override
        public void onImportValidate(ImportValidateEvent event) {
            Out.print("hook: onImportValidate " + event.getErrorMsg());
        }

        @Override
        public void onImportWriteEntryWithFlatStructure(ImportWriteEntryWithFlatStructureEvent event) {
            Out.print("hook: onImportWriteEntryWithFlatStructure");
        }

        @Override
        public void onImportWriteEntry(ImportWriteEntryEvent event) {
            Out.print("hook: onImportWriteEntry");
        }
    }

    /** The four extension hooks are called, in order; the default adds nothing (no ignored column, no error). */
    @Test
    public void extensionHooksAreCalled() throws Exception {
        // Builds one ext command per extension point, each in the form "ext <interface>#<point>
        // <class>".
        String[] install = Arrays.stream(new String[] {"onImportLoadBaseData", "onImportValidate",
            "onImportWriteEntryWithFlatStructure", "onImportWriteEntry"}).map(point -> "ext "
                + IDecAdjApprExtPlugin.class.getName() + "#" + point + " " + Hooks.class.getName()).toArray(String[]::new);
        // The write-entry points are reached only by rows that get past the licence check, so
        // runBehindLicence supplies them and Out.lines() adds their printed lines. The filtered
        // list must hold each hook exactly once, in pipeline order.
        List<String> lines = new ArrayList<>(runTask(upload("数据模板_定调薪明细.xlsx", SHEET), install));
        runBehindLicence(install);
        lines.addAll(Out.lines());
        assertEquals(Arrays.asList("hook: onImportLoadBaseData []", "hook: onImportValidate {}",
            "hook: onImportWriteEntryWithFlatStructure", "hook: onImportWriteEntry"),
            lines.stream().filter(line -> line.startsWith("hook: ")).collect(Collectors.toList()));
    }

    /** An extension that reads each row's employee number from the validation event and refuses E002's rows. */
    public static class RefuseE002 extends DefaultDecAdjApprSupportPlugin {

        @Override
        public void onImportValidate(ImportValidateEvent event) {
            // getColIdMap maps column key to index. Unboxing its result means a missing dy_number
            // column would throw a NullPointerException here.
            int number = event.getColIdMap().get("dy_number");
            for (Map<Integer, String> row : event.getDataRows()) {
                if ("E002".equals(row.get(number))) {
                    // Messages are keyed by the original Excel row number, the same key the
                    // built-in checks use. The error cell therefore joins them with ";" after the
                    // row's earlier message.
                    event.getErrorMsg().computeIfAbsent(AdjBillEntryBizHelper.getOriExelRowNumber(row),
                        key -> new ArrayList<>()).add("工号E002：扩展校验不通过。");
                }
            }
        }
    }

    /** An installed extension reads the rows through the event; its error shows on the rows it names. */
    @Test
    public void extensionErrorShowsOnItsRow() throws Exception {
        // Row 5 (good E002) and row 7 (E002 without an item) get the extension message appended
        // after their first message. Row 4 (E001) is unchanged.
        Map<Integer, String> errors = errorColumn(runTask(upload("数据模板_定调薪明细.xlsx", SHEET), "ext "
            + IDecAdjApprExtPlugin.class.getName() + "#onImportValidate " + RefuseE002.class.getName()));
        assertEquals(Arrays.asList(LICENCE, LICENCE + ";工号E002：扩展校验不通过。", "必填项：定调薪项目未填写;工号E002：扩展校验不通过。"),
            Arrays.asList(errors.get(4), errors.get(5), errors.get(7)));
    }

    /** A workbook that cannot be read ends with the read error, and the task still completes. */
    @Test
    public void unreadableWorkbook() throws Exception {
        // These bytes are not a valid xlsx, so reading fails. The task prints the read error and
        // still reports COMPLETED.
        List<String> out = runTask(FileServiceHelper.upload("数据模板_损坏.xlsx", "not a workbook".getBytes()));
        assertTrue(out.contains("error: 读取Excel数据错误,详细请看日志。"));
        assertTrue(out.contains("status task-1: COMPLETED"));
    }

    /** The workbook, made here and uploaded to the file service; returns its URL. */
    private static String upload(String name, String[][] cells) throws Exception {
        // Each string becomes a string cell at the same row and column, and rows may differ in
        // length, like SHEET's one-cell remark row.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = workbook.createSheet();
            for (int r = 0; r < cells.length; r++) {
                XSSFRow row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    row.createCell(c).setCellValue(cells[r][c]);
                }
            }
            workbook.write(out);
            return FileServiceHelper.upload(name, out.toByteArray());
        }
    }

    /**
     * The order is seed, then setup (extra data or ext commands), then the task, then the
     * app-cache print. That keeps the progress snapshot as the last output line, which errorUrl
     * and progressAndSnapshot rely on.
     */
    private static List<String> runTask(String url, String... setup) throws Exception {
        List<String> commands = new ArrayList<>(Arrays.asList("data seed.json"));
        commands.addAll(Arrays.asList(setup));
        commands.add("task " + AdjBillEntryImpTask.class.getName() + " url=" + url + " " + PARAMS);
        commands.add("appcache hcdm TaskProgress_task-1");
        return Runner.run(commands, DIR);
    }

    /** The error workbook's URL, as the progress snapshot reports it. */
    private static String errorUrl(List<String> out) {
        // Cutting from the first '{' strips the prefix the appcache command prints before the
        // JSON.
        String snapshot = out.get(out.size() - 1);
        return JSON.parseObject(snapshot.substring(snapshot.indexOf('{'))).getString("errorLogFileUrl");
    }

    /** Row number to the text of the error workbook's new last column. */
    private static Map<Integer, String> errorColumn(List<String> out) throws Exception {
        Map<Integer, String> texts = new LinkedHashMap<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(errorUrl(out)))) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            // getRow and getCell are dereferenced directly, so every row up to the last must have
            // a cell in the error column.
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                texts.put(r, sheet.getRow(r).getCell(SHEET[1].length).getStringCellValue());
            }
        }
        return texts;
    }

    /**
     * Reads the workbook and runs the checks up to the licence check (validateBizData); the rows that passed every
     * earlier check (their only message is the licence's refusal) then go to the steps that follow it, as
     * validateBizData calls them, to the conversion and to the task's draft save; the bill's total is recomputed.
     */
    private static AdjBillEntryImpConfig runBehindLicence(String... setup) throws Exception {
        // This first run only loads the seed and setup; no task runs.
        List<String> commands = new ArrayList<>(Arrays.asList("data seed.json"));
        commands.addAll(Arrays.asList(setup));
        Runner.run(commands, DIR);
        Map<String, Object> params = new HashMap<>();
        // Parses PARAMS as the runner does. "adjFieldCfgId:Long=1" becomes key adjFieldCfgId with
        // Long 1, "fixHeadHeight:Integer=4" becomes Integer 4, and "orgName=华东" stays a String.
        for (String param : ("url=" + upload("数据模板_定调薪明细.xlsx", SHEET) + " " + PARAMS).split(" ")) {
            String name = param.substring(0, param.indexOf('='));
            String value = param.substring(name.length() + 1);
            params.put(name.replaceAll(":.*", ""), name.endsWith(":Integer") ? Integer.valueOf(value)
                : name.endsWith(":Long") ? (Object) Long.valueOf(value) : value);
        }
        AdjBillEntryImpConfig conf = new AdjBillEntryImpConfig(params);
        // Fills the config's data queues and data head from the uploaded workbook.
        AdjBillEntryBizHelper.asyncResolveExcel(conf);
        List<Map<Integer, String>> rows = new ArrayList<>(conf.getDataQueues());
        Map<String, Integer> cols = new LinkedHashMap<>();
        // The head row maps index to key; it is inverted here into key-to-index, the form the
        // checks take.
        conf.getDataHead().get(0).forEach((index, key) -> cols.put(key, index));
        // Gets the detail entry's properties from the bill type built for field config 1.
        DataEntityPropertyCollection props = ((EntryProp) DecAdjApprCreateGridHelper.getBillEntityType(
            EntityMetadataCache.getDataEntityType("hcdm_adjapprbill"), EntityMetadataCache.getDataEntityType("hcdm_adjapprperson"),
            1L).getProperty("adjapprdetailentry")).getItemType().getProperties();
        // Runs the checks up to the licence check and records their messages in the handler's log
        // cache.
        AdjBillEntryBizHelper.validateBizData("1", conf, rows, cols, props, null);
        // Keeps only rows whose message list is exactly the licence message. With SHEET, these are
        // rows 4, 5 and 8.
        List<Map<Integer, String>> passed = rows.stream().filter(row -> Arrays.asList(LICENCE)
            .equals(conf.getHandler().getLogCache().get(AdjBillEntryBizHelper.getOriExelRowNumber(row)))).collect(Collectors.toList());

        // A fresh config gives the later checks an empty log, so only their own messages appear.
        // Head and base data are copied from the first run.
        AdjBillEntryImpConfig behind = new AdjBillEntryImpConfig(params);
        behind.getDataHead().addAll(conf.getDataHead());
        behind.setBaseDataMap(conf.getBaseDataMap());
        Object base = behind.getBaseDataMap();
        Object handler = behind.getHandler();
        // The calls follow validateBizData's order after the licence check. Later calls use
        // earlier results: file ids feed the item-entry query, and match and structNames feed the
        // later checks.
        Object fileIds = call("getAdjFileBoId", "1", cols, passed, base, handler);
        behind.setItemEntryDataOfPage((Map) call("queryItemEntryByFileId", fileIds, 1L));
        Object match = call("matchAndSetAdjFileVersion", cols, passed, base, handler, behind);
        Object structNames = call("itemValidate", cols, passed, base, handler, match, behind);
        call("repeatDataValidate", "1", cols, passed, handler, base);
        call("stdTableValidate", "1", true, cols, passed, base, structNames, behind, props, match);
        call("countryValidate", "1", cols, passed, base, behind);
        call("bsedDateValidate", "1", cols, passed, base, handler, behind, match);

        // Loads persons for file boids 1001 and 1011, the files of E001 and E002.
        DynamicObject[] persons = AdjPersonPackageHelper.getAdjPersonDyObjs(1L, new HashSet<>(Arrays.asList(1001L, 1011L)));
        Map<Long, List<DynamicObject>> flat = AdjBillEntryBizHelper.convertFlatStructureData(behind, passed, props, persons, (Map) match);
        // saveDataToDraft is private. The first declared method with that name is taken, whatever
        // its parameters.
        Method save = Arrays.stream(AdjBillEntryImpTask.class.getDeclaredMethods())
            .filter(method -> "saveDataToDraft".equals(method.getName())).findFirst().get();
        save.setAccessible(true);
        save.invoke(new AdjBillEntryImpTask(), "1", behind, flat, persons);
        DecAdjApprGridHelper.setAdjBillTotalPersonNum(1L);
        return behind;
    }

    /**
     * Takes the first method of AdjBillEntryBizHelper with this name, ignoring parameter types. It
     * invokes with a null target, so the method must be static and the arguments must match its
     * parameters in order.
     */
    private static Object call(String name, Object... args) throws Exception {
        Method method = Arrays.stream(AdjBillEntryBizHelper.class.getDeclaredMethods())
            .filter(each -> each.getName().equals(name)).findFirst().get();
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
