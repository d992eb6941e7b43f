/*
 * Fills and locks columns of the "adjapprdetailentry" detail grid of an adjustment approval bill.
 * Every public method takes an array of row indexes, reads each row from the data model and writes
 * results back to that row, so callers can refresh only the rows that changed.
 * setAdjFileVersionRelInfo gathers employee and dy_depempent ids with their effective dates so
 * that each lookup service runs once. It then writes trial period, entry date and location fields,
 * and then applies contrast property values, first from standard matching and then from file
 * matching. getItemUseRankFlag feeds checkItemUseRank, whose per-row flag drives both the grade
 * and rank locking and calcAmountByGradeOrRank.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.adj.PersonQueryParam;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.adjapprbill.AdjPersonPackageHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.adjfieldcfg.AdjDetailFieldMappingHelper;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.adjapprbill.flatstructure.DetailFlatStructureService;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.business.salarystandard.ContrastConfigHelper;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Holds no state of its own: every method works only on the passed model, view and lookup results.
 */
public class DecAdjApprFormUtils {


    /**
     * For each row, takes that row's standard match result and, when its range data is not empty,
     * stores the whole map as a JSON string in dy_salargrel. Rows with empty range data keep their
     * existing value.
     */
    public static void setPersonMatchRangeInfo(int[] rowIndexes, IDataModel billModel, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            Map<Long, List<Long>> rangeResultMap = salaryStdMatchResult.getRangeData();
            if (!MapUtils.isEmpty(rangeResultMap)) {
                modelSetValueIfExist(billModel, "dy_salargrel", JSON.toJSONString(rangeResultMap), rowIndex);
            }
        }
    }


    public static void setAdjFileVersionRelInfo(int[] changedRows, IDataModel billModel,
                                                Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        AdjFileApplicationService service = DomainFactory.getInstance(AdjFileApplicationService.class);
        // Collects every distinct effective date per employee id and per dy_depempent id so each
        // query below runs once for all rows. The sets drop duplicates when several rows share the
        // same id and date.
        Map<Long, Set<Date>> employeeDateMap = Maps.newHashMapWithExpectedSize(changedRows.length);
        Map<Long, Set<Date>> depempDateMap = Maps.newHashMapWithExpectedSize(changedRows.length);
        // The header effective date is the fallback when a row has no dy_salbsed. The second loop
        // applies the same fallback, so its lookup keys match what was queried.
        Date defaultBsed = billModel.getDataEntity().getDate("effectivedate");
        for (int rowIndex : changedRows) {
            DynamicObject rowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long employee = rowEntity.getLong("dy_employee.id");
            Date bsed = null == rowEntity.getDate("dy_salbsed") ? defaultBsed : rowEntity.getDate("dy_salbsed");
            long depempId = rowEntity.getLong("dy_depempent.id");
            // An id of 0 means the reference is empty, and such rows are left out of the query.
            if (employee != 0L && bsed != null) {
                Set<Date> dates = employeeDateMap.computeIfAbsent(employee, val -> Sets.newHashSetWithExpectedSize(16));
                dates.add(bsed);
            }

            if (depempId != 0L && bsed != null) {
                Set<Date> dates = depempDateMap.computeIfAbsent(depempId, val -> Sets.newHashSetWithExpectedSize(16));
                dates.add(bsed);
            }
        }

        // Each query returns id, then date, then record. Three are keyed by employee id, and the
        // base-location query below is keyed by the dy_depempent id instead.
        Map<Long, Map<Date, DynamicObject>> contrworklocByEmpIdBsed =
                service.queryContrworklocByEmpIdBsed(employeeDateMap);
        Map<Long, Map<Date, DynamicObject>> empentrelByEmpIdBsed =
                service.queryEmpentrelByEmpIdBsed(employeeDateMap);
        Map<Long, Map<Date, DynamicObject>> trialperiodByEmpIdBsed =
                service.queryTrialperiodByEmpIdBsed(employeeDateMap);
        Map<Long, Map<Date, DynamicObject>> empposorgrelByEmpIdBsed =
                service.queryEmpposorgrelByDepIdBsed(depempDateMap);
        // Recomputes the same employee, date and dy_depempent id as the first pass. Each setter
        // writes either the found value or null, so a row whose employee or date changed loses the
        // values left over from before.
        for (int rowIndex : changedRows) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long employee = billEntryRow.getLong("dy_employee.id");
            Date bsed = null == billEntryRow.getDate("dy_salbsed") ? defaultBsed : billEntryRow.getDate("dy_salbsed");
            long depempId = billEntryRow.getLong("dy_depempent.id");
            setTrialPeriodInfo(billModel, trialperiodByEmpIdBsed.get(employee), rowIndex, bsed);
            setEntryDateInfoNew(billModel, empentrelByEmpIdBsed.get(employee), rowIndex, bsed);
            setContrWorkLocInfo(billModel, contrworklocByEmpIdBsed.get(employee), rowIndex, bsed);
            setBaseLocInfo(billModel, empposorgrelByEmpIdBsed.get(depempId), rowIndex, bsed);
        }
        // Maps each detail field key to a contrast config id. The subset returned by
        // getPersonFieldOfFileMatch is passed to both steps below, which run in this order, so the
        // file-match step writes last.
        Map<String, Long> adjDetailFieldToContrastCfg = AdjDetailFieldMappingHelper.getAdjDetailFieldToContrastCfg();
        Set<String> adjDetailFields = getPersonFieldOfFileMatch(billModel, adjDetailFieldToContrastCfg);

        //设置薪酬标准同薪等对比设置人员方案字段
        setPersonInfoOfItemMatch(matchStdResult, changedRows, billModel, adjDetailFieldToContrastCfg, adjDetailFields);
        //设置版本关联获取调薪个人调整信息、个人基本信息方案字段
        setPersonInfoOfFileMatch(adjDetailFieldToContrastCfg, adjDetailFields, changedRows, billModel);
    }

    /**
     * Writes the record's realregulardate only when the employee's map has a record for exactly
     * this date; any other case writes null. The three setters below follow the same rule with
     * their own source and target fields.
     */
    private static void setTrialPeriodInfo(IDataModel billModel, Map<Date, DynamicObject> dateDynamicObjectMap, int rowIndex, Date bsed) {
        if (!CollectionUtils.isEmpty(dateDynamicObjectMap) && dateDynamicObjectMap.get(bsed) != null) {
            modelSetValueIfExist(billModel, "dy_realregulardate", dateDynamicObjectMap.get(bsed).getDate("realregulardate"), rowIndex);
        } else {
            modelSetValueIfExist(billModel, "dy_realregulardate", null, rowIndex);
        }
    }

    private static void setEntryDateInfoNew(IDataModel billModel, Map<Date, DynamicObject> dateDynamicObjectMap, int rowIndex, Date bsed) {
        if (!CollectionUtils.isEmpty(dateDynamicObjectMap) && dateDynamicObjectMap.get(bsed) != null) {
            modelSetValueIfExist(billModel, "dy_entrydate", dateDynamicObjectMap.get(bsed).getDate("startdate"), rowIndex);
        } else {
            modelSetValueIfExist(billModel, "dy_entrydate", null, rowIndex);
        }
    }

    private static void setContrWorkLocInfo(IDataModel billModel, Map<Date, DynamicObject> dateDynamicObjectMap, int rowIndex, Date bsed) {
        if (!CollectionUtils.isEmpty(dateDynamicObjectMap) && dateDynamicObjectMap.get(bsed) != null) {
            modelSetValueIfExist(billModel, "dy_agreedlocation", dateDynamicObjectMap.get(bsed).get("agreedlocation"), rowIndex);
        } else {
            modelSetValueIfExist(billModel, "dy_agreedlocation", null, rowIndex);
        }
    }

    private static void setBaseLocInfo(IDataModel billModel, Map<Date, DynamicObject> dateDynamicObjectMap, int rowIndex, Date bsed) {
        if (!CollectionUtils.isEmpty(dateDynamicObjectMap) && dateDynamicObjectMap.get(bsed) != null) {
            modelSetValueIfExist(billModel, "dy_baselocation", dateDynamicObjectMap.get(bsed).get("workplace"), rowIndex);
        } else {
            modelSetValueIfExist(billModel, "dy_baselocation", null, rowIndex);
        }
    }

    /**
     * Skips a row unless it has an adjfilevent value, a match map for that id, a standarditem
     * value, a result for that item and a non-empty person property map. Rows that fail any step
     * keep their current values.
     */
    private static void setPersonInfoOfItemMatch(Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult,
                                                 int[] changedRows, IDataModel billModel,
                                                 Map<String, Long> adjDetailFieldToContrastCfg,
                                                 Set<String> adjDetailFields) {
        for (int rowIndex : changedRows) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            DynamicObject adjFilevDyObj = (DynamicObject) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, DecAdjApprCreateGridHelper.buildKey("adjfilevent"), null);
            if (adjFilevDyObj != null) {
                // matchStdResult is keyed first by the adjfilevent id and then by the standard
                // item id.
                Map<Long, SalaryStdMatchResultNew> salaryStdMatchResultMap = matchStdResult.get(adjFilevDyObj.getLong("id"));
                if (!MapUtils.isEmpty(salaryStdMatchResultMap)) {
                    DynamicObject itemDy = (DynamicObject) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, DecAdjApprCreateGridHelper.buildKey("standarditem"), null);
                    if (itemDy != null) {
                        Long standardItemId = itemDy.getLong("id");
                        if(salaryStdMatchResultMap.get(standardItemId) != null) {
                            Map<Long, Object> personPropValueMap = salaryStdMatchResultMap.get(standardItemId).getPersonPropValue();
                            if (!MapUtils.isEmpty(personPropValueMap)) {
                                // Passes false as the flag that the file-match step passes as
                                // true.
                                DetailFlatStructureService.setContrastPropValues(adjDetailFieldToContrastCfg, rowIndex, billModel, personPropValueMap,
                                        "dy_", false, adjDetailFields);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike setAdjFileVersionRelInfo, this step does not fall back to the header date: a row
     * without salbsed or adjfilevent is skipped.
     */
    private static void setPersonInfoOfFileMatch(Map<String, Long> adjDetailFieldToContrastCfg,
                                                 Set<String> adjDetailFields,
                                                 int[] changedRows,
                                                 IDataModel billModel) {
        // One batched query serves all rows. Its result is keyed by adjfilevent id and then by
        // effective date.
        Map<Long, Map<Date, Map<Long, Object>>> contrastPropValueNew = getPersonInfoOfFileMatch(adjDetailFieldToContrastCfg, adjDetailFields, changedRows, billModel);
        for (int rowIndex : changedRows) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            DynamicObject adjFilevDyObj = (DynamicObject) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, DecAdjApprCreateGridHelper.buildKey("adjfilevent"), null);
            Date bsed = (Date) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, DecAdjApprCreateGridHelper.buildKey("salbsed"), null);
            if (adjFilevDyObj != null && bsed != null) {
                long adjFilevId = adjFilevDyObj.getLong("id");
                Map<Date, Map<Long, Object>> dateMapMap = contrastPropValueNew.get(adjFilevId);
                if (dateMapMap != null) {
                    // Can be null when the query returned no entry for this date, and it is passed
                    // on as it is.
                    Map<Long, Object> contrastPropValue = dateMapMap.get(bsed);
                    DetailFlatStructureService.setContrastPropValues(adjDetailFieldToContrastCfg, rowIndex, billModel, contrastPropValue,
                            "dy_", true, adjDetailFields);
                }
            }
        }
    }

    private static Map<Long, Map<Date, Map<Long, Object>>> getPersonInfoOfFileMatch(Map<String, Long> adjDetailFieldToContrastCfg,
                                                                                    Set<String> adjDetailFields, int[] changedRows, IDataModel billModel) {
        // Builds the person query parameters from the changed rows and turns each field in
        // adjDetailFields into its ContrastPropConfigEntity through the field-to-config-id map.
        // The list keeps the iteration order of adjDetailFields.
        List<PersonQueryParam> personQueryParams = AdjPersonPackageHelper.getPersonQueryParams(changedRows, billModel);
        Map<Long, ContrastPropConfigEntity> allContrastConfigMap = ContrastConfigHelper.getAllContrastConfigMap();
        List<ContrastPropConfigEntity> propConfigEntities = adjDetailFields.stream().map(item -> allContrastConfigMap.get(adjDetailFieldToContrastCfg.get(item)))
                .collect(Collectors.toList());
        AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);
        // The trailing true is forwarded to getContrastPropValueNew as given.
        return adjApprovalApplicationService.getContrastPropValueNew(propConfigEntities, personQueryParams, true);
    }

    /**
     * 校验并设置等级和档位是否锁定
     */
    public static void setNoSetRankEntryColumnLock(int[] rowIndexes, IFormView formView, IDataModel billModel) {

        // 计算每行薪酬标准项目是否启用档位字段
        Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag = getItemUseRankFlag(rowIndexes,billModel);
        // 每行是否启用档位
        Map<Integer, Boolean> itemUseRankMap = checkItemUseRank(rowIndexes, billModel, salaryItemUseRankFlag);
        // The rank flags are computed once for all rows before this loop, so the lookup service
        // runs a single time.
        for (int rowIndex : rowIndexes) {
            setGradeAndRankColumnLock(formView, billModel, rowIndex, itemUseRankMap);
        }
    }

    /**
     * Decides per row whether dy_grade and dy_rank are editable. With no salary standard, both are
     * locked. Otherwise the row is handled when the attribution is DECATTRTYPE, or when it is not
     * the case that the attribution is ADJATTRTYPE with calculation type AMOUNT or RATIO.
     */
    private static void setGradeAndRankColumnLock(IFormView formView, IDataModel billModel, int rowIndex, Map<Integer, Boolean> userRanks) {
        // 校验档位和绩效等级是否锁定
        String adjAttributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
        DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
        CalcType calcType = CalcType.getByCode((String) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_calctype", null));
        // 调薪归属类型且按金额或比例计算时，不处理等级和档位的锁定
        boolean needAmountLinkGradeRankWhenAdj = AdjAttributionType.ADJATTRTYPE.getCode().equals(adjAttributionType) &&
                (CalcType.AMOUNT == calcType || CalcType.RATIO == calcType);

        if (salaryStdDyObj == null) {
            setEnable(formView, Boolean.FALSE, rowIndex, "dy_grade");
            setEnable(formView, Boolean.FALSE, rowIndex, "dy_rank");
        } else if (AdjAttributionType.DECATTRTYPE.getCode().equals(adjAttributionType) || !needAmountLinkGradeRankWhenAdj) {
            String isMatchGradeRank = billEntryRow.getString("dy_ismatchgraderank");
            // 不参与档位绩效等级匹配，档位和等级置灰
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                setEnable(formView, Boolean.FALSE, rowIndex, "dy_grade");
                setEnable(formView, Boolean.FALSE, rowIndex, "dy_rank");
            } else {
                formView.setEnable(Boolean.TRUE, rowIndex, new String[]{"dy_grade"});
                // userRanks must hold an entry for rowIndex. setNoSetRankEntryColumnLock builds it
                // from the same row indexes, so every row it passes has one.
                boolean userRank = userRanks.get(rowIndex);
                if (!userRank) {
                    setEnable(formView, Boolean.FALSE, rowIndex, "dy_rank");
                } else {
                    setEnable(formView, Boolean.TRUE, rowIndex, "dy_rank");
                }
            }
        }
    }

    /**
     * 批量校验每行薪酬标准+薪酬标准项目是否启用了档位信息
     *
     * @param rowIndexes               行号
     * @param billModel                model
     * @param salaryItemUseRankFlag 薪酬标准项目是否启用档位的值
     */
    public static Map<Integer, Boolean> checkItemUseRank(int[] rowIndexes, IDataModel billModel,
                                                         Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag) {
        // Gets one entry for every given row index. The entry defaults to false whenever a lookup
        // level is missing.
        Map<Integer, Boolean> itemUseRankMap = new HashMap<>(16);

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long stdId = billEntryRow.getLong("dy_salarystd.id");
            long itemId  = billEntryRow.getLong("dy_standarditem.id");
            boolean userRank = false;
            // Example: a row with stdId 10 and itemId 20, with flags {10: {20: true}}, maps to
            // true. If either id is 0, or 10 or 20 is absent from the flags, it maps to false.
            if(stdId > 0 && itemId > 0 && salaryItemUseRankFlag != null){
                Map<Long, Boolean> flagMap = salaryItemUseRankFlag.get(stdId);
                if(flagMap != null){
                    Boolean useRankFlag = flagMap.get(itemId);
                    if(useRankFlag != null){
                        userRank = (boolean)useRankFlag;
                    }
                }
            }
            itemUseRankMap.put(rowIndex, userRank);
        }
        return itemUseRankMap;
    }

    /**
     * 批量获取薪酬标准项目是否启用档位和绩效等级信息
     *
     * @param rowIndexes               行号
     * @param billModel                model
     */
    public static Map<Long, Map<Long, Boolean>> getItemUseRankFlag(int[] rowIndexes, IDataModel billModel){
        SalaryStdApplicationService service = DomainFactory.getInstance(SalaryStdApplicationService.class);
        // Groups standard item ids under their salary standard id for a single service call. Rows
        // without both ids are skipped, and a pair shared by several rows is added once per row.
        Map<Long, List<Long>> stdItemMap = Maps.newHashMapWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long  stdId = billEntryRow.getLong("dy_salarystd.id");
            long itemId = billEntryRow.getLong("dy_standarditem.id");
            if(stdId > 0 && itemId > 0){
                List<Long> itemIds = stdItemMap.computeIfAbsent(stdId, v -> Lists.newArrayList());
                itemIds.add(itemId);
            }
        }
        return service.getSalaryItemUseRankFlag(stdItemMap);
    }

    /**
     * dy_frequency is editable only while the row has no salary standard, and it is locked once
     * one is set.
     */
    public static void setFrequencyEntryColumnLock(int[] rowIndexes, IFormView formView, IDataModel billModel) {
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
            if (salaryStdDyObj != null) {
                setEnable(formView, Boolean.FALSE, rowIndex, "dy_frequency");
            } else {
                setEnable(formView, Boolean.TRUE, rowIndex, "dy_frequency");
            }
        }
    }

    /**
     * Clears the range bounds, both percentage fields, the rank and dy_amountlogic for each row.
     * Unlike the rank-missing branch of calcAmountByGradeOrRank, it leaves dy_stdmiddlevalue and
     * dy_amount untouched.
     */
    public static void calcDataWhenGradeChange(int[] rowIndexes, IDataModel billModel) {
        for (int rowIndex : rowIndexes) {
            modelSetValueIfExist(billModel, "dy_intervalmin", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_intervalmax", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_salarypercent", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_salaryseeprate", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_amountlogic", null, rowIndex);
        }
    }

    /**
     * Sets every field named in clearFieldsWithItem to null on each given row.
     */
    public static void clearItemRelateInfo(int[] rowIndexes, IDataModel billModel) {
        for (int rowIndex : rowIndexes) {
            for (String key : clearFieldsWithItem) {
                modelSetValueIfExist(billModel, key, null, rowIndex);
            }
        }
    }

    public static void calcAmountByGradeOrRank(int[] rowIndexes, IDataModel billModel,
                                               Map<Integer, Boolean> itemUseRankMap,
                                               List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult) {
        // Indexes the query results by union id. When two results share an id, the first one is
        // kept.
        Map<String, StdAmountAndSalaryCountQueryResult> salaryCountQueryResultMap =
                salaryStdAmountQueryResult.stream()
                        .collect(Collectors.toMap(StdAmountAndSalaryCountQueryResult::getUnionId, Function.identity(), (key1, key2) -> key1));

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            Long gradeId = billEntryRow.getLong("dy_grade.id");
            Long rankId = billEntryRow.getLong("dy_rank.id");
            Long salaryStdId = billEntryRow.getLong("dy_salarystd.id");
            Long standardItemId = billEntryRow.getLong("dy_standarditem.id");

            // Example: standard 10, item 20, grade 30 and no rank give the key "10_20_30_0". An
            // unset reference reads as 0, so the key still matches a result built for a rank of 0.
            String unionId = String.format("%s_%s_%s_%s", salaryStdId, standardItemId, gradeId, rankId);
            // Rows missing a standard item, a standard or a grade are skipped with all their
            // values left as they are. The rank alone may be 0.
            if (standardItemId == 0 || salaryStdId == 0 || gradeId == 0) {
                continue;
            }
            // itemUseRankMap must contain this row, typically from checkItemUseRank over the same
            // row indexes.
            Boolean rankIsUserSetFlag = itemUseRankMap.get(rowIndex);
            // The item uses ranks but none is chosen yet, so there is no single amount to look up.
            // All the derived amounts, including dy_amount, are cleared.
            if (rankIsUserSetFlag && rankId == 0) {
                modelSetValueIfExist(billModel, "dy_intervalmin", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_intervalmax", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_stdmiddlevalue", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salarypercent", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salaryseeprate", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_amountlogic", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
            } else {
                // When no result matches the key, the row's amount fields stay unchanged.
                StdAmountAndSalaryCountQueryResult stdAmountQueryResult = salaryCountQueryResultMap.get(unionId);
                if (stdAmountQueryResult != null) {
                    BigDecimal standardAmountBD = stdAmountQueryResult.getAmount();
                    modelSetValueIfExist(billModel, "dy_stdamount", standardAmountBD, rowIndex);
                    // The coefficient comes from the row itself and scales the standard amount.
                    BigDecimal coefficientValue = getCoefficientValue(billEntryRow);
                    if (standardAmountBD != null) {
                        // Example: coefficient 1.2 and standard amount 5000 store 6000.0 in
                        // dy_amountlogic. A null standard amount clears it, while dy_stdamount is
                        // still set to that null.
                        modelSetValueIfExist(billModel, "dy_amountlogic", coefficientValue.multiply(standardAmountBD), rowIndex);
                    } else {
                        modelSetValueIfExist(billModel, "dy_amountlogic", null, rowIndex);
                    }
                }

            }
        }
    }

}
