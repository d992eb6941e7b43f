/*
 * Callers chain prepare methods on one instance from newInstance and then take the workbook from
 * build. Each prepare call appends one sheet, so the sheet order is the call order. The static
 * getAdjFileInfoImportInfoEntryArray supplies the data sheet's columns, and a caller can pass it
 * as the explanation sheet's entries. The reference-sheet methods differ only in how they limit
 * the rows. Organisations are limited by permitted ids, the administrative organisations by a
 * given id set, and the rest by usableFilter. All of them go through writeReference and writeRow,
 * which share one bold style.
 */
package kd.swc.hcdm.business.imports.builder;

import java.util.Collections;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案基本信息导入模板的构造器。
 * Builds the import template of salary adjustment files, one sheet per prepare step, in the order
 * of the calls: the data sheet (first; its rows 0-2 are hidden and hold the template's identity,
 * the field keys and which fields must be filled; row 3 holds the column headers), the explanation
 * sheet, and reference sheets (number and name) of the base data the columns name, limited to what
 * the user's permitted organisations may use.
 */
public class AdjFileSXSSFWorkbookBuilder {

    private static final String PROJECT = "swc-hcdm-business";

    /** 数据页的表头行 */
    private static final int HEADER_ROW = 3;

    /**
     * POI measures column widths in units of 1/256 of a character, so this is about 24 characters
     * wide.
     */
    private static final int COLUMN_WIDTH = 24 * 256;

    /**
     * One workbook per builder, filled sheet by sheet by the prepare calls and handed out as-is by
     * build.
     */
    private final SXSSFWorkbook workbook = new SXSSFWorkbook();

    private final CellStyle boldStyle;

    /**
     * The bold style is created once and reused for every header row instead of creating a style
     * per cell.
     */
    private AdjFileSXSSFWorkbookBuilder() {
        Font bold = workbook.createFont();
        bold.setBold(true);
        boldStyle = workbook.createCellStyle();
        boldStyle.setFont(bold);
    }

    public static AdjFileSXSSFWorkbookBuilder newInstance() {
        return new AdjFileSXSSFWorkbookBuilder();
    }

    /**
     * 参考数据页：基础资料实体及其页名。
     */
    public static Propertie propertie(String entity, String caption) {
        return new Propertie(entity, caption);
    }

    /**
     * 导入说明的总体说明文字。
     */
    public static String buildAdjFileInfoImportInfoMsg() {
        return ResManager.loadKDString("1. 带*的列必须填写；2. 编码类的列填写参考页中的编码，只能使用有权限的组织可用的数据；"
            + "3. 日期格式为 yyyy-MM-dd；4. 请勿修改、删除表头及隐藏的前三行。", "AdjFileSXSSFWorkbookBuilder_0", PROJECT);
    }

    /**
     * 导入列：每行为 {字段标识, 列标题, 说明}；列标题以 * 开头的为必填。
     */
    public static String[][] getAdjFileInfoImportInfoEntryArray() {
        // Index 0 of each row feeds the hidden key row, index 1 the header and the required flag,
        // and index 2 only the explanation sheet. A column added here therefore appears on the
        // data sheet, and on the explanation sheet when this array is its entries.
        return new String[][] {
            {"number", ResManager.loadKDString("档案编号", "AdjFileBatchImportPlugin_5", "swc-hcdm-formplugin"),
                ResManager.loadKDString("新增档案时不填；更新档案时填写已有档案的编号。", "AdjFileSXSSFWorkbookBuilder_1", PROJECT)},
            {"empposorgrel.number", ResManager.loadKDString("*关联任职经历.业务编码", "AdjFileDownloadTemplatePlugin_7",
                "swc-hcdm-formplugin"),
                ResManager.loadKDString("人员任职经历的业务编码，确定档案所属的人员及任职。", "AdjFileSXSSFWorkbookBuilder_2", PROJECT)},
            {"org.number", ResManager.loadKDString("*薪酬管理组织.编码", "AdjFileSXSSFWorkbookBuilder_3", PROJECT),
                ResManager.loadKDString("见“薪酬管理组织”页。", "AdjFileSXSSFWorkbookBuilder_4", PROJECT)},
            {"country.number", ResManager.loadKDString("*薪酬管理属地.编码", "AdjFileSXSSFWorkbookBuilder_5", PROJECT),
                ResManager.loadKDString("见“薪酬管理属地”页。", "AdjFileSXSSFWorkbookBuilder_6", PROJECT)},
            {"stdscm.number", ResManager.loadKDString("薪酬标准方案.编码", "AdjFileSXSSFWorkbookBuilder_7", PROJECT),
                ResManager.loadKDString("见“薪酬标准方案”页。", "AdjFileSXSSFWorkbookBuilder_8", PROJECT)},
            {"empgroup.number", ResManager.loadKDString("*薪酬管理人员组.编码", "AdjFileSXSSFWorkbookBuilder_9", PROJECT),
                ResManager.loadKDString("见“薪酬管理人员组”页。", "AdjFileSXSSFWorkbookBuilder_10", PROJECT)},
            {"assoadminorg.number", ResManager.loadKDString("挂靠行政组织.编码", "AdjFileSXSSFWorkbookBuilder_11", PROJECT),
                ResManager.loadKDString("见“挂靠行政组织”页。", "AdjFileSXSSFWorkbookBuilder_12", PROJECT)},
            {"firstbsed", ResManager.loadKDString("*首次生效日期", "AdjFileSXSSFWorkbookBuilder_13", PROJECT),
                ResManager.loadKDString("格式 yyyy-MM-dd。", "AdjFileSXSSFWorkbookBuilder_14", PROJECT)}};
    }

