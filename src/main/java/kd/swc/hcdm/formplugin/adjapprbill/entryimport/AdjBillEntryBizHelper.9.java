/*
 * Validates rows of an adjustment approval bill entry import, where each row is a map from column
 * index to cell text and errors are keyed by the original Excel row number. countryValidate checks
 * each row's adjustment file country and frequency against the bill's country. The other checks
 * compare frequency, grade and rank against the matched salary standard table. Every failure goes
 * to the shared ProgressHandler through putRowError. Matched frequency, grade and rank values are
 * stored in caller-supplied maps keyed by row number, so later import steps can reuse them without
 * looking them up again.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.adjapprbill.AdjBillEntryImpHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipHelper;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipVo;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AdjBillEntryBizHelper {
    /**
     * Shared, class-level logger used for the grade and rank tracing in matchGradeAndRank.
     */
    private static Log logger = LogFactory.getLog(AdjBillEntryBizHelper.class);
    /**
     * Resolved once, when the class is first initialised, and returned as the same instance by
     * getAdjPersonEntity.
     */
    private static MainEntityType adjPersonEntity = MetadataServiceHelper.getDataEntityType("hcdm_adjapprperson");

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
