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
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.adjapprbill.AdjBillEntryImpHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class AdjBillEntryBizHelper {

    private static Log logger = LogFactory.getLog(AdjBillEntryBizHelper.class);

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
}
