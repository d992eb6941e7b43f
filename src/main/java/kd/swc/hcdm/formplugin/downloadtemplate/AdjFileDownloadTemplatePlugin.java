/*
 * Builds and writes the Excel import template for adjustment-file basic information. It loads the
 * explanation text and the user's permitted organizations and administrative-organization set. A
 * builder chain then assembles the workbook, adding the explanation and the reference data for
 * organizations, countries, standards, employee groups and administrative organizations,
 * restricted by those permissions. After building, it attaches help comments to two header cells,
 * found by their text, then writes the workbook and returns what the writer's flush yields. Any
 * failure is logged and rethrown unchecked.
 */
package kd.swc.hcdm.formplugin.downloadtemplate;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.swc.hcdm.business.imports.CommonExcelWriter;
import kd.swc.hcdm.business.imports.builder.AdjFileSXSSFWorkbookBuilder;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class AdjFileDownloadTemplatePlugin extends AbstractDownloadTemplatePlugin {

    private static Log log = LogFactory.getLog(AdjFileDownloadTemplatePlugin.class);


    /**
     * Localized header text for the file number. setCellCommon matches header cells against it, so
     * it must equal the text the builder writes.
     */
    private static String STATIC_ADJFILENUMBER() {
        return ResManager.loadKDString("档案编号", "AdjFileBatchImportPlugin_5",
                "swc-hcdm-formplugin");
    }

    /**
     * Localized header text for the linked job-experience business number, matched the same way.
     */
    private static String STATIC_BIZNUMBER() {
        return ResManager.loadKDString("*关联任职经历.业务编码",
                "AdjFileDownloadTemplatePlugin_7", "swc-hcdm-formplugin");
    }

    @Override
    public String export(String templateId, String routeAppId, String formId, String plugin, String extenddata, String fileName) {
        try{
            // With a blank template id no workbook is built and an empty string is returned.
            if(!StringUtils.isNotBlank(templateId)){
                return "";
            }
            String title = ResManager.loadKDString("定调薪档案基本信息导入说明", "AdjFileDownloadTemplatePlugin_6", "swc-hcdm-formplugin");
            String importInfoMsg = AdjFileSXSSFWorkbookBuilder.buildAdjFileInfoImportInfoMsg();
            String[][] importInfoEntryArray = AdjFileSXSSFWorkbookBuilder.getAdjFileInfoImportInfoEntryArray();
            IBaseDataService baseDataService = (IBaseDataService) this.getModel().getService(IBaseDataService.class);
            // The same permission result is passed to every reference-data step so each sheet
            // lists only permitted entries.
            HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28", "0VO5EV13=I9W", "hcdm_adjfileinfo", "47156aff000000ac");
            // An extra restriction that only the administrative-organization step receives.
            Set<Long> adminOrgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("0VO5EV13=I9W", "hcdm_adjfileinfo", "47156aff000000ac", "assoadminorg");
            // Each prepare step adds its content to the builder, and build() produces the workbook
            // that the header comments are added to.
            SXSSFWorkbook wb = AdjFileSXSSFWorkbookBuilder.newInstance()
                    .prepareExportData(routeAppId, formId, templateId, plugin, extenddata)
                    .prepareExportExplain(title, importInfoMsg, importInfoEntryArray, 22)
                    .prepareExportBusinessOrg(baseDataService, "bos_org", AdjFileSXSSFWorkbookBuilder.propertie("bos_org", ResManager.loadKDString("薪酬管理组织", "AdjFileDownloadTemplatePlugin_4",
                            "swc-hcdm-formplugin")), permOrgs)
                    .prepareExportCountry(baseDataService, "bd_country", AdjFileSXSSFWorkbookBuilder.propertie("bd_country",ResManager.loadKDString("薪酬管理属地", "AdjFileDownloadTemplatePlugin_1",
                            "swc-hcdm-formplugin")), permOrgs)
                    .prepareExportStdScm(baseDataService, "hcdm_stdscm", permOrgs)
                    .prepareExportDepemp(baseDataService, "hbss_empgroup", AdjFileSXSSFWorkbookBuilder.propertie("hbss_empgroup",ResManager.loadKDString("薪酬管理人员组", "AdjFileDownloadTemplatePlugin_2",
                            "swc-hcdm-formplugin")), permOrgs)
                    .prepareExportAdminOrg(baseDataService, "haos_adminorghr", AdjFileSXSSFWorkbookBuilder.propertie("haos_adminorghr",ResManager.loadKDString("挂靠行政组织", "AdjFileDownloadTemplatePlugin_3",
                            "swc-hcdm-formplugin")), permOrgs, adminOrgSet)
                    .build();
            // Runs after build because it looks up the header cells the builder has already
            // written.
            setCellCommon(wb);
            CommonExcelWriter excelWriter = new CommonExcelWriter(wb);
            return excelWriter.flush(this.getView().getModel().getDataEntityType(), fileName);
        }catch(Exception e){
            // Only the message is logged, and the original exception is kept as the cause of the
            // rethrown one.
            log.error("export template error: {}",e.getMessage());
            throw new RuntimeException(e);
        }
    }


    private void setCellCommon(SXSSFWorkbook wb) {
        // Treats row 3 of the first sheet as the field header row holding the column titles.
        SXSSFRow fieldRow = wb.getSheetAt(0).getRow(3);
        // Reads cells by index up to the physical cell count, which assumes the header cells run
        // from index 0 without gaps.
        for(int i = 0; i < fieldRow.getPhysicalNumberOfCells(); ++i) {
            SXSSFCell cell = fieldRow.getCell(i);
            String value = cell.getStringCellValue();
            if (SWCStringUtils.equals(STATIC_ADJFILENUMBER(), value)) {
                // Only the second text argument is given for this comment, which explains when the
                // number is optional and when it is required.
                addXSSFComment(cell, null, ResManager.loadKDString("1.新增档案：此字段非必填；\r\n2.更新档案：此字段必填，可从已建立的人员定调薪档案基本信息处查找档案编号信息", "AdjFileDownloadTemplateComment_1",
                        "swc-hcdm-formplugin"));
            }
            // A plain if rather than else-if, so every cell is checked against both header texts.
            if (SWCStringUtils.equals(STATIC_BIZNUMBER(), value)) {
                addXSSFComment(cell, ResManager.loadKDString("关联任职经历.业务编码：识别人员任职经历的唯一编码。", "AdjFileDownloadTemplateComment_2",
                        "swc-hcdm-formplugin"), ResManager.loadKDString("\r\n通过新增档案页面- -人员弹窗及导入模板“人员及关联任职经历.业务编码”页中查找；", "AdjFileDownloadTemplateComment_0",
                        "swc-hcdm-formplugin"));
            }
        }
    }


}
