/*
 * Validates and converts imported adjustment-bill entry rows, where each row maps a column index
 * to its cell text. collectParams turns rows into AdjFileMatchParam requests, each tagged with a
 * union id built from file, item and period. itemValidate rebuilds such ids to read the match
 * results back and checks each row's item against the salary structure of the matched file
 * version. Both skip rows that already have an entry in the handler's log cache, so checks that
 * log errors must run before them. convertFlatStructureData is the public entry point: it builds
 * the column lookup, groups rows and, when a bill id is present, calls geneAdjPersonAndEntryObj.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;
import com.google.common.collect.Maps;
import java.text.ParseException;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hcdm.common.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.swc.hcdm.business.adjapprbill.AdjBillEntryImpHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AdjBillEntryBizHelper {

    private static Log logger = LogFactory.getLog(AdjBillEntryBizHelper.class);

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
            long adjFileBoId = fileObj.getLong("id");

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
                        // itemDataMap is the same map object held in baseDataMap, so later readers
                        // see only the matched item. The entry is keyed by item number, so rows
                        // sharing that number share this entry.
                        itemDataMap.put(row.get(standardItemIndex), Collections.singletonList(matchItem));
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

}
