/*
 * Reads an uploaded Excel sheet of adjustment bill entries and runs business checks on the parsed
 * rows. asyncResolveExcel streams the sheet into the shared AdjBillEntryImpConfig, sending header
 * rows to its data head and non-empty data rows to its data queue. validateBizData takes a batch
 * of those rows and runs a fixed chain of checks, which report failures through the config's
 * ProgressHandler keyed by original Excel row number. getAdjFileBoId skips rows already in the
 * handler's log cache, so it relies on running after the earlier checks in that chain.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.adjfieldcfg.AdjDetailFieldMappingHelper;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.imports.perm.IPermissionHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class AdjBillEntryBizHelper {

    private static Log logger = LogFactory.getLog(AdjBillEntryBizHelper.class);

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
                        // included, waits one second; an interrupt is only logged and parsing goes
                        // on.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            logger.error(e);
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

}
