/*
 * Drives the row-level behaviour of a salary adjustment record revision form whose entry grid is
 * "revisionentry". It covers F7 filters, clearing of fields, matching against standard tables,
 * amount and ratio calculation, lock status maps and backfill of person data. Every method is
 * static and works on row indexes into that entry: it reads rows through IDataModel and writes
 * back through modelSetValueIfExist. A typical refresh first calls getMatchStdResult to get a map
 * of file version → item → match result, then passes that same map to the clear, set and tip
 * methods. The amount methods run afterwards and read the values those steps wrote. Batch service
 * calls are made once per call for all the given rows, and each result is joined back to its row
 * through a union id string built from the row's ids.
 */
package kd.swc.hcdm.formplugin.decadjrecordrevision;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.adj.PersonQueryParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;
import kd.sdk.swc.hcdm.service.spi.SalaryStdQueryService;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.adjapprbill.GradeAndRankNameHelper;
import kd.swc.hcdm.business.adjapprbill.adjfieldcfg.AdjDetailFieldMappingHelper;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.adjapprbill.matchbsed.MatchOperate;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipHelper;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipVo;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.decadjrecordrevision.DecAdjRecordRevisionHelper;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCacheHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileFormHelper;
import kd.swc.hcdm.business.salarystandard.ContrastConfigHelper;
import kd.swc.hcdm.business.stdapplication.domain.stdtab.entityservice.SalaryStdTabService;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryResult;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import kd.swc.hcdm.common.enums.EventTypeEnum;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartViewEnum;
import kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprFormUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class DecAdjRecordRevisionFormPluginHelper {
    private static final Log logger = LogFactory.getLog(DecAdjRecordRevisionFormPluginHelper.class);
    /**
     * Shared by all calls; setEntryBaseInfo uses it for the four batch queries of person data by
     * employee or depemp and date.
     */
    private static final AdjFileApplicationService adjFileApplicationService = DomainFactory.getInstance(AdjFileApplicationService.class);

    /**
     * Field groups that setGradeAndRankColumnLock switches together under one status: the ratio
     * trio for CalcType.RATIO, the amount trio for CalcType.AMOUNT and grade/rank for
     * CalcType.GRADE_RANK. These lists are public and mutable, so a change made anywhere affects
     * every caller.
     */
    public static final List<String> ratioEnableFields = Lists.newArrayList("suggestminrange_r",
            "suggestmaxrange_r", "actualrange_r");

    public static final List<String> amountEnableFields = Lists.newArrayList("suggestminamount_r",
            "suggestmaxamount_r", "actualamount_r");

    public static final List<String> gradeRankEnableFields = Lists.newArrayList("grade_r", "rank_r");

    /**
     * Fields cleared when the matched standard table changes.
     * showMatchTipAndClearRelationFieldOneRow hands this list to ShowMatchTipVo for
     * DecAdjApprFormUtils.
     */
    private static List<String> clearFieldsWithStdTable = Lists.newArrayList("salarystd_r"
        , "intervalmin_r"
        , "intervalmax_r"
        , "salarypercent_r"
        , "salaryseeprate_r"
        , "frequency_r"
        , "currency_r"
        , "salargrel_r"
        , "grade_r"
        , "rank_r"
        , "stdmiddlevalue"
        , "amountlogic"
        , "stdcurrency"
        , "amountstdrangedisplay"
        , "amount_r"
        , "overstandardtype_r"
        , "actualrange_r"
        , "actualamount_r"
        , "amountstdrange_r"
        , "coefficient_r"
    );
    /**
     * Fields tied to the matched salary standard scheme; they are the same three settings that
     * setStdScmRelationInfoFromMatchResult copies from a match result.
     */
    private static List<String> clearFieldsWithStdScm = Lists.newArrayList("excesscontrol", "ismatchgraderank", "matchstrategy");

    /**
     * The widest clear set, used when the standard item changes: everything in the table set, plus
     * the scheme settings and the suggested min/max pairs. clearItemRelateInfo also walks this
     * list directly.
     */
    private static List<String> clearFieldsWithItem = Lists.newArrayList("coefficient_r"
        , "salarystd_r"
        , "intervalmin_r"
        , "intervalmax_r"
        , "salarypercent_r"
        , "salaryseeprate_r"
        , "frequency_r"
        , "currency_r"
        , "salargrel_r"
        , "grade_r"
        , "rank_r"
        , "ismatchgraderank"
        , "matchstrategy"
        , "stdmiddlevalue"
        , "amountlogic"
        , "stdcurrency"
        , "amountstdrangedisplay"
        , "amount_r"
        , "excesscontrol"
        , "overstandardtype_r"
        , "suggestminrange_r"
        , "suggestminamount_r"
        , "suggestmaxrange_r"
        , "suggestmaxamount_r"
        , "actualrange_r"
        , "actualamount_r"
        , "amountstdrange_r"
    );

    /**
     * Limits one row's standard item F7 to the items its salary standard scheme lists for its
     * salary structure, minus items already chosen on other rows. isRevise forces single select.
     * Each guard below shows a tip and adds an id filter over an empty list, so the F7 opens with
     * no rows instead of being cancelled.
     */
    public static void showStandardItemF7Select(BeforeF7SelectEvent evt, IFormView view, boolean isRevise) {
        DynamicObjectCollection checkEntryEntity = (DynamicObjectCollection) view.getModel().getEntryEntity("revisionentry");
        int rowIndex = evt.getRow();
        DynamicObject entryRow = (DynamicObject) checkEntryEntity.get(rowIndex);
        DynamicObject adjFilevObj = entryRow.getDynamicObject("salaryadjfilevid_r");
        if (adjFilevObj == null) {
            view.showTipNotification(ResManager.loadKDString("当前所选生效日期下没有匹配到有效的档案版本，请先调整生效日期。",
                    "DecAdjApprovalDetailPlugin_15", "swc-hcdm-formplugin"));
            evt.addCustomQFilter(new QFilter("id", "in", new ArrayList(10)));
            return;
        }
        DynamicObject stdScmvDy = entryRow.getDynamicObject("stdscm_p");
        if (stdScmvDy == null) {
            view.showTipNotification(ResManager.loadKDString("当前所选生效日期下没有匹配到有效的薪酬体系版本，请先调整生效日期。",
                    "DecAdjApprovalDetailPlugin_16", "swc-hcdm-formplugin"));
            evt.addCustomQFilter(new QFilter("id", "in", new ArrayList(10)));
            return;
        }
        // A structure id of 0 is treated as no structure on the row.
        long salaryStructureId = entryRow.getLong("salaystructure_p.id");
        if (salaryStructureId == 0L) {
            view.showTipNotification(ResManager.loadKDString("当前所选生效日期下没有匹配到有效的薪酬结构，请先调整生效日期。",
                    "DecAdjApprovalDetailPlugin_17", "swc-hcdm-formplugin"));
            evt.addCustomQFilter(new QFilter("id", "in", new ArrayList(10)));
            return;
        }

        // The row's stdscm_p object is read again by id together with its entry rows, so the loop
        // below sees the structure and item of every scheme entry.
        SWCDataServiceHelper stdscmHelper = new SWCDataServiceHelper("hcdm_stdscm");
        QFilter qFilter = new QFilter("id", "=", stdScmvDy.getLong("id"));
        stdScmvDy = stdscmHelper.queryOne("id,name,boid,salaystructure,sourcevid,entryentity"
                        + ",entryentity.salstructurent,entryentity.salstructurent"
                        + ",entryentity.standarditem,entryentity.salarystandard,entryentity.coefficienttabent"
                , new QFilter[]{qFilter});

        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (isRevise) {
            listShowParameter.setMultiSelect(false);
        }
        Set<Long> itemIdList = Sets.newHashSetWithExpectedSize(16);
        List<Long> standardItemIdList = Lists.newArrayListWithExpectedSize(checkEntryEntity.size());
        // Items on every other row are collected so one item cannot be picked twice. The current
        // row is skipped so its own item stays selectable. Rows without an item add 0, which never
        // equals a real item id.
        for (int ind = 0; ind < checkEntryEntity.size(); ind++) {
            if (rowIndex != ind) {
                long standardItemId = ((DynamicObject) checkEntryEntity.get(ind)).getLong("standarditem_r.id");
                standardItemIdList.add(standardItemId);
            }

        }
        DynamicObjectCollection entryEntity = stdScmvDy.getDynamicObjectCollection("entryentity");
        // Example: scheme entries (structure 7, item 1), (7, 2) and (8, 3), with row structure 7
        // and item 2 used on another row, leave {1}. An empty result still becomes an "in" filter,
        // so the list is empty.
        for (DynamicObject dynamicObject : entryEntity) {
            long structureId = dynamicObject.getLong("salstructurent.id");
            Long standardItemId = dynamicObject.getLong("standarditem.id");
            if (salaryStructureId == structureId && !standardItemIdList.contains(standardItemId)) {
                itemIdList.add(standardItemId);
            }
        }
        QFilter depFilter = new QFilter("id", "in", itemIdList);
        // setFilter replaces the list filter parameter's filter, unlike the custom filters the
        // guards add.
        listShowParameter.getListFilterParameter().setFilter(depFilter);
    }

    /**
     * Limits the grade F7 to the grades allowed for the row's standard table. The item and the
     * table must both be set; otherwise the F7 is cancelled with an error. Rows whose datasource_r
     * holds the INIT code are matched again on the spot and use the fresh range data. All other
     * rows, and INIT rows whose match yields no grades, fall back to the grade → ranks JSON stored
     * in salargrel_r.
     */
    public static void beforeF7SelectEntryGrade(BeforeF7SelectEvent evt, IFormView view) {
        DynamicObject entryRow = view.getModel().getEntryRowEntity("revisionentry", evt.getRow());
        DynamicObject standardItem = entryRow.getDynamicObject("standarditem_r");
        if (Objects.isNull(standardItem)) {
            view.showErrorNotification(ResManager.loadKDString("请先选择定调薪项目。",
                    "DecAdjRecordRevisionFormPluginHelper_3", "swc-hcdm-formplugin"));
            evt.setCancel(true);
            return;
        }
        DynamicObject salaryStdDy = entryRow.getDynamicObject("salarystd_r");
        if (salaryStdDy == null) {
            view.showErrorNotification(getMsgOfSalaryStdEmpty(entryRow));
            evt.setCancel(true);
            return;
        }

        if (EventTypeEnum.INIT.getCode().equals(entryRow.getString("datasource_r"))) {
            // Matching a single row still goes through the batch service, with one param. A null
            // MatchOperate means the row's scheme version is not put into the param.
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = getMatchStdResult(new int[]{evt.getRow()}, view.getModel(), null);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, entryRow);
            Map<Long, List<Long>> gradeRankMap = salaryStdMatchResultNew.getRangeData();
            if (gradeRankMap != null) {
                Set<Long> gradeIdList = gradeRankMap.keySet();
                if (!CollectionUtils.isEmpty(gradeIdList)) {
                    evt.addCustomQFilter(new QFilter("id", "in", gradeIdList));

                    // Only the grade ids, which are the map keys, become the filter, and the list
                    // is sorted by entryseq.
                    setListSortingBySeq((ListShowParameter) evt.getFormShowParameter());

                    return;
                }
            }
        }

        String salaryToGradeAndRankRel = entryRow.getString("salargrel_r");
        if (!Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
            // Feature.OrderedField keeps the JSON key order. Example: {101:[201,202],102:[]} gives
            // the filter id in (101, 102), including grades that list no ranks.
            Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel,
                    new TypeReference<Map<Long, List<Long>>>() {
                    }, Feature.OrderedField);
            // A relation that parses to an empty map means the table offers no grade for this row,
            // so the same empty-standard tip is shown.
            if (CollectionUtils.isEmpty(rangeData)) {
                evt.setCancel(true);
                view.showErrorNotification(getMsgOfSalaryStdEmpty(entryRow));
                return;
            }
            evt.addCustomQFilter(new QFilter("id", "in", new ArrayList(rangeData.keySet())));

            setListSortingBySeq((ListShowParameter) evt.getFormShowParameter());
        } else {
            // With no stored relation and no usable INIT match, no grade can be offered, so the F7
            // is cancelled without a message.
            evt.setCancel(true);
        }
    }


    /**
     * Uses the same guards and the same two sources as beforeF7SelectEntryGrade. The filter comes
     * from getRankFilter, so only the ranks listed under the row's currently chosen grade are
     * offered. With no grade chosen, the filter matches nothing.
     */
    public static void beforeF7SelectEntryRank(BeforeF7SelectEvent evt, IFormView view) {
        DynamicObject entryRow = view.getModel().getEntryRowEntity("revisionentry", evt.getRow());

        DynamicObject standardItem = entryRow.getDynamicObject("standarditem_r");
        if (Objects.isNull(standardItem)) {
            view.showErrorNotification(ResManager.loadKDString("请先选择定调薪项目。",
                    "DecAdjRecordRevisionFormPluginHelper_3", "swc-hcdm-formplugin"));
            evt.setCancel(true);
            return;
        }

        DynamicObject salaryStdDy = entryRow.getDynamicObject("salarystd_r");
        if (salaryStdDy == null) {
            view.showErrorNotification(getMsgOfSalaryStdEmpty(entryRow));
            evt.setCancel(true);
            return;
        }

        if (EventTypeEnum.INIT.getCode().equals(entryRow.getString("datasource_r"))) {
            // In the INIT branch any non-null range data is used, even an empty map, and the
            // method returns without falling back to salargrel_r.
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = getMatchStdResult(new int[]{evt.getRow()}, view.getModel(), null);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, entryRow);
            Map<Long, List<Long>> gradeRankMap = salaryStdMatchResultNew.getRangeData();
            if (gradeRankMap != null) {
                evt.addCustomQFilter(getRankFilter(gradeRankMap, entryRow));
                return;
            }
        }

        String salaryToGradeAndRankRel = entryRow.getString("salargrel_r");
        if (!Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
            Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel,
                    new TypeReference<Map<Long, List<Long>>>() {
                    }, Feature.OrderedField);
            if (CollectionUtils.isEmpty(rangeData)) {
                evt.setCancel(true);
                view.showErrorNotification(getMsgOfSalaryStdEmpty(entryRow));
                return;
            }
            evt.addCustomQFilter(getRankFilter(rangeData, entryRow));

            setListSortingBySeq((ListShowParameter) evt.getFormShowParameter());
        } else {
            evt.setCancel(true);
        }

    }


    /**
     * Refreshes the format of the given columns for each row. Currency changes use it so amount
     * cells show the new currency's format.
     */
    public static void updateCellFmt(int[] rowIndexes, IFormView formView, List<String> buildKey) {
        EntryGrid entryGrid = (EntryGrid) formView.getControl("revisionentry");
        for (int rowIndex : rowIndexes) {
            entryGrid.updateCellFmt(buildKey, rowIndex);
        }
    }

    /**
     * Applies the currency object in each row's buildKey field as the grid format info for that
     * field. The property is resolved once from the entry metadata, and a row with no value passes
     * null.
     */
    public static void setCurrencySign(int[] rowIndexes, IFormView formView, String buildKey) {
        EntryGrid entryGrid = (EntryGrid) formView.getControl("revisionentry");
        EntityType entityType = (EntityType) formView.getModel().getDataEntityType().getAllEntities().get("revisionentry");
        IDataEntityProperty iDataEntityProperty = (IDataEntityProperty) entityType.getProperties().get(buildKey);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = formView.getModel().getEntryRowEntity("revisionentry", rowIndex);
            // dyObjGetValueIfExist returns the given default, null here, when the row lacks the
            // field.
            DynamicObject currencyDyObj = (DynamicObject) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, buildKey, null);
            entryGrid.setFmtInfo(iDataEntityProperty, currencyDyObj);
        }
    }


    /**
     * Blanks every field in clearFieldsWithItem on each row, covering everything derived from the
     * standard item.
     */
    public static void clearItemRelateInfo(int[] rowIndexes, IDataModel model) {
        for (int rowIndex : rowIndexes) {
            for (String key : clearFieldsWithItem) {
                modelSetValueIfExist(model, key, null, rowIndex);
            }
        }
    }

    /**
     * Blanks coefficient_r only on rows where checkCoefficientIsChanged finds the matched
     * coefficient version differs from the stored one. All other derived fields are left alone.
     */
    public static void clearCoefficientRelateInfoWhenCoefficientChanged(int[] rowIndexes, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            boolean isCoefficientIdChanged = checkCoefficientIsChanged(salaryStdMatchResultNew, billEntryRow);
            if (isCoefficientIdChanged) {
                modelSetValueIfExist(model, "coefficient_r", null, rowIndex);
            }
        }
    }

    /**
     * Clears the table-derived fields on rows whose matched table differs from the stored one, and
     * returns the indexes of those rows. On DECATTRTYPE rows the actual range, actual amount and
     * amount range are kept; on every other attribution type they are cleared too.
     */
    @Deprecated
    public static int[] clearStdTabRelateInfoWhenTableIdChanged(int[] rowIndexes, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {

        ArrayList<Integer> changedRows = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            boolean isTabIdChanged = checkStdTableIsChanged(salaryStdMatchResultNew, billEntryRow);
            if (isTabIdChanged) {
                String attributionType = getAttributionType(rowIndex, model);
                changedRows.add(rowIndex);
                modelSetValueIfExist(model, "salarystd_r", null, rowIndex);
                modelSetValueIfExist(model, "intervalmin_r", null, rowIndex);
                modelSetValueIfExist(model, "intervalmax_r", null, rowIndex);
                modelSetValueIfExist(model, "salarypercent_r", null, rowIndex);
                modelSetValueIfExist(model, "salaryseeprate_r", null, rowIndex);
                modelSetValueIfExist(model, "frequency_r", null, rowIndex);
                modelSetValueIfExist(model, "currency_r", null, rowIndex);
                modelSetValueIfExist(model, "salargrel_r", null, rowIndex);

                modelSetValueIfExist(model, "grade_r", null, rowIndex);
                modelSetValueIfExist(model, "rank_r", null, rowIndex);
                modelSetValueIfExist(model, "stdmiddlevalue", null, rowIndex);
                modelSetValueIfExist(model, "amountlogic", null, rowIndex);
                modelSetValueIfExist(model, "stdcurrency", null, rowIndex);
                modelSetValueIfExist(model, "amountstdrangedisplay", null, rowIndex);

                modelSetValueIfExist(model, "amount_r", null, rowIndex);
                modelSetValueIfExist(model, "overstandardtype_r", null, rowIndex);
                if (!AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                    modelSetValueIfExist(model, "actualrange_r", null, rowIndex);
                    modelSetValueIfExist(model, "actualamount_r", null, rowIndex);
                    modelSetValueIfExist(model, "amountstdrange_r", null, rowIndex);
                }
            }
        }
        // Unboxes the collected indexes into the int[] form that the other row methods take.
        return changedRows.stream().mapToInt(o -> o).toArray();
    }

    /**
     * Compares the stored coefficient id with the matched coefficient version, treating null and 0
     * as none. A change is any of: the row had one and now has none; the row had none and now has
     * one; or both are set and differ. Example: stored 15 and matched 15 gives false, stored 15
     * and matched null gives true, stored 0 and matched 0 gives false.
     */
    private static boolean checkCoefficientIsChanged(SalaryStdMatchResultNew salaryStdMatchResultNew, DynamicObject billEntryRow) {
        long oldCoefficientId = billEntryRow.getLong("coefficient_r.id");
        boolean isCoefficientIdChanged = (oldCoefficientId > 0L && (salaryStdMatchResultNew == null || salaryStdMatchResultNew.getCoefficientVid() == null || salaryStdMatchResultNew.getCoefficientVid() == 0L))
            || (oldCoefficientId == 0L && salaryStdMatchResultNew != null && salaryStdMatchResultNew.getCoefficientVid() != null && salaryStdMatchResultNew.getCoefficientVid() > 0L)
            || (oldCoefficientId > 0L && salaryStdMatchResultNew.getCoefficientVid() != null && salaryStdMatchResultNew.getCoefficientVid() > 0L && salaryStdMatchResultNew.getCoefficientVid() != oldCoefficientId);
        return isCoefficientIdChanged;
    }


    /**
     * Clears the business id and writes the YES code into needpush_r on every given row.
     */
    public static void resetBizIdAndNeedPushInfo(int[] rowIndexes, IDataModel model) {
        for (int rowIndex : rowIndexes) {
            modelSetValueIfExist(model, "bussinessid_r", null, rowIndex);
            modelSetValueIfExist(model, "needpush_r", YesOrNoEnum.YES.getCode(), rowIndex);
        }
    }

    /**
     * The attribution type comes from the adjustment reason on the row. It selects between the
     * DECATTRTYPE and ADJATTRTYPE branches throughout this class.
     */
    public static String getAttributionType(int rowIndex, IDataModel model) {
        DynamicObject entryRow = model.getEntryRowEntity("revisionentry", rowIndex);
        return entryRow.getString("salaryadjrsn_r.attributiontype");
    }

    /**
     * The single write path to the model for this class; it delegates to
     * DynamicObjectValueHelper.modelSetValueIfExist.
     */
    public static void modelSetValueIfExist(IDataModel model, String key, Object value, int rowIndex) {
        DynamicObjectValueHelper.modelSetValueIfExist(model, key, value, rowIndex);
    }

    /**
     * Builds one match param per usable row and matches them all in one batch call. The result is
     * keyed first by adjustment file version id and then by standard item id, which is how
     * getSalaryStdMatchResult reads it back.
     */
    public static Map<Long, Map<Long, SalaryStdMatchResultNew>> getMatchStdResult(int[] rowIndexes, IDataModel model, MatchOperate matchOperate) {

        List<MatchStdTableWithAdjFileParam> matchParams = getMatchParams(rowIndexes, model, matchOperate);
        AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

        return adjApprovalApplicationService.batchMatchStdTable(matchParams);

    }

    private static List<MatchStdTableWithAdjFileParam> getMatchParams(int[] rowIndexes, IDataModel billModel, MatchOperate matchOperate) {
        List<MatchStdTableWithAdjFileParam> paramList = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = billModel.getEntryRowEntity("revisionentry", rowIndex);
            MatchStdTableWithAdjFileParam param = new MatchStdTableWithAdjFileParam();
            long fileId = rowEntity.getLong("salaryadjfilevid_r.id");
            long itemId = rowEntity.getLong("standarditem_r.id");
            long stdScmId = rowEntity.getLong("stdscm_p.id");
            // Rows that lack a file version or a standard item are left out, so they have no entry
            // in the match result.
            if (fileId > 0 && itemId > 0) {
                Date bsed = rowEntity.getDate("bsed_r");
                param.setAdjFileId(fileId);
                param.setStdItemId(itemId);
                // The scheme version is set on the param only for MatchOperate.CHANGEITEM; for
                // every other operation it is left unset.
                if (MatchOperate.CHANGEITEM == matchOperate) {
                    param.setStdScmVid(stdScmId);
                }
                param.setBsed(bsed);
                paramList.add(param);
            }
        }
        return paramList;
    }

    /**
     * Looks up the row's result by file version id and item id. When there is none, it returns a
     * new empty SalaryStdMatchResultNew, so callers always get an object, though its getters may
     * return null.
     */
    private static SalaryStdMatchResultNew getSalaryStdMatchResult(Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult, DynamicObject billEntryRow) {

        Long adjFileVId = billEntryRow.getLong("salaryadjfilevid_r.id");
        Map<Long, SalaryStdMatchResultNew> stdMatchResultMap = matchStdResult.get(adjFileVId);
        Long standardItemId = billEntryRow.getLong("standarditem_r.id");
        return (stdMatchResultMap != null && stdMatchResultMap.get(standardItemId) != null) ? stdMatchResultMap.get(standardItemId) : new SalaryStdMatchResultNew();
    }


    /**
     * Applies the same three-way comparison as checkCoefficientIsChanged to the stored salarystd_r
     * id and the matched table version. Example: stored 100 and matched 200 is a change, stored
     * 100 and matched null is a change, stored 0 and matched null is not.
     */
    private static boolean checkStdTableIsChanged(SalaryStdMatchResultNew salaryStdMatchResultNew, DynamicObject billEntryRow) {
        long oldStdTableId = billEntryRow.getLong("salarystd_r.id");
        boolean isTabIdChanged = (oldStdTableId > 0L && (salaryStdMatchResultNew == null || salaryStdMatchResultNew.getStdTableVid() == null || salaryStdMatchResultNew.getStdTableVid() == 0L))
            || (oldStdTableId == 0L && salaryStdMatchResultNew != null && salaryStdMatchResultNew.getStdTableVid() != null && salaryStdMatchResultNew.getStdTableVid() > 0L)
            || (oldStdTableId > 0L && salaryStdMatchResultNew.getStdTableVid() != null && salaryStdMatchResultNew.getStdTableVid() > 0L && salaryStdMatchResultNew.getStdTableVid() != oldStdTableId);
        return isTabIdChanged;
    }

    /**
     * Works in two passes. The first gathers the matched table versions of all rows so that a
     * single queryStdObj call loads them. The second writes each row's table, both currency fields
     * and frequency from the loaded object.
     */
    public static void setStdRelationInfo(int[] rowIndexes, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        Set<Long> stdTableVidSet = Sets.newHashSetWithExpectedSize(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjRecordRevisionFormPluginHelper.setStdRelationInfo salaryStdMatchResultNew is empty");
                continue;
            }

            // Only non-null versions go into the query set, so rows without a match add nothing to
            // the load.
            if (salaryStdMatchResultNew.getStdTableVid() != null) {
                stdTableVidSet.add(salaryStdMatchResultNew.getStdTableVid());
            }
        }
        Map<Long, DynamicObject> stdMap = new SalaryStdTabService().queryStdObj(stdTableVidSet);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjRecordRevisionFormPluginHelper.setStdRelationInfo2 salaryStdMatchResultNew is empty");
                continue;
            }
            Long stdTableVid = salaryStdMatchResultNew.getStdTableVid();
            // When no object was loaded for the version, both currency fields are cleared, while
            // the previous table and frequency stay on the row.
            DynamicObject salaryStdDynamicObject = stdMap.get(stdTableVid);
            if (salaryStdDynamicObject != null) {
                modelSetValueIfExist(model, "salarystd_r", salaryStdDynamicObject, rowIndex);
                modelSetValueIfExist(model, "currency_r", salaryStdDynamicObject.getDynamicObject("currency"), rowIndex);
                modelSetValueIfExist(model, "stdcurrency", salaryStdDynamicObject.getDynamicObject("currency"), rowIndex);
                logger.info("DecAdjRecordRevisionFormPluginHelper setStdRelationInfo, stdTableVid = {} , frequency = {}", salaryStdMatchResultNew.getStdTableVid(), salaryStdDynamicObject.getLong("frequency.id"));
                modelSetValueIfExist(model, "frequency_r", salaryStdDynamicObject.getDynamicObject("frequency"), rowIndex);
            } else {
                modelSetValueIfExist(model, "currency_r", null, rowIndex);
                modelSetValueIfExist(model, "stdcurrency", null, rowIndex);
            }

            // The coefficient is written only when the match has one, so a null coefficient
            // version leaves the old coefficient in place.
            if (salaryStdMatchResultNew.getCoefficientVid() != null) {
                logger.info("DecAdjRecordRevisionFormPluginHelper setStdRelationInfostdTableVid = {} , coefficientVid = {}", salaryStdMatchResultNew.getStdTableVid(), salaryStdMatchResultNew.getCoefficientVid());
                modelSetValueIfExist(model, "coefficient_r", salaryStdMatchResultNew.getCoefficientVid(), rowIndex);
            }
        }
    }


    /**
     * Copies excesscontrol, ismatchgraderank and matchstrategy from the stdscm_p entry that has
     * the row's structure and item. Only the scheme entries already loaded on the row's object are
     * searched, and when several entries match, the last one wins.
     */
    @Deprecated
    public static void setStdScmEntryInfo(int[] rowIndexes, IFormView view, IDataModel model) {

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            DynamicObject stdScmDy = billEntryRow.getDynamicObject("stdscm_p");
            if (stdScmDy != null) {
                long structureIdFromRow = billEntryRow.getLong("salaystructure_p.id");
                long itemIdFromRow = billEntryRow.getLong("standarditem_r.id");
                DynamicObjectCollection entryRowsFromStdScm = stdScmDy.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryRowFromStdScm : entryRowsFromStdScm) {
                    long structureIdFromScm = entryRowFromStdScm.getLong("salstructurent.id");
                    long itemIdFromScm = entryRowFromStdScm.getLong("standarditem.id");
                    if (structureIdFromScm == structureIdFromRow && itemIdFromRow == itemIdFromScm) {
                        modelSetValueIfExist(model, "excesscontrol", entryRowFromStdScm.getString("excesscontrol"), rowIndex);
                        modelSetValueIfExist(model, "ismatchgraderank", entryRowFromStdScm.getString("ismatchgraderank"), rowIndex);
                        modelSetValueIfExist(model, "matchstrategy", entryRowFromStdScm.getString("matchstrategy"), rowIndex);
                    }
                }
            }
        }
    }


    /**
     * Writes the three scheme settings from the match result on every row. The grade/rank relation
     * JSON and the matched grade and rank ids are written only when the range data is non-empty;
     * otherwise salargrel_r, grade_r and rank_r keep their earlier values.
     */
    public static void setStdGradeRankInfo(int[] rowIndexes, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);

            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjRecordRevisionFormPluginHelper.setStdGradeRankInfo salaryStdMatchResultNew is empty");
                continue;
            }

            String isMatchGradeRank = salaryStdMatchResultNew.getIsMatchGradeRank();
            modelSetValueIfExist(model, "ismatchgraderank", isMatchGradeRank, rowIndex);
            String matchStrategy = salaryStdMatchResultNew.getMatchStrategy();
            modelSetValueIfExist(model, "matchstrategy", matchStrategy, rowIndex);
            String excessControl = salaryStdMatchResultNew.getExcessControl();
            modelSetValueIfExist(model, "excesscontrol", excessControl, rowIndex);
            Map<Long, List<Long>> rangeResultMap = salaryStdMatchResultNew.getRangeData();
            if (!MapUtils.isEmpty(rangeResultMap)) {
                // The relation is stored as JSON text of grade id → list of rank ids. The F7
                // handlers and the amount methods parse this same form back.
                modelSetValueIfExist(model, "salargrel_r", JSON.toJSONString(rangeResultMap), rowIndex);
                Long gradeId = salaryStdMatchResultNew.getGradeId();
                modelSetValueIfExist(model, "grade_r", gradeId, rowIndex);
                Long rankId = salaryStdMatchResultNew.getRankId();
                modelSetValueIfExist(model, "rank_r", rankId, rowIndex);
            }
        }
    }

    /**
     * Clears grade and rank when the match turns grade/rank matching off, meaning any value other
     * than "1". Clears the salary ratio and the penetration rate when no grade id was matched.
     */
    public static void setIsMatchStdGradeRankInfo(int[] rowIndexes, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);

            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjRecordRevisionFormPluginHelper.setIsMatchStdGradeRankInfo salaryStdMatchResultNew is empty");
                continue;
            }


            String isMatchGradeRank = salaryStdMatchResultNew.getIsMatchGradeRank();
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                modelSetValueIfExist(model, "grade_r", null, rowIndex);
                modelSetValueIfExist(model, "rank_r", null, rowIndex);
            }

            // A grade id of null or 0 both count as no grade.
            if (Objects.isNull(salaryStdMatchResultNew.getGradeId()) || 0L == salaryStdMatchResultNew.getGradeId()) {
                modelSetValueIfExist(model, "salarypercent_r", null, rowIndex);
                modelSetValueIfExist(model, "salaryseeprate_r", null, rowIndex);
            }
        }
    }

    /**
     * Asks the standard service for the over-standard type of every eligible row in one call and
     * writes the returned code to overstandardtype_r. Rows with no excesscontrol value are skipped
     * entirely and keep their old type. Ineligible rows are cleared instead: a DECATTRTYPE row
     * needs a table and an amount, and any other row also needs a grade/rank relation.
     */
    public static void setOverStandardType(int[] rowIndexes, IFormView formView, IDataModel model) {
        List<StdOverStandardQueryParam> params = new ArrayList<>(10);
        StdOverStandardQueryParam stdOverStandardQueryParam;
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            String excessControl = billEntryRow.getString("excesscontrol");
            if (StringUtils.isEmpty(excessControl)) {
                continue;
            }
            boolean isMatchSetOverStdTypeFlag = true;
            DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("salarystd_r");
            Long adjFileId = billEntryRow.getLong("salaryadjfile_r.id");
            Long standardItemId = billEntryRow.getLong("standarditem_r.id");
            long coefficientVid = billEntryRow.getLong("coefficient_r.id");
            BigDecimal amount = billEntryRow.getBigDecimal("amount_r");
            String attributionType = getAttributionType(rowIndex, model);
            String salaryToGradeAndRankRel = billEntryRow.getString("salargrel_r");
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                if (Objects.isNull(salaryStdDyObj) || amount == null) {
                    modelSetValueIfExist(model, "overstandardtype_r", null, rowIndex);
                    isMatchSetOverStdTypeFlag = false;
                }
            } else {
                if (Objects.isNull(salaryStdDyObj) || amount == null || (!Objects.isNull(salaryStdDyObj) && StringUtils.isEmpty(salaryToGradeAndRankRel))) {
                    modelSetValueIfExist(model, "overstandardtype_r", null, rowIndex);
                    isMatchSetOverStdTypeFlag = false;
                }
            }
            if (isMatchSetOverStdTypeFlag) {
                // Results are keyed by adjustment file id and item id, for example 5001_22. The
                // second loop rebuilds the same key to find each row's result, so two rows with
                // the same file and item share one result.
                String unionId = String.format("%s_%s", adjFileId, standardItemId);
                stdOverStandardQueryParam = new StdOverStandardQueryParam();
                stdOverStandardQueryParam.setCoefficientId(coefficientVid);
                // The row's grade → ranks relation is sent as the person range, along with the
                // table id, the item, the coefficient version and the amount to check.
                Map<Long, List<Long>> personRange = JSON.parseObject(salaryToGradeAndRankRel,
                        new TypeReference<Map<Long, List<Long>>>() {
                        }, Feature.OrderedField);
                stdOverStandardQueryParam.setPersonRange(personRange);
                stdOverStandardQueryParam.setTabId(salaryStdDyObj.getLong("id"));
                stdOverStandardQueryParam.setItemId(standardItemId);
                stdOverStandardQueryParam.setUnionId(unionId);
                stdOverStandardQueryParam.setAmount(amount);
                params.add(stdOverStandardQueryParam);
            }
        }
        logger.info("DecAdjRecordRevisionFormPluginHelper stdOverStandardQueryResultMap params is={}", JSON.toJSONString(params));
        SalaryStdApplicationService stdApplicationService = DomainFactory.getInstance(SalaryStdApplicationService.class);
        List<StdOverStandardQueryResult> overStandardQueryResults = stdApplicationService.getOverStandardType(params);
        // Collectors.toMap with no merge function throws IllegalStateException on a repeated union
        // id, so the service must return at most one result per key.
        Map<String, StdOverStandardQueryResult> stdOverStandardQueryResultMap = overStandardQueryResults.stream().collect(Collectors.toMap(StdOverStandardQueryResult::getUnionId, Function.identity()));
        logger.info("DecAdjRecordRevisionFormPluginHelper stdOverStandardQueryResultMap result is={}", JSON.toJSONString(stdOverStandardQueryResultMap));
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            Long adjFileId = billEntryRow.getLong("salaryadjfile_r.id");
            Long standardItemId = billEntryRow.getLong("standarditem_r.id");
            String unionId = String.format("%s_%s", adjFileId, standardItemId);
            StdOverStandardQueryResult stdOverStandardQueryResult = stdOverStandardQueryResultMap.get(unionId);
            // A row without a result, including a row the first loop skipped, keeps whatever value
            // it had or was given by the first loop.
            if (stdOverStandardQueryResult != null) {
                String overStandardType = stdOverStandardQueryResult.getOverStandardTypeEnum().getCode();
                modelSetValueIfExist(model, "overstandardtype_r", overStandardType, rowIndex);
            }
        }
    }

    /**
     * Fills interval min and max, middle value, salary ratio and penetration rate from the
     * standard amounts for each row's table, item, grade and rank. When no grade is set but a
     * relation exists, the service picks a grade and rank from the relation by matchstrategy, just
     * as getStdAmountQueryResult does. That way the union id built here matches the one used in
     * the query.
     */
    public static void setCalcFieldAfter(int[] rowIndexes, IDataModel model) {
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) model.getEntryEntity("revisionentry");
        BigDecimal salaryPercent = null;
        BigDecimal salarySeeprate = null;
        List<StdAmountAndSalaryCountQueryResult> stdAmountAndSalaryCountQueryResult = getStdAmountQueryResult(rowIndexes, model);
        Map<String, StdAmountAndSalaryCountQueryResult> salaryCountQueryResultMap = stdAmountAndSalaryCountQueryResult
            .stream().collect(Collectors.toMap(StdAmountAndSalaryCountQueryResult::getUnionId, Function.identity(), (key1, key2) -> key1));
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) entryEntity.get(rowIndex);
            // Missing grade or rank values are read as 0, the same placeholder that the query keys
            // use.
            Long gradeId = (Long) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "grade_r.id", "grade_r");
            gradeId = gradeId == null ? 0L : gradeId;
            Long rankId = (Long) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "rank_r.id", "rank_r");
            rankId = rankId == null ? 0L : rankId;
            long salaryStdId = billEntryRow.getLong("salarystd_r.id");
            long standardItemId = billEntryRow.getLong("standarditem_r.id");
            String matchStrategy = billEntryRow.getString("matchstrategy");
            String salaryToGradeAndRankRel = billEntryRow.getString("salargrel_r");
            if (standardItemId != 0L && salaryStdId != 0L) {
                if (gradeId == 0L && !Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
                    Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel,
                            new TypeReference<Map<Long, List<Long>>>() {
                            }, Feature.OrderedField);
                    Pair<Long, Long> minOrMaxGradeAndRankIdFromRel = DomainFactory.getInstance(SalaryStdApplicationService.class)
                            .getMinOrMaxGradeAndRankIdFromRel(rangeData, salaryStdId, matchStrategy);
                    logger.info("revision setCalcFieldAfter invoke getMinOrMaxGradeAndRankIdFromRel rowIndex = [{}], rangeData = [{}], salaryStdId = [{}], matchStrategy = [{}], result = [{}]"
                            , rowIndex, rangeData, salaryStdId, matchStrategy, minOrMaxGradeAndRankIdFromRel);
                    // A null in the picked pair is also turned into 0 before the key is built.
                    gradeId = minOrMaxGradeAndRankIdFromRel.getKey() == null ? 0L : minOrMaxGradeAndRankIdFromRel.getKey();
                    rankId = minOrMaxGradeAndRankIdFromRel.getValue() == null ? 0L : minOrMaxGradeAndRankIdFromRel.getValue();
                }
                // Example: table 11, item 22, no grade, and a relation resolved to grade 33 with
                // no rank gives 11_22_33_0.
                String unionId = String.format("%s_%s_%s_%s", salaryStdId, standardItemId, gradeId, rankId);
                StdAmountAndSalaryCountQueryResult stdAmountQueryResult = salaryCountQueryResultMap.get(unionId);
                if (stdAmountQueryResult != null) {
                    // Missing standard values are taken as zero before the ratio and penetration
                    // are calculated.
                    BigDecimal intervalMin = stdAmountQueryResult.getGradeMinAmount() == null ? BigDecimal.ZERO : stdAmountQueryResult.getGradeMinAmount();
                    BigDecimal intervalMax = stdAmountQueryResult.getGradeMaxAmount() == null ? BigDecimal.ZERO : stdAmountQueryResult.getGradeMaxAmount();
                    BigDecimal middleValue = stdAmountQueryResult.getGradeMiddleAmount() == null ? BigDecimal.ZERO : stdAmountQueryResult.getGradeMiddleAmount();
                    BigDecimal amount = billEntryRow.getBigDecimal("amount_r");
                    BigDecimal coefficientValue = getCoefficientValue(billEntryRow);
                    // The ratio compares the amount with the middle value, and the penetration
                    // places the amount within min..max. Both go through SalaryStdCalculateHelper
                    // and are adjusted by the row's coefficient, which is 1 when none is set.
                    salaryPercent = SalaryStdCalculateHelper.calcSalaryRatioNew(amount, middleValue, coefficientValue);
                    salarySeeprate = SalaryStdCalculateHelper.calcSalaryPermeability(amount, intervalMin, intervalMax, coefficientValue);
                    logger.info("DecAdjRecordRevisionFormPluginHelper entry cal intervalMin={}, intervalMax={}, middleValue={}, salaryPercent={}, salarySeeprate={}"
                            , intervalMin, intervalMax, middleValue, salaryPercent, salarySeeprate);
                    modelSetValueIfExist(model, "salarypercent_r", salaryPercent, rowIndex);
                    modelSetValueIfExist(model, "salaryseeprate_r", salarySeeprate, rowIndex);
                    modelSetValueIfExist(model, "intervalmin_r", intervalMin, rowIndex);
                    modelSetValueIfExist(model, "intervalmax_r", intervalMax, rowIndex);
                    modelSetValueIfExist(model, "stdmiddlevalue", middleValue, rowIndex);
                }
            }
        }
    }


    /**
     * Copies amountlogic into amount_r on rows that have both a standard table and a grade.
     * amount_r gets the logic amount when the table currency equals the row currency, or when both
     * currencies are set. When exactly one is set, amount_r becomes null; for example, table
     * currency 5 with row currency 0 gives null.
     */
    public static void calcDecAdjFinalAmount(int[] rowIndexes, IDataModel model) {
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) model.getEntryEntity("revisionentry");
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) entryEntity.get(rowIndex);
            DynamicObject salaryStdDynamicObject = billEntryRow.getDynamicObject("salarystd_r");
            DynamicObject gradeEntryDy = billEntryRow.getDynamicObject("grade_r");
            if (salaryStdDynamicObject == null || gradeEntryDy == null) {
                continue;
            }
            BigDecimal logicAmount = billEntryRow.getBigDecimal("amountlogic");
            BigDecimal finalAmount = null;
            long stdCurrency = salaryStdDynamicObject.getLong("currency.id");
            long decCurrency = billEntryRow.getLong("currency_r.id");
            if (stdCurrency == decCurrency) {
                finalAmount = logicAmount;
            }
            else if (stdCurrency > 0 && decCurrency > 0) {
                finalAmount = logicAmount;

            }
            modelSetValueIfExist(model, "amount_r", finalAmount, rowIndex);
        }
    }

    /**
     * Computes amountlogic as the coefficient times the standard amount for the row's table, item,
     * grade and rank. Rows missing an item, a table or a grade are skipped. itemUseRankMap must
     * hold every given row index, because its Boolean is unboxed.
     */
    public static void calcAmountByGradeOrRank(int[] rowIndexes, IDataModel model, Map<Integer, Boolean> itemUseRankMap, List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult) {

        Map<String, StdAmountAndSalaryCountQueryResult> salaryCountQueryResultMap = salaryStdAmountQueryResult
            .stream().collect(Collectors.toMap(StdAmountAndSalaryCountQueryResult::getUnionId, Function.identity(), (key1, key2) -> key1));
        for (int rowIndex : rowIndexes) {

            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            long gradeId = billEntryRow.getLong("grade_r.id");
            long rankId = billEntryRow.getLong("rank_r.id");
            long salaryStdId = billEntryRow.getLong("salarystd_r.id");
            long standardItemId = billEntryRow.getLong("standarditem_r.id");
            // The key must be built exactly as in getStdAmountQueryResult, or no result is found.
            // Unlike there, a missing grade is not resolved from the relation here, so such rows
            // stop at the check below.
            String unionId = String.format("%s_%s_%s_%s", salaryStdId, standardItemId, gradeId, rankId);
            logger.info("calcAmountByGradeOrRank unionId ={} ", unionId);
            if (standardItemId == 0L || salaryStdId == 0L || gradeId == 0L) {
                continue;
            }

            Boolean rankIsUserSetFlag = itemUseRankMap.get(rowIndex);
            logger.info("calcAmountByGradeOrRank rankIsUserSetFlag ={},rankId ={} ", rankIsUserSetFlag, rankId);
            // An item that uses ranks but has no rank chosen cannot be priced, so its amounts,
            // intervals and ratios are all blanked.
            if (rankIsUserSetFlag && rankId == 0L) {
                modelSetValueIfExist(model, "intervalmin_r", null, rowIndex);
                modelSetValueIfExist(model, "intervalmax_r", null, rowIndex);
                modelSetValueIfExist(model, "salarypercent_r", null, rowIndex);
                modelSetValueIfExist(model, "salaryseeprate_r", null, rowIndex);
                modelSetValueIfExist(model, "amount_r", null, rowIndex);
                modelSetValueIfExist(model, "amountlogic", null, rowIndex);
                modelSetValueIfExist(model, "stdmiddlevalue", null, rowIndex);
                continue;
            }


            StdAmountAndSalaryCountQueryResult stdAmountQueryResult = salaryCountQueryResultMap.get(unionId);
            if (stdAmountQueryResult != null) {
                BigDecimal standardAmountBD = stdAmountQueryResult.getAmount();
                BigDecimal coefficientValue = getCoefficientValue(billEntryRow);
                BigDecimal stdMulCoffAmount = null;
                if (standardAmountBD != null) {
                    // Example: coefficient 1.2 and standard amount 10000 give 12000.0. A null
                    // standard amount writes null into amountlogic.
                    stdMulCoffAmount = coefficientValue.multiply(standardAmountBD);
                }
                modelSetValueIfExist(model, "amountlogic", stdMulCoffAmount, rowIndex);
            }
        }
    }

    /**
     * Returns 1 when the row has no coefficient, so multiplying by it leaves amounts unchanged;
     * otherwise returns the coefficient's coefficientvalue.
     */
    private static BigDecimal getCoefficientValue(DynamicObject row) {
        DynamicObject coefficientDyobj = row.getDynamicObject("coefficient_r");
        BigDecimal coefficientvalue = BigDecimal.ONE;
        if (!SWCBaseUtils.isEmpty(coefficientDyobj)) {
            coefficientvalue = coefficientDyobj.getBigDecimal("coefficientvalue");
        }
        return coefficientvalue;
    }

    /**
     * Groups the rows' item ids by table id, skipping rows without a table or an item, and asks
     * the service which items use ranks. The result is table id → item id → flag, which
     * checkItemUseRank turns into a map per row.
     */
    public static Map<Long, Map<Long, Boolean>> getItemUseRankFlag(int[] rowIndexes, IDataModel billModel) {
        SalaryStdApplicationService service = DomainFactory.getInstance(SalaryStdApplicationService.class);
        Map<Long, List<Long>> stdItemMap = Maps.newHashMapWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("revisionentry", rowIndex);
            long stdId = billEntryRow.getLong("salarystd_r.id");
            long itemId = billEntryRow.getLong("standarditem_r.id");
            if (stdId > 0 && itemId > 0) {
                List<Long> itemIds = stdItemMap.computeIfAbsent(stdId, value -> Lists.newArrayList());
                itemIds.add(itemId);
            }
        }
        return service.getSalaryItemUseRankFlag(stdItemMap);
    }


    /**
     * Builds one amount query per row that has a table and an item. When the grade is missing, it
     * first resolves a grade and rank from the stored relation by matchstrategy. With no eligible
     * rows, an empty list is returned and the service is not called.
     */
    public static List<StdAmountAndSalaryCountQueryResult> getStdAmountQueryResult(int[] rowIndexes, IDataModel model) {
        Set<StdAmountQueryParam> salaryStdAmountParams = Sets.newHashSetWithExpectedSize(10);
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = model.getEntryRowEntity("revisionentry", rowIndex);
            Long gradeId = rowEntity.getLong("grade_r.id");
            Long rankId = rowEntity.getLong("rank_r.id");
            Long salaryStdId = rowEntity.getLong("salarystd_r.id");
            Long standardItemId = rowEntity.getLong("standarditem_r.id");
            String matchStrategy = rowEntity.getString("matchstrategy");
            String salaryToGradeAndRankRel = rowEntity.getString("salargrel_r");
            if (standardItemId != 0L && salaryStdId != 0L) {

                if (gradeId == 0L && !Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
                    Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel,
                            new TypeReference<Map<Long, List<Long>>>() {
                            }, Feature.OrderedField);
                    Pair<Long, Long> minOrMaxGradeAndRankIdFromRel = DomainFactory.getInstance(SalaryStdApplicationService.class)
                            .getMinOrMaxGradeAndRankIdFromRel(rangeData, salaryStdId, matchStrategy);
                    logger.info("revision getStdAmountQueryResult invoke getMinOrMaxGradeAndRankIdFromRel rowIndex = [{}], rangeData = [{}], salaryStdId = [{}], matchStrategy = [{}], result = [{}]"
                            , rowIndex, rangeData, salaryStdId, matchStrategy, minOrMaxGradeAndRankIdFromRel);
                    gradeId = minOrMaxGradeAndRankIdFromRel.getKey() == null ? 0L : minOrMaxGradeAndRankIdFromRel.getKey();
                    rankId = minOrMaxGradeAndRankIdFromRel.getValue() == null ? 0L : minOrMaxGradeAndRankIdFromRel.getValue();
                }
                // The union id uses the resolved grade and rank, so callers that build the key
                // must resolve them the same way.
                String unionId = String.format("%s_%s_%s_%s", salaryStdId, standardItemId, gradeId, rankId);
                StdAmountQueryParam stdAmountQueryParam = buildStdAmountQueryParam(gradeId, rankId, salaryStdId, standardItemId, unionId);
                salaryStdAmountParams.add(stdAmountQueryParam);
            }
        }
        if (salaryStdAmountParams.isEmpty()) {
            return Collections.emptyList();
        }
        SalaryStdApplicationService salaryStdApplicationService = DomainFactory.getInstance(SalaryStdApplicationService.class);
        List<StdAmountAndSalaryCountQueryResult> stdAmountAndSalaryCountQueryResults = salaryStdApplicationService
                .queryAmountAndSalaryCount(new ArrayList<>(salaryStdAmountParams));
        logger.info("DecAdjRecordRevisionFormPluginHelper get stdamount Query Result={}", JSON.toJSONString(stdAmountAndSalaryCountQueryResults));
        return stdAmountAndSalaryCountQueryResults;
    }

    /**
     * Copies the five values into a new StdAmountQueryParam; the union id lets callers map each
     * result back to its row.
     */
    private static StdAmountQueryParam buildStdAmountQueryParam(Long gradeId, Long rankId, Long salaryStdId, Long standardItemId, String unionId) {
        StdAmountQueryParam stdAmountQueryParam;
        stdAmountQueryParam = new StdAmountQueryParam();
        stdAmountQueryParam.setGradeId(gradeId);
        stdAmountQueryParam.setRankId(rankId);
        stdAmountQueryParam.setStdTabId(salaryStdId);
        stdAmountQueryParam.setItemId(standardItemId);
        stdAmountQueryParam.setUnionId(unionId);
        return stdAmountQueryParam;
    }


    /**
     * Computes the use-rank flags for the rows and returns the lock status map built from them.
     * Applying the map to the grid is left to the caller.
     */
    public static Map<Integer, Map<String, Boolean>> setAllEntryRowGradeAndRankColumnLock(int[] rowIndexes, IFormView view, IDataModel model) {
        Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag = getItemUseRankFlag(rowIndexes, model);
        Map<Integer, Boolean> itemUseRankMap = checkItemUseRank(rowIndexes, model, salaryItemUseRankFlag);
        return setGradeAndRankColumnLock(view, model, rowIndexes, itemUseRankMap);
    }

    /**
     * Builds a map of rowIndex → field → status. On ADJATTRTYPE rows the calc type picks which of
     * the ratio, amount and grade/rank groups gets TRUE, and with no calc type all three get
     * FALSE. The table check runs next and may overwrite grade/rank entries, because later puts
     * win.
     */
    private static Map<Integer, Map<String, Boolean>> setGradeAndRankColumnLock(IFormView view, IDataModel model
            , int[] rowIndexes, Map<Integer, Boolean> itemUseRankMap) {
        Map<Integer, Map<String, Boolean>> fieldKeyLockStatusMap = Maps.newHashMapWithExpectedSize(16);

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("salarystd_r");
            CalcType calcType = CalcType.getByCode(billEntryRow.getString("calctype_r"));
            String attributionType = getAttributionType(rowIndex, model);
            if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
                if (CalcType.RATIO == calcType) {
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.TRUE, ratioEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, amountEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, gradeRankEnableFields);
                } else if (CalcType.AMOUNT == calcType) {
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.TRUE, amountEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, ratioEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, gradeRankEnableFields);
                } else if (CalcType.GRADE_RANK == calcType) {
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.TRUE, gradeRankEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, ratioEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, amountEnableFields);
                } else if (null == calcType) {
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, gradeRankEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, ratioEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, amountEnableFields);
                }
            }
            // With no standard table, grade and rank are both set to FALSE.
            if (salaryStdDyObj == null) {
                putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, gradeRankEnableFields);
            } else {
                boolean needAmountLinkGradeRankWhenAdj = AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType) && (CalcType.AMOUNT == calcType || CalcType.RATIO == calcType);

                // DECATTRTYPE rows, and ADJATTRTYPE rows with GRADE_RANK or no calc type, take
                // grade/rank status from ismatchgraderank. Example: an ADJATTRTYPE row with
                // GRADE_RANK, a table, ismatchgraderank "1" and an item without ranks ends with
                // grade_r TRUE and rank_r FALSE.
                if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType) || !needAmountLinkGradeRankWhenAdj) {
                    String isMatchGradeRank = billEntryRow.getString("ismatchgraderank");
                    if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                        putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, gradeRankEnableFields);
                    } else {
                        putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.TRUE, Lists.newArrayList("grade_r"));
                        // Unboxing here requires itemUseRankMap to contain the row;
                        // checkItemUseRank puts every index it is given.
                        boolean userRank = itemUseRankMap.get(rowIndex);
                        if (!userRank) {
                            putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, Lists.newArrayList("rank_r"));
                        } else {
                            putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.TRUE, Lists.newArrayList("rank_r"));
                        }
                    }
                }
            }
        }
        return fieldKeyLockStatusMap;

    }

    /**
     * Creates the row's inner map on first use and overwrites any earlier status of the same
     * field.
     */
    private static void putFieldKeyLockStatusMap(Map<Integer, Map<String, Boolean>> fieldKeyLockStatusMap, int rowIndex, Boolean enableStatus, List<String> fields) {
        Map<String, Boolean> rowFieldKeyLockStatusMap = fieldKeyLockStatusMap.computeIfAbsent(rowIndex, value -> Maps.newHashMapWithExpectedSize(16));
        if (!CollectionUtils.isEmpty(fields)) {
            for (String field : fields) {
                rowFieldKeyLockStatusMap.put(field, enableStatus);
            }
        }
    }

    /**
     * Looks up each row's table and item in the flag map. Any missing link, or a row without a
     * table or an item, yields false, so every given index appears in the result.
     */
    public static Map<Integer, Boolean> checkItemUseRank(int[] rowIndexes, IDataModel billModel, Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag) {
        Map<Integer, Boolean> itemUseRankMap = new HashMap<>(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("revisionentry", rowIndex);
            long stdId = billEntryRow.getLong("salarystd_r.id");
            long itemId = billEntryRow.getLong("standarditem_r.id");
            boolean userRank = false;
            if (stdId > 0 && itemId > 0) {
                Map<Long, Boolean> flagMap = salaryItemUseRankFlag.get(stdId);
                if (flagMap != null) {
                    Boolean useRankFlag = flagMap.get(itemId);
                    if (useRankFlag != null) {
                        userRank = useRankFlag;
                    }
                }
            }
            itemUseRankMap.put(rowIndex, userRank);
        }
        return itemUseRankMap;
    }

    /**
     * Returns FALSE for frequency_r on rows that have a standard table, because setStdRelationInfo
     * writes the frequency from the table. Rows without a table get TRUE.
     */
    public static Map<Integer, Map<String, Boolean>> setFrequencyEntryColumnLock(int[] rowIndexes, IFormView view, IDataModel model) {
        Map<Integer, Map<String, Boolean>> fieldKeyLockStatusMap = Maps.newHashMapWithExpectedSize(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("salarystd_r");
            if (salaryStdDyObj != null) {
                putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, Lists.newArrayList("frequency_r"));
            } else {
                putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.TRUE, Lists.newArrayList("frequency_r"));
            }
        }
        return fieldKeyLockStatusMap;
    }

    /**
     * Seeds amountlogic from amount_r on rows that have both a table and an amount; other rows
     * keep their value.
     */
    public static void setLogicAmount(int[] rowIndexes, IDataModel model) {
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) model.getEntryEntity("revisionentry");
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) entryEntity.get(rowIndex);
            BigDecimal amount = billEntryRow.getBigDecimal("amount_r");
            DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("salarystd_r");
            if (salaryStdDyObj != null && amount != null) {
                modelSetValueIfExist(model, "amountlogic", amount, rowIndex);
            }
        }
    }


    /**
     * Writes the id of the row table's currency into stdcurrency on every given row, without
     * checking whether a table is set.
     */
    public static void setStdCurrency(int[] rowIndexes, IDataModel model) {
        DynamicObjectCollection entryEntity = model.getEntryEntity("revisionentry");
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) entryEntity.get(rowIndex);
            Long stdCurrencyId = billEntryRow.getLong("salarystd_r.currency.id");
            modelSetValueIfExist(model, "stdcurrency", stdCurrencyId, rowIndex);
        }
    }

    /**
     * A grade change invalidates the rank and every value derived from the old grade, so all of
     * them are blanked here.
     */
    public static void calcDataWhenGradeChange(int[] rowIndexes, IDataModel model) {
        for (int rowIndex : rowIndexes) {
            modelSetValueIfExist(model, "intervalmin_r", null, rowIndex);
            modelSetValueIfExist(model, "intervalmax_r", null, rowIndex);
            modelSetValueIfExist(model, "salarypercent_r", null, rowIndex);
            modelSetValueIfExist(model, "salaryseeprate_r", null, rowIndex);
            modelSetValueIfExist(model, "rank_r", null, rowIndex);
            modelSetValueIfExist(model, "amountlogic", null, rowIndex);
        }
    }

    /**
     * Recomputes amount_r for the new currency, then refreshes the format sign of currency_r.
     */
    public static void calDataWhenDecCurrencyChange(int[] rowIndexes, IFormView formView, IDataModel model) {
        calcDecAdjFinalAmount(rowIndexes, model);
        setCurrencySign(rowIndexes, formView, "currency_r");
    }

    /**
     * For adjustment-type rows only, loads the latest salary record for each file and item by
     * effective date and stores it in lastrecord. type is passed through to the service unchanged.
     */
    public static void setLastAdjInfo(int[] rowIndexes, IFormView view, String type) {
        Map<Long, Map<Long, Pair<Long, Date>>> fileItemRecordIdBsedMap = getFileItemRecordIdBsedMapFromModel(rowIndexes, view);
        AdjFileApplicationService service = DomainFactory.getInstance(AdjFileApplicationService.class);
        Map<Long, Map<Long, DynamicObject>> latestDecAdjSalary = service.getLatestDecAdjSalaryByBsed(fileItemRecordIdBsedMap, type);

        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = view.getModel().getEntryRowEntity("revisionentry", rowIndex);
            if (!DecAdjRecordRevisionHelper.isAdjType(rowEntity)) {
                continue;
            }
            long fileId = rowEntity.getLong("salaryadjfile_r.id");
            long itemId = rowEntity.getLong("standarditem_r.id");
            Map<Long, DynamicObject> itemLastSalaryObjs = latestDecAdjSalary.get(fileId);
            // If the service returns nothing for the row's file, lastrecord is left unchanged. If
            // it has the file but not the item, lastrecord is cleared.
            if (fileId > 0 && itemLastSalaryObjs != null) {
                DynamicObject lastSalaryObj = itemLastSalaryObjs.get(itemId);
                if (itemId > 0 && lastSalaryObj != null) {
                    modelSetValueIfExist(view.getModel(), "lastrecord", lastSalaryObj, rowIndex);
                }
                else if (itemId > 0) {
                    modelSetValueIfExist(view.getModel(), "lastrecord", null, rowIndex);
                }
            }
        }
    }

    /**
     * Builds file id → item id → (this record id, bsed_r) for adjustment-type rows. A file is
     * added even when the row has no item, so the service sees that file with an empty item map. A
     * later row with the same file and item replaces the earlier pair.
     */
    private static Map<Long, Map<Long, Pair<Long, Date>>> getFileItemRecordIdBsedMapFromModel(int[] rowIndexes, IFormView view) {
        Map<Long, Map<Long, Pair<Long, Date>>> fileItemRecordIdBsedMap = Maps.newHashMapWithExpectedSize(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = view.getModel().getEntryRowEntity("revisionentry", rowIndex);
            if (!DecAdjRecordRevisionHelper.isAdjType(rowEntity)) {
                continue;
            }
            long fileBoId = rowEntity.getLong("salaryadjfile_r.id");
            long itemId = rowEntity.getLong("standarditem_r.id");
            if (fileBoId > 0) {
                Map<Long, Pair<Long, Date>> itemIdBsedMap = fileItemRecordIdBsedMap.computeIfAbsent(fileBoId, v -> Maps.newHashMap());
                if (itemId > 0) {
                    Date date = rowEntity.getDate("bsed_r");
                    long thisRecordId = rowEntity.getLong("thisrecord.id");
                    itemIdBsedMap.put(itemId, new Pair<>(thisRecordId, date));
                }
            }
        }
        return fileItemRecordIdBsedMap;
    }

    /**
     * Stores the matched range data as salargrel_r JSON without touching grade or rank. Empty
     * range data leaves the old relation in place.
     */
    public static void setAdjStdGradeRankInfo(int[] rowIndexes, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjRecordRevisionFormPluginHelper.setAdjStdGradeRankInfo salaryStdMatchResultNew is empty");
                return;
            }
            Map<Long, List<Long>> rangeResultMap = salaryStdMatchResultNew.getRangeData();
            if (!MapUtils.isEmpty(rangeResultMap)) {
                modelSetValueIfExist(model, "salargrel_r", JSON.toJSONString(rangeResultMap), rowIndex);
            }
        }
    }

    /**
     * Runs the change-type calculation on each row that exists. changeType is one of
     * calcWithAmount, calcWithActualRange, calcWithActualAmount, calcWithCurExchange,
     * calcWithSuggestAmount or calcWithSuggestRange; any other text changes nothing.
     */
    public static void calcAdjAmountWithChangeData(String changeType, int[] rowIndexes, IDataModel model) {
        DynamicObject entity = model.getDataEntity();

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            if (billEntryRow == null) {
                continue;
            }
            pageChangeCacl(rowIndex, changeType, model, entity, billEntryRow);

        }
    }

    /**
     * The actual-value step runs before the suggested-value step. Each change type matches at most
     * one of the two dispatchers.
     */
    private static void pageChangeCacl(int rowIndex, String calType, IDataModel model, DynamicObject entity, DynamicObject billEntryRow) {
        adjEntryCacl(rowIndex, calType, model, entity, billEntryRow);
        if (calType.equals("calcWithSuggestAmount")) {
            calcWithSuggestAmount(model, rowIndex, billEntryRow);
        } else if (calType.equals("calcWithSuggestRange")) {
            calcWithSuggestRange(model, rowIndex, billEntryRow);
        }
    }

    /**
     * Applies only to CalcType.RATIO rows. A missing or negative previous salary clears the
     * suggested amounts; otherwise calcAmount derives them from the suggested ranges. A previous
     * salary of zero is still passed on.
     */
    public static void calcWithSuggestRange(IDataModel model, int rowIndex, DynamicObject billEntryRow) {
        String calcType = billEntryRow.getString("calctype_r");
        if (CalcType.RATIO.getCode().equals(calcType)) {
            BigDecimal presalary = getPreSalary(billEntryRow);
            if (presalary == null || presalary.compareTo(BigDecimal.ZERO) < 0) {
                modelSetValueIfExist(model, "suggestminamount_r", null, rowIndex);
                modelSetValueIfExist(model, "suggestmaxamount_r", null, rowIndex);
                return;
            }
            calcAmount(rowIndex, presalary, model, billEntryRow);
        }
    }

    /**
     * The mirror of calcWithSuggestRange for CalcType.AMOUNT rows: calcRatio derives the suggested
     * min and max ranges from the suggested amounts. The ranges are cleared when the previous
     * salary is missing or negative.
     */
    public static void calcWithSuggestAmount(IDataModel model, int rowIndex, DynamicObject billEntryRow) {
        String calcType = billEntryRow.getString("calctype_r");
        if (CalcType.AMOUNT.getCode().equals(calcType)) {
            BigDecimal presalary = getPreSalary(billEntryRow);
            if (presalary == null || presalary.compareTo(BigDecimal.ZERO) < 0) {
                modelSetValueIfExist(model, "suggestminrange_r", null, rowIndex);
                modelSetValueIfExist(model, "suggestmaxrange_r", null, rowIndex);
                return;
            }
            calcRatio(rowIndex, presalary, model, billEntryRow);
        }
    }

    /**
     * Dispatches on the change type; the suggest-based types are not handled here and fall
     * through.
     */
    private static void adjEntryCacl(int rowIndex, String calType, IDataModel model, DynamicObject entity, DynamicObject billEntryRow) {
        if (calType == null) {
            return;
        }
        if (calType.equals("calcWithAmount")) {
            calcWithAmount(model, rowIndex, billEntryRow);
        } else if (calType.equals("calcWithActualRange")) {
            calcWithActualRange(model, rowIndex, billEntryRow);
        } else if (calType.equals("calcWithActualAmount")) {
            calcWithActualAmount(model, rowIndex, billEntryRow);
        } else if (calType.equals("calcWithCurExchange")) {
            calcWithCurExchange(model, rowIndex, billEntryRow);
        }
    }

    /**
     * The previous salary is the amount of the record linked in lastrecord, which setLastAdjInfo
     * fills. It is null when no record is linked.
     */
    public static BigDecimal getPreSalary(DynamicObject billEntryRow) {
        DynamicObject lastRecord = billEntryRow.getDynamicObject("lastrecord");
        return lastRecord == null ? null : lastRecord.getBigDecimal("amount");
    }

    /**
     * Derives the actual change from a new final amount. With a positive previous salary, the
     * actual amount is the amount minus the previous salary, and the actual range is that
     * difference as a percentage. The division uses scale 10 and rounding mode 4, HALF_UP.
     * Example: previous 5000 and amount 5500 give 500 and 10. With no previous salary, or one that
     * is not positive, the actual amount equals the amount and the range is cleared.
     */
    public static void calcWithAmount(IDataModel model, int rowIndex, DynamicObject billEntryRow) {
        BigDecimal presalary = getPreSalary(billEntryRow);
        BigDecimal actualrange = null;
        BigDecimal actualamount;
        BigDecimal amount = billEntryRow.getBigDecimal("amount_r");
        if (presalary != null && presalary.compareTo(BigDecimal.ZERO) > 0) {
            if (amount != null) {
                actualamount = amount.subtract(presalary);
                actualrange = actualamount.divide(presalary, 10, 4).multiply(BigDecimal.valueOf(100));
            } else {
                actualamount = amount;
            }
        } else {
            actualamount = amount;
        }
        modelSetValueIfExist(model, "actualrange_r", actualrange, rowIndex);
        modelSetValueIfExist(model, "actualamount_r", actualamount, rowIndex);
        modelSetValueIfExist(model, "amount_r", amount, rowIndex);
    }

    /**
     * For RATIO rows, derives the amounts from the entered actual range. Example: previous 5000
     * and range 10 give an actual amount of 5000 × 0.10 = 500 and an amount of 5500.
     */
    public static void calcWithActualRange(IDataModel model, int rowIndex, DynamicObject billEntryRow) {
        String calcType = billEntryRow.getString("calctype_r");
        if (CalcType.RATIO.getCode().equals(calcType)) {
            BigDecimal presalary = getPreSalary(billEntryRow);
            BigDecimal actualrange = billEntryRow.getBigDecimal("actualrange_r");
            BigDecimal actualAmount = billEntryRow.getBigDecimal("actualamount_r");
            BigDecimal amount = billEntryRow.getBigDecimal("amount_r");
            // A previous salary of 0 is accepted here and gives 0 and 0, and an empty range clears
            // both. With no previous salary, or a negative one, the stored values are written back
            // unchanged.
            if (presalary != null && presalary.compareTo(BigDecimal.ZERO) >= 0) {
                if (actualrange != null) {
                    actualAmount = presalary.multiply(actualrange.multiply(BigDecimal.valueOf(0.01)));
                    amount = presalary.add(actualAmount);
                } else {
                    actualAmount = null;
                    amount = null;
                }
            }
            modelSetValueIfExist(model, "actualrange_r", actualrange, rowIndex);
            modelSetValueIfExist(model, "actualamount_r", actualAmount, rowIndex);
            modelSetValueIfExist(model, "amount_r", amount, rowIndex);
        }
    }

    /**
     * For AMOUNT rows, derives the range and the final amount from the entered actual amount.
     * Example: previous 4000 and actual 400 give range 10 and amount 4400. An empty actual amount
     * clears both. Without a positive previous salary, the final amount simply equals the actual
     * amount and the range is cleared.
     */
    public static void calcWithActualAmount(IDataModel model, int rowIndex, DynamicObject billEntryRow) {
        String calcType = billEntryRow.getString("calctype_r");
        if (CalcType.AMOUNT.getCode().equals(calcType)) {
            BigDecimal presalary = getPreSalary(billEntryRow);
            BigDecimal actualamount = billEntryRow.getBigDecimal("actualamount_r");
            BigDecimal actualrange = null;
            BigDecimal amount = null;
            if (presalary != null && presalary.compareTo(BigDecimal.ZERO) > 0) {
                if (actualamount != null) {
                    actualrange = actualamount.divide(presalary, 10, 4).multiply(BigDecimal.valueOf(100));
                    amount = presalary.add(actualamount);
                }
            } else {
                amount = actualamount;
            }
            modelSetValueIfExist(model, "actualrange_r", actualrange, rowIndex);
            modelSetValueIfExist(model, "amount_r", amount, rowIndex);
            modelSetValueIfExist(model, "actualamount_r", actualamount, rowIndex);
        }
    }

    /**
     * Runs the row's calc type again after a currency change, then refreshes the suggested pair. A
     * positive previous salary uses the same formulas as calcWithActualRange and
     * calcWithActualAmount.
     */
    public static void calcWithCurExchange(IDataModel model, int rowIndex, DynamicObject billEntryRow) {
        BigDecimal presalary = getPreSalary(billEntryRow);
        String calcType = billEntryRow.getString("calctype_r");
        BigDecimal actualrange = billEntryRow.getBigDecimal("actualrange_r");
        BigDecimal actualamount = billEntryRow.getBigDecimal("actualamount_r");
        BigDecimal amount = billEntryRow.getBigDecimal("amount_r");
        if (presalary != null && presalary.compareTo(BigDecimal.ZERO) > 0) {
            if (CalcType.RATIO.getCode().equals(calcType)) {
                if (actualrange != null) {
                    actualamount = presalary.multiply(actualrange.multiply(BigDecimal.valueOf(0.01)));
                    amount = presalary.add(actualamount);
                }
                calcAmount(rowIndex, presalary, model, billEntryRow);
            } else if (CalcType.AMOUNT.getCode().equals(calcType)) {
                if (actualamount != null) {
                    actualrange = actualamount.divide(presalary, 10, 4).multiply(BigDecimal.valueOf(100));
                    amount = presalary.add(actualamount);
                }
                calcRatio(rowIndex, presalary, model, billEntryRow);
            }
        } else if (presalary != null && presalary.compareTo(BigDecimal.ZERO) == 0) {
            if (CalcType.RATIO.getCode().equals(calcType)) {
                if (actualrange != null) {
                    actualamount = presalary;
                    amount = presalary;
                }
                calcAmount(rowIndex, presalary, model, billEntryRow);
            } else if (CalcType.AMOUNT.getCode().equals(calcType)) {
                if (actualamount != null) {
                    amount = actualamount;
                }
                calcRatio(rowIndex, presalary, model, billEntryRow);
            }
        }
        modelSetValueIfExist(model, "actualrange_r", actualrange, rowIndex);
        modelSetValueIfExist(model, "actualamount_r", actualamount, rowIndex);
        modelSetValueIfExist(model, "amount_r", amount, rowIndex);
    }

    /**
     * The suggested min and max amounts come from the previous salary and the suggested ranges
     * through SalaryStdCalculateHelper.calcAmountWithRange. A field missing from the row is read
     * as null.
     */
    public static void calcAmount(int rowIndex, BigDecimal presalary, IDataModel model, DynamicObject billEntryRow) {
        BigDecimal minrange = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "suggestminrange_r", null);
        BigDecimal maxrange = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "suggestmaxrange_r", null);
        BigDecimal minAmount = SalaryStdCalculateHelper.calcAmountWithRange(presalary, minrange);
        BigDecimal maxAmount = SalaryStdCalculateHelper.calcAmountWithRange(presalary, maxrange);
        modelSetValueIfExist(model, "suggestminamount_r", minAmount, rowIndex);
        modelSetValueIfExist(model, "suggestmaxamount_r", maxAmount, rowIndex);
    }

    /**
     * The inverse of calcAmount: computes the suggested ranges from the previous salary and the
     * suggested amounts through calcRangeWithAmount.
     */
    public static void calcRatio(int rowIndex, BigDecimal presalary, IDataModel model, DynamicObject billEntryRow) {
        BigDecimal minAmount = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "suggestminamount_r", null);
        BigDecimal maxAmount = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "suggestmaxamount_r", null);
        BigDecimal minRange = SalaryStdCalculateHelper.calcRangeWithAmount(presalary, minAmount);
        BigDecimal maxRange = SalaryStdCalculateHelper.calcRangeWithAmount(presalary, maxAmount);
        modelSetValueIfExist(model, "suggestminrange_r", minRange, rowIndex);
        modelSetValueIfExist(model, "suggestmaxrange_r", maxRange, rowIndex);
    }

    /**
     * After an amount change, derives the standard fields again using two batch calls. The first
     * matches each row's amount against its table to find grade, rank and grade interval. The
     * second formats the row's grade/rank relation into a range name. Both are keyed by file id
     * and item id, for example 5001_22.
     */
    public static void setAdjCalcFieldAfter(int[] rowIndexes, IDataModel model) {
        DynamicObjectCollection entryRows = model.getDataEntity(true).getDynamicObjectCollection("revisionentry");
        if (CollectionUtils.isEmpty(entryRows)) {
            return;
        }

        Map<Long, Map<Long, Boolean>> itemUseRankFlag = getItemUseRankFlag(rowIndexes, model);
        SalaryCountAmountMatchParam salaryCountAmountMatchParam = null;
        List<StdRangeNameFormatParam> amountstdrangeParams = new ArrayList<>(10);
        List<SalaryCountAmountMatchParam> params = new ArrayList<>(10);
        for (int rowIndex : rowIndexes) {
            // A new param is created for every row, but it is added to params only when the row
            // has an amount, a table and an item. The relation set on it later reaches the service
            // only for params that were added.
            salaryCountAmountMatchParam = new SalaryCountAmountMatchParam();
            DynamicObject row = (DynamicObject) entryRows.get(rowIndex);
            long fileId = row.getLong("salaryadjfile_r.id");
            long itemId = row.getLong("standarditem_r.id");
            long stdTableId = row.getLong("salarystd_r.id");
            long coefficientVid = row.getLong("coefficient_r.id");
            String matchStrategy = row.getString("matchstrategy");
            String isMatchGradeRankVal = row.getString("ismatchgraderank");
            BigDecimal finalAmount = row.getBigDecimal("amount_r");

            if (finalAmount != null && stdTableId > 0 && itemId > 0) {
                salaryCountAmountMatchParam.setStdTableId(stdTableId);
                salaryCountAmountMatchParam.setItemId(itemId);
                salaryCountAmountMatchParam.setAmount(finalAmount);
                salaryCountAmountMatchParam.setCoeficientVid(coefficientVid);
                salaryCountAmountMatchParam.setUnionId(String.format("%s_%s", fileId, itemId));
                salaryCountAmountMatchParam.setisMatchGradeRank(isMatchGradeRankVal);
                salaryCountAmountMatchParam.setMatchStrategy(matchStrategy);
                params.add(salaryCountAmountMatchParam);
            }
            // containsKey guards against entry layouts that have no salargrel_r property before
            // the value is read.
            if (row.getDataEntityType().getProperties().containsKey("salargrel_r")) {
                String matchGradeRankRel = row.getString("salargrel_r");
                if (!StringUtils.isBlank(matchGradeRankRel)) {
                    Map<Long, List<Long>> matchRangeMap = JSON.parseObject(matchGradeRankRel,
                            new TypeReference<Map<Long, List<Long>>>() {
                            }, Feature.OrderedField);
                    StdRangeNameFormatParam subParam = new StdRangeNameFormatParam();
                    subParam.setUnionId(String.format("%s_%s", fileId, itemId));
                    subParam.setStdTableId(stdTableId);
                    subParam.setRangeData(matchRangeMap);
                    salaryCountAmountMatchParam.setGradeRankInfo(matchRangeMap);
                    boolean isUseRank = false;
                    // The flag defaults to false unless the flag map holds a non-null value for
                    // this table and item.
                    if (MapUtils.isNotEmpty(itemUseRankFlag) && MapUtils.isNotEmpty(itemUseRankFlag.get(stdTableId))
                            && ObjectUtils.isNotEmpty(itemUseRankFlag.get(stdTableId).get(itemId))) {
                        isUseRank = itemUseRankFlag.get(stdTableId).get(itemId);
                    }
                    subParam.setUseRank(isUseRank);
                    amountstdrangeParams.add(subParam);
                }
            }
        }

        List<SalaryCountAmountMatchResult> salaryCountAmountMatchResults = DomainFactory.getInstance(SalaryStdApplicationService.class)
                .matchTableRangeBySalaryCountOrAmount(params);
        logger.info("DecAdjRecordRevisionFormPluginHelper.setAdjCalcFieldAfter salary count amount match params={}, results={}",
                JSON.toJSONString(params), JSON.toJSONString(salaryCountAmountMatchResults));
        // Collectors.toMap without a merge function throws IllegalStateException on a repeated
        // union id, so the service must return at most one result per file and item.
        Map<String, SalaryCountAmountMatchResult> salaryCountAmountMatchResultMap = salaryCountAmountMatchResults.stream().collect(Collectors.toMap(SalaryCountAmountMatchResult::getUnionId, Function.identity()));

        Map<String, String> stdRangeNames = SalaryStdQueryService.get().getStdRangeNameByRangeId(amountstdrangeParams);

        for (int rowIndex : rowIndexes) {
            DynamicObject row = (DynamicObject) entryRows.get(rowIndex);
            long fileId = row.getLong("salaryadjfile_r.id");
            long itemId = row.getLong("standarditem_r.id");
            String calcTypeCode = row.getString("calctype_r");
            CalcType calcType = CalcType.getByCode(calcTypeCode);
            // Only AMOUNT and RATIO rows have their grade, rank, intervals and range overwritten
            // from the amount match; the others keep the values they already had.
            boolean needCalcGradeRankByAmount = (calcType != null) && (calcType == CalcType.AMOUNT || calcType == CalcType.RATIO);
            String unionKey = String.format("%s_%s", fileId, itemId);
            BigDecimal finalAmount = row.getBigDecimal("amount_r");
            BigDecimal coefficientValue = getCoefficientValue(row);
            SalaryCountAmountMatchResult salaryCountAmountMatchResult = salaryCountAmountMatchResultMap.get(unionKey);

            Long afterGradeId = null;
            Long afterRankId = null;

            // On rows of other calc types these current values feed the ratio calculation below.
            BigDecimal afterStdIntervalMin = (BigDecimal) DynamicObjectValueHelper.modelGetValueIfExist(model, "intervalmin_r", rowIndex, "intervalmin_r");
            BigDecimal afterStdIntervalMax = (BigDecimal) DynamicObjectValueHelper.modelGetValueIfExist(model, "intervalmax_r", rowIndex, "intervalmax_r");
            BigDecimal afterStdMiddleValue = (BigDecimal) DynamicObjectValueHelper.modelGetValueIfExist(model, "stdmiddlevalue", rowIndex, "stdmiddlevalue");
            String amountStdRangeName = null;
            String amountStdRange = null;
            if (needCalcGradeRankByAmount) {
                afterStdIntervalMin = null;
                afterStdIntervalMax = null;
                afterStdMiddleValue = null;
                if (salaryCountAmountMatchResult != null) {
                    afterGradeId = salaryCountAmountMatchResult.getGradeId();
                    afterRankId = salaryCountAmountMatchResult.getRankId();
                    logger.info("afterGradeId is:{},afterRankId is:{}", afterGradeId, afterRankId);
                    Map<Long, Map<String, BigDecimal>> gradeIntervalInfo = salaryCountAmountMatchResult.getGradeIntervalInfo();
                    // The interval map is keyed by grade id and holds gradeMin, gradeMax and
                    // gradeMiddle entries. Missing entries become zero, and a missing grade leaves
                    // all three null.
                    Map<String, BigDecimal> gradeIntervalInfoMap = gradeIntervalInfo.get(afterGradeId);
                    if (MapUtils.isNotEmpty(gradeIntervalInfoMap)) {
                        afterStdIntervalMin = gradeIntervalInfoMap.get("gradeMin") == null ? BigDecimal.ZERO : gradeIntervalInfoMap.get("gradeMin");
                        afterStdIntervalMax = gradeIntervalInfoMap.get("gradeMax") == null ? BigDecimal.ZERO : gradeIntervalInfoMap.get("gradeMax");
                        afterStdMiddleValue = gradeIntervalInfoMap.get("gradeMiddle") == null ? BigDecimal.ZERO : gradeIntervalInfoMap.get("gradeMiddle");
                    }

                }
                if (row.getDataEntityType().getProperties().containsKey("salargrel_r")) {
                    // The stored relation is copied into amountstdrange_r, and its formatted name,
                    // looked up by file and item, goes into the display field.
                    amountStdRange = row.getString("salargrel_r");
                }
                if (MapUtils.isNotEmpty(stdRangeNames)) {
                    if (StringUtils.isNotBlank(stdRangeNames.get(unionKey))) {
                        amountStdRangeName = stdRangeNames.get(unionKey);
                    }
                }
                modelSetValueIfExist(model, "grade_r", afterGradeId, rowIndex);
                modelSetValueIfExist(model, "rank_r", afterRankId, rowIndex);
                modelSetValueIfExist(model, "intervalmin_r", afterStdIntervalMin, rowIndex);
                modelSetValueIfExist(model, "intervalmax_r", afterStdIntervalMax, rowIndex);
                modelSetValueIfExist(model, "stdmiddlevalue", afterStdMiddleValue, rowIndex);
                modelSetValueIfExist(model, "amountstdrange_r", amountStdRange, rowIndex);
                modelSetValueIfExist(model, "amountstdrangedisplay", amountStdRangeName, rowIndex);
            }


            // Every row gets its ratio and penetration recomputed from its final amount, using the
            // intervals chosen above and its coefficient.
            BigDecimal afterSalaryPercent = SalaryStdCalculateHelper.calcSalaryRatioNew(finalAmount, afterStdMiddleValue, coefficientValue);
            BigDecimal afterSalarySeeprate = SalaryStdCalculateHelper.calcSalaryPermeability(finalAmount, afterStdIntervalMin, afterStdIntervalMax, coefficientValue);
            modelSetValueIfExist(model, "salarypercent_r", afterSalaryPercent, rowIndex);
            modelSetValueIfExist(model, "salaryseeprate_r", afterSalarySeeprate, rowIndex);



            String isMatchGradeRank = row.getString("ismatchgraderank");

            // Rows whose matching is not "1" lose grade and rank, even if the amount match filled
            // them a moment earlier.
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {

                modelSetValueIfExist(model, "grade_r", null, rowIndex);
                modelSetValueIfExist(model, "rank_r", null, rowIndex);

            }
            // afterGradeId is only filled in the amount/ratio branch, so amount/ratio rows with
            // no match end with ratio and penetration cleared.
            if (needCalcGradeRankByAmount && Objects.isNull(afterGradeId)) {
                modelSetValueIfExist(model, "salarypercent_r", null, rowIndex);
                modelSetValueIfExist(model, "salaryseeprate_r", null, rowIndex);
            }
        }
    }

    /**
     * Order matters: amounts are first recalculated in the new currency, then setAdjCalcFieldAfter
     * matches those new amounts against the table. The formats of the currency and amount columns
     * are refreshed last.
     */
    public static void calDataWhenAdjCurrencyChange(int[] rowIndexes, IFormView view, IDataModel model) {
        calcAdjAmountWithChangeData("calcWithCurExchange", rowIndexes, model);
        setAdjCalcFieldAfter(rowIndexes, model);
        setCurrencySign(rowIndexes, view, "currency_r");
        updateCellFmt(rowIndexes, view, Lists.newArrayList("suggestminamount_r", "suggestmaxamount_r", "amount_r", "actualamount_r"));
    }

    /**
     * Sets calctype_r to GRADE_RANK on ADJATTRTYPE rows that have no calc type yet. Rows without a
     * reason, or that already have a calc type, are left alone.
     */
    public static void setCalcTypeWhenAdjRsnChange(int[] rowIndexes, IFormView view, IDataModel model) {
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            DynamicObject salaryAdjTypeDy = rowEntity.getDynamicObject("salaryadjrsn_r");
            if (Objects.isNull(salaryAdjTypeDy)) {
                continue;
            }
            String attributionType = salaryAdjTypeDy.getString("attributiontype");
            String calctype = rowEntity.getString("calctype_r");
            if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType) && Strings.isNullOrEmpty(calctype)) {
                modelSetValueIfExist(model, "calctype_r", CalcType.GRADE_RANK.getCode(), rowIndex);
            }
        }
    }

    /**
     * Fills amountstdrangedisplay with a readable name for the grade/rank range. Name data for all
     * relation strings and amount range strings is loaded once up front. Each row then picks a
     * source: DECATTRTYPE rows and ADJATTRTYPE rows with GRADE_RANK use salargrel_r, and other
     * ADJATTRTYPE rows use amountstdrange_r.
     */
    public static void setAmountStdRangeDisplay(int[] rowIndexes, IFormView view) {

        List<String> amountStdRangeList = new ArrayList<>(10);
        List<String> matchGradeRankRelList = new ArrayList<>(10);

        Map<Integer, String> salaryRecordIdToGradeRankNameMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) view.getModel().getEntryEntity("revisionentry");

        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = (DynamicObject) entryEntity.get(rowIndex);

            String matchGradeRankRel = rowEntity.getString("salargrel_r");
            if (!Strings.isNullOrEmpty(matchGradeRankRel)) {
                matchGradeRankRelList.add(matchGradeRankRel);
            }

            String amountStdRange = rowEntity.getString("amountstdrange_r");
            if (!Strings.isNullOrEmpty(amountStdRange)) {
                amountStdRangeList.add(amountStdRange);
            }
        }


        GradeAndRankNameEntity gradeAndRankNameEntity = GradeAndRankNameHelper.getGradeAndRankNameFromMatchGradeRankRel(matchGradeRankRelList);
        GradeAndRankNameEntity amountStdRangeGradeAndRankNameEntity = GradeAndRankNameHelper.getGradeAndRankNameFromAmountStdRange(amountStdRangeList);
        Map<Long, Map<Long, Boolean>> useRankMap = getUseRankMap(view);
        for (int rowIndex : rowIndexes) {

            DynamicObject rowEntity = (DynamicObject) entryEntity.get(rowIndex);
            String attributionType = getAttributionType(rowIndex, view.getModel());
            String calcType = rowEntity.getString("calctype_r");
            long salaryStdId = rowEntity.getLong("salarystd_r.id");
            long standardItemId = rowEntity.getLong("standarditem_r.id");

            // Rows of any other attribution type get no entry and are not written. Rows without
            // the text they need get an empty string.
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)
                    || (CalcType.GRADE_RANK.getCode().equals(calcType) && AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType))) {
                String matchGradeRankRel = rowEntity.getString("salargrel_r");
                // Without use-rank flags for the row's table, no name is formatted.
                if (Strings.isNullOrEmpty(matchGradeRankRel) || useRankMap.get(salaryStdId) == null) {
                    salaryRecordIdToGradeRankNameMap.put(rowIndex, "");
                } else {

                    Boolean isUseRank = useRankMap.get(salaryStdId).get(standardItemId);
                    AmountStdRangeEntity amountStdRangeEntity = GradeAndRankNameHelper.convertMatchGradeRankRelToAmountStdRange(
                            matchGradeRankRel, isUseRank, gradeAndRankNameEntity);
                    String amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(JSON.toJSONString(amountStdRangeEntity), gradeAndRankNameEntity);
                    salaryRecordIdToGradeRankNameMap.put(rowIndex, amountStdRangeName);

                }
            } else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {


                String amountStdRange = rowEntity.getString("amountstdrange_r");
                if (Strings.isNullOrEmpty(amountStdRange)) {
                    salaryRecordIdToGradeRankNameMap.put(rowIndex, "");
                } else {
                    String amountStdRangeName = null;
                    // an amount range already holding position info can be formatted directly
                    if (amountStdRange.contains("positionInfo")
                            || amountStdRange.contains("positionInfoOfNotUseRank")) {
                        amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(amountStdRange, amountStdRangeGradeAndRankNameEntity);
                    } else {

                        // When the table has no flags, isUseRank stays null and is passed on as
                        // null.
                        Boolean isUseRank = null;
                        if (useRankMap.get(salaryStdId) != null) {
                            isUseRank = useRankMap.get(salaryStdId).get(standardItemId);
                        }
                        AmountStdRangeEntity amountStdRangeEntity = GradeAndRankNameHelper.convertMatchGradeRankRelToAmountStdRange(
                                amountStdRange, isUseRank, gradeAndRankNameEntity);
                        amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(JSON.toJSONString(amountStdRangeEntity), gradeAndRankNameEntity);
                    }
                    salaryRecordIdToGradeRankNameMap.put(rowIndex, amountStdRangeName);

                }



            }
        }

        // Writes go straight to setValue, not through the IfExist wrapper, so
        // amountstdrangedisplay must exist on the entry.
        if (!CollectionUtils.isEmpty(salaryRecordIdToGradeRankNameMap)) {
            for (Map.Entry<Integer, String> entry : salaryRecordIdToGradeRankNameMap.entrySet()) {
                view.getModel().setValue("amountstdrangedisplay", entry.getValue(), entry.getKey());
            }
        }
    }

    /**
     * Unlike getItemUseRankFlag, this sends every row of the entry, including rows with table id 0
     * or item id 0. An empty entry returns an immutable empty map without calling the service.
     */
    public static Map<Long, Map<Long, Boolean>> getUseRankMap(IFormView view) {
        Map<Long, List<Long>> stdItemMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) view.getModel().getEntryEntity("revisionentry");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return ImmutableMap.of();
        }
        for (DynamicObject entry : entryEntity) {
            long salaryStdId = entry.getLong("salarystd_r.id");
            List<Long> itemIds = stdItemMap.computeIfAbsent(salaryStdId, v -> Lists.newArrayList());
            itemIds.add(entry.getLong("standarditem_r.id"));
        }
        SalaryStdApplicationService service = DomainFactory.getInstance(SalaryStdApplicationService.class);
        return service.getSalaryItemUseRankFlag(stdItemMap);
    }

    /**
     * Refreshes calculation values on all rows: scheme settings first, then the logic amount, then
     * the standard currency.
     */
    public static void setLogicPanelValues(IFormView view) {
        IDataModel model = view.getModel();

        int[] rowIndexes = getRowIndexs(view);
        setStdScmEntryInfo(rowIndexes, view, model);
        setLogicAmount(rowIndexes, model);
        setStdCurrency(rowIndexes, model);
    }

    /**
     * Returns 0 .. size-1, for example [0, 1, 2] for three rows, so the row-index methods can run
     * over the whole entry. An empty entry gives an empty array.
     */
    public static int[] getRowIndexs(IFormView view) {
        DynamicObjectCollection dynamicObjects = view.getModel().getEntryEntity("revisionentry");
        int[] rowIndexes = new int[dynamicObjects.size()];
        for (int index = 0; index < dynamicObjects.size(); index++) {
            rowIndexes[index] = index;
        }
        return rowIndexes;
    }

    /**
     * Matches the version of one adjustment file for the given start and end effective dates, with
     * setMatchUnEffect on. The result is keyed by union id, the bo id as text, so bo id 12345 is
     * found under "12345". A null or empty result becomes a new empty HashMap, so callers can look
     * up without a null check.
     */
    public static Map<String, AdjfileMatchResult> callMatchAdjFileVeriosn(long adjFileBoId, Date entBsed, Date entBsled) {
        List<AdjFileMatchParam> params = new ArrayList<>(10);
        AdjFileMatchParam param = new AdjFileMatchParam();
        param.setMatchUnEffect(true);
        param.setAdjFileBoId(adjFileBoId);
        param.setBsed(entBsed);
        param.setBsled(entBsled);
        param.setUnionId(String.valueOf(adjFileBoId));
        params.add(param);
        AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

        Map<String, AdjfileMatchResult> matchResultMap = adjApprovalApplicationService.matchAdjFileVersionWithBsedForRevision(params, true, false);
        if (matchResultMap == null || matchResultMap.isEmpty()) {
            return new HashMap<>(16);
        }
        return matchResultMap;
    }

    /**
     * Converts the list to an int[] in list order.
     */
    public static int[] getRowIndexs(List<Integer> rowIndexList) {
        int[] rowIndexs = new int[rowIndexList.size()];
        for (int ind = 0; ind < rowIndexList.size(); ind++) {
            rowIndexs[ind] = rowIndexList.get(ind);
        }
        return rowIndexs;
    }

    /**
     * Removes the modify lock on hcdm_adjfileinfo for the file passed to this view in the
     * key_custom_param_fileid custom parameter. DecAdjRecordRevisionHelper turns that parameter
     * into the business object id.
     */
    public static void releaseMutex(IFormView revisionView) {
        String entityId = "hcdm_adjfileinfo";
        MutexHelper.getMutexGroupId(entityId,
                "modify");
        Object keyCustomParamFileid = revisionView.getFormShowParameter().getCustomParam("key_custom_param_fileid");
        Long boid = DecAdjRecordRevisionHelper.getAdjFileBoId(keyCustomParamFileid);
        DecAdjRecordRevisionHelper.removeMutexLock(entityId, Lists.newArrayList(boid), "modify");
    }


    /**
     * Refreshes the view two levels up after a revision: the revision's parent is the record
     * query, and that view's parent is the file view. For hcdm_adjsalaryfileview the record
     * section is rebuilt from a new show parameter; for hcdm_filemultilistside a refresh operation
     * is run. sendFormAction pushes the other view's changes to the client.
     */
    public static void refreshRecordQueryView(IFormView revisionView, boolean isDelPop) {
        IFormView queryView = revisionView.getParentView();
        if (queryView != null) {
            IFormView fileView = queryView.getParentView();
            if (fileView != null && "hcdm_adjsalaryfileview".equals(fileView.getEntityId())) {
                FormShowParameter newFormParam = AdjFileFormHelper.buildSalaryAdjFilePage(SalaryAdjFilePartViewEnum.salaryadjrecord, fileView.getFormShowParameter());
                // A null parameter hides the record section and ends the refresh.
                boolean visible = null != newFormParam;
                fileView.setVisible(visible, new String[]{SalaryAdjFilePartViewEnum.salaryadjrecord.getTargetKey()});
                if (!visible) {
                    return;
                }
                // When the new parameter points at hcdm_nullpage, the section is shown again only
                // if isDelPop is true; otherwise nothing changes.
                if ("hcdm_nullpage".equals(newFormParam.getFormId())) {
                    if (!isDelPop) {
                        return;
                    }
                    Container container = (Container) fileView.getControl(SalaryAdjFilePartViewEnum.salaryadjrecord.getTargetKey());
                    container.setCollapseable(!(newFormParam instanceof BaseShowParameter));
                    container.setCollapse(false);
                    AdjFileCacheHelper.putPageCache(fileView, SalaryAdjFilePartViewEnum.salaryadjrecord, newFormParam);
                    fileView.showForm(newFormParam);
                    revisionView.sendFormAction(fileView);
                    return;
                }
                // Otherwise the existing list view is reused. The new custom params and QFilters
                // are copied into the old list parameter and cached, the selection is cleared, and
                // the view is updated.
                queryView.cacheFormShowParameter();
                ListShowParameter newParam = (ListShowParameter) newFormParam;
                ListShowParameter oldListShowParameter = (ListShowParameter) queryView.getFormShowParameter();
                Map<String, Object> newCustomParams = newParam.getCustomParams();
                for (Map.Entry<String, Object> entry : newCustomParams.entrySet()) {
                    oldListShowParameter.setCustomParam(entry.getKey(), entry.getValue());
                }
                oldListShowParameter.getListFilterParameter().setQFilters(newParam.getListFilterParameter().getQFilters());
                queryView.cacheFormShowParameter();
                ListView view = (ListView) queryView.getControl("billlistap").getView();
                view.getSelectedRows().clear();
                queryView.updateView();
                revisionView.sendFormAction(queryView);
            } else if (fileView != null && "hcdm_filemultilistside".equals(fileView.getEntityId())) {
                fileView.invokeOperation("refresh");
                revisionView.sendFormAction(fileView);
            }

        }
    }


    /**
     * Backfills person data on each row for its effective date. Effective dates are first grouped
     * by employee and by depemp id, using today's date when bsed_r is empty. Contract work
     * location, employment relation, trial period and position relation are then loaded in four
     * batch calls. Each row then gets its contrast and person fields from the match result, clears
     * the ones the match no longer supports, and fills trial period, entry date, contract location
     * and base location.
     */
    public static void setEntryBaseInfo(int[] rowIndexes, IDataModel billModel, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        Map<String, Long> adjDetailFieldToContrastCfg = AdjDetailFieldMappingHelper.getAdjDetailFieldToContrastCfg();
        Set<String> perPropsSet = DecAdjRecordRevisionHelper.getPerProps();
        Map<Long, Set<Date>> employeeDateMap = Maps.newHashMapWithExpectedSize(rowIndexes.length);
        Map<Long, Set<Date>> depempDateMap = Maps.newHashMapWithExpectedSize(rowIndexes.length);
        // The same default date is passed to the row setters, so each setter looks up the date
        // that was queried.
        Date defaultBsed = SWCDateTimeUtils.getDayDate(TimeServiceHelper.now());
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = billModel.getEntryRowEntity("revisionentry", rowIndex);
            long employee = rowEntity.getLong("salaryadjfile_r.employee.id");
            Date bsed = rowEntity.getDate("bsed_r") == null ? defaultBsed : rowEntity.getDate("bsed_r");
            long depempId = rowEntity.getLong("depemp_p.id");
            if (!(employee == 0) && bsed != null) {
                Set<Date> dates = employeeDateMap.computeIfAbsent(employee, val -> Sets.newHashSetWithExpectedSize(16));
                dates.add(bsed);
            }
            if (!(depempId == 0) && bsed != null) {
                Set<Date> dates = depempDateMap.computeIfAbsent(depempId, val -> Sets.newHashSetWithExpectedSize(16));
                dates.add(bsed);
            }

        }

        Map<Long, Map<Date, DynamicObject>> contrworklocByEmpIdBsed = adjFileApplicationService.queryContrworklocByEmpIdBsed(employeeDateMap);
        Map<Long, Map<Date, DynamicObject>> empentrelByEmpIdBsed = adjFileApplicationService.queryEmpentrelByEmpIdBsed(employeeDateMap);
        Map<Long, Map<Date, DynamicObject>> trialperiodByEmpIdBsed = adjFileApplicationService.queryTrialperiodByEmpIdBsed(employeeDateMap);
        Map<Long, Map<Date, DynamicObject>> empposorgrelByEmpIdBsed = adjFileApplicationService.queryEmpposorgrelByDepIdBsed(depempDateMap);

        // Multi-select base data is loaded once for all rows before the per-row loop, which
        // filters it by each row's ids.
        Map<String, Object> mulBaseData = getEntryMulBaseData(adjDetailFieldToContrastCfg, matchStdResult, billModel, rowIndexes);

        for (int rowIndex : rowIndexes) {
            setEntryPersonInfo(adjDetailFieldToContrastCfg, matchStdResult, mulBaseData, billModel, rowIndex, perPropsSet);
            resetEntryContrastFieldValue(adjDetailFieldToContrastCfg, matchStdResult, billModel, rowIndex, perPropsSet);
            setTrialPeriodInfo(billModel, trialperiodByEmpIdBsed, rowIndex, defaultBsed);
            setEntryDateInfoNew(billModel, empentrelByEmpIdBsed, rowIndex, defaultBsed);
            setContrWorkLocInfo(billModel, contrworklocByEmpIdBsed, rowIndex, defaultBsed);
            setBaseLocInfo(billModel, empposorgrelByEmpIdBsed, rowIndex, defaultBsed);

        }
        // Last, contrast fields on all rows are filled from a separate person query that does not
        // depend on the standard match.
        setEntryPersonInfoNoMatchFromStd(adjDetailFieldToContrastCfg, billModel, rowIndexes, perPropsSet);
    }

    /**
     * Sets entrydate_p to the startdate of the employment relation found for the row's employee
     * and effective date, and clears it when none is found. The date must equal the map key
     * exactly.
     */
    private static void setEntryDateInfoNew(IDataModel billModel, Map<Long, Map<Date, DynamicObject>> empentrelByEmpIdBsed, int rowIndex, Date defaultBsed) {

        DynamicObject entryRow = billModel.getEntryRowEntity("revisionentry", rowIndex);
        long employee = entryRow.getLong("salaryadjfile_r.employee.id");
        Date bsed = entryRow.getDate("bsed_r") == null ? defaultBsed : entryRow.getDate("bsed_r");
        if (!(employee == 0) && bsed != null) {
            Map<Date, DynamicObject> dateDynamicObjectMap = empentrelByEmpIdBsed.get(employee);
            if (CollectionUtils.isEmpty(dateDynamicObjectMap)) {
                modelSetValueIfExist(billModel, "entrydate_p", null, rowIndex);
                return;
            }
            DynamicObject empentrel = dateDynamicObjectMap.get(bsed);
            if (empentrel == null) {
                modelSetValueIfExist(billModel, "entrydate_p", null, rowIndex);
                return;
            }
            modelSetValueIfExist(billModel, "entrydate_p", empentrel.getDate("startdate"), rowIndex);
        }
    }


    /**
     * Fills contrast person fields independently of the standard match. The fields are the entry
     * properties whose key, after getKeyOfEntityFromDB with _p, has a contrast config and whose
     * full name is in perPropsSet; the fields are merged across all rows.
     */
    private static void setEntryPersonInfoNoMatchFromStd(Map<String, Long> adjDetailFieldToContrastCfg, IDataModel model, int[] rowIndexes, Set<String> perPropsSet) {
        Set<String> adjDetailFields = Sets.newHashSetWithExpectedSize(16);
        Set<PersonQueryParam> personQueryParams = new HashSet(rowIndexes.length);
        for (int rowIndex : rowIndexes) {

            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            Set<String> billEntryRowProperties = billEntryRow.getDataEntityType().getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
            Set<String> adjDetailFieldSet = adjDetailFieldToContrastCfg.keySet();
            Set<String> personProperties = billEntryRowProperties.stream().filter(item -> adjDetailFieldSet.contains(
                        DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(item, "_p"))).filter(perPropsSet::contains)
                    .collect(Collectors.toSet());
            Set<String> personFields = personProperties.stream().map(item -> DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(item, "_p")).collect(Collectors.toSet());
            adjDetailFields.addAll(personFields);


            long filevId = billEntryRow.getLong("salaryadjfilevid_r.id");
            Date bsed_r = billEntryRow.getDate("bsed_r");
            // Values are queried once by file version and effective date. Rows lacking either one
            // add no query, and the write loop skips them.
            if (!(filevId == 0) && bsed_r != null) {
                PersonQueryParam param = new PersonQueryParam();
                param.setAdjFileId(filevId);
                param.setBsed(bsed_r);
                param.setPersonType("1");
                personQueryParams.add(param);
            }
        }

        Map<Long, ContrastPropConfigEntity> allContrastConfigMap = ContrastConfigHelper.getAllContrastConfigMap();

        // Each field maps through its contrast config id to the full config entity that the
        // service needs.
        List<ContrastPropConfigEntity> propConfigEntities = adjDetailFields.stream().map(item -> allContrastConfigMap.get(adjDetailFieldToContrastCfg.get(item))).collect(Collectors.toList());
        AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

        Map<Long, Map<Date, Map<Long, Object>>> contrastPropValueNew = adjApprovalApplicationService
                .getContrastPropValueNew(propConfigEntities, Lists.newArrayList(personQueryParams), true);

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            Long fileId = billEntryRow.getLong("salaryadjfilevid_r.id");
            Date bsed_r = billEntryRow.getDate("bsed_r");
            Map<Date, Map<Long, Object>> contrastPropValue = contrastPropValueNew.get(fileId);
            if (contrastPropValue == null || bsed_r == null) {
                continue;
            }

            Map<Long, Object> contrastProp = contrastPropValue.get(bsed_r);

            if (contrastProp == null) {
                continue;
            }

            for (String adjDetailField : adjDetailFields) {
                Object value = contrastProp.get(adjDetailFieldToContrastCfg.get(adjDetailField));
                // A returned value of "0" is written as null, so an empty base data reference does
                // not show as id 0.
                if (value != null && String.valueOf(value).equals("0")) {
                    value = null;
                }
                // The field written is the derived key with _p appended. Because the field set is
                // the union over all rows, each row is offered every field.
                modelSetValueIfExist(model, adjDetailField + "_p", value, rowIndex);
            }
        }
    }

    /**
     * Sets contrworkloc_p to the agreedlocation of the contract work location found for the row's
     * employee and date, and clears it otherwise.
     */
    private static void setContrWorkLocInfo(IDataModel billModel, Map<Long, Map<Date, DynamicObject>> contrworklocByEmpIdBsed, int rowIndex, Date defaultBsed) {

        DynamicObject entryRow = billModel.getEntryRowEntity("revisionentry", rowIndex);
        long employee = entryRow.getLong("salaryadjfile_r.employee.id");
        Date bsed = entryRow.getDate("bsed_r") == null ? defaultBsed : entryRow.getDate("bsed_r");
        if (!(employee == 0) && bsed != null) {
            Map<Date, DynamicObject> dateDynamicObjectMap = contrworklocByEmpIdBsed.get(employee);
            if (CollectionUtils.isEmpty(dateDynamicObjectMap)) {
                modelSetValueIfExist(billModel, "contrworkloc_p", null, rowIndex);
                return;
            }
            DynamicObject contrworkloc = dateDynamicObjectMap.get(bsed);
            if (contrworkloc == null) {
                modelSetValueIfExist(billModel, "contrworkloc_p", null, rowIndex);
                return;
            }
            modelSetValueIfExist(billModel, "contrworkloc_p", contrworkloc.get("agreedlocation"), rowIndex);
        }
    }

    /**
     * Works like setContrWorkLocInfo but is keyed by the row's depemp_p id and writes workplace
     * into baselocation_r.
     */
    private static void setBaseLocInfo(IDataModel billModel, Map<Long, Map<Date, DynamicObject>> empposorgrelByEmpIdBsed, int rowIndex, Date defaultBsed) {

        DynamicObject entryRow = billModel.getEntryRowEntity("revisionentry", rowIndex);
        long depempId = entryRow.getLong("depemp_p.id");
        Date bsed = entryRow.getDate("bsed_r") == null ? defaultBsed : entryRow.getDate("bsed_r");
        if (!(depempId == 0) && bsed != null) {
            Map<Date, DynamicObject> dateDynamicObjectMap = empposorgrelByEmpIdBsed.get(depempId);
            if (CollectionUtils.isEmpty(dateDynamicObjectMap)) {
                modelSetValueIfExist(billModel, "baselocation_r", null, rowIndex);
                return;
            }
            DynamicObject empposorgrel = dateDynamicObjectMap.get(bsed);
            if (empposorgrel == null) {
                modelSetValueIfExist(billModel, "baselocation_r", null, rowIndex);
                return;
            }
            modelSetValueIfExist(billModel, "baselocation_r", empposorgrel.get("workplace"), rowIndex);
        }
    }

    /**
     * When a trial period is found for the row's employee and date, realregulardate_p gets its
     * realregulardate. If the employee has no trial periods at all, only realregulardate_p is
     * cleared and the probation fields are left untouched.
     */
    private static void setTrialPeriodInfo(IDataModel billModel, Map<Long, Map<Date, DynamicObject>> trialperiodByEmpIdBsed, int rowIndex, Date defaultBsed) {
        DynamicObject entryRow = billModel.getEntryRowEntity("revisionentry", rowIndex);
        long employee = entryRow.getLong("salaryadjfile_r.employee.id");
        Date bsed = entryRow.getDate("bsed_r") == null ? defaultBsed : entryRow.getDate("bsed_r");
        if (!(employee == 0) && bsed != null) {
            Map<Date, DynamicObject> dateDynamicObjectMap = trialperiodByEmpIdBsed.get(employee);
            if (CollectionUtils.isEmpty(dateDynamicObjectMap)) {
                modelSetValueIfExist(billModel, "realregulardate_p", null, rowIndex);
                return;
            }

            DynamicObject trialperiod = dateDynamicObjectMap.get(bsed);
            // Probation fields are filled only on DECATTRTYPE rows: isprobation_r is true, with
            // probation and probationunit, when a period exists, and false otherwise. On other
            // rows all three are cleared.
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(getAttributionType(rowIndex, billModel))) {
                if (trialperiod != null) {
                    modelSetValueIfExist(billModel, "isprobation_r", Boolean.TRUE, rowIndex);
                    modelSetValueIfExist(billModel, "probationtime_r", trialperiod.getInt("probation"), rowIndex);
                    modelSetValueIfExist(billModel, "perprobationtime_r", trialperiod.getString("probationunit"), rowIndex);
                } else {
                    modelSetValueIfExist(billModel, "isprobation_r", Boolean.FALSE, rowIndex);
                }
            } else {
                modelSetValueIfExist(billModel, "isprobation_r", null, rowIndex);
                modelSetValueIfExist(billModel, "probationtime_r", null, rowIndex);
                modelSetValueIfExist(billModel, "perprobationtime_r", null, rowIndex);
            }
            if (trialperiod != null) {
                modelSetValueIfExist(billModel, "realregulardate_p", trialperiod.getDate("realregulardate"), rowIndex);
            } else {
                modelSetValueIfExist(billModel, "realregulardate_p", null, rowIndex);
            }
        }
    }

    /**
     * Writes person property values from the match result into entry fields that have a contrast
     * config or are in perPropsSet. Each value is found by the field's contrast config id and
     * converted according to the property type. Null values are skipped, so the field keeps its
     * previous value; resetEntryContrastFieldValue does the clearing.
     */
    private static void setEntryPersonInfo(Map<String, Long> adjDetailFieldToContrastCfg, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult, Map<String, Object> mulBaseData, IDataModel model, int rowIndex, Set<String> perPropsSet) {
        EntityType entryType = (EntityType) model.getDataEntityType().getAllEntities().get("revisionentry");
        Map<String, IDataEntityProperty> propertyMap = entryType.getFields();
        DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
        SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);

        if (Objects.isNull(salaryStdMatchResultNew)) {
            logger.info("DecAdjRecordRevisionFormPluginHelper.setEntryPersonInfo salaryStdMatchResultNew is empty");
            return;
        }

        Map<Long, Object> personPropValue = salaryStdMatchResultNew.getPersonPropValue();
        if (CollectionUtils.isEmpty(personPropValue)) {
            return;
        }
        for (Map.Entry<String, IDataEntityProperty> subEntry : propertyMap.entrySet()) {
            String entryKey = subEntry.getKey();
            String key = DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(entryKey, "_p");

            IDataEntityProperty value = subEntry.getValue();

            if (adjDetailFieldToContrastCfg.containsKey(key) || perPropsSet.contains(entryKey)) {
                DynamicObject entryRow = model.getEntryRowEntity("revisionentry", rowIndex);
                DynamicObject salaryStdDyObj = entryRow.getDynamicObject("salarystd_r");
                DynamicObject stdItemDyObj = entryRow.getDynamicObject("standarditem_r");
                String salaryToGradeAndRankRel = entryRow.getString("salargrel_r");
                // contrast fields are skipped when the row has a standard table without a grade/rank relation
                if (!adjDetailFieldToContrastCfg.containsKey(key) || perPropsSet.contains(entryKey) || stdItemDyObj == null || salaryStdDyObj == null || !Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
                    Long contrastCfgSetId = adjDetailFieldToContrastCfg.get(key);
                    // Base data fields receive the id, date fields receive the date, and
                    // multi-select fields receive the objects preloaded by getEntryMulBaseData.
                    if (value instanceof BasedataProp) {
                        Long obj = (Long) personPropValue.get(contrastCfgSetId);
                        if (obj != null) {
                            modelSetValueIfExist(model, entryKey, obj, rowIndex);
                        }
                    } else if (value instanceof DateProp) {
                        Date obj = (Date) personPropValue.get(contrastCfgSetId);
                        if (obj != null) {
                            modelSetValueIfExist(model, entryKey, obj, rowIndex);
                        }
                    } else if (value instanceof MulBasedataProp) {
                        List<Long> mulBaseBataIdList = (List<Long>) personPropValue.get(contrastCfgSetId);
                        if (CollectionUtils.isEmpty(mulBaseBataIdList)) {
                            continue;
                        }
                        // Only preloaded objects whose id is in this row's list are used. Each one
                        // is wrapped as a new fbasedataid element and added to the row's
                        // collection after its earlier elements are removed.
                        List<DynamicObject> personAttrDyObjList = ((List<DynamicObject>) mulBaseData.get(entryKey)).stream().filter(item -> mulBaseBataIdList.contains(item.get("id"))).collect(Collectors.toList());
                        DynamicObjectCollection multiBaseDataDyColl = billEntryRow.getDynamicObjectCollection(entryKey);
                        multiBaseDataDyColl.clear();
                        for (DynamicObject multiBaseData : personAttrDyObjList) {
                            DynamicObject newMultiBaseData = new DynamicObject(multiBaseDataDyColl.getDynamicObjectType());
                            newMultiBaseData.set("fbasedataid", multiBaseData);
                            multiBaseDataDyColl.add(newMultiBaseData);
                        }
                        modelSetValueIfExist(model, entryKey, multiBaseDataDyColl, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Clears contrast fields that are not in perPropsSet in two cases. In the first, the match
     * result has no value for the field's config id. In the second, the row has an item and a
     * table but no grade/rank relation, which is the case setEntryPersonInfo skips. Rows whose
     * match carries no person values are left untouched.
     */
    private static void resetEntryContrastFieldValue(Map<String, Long> adjDetailFieldToContrastCfg, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult, IDataModel model, int rowIndex, Set<String> perPropsSet) {
        EntityType entryType = (EntityType) model.getDataEntityType().getAllEntities().get("revisionentry");
        Map<String, IDataEntityProperty> propertyMap = entryType.getFields();
        DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
        SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);

        if (Objects.isNull(salaryStdMatchResultNew)) {
            logger.info("DecAdjRecordRevisionFormPluginHelper.setEntryPersonInfo salaryStdMatchResultNew is empty");
            return;
        }

        Map<Long, Object> personPropValue = salaryStdMatchResultNew.getPersonPropValue();
        if (CollectionUtils.isEmpty(personPropValue)) {
            return;
        }
        DynamicObject entryRow = model.getEntryRowEntity("revisionentry", rowIndex);
        DynamicObject salaryStdDyObj = entryRow.getDynamicObject("salarystd_r");

        DynamicObject stdItemDyObj = entryRow.getDynamicObject("standarditem_r");
        String salaryToGradeAndRankRel = entryRow.getString("salargrel_r");

        for (Map.Entry<String, IDataEntityProperty> subEntry : propertyMap.entrySet()) {
            String entryKey = subEntry.getKey();
            String key = DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(entryKey, "_p");

            IDataEntityProperty value = subEntry.getValue();

            if (!adjDetailFieldToContrastCfg.containsKey(key) && !perPropsSet.contains(entryKey)) {
                continue;
            }
            Long contrastCfgSetId = adjDetailFieldToContrastCfg.get(key);
            if (Objects.nonNull(contrastCfgSetId) && !perPropsSet.contains(entryKey)) {
                Object obj = personPropValue.get(contrastCfgSetId);
                if (Objects.isNull(obj)) {
                    modelSetValueIfExist(model, entryKey, null, rowIndex);
                }
                if (adjDetailFieldToContrastCfg.containsKey(key) && !perPropsSet.contains(entryKey) && stdItemDyObj != null && salaryStdDyObj != null && Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
                    modelSetValueIfExist(model, entryKey, null, rowIndex);
                }
            }
        }
    }

    /**
     * Preloads base data for the entry's multi-select _p fields. Person property values from every
     * match result of every row are merged into one map, and later values overwrite earlier ones
     * for the same config id. For each multi-select field that has a contrast config and ids, its
     * base entity is queried by those ids and the objects are stored under the field key as a
     * List.
     */
    private static Map<String, Object> getEntryMulBaseData(Map<String, Long> adjDetailFieldToContrastCfg, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult, IDataModel billModel, int[] rowIndexes) {
        Set<String> mulPropertySet = Sets.newHashSetWithExpectedSize(16);
        for (int rowIndex : rowIndexes) {

            DynamicObject billEntryRow = billModel.getEntryRowEntity("revisionentry", rowIndex);
            // Fields are taken from each row's type, and the set drops repeats across rows.
            Map<String, IDataEntityProperty> fields = ((EntryType) billEntryRow.getDynamicObjectType()).getFields();
            Iterator<Map.Entry<String, IDataEntityProperty>> iterator = fields.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, IDataEntityProperty> entry = iterator.next();
                String key = entry.getKey();
                IDataEntityProperty iDataEntityProperty = entry.getValue();

                if (!key.endsWith("_p")) {
                    continue;
                }
                if (iDataEntityProperty instanceof MulBasedataProp) {
                    mulPropertySet.add(key);
                }
            }
        }
        if (CollectionUtils.isEmpty(mulPropertySet)) {
            return Maps.newHashMap();
        }

        Map<Long, List<Object>> contrastCfgIdToIdMap = Maps.newHashMapWithExpectedSize(16);
        if (!CollectionUtils.isEmpty(matchStdResult)) {
            Map<Long, Object> personPropValueMap = new HashMap(16);
            for (Map.Entry<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResultEntrySet : matchStdResult.entrySet()) {
                Map<Long, SalaryStdMatchResultNew> stdMatchResultMap = matchStdResultEntrySet.getValue();
                for (SalaryStdMatchResultNew salaryStdMatchResultNew : stdMatchResultMap.values()) {
                    Map<Long, Object> personPropValue = salaryStdMatchResultNew.getPersonPropValue();
                    if (!CollectionUtils.isEmpty(personPropValue)) {
                        personPropValueMap.putAll(personPropValue);
                    }
                }
            }
            for (Map.Entry<Long, Object> personPropValueEntrySet : personPropValueMap.entrySet()) {
                List<Object> contrastCfgIdToIdList = new ArrayList(personPropValueMap.size());
                Long contrastCfgId = personPropValueEntrySet.getKey();
                Object personPropValueObj = personPropValueMap.get(contrastCfgId);
                // Only list values are kept, because only multi-select fields are preloaded.
                if (Objects.isNull(personPropValueObj) || !(personPropValueObj instanceof List)) {
                    continue;
                }
                List<Object> personAttrKeyObjList = (List<Object>) personPropValueObj;
                personAttrKeyObjList.forEach(item -> contrastCfgIdToIdList.add(item));
                contrastCfgIdToIdMap.put(contrastCfgId, contrastCfgIdToIdList);
            }
        } else {
            logger.info("DecAdjRecordRevisionFormPluginHelper.getEntryMulBaseData matchStdResult is empty");
        }

        Map<String, Object> contrastCfgIdToDyMap = Maps.newHashMapWithExpectedSize(16);
        for (String entryKey : mulPropertySet) {
            String key = DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(entryKey, "_p");
            if (!adjDetailFieldToContrastCfg.containsKey(key)) {
                continue;
            }
            Long adjDetailFieldToValue = adjDetailFieldToContrastCfg.get(key);
            List<Object> contrastCfgIdValueList = contrastCfgIdToIdMap.get(adjDetailFieldToValue);


            EntityType entryType = (EntityType) billModel.getDataEntityType().getAllEntities().get("revisionentry");
            Map<String, IDataEntityProperty> entryPropertyMap = entryType.getFields();
            IDataEntityProperty iDataEntityProperty = entryPropertyMap.get(entryKey);
            String baseEntityId = null;
            if (iDataEntityProperty instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) iDataEntityProperty;
                baseEntityId = mulBasedataProp.getBaseEntityId();
            }
            // Fields whose base entity or id list is missing get no entry. setEntryPersonInfo
            // looks up these objects by field key.
            if (baseEntityId == null || contrastCfgIdValueList == null) {
                continue;
            }
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(baseEntityId);
            DynamicObject[] attrDataArray = serviceHelper.query(contrastCfgIdValueList.toArray());
            contrastCfgIdToDyMap.put(entryKey, Arrays.asList(attrDataArray));
        }
        return contrastCfgIdToDyMap;
    }


    /**
     * Copies the person name and the employee number from each row's adjustment file.
     */
    public static void setPersonNameAndNumber(IFormView view) {
        int[] rowIndexes = getRowIndexs(view);

        for (int rowIndex : rowIndexes) {
            setPersonNameAndNumber(view, rowIndex);
        }
    }

    /**
     * Requires salaryadjfile_r to be set on the row; both writes go straight to setValue.
     */
    public static void setPersonNameAndNumber(IFormView view, int rowIndex) {

        IDataModel model = view.getModel();
        model.setValue("personname_p", ((DynamicObject) model.getValue("salaryadjfile_r", rowIndex)).getString("person.name"), rowIndex);
        model.setValue("empnumber_p", ((DynamicObject) model.getValue("salaryadjfile_r", rowIndex)).getString("employee.empnumber"), rowIndex);
    }


    /**
     * Runs setStdCurrencyIfStdCurrencyIsNull over every row of the entry.
     */
    public static void initStdCurrency(IFormView view) {
        int[] rowIndexes = getRowIndexs(view);
        setStdCurrencyIfStdCurrencyIsNull(rowIndexes, view, view.getModel());
    }


    /**
     * Limits the org F7 to the organisations SWCPermissionServiceHelper returns for the fixed
     * arguments passed here. When the user has permission for all orgs, no filter is added.
     */
    public static void beforeF7SelectOrg(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("28", "0VO5EV13=I9W", "hcdm_revision", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter depFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            logger.info("DecAdjRecordRevisionFormPluginHelper.beforeF7SelectOrg getHasPermOrgs is {}", hasPermOrgResult.getHasPermOrgs());
            listShowParameter.getListFilterParameter().setFilter(depFilter);
        }
    }

    /**
     * Limits the employee group F7 to the groups returned for the hcdm app. An empty list leaves
     * the F7 unfiltered.
     */
    public static void beforeF7SelectEmpGroup(BeforeF7SelectEvent evt) {

        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        List<Long> empgoupIds = SWCPermissionServiceHelper.getEmpgroupByAppNumber("hcdm");
        if (!CollectionUtils.isEmpty(empgoupIds)) {
            QFilter qFilter = new QFilter("id", "in", empgoupIds);
            logger.info("DecAdjRecordRevisionFormPluginHelper.beforeF7SelectEmpGroup empgoupIds is {}", empgoupIds);
            listShowParameter.getListFilterParameter().setFilter(qFilter);
        }

    }

    /**
     * Sets the filter applied when grade or rank values are pasted into a row. A row with a
     * grade/rank relation, or an INIT row with a table, accepts only entries whose
     * salarystandardid is the row's table id. Any other row gets a filter for salarystandardid 0.
     */
    public static void addFilterWhenCopyAndPasteGradeAndRank(BeforeSetItemValueEventArgs args) {
        String salaryRel = args.getDataEntity().getString("salargrel_r");
        long tabId = args.getDataEntity().getLong("salarystd_r.id");
        String dataSource = args.getDataEntity().getString("datasource_r");
        if (!Strings.isNullOrEmpty(salaryRel)) {
            args.setQFilters(Lists.newArrayList(new QFilter("salarystandardid", "=", tabId)));

        } else if (EventTypeEnum.INIT.getCode().equals(dataSource) && tabId != 0) {
            args.setQFilters(Lists.newArrayList(new QFilter("salarystandardid", "=", tabId)));
        } else {
            args.setQFilters(Lists.newArrayList(new QFilter("salarystandardid", "=", 0L)));
        }
    }

    /**
     * Filter for pasted standard items: the items the row's scheme lists for the row's structure.
     * Unlike showStandardItemF7Select, items on other rows are not excluded.
     */
    public static void addFilterWhenCopyAndPasteStandardItem(BeforeSetItemValueEventArgs args) {
        DynamicObject entryRow = args.getDataEntity();
        long salaryStructureId = entryRow.getLong("salaystructure_p.id");
        DynamicObject stdScmDy = entryRow.getDynamicObject("stdscm_p");

        if (Objects.nonNull(stdScmDy)) {
            Set<Long> itemIdList = Sets.newHashSetWithExpectedSize(16);
            DynamicObjectCollection entryEntity = stdScmDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryEntity) {
                long structureId = dynamicObject.getLong("salstructurent.id");
                Long standardItemId = dynamicObject.getLong("standarditem.id");
                if (salaryStructureId == structureId) {
                    itemIdList.add(standardItemId);
                }
            }
            args.setQFilters(Lists.newArrayList(new QFilter("id", "in", itemIdList)));
        }

        // A structure of 0 or a missing scheme replaces any earlier filter with an empty id list,
        // so no item is accepted.
        if (salaryStructureId == 0 || stdScmDy == null) {
            args.setQFilters(Lists.newArrayList(new QFilter("id", "in", new HashSet<>(16))));
        }

    }

    /**
     * On rows with no standard table, copies the id of the row's own currency into stdcurrency and
     * refreshes the format of the amount_r cell. Rows that have a table keep their stdcurrency.
     */
    public static void setStdCurrencyIfStdCurrencyIsNull(int[] rowIndexes, IFormView formView, IDataModel model) {
        EntryGrid entryGrid = (EntryGrid) formView.getControl("revisionentry");
        for (int rowIndex : rowIndexes) {
            Object salaryStdObj = model.getValue("salarystd_r", rowIndex);
            if (Objects.isNull(salaryStdObj)) {
                DynamicObject row = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
                model.setValue("stdcurrency", row.getLong("currency_r.id"), rowIndex);
                entryGrid.updateCellFmt(Lists.newArrayList("amount_r"), rowIndex);
            }

        }
    }

    /**
     * Stamps datasource_r with the SALARYADJRECORD_REVISION code, after which the INIT-only
     * branches in the grade/rank F7 and paste filters no longer apply to these rows.
     */
    public static void updateDataSource(int[] rowIndexes, IDataModel model) {
        for (int rowIndex : rowIndexes) {
            model.setValue("datasource_r", EventTypeEnum.SALARYADJRECORD_REVISION.getCode(), rowIndex);
        }
    }

    /**
     * Builds each row's amountstdrangedisplay name from salargrel_r in one service call. Params
     * use the row index as text for the union id, for example "3" for row 3, and names are read
     * back the same way. Rows missing from the returned map are written null.
     */
    public static void setAmountStdRangeIfCalTypeIsGradeRank(int[] rowIndexes, IFormView view) {
        IDataModel model = view.getModel();
        Map<Long, Map<Long, Boolean>> itemUseRankFlag = getItemUseRankFlag(rowIndexes, model);
        Map<Integer, Boolean> itemUseRankMap = checkItemUseRank(rowIndexes, model, itemUseRankFlag);

        Map<Integer, String> personRangeMap = new HashMap<>(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            String personRange = (String) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "salargrel_r", null);
            personRangeMap.put(rowIndex, personRange);
        }
        Map<Integer, Map<Long, List<Long>>> matchRangeMaps = GradeAndRankNameHelper.getGradeAndRankRangeData(personRangeMap);
        List<StdRangeNameFormatParam> params = new ArrayList<>(10);
        for (Map.Entry<Integer, Map<Long, List<Long>>> integerMapEntry : matchRangeMaps.entrySet()) {
            Integer rowIndex = integerMapEntry.getKey();
            StdRangeNameFormatParam param = new StdRangeNameFormatParam();
            param.setUnionId(String.valueOf(rowIndex));
            param.setRangeData(integerMapEntry.getValue());


            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            DynamicObject stdvDy = (DynamicObject) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "salarystd_r", null);
            if (stdvDy != null) {
                logger.info("stdvDy != null");
                // The table id is left unset when the row has no table.
                param.setStdTableId(stdvDy.getLong("id"));
            }

            Boolean isUseRank = itemUseRankMap.get(rowIndex);

            param.setUseRank(isUseRank);
            params.add(param);
        }

        SalaryStdApplicationService service = DomainFactory.getInstance(SalaryStdApplicationService.class);
        Map<String, String> rowIndexRangeNameMap = service.getStdRangeNameByRangeId(params);
        logger.info("rowIndexRangeNameMap = {}", rowIndexRangeNameMap);
        for (int rowIndex : rowIndexes) {
            String amountStdRangeName = rowIndexRangeNameMap.get(String.valueOf(rowIndex));
            modelSetValueIfExist(model, "amountstdrangedisplay", amountStdRangeName, rowIndex);
        }
    }

    /**
     * Copies excesscontrol, ismatchgraderank and matchstrategy from each row's match result.
     */
    public static void setStdScmRelationInfoFromMatchResult(int[] rowIndexes, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjRecordRevisionFormPluginHelper.setStdScmRelationInfoFromMatchResult salaryStdMatchResultNew is empty");
                continue;
            }
            modelSetValueIfExist(model, "excesscontrol", salaryStdMatchResultNew.getExcessControl(), rowIndex);
            modelSetValueIfExist(model, "ismatchgraderank", salaryStdMatchResultNew.getIsMatchGradeRank(), rowIndex);
            modelSetValueIfExist(model, "matchstrategy", salaryStdMatchResultNew.getMatchStrategy(), rowIndex);
        }
    }

    /**
     * For each row, shows the match tip and clears the dependent fields according to the match
     * result and the operation.
     */
    public static void showMatchTipAndClearRelationField(int[] rowIndexes, IFormView view, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult, MatchOperate operate) {
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjRecordRevisionFormPluginHelper.showMatchTipAndClearRelationField salaryStdMatchResultNew is empty");
                continue;
            }
            showMatchTipAndClearRelationFieldOneRow(view, operate, rowIndex, billEntryRow, salaryStdMatchResultNew);
        }
    }

    /**
     * Packs the row's item key and name, scheme key, index, seq and the three clear lists into a
     * ShowMatchTipVo. That object goes with the match result and the operation to
     * DecAdjApprFormUtils.showTipAndClearFieldValueByMatchResult.
     */
    public static void showMatchTipAndClearRelationFieldOneRow(IFormView view, MatchOperate operate, int rowIndex, DynamicObject billEntryRow, SalaryStdMatchResultNew salaryStdMatchResultNew) {
        ShowMatchTipVo showMatchTipVo = new ShowMatchTipVo();
        showMatchTipVo.setItemKey("standarditem_r");
        showMatchTipVo.setItemName(billEntryRow.getString("standarditem_r.name"));
        showMatchTipVo.setScmKey("stdscm_p");
        showMatchTipVo.setRowIndex(rowIndex);
        showMatchTipVo.setSeq(billEntryRow.getInt("seq"));
        showMatchTipVo.setClearFieldsWithStdScm(clearFieldsWithStdScm);
        showMatchTipVo.setClearFieldsWithStdTable(clearFieldsWithStdTable);
        showMatchTipVo.setClearFieldsWithItem(clearFieldsWithItem);
        DecAdjApprFormUtils.showTipAndClearFieldValueByMatchResult(view, salaryStdMatchResultNew, showMatchTipVo, operate);
    }

    /**
     * Builds the grade/rank match tip text for a row from its item name and seq.
     */
    public static String getMsgOfSalaryStdEmpty(DynamicObject entryRow) {
        ShowMatchTipVo tipVo = new ShowMatchTipVo();
        tipVo.setItemName(entryRow.getString("standarditem_r.name"));
        tipVo.setSeq(entryRow.getInt("seq"));
        return ShowMatchTipHelper.getGradeRankMatchTip(tipVo);
    }

    /**
     * Returns the ranks allowed under the row's selected grade in the given grade → ranks map.
     * Example: grade 101 with the map {101:[201,202]} gives id in (201, 202). With no grade
     * selected it returns 1 != 1, which no row satisfies.
     */
    public static QFilter getRankFilter(Map<Long, List<Long>> gradeRankMap, DynamicObject entryRow) {
        DynamicObject grade = entryRow.getDynamicObject("grade_r");
        QFilter filter;
        if (!SWCObjectUtils.isEmpty(grade)) {
            Long gradeId = grade.getLong("id");
            List<Long> rankIdList = gradeRankMap.get(gradeId);
            filter = new QFilter("id", "in", rankIdList);
        } else {
            filter = new QFilter("1", "!=", 1);
        }
        return filter;
    }

    /**
     * Orders the F7 list by entryseq, ascending.
     */
    public static void setListSortingBySeq(ListShowParameter formShowParameter) {
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        listFilterParameter.setOrderBy("entryseq asc");
    }

}
