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
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import com.alibaba.fastjson.JSON;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless holder of static helpers; the only field is the shared logger.
 */
public class AdjBillEntryBizHelper {
    private static Log logger = LogFactory.getLog(AdjBillEntryBizHelper.class);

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
        // the first match is used below.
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
            DynamicObject itemObj = itemDataMap.get(itemNum).get(0);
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
                DynamicObject itemObj = itemDataMap.get(row.get(itemIndex)).get(0);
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
                DynamicObject itemObj = itemDataMap.get(row.get(itemIndex)).get(0);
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


}