    /**
     * 数据页：隐藏的模板标识、字段标识、必填标记三行，以及表头行。
     */
    public AdjFileSXSSFWorkbookBuilder prepareExportData(String routeAppId, String formId, String templateId, String plugin,
        String extenddata) {
        SXSSFSheet sheet = workbook.createSheet(ResManager.loadKDString("定调薪档案基本信息", "AdjFileSXSSFWorkbookBuilder_15",
            PROJECT));
        // Name/value pairs across ten cells of row 0, so "formId" sits in column A and its value
        // in column B, and so on.
        String[] identity = {"formId", formId, "templateId", templateId, "routeAppId", routeAppId, "plugin", plugin,
            "extenddata", extenddata};
        writeRow(sheet, 0, identity, null);
        String[][] columns = getAdjFileInfoImportInfoEntryArray();
        String[] keys = new String[columns.length];
        String[] mustInput = new String[columns.length];
        String[] captions = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            keys[i] = columns[i][0];
            captions[i] = columns[i][1];
            // A caption starting with "*" marks a required column and gives "1"; the first column,
            // "档案编号", has no star and gives "0".
            mustInput[i] = captions[i].startsWith("*") ? "1" : "0";
            sheet.setColumnWidth(i, COLUMN_WIDTH);
        }
        writeRow(sheet, 1, keys, null);
        writeRow(sheet, 2, mustInput, null);
        // The three rows are hidden by zero height, not removed, so their values stay in the file.
        // This must run after rows 0-2 are written, since getRow gives no row for an index that
        // was never created.
        for (int i = 0; i < HEADER_ROW; i++) {
            sheet.getRow(i).setZeroHeight(true);
        }
        writeRow(sheet, HEADER_ROW, captions, boldStyle);
        return this;
    }

    /**
     * 导入说明页：标题（行高 titleHeight 磅）、总体说明、各列说明。
     */
    public AdjFileSXSSFWorkbookBuilder prepareExportExplain(String title, String msg, String[][] entries, int titleHeight) {
        SXSSFSheet sheet = workbook.createSheet(ResManager.loadKDString("导入说明", "AdjFileSXSSFWorkbookBuilder_16", PROJECT));
        sheet.setColumnWidth(0, COLUMN_WIDTH);
        // Column B is three widths wide because it holds the longer notes.
        sheet.setColumnWidth(1, 3 * COLUMN_WIDTH);
        // writeRow returns the row, which lets the title height be set in points directly.
        writeRow(sheet, 0, new String[] {title}, boldStyle).setHeightInPoints(titleHeight);
        writeRow(sheet, 1, new String[] {msg}, null);
        writeRow(sheet, 2, new String[] {ResManager.loadKDString("列", "AdjFileSXSSFWorkbookBuilder_17", PROJECT),
            ResManager.loadKDString("说明", "AdjFileSXSSFWorkbookBuilder_18", PROJECT)}, boldStyle);
        // Entry rows start at row 3, below the title, the message and the column header. Only the
        // caption and the note are shown; the field key is left out.
        for (int i = 0; i < entries.length; i++) {
            writeRow(sheet, i + 3, new String[] {entries[i][1], entries[i][2]}, null);
        }
        return this;
    }

    /**
     * 组织页：有权的组织。
     */
    public AdjFileSXSSFWorkbookBuilder prepareExportBusinessOrg(IBaseDataService baseDataService, String entity,
        Propertie propertie, HasPermOrgResult permOrgs) {
        // With permission on all organisations the filter is null, meaning no limit. Otherwise it
        // lists the permitted organisations' own ids rather than what they may use.
        QFilter filter = permOrgs.hasAllOrgPerm() ? null : new QFilter("id", "in", permOrgs.getHasPermOrgs());
        writeReference(propertie.getCaption(), entity, filter);
        return this;
    }

    /**
     * 国家/地区页：有权组织可用的。
     */
    public AdjFileSXSSFWorkbookBuilder prepareExportCountry(IBaseDataService baseDataService, String entity,
        Propertie propertie, HasPermOrgResult permOrgs) {
        writeReference(propertie.getCaption(), entity, usableFilter(baseDataService, entity, permOrgs));
        return this;
    }

    /**
     * 薪酬标准方案页：有权组织可用的。
     */
    public AdjFileSXSSFWorkbookBuilder prepareExportStdScm(IBaseDataService baseDataService, String entity,
        HasPermOrgResult permOrgs) {
        // This sheet's name is fixed here rather than taken from a Propertie.
        writeReference(ResManager.loadKDString("薪酬标准方案", "AdjFileSXSSFWorkbookBuilder_19", PROJECT), entity,
            usableFilter(baseDataService, entity, permOrgs));
        return this;
    }

    /**
     * 人员组页：有权组织可用的。
     */
    public AdjFileSXSSFWorkbookBuilder prepareExportDepemp(IBaseDataService baseDataService, String entity,
        Propertie propertie, HasPermOrgResult permOrgs) {
        writeReference(propertie.getCaption(), entity, usableFilter(baseDataService, entity, permOrgs));
        return this;
    }

    /**
     * 行政组织页：有权查看的行政组织（adminOrgSet 为 null 时为全部）。
     */
    public AdjFileSXSSFWorkbookBuilder prepareExportAdminOrg(IBaseDataService baseDataService, String entity,
        Propertie propertie, HasPermOrgResult permOrgs, Set<Long> adminOrgSet) {
        // A null set lists every record; a non-null set lists only those ids.
        writeReference(propertie.getCaption(), entity, adminOrgSet == null ? null : new QFilter("id", "in", adminOrgSet));
        return this;
    }

    public SXSSFWorkbook build() {
        return workbook;
    }

    /**
     * The records any permitted organisation may use; null (no limit) with permission on all
     * organisations.
     */
    public static QFilter usableFilter(IBaseDataService baseDataService, String entity, HasPermOrgResult permOrgs) {
        if (permOrgs.hasAllOrgPerm()) {
            return null;
        }
        // An id filter over an empty list matches no record by itself and serves as the seed for
        // the or-chain. The result is therefore the union of each permitted organisation's
        // base-data filter, and with no permitted organisations nothing matches.
        QFilter filter = new QFilter("id", "in", Collections.emptyList());
        for (Long orgId : permOrgs.getHasPermOrgs()) {
            // For permitted organisations 101 and 102 the chain becomes (id in []) or usable(101)
            // or usable(102).
            filter.or(baseDataService.getBaseDataFilter(entity, orgId));
        }
        return filter;
    }

    private void writeReference(String caption, String entity, QFilter filter) {
        SXSSFSheet sheet = workbook.createSheet(caption);
        sheet.setColumnWidth(0, COLUMN_WIDTH);
        sheet.setColumnWidth(1, COLUMN_WIDTH);
        writeRow(sheet, 0, new String[] {ResManager.loadKDString("编码", "AdjFileSXSSFWorkbookBuilder_20", PROJECT),
            ResManager.loadKDString("名称", "AdjFileSXSSFWorkbookBuilder_21", PROJECT)}, boldStyle);
        // Only number and name are read, and the rows follow the query's order under the header in
        // row 0.
        DynamicObject[] records = new SWCDataServiceHelper(entity).query("number,name", new QFilter[] {filter});
        for (int i = 0; i < records.length; i++) {
            writeRow(sheet, i + 1, new String[] {records[i].getString("number"), records[i].getString("name")}, null);
        }
    }

    private static SXSSFRow writeRow(SXSSFSheet sheet, int index, String[] values, CellStyle style) {
        SXSSFRow row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            // Cell i takes values[i], and a given style is applied to every cell of the row.
            row.createCell(i).setCellValue(values[i]);
            if (style != null) {
                row.getCell(i).setCellStyle(style);
            }
        }
        return row;
    }

    /**
     * 参考数据页的基础资料实体和页名。
     */
    public static class Propertie {

        private final String entity;

        private final String caption;

        Propertie(String entity, String caption) {
            this.entity = entity;
            this.caption = caption;
        }

        public String getEntity() {
            return entity;
        }

        public String getCaption() {
            return caption;
        }
    }
}
