/*
 * Downloads the salary-adjustment-file import template from the import start form and opens the
 * produced workbook with Apache POI. It checks the sheet order, the header comments, the hidden
 * first row, the explanation sheet, and reference sheets that hold only the data user 1001 may
 * use.
 */
package kd.swc.hcdm.formplugin.downloadtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import host.Runner;

/** The import template of salary adjustment files, downloaded from the import start form. */
public class AdjFileDownloadTemplatePluginTest {

    /** A real workbook with the explanation, the permitted reference data and the two header comments. */
    @Test
    public void templateHasExplanationReferencesAndComments() throws Exception {
        // Download is clicked once before and once after choosing template 1, and only the second
        // click's result is read.
        List<String> out = Runner.run(Arrays.asList("data list.json", "user 1001",
            "open hcdm_adjfileimptstart kd.bos.form.plugin.impt.ImportStartPlugin,"
                + "kd.swc.hcdm.formplugin.adjfile.imports.AdjFileBaseImportStartPlugin BillFormId=hcdm_adjfileinfo "
                + "ListName=定调薪档案 CustPlugin=kd.swc.hcdm.formplugin.downloadtemplate.AdjFileDownloadTemplatePlugin",
            "click downloadtemplate", "set template 1", "click downloadtemplate"), new File("src/test/resources/adjfile"));
        // Being third from the end means the second click printed exactly one line, the download
        // line.
        assertEquals("> set template 1", out.get(out.size() - 3));
        // Removing the prefix leaves a local file path that FileInputStream can open.
        String url = out.get(out.size() - 1).substring("download: ".length());
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(url))) {
            List<String> sheets = new ArrayList<>();
            workbook.forEach(sheet -> sheets.add(sheet.getSheetName()));
            assertEquals(Arrays.asList("定调薪档案基本信息", "导入说明", "薪酬管理组织", "薪酬管理属地", "薪酬标准方案", "薪酬管理人员组",
                "挂靠行政组织"), sheets);
            // The header sits on row index 3, and row 0 is hidden with zero height.
            Row header = workbook.getSheetAt(0).getRow(3);
            assertEquals("档案编号", header.getCell(0).getStringCellValue());
            assertTrue(header.getCell(0).getCellComment().getString().getString().startsWith("1.新增档案：此字段非必填；"));
            assertTrue(header.getCell(1).getCellComment().getString().getString()
                .startsWith("关联任职经历.业务编码：识别人员任职经历的唯一编码。\r\n通过新增档案页面"));
            assertTrue(workbook.getSheetAt(0).getRow(0).getZeroHeight());
            assertEquals("定调薪档案基本信息导入说明", workbook.getSheet("导入说明").getRow(0).getCell(0).getStringCellValue());
            // user 1001 may act for organisation 10 and see administrative organisation 51 only
            List<String> codes = Arrays.asList("O10", "CN", "S01", "G01", "A01");
            // The reference sheets start at index 2, after the data and explanation sheets. Each
            // has one row before its single value row, whose first cell holds the expected code.
            for (int i = 0; i < codes.size(); i++) {
                Sheet sheet = workbook.getSheetAt(i + 2);
                assertEquals(2, sheet.getPhysicalNumberOfRows());
                assertEquals(codes.get(i), sheet.getRow(1).getCell(0).getStringCellValue());
            }
        }
    }
}
