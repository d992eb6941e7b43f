/*
 * Validates the rows of an imported salary-adjustment spreadsheet against the matched adjustment
 * files and salary standard tables, and reports problems row by row through a ProgressHandler.
 * collectParam reads each row that has no error yet, builds a standard-table match parameter for
 * it, and fills fileToItemMap with adjustment-file version id, then row index, then standard item
 * id. doStdTableValidateByFile later walks that same map, together with match results keyed by
 * file id and then item id. Each row gets at most one new error and is then skipped. The row index
 * is a position in dataRow, so both steps must see the same list in the same order.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.adjapprbill.matchbsed.MatchOperate;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipHelper;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipVo;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless helper with only static methods; all data arrives through parameters and all errors
 * leave through the handler.
 */
public class AdjBillEntryBizHelper {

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
            // Only the first object listed for a file number or item number is used. The list for
            // each number is taken as non-empty.
            DynamicObject fileObj = adjFileDataMap.get(adjFileNumber)
                    .get(0);
            DynamicObject itemObj = itemDataMap.get(standardItem)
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
}
