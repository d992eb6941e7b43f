/*
 * Reads an uploaded Excel sheet of adjustment bill entries and runs business checks on the parsed
 * rows. asyncResolveExcel streams the sheet into the shared AdjBillEntryImpConfig, sending header
 * rows to its data head and non-empty data rows to its data queue. validateBizData takes a batch
 * of those rows and runs a fixed chain of checks, which report failures through the config's
 * ProgressHandler keyed by original Excel row number. getAdjFileBoId skips rows already in the
 * handler's log cache, so it relies on running after the earlier checks in that chain.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.xml.rpc.holders.StringHolder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.adj.PersonQueryParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.adjapprbill.AdjBillEntryImpHelper;
import kd.swc.hcdm.business.adjapprbill.AdjPersonPackageHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.adjfieldcfg.AdjDetailFieldMappingHelper;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.adjapprbill.flatstructure.DetailFlatStructureService;
import kd.swc.hcdm.business.adjapprbill.matchbsed.MatchOperate;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipHelper;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipVo;
import kd.swc.hcdm.business.converter.DecimalConverter;
import kd.swc.hcdm.business.imports.perm.IPermissionHandler;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.common.enums.AdjFileStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AdjBillEntryBizHelper {

    /**
     * Required column keys passed whole, as one comma-separated string, to mustInputFieldValidate
     * when salaryadjrsnType is DECATTRTYPE.
     */
    private static String fixSalMustCol = "dy_number,dy_standarditem";

    /**
     * Same as the DECATTRTYPE list plus dy_calctype; used when salaryadjrsnType is ADJATTRTYPE.
     */
    private static String adjSalMustCol = "dy_number,dy_standarditem,dy_calctype";

    private static String gradeAndRank = "dy_grade,dy_rank";

    private static String baseDataNameProp = "dy_standarditem,dy_frequency,dy_grade,dy_rank,dy_currency";

    /**
     * Created once at class load, so every import shares this service and the metadata lookup
     * below.
     */
    private static SWCDataServiceHelper adjPersonService =
            new SWCDataServiceHelper("hcdm_adjapprperson");
    private static MainEntityType adjPersonEntity =
            MetadataServiceHelper.getDataEntityType("hcdm_adjapprperson");
    /**
     * Loaded once during class initialization and shared by all imports.
     */
    private static Map<String, Long> comparaConCfg = AdjDetailFieldMappingHelper.getAdjDetailFieldToContrastCfg();

    private static String personProperty = "job,position,stdposition,joblevel,jobgrade,laborreltype,laborrelstatus,jobscm,jobseq,jobfamily,jobclass,"
            + "projectteam,postype,departmenttype,admindivision,workplace,industrytype,operationequal,eocpquallevel,protitle,"
            + "protitlelevel,protitletype,pocpquallevel,ocpqual,schooltype,diploma,religion,nationality";

    /**
     * Reads the attachment at param "url" and fills the config: rows below fixRemarkHeight are
     * dropped, rows from fixRemarkHeight up to fixHeadHeight become header maps, and later
     * non-empty rows are queued as column-index-to-text maps.
     */
    public static void asyncResolveExcel(AdjBillEntryImpConfig conf) {
        String url = String.valueOf(conf.getParam().get("url"));
        // These unboxing casts run before the try block, so a missing or non-Integer height throws
        // directly instead of being wrapped in the KDBizException below.
        int fixRemarkHeight = (Integer) conf.getParam().get("fixRemarkHeight");
        int fixHeadHeight = (Integer) conf.getParam().get("fixHeadHeight");
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)) {
            // Marked before reading starts, so the flag is set even if the read later fails.
            conf.setResolveBegin(true);
            ExcelReader excelReader = new ExcelReader();
            excelReader.read(in, new SheetHandler() {

                public void handleRow(SheetHandler.ParsedRow row) {
                    int rowNum = row.getRowNum();
                    // Example with fixRemarkHeight 1 and fixHeadHeight 4: row 0 is skipped, rows 1
                    // to 3 become three header maps, and rows from 4 onward are data.
                    if (rowNum < fixRemarkHeight) {
                        return; // 前N行为备注行,不解析
                    }
                    if (fixRemarkHeight <= rowNum && rowNum < fixHeadHeight) { // 表头数据
                        // validateBizData reads header maps 0 and 2, so the header band needs at
                        // least three rows.
                        conf.getDataHead().add(row.getData());
                    } else if (!row.isEmpty()) { // 数据记录
                        Map<Integer, String> rowData = row.getData();
                        // 记录原始Excel行号
                        rowData.put(2199, String.valueOf(row.getRowNum()));
                        // Key 2199 is stored in the same map as the cell columns, so it travels
                        // with the row through the queue.
                        conf.getDataQueues().add(rowData);
                    }
                    // 队列积压过多时暂停解析
                    if (conf.getDataQueues().size() >= 9000) {
                        // Once 9000 or more rows are queued, every further row handled, empty ones
                        // included, waits one second; an interrupt keeps the thread's interrupt
                        // flag and ends parsing.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            logger.error(e);
                            Thread.currentThread().interrupt();
                            throw new IllegalStateException(e);
                        }
                    }
                }
            });
            // Reached only when the whole sheet was read without an exception; on failure this
            // flag stays unset and a KDBizException is thrown instead.
            conf.setResolveEnd(true);
        } catch (Exception ex) {
            logger.error("AdjBillEntryImpTask.resolveExcel error:", ex);
            // The cause is logged in full above, while the user sees only a localized generic
            // message.
            throw new KDBizException(ex,
                    new ErrorCode("", ResManager.loadKDString("读取Excel数据错误,详细请看日志。",
                            "AdjBillEntryImpTask_4", "swc-hcdm-formplugin", new Object[0])),
                    new Object[0]);
        }
    }

    /**
     * Runs the checks in a fixed order, each recording row errors on the handler, and returns the
     * file version match per row from matchAndSetAdjFileVersion. startTime is reset after each
     * step so each log line shows that step's own time, and beginTime gives the total.
     */
    public static Map<String, AdjfileMatchResult> validateBizData(String salaryadjrsnType, AdjBillEntryImpConfig conf,
                                                                  List<Map<Integer, String>> dataRows, Map<String, Integer> colKeyIndexMap,
                                                                  DataEntityPropertyCollection propColl, Set<String> ignoreColumn) {
        ProgressHandler handler = conf.getHandler();
        long beginTime = System.currentTimeMillis();
        long startTime = System.currentTimeMillis();
        // Header row 0 maps column index to field key and header row 2 maps column index to
        // display name.
        Map<Integer, String> colIdToFileMap = conf.getDataHead().get(0);
        Map<Integer, String> colIdToNameMap = conf.getDataHead().get(2);
        Map<String, Object> params = conf.getParam();
        QFilter[] adjFilePermFilter = conf.getAdjFilePermissionFilter();
        // orgId and orgName come from params through toString, so a missing entry throws a
        // NullPointerException.
        Long orgId = Long.valueOf(params.get("orgId").toString());
        String orgName = params.get("orgName").toString();
        // Starts empty and is filled by loadBaseDataWithPermission.
        Map<String, IPermissionHandler> map = Maps.newHashMap();
        Map<String, Map<String, List<DynamicObject>>> baseDataMap = conf.getBaseDataMap();
        // Frequency cells are trimmed in place, so every lookup and comparison below uses the name.
        Integer frequencyIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("frequency"));
        if (frequencyIndex != null) {
            dataRows.forEach(row -> row.computeIfPresent(frequencyIndex, (index, text) -> text.trim()));
        }
        // 基础资料校验、档案权限校验
        loadBaseDataWithPermission(colIdToFileMap, dataRows, propColl, map, baseDataMap, ignoreColumn);
        logger.info(" loadBaseDataWithPermission use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();

        boolean isGradeRankValidate = false;
        // 必填列校验
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType)) {
            // Only the two known reason types get a required-column check; any other type skips
            // it, and only DECATTRTYPE turns on the grade and rank check in stdTableValidate.
            mustInputFieldValidate(fixSalMustCol, colIdToFileMap, colKeyIndexMap, dataRows, baseDataMap, handler,
                    propColl, colIdToNameMap);
            isGradeRankValidate = true;
        } else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(salaryadjrsnType)) {
            mustInputFieldValidate(adjSalMustCol, colIdToFileMap, colKeyIndexMap, dataRows, baseDataMap, handler,
                    propColl, colIdToNameMap);
        }
        logger.info(" mustInputFieldValidate use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();

        // 档案校验
        importAdjfileValidate(salaryadjrsnType, colKeyIndexMap, dataRows, baseDataMap, handler, orgId, orgName,
                adjFilePermFilter);
        logger.info(" importAdjfileValidate use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        // Collects file ids only from rows not yet rejected by the earlier checks, and also flags
        // duplicate file-and-item rows.
        Set<Long> fileIds = getAdjFileBoId(salaryadjrsnType, colKeyIndexMap, dataRows, baseDataMap, handler);

        // 调薪单薪资项目
        Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage = queryItemEntryByFileId(fileIds,
                Long.parseLong((String) params.get("billid")));
        // Stored on the config before matchAndSetAdjFileVersion, which receives the same config.
        conf.setItemEntryDataOfPage(itemEntryDataOfPage);
        // 自动选出档案版本
        Map<String, AdjfileMatchResult> matchResultMap = matchAndSetAdjFileVersion(colKeyIndexMap,
                dataRows, baseDataMap, handler, conf);
        logger.info(" matchAdjFileVersion use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        // 项目校验
        Map<Integer, String> indexToStructNameMap = itemValidate(colKeyIndexMap, dataRows, baseDataMap, handler,
                matchResultMap, conf);
        logger.info(" itemValidate use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();

        // 重复数据校验
        repeatDataValidate(salaryadjrsnType, colKeyIndexMap, dataRows, handler, baseDataMap);
        logger.info("repeatDataValidate use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();

        // 工资标准表校验
        stdTableValidate(salaryadjrsnType, isGradeRankValidate, colKeyIndexMap, dataRows, baseDataMap,
                indexToStructNameMap, conf, propColl, matchResultMap);
        logger.info(" stdTableValidate use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        // params "countryId" and "billid" are cast to String, so they must be stored as strings.
        String countryId = (String) params.get("countryId");
        // 国家校验
        countryValidate(countryId, colKeyIndexMap, dataRows, baseDataMap, conf);
        logger.info(" countryValidate use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();

        // 调薪生效基准日期
        bsedDateValidate(salaryadjrsnType, colKeyIndexMap, dataRows, baseDataMap, handler, conf, matchResultMap);
        logger.info(" bsedDateValidate use time:{}", System.currentTimeMillis() - startTime);

        logger.info("AdjBillEntryBizHelper.validateBizData use total time:{}", System.currentTimeMillis() - beginTime);
        return matchResultMap;
    }

    /**
     * Returns the ids of the adjustment files named in valid rows, while recording an error for
     * any row repeating an earlier row's file number and standard item. Returns an empty set when
     * the base data holds no adjfile entries.
     */
    private static Set<Long> getAdjFileBoId(String salaryadjrsnType, Map<String, Integer> colKeyIndexMap,
                                            List<Map<Integer, String>> dataRows, Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                            ProgressHandler handler) {
        // %1$s takes the employee number and %2$s the display row number of the first occurrence.
        String repeatMsg = AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType) ?
                ResManager.loadKDString("工号%1$s：定薪信息与第%2$s行重复，同一个定调薪档案中，不允许出现重复的定调薪项目。",
                        "AdjBillEntryBizHelper_25", "swc-hcdm-formplugin", new Object[0]) :
                ResManager.loadKDString("工号%1$s：调薪信息与第%2$s行重复，同一个定调薪档案中，不允许出现重复的定调薪项目。",
                        "AdjBillEntryBizHelper_51", "swc-hcdm-formplugin", new Object[0]);
        String adjFileKey = DecAdjApprCreateGridHelper.buildKey("adjfile");
        // <adjfile,list>
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get(adjFileKey);
        if (MapUtils.isEmpty(adjFileDataMap)) {
            return Collections.emptySet();
        }
        Set<Long> resultSet = Sets.newHashSetWithExpectedSize(dataRows.size());
        Integer fileIdx = colKeyIndexMap.get(adjFileKey);
        Integer standardItemIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("standarditem"));
        Integer employeeIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("number"));

        Map<String, Integer> firstRowKey = Maps.newHashMapWithExpectedSize(dataRows.size());
        for (int index = 0; index < dataRows.size(); index++) {
            Map<Integer, String> row = dataRows.get(index);
            Integer rowNumber = getOriExelRowNumber(row);
            if (handler.getLogCache().containsKey(rowNumber)) {
                continue;
            }

            String employeeNumber = row.get(employeeIndex);
            String adjFileNumber = row.get(fileIdx);
            String salItem = row.get(standardItemIndex);

            // 校验excel中导入数据是否重复
            if (StringUtils.isNotBlank(adjFileNumber) && StringUtils.isNotBlank(salItem)) {
                // A row with a blank file number or a blank item skips the duplicate check but
                // still has its file looked up.
                String key = adjFileNumber + "_" + salItem;
                // A duplicate is reported and skipped, so its file id is not collected from that
                // row.
                if (firstRowKey.get(key) != null) {
                    handler.putRowError(rowNumber,
                            String.format(Locale.ROOT, repeatMsg, employeeNumber, firstRowKey.get(key)));
                    continue;
                }
                // Stores the display row number, one more than the stored row number. For example,
                // if file F01 with item S1 first appears with row number 5, a later F01_S1 row is
                // reported as repeating row 6.
                firstRowKey.put(key, rowNumber + 1);
            }

            // 薪资档案
            List<DynamicObject> objectList = adjFileDataMap.get(adjFileNumber);
            // Only the first matched record's id is used when a file number maps to several
            // records.
            if (CollectionUtils.isNotEmpty(objectList)) {
                resultSet.add(objectList.get(0).getLong("id"));
            }
        }
        return resultSet;
    }

    /**
     * Loads the adjustment person records of bill adjBillId for the given files and returns, per
     * file id, that file's item entry rows keyed by standard item id. An empty id set returns an
     * empty map without querying.
     */
    private static Map<Long, Map<Long, DynamicObject>> queryItemEntryByFileId(Set<Long> fileIds, Long adjBillId) {
        if (CollectionUtils.isEmpty(fileIds)) {
            return Collections.emptyMap();
        }

        AdjApprPerQueryParam adjApprPerQueryParam = new AdjApprPerQueryParam();
        adjApprPerQueryParam.setAdjApprBillId(adjBillId);
        adjApprPerQueryParam.setAdjFileIds(fileIds);
        DynamicObject[] adjApprPersonData =
                DecAdjApprGridHelper.getAdjApprPersonData("id,adjapprbill,adjfile,standarditem,salbsed,salbsled", adjApprPerQueryParam);

        //<adjFileId,<standarditem,DynamicObject>>
        Map<Long, Map<Long, DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(adjApprPersonData.length);

        for (DynamicObject adjApprPerson : adjApprPersonData) {
            long fileId = adjApprPerson.getLong("adjfile.id");
            // Records without a positive file id are skipped.
            if (fileId <= 0L) {
                continue;
            }

            // Records sharing a file id merge into one inner map, and a later entry for the same
            // standard item replaces the earlier one.
            Map<Long, DynamicObject> valueMap = resultMap.computeIfAbsent(fileId, val -> Maps.newHashMap());
            DynamicObjectCollection itemEntry = adjApprPerson.getDynamicObjectCollection("entryentity");
            for (DynamicObject itemRow : itemEntry) {
                long itemId = itemRow.getLong("standarditem.id");
                // Entry rows without a positive standard item id are left out.
                if (itemId > 0L) {
                    valueMap.put(itemId, itemRow);
                }
            }
        }

        return resultMap;
    }

    /*
     * Validates the effective and expiry dates of imported salary-adjustment entry rows and matches
     * each row to an adjustment-file version. For every row, each date comes from its Excel cell if
     * present, else from the entry already on the page for the same file id and item id, else from a
     * default: the bill's page date for the start, the maximum expiry date for the end.
     * matchAndSetAdjFileVersion returns match results keyed by file boid, item id and both formatted
     * dates, and bsedDateValidate takes that map and checks date order per reason type. Rows already
     * in the handler's log cache are skipped everywhere, and every problem goes to handler.putRowError
     * under the original Excel row number.
     */

    /**
     * Stateless holder of static helpers; the only field is the shared logger.
     */

    /**
     * Runs in two passes: the first gathers file boid to item ids for rows whose dates and base
     * data resolve, and the second checks each remaining row. If the first pass gathers nothing,
     * the method returns without reporting any error. The DEC type compares each start date
     * against the latest record per file boid, and the ADJ type compares per file boid and item
     * id. Any other salaryadjrsnType gets no checks beyond the first pass.
     */
    private static void bsedDateValidate(String salaryadjrsnType, Map<String, Integer> colKeyIndexMap, List<Map<Integer, String>> dataRow, Map<String, Map<String, List<DynamicObject>>> baseDataMap, ProgressHandler handler,
                                         AdjBillEntryImpConfig conf, Map<String, AdjfileMatchResult> adjfileMatchResultMap) {
        // Page entries keyed first by file id, then by item id, used to fill dates that the Excel
        // row leaves out.
        Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage = conf.getItemEntryDataOfPage();
        String decAfterNearestDate = ResManager.loadKDString("工号（%1$s）：定调薪生效日期（%2$s）必须大于上一次定调薪生效日期（%3$s）。", "AdjBillEntryBizHelper_47", "swc-hcdm-formplugin", new Object[0]);
        String dateFormatMsg = ResManager.loadKDString("工号%s：生效日期格式填写有误，请填写正确的格式。", "AdjBillEntryBizHelper_32", "swc-hcdm-formplugin", new Object[0]);
        // Same resource key and text as decAfterNearestDate; this copy is used only in the ADJ
        // branch.
        String adjAfterNearestDate = ResManager.loadKDString("工号（%1$s）：定调薪生效日期（%2$s）必须大于上一次定调薪生效日期（%3$s）。", "AdjBillEntryBizHelper_47", "swc-hcdm-formplugin", new Object[0]);

        // Column indexes may be null when the sheet lacks that column; getDateFromExcelOrPage then
        // reads the page value or the default instead.
        String keyAdjFile = DecAdjApprCreateGridHelper.buildKey("adjfile");
        String keyNumber = DecAdjApprCreateGridHelper.buildKey("number");
        Integer adjFileIndex = colKeyIndexMap.get(keyAdjFile);
        Integer empNumIndex = colKeyIndexMap.get(keyNumber);

        String keyItem = DecAdjApprCreateGridHelper.buildKey("standarditem");
        String keySalbsed = DecAdjApprCreateGridHelper.buildKey("salbsed");
        String keySalbsled = DecAdjApprCreateGridHelper.buildKey("salbsled");
        Integer itemIndex = colKeyIndexMap.get(keyItem);
        Integer salBsedIndex = colKeyIndexMap.get(keySalbsed);
        Integer salBsledIndex = colKeyIndexMap.get(keySalbsled);
        // Base data maps go from the number typed in the cell to the matching objects, and only
        // the first match is used below; for the item, the one getRowItems gives for the row.
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get(keyItem);
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get(keyAdjFile);

        // Keyed by file boid rather than id, because the record queries below look up history by
        // boid.
        Map<Long, Set<Long>> fileBoidToItemIdMap = new HashMap<>(16);

        // 最大失效日期
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();
        // Default start date for rows with neither an Excel value nor a page value.
        Date billEffectiveDate = AdjBillEntryBizHelper.getDefaultBsedOnPage(conf);
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            // A row that already failed an earlier check is not validated again, so it gets no
            // further messages.
            if (handler.getLogCache().containsKey(AdjBillEntryBizHelper.getOriExelRowNumber(row))) {
                continue;
            }
            String fileNum = row.get(adjFileIndex);
            String itemNum = row.get(itemIndex);
            DynamicObject fileObj = adjFileDataMap.get(fileNum).get(0);
            DynamicObject itemObj = getRowItems(itemDataMap, itemNum, row).get(0);
            // 拿导入行对应的分录行对象 页面上的
            DynamicObject entryRowObject = getEntryRowObject(fileObj, itemObj, itemEntryDataOfPage);
            // Example: a blank start cell with no page entry yields billEffectiveDate, and an
            // unparseable end cell yields maxBsled.
            Date entBsed = getDateFromExcelOrPage(row, salBsedIndex, entryRowObject, "salbsed", billEffectiveDate);
            Date entBsled = getDateFromExcelOrPage(row, salBsledIndex, entryRowObject, "salbsled", maxBsled);

            // Only rows with both dates and both objects resolved take part in the record query.
            if (entBsed != null && entBsled != null && fileObj != null && itemObj != null) {
                Set<Long> itemSet = fileBoidToItemIdMap.computeIfAbsent(fileObj.getLong("boid"), val -> new HashSet<>(16));
                itemSet.add(itemObj.getLong("id"));
            }
        }

        if (MapUtils.isEmpty(fileBoidToItemIdMap)) {
            return;
        }
        // 处理时效性
        AdjFileApplicationService adjFileApplicationService = DomainFactory.getInstance(AdjFileApplicationService.class);
        // DEC type: the bound is the latest record date of the whole file, regardless of item.
        if(AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType)){
            // 按照fileboid 获取最大的失效日期
            Map<Long, Date> maxDisableDate = adjFileApplicationService.getMaxBsedOfRecordForDecType(fileBoidToItemIdMap.keySet());
            logger.info("maxDisableDate is{}", JSON.toJSONString(maxDisableDate));
            for (int i = 0; i < dataRow.size(); i++) {
                Map<Integer, String> row = dataRow.get(i);
                Integer rowNumIndex = AdjBillEntryBizHelper.getOriExelRowNumber(row);
                if (handler.getLogCache().containsKey(rowNumIndex)) {
                    continue;
                }
                DynamicObject fileObj = adjFileDataMap.get(row.get(adjFileIndex)).get(0);
                DynamicObject itemObj = getRowItems(itemDataMap, row.get(itemIndex), row).get(0);
                // 拿导入行对应的分录行对象 页面上的
                DynamicObject entryRowObject = getEntryRowObject(fileObj, itemObj, itemEntryDataOfPage);
                // Dates are resolved again exactly as in the first pass, so the key built below
                // uses the same values.
                Date entBsed = getDateFromExcelOrPage(row, salBsedIndex, entryRowObject, "salbsed", billEffectiveDate);
                Date entBsled = getDateFromExcelOrPage(row, salBsledIndex, entryRowObject, "salbsled", maxBsled);
                String empNum=row.get(empNumIndex);
                // A null start date can only come from a null default, and it is reported with the
                // date-format message.
                if (entBsed == null) {
                    handler.putRowError(rowNumIndex,  String.format(Locale.ROOT, dateFormatMsg, empNum));
                    continue;
                }

                String formatEntBsed = SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd");
                String formatEntBsled= SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd");

                // Equal start and end dates pass, since compareTo returns 0; an end date earlier
                // than the start adds an error.
                if(entBsled.compareTo(entBsed)<0){
                    handler.putRowError(rowNumIndex, String.format(Locale.ROOT, ResManager.loadKDString("工号（%1$s）：定调薪生效日期（%2$s）不能大于失效日期（%3$s）。", "DecAdjApprBaseValidator_15", "swc-hcdm-opplugin", new Object[0]), empNum, formatEntBsed,formatEntBsled));
                }
                if (fileObj != null && itemObj != null) {
                    // A match result without a version reports its own message and skips the
                    // prior-date check; a missing result lets the row go on.
                    if (!adjfileMatchResultMap.isEmpty()) {
                        // 按 fileBoId、itemId、生效日期、失效日期组合的键取匹配结果
                        String unionId = AdjBillEntryBizHelper.getAdjFileMatchUnionId(fileObj.getString("boid"), itemObj.getString("id"), SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd"), SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd"));
                        AdjfileMatchResult adjfileMatchResult = adjfileMatchResultMap.get(unionId);
                        if (null != adjfileMatchResult && null == adjfileMatchResult.getAdjfileVersion()) {
                            handler.putRowError(rowNumIndex,
                                    AdjFileApplicationService.msgNoPrefix(adjfileMatchResult));
                            continue;
                        }
                    }
                    // The file boid is looked up twice; a file with no stored record leaves the
                    // row unchecked here.
                    if (!maxDisableDate.isEmpty() && null != maxDisableDate.get(fileObj.getLong("boid")) ) {
                        Date disableDate = maxDisableDate.get(fileObj.getLong("boid"));
                        logger.info("empNumber is:{},excelEffectDate is:{}, adjfile disableDate is:{}",empNum,SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd"),SWCDateTimeUtils.format(disableDate, "yyyy-MM-dd"));
                        // 生效日期必须大于上一次定调薪生效日期
                        if (!entBsed.after(disableDate)) {
                            // Both dates are formatted with the format of the bsed field of
                            // hcdm_salaryadjrecord, not the fixed yyyy-MM-dd used above.
                            String bsedStr = HRInteDateTimeUtil.formatDate("hcdm_salaryadjrecord", "bsed", entBsed);
                            String disableDateStr = HRInteDateTimeUtil.formatDate("hcdm_salaryadjrecord", "bsed", disableDate);
                            handler.putRowError(rowNumIndex, String.format(Locale.ROOT, decAfterNearestDate,empNum, bsedStr, disableDateStr));
                        }
                    }
                }



            }
        } else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(salaryadjrsnType)) {
            // ADJ type: nested map from file boid to item id to the latest record date, queried
            // with the collected item sets.
            Map<Long, Map<Long, Date>> maxBsedOfFileForAdjBill = adjFileApplicationService.getMaxBsedOfRecordForAdjType(fileBoidToItemIdMap);
            logger.info("maxBsedOfFileForAdjBill is{}", JSON.toJSONString(maxBsedOfFileForAdjBill));
            for (int i = 0; i < dataRow.size(); i++) {
                Map<Integer, String> row = dataRow.get(i);
                Integer rowNumIndex = AdjBillEntryBizHelper.getOriExelRowNumber(row);
                if (handler.getLogCache().containsKey(rowNumIndex)) {
                    continue;
                }
                DynamicObject fileObj = adjFileDataMap.get(row.get(adjFileIndex)).get(0);
                DynamicObject itemObj = getRowItems(itemDataMap, row.get(itemIndex), row).get(0);
                // 拿导入行对应的分录行对象 页面上的
                DynamicObject entryRowObject = getEntryRowObject(fileObj, itemObj, itemEntryDataOfPage);
                Date excelEffectDate = getDateFromExcelOrPage(row, salBsedIndex, entryRowObject, "salbsed", billEffectiveDate);
                // Only the end date falls back to maxBsled; a null start date is reported just
                // below.
                Date entBsled = getDateFromExcelOrPage(row, salBsledIndex, entryRowObject, "salbsled", maxBsled);
                String empNum=row.get(empNumIndex);
                if (excelEffectDate == null) {
                    handler.putRowError(rowNumIndex,  String.format(Locale.ROOT, dateFormatMsg, empNum));
                    continue;
                }
                Long itemId = itemObj.getLong("id");
                String formatEntBsed = SWCDateTimeUtils.format(excelEffectDate, "yyyy-MM-dd");
                String formatEntBsled= SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd");
                // Here a date-order error skips both the version check and the prior-date check,
                // because they sit in the else branch.
                if(entBsled.compareTo(excelEffectDate)<0){
                    handler.putRowError(rowNumIndex, String.format(Locale.ROOT, ResManager.loadKDString("工号（%1$s）：定调薪生效日期（%2$s）不能大于失效日期（%3$s）。", "DecAdjApprBaseValidator_15", "swc-hcdm-opplugin", new Object[0]), empNum, formatEntBsed,formatEntBsled));
                }else{
                    if (!adjfileMatchResultMap.isEmpty()) {
                        // 按 fileBoId、itemId、生效日期、失效日期组合的键取匹配结果
                        String unionId = DecAdjApprCreateGridHelper.combineStrings(fileObj.getString("boid"), itemObj.getString("id"), SWCDateTimeUtils.format(excelEffectDate, "yyyy-MM-dd"), SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd"));
                        AdjfileMatchResult adjfileMatchResult = adjfileMatchResultMap.get(unionId);
                        if (null != adjfileMatchResult && null == adjfileMatchResult.getAdjfileVersion()) {
                            handler.putRowError(rowNumIndex,
                                    AdjFileApplicationService.msgNoPrefix(adjfileMatchResult));
                            continue;
                        }
                    }
                    // A missing file entry or missing item date means no earlier record, so the
                    // row passes without a lower bound.
                    if (!MapUtils.isEmpty(maxBsedOfFileForAdjBill)) {
                        Map<Long, Date> itemToDateMap = maxBsedOfFileForAdjBill.get(fileObj.getLong("boid"));
                        if (!MapUtils.isEmpty(itemToDateMap)){
                            if (!ObjectUtils.isEmpty(itemToDateMap.get(itemId))){
                                Date disableDate = itemToDateMap.get(itemId);
                                // 生效日期必须大于上一次定调薪生效日期
                                if(!excelEffectDate.after(disableDate)) {
                                    handler.putRowError(rowNumIndex, String.format(Locale.ROOT, adjAfterNearestDate, empNum, formatEntBsed, HRInteDateTimeUtil.formatDate("hcdm_salaryadjrecord", "bsed", disableDate)));
                                }
                            }
                        }
                    }
                }


            }
        }

    }


    /**
     * Looks up by file id, not boid, unlike the record queries, and returns null when either
     * object or either map level is missing.
     */
    private static DynamicObject getEntryRowObject(DynamicObject fileObj, DynamicObject itemObj, Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage) {
        if (fileObj == null || itemObj == null) {
            return null;
        }
        long fileId = fileObj.getLong("id");
        long itemId = itemObj.getLong("id");
        Map<Long, DynamicObject> itemEntryData = itemEntryDataOfPage.get(fileId);
        if (itemEntryData != null) {
            DynamicObject itemEntryObj = itemEntryData.get(itemId);
            if (itemEntryObj != null) {
                return itemEntryObj;
            }
        }
        return null;
    }

    /**
     * Order of choice: a non-blank Excel cell, then the page entry's date, then defaultDate. If
     * the column is absent, only the page value and the default are tried.
     */
    private static Date getDateFromExcelOrPage(Map<Integer, String> row, Integer entDateIndex, DynamicObject entryRowObject, String entDatePropName, Date defaultDate) {
        if (entDateIndex == null) {
            // excel中没有对应的日期列，直接找页面上的值
            if (entryRowObject != null && entryRowObject.getDate(entDatePropName) != null) {
                return entryRowObject.getDate(entDatePropName);
            }
        } else {
            String dateExcel = row.get(entDateIndex);
            if (StringUtils.isNotBlank(dateExcel)) {
                try {
                    return SWCDateTimeUtils.parseDate(dateExcel, "yyyy-MM-dd");
                } catch (ParseException e) {
                    // An unparseable cell yields defaultDate instead of null, and the page value
                    // is not consulted in that case.
                    return defaultDate;
                }
            } else {
                // 如果excel中对应的单元格为空，找页面上的值
                if (entryRowObject != null && entryRowObject.getDate(entDatePropName) != null) {
                    return entryRowObject.getDate(entDatePropName);
                }
            }
        }
        return defaultDate;
    }

    /**
     * Collects one match parameter per usable row, matches all of them in a single service call,
     * then reports rows whose match is missing or has no version. The returned map is what
     * bsedDateValidate receives as adjfileMatchResultMap.
     */
    private static Map<String, AdjfileMatchResult> matchAndSetAdjFileVersion(Map<String, Integer> colKeyIndexMap, List<Map<Integer, String>> dataRow, Map<String, Map<String, List<DynamicObject>>> baseDataMap, ProgressHandler handler, AdjBillEntryImpConfig conf) {

        Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage = conf.getItemEntryDataOfPage();
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get(DecAdjApprCreateGridHelper.buildKey("adjfile"));
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get(DecAdjApprCreateGridHelper.buildKey("standarditem"));

        Integer adjFileIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("adjfile"));
        Integer standardItemIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("standarditem"));
        Integer salBsedIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("salbsed"));
        Integer salBsledIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("salbsled"));

        // 最大失效日期
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();
        Date billEffectiveDate = AdjBillEntryBizHelper.getDefaultBsedOnPage(conf);
        List<AdjFileMatchParam> params = new ArrayList<>(10);
        // Sized by the row count; filled by collectParams together with params.
        Map<String, List<Integer>> adjFileNumberRowNum = new HashMap<>(dataRow.size());
        // collect adj match params
        collectParams(dataRow, handler, itemEntryDataOfPage, adjFileDataMap, itemDataMap, adjFileIndex, standardItemIndex, salBsedIndex, salBsledIndex, maxBsled, billEffectiveDate, params, adjFileNumberRowNum);
        // An empty map here makes bsedDateValidate skip its version lookups entirely.
        if (params.isEmpty()) {
            return new HashMap<>(16);
        }

        // match adjfile version
        AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);
        // One batched call for all rows; the results are keyed by the union id built below.
        Map<String, AdjfileMatchResult> matchResultMap = adjApprovalApplicationService.matchAdjFileVersionWithBsedForBill(params, true, false);
        // A null or empty result is replaced by a new empty map, so callers never see null.
        if (matchResultMap == null || matchResultMap.isEmpty()) {
            return new HashMap<>(16);
        }
        // check the match result of each row
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            Integer rowNumber = getOriExelRowNumber(row);
            if (handler.getLogCache().containsKey(rowNumber)) {
                continue;
            }
            String adjFileNumber = row.get(adjFileIndex);
            String standardItem = row.get(standardItemIndex);
            List<DynamicObject> itemDys = itemDataMap.get(standardItem);
            // Rows whose file or item number has no base data are skipped quietly here, with no
            // error reported.
            if (itemDys == null || itemDys.isEmpty() || adjFileDataMap.get(adjFileNumber) == null || adjFileDataMap.get(adjFileNumber).isEmpty()) {
                continue;
            }
            DynamicObject itemObj = itemDys.get(0);
            if (itemObj == null) {
                continue;
            }
            DynamicObject fileObj = adjFileDataMap.get(adjFileNumber).get(0);
            if (fileObj == null) {
                continue;
            }

            DynamicObject entryRowObject = getEntryRowObject(fileObj, itemObj, itemEntryDataOfPage);
            Date entBsed = getDateFromExcelOrPage(row, salBsedIndex, entryRowObject, "salbsed", billEffectiveDate);
            Date entBsled = getDateFromExcelOrPage(row, salBsledIndex, entryRowObject, "salbsled", maxBsled);
            // Dates are formatted as yyyy-MM-dd so the key matches the same row in
            // bsedDateValidate.
            String unionId = AdjBillEntryBizHelper.getAdjFileMatchUnionId(fileObj.getString("boid"), itemObj.getString("id"), SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd"), SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd"));
            AdjfileMatchResult adjfileMatchResult = matchResultMap.get(unionId);
            // No result for a key that should have one is logged with the key and reported as a
            // fixed English message naming the item id.
            if (adjfileMatchResult == null) {
                logger.error("to get param unionId = {}", unionId);
                handler.putRowError(rowNumber, "Try Get AdjFileMatchResult Fail, Please Check The Item Info, Item ID = " + itemObj.getString("id"));
                continue;
            }
            if (adjfileMatchResult.getAdjfileVersion() == null) {
                // 无版本相应信息
                handler.putRowError(rowNumber, AdjFileApplicationService.msgNoPrefix(adjfileMatchResult));
            }
        }

        // The whole map is returned, including results for rows that were just given an error,
        // which bsedDateValidate then skips through the log cache.
        return matchResultMap;
    }

    /*
     * Validates and converts imported adjustment-bill entry rows, where each row maps a column index
     * to its cell text. collectParams turns rows into AdjFileMatchParam requests, each tagged with a
     * union id built from file, item and period. itemValidate rebuilds such ids to read the match
     * results back and checks each row's item against the salary structure of the matched file
     * version. Both skip rows that already have an entry in the handler's log cache, so checks that
     * log errors must run before them. convertFlatStructureData is the public entry point: it builds
     * the column lookup, groups rows and, when a bill id is present, calls geneAdjPersonAndEntryObj.
     */

    /**
     * Appends one match request per usable row to params. It also records, in adjFileNumberRowNum,
     * the row numbers of every row with a non-blank adjfile number. Both collections belong to the
     * caller and are only added to.
     */
    private static void collectParams(List<Map<Integer, String>> dataRow, ProgressHandler handler, Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage,
                                      Map<String, List<DynamicObject>> adjFileDataMap, Map<String, List<DynamicObject>> itemDataMap,
                                      Integer adjFileIndex, Integer standardItemIndex, Integer salBsedIndex, Integer salBsledIndex, Date maxBsled,
                                      Date billEffectiveDate, List<AdjFileMatchParam> params, Map<String, List<Integer>> adjFileNumberRowNum) {
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            Integer rowNumber = getOriExelRowNumber(row);
            // Rows with a logged error produce no request and are not recorded in
            // adjFileNumberRowNum.
            if (handler.getLogCache().containsKey(rowNumber)) {
                // 不合法的, 跳过
                continue;
            }
            String adjFileNumber = row.get(adjFileIndex);
            String itemNumber = row.get(standardItemIndex);
            if (adjFileNumber == null || adjFileNumber.trim().isEmpty()) {
                continue;
            }
            // The row number is recorded before the base-data lookups, so an adjfile number that
            // fails lookup still lists its rows.
            List<Integer> rowNums = adjFileNumberRowNum.computeIfAbsent(adjFileNumber, val -> new ArrayList<>(10));
            rowNums.add(rowNumber);
            List<DynamicObject> adjFileDys = adjFileDataMap.get(adjFileNumber);
            List<DynamicObject> itemDys = itemDataMap.get(itemNumber);

            // Only the first object of each lookup list is used; a missing file or item ends work
            // on this row without logging an error.
            if (adjFileDys == null || adjFileDys.isEmpty() || itemDys == null || itemDys.isEmpty()) {
                continue;
            }

            DynamicObject fileObj = adjFileDys.get(0);
            long adjFileBoId = fileObj.getLong("boid");

            // get Entry page value first
            DynamicObject itemObj = itemDys.get(0);
            if (itemObj != null) {
                // The period is resolved from the row, the page entry row for this file and item,
                // and a fallback: the bill effective date for the start and
                // SWCDateTimeUtils.getMaxBsled for the end.
                DynamicObject entryRowObject = getEntryRowObject(fileObj, itemObj, itemEntryDataOfPage);
                Date entBsed = getDateFromExcelOrPage(row, salBsedIndex, entryRowObject, "salbsed", billEffectiveDate);
                Date entBsled = getDateFromExcelOrPage(row, salBsledIndex, entryRowObject, "salbsled", maxBsled);
                AdjFileMatchParam param = new AdjFileMatchParam();
                param.setMatchUnEffect(true);
                param.setAdjFileBoId(adjFileBoId);
                param.setBsed(entBsed);
                param.setBsled(entBsled);
                // Dates are formatted as yyyy-MM-dd, so two values on the same day give the same
                // key whatever their time of day.
                String unionId = getAdjFileMatchUnionId(String.valueOf(adjFileBoId), itemObj.getString("id"),
                        SWCDateTimeUtils.format(entBsed,"yyyy-MM-dd"),
                        SWCDateTimeUtils.format(entBsled,"yyyy-MM-dd"));
                logger.info("to set param unionId = {}", unionId);
                param.setUnionId(unionId);
                params.add(param);
            }
        }
    }

    /**
     * Joins the parts with DecAdjApprCreateGridHelper.combineStrings in the order file, item,
     * start, end; a lookup key only hits a stored one if every part and the order are the same.
     */
    private static String getAdjFileMatchUnionId(String fileBoId, String itemId, String bsedStr, String bsledStr) {
        return DecAdjApprCreateGridHelper.combineStrings(new String[]{fileBoId, itemId, bsedStr, bsledStr});
    }

    /**
     * Returns a map from dataRow index to structure name for rows whose item belongs to the salary
     * structure of the matched file version. Rows that fail this get a row error on the handler.
     * Rows with no lookup, match result or version are left out without an error.
     */
    private static Map<Integer, String> itemValidate(Map<String, Integer> colKeyIndexMap, List<Map<Integer, String>> dataRow,
                                                        Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                                        ProgressHandler handler, Map<String, AdjfileMatchResult> matchResultMap,
                                                        AdjBillEntryImpConfig conf) {
        Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage = conf.getItemEntryDataOfPage();
        Map<Integer, String> indexToStructNameMap = Maps.newHashMapWithExpectedSize(dataRow.size());
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get(DecAdjApprCreateGridHelper.buildKey("adjfile"));
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get(DecAdjApprCreateGridHelper.buildKey("standarditem"));
        // The positional placeholders are filled with String.format in the order employee number,
        // adjfile number, structure name.
        String itemNotBelongToStructMsg = ResManager.loadKDString("工号%1$s：定调薪项目不属于该人员档案（%2$s）【%3$s薪酬结构】中的定调薪项目，请调整。",
            "AdjBillEntryBizHelper_33", "swc-hcdm-formplugin", new Object[0]);
        // item校验 需结合归属人员档案匹配到的薪酬结构
        HashMap<Long, Map<Integer, List<DynamicObject>>> structToItemMap = Maps.newHashMapWithExpectedSize(dataRow.size());
        // Distinct structure ids are gathered so all structures load in one call after the loop.
        Set<Long> structIds = new HashSet<>(dataRow.size());
        Integer adjFileIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("adjfile"));
        Integer standardItemIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("standarditem"));
        Integer empNumberIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("number"));
        Integer salBsedIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("salbsed"));
        Integer salBsledIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("salbsled"));
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();
        Date billEffectiveDate = getDefaultBsedOnPage(conf);
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer,String> row = dataRow.get(i);
            Integer rowNumber = AdjBillEntryBizHelper.getOriExelRowNumber(row);
            if (handler.getLogCache().containsKey(rowNumber)) {
                continue;
            }
            String adjFileNumber = row.get(adjFileIndex);
            String standardItem = row.get(standardItemIndex);
            List<DynamicObject> itemDys = itemDataMap.get(standardItem);
            // Rows whose item number or adjfile number has no base data are skipped here without
            // an error.
            if (itemDys == null || itemDys.isEmpty()
                    || adjFileDataMap.get(adjFileNumber) == null
                    || adjFileDataMap.get(adjFileNumber).isEmpty()) {
                continue;
            }
            DynamicObject itemObj = itemDys.get(0);
            DynamicObject fileObj = adjFileDataMap.get(adjFileNumber).get(0);
            // info从页面来
            if (itemObj != null && fileObj != null) {
                DynamicObject entryRowObject = getEntryRowObject(fileObj, itemObj, itemEntryDataOfPage);
                Date entBsed = getDateFromExcelOrPage(row, salBsedIndex, entryRowObject, "salbsed", billEffectiveDate);
                Date entBsled = getDateFromExcelOrPage(row, salBsledIndex, entryRowObject, "salbsled", maxBsled);
                // This key is built from the file's boid field and must equal the union id the
                // match results were stored under.
                String unionId = getAdjFileMatchUnionId(fileObj.getString("boid"), itemObj.getString("id"),
                        SWCDateTimeUtils.format(entBsed,"yyyy-MM-dd"),
                        SWCDateTimeUtils.format(entBsled,"yyyy-MM-dd"));
                AdjfileMatchResult adjfileMatchResult = matchResultMap.get(unionId);
                // No match result, or a result without a file version, leaves the row out of both
                // the errors and the returned map.
                if (adjfileMatchResult == null) {
                    continue;
                }
                DynamicObject adjfileVersion = adjfileMatchResult.getAdjfileVersion();
                if (adjfileVersion == null) {
                    continue;
                }
                // The match ran with the first candidate; the row's result also stands under each
                // other candidate, so the row finds it by the item its structure picks below.
                for (DynamicObject candidate : itemDys) {
                    matchResultMap.putIfAbsent(getAdjFileMatchUnionId(fileObj.getString("boid"), candidate.getString("id"),
                            SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd"), SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd")),
                            adjfileMatchResult);
                }
                Long salaystructureId = adjfileVersion.getLong("salaystructure.id");
                structIds.add(salaystructureId);
                // The cast holds because Maps.newHashMapWithExpectedSize returns a HashMap. The
                // key i is the position in dataRow, not the Excel row number. The value holds
                // every candidate item that shares this item number.
                HashMap<Integer, List<DynamicObject>> subMap = (HashMap<Integer, List<DynamicObject>>)
                    structToItemMap.computeIfAbsent(salaystructureId, key -> Maps.newHashMapWithExpectedSize(8));
                subMap.put(i, itemDys);
            }
        }
        // 校验
        if (CollectionUtils.isNotEmpty(structIds)) {
            DynamicObject[] structObjs = AdjBillEntryImpHelper.getSalayStructure(structIds);
            // 结构中所有定调薪项目
            Map<Long, Set<Long>> structIdToItemIdMap = Arrays.stream(structObjs)
                .collect(Collectors.toMap(key -> key.getLong("id"),
                    dy -> dy.getDynamicObjectCollection("entryentity").stream()
                        .map(obj -> obj.getLong("standarditem.id")).collect(Collectors.toSet())));
            // Collectors.toMap throws IllegalStateException if the loaded structures repeat an id.
            // Both this map and the item map are keyed the same way.
            Map<Long, String> strIdToNameMap = Arrays.stream(structObjs)
                .collect(Collectors.toMap(key -> key.getLong("id"), dy -> dy.getString("name")));
            for (Map.Entry<Long, Map<Integer, List<DynamicObject>>> entry : structToItemMap.entrySet()) {
                Long structId = entry.getKey();
                Map<Integer, List<DynamicObject>> subStMap = entry.getValue();
                Set<Long> itemSet = structIdToItemIdMap.get(structId);
                subStMap.forEach((key, val) -> {
                    Map<Integer, String> row = dataRow.get(key);
                    Runnable putStructError = () -> {
                        String structName = strIdToNameMap.get(structId);
                        String empNumber = row.get(empNumberIndex);
                        String adjfileNumber = row.get(adjFileIndex);
                        handler.putRowError(getOriExelRowNumber(row),
                            String.format(Locale.ROOT, itemNotBelongToStructMsg, empNumber, adjfileNumber, structName));
                    };
                    // A structure id that getSalayStructure did not return has no item set. Its
                    // rows get the error, and String.format prints a missing name as "null".
                    if (itemSet == null) {
                        putStructError.run();
                        return;
                    }
                    // Example: candidates A (id 5) and B (id 7) against structure items {7, 9}
                    // pick B; if neither id is in the set, the row gets the error.
                    DynamicObject matchItem = val.stream().filter(obj -> itemSet.contains(obj.getLong("id")))
                        .findFirst().orElse(null);
                    if (matchItem != null) {
                        // itemDataMap is the same map object held in baseDataMap. The matched item is
                        // kept under this row's own key, so later readers of this row see only it,
                        // while the entry under the item number keeps every candidate.
                        itemDataMap.put(getRowItemKey(row.get(standardItemIndex), row), Collections.singletonList(matchItem));
                        indexToStructNameMap.put(key, strIdToNameMap.get(structId));
                    } else {
                        putStructError.run();
                    }
                });
            }
        }
        // 行索引，结构名称
        return indexToStructNameMap;
    }

    /**
     * The key a row's own item is kept under: the cell text joined with the row's original Excel
     * row number.
     */
    private static String getRowItemKey(String text, Map<Integer, String> row) {
        return DecAdjApprCreateGridHelper.combineStrings(new String[]{text, String.valueOf(getOriExelRowNumber(row))});
    }

    /**
     * Returns the item that itemValidate matched to this row's salary structure, kept under
     * getRowItemKey, else every object listed under the cell text.
     */
    private static List<DynamicObject> getRowItems(Map<String, List<DynamicObject>> dataMap, String text, Map<Integer, String> row) {
        return dataMap.getOrDefault(getRowItemKey(text, row), dataMap.get(text));
    }

    /**
     * Returns null when the effectivedate param is blank or fails to parse; a parse failure is
     * logged, not thrown. A non-String param throws ClassCastException.
     */
    private static Date getDefaultBsedOnPage(AdjBillEntryImpConfig conf) {
        String effectiveDateStr = (String) conf.getParam().get("effectivedate");
        Date billEffectiveDate = null;
        if (StringUtils.isNotBlank(effectiveDateStr)) {
            try {
                billEffectiveDate = SWCDateTimeUtils.parseDate(effectiveDateStr, "yyyy-MM-dd");
            } catch (ParseException e) {
                logger.error("parseDate error", e);
            }
        }
        return billEffectiveDate;
    }

    /**
     * 数据转换
     *
     * @param conf             配置对象
     * @param dataRows         数据行
     * @param propertyCollection   汇总实体属性集合
     * @return null
     */
    @Deprecated
    public static List<DynamicObject> convertData(AdjBillEntryImpConfig conf, List<Map<Integer, String>> dataRows, DataEntityPropertyCollection propertyCollection) {
        // Always returns null, whatever the input.
        return null;
    }

    /**
     * Returns an empty LinkedHashMap when there are no rows, when billid is empty, or when
     * grouping yields no groups. Otherwise it returns whatever geneAdjPersonAndEntryObj builds.
     */
    public static Map<Long, List<DynamicObject>> convertFlatStructureData(AdjBillEntryImpConfig conf, List<Map<Integer, String>> dataRows,
                                                                          DataEntityPropertyCollection propertyCollection, DynamicObject[] adjPersons,
                                                                          Map<String, AdjfileMatchResult> matchResultMap) {

        Map<Long, List<DynamicObject>> flatStructFromDb = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(dataRows)) {
            return flatStructFromDb;
        }
        // The first data-head row maps column index to column key; the raw cast assumes that
        // shape.
        Map<Integer, String> colIdMap = (Map) conf.getDataHead().get(0);
        Map<String, Integer> colKeyIndexMap = new LinkedHashMap<String, Integer>();

        // Inverts the head row, e.g. {0: "x", 1: "y"} becomes {"x": 0, "y": 1}. A key that repeats
        // keeps the index seen last in iteration order.
        colIdMap.forEach((key, value) -> {
            Integer integer = colKeyIndexMap.put(value, key);
        });

        Object billid = conf.getParam().get("billid");
        long beginTime = System.currentTimeMillis();

        // 先按照人员档案编号对数据进行分组
        Map<String, List<Map<Integer, String>>> personGroups = groupByAdjFileNumber(dataRows, colKeyIndexMap, conf.getHandler());

        if (ObjectUtils.isNotEmpty(billid) && MapUtils.isNotEmpty(personGroups)) {
            // billid must be a String of decimal digits. Otherwise the cast throws
            // ClassCastException or parsing throws NumberFormatException.
            Long billId = Long.parseLong((String) billid);
            logger.info("convertData adjapprbill id is:{}", billId);
            flatStructFromDb = geneAdjPersonAndEntryObj(billId, conf, personGroups, adjPersons, propertyCollection, matchResultMap);
        }
        // The logged time also covers grouping, and it is logged even when generation was skipped.
        logger.info("AdjBillEntryBizHelper.convertData geneAdjPersonAndEntryObj use time:{}", System.currentTimeMillis() - beginTime);
        return flatStructFromDb;
    }

    /*
     * Turns imported spreadsheet rows, already grouped by file number, into the flat-structure detail
     * rows of an adjustment approval bill, merging them into the bill's existing details.
     * geneAdjPersonAndEntryObj first resolves every row into a file version, effective date and
     * standard item, fetching contrast values for all of them in one batch through
     * getPersonQueryParams. It then reuses or creates one flat row per file and item and fills it
     * through initAdjPerson and assembleAdjPersonEntryNew. Finally it gathers employee and depemp
     * dates across all rows and fills trial period, entry date, contract work location and workplace
     * data in four batch queries. The only shared state is the static comparaConCfg, used both when
     * fetching contrast values and when writing them onto a row.
     */

    /**
     * Stateless static helper: every call works only on its arguments, the logger and the contrast
     * configuration loaded once when the class initialises.
     */

    private static final Log logger = LogFactory.getLog(AdjBillEntryBizHelper.class);

    /**
     * Loaded once at class initialisation and shared by every call; the same mapping drives both
     * the batch query of contrast values and their later assignment in initAdjPerson, so the two
     * always agree.
     */

    /**
     * 构建单据分录
     */
    private static Map<Long, List<DynamicObject>> geneAdjPersonAndEntryObj(Long billId, AdjBillEntryImpConfig conf, Map<String, List<Map<Integer, String>>> personGroups, DynamicObject[] adjPersons, DataEntityPropertyCollection propertyCollection, Map<String, AdjfileMatchResult> matchResultMap) {
        Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage = conf.getItemEntryDataOfPage();
        Map<String, Map<String, List<DynamicObject>>> baseDataMap = conf.getBaseDataMap();
        // The first head row maps column index to column key; the next line inverts it so columns
        // can be found by key, and if two indices share a key the later one wins.
        Map<Integer, String> colIdMap = conf.getDataHead().get(0);

        Map<String, Integer> colKeyIndexMap = new LinkedHashMap<>();
        colIdMap.forEach((key, value) -> colKeyIndexMap.put(value, key));
        // 以下为需要特殊处理的字段
        String keyAdjFile = DecAdjApprCreateGridHelper.buildKey("adjfile");
        // Each of these indices is null when the sheet has no such column.
        Integer salBsedIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("salbsed"));
        Integer salBsledIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("salbsled"));
        Integer adjFileIndex = colKeyIndexMap.get(keyAdjFile);
        Integer standardItemIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("standarditem"));
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get(DecAdjApprCreateGridHelper.buildKey("standarditem"));
        Map<String, List<DynamicObject>> baseAdjFileMap = baseDataMap.get(keyAdjFile);

        // Collects every file version found by matching, skipping results whose version is null;
        // the size of baseAdjFileMap only sets the initial capacity.
        List<DynamicObject> allFileList = new ArrayList<>(baseAdjFileMap.size());
        for (AdjfileMatchResult value : matchResultMap.values()) {
            DynamicObject adjfileVersion = value.getAdjfileVersion();
            if (adjfileVersion != null) {
                allFileList.add(adjfileVersion);
            }
        }

        long startTime = System.currentTimeMillis();
        List<Long> filevIds = allFileList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        startTime = System.currentTimeMillis();
        AdjFileApplicationService adjFileApplicationService = DomainFactory.getInstance(AdjFileApplicationService.class);
        startTime = System.currentTimeMillis();
        logger.info("DecAdjApprGridHelper.getEntryDate use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        logger.info("DecAdjApprGridHelper.getRealRegularDate use time:{}", System.currentTimeMillis() - startTime);
        // 以下为需要通过系数表计算的相关字段
        startTime = System.currentTimeMillis();
        // The returned map is keyed by strings; only the "coefficientVid" set is used below, to
        // load coefficient table versions.
        Map<String, Set<Long>> stdSourceVids = AdjBillEntryImpHelper.getStdSourceVids(conf.getStdTableMatchResult());
        logger.info("AdjBillEntryImpHelper.getStdSourceVids use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        Map<Long, DynamicObject> stdTableDynMap = conf.getStdTableDynMap();
        logger.info("AdjBillEntryImpHelper.getStdTableInfo use time:{}", System.currentTimeMillis() - startTime);
        // 获取标准表版本对应的系数表版本
        startTime = System.currentTimeMillis();
        Map<Long, DynamicObject> coefficientMap = AdjBillEntryImpHelper.getCoefficientInfo(stdSourceVids.get("coefficientVid"));
        logger.info("AdjBillEntryImpHelper.getCoefficientInfo use time:{}", System.currentTimeMillis() - startTime);
        DetailFlatStructureService detailFlatStructureHelper = new DetailFlatStructureService();

        // 从数据库获取已有明细
        Map<Long, List<DynamicObject>> flatStructFromDb = detailFlatStructureHelper.convertAdjPersonObjToFlatStructureWithMap(adjPersons);

        EntityType flatStructureType = detailFlatStructureHelper.getFlatStructureType();

        int newAdjPersonIds = 0;
        startTime = System.currentTimeMillis();
        //批量获取明细主键ID
        long[] personIds = ORM.create().genLongIds("hcdm_adjapprperson", personGroups.size());
        logger.info("ORM.create().genLongIds() use time is:{}", System.currentTimeMillis() - startTime);
        // The %1$s placeholder is filled with the group's file number when that file cannot be
        // found.
        String msg = ResManager.loadKDString("档案编号：%1$s不存在或者数据被删除,请调整。", "AdjBillEntryImpTask_9", "swc-hcdm-formplugin", new Object[0]);

        // 结束日期默认最大值
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();

        // 无历史明细生效日期，默认为：单据生效日期
        Date billEffectiveDate = getDefaultBsedOnPage(conf);

        startTime = System.currentTimeMillis();
        // Runs the same row resolution as the loop below beforehand, so contrast values for every
        // file version and date can be fetched in one query instead of once per row.
        List<PersonQueryParam> personQueryParams = getPersonQueryParams(personGroups, baseAdjFileMap, itemDataMap, standardItemIndex, itemEntryDataOfPage, salBsedIndex, billEffectiveDate, salBsledIndex, matchResultMap);
        // Result is keyed by file version id, then effective date, then the Long keys that hold
        // the values.
        Map<Long, Map<Date, Map<Long, Object>>> contrastPropValueMap = AdjPersonPackageHelper.getContrastPropValueMap(personQueryParams, comparaConCfg);
        logger.info("getContrastPropValueMap use time:{}", System.currentTimeMillis() - startTime);
        logger.info("geneAdjPersonAndEntryObj personGroups size is:{}", personGroups.size());
        // 按人构建明细数据
        for (Map.Entry<String, List<Map<Integer, String>>> personGroup : personGroups.entrySet()) {
            String key = personGroup.getKey();
            logger.info("geneAdjPersonAndEntryObj for key is:{}", JSON.toJSONString(key));
            List<Map<Integer, String>> dataRows = personGroup.getValue();
            //每个档案编号对应一条明细
            DynamicObject baseAdjFile = baseAdjFileMap.get(key).get(0);
            if (ObjectUtils.isEmpty(baseAdjFile)) {
                // A missing file fails the whole group: the error is written for all of its rows
                // and none is built.
                writeErrorLog(conf.getHandler(), dataRows, String.format(Locale.ROOT, msg, key));
                continue;
            }
            long adjFileBoId = baseAdjFile.getLong("boid");

            List<DynamicObject> flatStructDys = flatStructFromDb.get(adjFileBoId);
            // 构建分录
            long[] entryIds = ID.genLongIds(dataRows.size());
            int entryNewIds = 0;
            for (Map<Integer, String> row : dataRows) {
                DynamicObject flatStructDy = null;
                String standardItem = row.get(standardItemIndex);
                List<DynamicObject> itemDys = getRowItems(itemDataMap, standardItem, row);
                // Rows whose standard item did not resolve are skipped, and the only trace is in
                // the server log.
                if (itemDys == null || itemDys.isEmpty()) {
                    logger.error("itemObj is null, standardItem = {} ", standardItem);
                    continue;
                }
                DynamicObject itemObj = itemDys.get(0);
                if (itemObj == null) {
                    continue;
                }

                DynamicObject entryRowObject = getEntryRowObject(baseAdjFile, itemObj, itemEntryDataOfPage);

                Date entBsed = getDateFromExcelOrPage(row, salBsedIndex, entryRowObject, "salbsed", billEffectiveDate);
                Date entBsled = getDateFromExcelOrPage(row, salBsledIndex, entryRowObject, "salbsled", maxBsled);

                // The key must be built exactly as the matching step built it: file boid, item id
                // and both dates as yyyy-MM-dd, so the time of day does not affect the lookup.
                String unionId = getAdjFileMatchUnionId(String.valueOf(adjFileBoId), itemObj.getString("id"), SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd"), SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd"));
                AdjfileMatchResult adjfileMatchResult = matchResultMap.get(unionId);
                if (null == adjfileMatchResult) {
                    logger.error("adjfileMatchResult is null, unionId = {}, matchResultMap.size() = {}", unionId, matchResultMap.size());
                    continue;
                }
                DynamicObject baseAdjFilev = adjfileMatchResult.getAdjfileVersion();

                if (ObjectUtils.isEmpty(baseAdjFilev)) {
                    // As with a missing file, the error is written against every row of the group,
                    // but only the current row is skipped.
                    writeErrorLog(conf.getHandler(), dataRows, adjfileMatchResult.getAdjfileNotFoundErrorEnum().getLocaleName().loadKDString());
                    continue;
                }
                long adjFilevId = baseAdjFilev.getLong("id");

                // 给flatStructDys和personObj赋值
                if (flatStructDys != null && !flatStructDys.isEmpty()) {
                    DynamicObject flatStructDyByItem = findFlatStructDyByItem(itemObj, flatStructDys);
                    // 已有flatStructDys新增分录则需赋值
                    if (flatStructDyByItem == null) {
                        DynamicObject firstFlatStructDy = flatStructDys.get(0);
                        flatStructDy = (DynamicObject) flatStructureType.createInstance();
                        // Copying the header from an existing row makes the new item row belong to
                        // the same person record as that person's other rows.
                        AdjPersonPackageHelper.copyHeadInfoFromFlatStruct(firstFlatStructDy, flatStructDy,
                            detailFlatStructureHelper.getMainType());

                        flatStructDy.set("standarditem", itemObj);
                        flatStructDy.set("id", entryIds[entryNewIds++]);
                        // Appending to the shared list lets a later sheet row with the same item
                        // find this row through findFlatStructDyByItem instead of creating a
                        // second one.
                        flatStructDys.add(flatStructDy);
                    } else {
                        flatStructDy = flatStructDyByItem;
                    }
                } else {
                    // 历史无明细
                    // 赋值第一条,初始化明细
                    flatStructDy = (DynamicObject) flatStructureType.createInstance();
                    // A new person gets the bill id and the reserved person id. For example, three
                    // rows with different items in a group with no history: row one takes
                    // personIds[0] and entryIds[0], and rows two and three copy its header with
                    // entryIds[1] and entryIds[2].
                    flatStructDy.set("adjapprbill", billId);
                    flatStructDy.set("adjpersonid", personIds[newAdjPersonIds++]);
                    flatStructDy.set("standarditem", itemObj);
                    flatStructDy.set("id", entryIds[entryNewIds++]);
                    flatStructDys = new ArrayList<>(10);
                    flatStructDys.add(flatStructDy);
                }

                flatStructDy.set("adjfilevent", baseAdjFilev);
                flatStructDy.set("stdscmvent", adjfileMatchResult.getStdScmVersion());
                flatStructDy.set("depempent", baseAdjFilev.get("depemp"));

                // 按档案版本和生效日期取对照指标值
                Map<Long, Object> conPropValMap = new HashMap<>(16);
                // The lookup uses the same version id and effective date computed in
                // getPersonQueryParams, so matches line up. Versions with no contrast values keep
                // the empty map.
                Map<Date, Map<Long, Object>> dateMapMap = contrastPropValueMap.get(adjFilevId);
                if (dateMapMap != null) {
                    conPropValMap = dateMapMap.get(entBsed);
                }

                startTime = System.currentTimeMillis();
                // Person and file fields are written first, so assembleAdjPersonEntryNew works on
                // a row that already carries the file version, employee and org data.
                initAdjPerson(flatStructDy, baseAdjFilev, baseAdjFile, conPropValMap);
                logger.info("initAdjPerson use time:{}", System.currentTimeMillis() - startTime);
                //最后赋值flatStructDy
                startTime = System.currentTimeMillis();
                AdjBillEntryBizHelper.assembleAdjPersonEntryNew(flatStructDy, conf, row, baseDataMap, colKeyIndexMap, stdTableDynMap, coefficientMap, propertyCollection);
                logger.info("assembleAdjPersonEntry use time:{}", System.currentTimeMillis() - startTime);
                // Writing the list back matters mainly for persons with no history, whose list was
                // created inside this loop and is not yet in the map.
                flatStructFromDb.put(adjFileBoId, flatStructDys);
            }
        }
        // Second phase: every row, old or new, is scanned so that employment data can be queried
        // once for all employees and depemps together.
        Map<Long, Set<Date>> employeeDateMap = Maps.newHashMapWithExpectedSize(flatStructFromDb.size());
        Map<Long, Set<Date>> depempDateMap = Maps.newHashMapWithExpectedSize(flatStructFromDb.size());
        // Today's date with its time cut off, used as the effective date for rows that have none.
        Date defaultBsed = SWCDateTimeUtils.getDayDate(TimeServiceHelper.now());
        for (List<DynamicObject> value : flatStructFromDb.values()) {
            for (DynamicObject row : value) {
                Long employee = AdjPersonPackageHelper.tryGetIdForFlatStructDy(row, "employee");
                // 若生效日期为空，则用默认日期
                Date bsed = row.getDate("salbsed") == null ? defaultBsed : row.getDate("salbsed");
                // An id of 0 means the row has no resolvable employee, so no dates are requested
                // for it.
                if (employee != 0 && bsed != null) {
                    Set<Date> dates = employeeDateMap.computeIfAbsent(employee, val -> Sets.newHashSetWithExpectedSize(16));
                    dates.add(bsed);
                }
                Long depempId = AdjPersonPackageHelper.tryGetIdForFlatStructDy(row, "depempent");
                if (depempId != 0 && bsed != null) {
                    Set<Date> dates = depempDateMap.computeIfAbsent(depempId, val -> Sets.newHashSetWithExpectedSize(16));
                    dates.add(bsed);
                }
            }
        }
        // Each query returns data keyed by employee id and then by effective date; the workplace
        // query at the end is keyed by depemp instead.
        Map<Long, Map<Date, DynamicObject>> contrworklocByEmpIdBsed = adjFileApplicationService.queryContrworklocByEmpIdBsed(employeeDateMap);
        Map<Long, Map<Date, DynamicObject>> empentrelByEmpIdBsed = adjFileApplicationService.queryEmpentrelByEmpIdBsed(employeeDateMap);
        Map<Long, Map<Date, DynamicObject>> trialperiodByEmpIdBsed = adjFileApplicationService.queryTrialperiodByEmpIdBsed(employeeDateMap);

        Map<Long, Map<Date, DynamicObject>> empposorgrelByEmpIdBsed = adjFileApplicationService.queryEmpposorgrelByDepIdBsed(depempDateMap);

        // These calls write the query results onto the rows in flatStructFromDb in place, with
        // defaultBsed passed for rows that have no effective date.
        AdjPersonPackageHelper.setTrialPeriodInfoNew(trialperiodByEmpIdBsed, flatStructFromDb, defaultBsed, false);
        AdjPersonPackageHelper.setEntryDateInfoNew(empentrelByEmpIdBsed, flatStructFromDb, defaultBsed, false);
        AdjPersonPackageHelper.setContrWorkLocInfo(contrworklocByEmpIdBsed, flatStructFromDb, defaultBsed, false);
        AdjPersonPackageHelper.setWorkPlaceInfo(empposorgrelByEmpIdBsed, flatStructFromDb, defaultBsed, false);

        // Keyed by file boid; holds existing rows, updated rows and newly built rows for every
        // person.
        return flatStructFromDb;
    }

    /**
     * Repeats the resolution of the main loop (file, item, dates, match result) without writing
     * errors or building rows, and skips every case the main loop skips. Collecting into a HashSet
     * merges duplicate params as far as PersonQueryParam's equals allows.
     */
    private static List<PersonQueryParam> getPersonQueryParams(Map<String, List<Map<Integer, String>>> personGroups, Map<String, List<DynamicObject>> baseAdjFileMap, Map<String, List<DynamicObject>> itemDataMap, Integer standardItemIndex, Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage, Integer salBsedIndex, Date billEffectiveDate, Integer salBsledIndex, Map<String, AdjfileMatchResult> matchResultMap) {
        List<PersonQueryParam> ret;
        Set<PersonQueryParam> personQueryParams = new HashSet<>(16);

        // 结束日期默认最大值
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();
        for (Map.Entry<String, List<Map<Integer, String>>> personGroup : personGroups.entrySet()) {
            String key = personGroup.getKey();
            List<Map<Integer, String>> dataRows = personGroup.getValue();
            //每个档案编号对应一条明细
            DynamicObject baseAdjFile = baseAdjFileMap.get(key).get(0);
            if (ObjectUtils.isEmpty(baseAdjFile)) {
                continue;
            }
            long adjFileBoId = baseAdjFile.getLong("boid");
            // 构建分录
            for (Map<Integer, String> row : dataRows) {
                String standardItem = row.get(standardItemIndex);
                List<DynamicObject> itemDys = getRowItems(itemDataMap, standardItem, row);

                if (itemDys == null || itemDys.isEmpty()) {
                    continue;
                }
                DynamicObject itemObj = itemDys.get(0);
                if (itemObj == null) {
                    continue;
                }
                DynamicObject entryRowObject = getEntryRowObject(baseAdjFile, itemObj, itemEntryDataOfPage);
                Date entBsed = getDateFromExcelOrPage(row, salBsedIndex, entryRowObject, "salbsed", billEffectiveDate);
                Date entBsled = getDateFromExcelOrPage(row, salBsledIndex, entryRowObject, "salbsled", maxBsled);

                String unionId = getAdjFileMatchUnionId(String.valueOf(adjFileBoId), itemObj.getString("id"), SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd"), SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd"));
                AdjfileMatchResult adjfileMatchResult = matchResultMap.get(unionId);
                if (null == adjfileMatchResult) {
                    continue;
                }
                DynamicObject baseAdjFilev = adjfileMatchResult.getAdjfileVersion();
                if (ObjectUtils.isEmpty(baseAdjFilev)) {
                    continue;
                }
                long adjFilevId = baseAdjFilev.getLong("id");
                PersonQueryParam param = new PersonQueryParam();
                param.setAdjFileId(adjFilevId);
                param.setBsed(entBsed);
                param.setPersonType("1");
                personQueryParams.add(param);
            }
        }
        ret = new ArrayList<>(personQueryParams);
        return ret;
    }

    /**
     * Linear search by item id that returns the first row for that item, or null so the caller
     * builds a new one.
     */
    private static DynamicObject findFlatStructDyByItem(DynamicObject itemDy, List<DynamicObject> flatStructDys) {
        for (DynamicObject flatStructDy : flatStructDys) {
            if (itemDy.getLong("id") == AdjPersonPackageHelper.tryGetIdForFlatStructDy(flatStructDy, "standarditem")) {
                return flatStructDy;
            }
        }
        return null;
    }

    /**
     * Fills the person part of a flat row, mostly from the matched file version. The file itself
     * is stored as the object with its sourcevid, and several org and standard fields are stored
     * by sourcevid rather than as objects. The contrast values are applied last.
     */
    private static void initAdjPerson(DynamicObject personObj, DynamicObject adjFilev, DynamicObject adjFileBo, Map<Long, Object> conPropValMap) {

        // Both statuses are reset to "0" on every imported row, including rows reused from
        // existing details.
        personObj.set("confirmstatus", "0");
        personObj.set("synstatus", "0");
        personObj.set("adjfile", adjFileBo);
        personObj.set("adjfilevid", adjFileBo.getLong("sourcevid"));
        personObj.set("adjfilevent", adjFilev);
        personObj.set("employee", adjFilev.get("employee"));
        personObj.set("number", adjFilev.get("employee.empnumber"));
        personObj.set("person", adjFilev.get("person"));
        personObj.set("name", adjFilev.get("person.name"));
        personObj.set("depemp", adjFilev.get("depemp"));
        personObj.set("empgroup", adjFilev.get("empgroup"));
        //用工形式
        personObj.set("depcytype", adjFilev.get("depcytype"));

        personObj.set("company", adjFilev.get("empposorgrel.company")); // 用工公司
        // Org fields store the sourcevid read from the version rather than the org object itself.
        personObj.set("adminorg", adjFilev.get("adminorg.sourcevid"));
        personObj.set("assoadminorg", adjFilev.get("assoadminorg.sourcevid"));
        personObj.set("salarystructure", adjFilev.get("salaystructure")); // 基本薪酬方案
        personObj.set("stdscm", adjFilev.get("stdscm.sourcevid"));
        Long.valueOf(adjFilev.getLong("employee.id"));

        // 用对照指标值填充人员信息
        AdjPersonPackageHelper.assembleFourPersonInfo(personObj, conPropValMap, comparaConCfg);
    }

	/*
	 * Converts Excel rows of an adjustment-bill import into entry data objects. groupByAdjFileNumber
	 * first buckets the raw rows by their adjfile cell, skipping rows already logged as failed.
	 * loadBaseDataWithPermission looks up base-data cell texts in one query per column and groups the
	 * results by display text. assembleAdjPersonEntryNew then fills one flat entry from a row, using
	 * the config's standard-table match results, and hands cell conversion to
	 * copyExcelDataToDynamicObject. A row is a map from column index to cell text, and colKeyIndexMap
	 * gives each column key's index.
	 */

	/**
	 * Membership is tested with String.contains against this joined text, so it is a substring
	 * match: "dy_grade" and "dy_rank" match, and so would any shorter piece such as "grade".
	 */

	/**
	 * Read only by getBaseDataProp, which also uses a substring match.
	 */

	/**
	 * Fills one entry from one Excel row. The standard-item cell must resolve in baseDataMap,
	 * because that lookup is dereferenced without checks. Without a match result for this
	 * adjfilevent and item, no standard table, coefficient or range data is set.
	 */
	private static void assembleAdjPersonEntryNew(DynamicObject flatStructDy, AdjBillEntryImpConfig conf,
			Map<Integer, String> row, final Map<String, Map<String, List<DynamicObject>>> baseDataMap,
			Map<String, Integer> colKeyIndexMap, Map<Long, DynamicObject> stdTableDynMap,
			Map<Long, DynamicObject> coefficientMap, DataEntityPropertyCollection propertyCollection) {
		String salaryadjrsnType = (String) conf.getParam().get("salaryadjrsnType");
		Integer standardItemIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("standarditem"));
		Map<String, List<DynamicObject>> itemDataMap = baseDataMap
				.get(DecAdjApprCreateGridHelper.buildKey("standarditem"));
		long adjFilevId = AdjPersonPackageHelper.tryGetIdForFlatStructDy(flatStructDy, "adjfilevent");
		// The outer map is keyed by the adjfilevent id; the inner map is keyed by standard item
		// id, which is looked up below.
		Map<Long, SalaryStdMatchResultNew> matchMap = (Map) conf.getStdTableMatchResult().get(adjFilevId);

		long beginTime = System.currentTimeMillis();
		Date maxBsled = SWCDateTimeUtils.getMaxBsled();
		// 设置核算项
		String standardItem = row.get(standardItemIndex);
		DynamicObject excelItem = getRowItems(itemDataMap, standardItem, row).get(0);
		// Records which source row produced this entry's pk in the shared config.
		conf.getEntryPkValueToExcelRowIndex().put(flatStructDy.getLong("id"), getOriExelRowNumber(row));
		SalaryStdMatchResultNew ssmr = matchMap == null ? null : matchMap.get(excelItem.getLong("id"));
		// 薪酬标准表
		Long stdTableVid = ssmr == null ? null : ssmr.getStdTableVid();
		// 系数表
		Long coefficientVid = ssmr == null ? null : ssmr.getCoefficientVid();
		// A null or zero vid means no table matched. Otherwise the id is set first and replaced by
		// the preloaded object when stdTableDynMap holds one.
		if (stdTableVid != null && stdTableVid.longValue() != 0L) {
			flatStructDy.set("salarystd", stdTableVid);
			if (MapUtils.isNotEmpty(stdTableDynMap) && ObjectUtils.isNotEmpty(stdTableDynMap.get(stdTableVid))) {
				flatStructDy.set("salarystd", stdTableDynMap.get(stdTableVid));
			}
		}
		if (coefficientVid != null && coefficientVid.longValue() != 0L) {
			flatStructDy.set("coefficient", coefficientVid);
			if (MapUtils.isNotEmpty(coefficientMap) && ObjectUtils.isNotEmpty(coefficientMap.get(coefficientVid))) {
				flatStructDy.set("coefficient", coefficientMap.get(coefficientVid));
			}
		}
		// The range data is stored on salargrel as a JSON string and only when it is non-empty.
		Map<Long, List<Long>> rangeData = ssmr == null ? null : ssmr.getRangeData();
		if (MapUtils.isNotEmpty(rangeData)) {
			String jsonRangeData = JSON.toJSONString(rangeData);
			flatStructDy.set("salargrel", jsonRangeData);
			logger.info("salargrel rangeResultData is:{}", jsonRangeData);
		}
		// 复制excel 行数据
		long startTime = System.currentTimeMillis();
		// The grade/rank and frequency maps are looked up by the source row number, so each row is
		// converted with its own resolved candidates.
		copyExcelDataToDynamicObject("entry", (Map) conf.getGradeRankMap().get(getOriExelRowNumber(row)), flatStructDy,
				row, colKeyIndexMap, baseDataMap, propertyCollection,
				(Map) conf.getFrequencyDataMap().get(getOriExelRowNumber(row)));
		// 生效日期为空时设置Excel行设置最大生效日期
		if (flatStructDy.getDate("salbsled") == null) {
			flatStructDy.set("salbsled", maxBsled);
		}
		logger.info("setEntryData for use time:{}", Long.valueOf(System.currentTimeMillis() - startTime));

		// 设置频次
		if (AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType)) {
			if (MapUtils.isNotEmpty(stdTableDynMap) && ObjectUtils.isNotEmpty(stdTableDynMap.get(stdTableVid))) {
				flatStructDy.set("frequency", stdTableDynMap.get(stdTableVid).get("frequency"));
			}
		} else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(salaryadjrsnType)
				&& ObjectUtils.isEmpty(flatStructDy.get("frequency")) && MapUtils.isNotEmpty(stdTableDynMap)
				&& ObjectUtils.isNotEmpty(stdTableDynMap.get(stdTableVid))) {
			flatStructDy.set("frequency", stdTableDynMap.get(stdTableVid).get("frequency"));
		}
		logger.info("assembleAdjPersonEntry for use time:{}", Long.valueOf(System.currentTimeMillis() - beginTime));
	}

	/**
	 * 复制所有Excel行数据到表体实体，包含频次、档次、级别
	 */
	private static void copyExcelDataToDynamicObject(String operationType, Map<String, Object> gradeRankMap,
			DynamicObject dynamicObj, Map<Integer, String> row, Map<String, Integer> colKeyIndexMap,
			Map<String, Map<String, List<DynamicObject>>> baseDataMap, DataEntityPropertyCollection propertyCollection,
			Map<String, Object> frequencyMap) {
		// Columns are kept only if the target entity has the property named by the key without its
		// "dy_" prefix, e.g. "dy_amount" becomes "amount". The typed property is read from
		// propertyCollection under the full prefixed key.
		DataEntityPropertyCollection properties = dynamicObj.getDataEntityType().getProperties();
		for (Map.Entry<String, Integer> entry : colKeyIndexMap.entrySet()) {
			String temKey = entry.getKey();
			Integer integer = entry.getValue();
			String colName = temKey.startsWith("dy_") ? temKey.substring(3) : temKey;
			if (!ObjectUtils.isEmpty(integer) && properties.containsKey(colName)) {
				Object value = row.get(integer);
				logger.info("copyExcelDataToDynamicObject value:{}", value);
				DynamicProperty property = (DynamicProperty) propertyCollection.get(temKey);
				// Type conversions run only for a non-empty cell whose property is known.
				// Otherwise the raw value still reaches the frequency, grade/rank and amount
				// handling below.
				if (property != null && ObjectUtils.isNotEmpty(value)) {
					// Frequency is left out here because it is resolved through frequencyMap
					// below. For other base data the first object getRowItems gives for the cell
					// text and row replaces the text (for multi-value base data, the first under
					// each ";"-separated part, one row each). If nothing matches, the text itself
					// is kept.
					if (!colName.equals("frequency")
							&& (property instanceof BasedataProp || property instanceof MulBasedataProp)) {
						Map<String, List<DynamicObject>> dataMap = baseDataMap.get(temKey);
						if (property instanceof MulBasedataProp && MapUtils.isNotEmpty(dataMap)) {
							DynamicObjectCollection rows = dynamicObj.getDynamicObjectCollection(colName);
							rows.clear();
							Arrays.stream(((String) value).split(";")).filter(text -> CollectionUtils.isNotEmpty(dataMap.get(text)))
									.forEach(text -> {
										DynamicObject item = new DynamicObject(rows.getDynamicObjectType());
										item.set("fbasedataid", dataMap.get(text).get(0));
										rows.add(item);
									});
							value = rows;
						} else if (MapUtils.isNotEmpty(dataMap) && ObjectUtils.isNotEmpty(getRowItems(dataMap, (String) value, row))) {
							value = getRowItems(dataMap, (String) value, row).get(0);
						}
					}
					// Cell text is parsed and rounded to the property's scale, e.g. "12.345" with
					// scale 2 and HALF_UP gives 12.35. Text that is not a number makes the
					// BigDecimal constructor throw NumberFormatException.
					if (property instanceof DecimalProp) {
						BigDecimal tempValue = new BigDecimal((String) value);
						DecimalProp tempDecimalProp = (DecimalProp) property;
						int scale = tempDecimalProp.getScale();
						value = tempValue.setScale(scale, tempDecimalProp.getRoundingMode());
					}
					// Parses with the property's own format in the platform time zone. On a parse
					// failure the error is logged and the raw string stays as the value.
					if (property instanceof DateProp) {
						SimpleDateFormat sdf = (SimpleDateFormat) ((DateProp) property).getDateFormat();
						sdf.setTimeZone(KDDateUtils.getTimeZone());
						try {
							value = sdf.parse((String) value);
						} catch (ParseException ex) {
							logger.error("AdjBillEntryBizHelper.setEntryData cellVal is{},Exception:{}", value,
									ex.getMessage());
						}
					}
					// Maps the combo's displayed name to its stored value. An unknown name gives
					// null, so the field is not set.
					if (property instanceof ComboProp) {
						Map<String, String> comboMap = getComboMap((ComboProp) property);
						if (!SWCObjectUtils.isEmpty(comboMap)) {
							value = comboMap.get(value);
						}
					}
				}
				// Frequency is always replaced by frequencyMap's entry for the cell text. Without
				// a map it becomes null and is not set.
				if (colName.equals("frequency")) {
					if (MapUtils.isNotEmpty(frequencyMap)) {
						value = frequencyMap.get(value);
					} else {
						value = null;
					}
				}
				// Grade and rank take their value only from the row's gradeRankMap, keyed by cell
				// text. A missing map or key yields null.
				if (gradeAndRank.contains(temKey)) {
					if (MapUtils.isNotEmpty(gradeRankMap)) {
						value = ObjectUtils.isNotEmpty(gradeRankMap.get((String) value)) ? gradeRankMap.get(value)
								: null;
					} else {
						value = null;
					}
				}
				// Empty values never overwrite what the entity already holds.
				if (ObjectUtils.isNotEmpty(value)) {
					dynamicObj.set(colName, value);
				}
				// Amount is written even when empty or null, so an empty amount cell leaves
				// nothing from earlier in that field.
				if (colName.equals("amount")) {
					dynamicObj.set(colName, value);
				}
			}
		}

	}

	/**
	 * Keys are each item's localized name. When two items share a name, the later one wins. An
	 * empty or null item list gives an empty map, which callers treat as no mapping.
	 */
	private static Map<String, String> getComboMap(ComboProp property) {
		List<ValueMapItem> comboItems = property.getComboItems();
		Map<String, String> nameToValue = new HashMap<>(16);
		if (CollectionUtils.isNotEmpty(comboItems)) {
			nameToValue = comboItems.stream()
					.collect(Collectors.toMap(key -> key.getName().getLocaleValue(), ValueMapItem::getValue,
							(o1, o2) -> o2));
		}
		return nameToValue;
	}

	/**
	 * Returns the first entry whose standard item id equals the Excel item's id, or null for an
	 * empty collection or no match.
	 */
	private static DynamicObject getMatchItem(DynamicObject excelItem, DynamicObjectCollection personEntryCollect) {
		if (ObjectUtils.isEmpty(personEntryCollect)) {
			return null;
		} else {
			return (DynamicObject) personEntryCollect.stream()
					.filter((obj) -> obj.getLong("standarditem.id") == excelItem.getLong("id")).findFirst()
					.orElse((DynamicObject) null);
		}
	}

	/**
	 * Rows whose source row number is already in the handler's log cache are dropped. The rest are
	 * grouped by their adjfile cell text, and each group keeps the input order. Rows without that
	 * cell fall under a null key.
	 */
	public static Map<String, List<Map<Integer, String>>> groupByAdjFileNumber(List<Map<Integer, String>> dataRow,
			Map<String, Integer> colKeyIndexMap, ProgressHandler handler) {
		Integer adjFileIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("adjfile"));

		Map<String, List<Map<Integer, String>>> personGroups = new HashMap<>(dataRow.size());
		for (int i = 0; i < dataRow.size(); i++) {
			final Map<Integer, String> row = dataRow.get(i);
			Integer rowNumber = getOriExelRowNumber(row);
			if (!handler.getLogCache().containsKey(rowNumber)) {
				final String key = row.get(adjFileIndex);
				List<Map<Integer, String>> temList = personGroups.computeIfAbsent(key,
						val -> Lists.newArrayListWithExpectedSize(10));
				temList.add(row);
			}
		}
		return personGroups;
	}

	/**
	 * Here colKeyIndexMap runs from column index to property name. Results are added to the given
	 * map, which is also returned.
	 */
	private static Map<String, Map<String, List<DynamicObject>>> loadBaseDataWithPermission(Map<Integer, String> colKeyIndexMap,
			List<Map<Integer, String>> dataRow, DataEntityPropertyCollection propColl,
			Map<String, IPermissionHandler> permissionHandlerMap, Map<String, Map<String, List<DynamicObject>>> map,
			Set<String> ignoreColumn) {
		for (Map.Entry<Integer, String> entry : colKeyIndexMap.entrySet()) {
			final int colIndex = entry.getKey().intValue();
			String propName = entry.getValue();
			DynamicProperty property = (DynamicProperty) propColl.get(propName);
			// Grade and rank are skipped because they are resolved per row through gradeRankMap.
			// Non-base-data columns have nothing to look up.
			if ((CollectionUtils.isNotEmpty(ignoreColumn) && ignoreColumn.contains(propName))
					|| gradeAndRank.contains(propName)
					|| (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp))) {
				continue;
			}
			String baseEntityId = "";
			// A holder is used so the lambda on grouping can read a value assigned later in the
			// loop.
			final StringHolder displayProp = new StringHolder();
			Set<String> values = new HashSet<>();
			Set<String> refProperties = new HashSet<>();
			// For single base data, every reference property name is collected, along with the
			// distinct non-empty cell texts.
			if (property instanceof BasedataProp) {
				BasedataProp basedataProp = (BasedataProp) property;
				baseEntityId = basedataProp.getBaseEntityId();
				displayProp.value = basedataProp.getDispProp().getName();
				DataEntityPropertyCollection properties = basedataProp.getDynamicComplexPropertyType().getProperties();
				for (IDataEntityProperty dataEntityProperty : properties) {
					refProperties.add(dataEntityProperty.getName());
				}
				dataRow.stream().filter(stringMap -> StringUtils.isNotEmpty(stringMap.get(colIndex)))
						.forEach(map1 -> values.add(map1.get(colIndex)));
			}
			// Multi-value cells are split on ";", e.g. "A;B" adds "A" and "B". No reference
			// properties are gathered for this kind.
			if (property instanceof MulBasedataProp) {
				MulBasedataProp basedataProp = (MulBasedataProp) property;
				dataRow.stream().filter(map1 -> StringUtils.isNotEmpty(map1.get(colIndex)))
						.forEach(stringMap -> values.addAll(Arrays.asList(stringMap.get(colIndex).split(";"))));
				baseEntityId = basedataProp.getBaseEntityId();
				displayProp.value = basedataProp.getDisplayProp();
			}
			// An empty map is stored so that later lookups for this column find an entry instead
			// of null.
			if (StringUtils.isEmpty(baseEntityId) || StringUtils.isEmpty(displayProp.value) || values.isEmpty()) {
				map.put(propName, Maps.newHashMap());
				continue;
			}

			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
			// All texts are matched in one query. Permission filters come first. A current-version
			// filter is added only if the entity has that field, and standard items with biztype 3
			// are excluded.
			QFilter valueFilter = new QFilter(displayProp.value, "in", values);
			QFilter[] allFilter = {valueFilter};
			IPermissionHandler permissionHandler = permissionHandlerMap.get(propName);
			if (permissionHandler != null) {
				QFilter[] permissionFilter = permissionHandler.getPermissionFilter();
				allFilter = (QFilter[]) ArrayUtils.addAll(permissionFilter, allFilter);
			}
			if (dataEntityType.getProperty("iscurrentversion") != null) {
				allFilter = (QFilter[]) ArrayUtils.addAll(allFilter,
						new QFilter[] {new QFilter("iscurrentversion", "=", "1")});
			}
			if (baseEntityId.equals("hsbs_standarditem")) {
				allFilter = (QFilter[]) ArrayUtils.addAll(allFilter,
						new QFilter[] {new QFilter("biztype", "!=", "3")});
			}
			SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(baseEntityId);
			String refProperty = SWCListUtils.join(refProperties, ",");
			DynamicObject[] objects = serviceHelper.query("id," + (refProperty.isEmpty() ? "" : refProperty + ",") + displayProp.value, allFilter, "id asc");
			if (ArrayUtils.isNotEmpty(objects)) {
				// Results are grouped by display text, so duplicate names give lists in ascending
				// id order. Callers take the first, lowest-id object.
				Map<String, List<DynamicObject>> groupObjs = Arrays.stream(objects)
						.collect(Collectors.groupingBy((obj) -> obj.getString(displayProp.value)));
				// putIfAbsent keeps any entry the caller had already placed for this column.
				map.putIfAbsent(propName, groupObjs);
				continue;
			}
			map.putIfAbsent(propName, Maps.newHashMap());
		}
		return map;
	}

	/**
	 * Appends "_name" when the name is found by substring in baseDataNameProp, e.g. "dy_grade"
	 * becomes "dy_grade_name" while "dy_amount" is returned unchanged.
	 */
	private static String getBaseDataProp(String propName) {
		if (baseDataNameProp.contains(propName))
			return propName + "_name";
		return propName;
	}

    /*
     * Validates rows read from an imported spreadsheet of salary adjustment bill entries and records
     * each problem through the ProgressHandler under the row's original spreadsheet row number.
     * mustInputFieldValidate checks every cell against the entity property it maps to, and
     * comboIsExist also applies the cross-field rules of the calculation type and clears columns in
     * the row map. importAdjfileValidate then resolves each row's employee and adjustment file, skips
     * rows that already hold an error in the handler's log cache, and writes the resolved file number
     * back into the row and into the shared base data map before certValidate runs over that map. Both
     * methods change the row maps in place, so later steps see the cleaned values.
     */

    /**
     * 定调薪申请单导入工具类
     * 
     */

    /**
     * Cell keys the per-cell validation skips; the test is a substring check, so dy_grade and
     * dy_rank match, and so would any key that is a fragment of this text.
     */
    /**
     * 处理单元格内值的校验
     *
     * @param colIdMap 文件列编码
     * @param colKeyIndexMap 列Key映射关系
     * @param dataRow 读取到的导入数据
     * @param baseDataMap 外键维度
     * @param handler
     */
    private static void mustInputFieldValidate(String mustCol, Map<Integer, String> colIdMap,
                                               Map<String, Integer> colKeyIndexMap,
                                               List<Map<Integer, String>> dataRow,
                                               Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                               ProgressHandler handler, DataEntityPropertyCollection propertyCollection,
                                               Map<Integer, String> colIdToNameMap) {
        // The messages are loaded once per call and reused for every row; empNumber,
        // dateFormatMsg, maxLenthMsg and dateRangeMsg are templates filled through String.format
        // with Locale.ROOT.
        String mustInputMsg = ResManager.loadKDString("必填项：", "AdjBillEntryBizHelper_10", "swc-hcdm-formplugin",
                new Object[0]);
        String empNumber = ResManager.loadKDString("工号%s：", "AdjBillEntryBizHelper_300", "swc-hcdm-formplugin",
                new Object[0]);
        String emptyMsg = ResManager.loadKDString("未填写", "AdjBillEntryBizHelper_11", "swc-hcdm-formplugin",
                new Object[0]);
        String notExistOrErrorMsg = ResManager.loadKDString("不存在或者不符合字段筛选条件,请调整。",
                "AdjBillEntryBizHelper_13", "swc-hcdm-formplugin", new Object[0]);
        String dateFormatMsg = ResManager.loadKDString("%s格式填写有误，请填写正确的格式。", "AdjBillEntryBizHelper_59",
                "swc-hcdm-formplugin", new Object[0]);
        String notNumberMsg = ResManager.loadKDString("出现非数值型数据，请调整。", "AdjBillEntryBizHelper_14", "swc-hcdm-formplugin",
                new Object[0]);
        String maxLenthMsg = ResManager.loadKDString("字段“%1$s”输入长度超出限定范围[0,%2$s]。",
                "AdjBillEntryBizHelper_15", "swc-hcdm-formplugin", new Object[0]);
        String dateRangeMsg = ResManager.loadKDString(
            "“%1$s”导入失败，解析后的日期（%2$s）不在可选日期范围（%3$s ~ %4$s）之内。", "AdjBillEntryBizHelper_73",
            "swc-hcdm-formplugin", new Object[0]);
        // Per-row collectors of column display names: blank required cells, unknown base data or
        // combo values, non-numeric decimals, and decimals the converter rejects. They are cleared
        // at the start of each row and emitted as one joined message per kind once all columns are
        // checked.
        ArrayList<String> mustInputFieldSet = Lists.newArrayList();
        ArrayList<String> valueExistFieldSet = Lists.newArrayList();
        ArrayList<String> illegalFieldSet = Lists.newArrayList();
        ArrayList<String> valueLength = Lists.newArrayList();
        // Unboxing this index throws if colKeyIndexMap has no employee number key, so the imported
        // layout must contain that column.
        int employeeIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("number"));
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            // Every error for this row is filed under the original spreadsheet row number rather
            // than the list index, so messages point at the line the user sees.
            Integer rowNumber = getOriExelRowNumber(row);
            String empnum = row.get(employeeIndex);
            mustInputFieldSet.clear();
            valueExistFieldSet.clear();
            illegalFieldSet.clear();
            valueLength.clear();
            for (Map.Entry<Integer, String> col : colIdMap.entrySet()) {
                String celKey = col.getValue();
                String cellVal = row.get(col.getKey());
                // Column display name with the required-field asterisk removed; all messages for
                // this cell use it.
                String fileName = AdjBillEntryImpHelper.removeAster(colIdToNameMap.get(col.getKey()));
                // 跳过职级、职等
                if (gradeAndRank.contains(celKey)){
                    continue;
                }
                // mustCol is also matched by substring, and a blank required cell ends all further
                // checks for that column.
                if (mustCol.contains(celKey) && StringUtils.isBlank(cellVal)) {
                    mustInputFieldSet.add(fileName);
                    continue;
                }
                DynamicProperty property = (DynamicProperty) propertyCollection.get(celKey);
                // Blank optional cells and columns with no matching property are accepted without
                // further checks.
                if (StringUtils.isBlank(cellVal) || property == null) {
                    continue;
                }
                // Base data values are looked up by their raw cell text, each ";"-separated part
                // for multi-value columns, inside the map for this column key; a missing column
                // map and a missing text both count as not existing.
                if ((property instanceof BasedataProp || property instanceof MulBasedataProp)
                        && (baseDataMap.get(celKey) == null || Arrays.stream(property instanceof MulBasedataProp
                                ? cellVal.split(";") : new String[] {cellVal})
                                .anyMatch(val -> baseDataMap.get(celKey).get(val) == null))) {
                    valueExistFieldSet.add(fileName);
                    continue;
                }
                // 判断数字字段是否超出长度
                if (property instanceof DecimalProp) {
                    // The converter is built from the property's own data scope, precision and
                    // scale. checkType rejects non-numeric text first, and only values that pass
                    // it go on to checkVal, whose error list is appended to the field name.
                    DecimalProp decimalProp = (DecimalProp)property;
                    String dataScope = decimalProp.getDataScope();
                    int precision = decimalProp.getPrecision();
                    int scale = decimalProp.getScale();
                    DecimalConverter converter = new DecimalConverter( dataScope, precision, scale);
                    if (StringUtils.isNotEmpty(cellVal) && !converter.checkType(cellVal).isSuccess()) {
                        illegalFieldSet.add(fileName);
                    } else if (StringUtils.isNotEmpty(cellVal) && !converter.checkVal(cellVal).isSuccess()) {
                        valueLength.add(fileName + converter.checkVal(cellVal).getErrorList());
                    }
                }
                if (property instanceof DateProp) {
                    try {
                        DateProp dateProp = (DateProp)property;
                        // Parsing uses the property's own DateFormat, so the accepted text layout
                        // follows the field definition; a parse failure lands in the catch and is
                        // reported as a format error prefixed with the employee number.
                        DateFormat dateFormat = dateProp.getDateFormat();
                        // 校验1900-01-01~2999-12-31
                        Date curDate = dateFormat.parse(cellVal);
                        if (!SWCDateTimeUtils.isCover(curDate, dateFormat.parse("1900-01-01"),
                            dateFormat.parse("2999-12-31"))) {
                            // The range message shows the parsed date again as yyyy-MM-dd with the
                            // years 1900 and 2999 as bounds, so the user sees how the cell text
                            // was read.
                            handler.putRowError(rowNumber,
                                String.format(Locale.ROOT, dateRangeMsg, fileName, SWCDateTimeUtils.format(curDate,
                                    "yyyy-MM-dd"), "1900", "2999"));
                        }
                    } catch (Exception ex) {
                        logger.error("AdjBillEntryBizHelper.mustInputFieldValidate cellVal is{},Exception:{}", cellVal,
                            ex.getMessage());
                        handler.putRowError(rowNumber,
                            String.format(Locale.ROOT, empNumber, empnum) + String.format(Locale.ROOT, dateFormatMsg, fileName));
                    }
                }
                // The combo check may add entries to both the required and the not-existing lists
                // of this row and may clear other cells of the row.
                if (property instanceof ComboProp) {
                    List<ValueMapItem> comboItems = ((ComboProp)property).getComboItems();
                    // 存在性
                    comboIsExist(celKey, cellVal, fileName, row, colKeyIndexMap, comboItems, mustInputFieldSet,
                        valueExistFieldSet,colIdToNameMap);
                }
                // 字段长度
                if (property instanceof TextProp && StringUtils.isNotBlank(cellVal)) {
                    // Length is counted in Java chars and a value of exactly maxLenth passes; with
                    // a limit of 50, a 51-character text gets an error showing the range [0,50].
                    int maxLenth = ((TextProp)property).getMaxLenth();
                    if (cellVal.length() > maxLenth) {
                        handler.putRowError(rowNumber,
                            String.format(Locale.ROOT, maxLenthMsg, fileName, maxLenth));
                    }
                }
            }
            // Errors of one kind are joined with 、 into one row message; two blank required
            // columns A and B give 必填项：A、B未填写.
            if (!mustInputFieldSet.isEmpty()) {
                handler.putRowError(rowNumber,
                    mustInputMsg + mustInputFieldSet.stream().collect(Collectors.joining("、")) + emptyMsg);
            }
            if (!valueExistFieldSet.isEmpty()) {
                handler.putRowError(rowNumber,
                    valueExistFieldSet.stream().collect(Collectors.joining("、")) + notExistOrErrorMsg);
            }
            if (!illegalFieldSet.isEmpty()) {
                handler.putRowError(rowNumber,
                    illegalFieldSet.stream().collect(Collectors.joining("、")) + notNumberMsg);
            }
            // Range failures from checkVal carry the converter's error list after each field name
            // in the joined message.
            if (!valueLength.isEmpty()) {
                handler.putRowError(rowNumber,
                    valueLength.stream().collect(Collectors.joining("、")) + notNumberMsg);
            }
        }
    }

    private static void comboIsExist(String celKey, String cellVal, String fileName, Map<Integer, String> row,
        Map<String, Integer> colKeyIndexMap, List<ValueMapItem> comboItems, ArrayList<String> mustInputFieldSet,
        ArrayList<String> valueExistFieldSet, Map<Integer, String> colIdToNameMap) {
        // Maps each item's localized display name to its stored value, so the cell must hold the
        // display name; when two items share a name the later item's value wins.
        Map<String, String> nameToValue = comboItems.stream()
            .collect(Collectors.toMap(key -> key.getName().getLocaleValue(), ValueMapItem::getValue, (o1, o2) -> o2));
        // 存在性
        if (StringUtils.isBlank(nameToValue.get(cellVal))) {
            valueExistFieldSet.add(fileName);
        } else if (celKey.equals("dy_calctype")) {
            String value = nameToValue.get(cellVal);
            if (StringUtils.isNotBlank(value) && value.equals("1")) {
                String excActualrange = row.get(colKeyIndexMap.get("dy_actualrange"));
                // A blank actual range adds that column's display name to the row's required-field
                // list, so it is reported together with the other blank required cells.
                if (StringUtils.isBlank(excActualrange)) {
                    int actualrangeIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("actualrange"));
                    mustInputFieldSet.add(AdjBillEntryImpHelper.removeAster(colIdToNameMap.get(actualrangeIndex)));
                }
                // Clearing these cells in the shared row map means every later step reads no
                // amounts for this row, even if the user filled them in.
                row.put(colKeyIndexMap.get("dy_suggestminamount"), null);
                row.put(colKeyIndexMap.get("dy_suggestmaxamount"), null);
                row.put(colKeyIndexMap.get("dy_actualamount"), null);
            }
            if (StringUtils.isNotBlank(value) && value.equals("2")) {
                String excActualamount = row.get(colKeyIndexMap.get("dy_actualamount"));
                // Same rule as above for value 2: a blank actual amount is reported as a missing
                // required field.
                if (StringUtils.isBlank(excActualamount)) {
                    int actualamountIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("actualamount"));
                    mustInputFieldSet.add(AdjBillEntryImpHelper.removeAster(colIdToNameMap.get(actualamountIndex)));
                }
                row.put(colKeyIndexMap.get("dy_suggestminrange"), null);
                row.put(colKeyIndexMap.get("dy_suggestmaxrange"), null);
                row.put(colKeyIndexMap.get("dy_actualrange"), null);
            }
        }
    }

    /**
     * 档案编号校验
     * 
     * @param salaryadjrsnType
     * @param colKeyIndexMap
     * @param dataRow
     * @param baseDataMap
     */
    public static void importAdjfileValidate(String salaryadjrsnType, Map<String, Integer> colKeyIndexMap,
        List<Map<Integer, String>> dataRow, Map<String, Map<String, List<DynamicObject>>> baseDataMap,
        ProgressHandler handler, Long orgId, String orgName, QFilter[] adjFilePermFilter) {
        // Resolves rows in bulk: one query for all employee numbers, one for all their adjustment
        // files, then grouping by employee number so the row loop does only map lookups.
        String keyNumber = DecAdjApprCreateGridHelper.buildKey("number");
        int employeeIndex = colKeyIndexMap.get(keyNumber);
        // 定调薪档案
        String keyAdjFile = DecAdjApprCreateGridHelper.buildKey("adjfile");
        // 档案编号 外键
        Map<String, List<DynamicObject>> baseAdjFileMap = baseDataMap.get(keyAdjFile);
        Integer adjFileIndex = colKeyIndexMap.get(keyAdjFile);
        // 人员工号
        Set<String> employeeNumbers = new HashSet<>();
        // Empty employee numbers are left out of the query; those rows later find no employee and
        // get the not-exist error.
        dataRow.stream().filter(data -> StringUtils.isNotEmpty(data.get(employeeIndex)))
                .forEach(obj -> employeeNumbers.add(obj.get(employeeIndex)));
        // 员工列表
        long startTime = System.currentTimeMillis();
        DynamicObject[] employeeDyns = AdjBillEntryImpHelper.getEmployeeByEmpnumber(employeeNumbers);
        logger.info("AdjBillEntryImpHelper.getEmployeeByEmpnumber use time:{}", System.currentTimeMillis() - startTime);
        // Grouping keeps all employee records sharing one number together; only the first record's
        // person name is used for messages.
        Map<String, List<DynamicObject>> employeeMap = Arrays.stream(employeeDyns)
                .collect(Collectors.groupingBy(obj -> obj.getString("empnumber")));
        Set<Long> employeeIds = Arrays.stream(employeeDyns).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // 员工定调薪档案
        startTime = System.currentTimeMillis();
        DynamicObject[] adjFileLists = AdjBillEntryImpHelper.getAdjFileList(orgId, employeeIds, null);
        // Files are grouped by the employee number reached through the file's employee reference,
        // matching the key used for employeeMap.
        Map<String, List<DynamicObject>> selectAdjFileMap = Arrays.stream(adjFileLists).collect(Collectors.groupingBy(
            adjFile -> adjFile.getString("employee.empnumber")));
        logger.info("AdjBillEntryImpHelper.getAdjFileList use time:{}", System.currentTimeMillis() - startTime);
        ResManager.loadKDString("操作失败：没有姓名%1$s（工号%2$s）的操作权限。", "AdjBillEntryBizHelper_20",
            "swc-hcdm-formplugin", new Object[0]);
        String employeeNotExistMsg = ResManager.loadKDString("工号%s：该人员在系统中不存在，请调整。",
                "AdjBillEntryBizHelper_21", "swc-hcdm-formplugin", new Object[0]);
        String empNumNotIdentMsg = ResManager.loadKDString("工号%1$s：%2$s的定调薪档案编号填写不正确，请确认并调整。",
                "AdjBillEntryBizHelper_22", "swc-hcdm-formplugin", new Object[0]);
        String fileStatusErrorMsg = ResManager.loadKDString(
                "工号%1$s：定调薪档案状态为%2$s，只有定调薪档案状态为已审核才能进行操作。", "AdjBillEntryBizHelper_23",
                "swc-hcdm-formplugin", new Object[0]);
        String fixMultiFileErrorMsg = ResManager.loadKDString("工号%1$s：%2$s在系统中存在多份定调薪档案，若需定薪，请填写档案编号。",
                "AdjBillEntryBizHelper_24", "swc-hcdm-formplugin", new Object[0]);
        String adjMultiFileErrorMsg = ResManager.loadKDString("工号%1$s：%2$s在系统中存在多份定调薪档案，若需调薪，请填写档案编号。",
                "AdjBillEntryBizHelper_49", "swc-hcdm-formplugin", new Object[0]);
        String orgNoEqualErrorMsg = ResManager.loadKDString(
            "工号%1$s：该人员薪酬管理组织不属于%2$s薪酬管理组织，请确认并调整。",
            "AdjBillEntryBizHelper_61", "swc-hcdm-formplugin", new Object[0]);
        // 1.该人员的定调薪档案存在
        // 2.该人员定薪一份则无需填写定调薪档案编号，存在多份则需要填写
        startTime = System.currentTimeMillis();
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            Integer rowNumber = getOriExelRowNumber(row);
            // 校验错误跳过后续校验
            if (handler.getLogCache().containsKey(rowNumber)) {
                continue;
            }
            String employeeNumber = row.get(employeeIndex);
            // 优先使用行内的档案编号
            String adjFileNumber = row.get(adjFileIndex);
            logger.info("import adjFileNumber is: {},employeeNumber is: {}", adjFileNumber, employeeNumber);
            List<DynamicObject> employeeInfo = employeeMap.get(employeeNumber);
            List<DynamicObject> adjFileInfo = selectAdjFileMap.get(employeeNumber);
            // The same not-exist message covers both an unknown employee number and an employee
            // for whom getAdjFileList returned no file.
            if (CollectionUtils.isEmpty(employeeInfo) || CollectionUtils.isEmpty(adjFileInfo)) {
                handler.putRowError(rowNumber, String.format(Locale.ROOT, employeeNotExistMsg, employeeNumber));
                continue;
            }
            String personName = employeeInfo.get(0).getString("person.name");
            // 可用的档案编号：最新版本的C状态档案或D状态档案
            Set<String> adjFileNumberList = adjFileInfo.stream().filter(
                obj -> (obj.getBoolean("iscurrentversion") && obj.getString("status").equals("C")) || obj
                    .getString("status").equals("D")).map(obj -> obj.getString("number"))
                .collect(Collectors.toSet());
            logger.info("import employee has adjFileAuthorInfo is: {}", JSON.toJSONString(adjFileNumberList));
            // 用于判断是否存在状态为C或D的最新版本档案
            DynamicObject curObj = adjFileInfo.stream().filter(
                    obj -> obj.getBoolean("iscurrentversion") && (obj.getString("status").equals("C")
                            || obj.getString("status").equals("D")))
                .findFirst().orElse(null);
            if (curObj == null) {
                handler.putRowError(rowNumber, String.format(Locale.ROOT, fileStatusErrorMsg, employeeNumber,
                    AdjFileStatusEnum.getDisplayNameByCode(adjFileInfo.get(0).getString("status"))));
                continue;
            }
            // 档案编号已填写时先校验excel的档案编号状态
            if (StringUtils.isNotEmpty(adjFileNumber)) {
                // A typed number is first checked against the adjustment file base data loaded for
                // the import, then its own status must be C or D.
                if (CollectionUtils.isEmpty(baseAdjFileMap.get(adjFileNumber))) {
                    handler.putRowError(rowNumber,
                            ResManager.loadKDString("档案编号：不存在或者不符合字段筛选条件,请调整。", "AdjBillEntryImpTask_5",
                            "swc-hcdm-formplugin", new Object[0]));
                    continue;
                } else {
                    String status = baseAdjFileMap.get(adjFileNumber).get(0).getString("status");
                    if (!status.equals("C") && !status.equals("D")) {
                        handler.putRowError(rowNumber, String.format(Locale.ROOT, fileStatusErrorMsg, employeeNumber,
                                AdjFileStatusEnum.getDisplayNameByCode(status)));
                        continue;
                    }
                }
            }

            // With exactly one candidate the number may be left blank: it is taken from curObj,
            // written into the row and put into the shared base data map, so the organization
            // check below and certValidate find it. For one file F1 and an empty cell, the row
            // ends up holding F1.
            if (adjFileNumberList.size() == 1) { // 单份定调薪档案
                if (StringUtils.isNotEmpty(adjFileNumber) && (!adjFileNumberList.contains(adjFileNumber))) {
                    handler.putRowError(rowNumber, String.format(Locale.ROOT, empNumNotIdentMsg, employeeNumber, personName));
                    continue;
                }
                // 单份不用填写定调薪档案的构建
                String number = curObj.getString("number");
                row.put(adjFileIndex, number);
                // 更新使用
                baseAdjFileMap.put(number, Collections.singletonList(curObj));
            } else {
                // 多份定调薪档案
                if (StringUtils.isEmpty(adjFileNumber)) {
                    String msg = String.format(Locale.ROOT, fixMultiFileErrorMsg, employeeNumber, personName);
                    if (AdjAttributionType.ADJATTRTYPE.getCode().equals(salaryadjrsnType)) {
                        msg = String.format(Locale.ROOT, adjMultiFileErrorMsg, employeeNumber, personName);
                    }
                    handler.putRowError(rowNumber, msg);
                    continue;
                }
                // A typed number must be one of this employee's candidate numbers, which stops a
                // row from pointing at another person's file.
                if (StringUtils.isNotEmpty(adjFileNumber) && (!adjFileNumberList.contains(adjFileNumber))) {
                    handler.putRowError(rowNumber, String.format(Locale.ROOT, empNumNotIdentMsg, employeeNumber, personName));
                    continue;
                }
            }
            //档案组织校验
            String confirmFileNum = row.get(adjFileIndex);
            if(CollectionUtils.isNotEmpty(baseAdjFileMap.get(confirmFileNum))){
                // 档案所属的组织
                Long comOrgId = baseAdjFileMap.get(confirmFileNum).get(0).getLong("org.id");
                if(comOrgId !=null && !comOrgId.equals(orgId)){
                    handler.putRowError(rowNumber, String.format(Locale.ROOT, orgNoEqualErrorMsg, employeeNumber, orgName));
                }
            }
        }
        logger.info("importAdjfileValidate for use time:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        // certValidate runs once after the loop over all rows and only when the adjustment file
        // base data map has entries, including those added for single-file rows.
        if (MapUtils.isNotEmpty(baseAdjFileMap)) {
            certValidate(dataRow, handler, baseAdjFileMap, adjFileIndex);
        }
        logger.info("certValidate use time:{}", System.currentTimeMillis() - startTime);
    }

    /*
     * Checks the rows of an imported adjustment-bill entry sheet and records problems against each row
     * through the ProgressHandler. Each row is a map from column index to cell text, and errors are
     * keyed by the row's original Excel row number. Every check skips rows that already have an entry
     * in the handler's log cache, so a row keeps only its earliest error. certValidate checks the
     * adjustment files for certificate problems, and repeatDataValidate finds duplicate rows.
     * stdTableValidate collects salary-standard match parameters, queries match results in one batch,
     * stores shared results on the AdjBillEntryImpConfig and passes everything to
     * doStdTableValidateByFile.
     */

    /**
     * Works in two passes over the same rows. The first pass collects the id of the first file
     * listed for each row's file number. The second pass, run only if the batch check returned
     * messages, gives each row the message for its file id. A file named on several rows is added
     * once per row, and one message can mark all of those rows.
     */
    private static void certValidate(List<Map<Integer, String>> dataRow, ProgressHandler handler,
                                     Map<String, List<DynamicObject>> baseAdjFileMap, Integer adjFileIndex) {
        List<Long> fileIds = new ArrayList<>(baseAdjFileMap.size());
        for (int index = 0; index < dataRow.size(); index++) {
            Integer rowNumber = getOriExelRowNumber(dataRow.get(index));
            // Rows that already have an error are left out of the file-id list, and they are
            // skipped again in the second pass, so their files are never checked.
            if (!handler.getLogCache().containsKey(rowNumber)) {
                String fileNumber = dataRow.get(index).get(adjFileIndex);
                List<DynamicObject> files = baseAdjFileMap.get(fileNumber);
                if (!CollectionUtils.isEmpty(files)) {
                    fileIds.add(files.get(0).getLong("id"));
                }
            }
        }
        // Only ids that have a message in this map count as failing; rows whose id has no entry
        // pass without an error.
        Map<Long, String> certMessage = AdjFileCertCommonHelper.verifyExistFileWithMsgMap(fileIds);
        if (MapUtils.isNotEmpty(certMessage)) {
            //失败值校验
            for (int index = 0; index < dataRow.size(); index++) {
                //错误行跳过
                Integer rowNumber = getOriExelRowNumber(dataRow.get(index));
                if (!handler.getLogCache().containsKey(rowNumber)) {
                    String fileNumber = dataRow.get(index).get(adjFileIndex);
                    List<DynamicObject> files = baseAdjFileMap.get(fileNumber);
                    if (!CollectionUtils.isEmpty(files)) {
                        String msg = certMessage.get(files.get(0).getLong("id"));
                        if (msg != null) {
                            handler.putRowError(rowNumber, msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds two kinds of duplicates. A row is a whole-row duplicate if its non-blank cells match
     * an earlier row. Otherwise it is a duplicate if an earlier row has the same adjustment file
     * and standard item. The earlier row is reported as rowNumber + 1. For example, if rows with
     * original numbers 4 and 7 are identical, row 7 gets an error citing row 5, and row 4 gets no
     * error.
     */
    private static void repeatDataValidate(String salaryadjrsnType, Map<String, Integer> colKeyIndexMap,
                                           List<Map<Integer, String>> dataRow, ProgressHandler handler,
                                           Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        HashMap<String, Integer> allRowKey = Maps.newHashMapWithExpectedSize(dataRow.size());
        HashMap<String, Integer> firstRowKey = Maps.newHashMapWithExpectedSize(dataRow.size());
        // The DECATTRTYPE code selects the message wording for a decided salary; any other
        // salaryadjrsnType value selects the wording for a salary adjustment.
        String repeatMsg = AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType) ?
                ResManager.loadKDString("工号%1$s：定薪信息与第%2$s行重复，同一个定调薪档案中，不允许出现重复的定调薪项目。",
                        "AdjBillEntryBizHelper_25", "swc-hcdm-formplugin") :
                ResManager.loadKDString("工号%1$s：调薪信息与第%2$s行重复，同一个定调薪档案中，不允许出现重复的定调薪项目。",
                        "AdjBillEntryBizHelper_51", "swc-hcdm-formplugin");
        String allColRepeatMsg = AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType) ?
                ResManager.loadKDString("工号%1$s：定薪信息与第%2$s行重复，请调整。",
                        "AdjBillEntryBizHelper_26", "swc-hcdm-formplugin") :
                ResManager.loadKDString("工号%1$s：调薪信息与第%2$s行重复，请调整。",
                        "AdjBillEntryBizHelper_52", "swc-hcdm-formplugin");
        Integer adjFileIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("adjfile"));
        Integer employeeIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("number"));
        Integer standardItemIndex = colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("standarditem"));
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get(DecAdjApprCreateGridHelper.buildKey("adjfile"));
        //档案员工 - 档案集合
        Map<String, List<DynamicObject>> empNumAdjFilevMap = new HashMap<>(16);
        if (adjFileDataMap != null) {
            for (List<DynamicObject> adjFilevDys : adjFileDataMap.values()) {
                if (adjFilevDys == null) {
                    continue;
                }
                for (DynamicObject adjFilevDy : adjFilevDys) {
                    List<DynamicObject> dynamicObjects = empNumAdjFilevMap.computeIfAbsent(adjFilevDy.getString("employee.empnumber"), val -> new ArrayList<>(10));
                    dynamicObjects.add(adjFilevDy);
                }
            }
        } else {
            logger.error("adjFileDataMap is null");
        }
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            // 需要获取就是最初的行号
            Integer rowNumber = getOriExelRowNumber(row);
            if (!handler.getLogCache().containsKey(rowNumber)) {
                String employeeNumber = row.get(employeeIndex);
                String adjFileNumber = row.get(adjFileIndex);
                String standardItem = row.get(standardItemIndex);
                //整行非空值拼接，用于判断整行重复
                String colKey = row.values().stream().filter(obj -> StringUtils.isNotBlank(obj)).collect(Collectors.joining("_"));
                if (allRowKey.get(colKey) != null) {
                    handler.putRowError(rowNumber, String.format(Locale.ROOT, allColRepeatMsg, employeeNumber, allRowKey.get(colKey)));
                } else {
                    // Only the first occurrence is recorded, so the later copy is always the one
                    // that gets the error.
                    allRowKey.put(colKey, rowNumber + 1);
                    // A blank file cell falls back to the employee's first grouped file number. If
                    // the employee has no file, the row is left out of the file-and-item check and
                    // gets no error here.
                    if (StringUtils.isBlank(adjFileNumber)) {
                        List<DynamicObject> adjFilevDys = empNumAdjFilevMap.get(employeeNumber);
                        if (adjFilevDys == null || adjFilevDys.isEmpty()) {
                            logger.error("adjFileNumber is empty and employeeNumber not find adjFile.");
                            continue;
                        }
                        adjFileNumber = adjFilevDys.get(0).getString("number");
                    }
                    // The key joins the file number and the standard item, for example "F001" and
                    // "S01" give "F001_S01". Two rows for the same file and item collide even if
                    // their other cells differ.
                    String key = adjFileNumber + "_" + standardItem;
                    if (firstRowKey.get(key) != null) {
                        handler.putRowError(rowNumber, String.format(Locale.ROOT, repeatMsg, employeeNumber, firstRowKey.get(key)));
                    } else {
                        firstRowKey.put(key, rowNumber + 1);
                    }
                }
            }
        }
    }

    /**
     * Builds a lookup from file number to the file versions in matchResultMap, then calls
     * collectParam to gather match parameters and a file-to-item mapping. If any were collected,
     * it queries standard-table match results in one batch. It then loads names, grades, ranks and
     * table records for the matched standard tables, and doStdTableValidateByFile runs the per-row
     * checks with all of it.
     */
    private static void stdTableValidate(String salaryadjrsnType, boolean isGradeRankValidate,
                                         Map<String, Integer> colKeyIndexMap,
                                         List<Map<Integer, String>> dataRow,
                                         Map<String, Map<String, List<DynamicObject>>> baseDataMap,
                                         Map<Integer, String> indexToStructNameMap,
                                         AdjBillEntryImpConfig conf,
                                         DataEntityPropertyCollection propertyCollection,
                                         Map<String, AdjfileMatchResult> matchResultMap) {

        Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage = conf.getItemEntryDataOfPage();
        ResManager.loadKDString(
                "工号%1$s：薪等薪档不在【%2$s薪酬结构】匹配的【%3$s薪酬标准表】薪等薪档：%4$s范围内，请调整。",
                "AdjBillEntryBizHelper_27", "swc-hcdm-formplugin");
        // Only the message strings kept in variables here are passed to doStdTableValidateByFile,
        // which reports them.
        String gradeMustInputMsg = ResManager.loadKDString("必填项：薪等未填写。",
                "AdjBillEntryBizHelper_35", "swc-hcdm-formplugin");
        String rankMustInputMsg = ResManager.loadKDString("必填项：薪档未填写。",
                "AdjBillEntryBizHelper_36", "swc-hcdm-formplugin");
        ResManager.loadKDString(
                "工号%1$s：定调薪项目不属于该人员档案【%2$s薪酬结构】中的定调薪项目，请调整。",
                "AdjBillEntryBizHelper_42", "swc-hcdm-formplugin");

        String requencyMustInputMsg = ResManager.loadKDString("必填项：频度未填写。",
                "AdjBillEntryBizHelper_41", "swc-hcdm-formplugin");
        ResManager.loadKDString("工号%1$s：所使用的%2$s标准表未启用薪档，导入模板中无需填写薪档，请调整。",
                "AdjBillEntryBizHelper_72", "swc-hcdm-formplugin");
        ResManager.loadKDString(
                "员工当前定调薪项目（%s）没有可用薪等、薪档，请填写金额。",
                "AdjBillEntryBizHelper_62", "swc-hcdm-formplugin");
        String gradeAndRankMustInputMsg = ResManager.loadKDString("必填项：薪等、薪档未填写。",
                "AdjBillEntryBizHelper_63", "swc-hcdm-formplugin");
        String isShowGrankAndRank = ResManager.loadKDString("工号%1$s：该人员所属【%2$s】薪酬体系“是否显示薪等薪档”为“否”，无需填写薪等、薪档。",
                "AdjBillEntryBizHelper_64", "swc-hcdm-formplugin");
        String actualRangeMsg = ResManager.loadKDString("必填项：实际调幅（%）未填写。",
                "AdjBillEntryBizHelper_65", "swc-hcdm-formplugin");
        String actualAmountMsg = ResManager.loadKDString("必填项：实际调幅（金额）未填写。",
                "AdjBillEntryBizHelper_66", "swc-hcdm-formplugin");
        ResManager.loadKDString("工号%1$s：频度与薪酬标准表中频度不一致（薪酬标准表频度：%2$s），请调整。",
                "AdjBillEntryBizHelper_68", "swc-hcdm-formplugin");

        // The same map instance is set on conf and later passed to doStdTableValidateByFile, so
        // anything that method adds is visible through conf. If no parameters are collected, conf
        // holds an empty map.
        Map<Integer, Map<String, Object>> gradeRankMap = Maps.newHashMapWithExpectedSize(dataRow.size());
        conf.setGradeRankMap(gradeRankMap);

        String adjFileKey = DecAdjApprCreateGridHelper.buildKey("adjfile");
        String stdItemKey = DecAdjApprCreateGridHelper.buildKey("standarditem");
        String bsedKey = DecAdjApprCreateGridHelper.buildKey("salbsed");
        String keySalbsled = DecAdjApprCreateGridHelper.buildKey("salbsled");
        // Maps file number to the matched file version. Results with a null version are skipped,
        // so those files have no entry.
        Map<String, DynamicObject> matchAdjFileDy = new HashMap<>(16);
        for (AdjfileMatchResult value : matchResultMap.values()) {
            DynamicObject adjfileVersion = value.getAdjfileVersion();
            if (adjfileVersion != null) {
                matchAdjFileDy.put(adjfileVersion.getString("number"), adjfileVersion);
            }
        }
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get(adjFileKey);
        Map<String, List<DynamicObject>> itemDataMap = baseDataMap.get(stdItemKey);
        //薪酬标准表匹配参数缓存
        Map<Long, Map<Integer, Long>> fileToItemMap = Maps.newHashMapWithExpectedSize(dataRow.size());
        Set<MatchStdTableWithAdjFileParam> matchParams = Sets.newHashSetWithExpectedSize(dataRow.size());
        // The page's default effective date is passed to collectParam together with the bsed and
        // salbsled column keys.
        Date billEffectiveDate = getDefaultBsedOnPage(conf);
        ProgressHandler handler = conf.getHandler();
        collectParam(colKeyIndexMap, dataRow,
                matchResultMap,
                bsedKey,
                keySalbsled,
                handler,
                adjFileKey,
                stdItemKey,
                adjFileDataMap,
                itemDataMap,
                itemEntryDataOfPage,
                billEffectiveDate,
                matchParams,
                fileToItemMap);
        // If the calctype property is not a ComboProp, comboMap stays empty.
        DynamicProperty property = (DynamicProperty) propertyCollection.get(DecAdjApprCreateGridHelper.buildKey("calctype"));
        Map<String, String> comboMap = new HashMap<>(16);
        if (property instanceof ComboProp) {
            comboMap = getComboMap((ComboProp) property);
        }
        // If collectParam produced no file-to-item entries, no query is made, nothing more is
        // stored on conf, and no standard-table checks run.
        if (MapUtils.isNotEmpty(fileToItemMap)) {
            long startTime = System.currentTimeMillis();
            //批量设置结果缓存
            Map<Long, Map<Long, SalaryStdMatchResultNew>> resultMap = AdjBillEntryImpHelper.getMatchStdResult(Lists.newArrayList(matchParams));

            //薪等薪档缓存
            Map<String, Map<Long, String>> rankAndGradeNameMaps = getGradeAndRankById(resultMap);
            // Logs how long the batch query and the grade and rank name lookup took together.
            logger.info("StdMatchHelper.queryStdMatchResult use time :{}", System.currentTimeMillis() - startTime);
            logger.info("StdMatchHelper.queryStdMatchResult() resultMap:{}", JSON.toJSONString(resultMap));
            // An empty result is only logged. In that case conf gets no match result or table
            // records, and no row receives a standard-table error.
            if (MapUtils.isNotEmpty(resultMap)) {
                conf.setStdTableMatchResult(resultMap);
                // The "stdTableVid" entry is cast to a set of standard table version ids. That set
                // drives the name, grade, rank and table-record lookups that follow.
                Set<Long> stdTableVids = (Set<Long>) AdjBillEntryImpHelper.getStdSourceVids(resultMap).get("stdTableVid");
                Map<Long, Map<Long, Boolean>> openRankMap = AdjBillEntryImpHelper.getUseRankFlag(resultMap);
                Map<Long, String> stdTableIdToNameMap = AdjBillEntryImpHelper.getStdTableIdToNameMap(stdTableVids);
                Map<Long, List<SalaryGradeEntity>> gradeEntities = GradeRankHelper.queryGradeEntities(stdTableVids);
                Map<Long, List<SalaryRankEntity>> salaryRankEntities = GradeRankHelper.querySalaryRankEntities(stdTableVids, true);
                Map<Long, DynamicObject> stdTableDynMap = AdjBillEntryImpHelper.getStdTableInfo(stdTableVids);
                // The loaded standard-table records are stored on conf before the per-row checks
                // run, so later steps can reuse them.
                conf.setStdTableDynMap(stdTableDynMap);
                // Runs the per-row checks with the matched results, the rank-enabled flags, the
                // calctype combo map, the message strings and the grade and rank caches.
                // isGradeRankValidate and salaryadjrsnType are passed through unchanged.
                doStdTableValidateByFile(salaryadjrsnType, isGradeRankValidate, colKeyIndexMap, dataRow, indexToStructNameMap, fileToItemMap, resultMap,
                        adjFileKey, matchAdjFileDy, stdItemKey, handler, openRankMap, comboMap,
                        gradeAndRankMustInputMsg, gradeMustInputMsg, rankMustInputMsg, actualRangeMsg, actualAmountMsg, isShowGrankAndRank,
                        requencyMustInputMsg, stdTableDynMap, stdTableIdToNameMap, gradeEntities,
                        salaryRankEntities, rankAndGradeNameMaps, gradeRankMap);
            } else {
                logger.info("StdMatchHelper.queryStdMatchResult() match result is empty ");
            }
        }
    }

    /*
     * Validates the rows of an imported salary-adjustment spreadsheet against the matched adjustment
     * files and salary standard tables, and reports problems row by row through a ProgressHandler.
     * collectParam reads each row that has no error yet, builds a standard-table match parameter for
     * it, and fills fileToItemMap with adjustment-file version id, then row index, then standard item
     * id. doStdTableValidateByFile later walks that same map, together with match results keyed by
     * file id and then item id. Each row gets at most one new error and is then skipped. The row index
     * is a position in dataRow, so both steps must see the same list in the same order.
     */

    /**
     * Stateless helper with only static methods; all data arrives through parameters and all errors
     * leave through the handler.
     */

    /**
     * Decides per row which fields are required, from four inputs: the standard-table not-found
     * type, salaryadjrsnType, the calc type resolved through comboMap, and isMatchGradeRank plus
     * the open-rank flag. At the first failed rule it writes one message and moves to the next
     * row. Only rows that pass every rule and have a non-blank grade reach matchGradeAndRank. The
     * caller passes in the localized messages, so the wording is chosen outside this method.
     */
    private static void doStdTableValidateByFile(String salaryadjrsnType, boolean isGradeRankValidate,
                                                 Map<String, Integer> colKeyIndexMap,
                                                 List<Map<Integer, String>> dataRow,
                                                 Map<Integer, String> indexToStructNameMap,
                                                 Map<Long, Map<Integer, Long>> fileToItemMap,
                                                 Map<Long, Map<Long, SalaryStdMatchResultNew>> resultMap,
                                                 String adjFileKey,
                                                 Map<String, DynamicObject> matchAdjFileDy,
                                                 String stdItemKey, ProgressHandler handler,
                                                 Map<Long, Map<Long, Boolean>> openRankMap,
                                                 Map<String, String> comboMap,
                                                 String gradeAndRankMustInputMsg,
                                                 String gradeMustInputMsg,
                                                 String rankMustInputMsg,
                                                 String actualRangeMsg,
                                                 String actualAmountMsg,
                                                 String isShowGrankAndRank,
                                                 String requencyMustInputMsg,
                                                 Map<Long, DynamicObject> stdTableDynMap,
                                                 Map<Long, String> stdTableIdToNameMap,
                                                 Map<Long, List<SalaryGradeEntity>> gradeEntities,
                                                 Map<Long, List<SalaryRankEntity>> salaryRankEntities,
                                                 Map<String, Map<Long, String>> rankAndGradeNameMaps,
                                                 Map<Integer, Map<String, Object>> gradeRankMap) {
        String errMsg =
                ResManager.loadKDString("数据错误，“档案/组织人/薪酬结构/薪酬体系”为空，请检查定调薪档案。",
                        "AdjBillEntryBizHelper_71",
                        "swc-hcdm-formplugin", new Object[0]);
        // Keys are adjustment-file version ids, as stored by collectParam, and must match the keys
        // of resultMap.
        for (Map.Entry<Long, Map<Integer, Long>> entry : fileToItemMap.entrySet()) {
            Long fileId = entry.getKey();
            // key:index of dataRow List;value:matched itemId
            Map<Integer, Long> values = entry.getValue();
            Map<Long, SalaryStdMatchResultNew> matchValues = resultMap.get(fileId);
            // When resultMap has nothing for this file, every row of the file gets errMsg and the
            // whole file is skipped.
            if (isDataError(dataRow, handler, matchValues, values, errMsg)) {
                continue;
            }
            for (Map.Entry<Integer, Long> subEntry : values.entrySet()) {
                Integer rowIndex = subEntry.getKey();
                Long itemId = subEntry.getValue();
                SalaryStdMatchResultNew sMatchResult = matchValues.get(itemId);
                // An item that has no match result is skipped without writing any error.
                if (sMatchResult == null) {
                    continue;
                }
                Map<Integer, String> row = dataRow.get(rowIndex);
                // 该行原始excel行号
                Integer excelRowIndex = AdjBillEntryBizHelper.getOriExelRowNumber(row);

                // 读取这条excel数据行：调薪档案、薪酬项目、调整频率、定调薪档案号码
                String adjFileNumber = row.get(colKeyIndexMap.get(adjFileKey));
                // The file object is dereferenced directly, so every file number that reaches this
                // point must be present in matchAdjFileDy.
                DynamicObject fileObj = matchAdjFileDy.get(adjFileNumber);
                String stdscmName = fileObj.getString("stdscm.name");

                String standardItem = row.get(colKeyIndexMap.get(stdItemKey));
                // This is a per-row copy, so enabling or disabling grade/rank validation for one
                // row does not carry over to the next row.
                boolean rowGradeRankValidate = isGradeRankValidate;
                String frequency = row.get(colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("frequency")));
                Long stdTableVid = sMatchResult.getStdTableVid();
                StdTabNotFoundType stdTabNotFoundType = sMatchResult.getStdTableNotFoundType();

                String empNumber = row.get(colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("number")));
                String structName = indexToStructNameMap.get(rowIndex);

                String isMatchGradeRank = sMatchResult.getIsMatchGradeRank();

                // 读取该行薪等、薪档、金额
                String excelGrade = row.get(colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("grade")));
                String excelRank = row.get(colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("rank")));
                String excelAmount = row.get(colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("amount")));
                // Four not-found types are fatal and only log the tip. ITEM_NOTSETSTD_INSCM means
                // no standard table is configured, so grade and rank must be blank and an amount
                // is needed. Any other not-found type falls through to the checks below.
                if (ObjectUtils.isNotEmpty(stdTabNotFoundType)) {
                    ShowMatchTipVo showMatchTipVo = new ShowMatchTipVo();
                    if (stdTabNotFoundType == StdTabNotFoundType.NOSTDSCM_INBSED
                            || stdTabNotFoundType == StdTabNotFoundType.ITEM_NOTEXIST_INSCM
                            || stdTabNotFoundType == StdTabNotFoundType.STD_UNUSEABLE
                            || stdTabNotFoundType == StdTabNotFoundType.ITEM_NOTEXIST_INSTD) {//当未匹配到标准表时记录日志并跳过该行。
                        handler.putRowError(excelRowIndex,
                                ShowMatchTipHelper.getFinalMatchTip(showMatchTipVo, stdTabNotFoundType, MatchOperate.IMPORT));
                        continue;
                    } else if (StdTabNotFoundType.ITEM_NOTSETSTD_INSCM.getCode().equals(stdTabNotFoundType.getCode())) {
                        if (StringUtils.isNotBlank(excelGrade) || StringUtils.isNotBlank(excelRank)) {
                            handler.putRowError(excelRowIndex, String.format(Locale.ROOT, ResManager.loadKDString("该人员所属【%1$s】薪酬体系未配置薪酬标准表，无需填写薪等、薪档，只需填写金额。",
                                    "DecAdjRecordHRImportHelper_60", "swc-hcdm-business", new Object[0]), stdscmName));
                            continue;
                        }
                        // 金额必填
                        if (StringUtils.isBlank(excelGrade) && StringUtils.isBlank(excelRank) && StringUtils.isBlank(excelAmount)) {
                            handler.putRowError(excelRowIndex, String.format(Locale.ROOT, ResManager.loadKDString("必填项：金额未填写。",
                                    "DecAdjRecordHRImportHelper_61", "swc-hcdm-business", new Object[0]), stdscmName));
                            continue;
                        }
                    }
                }
                // isOpenRank is true only when the table's map holds TRUE for this item. A missing
                // table entry, a missing item, or FALSE all leave it false.
                boolean isOpenRank = false;
                Map<Long, Boolean> itemIsOpMap = openRankMap.get(stdTableVid);
                if (MapUtils.isNotEmpty(itemIsOpMap)) {
                    if (itemIsOpMap.get(itemId) != null && itemIsOpMap.get(itemId)) {
                        isOpenRank = true;
                    }
                }
                // In the attribution-type branch, the row's calc type text is turned into a code
                // through comboMap before it is compared with CalcType codes.
                if (AdjAttributionType.ADJATTRTYPE.getCode().equals(salaryadjrsnType)) {
                    String calType = row.get(colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("calctype")));
                    // 计算类型为薪等薪档的时候，薪等名称和薪档名称都必录
                    if (!comboMap.isEmpty() && CalcType.GRADE_RANK.getCode().equals(comboMap.get(calType))) {
                        // When isMatchGradeRank is "1", a grade is always required, and a rank
                        // only when the rank is open. Example: grade filled, rank blank,
                        // isOpenRank false, so the row passes and grade/rank validation is enabled
                        // for it.
                        if (SWCStringUtils.equals("1", isMatchGradeRank)) {
                            if (StringUtils.isBlank(excelGrade) && StringUtils.isBlank(excelRank)) {
                                handler.putRowError(excelRowIndex, gradeAndRankMustInputMsg);
                                continue;
                            } else if (StringUtils.isBlank(excelGrade)) {
                                handler.putRowError(excelRowIndex, gradeMustInputMsg);
                                continue;
                            } else if (StringUtils.isBlank(excelRank) && isOpenRank) {
                                handler.putRowError(excelRowIndex, rankMustInputMsg);
                                continue;
                            } else {
                                rowGradeRankValidate = true;
                            }
                        } else {
                            // When grade/rank is not matched, an amount is required and grade/rank
                            // validation is turned off for this row.
                            if (StringUtils.isBlank(excelAmount)) {
                                handler.putRowError(excelRowIndex, String.format(Locale.ROOT, ResManager.loadKDString("该人员所属【%1$s】薪酬体系是否显示薪等薪档为否，无需填写薪等、薪档，只需填写金额。",
                                        "DecAdjRecordHRImportHelper_59", "swc-hcdm-business", new Object[0]), stdscmName));
                                continue;
                            } else {
                                rowGradeRankValidate = false;
                            }
                        }
                    } else {
                        String excelActualAmount = row.get(colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("actualamount")));
                        String excelActualRang = row.get(colKeyIndexMap.get(DecAdjApprCreateGridHelper.buildKey("actualrange")));
                        // 计算类型为固定比例时，实际调整幅度必填
                        if (CalcType.RATIO.getCode().equals(comboMap.get(calType))) {
                            if (StringUtils.isBlank(excelActualRang)) {
                                handler.putRowError(excelRowIndex, actualRangeMsg);
                                continue;
                            }
                        }
                        // 计算类型为固定金额时，实际金额必填
                        if (CalcType.AMOUNT.getCode().equals(comboMap.get(calType))) {
                            if (StringUtils.isBlank(excelActualAmount)) {
                                handler.putRowError(excelRowIndex, actualAmountMsg);
                                continue;
                            }
                        }
                    }
                } else {
                    // 不显示薪等薪档时金额必录
                    if (StringUtils.isNotBlank(isMatchGradeRank) && SWCStringUtils.equals("0", isMatchGradeRank)
                            && StringUtils.isBlank(excelAmount)) {
                        handler.putRowError(excelRowIndex, String.format(Locale.ROOT, ResManager.loadKDString("必填项：金额未填写。",
                                "DecAdjRecordHRImportHelper_61", "swc-hcdm-business", new Object[0]), stdscmName));
                        continue;
                    } else if (StringUtils.isNotBlank(isMatchGradeRank) && SWCStringUtils.equals("1", isMatchGradeRank)) {
                        if (StringUtils.isBlank(excelGrade) && StringUtils.isBlank(excelRank)) {
                            handler.putRowError(excelRowIndex, gradeAndRankMustInputMsg);
                            continue;
                        } else if (StringUtils.isBlank(excelGrade)) {
                            handler.putRowError(excelRowIndex, gradeMustInputMsg);
                            continue;
                        } else if (StringUtils.isBlank(excelRank) && isOpenRank) {
                            handler.putRowError(excelRowIndex, rankMustInputMsg);
                            continue;
                        }
                    }
                }
                // Entering a grade or rank is an error when isMatchGradeRank is blank or "0". A
                // null isMatchGradeRank skips this rule. The message is formatted with the
                // employee number and the scheme name, and a blank name becomes a single space.
                if (isMatchGradeRank != null && (StringUtils.isBlank(isMatchGradeRank) || SWCStringUtils.equals("0", isMatchGradeRank)) && (StringUtils.isNotBlank(excelGrade) || StringUtils.isNotBlank(excelRank))) {
                    handler.putRowError(excelRowIndex, String.format(Locale.ROOT, isShowGrankAndRank,
                            empNumber, StringUtils.isBlank(stdscmName) ? " " : stdscmName));
                    continue;
                }
                // 放行之后，判断薪等薪档，判断调整频次
                if (!ObjectUtils.isEmpty(stdTableVid) && stdTableVid > 0 || !StringUtils.isBlank(frequency)) {
                    // Short-circuit order matters here. Evaluation stops at the first false, so
                    // when rowGradeRankValidate is false, checkDecTypeGrade and matching are never
                    // reached, and a blank grade never reaches matchGradeAndRank.
                    if (ObjectUtils.isEmpty(stdTabNotFoundType) && checkFrequency(empNumber, frequency, stdTableDynMap, stdTableVid, handler, excelRowIndex) && checkGradeRank(sMatchResult, standardItem, handler, excelRowIndex) && rowGradeRankValidate && checkDecTypeGrade(salaryadjrsnType, isMatchGradeRank, excelGrade, handler, excelRowIndex) && !StringUtils.isBlank(excelGrade)) {
                        //经过严格校验后，开始匹配薪等、薪档
                        matchGradeAndRank(sMatchResult, stdTableIdToNameMap, stdTableVid, excelGrade, excelRank, empNumber, structName,
                                gradeEntities, salaryRankEntities, rankAndGradeNameMaps, gradeRankMap, isOpenRank, isMatchGradeRank, handler, excelRowIndex);
                    }
                    // Every row that enters the block above is finished here, whether or not
                    // matching ran.
                    continue;
                }
                handler.putRowError(excelRowIndex, requencyMustInputMsg);
            }
        }
    }

    /**
     * Returns true and logs errMsg on every row of the file only when matchValues is null.
     * Otherwise it returns false and writes nothing.
     */
    private static boolean isDataError(List<Map<Integer, String>> dataRow, ProgressHandler handler, Map<Long, SalaryStdMatchResultNew> matchValues, Map<Integer, Long> values, String errMsg) {
        if (matchValues == null) { // 档案/组织人/薪酬结构/薪酬体系」为空
            for (Map.Entry<Integer, Long> subEntry : values.entrySet()) {
                Integer rowIndex = subEntry.getKey();
                Map<Integer, String> row = dataRow.get(rowIndex);
                Integer excelRowIndex = AdjBillEntryBizHelper.getOriExelRowNumber(row);
                handler.putRowError(excelRowIndex, errMsg);
            }
            return true;
        }
        return false;
    }

    /**
     * Fills matchParams and fileToItemMap from the rows. Rows already present in the handler's log
     * cache are skipped, so a row that failed an earlier step is never matched.
     */
    private static void collectParam(Map<String, Integer> colKeyIndexMap,
                                     List<Map<Integer, String>> dataRow,
                                     Map<String, AdjfileMatchResult> matchResultMap,
                                     String bsedKey,
                                     String keySalbsled, ProgressHandler handler,
                                     String adjFileKey,
                                     String stdItemKey,
                                     Map<String, List<DynamicObject>> adjFileDataMap,
                                     Map<String, List<DynamicObject>> itemDataMap,
                                     Map<Long, Map<Long, DynamicObject>> itemEntryDataOfPage,
                                     Date billEffectiveDate,
                                     Set<MatchStdTableWithAdjFileParam> matchParams,
                                     Map<Long, Map<Integer, Long>> fileToItemMap) {
        Integer salBsedIndex = colKeyIndexMap.get(bsedKey);
        Integer salBsledIndex = colKeyIndexMap.get(keySalbsled);
        // The maximum end date is the default end date when neither the spreadsheet nor the page
        // entry supplies one.
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();
        // 从数据行封装参数
        for (int index = 0; index < dataRow.size(); index++) {
            Map<Integer, String> row = dataRow.get(index);
            Integer rowNumber = getOriExelRowNumber(row);
            if (handler.getLogCache().containsKey(rowNumber)) { // 处理到这里，还报错的行，直接跳过
                continue;
            }
            String adjFileNumber = row.get(colKeyIndexMap.get(adjFileKey));
            String standardItem = row.get(colKeyIndexMap.get(stdItemKey));
            // Only the first object listed for a file number is used, and the row's own item from
            // getRowItems. Each list is taken as non-empty.
            DynamicObject fileObj = adjFileDataMap.get(adjFileNumber)
                    .get(0);
            DynamicObject itemObj = getRowItems(itemDataMap, standardItem, row)
                    .get(0);
            // 获取分录数据对象
            DynamicObject entryRowObject = getEntryRowObject(fileObj, itemObj, itemEntryDataOfPage);

            // The start date comes from the spreadsheet column or the page entry, and falls back
            // to the bill effective date.
            Date entBsed = getDateFromExcelOrPage(row, salBsedIndex, entryRowObject, "salbsed", billEffectiveDate);
            if (fileObj == null || itemObj == null) {
                continue;
            }
            Date entBsled = getDateFromExcelOrPage(row, salBsledIndex, entryRowObject, "salbsled", maxBsled);

            // The union id joins the file boid, the item id and both dates formatted as
            // yyyy-MM-dd. It has to be built the same way as the keys of matchResultMap, or the
            // lookup below finds nothing.
            String unionId = getAdjFileMatchUnionId(
                    fileObj.getString("boid"),
                    itemObj.getString("id"),
                    SWCDateTimeUtils.format(entBsed, "yyyy-MM-dd"),
                    SWCDateTimeUtils.format(entBsled, "yyyy-MM-dd"));
            // A row with no match result, or with a result that has no file version, is skipped
            // and gets no error here.
            AdjfileMatchResult adjfileMatchResult = matchResultMap.get(unionId);
            if (adjfileMatchResult == null) { // 不应该为空。
                continue;
            }
            DynamicObject adjfileVersion = adjfileMatchResult.getAdjfileVersion();
            if (adjfileVersion == null) {// 同上，正常情况下不应该为空
                continue;
            }
            MatchStdTableWithAdjFileParam param = new MatchStdTableWithAdjFileParam();
            matchParams.add(param);

            param.setAdjFileId(adjfileVersion.getLong("id"));
            param.setStdItemId(itemObj.getLong("id"));
            param.setBsed(entBsed);

            // Grouping is by the file version id, not the boid. Each row index is stored once, and
            // several rows of the same file version add separate entries to its inner map.
            Map<Integer, Long> itemMap = fileToItemMap.computeIfAbsent(adjfileVersion.getLong("id"),
                    val -> Maps.newHashMapWithExpectedSize(16));
            itemMap.put(index, itemObj.getLong("id"));
        }
    }

    /**
     * Copies the inputs into new lists, so a null or empty grade or rank collection becomes an
     * empty list. GradeRankHelper then turns the gradeRankKeys into range codes and maps those
     * codes to grade and rank names, with the rank count passed in as the list size.
     */
    private static String getGradeRankRange(boolean isUseRank, Map<Long, List<Long>> gradeRankKeys,
                                            List<SalaryGradeEntity> gradeEntities, List<SalaryRankEntity> salaryRankEntities) {
        List<SalaryGradeEntity> gradeList = new ArrayList<>(10);
        if (gradeEntities != null && gradeEntities.size() > 0) {
            gradeList.addAll(gradeEntities);
        }
        List<SalaryRankEntity> rankList = new ArrayList<>(10);
        if (salaryRankEntities != null && salaryRankEntities.size() > 0) {
            rankList.addAll(salaryRankEntities);
        }
        List<GradeRankValue> gradeRankValueList = GradeRankHelper.getRangeCodeByMap(gradeList, rankList, gradeRankKeys);
        Map<Integer, String> gradeIndexNameMap = GradeRankHelper.getGradeIndexNameMap(gradeList);
        Map<Integer, String> rankIndexNameMap = GradeRankHelper.getRankIndexNameMap(rankList);
        return GradeRankHelper.getRangeNamesByRangeCode(gradeRankValueList, rankList.size(), gradeIndexNameMap, rankIndexNameMap, isUseRank);
    }

    /**
     * 根据匹配结果获取所有薪等以及薪档的信息
     * @param resultMap key : 定调薪档案ID,value ： 薪酬项目对应的匹配结果
     */
    private static Map<String, Map<Long, String>> getGradeAndRankById(Map<Long, Map<Long, SalaryStdMatchResultNew>> resultMap) {
        // Result keys are "grade" and "rank". A key is present only when ids were collected and
        // the query returned rows, so callers must allow either key to be missing. Empty input
        // returns an empty map without querying.
        Map<String, Map<Long, String>> gradeAndRankMap = new HashMap<>(16);
        if (MapUtils.isEmpty(resultMap)) {
            return gradeAndRankMap;
        }
        Set<Long> gradeIdset = new HashSet<>(16);
        Set<Long> rankIdset = new HashSet<>(16);
        // 遍历所有匹配结果，收集薪等、薪档ID
        for (Map.Entry<Long, Map<Long, SalaryStdMatchResultNew>> subMap : resultMap.entrySet()) {
            Map<Long, SalaryStdMatchResultNew> entry = subMap.getValue();
            //key：薪酬项目，value：匹配结果
            for (Map.Entry<Long, SalaryStdMatchResultNew> ssubMap : entry.entrySet()) {
                //key：薪等，value：薪档
                Map<Long, List<Long>> rangeData = ssubMap.getValue().getRangeData();
                if (MapUtils.isNotEmpty(rangeData)) {
                    gradeIdset.addAll(rangeData.keySet());
                    // Rank ids from every grade's list are merged into one set, so a rank shared
                    // by several grades is queried once.
                    if (CollectionUtils.isNotEmpty(rangeData.values())) {
                        rangeData.values().forEach(subList -> {
                            if (CollectionUtils.isNotEmpty(subList)) {
                                rankIdset.addAll(subList.stream().collect(Collectors.toSet()));
                            }
                        });
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(gradeIdset)) {
            HRBaseServiceHelper gradeHelper = new HRBaseServiceHelper("hcdm_salarygradeentrytodb");
            // One "in" query per entity covers all collected ids, instead of one query per match
            // result.
            DynamicObject[] gradDys = gradeHelper.query("id,name,number", new QFilter[]{new QFilter("id", "in", gradeIdset)});
            // Null objects are dropped first. If two rows share an id, the first name is kept,
            // which avoids the duplicate-key exception from toMap.
            Map<Long, String> gradIdToNameMap = Arrays.stream(gradDys).filter(obj -> ObjectUtils.isNotEmpty(obj)).collect(
                    Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("name"), (dy1, dy2) -> dy1));
            if (MapUtils.isNotEmpty(gradIdToNameMap)) {
                gradeAndRankMap.put("grade", gradIdToNameMap);
            }
        }
        if (CollectionUtils.isNotEmpty(rankIdset)) {
            HRBaseServiceHelper rankHelper = new HRBaseServiceHelper("hcdm_rankgradeentrytodb");
            DynamicObject[] rankDys = rankHelper.query("id,name,number", new QFilter[]{new QFilter("id", "in", rankIdset)});
            // Rank names are built with the same rules as grade names, from the rank entry entity.
            Map<Long, String> rankIdToNameMap = Arrays.stream(rankDys).filter(obj -> ObjectUtils.isNotEmpty(obj)).collect(
                    Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("name"), (dy1, dy2) -> dy1));
            if (MapUtils.isNotEmpty(rankIdToNameMap)) {
                gradeAndRankMap.put("rank", rankIdToNameMap);
            }
        }
        return gradeAndRankMap;
    }

    /*
     * Validates rows of an adjustment approval bill entry import, where each row is a map from column
     * index to cell text and errors are keyed by the original Excel row number. countryValidate checks
     * each row's adjustment file country and frequency against the bill's country. The other checks
     * compare frequency, grade and rank against the matched salary standard table. Every failure goes
     * to the shared ProgressHandler through putRowError. Matched frequency, grade and rank values are
     * stored in caller-supplied maps keyed by row number, so later import steps can reuse them without
     * looking them up again.
     */

    /**
     * Shared, class-level logger used for the grade and rank tracing in matchGradeAndRank.
     */
    /**
     * Resolved once, when the class is first initialised, and returned as the same instance by
     * getAdjPersonEntity.
     */

    /**
     * Returns the id whose name exactly equals excelValue, but only among ids allowed by the
     * matched range. For "grade" the allowed ids are the keys of gradeRankKeys; for "rank" they
     * are the list stored under gradeId. If several ids share the name, the last one iterated
     * wins. Example: names {10:"G1", 11:"G2"} and gradeRankKeys {11:[20,21]}; "G2" gives 11, while
     * "G1" gives null because grade 10 is out of range.
     */
    private static Long gradeRankMatch(String type, String excelValue, Map<String, Map<Long, String>> rankAndGradeMaps,
                                       Map<Long, List<Long>> gradeRankKeys, Long gradeId) {
        Long matchId = null;
        // A missing name map for this type or a blank Excel value skips both branches, so the
        // result is null.
        if (!MapUtils.isEmpty(rankAndGradeMaps) && !MapUtils.isEmpty(rankAndGradeMaps.get(type)) && !StringUtils.isBlank(excelValue)) {
            if ("grade".equals(type)) {
                if (MapUtils.isEmpty(gradeRankKeys) || CollectionUtils.isEmpty(gradeRankKeys.keySet())) {
                    return matchId;
                }
                // 比较 等 关系
                Map<Long, String> gradeMap = rankAndGradeMaps.get(type);
                Set<Long> gradIds = gradeRankKeys.keySet();
                for (Map.Entry<Long, String> subMpa : gradeMap.entrySet()) {
                    // The comparison is exact and case-sensitive, with no trimming of the Excel
                    // text.
                    if (excelValue.equals(subMpa.getValue())&& gradIds.contains(subMpa.getKey())) {
                        matchId = subMpa.getKey();
                    }
                }
            }
            // This branch runs only for "rank", and only when the range map has entries. gradeId
            // selects which grade's rank list limits the match.
            if ("rank".equals(type) && MapUtils.isNotEmpty(gradeRankKeys) && CollectionUtils.isNotEmpty(gradeRankKeys.values())) {
                //  比较 等 关系
                Map<Long, String> rankMap = rankAndGradeMaps.get(type);
                List<Long> rankIds = gradeRankKeys.get(gradeId);
                for (Map.Entry<Long, String> subMpa : rankMap.entrySet()) {
                    if (excelValue.equals(subMpa.getValue())&& rankIds.contains(subMpa.getKey())) {
                        matchId = subMpa.getKey();
                    }
                }
            }
            return matchId;
        }

        return matchId;
    }


    /**
     * The original Excel row number is needed because the rows may have been reordered or
     * filtered, and errors must point back to the user's sheet.
     */
    public static Integer getOriExelRowNumber(Map<Integer, String> row) {
        // 列 2199 存放原始 Excel 行号
        Integer rowIndex = Integer.parseInt(row.get(Integer.valueOf(2199)));
        return rowIndex;
    }

    /**
     * Rejects rows whose adjustment file belongs to another country, or whose frequency is unknown
     * or tied to another country. The row's frequency id is recorded in conf's frequency data map.
     * Rows that already carry an error are not checked again.
     */
    private static void countryValidate(String countryId, Map<String, Integer> colKeyIndexMap, List<Map<Integer, String>> dataRow,
                                 Map<String, Map<String, List<DynamicObject>>> baseDataMap, AdjBillEntryImpConfig conf) {
        String frequencyMsg = ResManager.loadKDString("工号%s：当前频度所属国家/地区与员工定调薪申请单基本信息中国家/地区不一致，请调整。", "AdjBillEntryBizHelper_53",
                "swc-hcdm-formplugin", new Object[0]);
        String adjFileMsg = ResManager.loadKDString("工号%s：当前员工定调薪档案管理属地与员工定调薪申请单基本信息中国家/地区不一致，请调整。", "AdjBillEntryBizHelper_54",
                "swc-hcdm-formplugin", new Object[0]);
        String notExistOrErrorMsg = ResManager.loadKDString("频度不存在或者不符合字段筛选条件,请调整。", "AdjBillEntryBizHelper_55",
                "swc-hcdm-formplugin", new Object[0]);
        // 档案编号
        String keyAdjFile = DecAdjApprCreateGridHelper.buildKey("adjfile");
        Integer adjFileIndex = colKeyIndexMap.get(keyAdjFile);
        // 频度的key
        String keyFrequency = DecAdjApprCreateGridHelper.buildKey("frequency");
        Integer frequencyIndex = colKeyIndexMap.get(keyFrequency);
        // Frequency is validated only when the template actually contains a frequency column.
        boolean frequencyNeedValidate = frequencyIndex != null;
        // 工号的key
        String keyNumber = DecAdjApprCreateGridHelper.buildKey("number");
        Integer empNumIndex = colKeyIndexMap.get(keyNumber);
        Map<String, List<DynamicObject>> adjFileDataMap = baseDataMap.get(keyAdjFile);
        Map<String, List<DynamicObject>> nameToFrequencyMap = Maps.newHashMapWithExpectedSize(16);
        Set<String> names = Sets.newHashSetWithExpectedSize(16);
        if (frequencyNeedValidate) {
                // 有频度的,如果频度为空就不要处理
                dataRow.stream().filter(obj -> StringUtils.isNotEmpty(obj.get(frequencyIndex))).forEach(obj -> names.add(obj.get(frequencyIndex).trim()));
                if (CollectionUtils.isNotEmpty(names)) {
                    DynamicObject[] frerDyns = AdjBillEntryImpHelper.getFrequencyByName(names);
                    if (ArrayUtils.isNotEmpty(frerDyns)) {
                        // Results are grouped by name because the same frequency name can exist
                        // once per country and once without a country.
                        nameToFrequencyMap = Arrays.stream(frerDyns).collect(Collectors.groupingBy(obj -> obj.getString("name")));
                    }
                }

        }
        ProgressHandler handler = conf.getHandler();
        Map<Integer, Map<String, Object>>   frequencyDataMap = conf.getFrequencyDataMap();
        for (int i = 0; i < dataRow.size(); i++) {
            // 做出错误汇报  只对工号和错误信息汇报
            Map<Integer, String> row = dataRow.get(i);
            Integer errorRowIndex = getOriExelRowNumber(row);
            // 如果有错误了
            if(handler.getLogCache().containsKey(errorRowIndex)){
                continue;
            }
            // 获取工号
            String empNum = row.get(empNumIndex);
            // 获取档案编号
            String fileNum = row.get(adjFileIndex);
            // Every row still without an error must have its file number present in the adjfile
            // entry of baseDataMap; the first object in that list is used.
            DynamicObject fileObj = adjFileDataMap.get(fileNum).get(0);
            // A file with no country passes this test. The frequency is checked only when the file
            // does not conflict with the bill country.
            if (ObjectUtils.isNotEmpty(fileObj) && ObjectUtils.isNotEmpty(fileObj.get("country"))
                    && !countryId.equals(String.valueOf(fileObj.getLong("country.id")))) {
                // 档案国家地区不相同
                handler.putRowError(errorRowIndex, String.format(Locale.ROOT, adjFileMsg, empNum));
            } else if (frequencyNeedValidate) {
                // 档案国家地区相同则校验频度
                String frequency = row.get(frequencyIndex);
                // 频度不为空
                if (StringUtils.isNotBlank(frequency)) {
                    // 对应的频度
                    if (nameToFrequencyMap != null && CollectionUtils.isNotEmpty(nameToFrequencyMap.get(frequency))) {
                        List<DynamicObject> dyObjs = nameToFrequencyMap.get(frequency);
                        // 筛选出国家和申请单基本信息国家一致的数据
                        if (!isMatchFrequency(frequency, countryId, dyObjs,frequencyDataMap.computeIfAbsent(errorRowIndex,val->Maps.newHashMapWithExpectedSize(16)))) {
                            // 未找到则记录错误日志
                            handler.putRowError(errorRowIndex, String.format(Locale.ROOT, frequencyMsg, empNum));
                        }
                    } else {
                        // The name has no frequency at all, which is reported with a message that
                        // carries no employee number.
                        handler.putRowError(errorRowIndex, notExistOrErrorMsg);
                    }
                }

            }
        }


    }

    /**
     * @param frequency
     * @param countryId
     * @param dyObjs 与频度名称对应的所有数据
     * @param frequencyDataMap 将该行的数据放入map 以便于后来使用
     * @return boolean
     */
    private static boolean isMatchFrequency(String frequency, String countryId, List<DynamicObject> dyObjs,Map<String,Object> frequencyDataMap) {
        // Keeps the frequencies whose country is empty or equal to countryId. It prefers one whose
        // country equals countryId and stores that object's id under the frequency name. Otherwise
        // it stores the first kept entry (the DynamicObject itself). Example: with countryId
        // "1001" and candidates A (country 2002), B (no country) and C (country 1001), matchList
        // is [B, C] and C's id is stored. If only A exists, it returns false.
        boolean isMatch = false;
        List<DynamicObject> matchList = dyObjs.stream().filter(obj -> ObjectUtils.isEmpty(obj.get("country")) || (ObjectUtils.isNotEmpty(obj.get("country"))
                && countryId.equals(String.valueOf(obj.getLong("country.id"))))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(matchList)) {
            // 根据国家筛选正确的数据 如果 有国家一样的数据 否则就取选中的第一个
            DynamicObject matchObj = matchList.stream().filter(obj->ObjectUtils.isNotEmpty(obj.get("country")) && countryId.equals(String.valueOf(obj.getLong("country.id")))).findFirst().orElse(null);
            frequencyDataMap.put(frequency, matchObj == null? matchList.get(0):matchObj.get("id"));
            isMatch = true;
        }
        return isMatch;
    }
    /**
     * Marks every given row with the same message. A null message falls back to the generic
     * adjustment-file-not-found text.
     */
    private static void writeErrorLog(ProgressHandler handler, List<Map<Integer, String>> dataRows, String errorMsg) {
        if (errorMsg == null) {
            errorMsg = ResManager.loadKDString("档案编号：不存在或者不符合字段筛选条件,请调整。", "AdjBillEntryImpTask_5",
                    "swc-hcdm-formplugin", new Object[0]);
        }
        for (Map<Integer, String> row : dataRows) {
            Integer rowNumber = getOriExelRowNumber(row);
            handler.putRowError(rowNumber, errorMsg);
        }

    }
    /**
     * Metadata of hcdm_adjapprperson, loaded when the class is initialised.
     */
    public static MainEntityType getAdjPersonEntity() {
        return adjPersonEntity;
    }

    /**
     * 校验频度
     * @param empNumber     工号{@link String}
     * @param frequency     模板频度{@link String}
     * @param stdTableDynMap 方案下的薪酬标准表{@link Map}
     * @param stdTableVid   匹配标准表版本{@link long}
     * @param handler       导入参数{@link ProgressHandler}
     * @param excelRowIndex 错误导入参数{@link int}
     * @return      结果true无异常,false有异常{@link boolean}
     */
    public static boolean checkFrequency(String empNumber, String frequency, Map<Long, DynamicObject> stdTableDynMap, long stdTableVid, ProgressHandler handler, int excelRowIndex) {
        // Passes when the template frequency is empty, when there are no tables, when the table
        // for stdTableVid is absent, or when the table has no frequency name. Example: template
        // "Monthly" against table frequency "Yearly" records an error that names "Yearly", and the
        // method returns false.
        boolean result = true;
        String noMatchFrequency = ResManager.loadKDString("工号%1$s：频度与薪酬标准表中频度不一致（薪酬标准表频度：%2$s），请调整。", "AdjBillEntryBizHelper_68",
                "swc-hcdm-formplugin", new Object[0]);
        if (StringUtils.isNotEmpty(frequency) && ObjectUtils.isNotEmpty(stdTableDynMap)) {
            DynamicObject stdTable = stdTableDynMap.get(stdTableVid);
            if (!ObjectUtils.isEmpty(stdTable)) {
                String frequencyName = stdTable.getString("frequency.name");
                if (StringUtils.isNotEmpty(frequencyName) && !StringUtils.equals(frequencyName, frequency)) {
                    handler.putRowError(excelRowIndex, String.format(Locale.ROOT, noMatchFrequency, empNumber, frequencyName));
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * 校验是否匹配到薪酬标准表
     * @param sMatchResult
     * @param standardItem
     * @param handler
     * @param excelRowIndex
     * @return boolean
     */
    public static boolean checkGradeRank(SalaryStdMatchResultNew sMatchResult, String standardItem, ProgressHandler handler, int excelRowIndex) {
        // An empty range map from the match result means no grade or rank of any standard table
        // fits this person. The tip names standardItem.
        boolean result = true;
        Map<Long, List<Long>> gradeRankKeys = sMatchResult.getRangeData();
        if (MapUtils.isEmpty(gradeRankKeys)) {
            ShowMatchTipVo tipVo = new ShowMatchTipVo();
            tipVo.setItemName(standardItem);
            handler.putRowError(excelRowIndex, ShowMatchTipHelper.getGradeRankMatchTip(tipVo));
            result = false;
        }
        return result;
    }

    /**
     * 校验个定类的薪等是否为空
     * @param salaryadjrsnType
     * @param isMatchGradeRank
     * @param excelGrade
     * @param handler
     * @param excelRowIndex
     * @return boolean
     */
    public static boolean checkDecTypeGrade(String salaryadjrsnType, String isMatchGradeRank, String excelGrade, ProgressHandler handler, int excelRowIndex) {
        // A grade is mandatory only when the adjustment reason type equals the DECATTRTYPE code
        // and isMatchGradeRank is "1". Every other combination passes.
        boolean result = true;
        String gradeMustInputMsg = ResManager.loadKDString("必填项：薪等未填写。", "AdjBillEntryBizHelper_35",
                "swc-hcdm-formplugin", new Object[0]);
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType) && SWCStringUtils.equals("1", isMatchGradeRank) && StringUtils.isBlank(excelGrade)) {
            handler.putRowError(excelRowIndex, gradeMustInputMsg);
            result = false;
        }
        return result;
    }

    /**
     * 匹配薪等薪档，匹配不到时记录错误
     * @param sMatchResult
     * @param stdTableIdToNameMap
     * @param stdTableVid
     * @param excelGrade
     * @param excelRank
     * @param empNumber
     * @param structName
     * @param gradeEntities
     * @param salaryRankEntities
     * @param rankAndGradeNameMaps
     * @param gradeRankMap
     * @param isOpenRank
     * @param isMatchGradeRank
     * @param handler
     * @param excelRowIndex
     */
    public static void matchGradeAndRank(SalaryStdMatchResultNew sMatchResult,Map<Long,String> stdTableIdToNameMap,Long stdTableVid, String excelGrade, String excelRank, String empNumber,
                                         String structName, Map<Long,List<SalaryGradeEntity>> gradeEntities, Map<Long,List<SalaryRankEntity>> salaryRankEntities, Map<String, Map<Long, String>> rankAndGradeNameMaps,
                                         Map<Integer, Map<String, Object>> gradeRankMap, boolean isOpenRank, String isMatchGradeRank, ProgressHandler handler, Integer excelRowIndex) {
        String twoMatchOneMsg = ResManager.loadKDString("工号%1$s：薪等薪档不在【%2$s薪酬结构】匹配的【%3$s薪酬标准表】薪等薪档：%4$s范围内，请调整。", "AdjBillEntryBizHelper_27",
                "swc-hcdm-formplugin", new Object[0]);
        Map<Long, List<Long>> gradeRankKeys = sMatchResult.getRangeData();
        // This assumes that the match result carries a range map, which is the check
        // checkGradeRank makes beforehand.
        logger.info("gradeId is:{},rankIds is:{}",JSON.toJSONString(gradeRankKeys.keySet()),JSON.toJSONString(gradeRankKeys.values()));
        String stdTableName = stdTableIdToNameMap.get(stdTableVid);
        // gradeId is ignored for grade matching, so null is passed.
        Long gradeMatchObj = gradeRankMatch("grade", excelGrade, rankAndGradeNameMaps, gradeRankKeys, null);
        Map<String, Object> subGRmap = gradeRankMap.computeIfAbsent(excelRowIndex, val->Maps.newHashMap());
                // 只要有匹配的数据 就要填入
        subGRmap.put(excelGrade, gradeMatchObj == null?null:gradeMatchObj);
        // 薪等匹配到了且该薪等下有薪档
        if (gradeMatchObj != null && CollectionUtils.isNotEmpty(gradeRankKeys.get(gradeMatchObj))) {
            // 需要匹配薪等薪档且启用薪档时 薪档必填
            if (SWCStringUtils.equals("1", isMatchGradeRank) && StringUtils.isBlank(excelRank) && isOpenRank) {
                String rankMustInputMsg = ResManager.loadKDString("必填项：薪档未填写。", "AdjBillEntryBizHelper_36",
                        "swc-hcdm-formplugin", new Object[0]);
                handler.putRowError(excelRowIndex, rankMustInputMsg);
                return;
            }
            // 当前薪档为空的话直接返回
            if (StringUtils.isBlank(excelRank)) {
                // Otherwise a blank rank is accepted, and only the grade is recorded.
                return;
            }
            // The rank is searched only within the ranks listed under the matched grade.
            Long rankMatchObj = gradeRankMatch("rank", excelRank, rankAndGradeNameMaps, gradeRankKeys, gradeMatchObj);
            // The allowed range text is built from the grade and rank entities of this standard
            // table version, so the error can show valid values.
            String range = getGradeRankRange(isOpenRank, gradeRankKeys, gradeEntities.get(stdTableVid), salaryRankEntities.get(stdTableVid));
            logger.info("open rank range is{}:",range);
            // 薪等匹配到了 薪档未找到也提示
            if(ObjectUtils.isEmpty(gradeMatchObj) || ObjectUtils.isEmpty(rankMatchObj)){
                // 未找到薪等/薪档
                handler.putRowError(excelRowIndex, String.format(Locale.ROOT, twoMatchOneMsg,empNumber, structName, stdTableName,range));
                return;
            }
            subGRmap.put(excelRank, rankMatchObj == null?null:rankMatchObj);
        } else {
            // 如果 薪等 匹配不出数据
            if (ObjectUtils.isEmpty(gradeMatchObj)) {
                String range = getGradeRankRange(isOpenRank, gradeRankKeys, gradeEntities.get(stdTableVid), salaryRankEntities.get(stdTableVid));
                logger.info("not open rank range is{}:",range);
                // 未找到薪等/薪档
                handler.putRowError(excelRowIndex, String.format(Locale.ROOT, twoMatchOneMsg, empNumber, structName, stdTableName, range));
                return;
            }
            // 标准表未启用薪档 模板中却填写了薪档
            if (StringUtils.isNotBlank(excelRank)) {
                String noFindRank = ResManager.loadKDString("工号%1$s：所使用的%2$s标准表未启用薪档，导入模板中无需填写薪档，请调整。", "AdjBillEntryBizHelper_72",
                        "swc-hcdm-formplugin", new Object[0]);
                handler.putRowError(excelRowIndex, String.format(Locale.ROOT, noFindRank, empNumber, stdTableName));
            }
        }
    }

}
