/*
 * Fills detail entry rows of an adjustment approval bill's form data model from adjustment-file
 * versions and from salary standard-table matching. A typical flow builds match parameters from
 * the selected rows and runs one batch match through the application service. The result is then
 * applied in two steps: setStdRelationInfo writes the table, currency, frequency and coefficient,
 * and setStdGradeRankInfo writes grade, rank and range data and reports which rows changed.
 * setStdScmEntryInfo and setFileVersionInfo separately copy file-version attributes and
 * standard-mode match settings onto rows. All members are static and no method keeps state between
 * calls; every row is addressed by its index in the "adjapprdetailentry" entry.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ClientActions;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.adj.PersonQueryParam;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.sdk.swc.hcdm.service.spi.SalaryStdQueryService;
import kd.swc.hcdm.business.adjapplication.domain.adjfile.LastDecAdjSalaryParam;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.adjapprbill.AdjPersonPackageHelper;
import kd.swc.hcdm.business.adjapprbill.BillExRateManager;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.GradeAndRankNameHelper;
import kd.swc.hcdm.business.adjapprbill.adjfieldcfg.AdjDetailFieldMappingHelper;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.entity.ExRateKey;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.adjapprbill.enums.OverStandardTypeEnum;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.adjapprbill.flatstructure.DetailFlatStructureService;
import kd.swc.hcdm.business.adjapprbill.matchbsed.MatchOperate;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipHelper;
import kd.swc.hcdm.business.adjapprbill.matchbsed.ShowMatchTipVo;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.decadjrecordrevision.DecAdjRecordRevisionHelper;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.salarystandard.ContrastConfigHelper;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.business.stdapplication.domain.stdtab.entityservice.SalaryStdTabService;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryResult;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.constants.DecAdjApprConstants;
import kd.swc.hcdm.common.entity.adjapprbill.AddFileReturnData;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import kd.swc.hcdm.common.enums.CalcSceneType;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds only static members, so callers use its methods without an instance.
 */
public class DecAdjApprFormUtils {

    /**
     * Logs the standard-table query time and the per-row frequency and coefficient choices made in
     * setStdRelationInfo.
     */
    private static final Log logger = LogFactory.getLog(DecAdjApprFormUtils.class);

    /**
     * Keys for the ratio-style columns (suggested minimum, suggested maximum and actual range),
     * each name passed through DecAdjApprCreateGridHelper.buildKey rather than written as a
     * literal.
     */
    public static final List<String> ratioEnableFields = Lists.newArrayList(new String[]{DecAdjApprCreateGridHelper.buildKey("suggestminrange"),
            DecAdjApprCreateGridHelper.buildKey("suggestmaxrange"), DecAdjApprCreateGridHelper.buildKey("actualrange")});

    /**
     * Amount counterparts of ratioEnableFields (suggested minimum, suggested maximum and actual
     * amount), built with the same key helper.
     */
    public static final List<String> amountEnableFields = Lists.newArrayList(new String[]{DecAdjApprCreateGridHelper.buildKey("suggestminamount"),
            DecAdjApprCreateGridHelper.buildKey("suggestmaxamount"),
            DecAdjApprCreateGridHelper.buildKey("actualamount")});

    /**
     * Grade and rank keys, built with the same key helper.
     */
    public static final List<String> enableFields = Lists.newArrayList(new String[]{DecAdjApprCreateGridHelper.buildKey("grade"),
            DecAdjApprCreateGridHelper.buildKey("rank")});

    public static final String ENTRYFIELDCHANGE_BITMAP = "entryFieldChangeBitMap";

    private static List<String> clearFieldsWithStdTable = Lists.newArrayList(new String[]{"dy_salarystd",
            "dy_intervalmin", "dy_intervalmax", "dy_salarypercent", "dy_salaryseeprate", "dy_frequency", "dy_salargrel",
            "dy_grade", "dy_rank", "dy_overstandardtype", "dy_actualrange", "dy_actualamount", "dy_amount",
            "dy_amountlogic", "dy_amountstdrangedisplay", "dy_amountstdrange", "dy_itemmin", "dy_itemmax",
            "dy_stdmiddlevalue", "dy_coefficient"});

    private static List<String> clearFieldsWithStdScm = Lists.newArrayList(new String[]{"dy_excesscontrol",
            "dy_ismatchgraderank", "dy_matchstrategy"});

    private static List<String> clearFieldsWithItem = Lists.newArrayList(new String[]{"dy_salarystd", "dy_intervalmin",
            "dy_intervalmax", "dy_salarypercent", "dy_salaryseeprate", "dy_frequency", "dy_currency", "dy_exratevalue",
            "dy_quotetype", "dy_salargrel", "dy_grade", "dy_rank", "dy_ismatchgraderank", "dy_matchstrategy",
            "dy_amount", "dy_excesscontrol", "dy_overstandardtype", "dy_suggestminrange", "dy_suggestminamount",
            "dy_suggestmaxrange", "dy_suggestmaxamount", "dy_actualrange", "dy_actualamount", "dy_amount",
            "dy_presalary", "dy_precurrency", "dy_presalarypercent", "dy_presalaryseeprate", "dy_pregrade",
            "dy_prerank", "dy_amountstdrangedisplay", "dy_amountstdrange", "dy_preamountstdrange", "dy_prefrequency",
            "dy_itemmin", "dy_itemmax"});

    // 设置标准表匹配结果字段对应的值
    public static void setStdScmEntryInfo(int[] rowIndexes, IDataModel billModel) {
        // Works in two passes over rowIndexes. The first collects version ids for one batch load
        // and one call to getAddAdjFileReturnData, and the second writes fields into each row. The
        // version id comes from dy_adjfilevent, falling back to dy_adjfilevid when the first is 0.
        // If both are empty, 0 goes into the set, and because it is a set, rows sharing one
        // version cause only one load.
        Set<Long> adjFilevIds = new HashSet<>(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject entryRowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // 调整记录事务版本
            long adjFilevId = entryRowEntity.getLong("dy_adjfilevent.id");
            if (adjFilevId == 0) {
                // 事务版本为空时取原有的调整记录版本字段
                adjFilevId = entryRowEntity.getLong("dy_adjfilevid.id");
            }
            adjFilevIds.add(adjFilevId);
        }
        BasedataProp adjFileProp = (BasedataProp) billModel.getProperty("dy_adjfile");
        // Loads, in a single batch, objects of the dy_adjfile property's base-data type for every
        // collected id, keyed by id. This map and the header effective date are the only inputs to
        // getAddAdjFileReturnData.
        Map<Object, DynamicObject> fileObjMap = billModel.loadReferenceDataBatch((DynamicObjectType) adjFileProp.getComplexType(), adjFilevIds.toArray());

        Date effectiveDate = billModel.getDataEntity().getDate("effectivedate");
        List<AddFileReturnData> addFileReturnDataList = DecAdjApprGridHelper.getAddAdjFileReturnData(fileObjMap, effectiveDate);
        // The key is versionId_structureId_itemId; for example, version 1001, structure 2002 and
        // item 3003 give "1001_2002_3003". Collectors.toMap throws IllegalStateException on a
        // repeated key, so the returned list must hold at most one entry per combination.
        Map<String , AddFileReturnData> dataMap =addFileReturnDataList.stream()
                .collect(Collectors.toMap(item -> item.getAdjFileVId() +"_" + item.getSalayStructureId() +"_" + item.getStandardItemId(), item -> item));
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            DynamicObject adjFileDy = billEntryRow.getDynamicObject("dy_adjfile");
            DynamicObject adjFilevDy = billEntryRow.getDynamicObject("dy_adjfilevent");
            if (adjFilevDy == null) {
                adjFilevDy = billEntryRow.getDynamicObject("dy_adjfilevid");
            }
            DynamicObject standardItemDyObj = billEntryRow.getDynamicObject("dy_standarditem");
            // Rows without a standard item get no fields written at all, including the
            // file-version fields below.
            if (standardItemDyObj == null) {
                continue;
            }
            long standardItemId = standardItemDyObj.getLong("id");
            // Structure and the transaction-version employment relation come from the version
            // object, which prefers dy_adjfilevent. Standard mode, file version and the base
            // employment relation come from dy_adjfile, using sourcevid for the standard mode and
            // the file version.
            modelSetValueIfExist(billModel, "dy_salarystructure", adjFilevDy.getLong("salaystructure.id"), rowIndex);
            modelSetValueIfExist(billModel, "dy_stdscm", adjFileDy.getLong("stdscm.sourcevid"), rowIndex);
            modelSetValueIfExist(billModel, "dy_adjfilevid", adjFileDy.getLong("sourcevid"), rowIndex);
            modelSetValueIfExist(billModel, "dy_depemp", adjFileDy.getLong("depemp.id"), rowIndex);
            modelSetValueIfExist(billModel, "dy_depempent", adjFilevDy.getLong("depemp.id"), rowIndex);

            // Read after the writes above, so the key uses whatever structure the row holds at
            // this point. The version id again prefers dy_adjfilevent, so the key lines up with
            // the one built from the returned data.
            long salaryStructureId = billEntryRow.getLong("dy_salarystructure.id");
            long adjFilevId = billEntryRow.getLong("dy_adjfilevent.id");
            if (adjFilevId == 0) {
                adjFilevId = billEntryRow.getLong("dy_adjfilevid.id");
            }
            AddFileReturnData addFileReturnData = dataMap.get(adjFilevId +"_"+ salaryStructureId +"_" + standardItemId);
            // 设置标准模式匹配结果数据
            if (addFileReturnData != null) {
                // Excess control, the grade/rank matching flag and the match strategy are written
                // only when data exists for the key; otherwise these three fields are left
                // untouched.
                modelSetValueIfExist(billModel, "dy_excesscontrol", addFileReturnData.getExcessControl(), rowIndex);
                modelSetValueIfExist(billModel, "dy_ismatchgraderank", addFileReturnData.getisMatchGradeRank(), rowIndex);
                modelSetValueIfExist(billModel, "dy_matchstrategy", addFileReturnData.getMatchStrategy(), rowIndex);
            }
        }
    }

    /**
     * Copies the organisational ids of an adjustment-file version into one row: structure,
     * employment relation, org, country, employee group, depcy type, company, admin org and
     * associated admin org. For pageType "dy_", keys come from
     * DecAdjApprCreateGridHelper.buildKey; for "_p", they come from
     * DecAdjRecordRevisionHelper.buildPKey; any other value writes none of them. A null version
     * returns at once unless isSetNullWhenFileNull is true, in which case every id is 0 and 0 is
     * written to each target.
     */
    public static void setFileVersionInfo(DynamicObject adjFileVersion, int currentRow, final IDataModel model, String pageType,
                                          boolean isSetNullWhenFileNull) {
        if (adjFileVersion == null && !isSetNullWhenFileNull) {
            return;
        }
        // Each id falls back to 0L when the version is null, so the writes below need no null
        // checks. The two admin org ids use sourcevid rather than id.
        long salayStructureId = adjFileVersion != null ? adjFileVersion.getLong("salaystructure.id") : 0L;
        long depempId = adjFileVersion != null ? adjFileVersion.getLong("depemp.id") : 0L;
        long orgId = adjFileVersion != null ? adjFileVersion.getLong("org.id") : 0L;
        long countryId = adjFileVersion != null ? adjFileVersion.getLong("country.id") : 0L;
        long empgroupId = adjFileVersion != null ? adjFileVersion.getLong("empgroup.id") : 0L;
        long depcyTypeId = adjFileVersion != null ? adjFileVersion.getLong("depcytype.id") : 0L;
        long companyId = adjFileVersion != null ? adjFileVersion.getLong("empposorgrel.company.id") : 0L;
        long adminorgId = adjFileVersion != null ? adjFileVersion.getLong("adminorg.sourcevid") : 0L;
        long assoadminorgId = adjFileVersion != null ? adjFileVersion.getLong("assoadminorg.sourcevid") : 0L;
        long filevId = adjFileVersion != null ? adjFileVersion.getLong("id") : 0L;

        // The effective date comes from dy_salbsed on "dy_" pages and from bsed_r otherwise.
        String bsedKey = "dy_".equals(pageType) ? "dy_salbsed" : "bsed_r";
        Date bsed = (Date) model.getValue(bsedKey, currentRow);
        //赋值匹配字段中的对比字段
        if (filevId != 0 && bsed != null && "dy_".equals(pageType)) {
            // Contrast fields are filled only on "dy_" pages, only with a non-null version and
            // only when the row has an effective date. The config maps detail field names to
            // contrast ids, and the person-dimension field set narrows it to fields present on the
            // entry.
            Map<String, Long> comparaConCfg = AdjDetailFieldMappingHelper.getAdjDetailFieldToContrastCfg();
            Set<String> adjDetailFields = getPersonFieldOfFileMatch(model, comparaConCfg);
            //匹配字段（人员维度）
            Map<Long, Map<Date, Map<Long, Object>>> contrastPropValueMapNew = getPersonInfoOfFileMatch(comparaConCfg, adjDetailFields,new int[]{currentRow},model);
            // The result is keyed by version id, then date, then contrast id. The date lookup
            // below needs a Date equal to bsed; if none matches, null is passed on as the value
            // map.
            Map<Date, Map<Long, Object>> conPropValDateMap = contrastPropValueMapNew.get(filevId);
            if(!MapUtils.isEmpty(conPropValDateMap)){
                Map<Long, Object> conPropValMap = conPropValDateMap.get(bsed);
                //匹配字段中的对比字段赋值
                DetailFlatStructureService.setContrastPropValues(comparaConCfg, currentRow, model, conPropValMap, pageType, true,adjDetailFields);
            }
        }
        // pageType values other than "dy_" and "_p" fall to the empty default, so only the
        // contrast step above can have run for them.
        switch (pageType) {
            case "dy_":
                modelSetValueIfExist(model, DecAdjApprCreateGridHelper.buildKey("salaystructure"), salayStructureId, currentRow);
                modelSetValueIfExist(model, DecAdjApprCreateGridHelper.buildKey("depempent"), depempId, currentRow);
                modelSetValueIfExist(model, DecAdjApprCreateGridHelper.buildKey("org"), orgId, currentRow);
                modelSetValueIfExist(model, DecAdjApprCreateGridHelper.buildKey("country"), countryId, currentRow);
                modelSetValueIfExist(model, DecAdjApprCreateGridHelper.buildKey("empgroup"), empgroupId, currentRow);
                modelSetValueIfExist(model, DecAdjApprCreateGridHelper.buildKey("depcytype"), depcyTypeId, currentRow);
                modelSetValueIfExist(model, DecAdjApprCreateGridHelper.buildKey("company"), companyId, currentRow);
                modelSetValueIfExist(model, DecAdjApprCreateGridHelper.buildKey("adminorg"), adminorgId, currentRow);
                modelSetValueIfExist(model, DecAdjApprCreateGridHelper.buildKey("assoadminorg"), assoadminorgId, currentRow);
                break;
            case "_p":
                modelSetValueIfExist(model, DecAdjRecordRevisionHelper.buildPKey("salaystructure"), salayStructureId, currentRow);
                modelSetValueIfExist(model, DecAdjRecordRevisionHelper.buildPKey("depemp"), depempId, currentRow);
                modelSetValueIfExist(model, DecAdjRecordRevisionHelper.buildPKey("org"), orgId, currentRow);
                modelSetValueIfExist(model, DecAdjRecordRevisionHelper.buildPKey("country"), countryId, currentRow);
                modelSetValueIfExist(model, DecAdjRecordRevisionHelper.buildPKey("empgroup"), empgroupId, currentRow);
                modelSetValueIfExist(model, DecAdjRecordRevisionHelper.buildPKey("depcytype"), depcyTypeId, currentRow);
                modelSetValueIfExist(model, DecAdjRecordRevisionHelper.buildPKey("company"), companyId, currentRow);
                modelSetValueIfExist(model, DecAdjRecordRevisionHelper.buildPKey("adminorg"), adminorgId, currentRow);
                modelSetValueIfExist(model, DecAdjRecordRevisionHelper.buildPKey("assoadminorg"), assoadminorgId, currentRow);
                break;
            default:
        }
    }

    /**
     * Returns the names of entry properties, as given by getApprBillEntryPropertyMap, that are
     * also keys of the field-to-contrast config. Filtering uses removeIf on the key set, which
     * removes the non-matching entries from the map the helper returned. The returned set is a
     * live view of that map.
     */
    private static Set<String> getPersonFieldOfFileMatch(final IDataModel model, Map<String, Long> adjDetailFieldToContrastCfg) {
        EntityType entityType = (EntityType) model.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        Map<String, IDataEntityProperty> apprBillEntryPropertyMap = DecAdjApprCreateGridHelper.getApprBillEntryPropertyMap(entityType);
        Set<String> adjDetailFieldSet = adjDetailFieldToContrastCfg.keySet();
        apprBillEntryPropertyMap.keySet().removeIf(item -> !adjDetailFieldSet.contains(item));
        return apprBillEntryPropertyMap.keySet();//人员维度
    }

    /**
     * 匹配标准表
     *
     * @param rowIndexes 行号
     * @param billModel  UI 实体
     * @param matchOperate 标准表匹配操作点
     * @return 匹配结果
     */
    public static Map<Long, Map<Long, SalaryStdMatchResultNew>> getMatchStdResult(int[] rowIndexes,
                                                                                  IDataModel billModel, MatchOperate matchOperate) {
        // Rows lacking a positive file version or standard item are left out, so the parameter
        // list can be shorter than rowIndexes.
        List<MatchStdTableWithAdjFileParam> matchParams = getMatchParams(rowIndexes, billModel, matchOperate);

        // The result is indexed by adjustment-file version id and then by standard item id, the
        // order in which getSalaryStdMatchResult reads it back.
        AdjApprovalApplicationService adjApprovalApplicationService
                = DomainFactory.getInstance(AdjApprovalApplicationService.class);
        Map<Long, Map<Long, SalaryStdMatchResultNew>> stdMatchResult =
                adjApprovalApplicationService.batchMatchStdTable(matchParams);
        return stdMatchResult;
    }

    private static List<LastDecAdjSalaryParam> getLastSalaryParams(int[] rowIndexes, IDataModel billModel) {
        List<LastDecAdjSalaryParam> params = new ArrayList<>(10);
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long fileId = rowEntity.getLong("dy_adjfile.id");
            long itemId = rowEntity.getLong("dy_standarditem.id");
            Date bsed = rowEntity.getDate("dy_salbsed");
            if (bsed == null) {
                bsed = (Date) billModel.getValue("effectivedate");
            }
            if (fileId > 0 && itemId > 0) {
                params.add(new LastDecAdjSalaryParam(fileId, itemId, bsed));
            }
        }
        return params;
    }

    /**
     * 获取标准表匹配参数
     *
     * @param rowIndexes 行号
     * @param billModel UI 实体
     * @param matchOperate 标准表匹配操作点
     * @return 标准表匹配参数
     */
    private static List<MatchStdTableWithAdjFileParam> getMatchParams(int[] rowIndexes, IDataModel billModel, MatchOperate matchOperate) {
        // 获取标准表匹配参数
        List<MatchStdTableWithAdjFileParam> paramList =
                Lists.newArrayListWithExpectedSize(rowIndexes.length);
        // 获取调整字段配置
        long adjFieldCfgId = billModel.getDataEntity().getLong("adjfieldcfg.id");
        // Fetched once per call, since it depends only on the header's adjustment field
        // configuration, then reused for every row.
        Map<String, Long> visibleContrastAdjFields = DecAdjApprGridHelper.getVisibleContrastAdjFields(adjFieldCfgId);
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // 查询页面的匹配属性值
            Map<Long, java.util.List<Long>> customContrastPropValue = DecAdjApprGridHelper.getContrastPropValueFromPage(rowEntity, visibleContrastAdjFields);
            // A parameter object is built for every row but added to the list only when the id
            // check below passes.
            MatchStdTableWithAdjFileParam param = new MatchStdTableWithAdjFileParam();
            // 调整记录事务版本
            long fileId = rowEntity.getLong("dy_adjfilevent.id");
            if (fileId == 0) {
                // 事务版本为空时取原有的调整记录版本字段
                fileId = rowEntity.getLong("dy_adjfilevid.id");
            }
            // 0 is the value passed for every operation other than CHANGEITEM.
            long stdScmVid = 0L;
            // 修改项目时，标准模式版本取自单据行
            if (matchOperate == MatchOperate.CHANGEITEM) {
                stdScmVid = rowEntity.getLong("dy_stdscmvent.id");
            }
            long itemId = rowEntity.getLong("dy_standarditem.id");
            // Both ids must be positive. The row's dy_salbsed is passed as is, even when null.
            if (fileId > 0 && itemId > 0) {
                Date bsed = rowEntity.getDate("dy_salbsed");
                param.setAdjFileId(fileId);
                param.setStdItemId(itemId);
                param.setBsed(bsed);
                param.setPersonPropValue(customContrastPropValue);
                param.setStdScmVid(stdScmVid);
                paramList.add(param);
            }
        }
        return paramList;
    }

    /**
     * 设置标准表相关字段(标准表、币种、频率、流程折算率)
     *
     * @param rowIndexes     更新行的行号
     * @param billModel      实体
     * @param matchStdResult 匹配结果
     */
    public static void setStdRelationInfo(int[] rowIndexes, IDataModel billModel, Map<Long,
            Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // The first pass collects distinct matched table version ids so that all standard tables
        // are loaded in one query. The second pass applies them row by row. Both passes resolve
        // the match result the same way, so they agree on each row's table.
        Set<Long> stdTableVidSet = new HashSet<>(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            // getSalaryStdMatchResult never returns null, but an empty result carries no table
            // version, so such rows add nothing to the set.
            if (salaryStdMatchResult.getStdTableVid() != null) {
                stdTableVidSet.add(salaryStdMatchResult.getStdTableVid());
            }
        }
        //根据标准表号查询详情，获取币种和频率
        long startTime = System.currentTimeMillis();
        Map<Long, DynamicObject> standardTableMap = new SalaryStdTabService().queryStdObj(stdTableVidSet);
        // Logs the elapsed milliseconds of the single table query.
        logger.info("setStdRelationInfo queryStdObj takes {} ", (System.currentTimeMillis() - startTime));
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            DynamicObject adjFileDyObj = billEntryRow.getDynamicObject("dy_adjfile");
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            Long stdTableVid = salaryStdMatchResult.getStdTableVid();
            // A row whose table version is null, or was not returned by the query, goes to the
            // else branch.
            DynamicObject salaryStdDynamicObject = standardTableMap.get(stdTableVid);
            // 设置标准表，币种、频率相关字段
            if (salaryStdDynamicObject != null) {
                // 选择标准表字段赋值
                modelSetValueIfExist(billModel, "dy_salarystd", salaryStdDynamicObject, rowIndex);
                // 行币种为空时，优先取单据币种，单据币种为空则取标准表币种
                if (billEntryRow.getDynamicObject("dy_currency") == null) {
                    // For example, with the row currency empty and the header currency set, the
                    // header value wins even though the table has its own currency. A row that
                    // already has a currency is not written to in either branch.
                    if(billModel.getValue("currency") ==null){
                        modelSetValueIfExist(billModel, "dy_currency", salaryStdDynamicObject.getDynamicObject("currency"),
                                rowIndex);
                    }else{
                        modelSetValueIfExist(billModel, "dy_currency", billModel.getValue("currency"),
                                rowIndex);
                    }
                }
                logger.info("setStdRelationInfo adjFileNumber = {}, stdTableVid = {} , frequency = {}",
                        adjFileDyObj.getString("number"), salaryStdMatchResult.getStdTableVid(),
                        salaryStdDynamicObject.getLong("frequency.id"));
                // Frequency is written from the matched table without checking the row's current
                // value, unlike currency.
                modelSetValueIfExist(billModel, "dy_frequency", salaryStdDynamicObject.getDynamicObject("frequency"),
                        rowIndex);
            } else {
                // 标准表为空时，币种使用单据币种
                if(billEntryRow.getDynamicObject("dy_currency") == null){
                    // Without a table, an empty row currency gets the header currency, which may
                    // itself be null.
                    modelSetValueIfExist(billModel, "dy_currency", billModel.getValue("currency"),
                            rowIndex);
                }

            }
            // The coefficient version is written whether or not a standard table was found for the
            // row.
            if (salaryStdMatchResult.getCoefficientVid() != null) {
                logger.info("setStdRelationInfo adjFileNumber = {}, stdTableVid = {} , coefficientVid = {}",
                        adjFileDyObj.getString("number"), salaryStdMatchResult.getStdTableVid(),
                        salaryStdMatchResult.getCoefficientVid());
                modelSetValueIfExist(billModel, "dy_coefficient", salaryStdMatchResult.getCoefficientVid(), rowIndex);
            }
        }
    }

    /**
     * Looks up a row's match result by version id (dy_adjfilevent, else dy_adjfilevid) and then by
     * standard item id. If either the outer or the inner entry is absent, a fresh empty
     * SalaryStdMatchResultNew is returned, so callers never receive null.
     */
    private static SalaryStdMatchResultNew getSalaryStdMatchResult(
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult,
            DynamicObject billEntryRow) {
        long adjFileId = billEntryRow.getLong("dy_adjfilevent.id");
        if (adjFileId == 0) {
            // 事务版本为空时取原有的调整记录版本字段
            adjFileId = billEntryRow.getLong("dy_adjfilevid.id");
        }
        Map<Long, SalaryStdMatchResultNew> stdMatchResultMap = matchStdResult.get(adjFileId);
        Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
        return (stdMatchResultMap == null || stdMatchResultMap.get(standardItemId) == null) ?
                new SalaryStdMatchResultNew() : stdMatchResultMap.get(standardItemId);
    }

    /**
     * 设置标准表相关字段(职等、职级)
     *
     * @param rowIndexes     更新行的行号
     * @param billModel      实体
     * @param matchStdResult 匹配结果
     * @return 标准表id变更的行号
     */
    public static int[] setStdGradeRankInfo(int[] rowIndexes, IDataModel billModel, Map<Long,
            Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // Only rows whose result carries non-empty range data count as changed, and their indexes
        // are returned in input order. For example, rowIndexes {0, 2, 5} where only rows 2 and 5
        // have range data returns {2, 5}, and row 0 keeps its grade, rank and match fields.
        List<Integer> tableIdChangedRow = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);

            Map<Long, List<Long>> rangeResultMap = salaryStdMatchResult.getRangeData();
            // MapUtils.isEmpty treats null and empty range data alike, so both mean no change for
            // the row.
            if (!MapUtils.isEmpty(rangeResultMap)) {
                // 标准表匹配结果不为空，则该行的标准表已变更
                tableIdChangedRow.add(rowIndex);
                Long gradeId = salaryStdMatchResult.getGradeId();
                modelSetValueIfExist(billModel,"dy_grade", gradeId, rowIndex);
                Long rankId = salaryStdMatchResult.getRankId();
                modelSetValueIfExist(billModel,"dy_rank", rankId, rowIndex);
                String isMatchGradeRank = salaryStdMatchResult.getIsMatchGradeRank();
                modelSetValueIfExist(billModel,"dy_ismatchgraderank", isMatchGradeRank, rowIndex);
                String matchStrategy = salaryStdMatchResult.getMatchStrategy();
                modelSetValueIfExist(billModel,"dy_matchstrategy", matchStrategy, rowIndex);
                // Range data is stored as its JSON string form. For example, a map from one id to
                // a list of two ids becomes a one-key JSON object holding a two-element array.
                modelSetValueIfExist(billModel, "dy_salargrel", JSON.toJSONString(rangeResultMap) , rowIndex);
            }
        }
        // Unboxes the collected indexes into an int array; it is empty when no row changed.
        return tableIdChangedRow.stream().mapToInt(o -> o).toArray();
    }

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

    /**
     * Holds no state of its own: every method works only on the passed model, view and lookup results.
     */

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
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(dateDynamicObjectMap) && dateDynamicObjectMap.get(bsed) != null) {
            modelSetValueIfExist(billModel, "dy_realregulardate", dateDynamicObjectMap.get(bsed).getDate("realregulardate"), rowIndex);
        } else {
            modelSetValueIfExist(billModel, "dy_realregulardate", null, rowIndex);
        }
    }

    private static void setEntryDateInfoNew(IDataModel billModel, Map<Date, DynamicObject> dateDynamicObjectMap, int rowIndex, Date bsed) {
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(dateDynamicObjectMap) && dateDynamicObjectMap.get(bsed) != null) {
            modelSetValueIfExist(billModel, "dy_entrydate", dateDynamicObjectMap.get(bsed).getDate("startdate"), rowIndex);
        } else {
            modelSetValueIfExist(billModel, "dy_entrydate", null, rowIndex);
        }
    }

    private static void setContrWorkLocInfo(IDataModel billModel, Map<Date, DynamicObject> dateDynamicObjectMap, int rowIndex, Date bsed) {
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(dateDynamicObjectMap) && dateDynamicObjectMap.get(bsed) != null) {
            modelSetValueIfExist(billModel, "dy_agreedlocation", dateDynamicObjectMap.get(bsed).get("agreedlocation"), rowIndex);
        } else {
            modelSetValueIfExist(billModel, "dy_agreedlocation", null, rowIndex);
        }
    }

    private static void setBaseLocInfo(IDataModel billModel, Map<Date, DynamicObject> dateDynamicObjectMap, int rowIndex, Date bsed) {
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(dateDynamicObjectMap) && dateDynamicObjectMap.get(bsed) != null) {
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

  /*
   * Supports the adjustment approval bill's detail grid (adjapprdetailentry). It reads each row's
   * salary standard, grade and rank, currency and amount fields, batches them into queries to
   * SalaryStdApplicationService, and writes the results back into row fields and cell colours.
   * Amounts move between the applied currency and the standard's currency using the bill header's
   * exchange table and rate date, through one BillExRateManager per call. setOverStandardType reads
   * dy_amount, which calcDecAdjFinalAmount writes from the logic amount, so the amount must be
   * calculated before the over-standard check can see it. The person count and amount totals in
   * statisticpanel are refreshed separately.
   */

  /**
   * 调薪申请单服务类
   *
   */

  /**
   * Query parameters and results are logged as JSON so the inputs behind each row's outcome can be
   * traced.
   */

  /**
   * Builds one standard-amount query per selected row, keyed by salary standard, standard item,
   * grade and rank, and sends all of them to the service in a single batch. When no row qualifies
   * it returns an empty list without calling the service. Callers match the results back to rows
   * through the union id.
   */
  public static List<StdAmountAndSalaryCountQueryResult> getStdAmountQueryResult(int[] rowIndexs, IDataModel model) {
    // 拼接查询条件
    Set<StdAmountQueryParam> salaryStdAmountParams = new HashSet<>(10);
    for (int rowIndex : rowIndexs) {
      DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);
      Long gradeId = billEntryRow.getLong("dy_grade.id");
      Long rankId = billEntryRow.getLong("dy_rank.id");
      Long salaryStdId = billEntryRow.getLong("dy_salarystd.id");
      Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
      String matchStrategy = billEntryRow.getString("dy_matchstrategy");
      String salaryToGradeAndRankRel = billEntryRow.getString("dy_salargrel");
      // getLong yields 0 for an unset reference, so a row missing its standard item or salary
      // standard is skipped; a query cannot be formed without both.
      if (standardItemId == 0 || salaryStdId == 0) {
        continue;
      }
      // 未设置职等且存在薪酬标准与职等职级的关联关系时，从关联关系中取职等职级
      if (gradeId == 0 && !Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
        // 获取关联表中范围数据
        Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel,
            new com.alibaba.fastjson.TypeReference<Map<Long, List<Long>>>() {
            }, Feature.OrderedField);
        // With no grade set but a relation stored, the service picks a grade and rank from the
        // parsed range according to the row's match strategy.
        SalaryStdApplicationService applicationService = DomainFactory.getInstance(SalaryStdApplicationService.class);
        Pair<Long, Long> minOrMaxGradeAndRankIdFromRel = applicationService.getMinOrMaxGradeAndRankIdFromRel(
            rangeData, salaryStdId, matchStrategy);
        logger.info(
            "getStdAmountQueryResult invoke getMinOrMaxGradeAndRankIdFromRel rowIndex = [{}], rangeData = [{}], salaryStdId = [{}], matchStrategy = [{}], result = [{}]",
            rowIndex, rangeData, salaryStdId, matchStrategy, minOrMaxGradeAndRankIdFromRel);
        // A null grade or rank from the relation becomes 0, so the union id and the parameters
        // never carry null.
        gradeId = minOrMaxGradeAndRankIdFromRel.getKey() == null ? 0L : minOrMaxGradeAndRankIdFromRel.getKey();
        rankId = minOrMaxGradeAndRankIdFromRel.getValue() == null ? 0L : minOrMaxGradeAndRankIdFromRel.getValue();
      }
      // For example, standard 11, item 22, grade 0 and rank 0 give "11_22_0_0", so rows sharing
      // all four values produce parameters with the same id.
      String unionId = String.format("%s_%s_%s_%s", salaryStdId, standardItemId, gradeId, rankId);
      StdAmountQueryParam stdAmountQueryParam = buildStdAmountQueryParam(gradeId, rankId, salaryStdId, standardItemId,
          unionId);
      salaryStdAmountParams.add(stdAmountQueryParam);
    }
    if (salaryStdAmountParams.isEmpty()) {
      return Collections.emptyList();
    }
    SalaryStdApplicationService salaryStdApplicationService = DomainFactory
        .getInstance(SalaryStdApplicationService.class);
    List<StdAmountAndSalaryCountQueryResult> stdAmountAndSalaryCountQueryResults = salaryStdApplicationService
        .queryAmountAndSalaryCount(new ArrayList<>(salaryStdAmountParams));
    logger.info("get stdamount Query Result={}", JSON.toJSONString(stdAmountAndSalaryCountQueryResults));
    return stdAmountAndSalaryCountQueryResults;
  }



  /**
   * Recomputes the over-standard type in two passes. The first pass converts each eligible row's
   * dy_amount into the standard currency and collects one query per row. The second pass finds
   * each row's result by adjustment file and standard item, writes dy_overstandardtype and
   * recolours the cell. A row with no result keeps its current value.
   */
  public static void setOverStandardType(int[] rowIndexs, IFormView formView, IDataModel model) {
    // The attribution type decides both where the standard currency comes from and which rows are
    // eligible below.
    String attributionType = DecAdjApprGridHelper.getAttributionType(model);

    BillExRateManager rateManager = new BillExRateManager();
    // The header's exchange table and rate date apply to every row of the bill.
    long exctableId = formView.getModel().getDataEntity().getLong("exctable.id");
    java.util.Date rateDate = formView.getModel().getDataEntity().getDate("exchangeratedate");
    List<StdOverStandardQueryParam> params = new ArrayList<>(10);

    boolean isMatchSetOverStdTypeFlag = true;
    for (int rowIndex : rowIndexs) {
      // The flag is reset for each row so that an ineligible earlier row does not suppress later
      // ones.
      isMatchSetOverStdTypeFlag = true;
      DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);
      String exceesControl = billEntryRow.getString("dy_excesscontrol");
      // 只有设置有管控规则时才可以执行后续操作
      if (StringUtils.isEmpty(exceesControl)) {
        // A row with no excess-control rule is neither queried nor cleared.
        continue;
      }
      DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
      Long adjFileId = billEntryRow.getLong("dy_adjfile.id");
      Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
      long coefficientVid = billEntryRow.getLong("dy_coefficient.id");
      long adjCurrencyId = billEntryRow.getLong("dy_currency.id");
      long stdCurrencyId;
      // 档案调整时优先取调整前币别作为标准币别
      if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
        // 先获取调整前薪酬时本位币
        Long preCurrencyId = (Long) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow,
            "dy_precurrency_id", "dy_precurrency");
        // For file adjustments, a positive pre-adjustment currency is used as the standard
        // currency. Otherwise the salary standard's own currency is used.
        if (null != preCurrencyId && preCurrencyId > 0) {
          stdCurrencyId = preCurrencyId;
        } else {
          // 若调整前币别为空，获取当前薪酬标准币别
          stdCurrencyId = billEntryRow.getLong("dy_salarystd.currency.id");
        }
      } else {
        stdCurrencyId = billEntryRow.getLong("dy_salarystd.currency.id");
      }
      BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
      String salaryToGradeAndRankRel = billEntryRow.getString("dy_salargrel");

      // Under DEC attribution a salary standard and an amount are enough. Other types also need
      // the grade and rank relation text, because it becomes the person range. A row that fails
      // the check has its over-standard type cleared and is not queried.
      if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
        if (Objects.isNull(salaryStdDyObj) || amount == null) {
          modelSetValueIfExist(model, "dy_overstandardtype", null, rowIndex);
          isMatchSetOverStdTypeFlag = false;
        }
      } else {
        if (Objects.isNull(salaryStdDyObj) || amount == null || (!Objects.isNull(salaryStdDyObj)
            && StringUtils.isEmpty(salaryToGradeAndRankRel))) {
          modelSetValueIfExist(model, "dy_overstandardtype", null, rowIndex);
          isMatchSetOverStdTypeFlag = false;
        }
      }

      if (isMatchSetOverStdTypeFlag) {
        // 获取汇率
        ExchangeRateInfo exchangeRate = DecAdjApprGridHelper.getExchangeRate(rateManager, adjCurrencyId,
            stdCurrencyId, exctableId, rateDate);
        // If the conversion yields null, the row is left out of the query, so the second pass
        // finds no result for it.
        BigDecimal finalAmountOfStdCurrency = DecAdjApprGridHelper.convertAmountByExrate(exchangeRate, amount,
            adjCurrencyId, stdCurrencyId);
        logger.info(
            "set adj cal info rowIndex={}, adjFileId={}, standardItemId={} amount={}, adjCurrencyId={}, stdCurrencyId={}, exchangeRate={}, finalAmountOfStdCurrency={} coefficientVid={}",
            rowIndex, adjFileId, standardItemId, amount, adjCurrencyId, stdCurrencyId, exchangeRate,
            finalAmountOfStdCurrency, coefficientVid);
        if (finalAmountOfStdCurrency == null) {
          continue;
        }
        // The key is the adjustment file plus the standard item; for example, file 5 and item 22
        // give "5_22". The second pass rebuilds the same key to find the row's result.
        String unionId = String.format("%s_%s", adjFileId, standardItemId);
        StdOverStandardQueryParam stdOverStandardQueryParam = new StdOverStandardQueryParam();
        stdOverStandardQueryParam.setCoefficientId(coefficientVid);
        // The relation text is parsed with field order preserved and sent as the person range for
        // the over-standard check.
        Map<Long, List<Long>> personRange = JSON.parseObject(salaryToGradeAndRankRel,
            new com.alibaba.fastjson.TypeReference<Map<Long, List<Long>>>() {
            }, Feature.OrderedField);
        stdOverStandardQueryParam.setPersonRange(personRange);
        stdOverStandardQueryParam.setTabId(salaryStdDyObj.getLong("id"));
        stdOverStandardQueryParam.setItemId(standardItemId);
        stdOverStandardQueryParam.setUnionId(unionId);
        // The amount sent is already in the standard currency, so the service compares it with
        // standard values in the same currency.
        stdOverStandardQueryParam.setAmount(finalAmountOfStdCurrency);
        params.add(stdOverStandardQueryParam);
      }
    }
    logger.info("getOverStandardType params is={}", JSON.toJSONString(params));
    List<StdOverStandardQueryResult> overStandardQueryResults = DomainFactory
        .getInstance(SalaryStdApplicationService.class).getOverStandardType(params);
    // toMap throws IllegalStateException when two results share a union id, so each pair of
    // adjustment file and standard item may appear only once among the queried rows.
    Map<String, StdOverStandardQueryResult> stdOverStandardQueryResultMap = overStandardQueryResults.stream()
        .collect(Collectors.toMap(StdOverStandardQueryResult::getUnionId, Function.identity()));
    logger.info("stdOverStandardQueryResultMap result is={}", JSON.toJSONString(stdOverStandardQueryResultMap));
    // The second pass walks every given row, including skipped ones. A skipped row picks up a
    // result only when a queried row has the same key.
    for (int rowIndex : rowIndexs) {
      DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);
      Long adjFileId = billEntryRow.getLong("dy_adjfile.id");
      Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
      String unionId = String.format("%s_%s", adjFileId, standardItemId);
      StdOverStandardQueryResult stdOverStandardQueryResult = stdOverStandardQueryResultMap.get(unionId);
      // 查询结果不存在时不设置超标类型
      if (stdOverStandardQueryResult == null) {
        continue;
      }
      String overStandardType = stdOverStandardQueryResult.getOverStandardTypeEnum().getCode();
      modelSetValueIfExist(model, "dy_overstandardtype", overStandardType, rowIndex);

      String excessControl = billEntryRow.getString("dy_excesscontrol");
      // The colour depends on the row's rule together with the type just written.
      setColor(formView, rowIndex, excessControl, overStandardType);
    }
  }

  /**
   * Reapplies cell colours from the stored over-standard type without querying. Only rows with
   * both a salary standard and an excess-control rule are coloured.
   */
  public static void setOverStdTypeColumnColor(int[] rowIndexs, IFormView formView, IDataModel model) {
    for (int rowIndex : rowIndexs) {
      DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);
      String excessControl = billEntryRow.getString("dy_excesscontrol");
      DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
      String overStandardType = billEntryRow.getString("dy_overstandardtype");
      if (!Objects.isNull(salaryStdDyObj) && StringUtils.isNotEmpty(excessControl)) {
        setColor(formView, rowIndex, excessControl, overStandardType);
      }
    }
  }

  /**
   * A within-limit type is always black. Any other type, including null, is red when the rule is
   * CANNOT_EXCCONTROL and coral for every other rule value.
   */
  private static void setColor(IFormView formView, int rowIndex, String excessControl, String overStandardType) {
    List<CellStyle> cellStyleList = null;
    IClientViewProxy proxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
    if (ExcessControlEnum.CANNOT_EXCCONTROL.getCode().equals(excessControl)) {
      //设置黑色和红色
      if (OverStandardTypeEnum.WITHIN_LIMIT.getCode().equals(overStandardType)) {
        cellStyleList = setCellStyles(rowIndex, "#000000");
      } else {
        cellStyleList = setCellStyles(rowIndex, "#FF0000");
      }
    } else {
      //设置黑色和珊瑚色
      if (OverStandardTypeEnum.WITHIN_LIMIT.getCode().equals(overStandardType)) {
        cellStyleList = setCellStyles(rowIndex, "#000000");
      } else {
        cellStyleList = setCellStyles(rowIndex, "#FC8555");
      }
    }
    // The styles are sent to the client as a method call on the adjapprdetailentry grid control.
    ClientActions.createCellStyle().addAll(cellStyleList).invokeControlMethod(proxy, "adjapprdetailentry");
  }

  /**
   * Returns a single style that colours only the dy_overstandardtype cell of the given row.
   */
  private static List<CellStyle> setCellStyles(int rowIndex, String colorCode) {
    List<CellStyle> cellStyleList = new ArrayList<>();
    CellStyle cellStyle = new CellStyle();
    cellStyle.setRow(rowIndex);
    cellStyle.setFieldKey("dy_overstandardtype");
    cellStyle.setForeColor(colorCode);
    cellStyleList.add(cellStyle);
    return cellStyleList;
  }

  /**
   * Looks up the person count by the bill's primary key, which is cast to Long. It shows the count
   * in the personnum label, stores it in totalperson, then refreshes statisticpanel.
   */
  public static void showPersonNumber(IFormView billView) {
    // 获取 model 对象
    IDataModel billModel = billView.getModel();
    Object pkValue = billModel.getDataEntity().getPkValue();
    int adjApprPersonCount = DecAdjApprGridHelper.getAdjApprPersonCount((Long) pkValue);
    Label personNum = billView.getControl("personnum");
    personNum.setText(String.valueOf(adjApprPersonCount));
    billView.getModel().getDataEntity(true).set("totalperson", adjApprPersonCount);
    billView.updateView("statisticpanel");
  }

  /**
   * The formatted totals are sorted and joined with "+": entries "A" and "B" show "A+B", and no
   * entries show "0". The raw totals map is cached as JSON under amountResultMap in the page
   * cache.
   */
  public static void formatAmountResult(IFormView billView) {
    // 获取 model 对象
    IDataModel billModel = billView.getModel();
    Map<String, BigDecimal> amountResultMap = DecAdjApprGridHelper.getAmountResultList(billModel);
    List<String> amountResultList = DecAdjApprGridHelper.getFormatAmountResult(amountResultMap, billModel);
    Collections.sort(amountResultList);
    Label totalAmount = billView.getControl("adjtotalamount");
    if (CollectionUtils.isEmpty(amountResultList)) {
      totalAmount.setText("0");
    } else {
      totalAmount.setText(StringUtils.join(amountResultList.toArray(), "+"));
    }
    billView.updateView("statisticpanel");
    billView.getPageCache().put("amountResultMap", JSON.toJSONString(amountResultMap));
  }

  /**
   * 根据逻辑调薪金额与汇率计算明细最终调薪金额
   * @param rowIndexs 行索引
   * @param model 模型
   * @param invokeType 调用类型，分录导入时不回写最终调薪金额
   */
  public static void calcDecAdjFinalAmount(int[] rowIndexs, IDataModel model, String invokeType) {
    // Rows without a salary standard are left untouched. For the others, the final amount comes
    // from the logic amount: with the same currency it is copied as is, and with different
    // currencies a rate is looked up, stored on the row and applied.
    DynamicObject billEntity = model.getDataEntity(true);
    BillExRateManager rateManager = new BillExRateManager();
    for (int rowIndex : rowIndexs) {
      DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);
      DynamicObject salaryStdDynamicObject = billEntryRow.getDynamicObject("dy_salarystd");
      if (salaryStdDynamicObject != null) {
        BigDecimal logicAmount = billEntryRow
            .getBigDecimal(DecAdjApprCreateGridHelper.buildKey(DecAdjApprConstants.KEY_AMOUNTLOGIC));

        BigDecimal finalAmount = null;
        if (logicAmount != null) {
          // 获取薪酬标准币别和申请币别
          long stdCurrency = salaryStdDynamicObject.getLong("currency.id");
          long decCurrency = billEntryRow.getLong("dy_currency.id");
          int decCurrencyScale = billEntryRow.getInt("dy_currency.amtprecision");
          // With equal currencies no conversion is needed, so any stored rate is cleared.
          if (stdCurrency == decCurrency) {
            finalAmount = logicAmount;
            modelSetValueIfExist(model, "dy_exratevalue", null, rowIndex);
          } else if (stdCurrency > 0 && decCurrency > 0) {
            long exctableId = billEntity.getLong("exctable.id");
            Date rateDate = billEntity.getDate("exchangeratedate");
            // The lookup runs only when both currencies, the exchange table and the rate date are
            // all set. Otherwise no new rate is stored, and the rate already on the row is used
            // below.
            if (decCurrency > 0 && stdCurrency > 0 && exctableId > 0 && rateDate != null) {
              ExchangeRateInfo exrateInfo = rateManager
                  .getExRate(new ExRateKey(decCurrency, stdCurrency, rateDate.getTime(), exctableId));
              if (exrateInfo != null) {
                Boolean quoteType = exrateInfo.getQuoteType();
                BigDecimal exchangeRate = exrateInfo.getExchangeRate();
                if (exchangeRate != null && model != null) {
                  modelSetValueIfExist(model, "dy_exratevalue", exchangeRate, rowIndex);
                  modelSetValueIfExist(model, "dy_quotetype", quoteType, rowIndex);
                }
              } else {
                if (model != null) {
                  // No rate exists for this currency pair and date, so the stored rate is cleared
                  // and the final amount stays null.
                  modelSetValueIfExist(model, "dy_exratevalue", null, rowIndex);
                }
              }
            }
            // The rate is read back from the row, so it is either the one just stored or one kept
            // from earlier.
            BigDecimal exrateValue = billEntryRow.getBigDecimal("dy_exratevalue");
            boolean quoteType = billEntryRow.getBoolean("dy_quotetype");
            // A missing or zero rate leaves finalAmount null, which then clears dy_amount. A zero
            // rate is also rejected because dividing by it would throw.
            if (exrateValue != null && exrateValue.compareTo(BigDecimal.ZERO) != 0) {
              // When quoteType is true the logic amount is divided by the rate; when false it is
              // multiplied. Both round half up to the applied currency's precision. For example,
              // logic amount 100, rate 7 and precision 2 give 14.29 when dividing and 700.00 when
              // multiplying.
              if (quoteType) {
                BigDecimal exrateCurrent = logicAmount.divide(exrateValue, decCurrencyScale, RoundingMode.HALF_UP);
                finalAmount = exrateCurrent;
              } else {
                BigDecimal exrateCurrent = logicAmount.multiply(exrateValue).setScale(decCurrencyScale, RoundingMode.HALF_UP);
                finalAmount = exrateCurrent;
              }
            }
          }
        }
        if (StringUtils.isNotBlank(invokeType) && "decEntryImport".equals(invokeType)) {
          continue;
        }
        // A null final amount, from a missing logic amount, currency or rate, is written too,
        // which clears the row's dy_amount.
        modelSetValueIfExist(model, "dy_amount", finalAmount, rowIndex);
      }
    }
  }

    /*
     * Fills the calculated salary columns and the previous-adjustment columns of rows in the
     * adjapprdetailentry entry, and sets which editable columns each row allows. setCalcFieldAfter
     * looks up standard-table amounts for the given row indexes in one batch, matches each row to a
     * result by a composite union id, converts the interval minimum, maximum and middle into the row
     * currency, and writes the ratio and permeability back. setLastAdjInfo does a similar batch lookup
     * of the latest decided adjustment per adjustment file and standard item. The
     * setFieldEnableWithCalcType overloads read each row's dy_calctype and switch between the ratio,
     * amount and grade/rank key groups. All model writes go through modelSetValueIfExist, so a key the
     * model does not hold does not stop the rest of the row.
     */

    /**
     * Grid keys built through buildKey and grouped by calculation type: the ratio range keys here,
     * the amount keys next, and grade and rank in enableFields. setFieldEnableWithCalcType enables
     * one group per row and disables the others.
     */

    /**
     * Recomputes dy_salarypercent, dy_salaryseeprate, dy_intervalmin, dy_intervalmax and
     * dy_stdmiddlevalue for the given rows. Rows without a standard item or salary standard, and
     * rows whose union id has no query result, are left untouched.
     */
    public static void setCalcFieldAfter(int[] rowIndexes, IDataModel model) {
        DynamicObject billEntity = (DynamicObject) model.getDataEntity(true);
        BigDecimal salaryPercent = null;
        BigDecimal salarySeeprate = null;
        BigDecimal stdIntervalMin = null;
        BigDecimal stdIntervalMax = null;
        BigDecimal stdMiddleValue = null;
        BillExRateManager rateManager = new BillExRateManager();
        // The exchange table and rate date come from the bill header and are shared by every row
        // in the loop.
        long exctableId = billEntity.getLong("exctable.id");
        Date rateDate = billEntity.getDate("exchangeratedate");

        // 查询标准值数据
        List<StdAmountAndSalaryCountQueryResult> stdAmountAndSalaryCountQueryResult = getStdAmountQueryResult(rowIndexes, model);
        // Indexes the batch result by union id. When two results share an id, the merge function
        // keeps the first one.
        Map<String, StdAmountAndSalaryCountQueryResult> salaryCountQueryResultMap = stdAmountAndSalaryCountQueryResult.stream().collect(Collectors.toMap(StdAmountAndSalaryCountQueryResult::getUnionId, Function.identity(), (key1, key2) -> key1));
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long currencyId = billEntryRow.getLong("dy_currency.id");
            long stdCurrencyId = billEntryRow.getLong("dy_salarystd.currency.id");
            Long gradeId = (Long) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_grade.id", "dy_grade");
            // A missing grade or rank is stored as 0, which also becomes the grade or rank part of
            // the union id.
            gradeId = gradeId == null ? 0 : gradeId;
            Long rankId = (Long) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_rank.id", "dy_rank");
            rankId = rankId == null ? 0 : rankId;
            Long salaryStdId = billEntryRow.getLong("dy_salarystd.id");
            Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
            //获取指定薪酬标准表预计金额时使用的人员范围和匹配规则这两个字段组装的数据
            String matchStrategy = billEntryRow.getString("dy_matchstrategy");
            String personRange = billEntryRow.getString("dy_salargrel");

            // An id of 0 means the reference is empty, so both the salary standard and the
            // standard item must be set before anything is calculated.
            if(standardItemId != 0 && salaryStdId != 0){
                // With no grade on the row, the grade and rank are taken from the person-range
                // JSON in dy_salargrel and the dy_matchstrategy rule instead.
                if(gradeId == 0 && !Strings.isNullOrEmpty(personRange)){
                    // Parses the JSON into a map of Long to a list of Long ids. OrderedField keeps
                    // the keys in their JSON order, which the service may depend on when choosing
                    // a min or max.
                    Map<Long, List<Long>> rangeData = JSON.parseObject(personRange, new TypeReference<Map<Long, List<Long>>>() {}, Feature.OrderedField);
                    Pair<Long, Long> minOrMaxGradeAndRankIdFromRel = ((SalaryStdApplicationService)DomainFactory.getInstance(SalaryStdApplicationService.class)).getMinOrMaxGradeAndRankIdFromRel(rangeData, salaryStdId, matchStrategy);
                    logger.info("setCalcFieldAfter invoke getMinOrMaxGradeAndRankIdFromRel rowIndex = [{}], rangeData = [{}], salaryStdId = [{}], matchStrategy = [{}], result = [{}]",
                            rowIndex,
                            rangeData,
                            salaryStdId,
                            matchStrategy,
                            minOrMaxGradeAndRankIdFromRel);
                    // A null side of the returned pair falls back to 0, so a row with no match
                    // still builds a union id.
                    gradeId = minOrMaxGradeAndRankIdFromRel.getKey() == null ? 0 : minOrMaxGradeAndRankIdFromRel.getKey();
                    rankId = minOrMaxGradeAndRankIdFromRel.getValue() == null ? 0 : minOrMaxGradeAndRankIdFromRel.getValue();
                }
                // The key must use the same layout as the query's union ids. For example, standard
                // 10, item 20, grade 3 and rank 5 give "10_20_3_5".
                String unionId = String.format("%s_%s_%s_%s", salaryStdId, standardItemId, gradeId, rankId);
                StdAmountAndSalaryCountQueryResult stdAmountQueryResult = salaryCountQueryResultMap.get(unionId);
                // With no standard data for this combination, the row keeps its earlier calculated
                // values.
                if(stdAmountQueryResult == null){continue;}

                BigDecimal intervalMin = stdAmountQueryResult.getGradeMinAmount();
                BigDecimal intervalMax = stdAmountQueryResult.getGradeMaxAmount();
                BigDecimal middleValue = stdAmountQueryResult.getGradeMiddleAmount();
                BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");

                // Defaults to 1 when the row has no coefficient.
                BigDecimal coefficientValue = getCoefficientValue(billEntryRow);
                // A null bound becomes ZERO and is not converted. Otherwise the standard amount is
                // passed with the standard currency, the row currency, the exchange table and the
                // rate date so it can be compared with dy_amount.
                stdIntervalMin = intervalMin == null ? BigDecimal.ZERO
                     : DecAdjApprGridHelper.convertAmountByExrate(rateManager, intervalMin, amount, stdCurrencyId, currencyId, exctableId, rateDate,
                        true);
                stdIntervalMax = intervalMax == null ? BigDecimal.ZERO
                    : DecAdjApprGridHelper.convertAmountByExrate(rateManager, intervalMax, amount, stdCurrencyId, currencyId, exctableId, rateDate,
                        true);
                stdMiddleValue = middleValue == null ? BigDecimal.ZERO
                    : DecAdjApprGridHelper.convertAmountByExrate(rateManager, middleValue, amount, stdCurrencyId, currencyId, exctableId, rateDate,
                        true);
                // The ratio uses the converted middle value. The permeability uses the converted
                // minimum and maximum, and both apply the coefficient.
                salaryPercent = SalaryStdCalculateHelper.calcSalaryRatioNew(amount, stdMiddleValue, coefficientValue);
                salarySeeprate = SalaryStdCalculateHelper.calcSalaryPermeability(amount, stdIntervalMin, stdIntervalMax, coefficientValue);
                logger.info("adjentry cal stdIntervalMin={}, stdIntervalMax={}, salaryPercent={}, salarySeeprate={}, stdMiddleValue={}", stdIntervalMin,
                        stdIntervalMax, salaryPercent, salarySeeprate, stdMiddleValue);
                // The converted interval values are written back as well, so they show in the row
                // currency next to the results.
                modelSetValueIfExist(model, "dy_salarypercent", salaryPercent, rowIndex);
                modelSetValueIfExist(model, "dy_salaryseeprate", salarySeeprate, rowIndex);
                modelSetValueIfExist(model, "dy_intervalmin", stdIntervalMin, rowIndex);
                modelSetValueIfExist(model, "dy_intervalmax", stdIntervalMax, rowIndex);
                modelSetValueIfExist(model, "dy_stdmiddlevalue", stdMiddleValue, rowIndex);
            }
        }
    }

    /**
     * Packs one row's grade, rank, standard table, item and union id into a query parameter. The
     * union id lets each result be matched back to its row.
     */
    private static StdAmountQueryParam buildStdAmountQueryParam(Long gradeId, Long rankId, Long salaryStdId,
        Long standardItemId, String unionId) {
        StdAmountQueryParam stdAmountQueryParam = new StdAmountQueryParam();
        stdAmountQueryParam.setGradeId(gradeId);
        stdAmountQueryParam.setRankId(rankId);
        stdAmountQueryParam.setStdTabId(salaryStdId);
        stdAmountQueryParam.setItemId(standardItemId);
        stdAmountQueryParam.setUnionId(unionId);
        return stdAmountQueryParam;
    }
    /**
     * Returns the coefficientvalue of the row's dy_coefficient, or ONE when SWCBaseUtils treats
     * that reference as empty.
     */
    private static BigDecimal getCoefficientValue(DynamicObject billEntryRow) {
        DynamicObject coefficientDyobj = billEntryRow.getDynamicObject("dy_coefficient");
        BigDecimal coefficientvalue = BigDecimal.ONE;
        if (!SWCBaseUtils.isEmpty(coefficientDyobj)) {
            coefficientvalue = coefficientDyobj.getBigDecimal("coefficientvalue");
        }
        return coefficientvalue;
    }

    /**
     * For RATIO, AMOUNT and GRADE_RANK rows, enables only the matching key group and disables the
     * other two. Rows with any other calc type are not changed.
     */
    public static void setFieldEnableWithCalcType(int[] rowIndexes, IDataModel model, IFormView view) {
        for (int index : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", index);
            CalcType calctype = CalcType.getByCode(billEntryRow.getString("dy_calctype"));
            if (CalcType.RATIO == calctype) {
                setEnable(view, Boolean.TRUE, index, ratioEnableFields.toArray(new String[0]));
                setEnable(view, Boolean.FALSE, index, amountEnableFields.toArray(new String[0]));
                setEnable(view, Boolean.FALSE, index, enableFields.toArray(new String[0]));
            } else if (CalcType.AMOUNT == calctype) {
                setEnable(view, Boolean.TRUE, index, amountEnableFields.toArray(new String[0]));
                setEnable(view, Boolean.FALSE, index, ratioEnableFields.toArray(new String[0]));
                setEnable(view, Boolean.FALSE, index, enableFields.toArray(new String[0]));
            } else if (CalcType.GRADE_RANK == calctype) {
                setEnable(view, Boolean.TRUE, index, enableFields.toArray(new String[0]));
                setEnable(view, Boolean.FALSE, index, ratioEnableFields.toArray(new String[0]));
                setEnable(view, Boolean.FALSE, index, amountEnableFields.toArray(new String[0]));
            }
        }
    }

    /**
     * Same switch, but the caller supplies the range and amount key lists, and the amount
     * parameter hides the static field of the same name. Only RATIO and AMOUNT are handled, so
     * GRADE_RANK rows keep their current enable state.
     */
    public static void setFieldEnableWithCalcType(int[] rowIndexes, List<String> rangeEnableFields, List<String> amountEnableFields,
        IDataModel model, IFormView view) {
        for (int index : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", index);
            CalcType calctype = CalcType.getByCode(billEntryRow.getString("dy_calctype"));
            if (CalcType.RATIO == calctype) {
                setEnable(view, Boolean.TRUE, index, rangeEnableFields.toArray(new String[0]));
                setEnable(view, Boolean.FALSE, index, amountEnableFields.toArray(new String[0]));
                setEnable(view, Boolean.FALSE, index, enableFields.toArray(new String[0]));
            } else if (CalcType.AMOUNT == calctype) {
                setEnable(view, Boolean.TRUE, index, amountEnableFields.toArray(new String[0]));
                setEnable(view, Boolean.FALSE, index, rangeEnableFields.toArray(new String[0]));
                setEnable(view, Boolean.FALSE, index, enableFields.toArray(new String[0]));
            }
        }
    }

    /**
     * Copies the latest decided salary of each row's adjustment file and standard item into the
     * dy_pre fields.
     */
    public static void setLastAdjInfo(int[] rowIndexes, IDataModel billModel){
        List<LastDecAdjSalaryParam> params = getLastSalaryParams(rowIndexes, billModel);

        AdjFileApplicationService service = (AdjFileApplicationService) DomainFactory.getInstance(AdjFileApplicationService.class);
        // The result is keyed first by adjustment file id and then by standard item id. The field
        // list names the properties read below.
        Map<Long, Map<Long, DynamicObject>> latestDecAdjSalary = service.getLastDecAdjSalary(
                "id,standarditem.id,salaryadjfile.id,datastatus,enable,bsed,bsled,salarystd,grade,rank,currency,amount,frequency,salarypercent,salaryseeprate,amountstdrange,salargrel",
                params);

        for(int rowIndex : rowIndexes){
            DynamicObject rowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long fileId = rowEntity.getLong("dy_adjfile.id");
            long itemId = rowEntity.getLong("dy_standarditem.id");
            // Rows with no adjustment file are skipped and keep whatever dy_pre values they
            // already had.
            if(fileId > 0){
                // Both map levels must contain a record, and the item id must be positive, before
                // any previous value is copied.
                if(itemId > 0 && latestDecAdjSalary.get(fileId) != null && latestDecAdjSalary.get(fileId).get(itemId) != null){
                    DynamicObject lastSalaryObj = latestDecAdjSalary.get(fileId).get(itemId);
                    modelSetValueIfExist(billModel, "dy_presalarystd", lastSalaryObj.getDynamicObject("salarystd"), rowIndex);
                    modelSetValueIfExist(billModel, "dy_pregrade", lastSalaryObj.getDynamicObject("grade"), rowIndex);
                    modelSetValueIfExist(billModel, "dy_prerank", lastSalaryObj.getDynamicObject("rank"), rowIndex);
                    modelSetValueIfExist(billModel, "dy_precurrency", lastSalaryObj.getDynamicObject("currency"), rowIndex);
                    modelSetValueIfExist(billModel, "dy_presalary", lastSalaryObj.getBigDecimal("amount"), rowIndex);
                    modelSetValueIfExist(billModel, "dy_prefrequency", lastSalaryObj.getDynamicObject("frequency"), rowIndex);
                    modelSetValueIfExist(billModel, "dy_presalarypercent", lastSalaryObj.getBigDecimal("salarypercent"), rowIndex);
                    modelSetValueIfExist(billModel, "dy_presalaryseeprate", lastSalaryObj.getBigDecimal("salaryseeprate"), rowIndex);
                    modelSetValueIfExist(billModel, "dy_preamountstdrange", lastSalaryObj.getString("amountstdrange"), rowIndex);
                }else{
                    modelSetValueIfExist(billModel, "dy_presalarystd", null, rowIndex);
                    modelSetValueIfExist(billModel, "dy_pregrade", null, rowIndex);
                    modelSetValueIfExist(billModel, "dy_prerank", null, rowIndex);
                    modelSetValueIfExist(billModel, "dy_precurrency", null, rowIndex);
                    modelSetValueIfExist(billModel, "dy_presalary", null, rowIndex);
                    modelSetValueIfExist(billModel, "dy_prefrequency", null, rowIndex);
                    modelSetValueIfExist(billModel, "dy_presalarypercent", null, rowIndex);
                    modelSetValueIfExist(billModel, "dy_presalaryseeprate", null, rowIndex);
                    modelSetValueIfExist(billModel, "dy_preamountstdrange", null, rowIndex);
                }
            }
        }
    }

    /**
     * Passes the write to DynamicObjectValueHelper so that keys the model lacks do not fail the
     * write.
     */
    public static void modelSetValueIfExist(IDataModel billModel, String key, Object value, int rowIndex) {
        DynamicObjectValueHelper.modelSetValueIfExist(billModel, key, value, rowIndex);
    }

    /**
     * Any non-null processDefinitionId custom parameter on the show parameter counts as an audit
     * view, whatever its value.
     */
    public static boolean isAuditView(FormShowParameter parameter) {
        Object processParam = parameter.getCustomParam("processDefinitionId");
        return processParam != null;
    }

    /*
     * Recomputes derived salary fields on rows of the "adjapprdetailentry" grid, and adjusts the bill
     * form's controls by attribution type and bill status. The row recalculation makes three passes
     * over the same row indexes. The first gathers standard-table/item pairs to ask which items use
     * rank. The second converts each row's amount into the standard's currency and builds match and
     * range-name requests. The third writes grade, rank, interval, ratio and permeability values back
     * through the model. Requests and results are tied together by a "fileId_itemId" key, while the
     * other methods only toggle visibility and rewrite titles, labels and tips.
     */

    /**
     * Holds only static helpers; the logger is the only field, so no state is shared between calls.
     */

    /**
     *
     * @param rowIndexes              薪酬调整明细实体行索引
     * @param model                   单据页面模型
     */
    public static void setAdjCalcFieldAfter(int[] rowIndexes, IDataModel model){
        // With no detail rows at all, nothing is read or written, even for the given indexes.
        DynamicObjectCollection billEntryRows = model.getEntryEntity("adjapprdetailentry");
        if (CollectionUtils.isEmpty(billEntryRows)) {
            return;
        }
        // The header supplies the exchange-rate table and rate date used for every conversion
        // below, in both directions.
        DynamicObject billEntity = model.getDataEntity(true);

        // One manager is shared by all rows and by both the forward and the reverse conversion.
        BillExRateManager rateManager = new BillExRateManager();
        long exctableId = billEntity.getLong("exctable.id");
        Date rateDate = billEntity.getDate("exchangeratedate");

        // Both request lists are filled in the second pass and each is sent once to its service
        // afterwards.
        List<SalaryCountAmountMatchParam> params = new ArrayList(10);
        List<StdRangeNameFormatParam> amountstdrangeParams = new ArrayList(10);
        SalaryCountAmountMatchParam salaryCountAmountMatchParam = null;
        //查询薪酬模型中薪酬项目使用职等职级标识
        Map<Long, List<Long>> stdItemMap = Maps.newHashMapWithExpectedSize(rowIndexes.length);
        // First pass groups only rows with a positive standard table and item id; an item repeated
        // across rows appears more than once in its table's list.
        for (int rowIndex : rowIndexes) {
            DynamicObject row = (DynamicObject) model.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long stdTableId = row.getLong("dy_salarystd.id");
            long itemId = row.getLong("dy_standarditem.id");
            if(stdTableId > 0 && itemId > 0){
                stdItemMap.computeIfAbsent(stdTableId, val -> Lists.newArrayListWithCapacity(8)).add(itemId);
            }
        }
        SalaryStdApplicationService stdService = (SalaryStdApplicationService) DomainFactory.getInstance(SalaryStdApplicationService.class);
        // The result is indexed by standard table id, then item id, to a flag that is read when
        // building range-name requests.
        Map<Long, Map<Long, Boolean>> openRankMap = stdService.getSalaryItemUseRankFlag(stdItemMap);
        // Second pass creates one request object per row, but adds it to params only when the
        // conditions below hold, so some rows end up with no match request.
        for (int rowIndex : rowIndexes) {
            salaryCountAmountMatchParam = new SalaryCountAmountMatchParam();
            DynamicObject row = (DynamicObject) model.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long fileId = row.getLong("dy_adjfile.id");
            long itemId = row.getLong("dy_standarditem.id");
            long coefficientVid = row.getLong("dy_coefficient.id");
            long stdTableId = row.getLong("dy_salarystd.id");

            long adjCurrencyId = row.getLong("dy_currency.id");
            String matchStrategy = row.getString("dy_matchstrategy");
            String isMatchGradeRankVal = row.getString("dy_ismatchgraderank");
            long stdCurrencyId = row.getLong("dy_salarystd.currency.id");
            Map<Long,List<Long>> matchRangeMap = null;

            // The field is optional on the entry type, so its presence is checked first. When it
            // exists but is blank, the row is skipped with continue: it gets neither a range-name
            // request nor a match request, and later finds no match result.
            if (row.getDataEntityType().getProperties().containsKey("dy_salargrel")){
                String salaryToGradeAndRankRel = row.getString("dy_salargrel");
                if (StringUtils.isBlank(salaryToGradeAndRankRel)) {
                    continue;
                }
                // The JSON maps ids to lists of ids; OrderedField keeps the key order of the
                // stored text.
                matchRangeMap = JSON.parseObject(salaryToGradeAndRankRel, new TypeReference<Map<Long,List<Long>>>() {},Feature.OrderedField);
                StdRangeNameFormatParam subParam = new StdRangeNameFormatParam();
                // The key joins file and item ids, so file 1001 and item 7 give "1001_7"; the same
                // format is used for the match request and for both lookups in the last pass.
                subParam.setUnionId(String.format("%s_%s", fileId, itemId));
                subParam.setStdTableId(stdTableId);
                subParam.setRangeData(matchRangeMap);
                boolean isUseRank = false;
                // Use of rank stays false unless the service returned a flag for this exact table
                // and item.
                if(MapUtils.isNotEmpty(openRankMap) && MapUtils.isNotEmpty(openRankMap.get(stdTableId)) && ObjectUtils.isNotEmpty(openRankMap.get(stdTableId).get(itemId)) ){
                    isUseRank = openRankMap.get(stdTableId).get(itemId);
                }
                subParam.setUseRank(isUseRank);
                amountstdrangeParams.add(subParam);
            }


            BigDecimal finalAmount = row.getBigDecimal("dy_amount");
            // The rate goes from adjustment currency to the standard's currency, because matching
            // is done against the standard table in its own currency.
            ExchangeRateInfo exchangeRate = DecAdjApprGridHelper.getExchangeRate(rateManager, adjCurrencyId, stdCurrencyId, exctableId, rateDate);
            BigDecimal finalAmountOfStdCurrency = DecAdjApprGridHelper.convertAmountByExrate(exchangeRate, finalAmount, adjCurrencyId, stdCurrencyId);

            // A match request is queued only when conversion yields an amount and both ids are
            // positive; otherwise no result exists for the row and its grade stays null in the
            // last pass.
            if (finalAmountOfStdCurrency != null && stdTableId > 0 && itemId > 0) {
                salaryCountAmountMatchParam.setStdTableId(stdTableId);
                salaryCountAmountMatchParam.setItemId(itemId);
                salaryCountAmountMatchParam.setCoeficientVid(coefficientVid);
                salaryCountAmountMatchParam.setAmount(finalAmountOfStdCurrency);
                salaryCountAmountMatchParam.setUnionId(String.format("%s_%s", fileId, itemId));
                salaryCountAmountMatchParam.setisMatchGradeRank(isMatchGradeRankVal);
                salaryCountAmountMatchParam.setMatchStrategy(matchStrategy);
                // Grade/rank range info is attached only for rows whose dy_salargrel field exists
                // and was parsed.
                if(matchRangeMap != null){
                    salaryCountAmountMatchParam.setGradeRankInfo(matchRangeMap);
                }
                params.add(salaryCountAmountMatchParam);
            }
        }
        //调用接口获取对应职级
        SalaryStdApplicationService salaryStdApplicationService = (SalaryStdApplicationService) DomainFactory.getInstance(SalaryStdApplicationService.class);
        List<SalaryCountAmountMatchResult> salaryCountAmountMatchResults = salaryStdApplicationService.matchTableRangeBySalaryCountOrAmount(params);
        logger.info("salary count amount match params={}, results={}", JSON.toJSONString(params), JSON.toJSONString(salaryCountAmountMatchResults));
        // Collectors.toMap throws IllegalStateException when two results share a unionId, so each
        // file and item pair must occur at most once among the matched rows.
        Map<String, SalaryCountAmountMatchResult> salaryCountAmountMatchResultMap = salaryCountAmountMatchResults.stream().collect(Collectors.toMap(SalaryCountAmountMatchResult::getUnionId, Function.identity()));

        // Range display names come back keyed by the same unionId string.
        Map<String, String> stdRangeNames = SalaryStdQueryService.get().getStdRangeNameByRangeId(amountstdrangeParams);
        // Third pass runs for every given index, including rows skipped in the second pass, and
        // writes the results back to the model.
        for (int rowIndex : rowIndexes) {
            DynamicObject row = (DynamicObject) model.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long fileId = row.getLong("dy_adjfile.id");
            long itemId = row.getLong("dy_standarditem.id");
            String calcTypeCode = row.getString("dy_calctype");
            CalcType calcType = CalcType.getByCode(calcTypeCode);
            // Only the AMOUNT and RATIO calc types derive grade and rank from the amount. For
            // other or unknown codes, the interval values already on the row are kept and only
            // ratio and permeability are refreshed.
            boolean needCalcGradeRankByAmount = calcType != null && (calcType == CalcType.AMOUNT || calcType == CalcType.RATIO);
            String unionKey = String.format("%s_%s", fileId, itemId);

            long adjCurrencyId = row.getLong("dy_currency.id");
            long stdCurrencyId = row.getLong("dy_salarystd.currency.id");
            BigDecimal finalAmount = row.getBigDecimal("dy_amount");
            BigDecimal coefficientValue = getCoefficientValue(row);

            SalaryCountAmountMatchResult salaryCountAmountMatchResult = salaryCountAmountMatchResultMap.get(unionKey);
            Long afterGradeId = null, afterRankId = null;
            //调换后区间根据人员调整后的薪酬查询
            BigDecimal afterStdIntervalMin = (BigDecimal) DynamicObjectValueHelper.modelGetValueIfExist(model, "dy_intervalmin", rowIndex, "dy_intervalmin");
            // These start from the row's current values where the fields exist, and they feed the
            // ratio and permeability for rows that are not amount-based.
            BigDecimal afterStdIntervalMax = (BigDecimal) DynamicObjectValueHelper.modelGetValueIfExist(model, "dy_intervalmax", rowIndex, "dy_intervalmax");
            BigDecimal afterStdMiddleValue = (BigDecimal) DynamicObjectValueHelper.modelGetValueIfExist(model, "dy_stdmiddlevalue", rowIndex, "dy_stdmiddlevalue");
            String amountStdRangeName = null;
            String amountstdrange = null;
            //按金额时，明细取后薪的值
            if (needCalcGradeRankByAmount) {
                // These are cleared first so that, when there is no match result, the interval
                // fields are written as null instead of keeping their old values.
                afterStdIntervalMin = null;
                afterStdIntervalMax = null;
                afterStdMiddleValue = null;
                if (salaryCountAmountMatchResult != null) {
                    afterGradeId = salaryCountAmountMatchResult.getGradeId();
                    afterRankId = salaryCountAmountMatchResult.getRankId();
                    logger.info("afterGradeId is:{},afterRankId is:{}"
                            , afterGradeId, afterRankId);
                    //薪酬标准金额等级的区间，收到为标准币种，转为本地币显示
                    Map<Long, Map<String, BigDecimal>> gradeIntervalInfo = salaryCountAmountMatchResult.getGradeIntervalInfo();
                    // Interval info is keyed by grade id, and its amounts are in the standard's
                    // currency.
                    Map<String, BigDecimal> gradeIntervalInfoMap = gradeIntervalInfo.get(afterGradeId);
                    // The rate here runs the opposite way, from standard currency to adjustment
                    // currency, so that intervals show in the same currency as the row's amount.
                    ExchangeRateInfo rateInfo = DecAdjApprGridHelper.getExchangeRate(rateManager, stdCurrencyId, adjCurrencyId, exctableId, rateDate);
                    if (MapUtils.isNotEmpty(gradeIntervalInfoMap)) {
                        // A missing bound becomes zero rather than null; for example, a grade
                        // without gradeMax gets an upper bound of 0, and that zero then feeds the
                        // permeability calculation.
                        afterStdIntervalMin = gradeIntervalInfoMap.get("gradeMin") == null ? BigDecimal.ZERO : DecAdjApprGridHelper.convertAmountByExrate(rateInfo, gradeIntervalInfoMap.get("gradeMin"), stdCurrencyId, adjCurrencyId);
                        afterStdIntervalMax = gradeIntervalInfoMap.get("gradeMax") == null ? BigDecimal.ZERO : DecAdjApprGridHelper.convertAmountByExrate(rateInfo, gradeIntervalInfoMap.get("gradeMax"), stdCurrencyId, adjCurrencyId);
                        afterStdMiddleValue = gradeIntervalInfoMap.get("gradeMiddle") == null ? BigDecimal.ZERO : DecAdjApprGridHelper.convertAmountByExrate(rateInfo, gradeIntervalInfoMap.get("gradeMiddle"), stdCurrencyId, adjCurrencyId);
                    }
                }

                //字段存在时才取值
                if (row.getDataEntityType().getProperties().containsKey("dy_salargrel")) {
                     // The raw JSON of grade/rank ranges is copied unchanged into
                     // dy_amountstdrange, while its display text comes from the range-name lookup.
                     amountstdrange = row.getString("dy_salargrel");
                }
                // A name is used only when the lookup returned a non-blank value for this row's
                // key; otherwise the display field is written as null.
                if (MapUtils.isNotEmpty(stdRangeNames) && StringUtils.isNotBlank(stdRangeNames.get(unionKey))) {
                    amountStdRangeName = stdRangeNames.get(unionKey);
                }
                // All seven fields are written even when their values are null, which clears them
                // when matching produced nothing.
                modelSetValueIfExist(model, "dy_grade", afterGradeId, rowIndex);
                modelSetValueIfExist(model, "dy_rank", afterRankId, rowIndex);
                modelSetValueIfExist(model, "dy_intervalmin", afterStdIntervalMin, rowIndex);
                modelSetValueIfExist(model, "dy_intervalmax", afterStdIntervalMax, rowIndex);
                modelSetValueIfExist(model, "dy_stdmiddlevalue", afterStdMiddleValue, rowIndex);
                modelSetValueIfExist(model, "dy_amountstdrange", amountstdrange, rowIndex);
                modelSetValueIfExist(model, "dy_amountstdrangedisplay", amountStdRangeName, rowIndex);
            }
            // Both figures use the interval values settled above (matched, kept from the row, or
            // null) together with the row's coefficient.
            BigDecimal afterSalaryPercent = SalaryStdCalculateHelper.calcSalaryRatioNew(finalAmount, afterStdMiddleValue, coefficientValue);
            BigDecimal afterSalarySeeprate = SalaryStdCalculateHelper.calcSalaryPermeability(finalAmount, afterStdIntervalMin, afterStdIntervalMax, coefficientValue);
            modelSetValueIfExist(model, "dy_salarypercent", afterSalaryPercent, rowIndex);
            modelSetValueIfExist(model, "dy_salaryseeprate", afterSalarySeeprate, rowIndex);

            String isMatchGradeRank = row.getString("dy_ismatchgraderank");
            // Grade and rank are blanked here when grade/rank matching is not "1". The ratio and
            // permeability already computed from the matched interval are kept unless the next
            // check clears them.
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                modelSetValueIfExist(model, "dy_grade", null, rowIndex);
                modelSetValueIfExist(model, "dy_rank", null, rowIndex);

            }
            // afterGradeId is only assigned inside the AMOUNT/RATIO branch. So AMOUNT/RATIO rows
            // with no match or a grade of 0 end with ratio and permeability null.
            if (needCalcGradeRankByAmount && (Objects.isNull(afterGradeId) || 0 == afterGradeId)) {
                modelSetValueIfExist(model, "dy_salarypercent", null, rowIndex);
                modelSetValueIfExist(model, "dy_salaryseeprate", null, rowIndex);
            }


        }
    }
    //隐藏控件
    public static void hideControl(String attrButionType, IFormView formView){
        //按归属类型显示或隐藏调薪方案相关控件
        if (attrButionType != null && !AdjAttributionType.DECATTRTYPE.getCode().equals(attrButionType)) {
            // Any non-null type other than DECATTRTYPE shows the adjustment scheme, decision
            // button and calc type controls; a null type falls into the hiding branch.
            formView.setVisible(true, new String[]{"salaryadjscm", "advconbaritemapdecision", "caltype"});
        } else {
            formView.setVisible(false, new String[]{"salaryadjscm", "advconbaritemapdecision", "caltype"});
            // The flex tips are only ever hidden by this method, never shown.
            formView.setVisible(false, new String[]{"flextips"});
        }
        //按单据状态显示或隐藏操作按钮
        DynamicObject billEntity = formView.getModel().getDataEntity();
        // auditstatus is read into billStatus and billstatus into approveStatus. Operation buttons
        // show only when auditstatus is neither B nor C and billstatus is not E.
        String billStatus = billEntity.getString("auditstatus");
        String approveStatus = billEntity.getString("billstatus");
        if (!StringUtils.equals(billStatus, "B") && !StringUtils.equals(billStatus, "C") && !StringUtils.equals(approveStatus, "E")) {
            formView.setVisible(true, new String[]{"advconbaritemap", "advconbaritemap1", "advconbaritemap2",
                    "advconbaritemap3", "advconbaritemap4", "advconbaritemap5"});
        } else {
            formView.setVisible(false, new String[]{"advconbaritemap", "advconbaritemap1", "advconbaritemap2",
                    "advconbaritemap3", "advconbaritemap4", "advconbaritemap5"});
        }
        //调薪方案未启用调薪决策时隐藏决策按钮
        DynamicObject salaryAdjScm = billEntity.getDynamicObject("salaryadjscm");
        // This runs after the type check, so it can hide the decision button that the first block
        // made visible.
        if (salaryAdjScm == null
                || !salaryAdjScm.getBoolean("isadjdecision")) {
            formView.setVisible(false, new String[]{"advconbaritemapdecision"});
        }
        //查看状态下隐藏操作按钮
        OperationStatus status = formView.getFormShowParameter().getStatus();
        // View mode hides four of the six buttons; advconbaritemap3 and advconbaritemap4 keep
        // whatever visibility the status check set.
        if (OperationStatus.VIEW.equals(status)) {
            formView.setVisible(false, new String[]{"advconbaritemap", "advconbaritemap1",
                    "advconbaritemap2", "advconbaritemap5"});
        }

    }
    //更改单据内动态表名称中的属性定义类型
    public static void changeAdjEntryPanelName(String attrButionType, IFormView formView) {
        // The new title is stored under the current language key only.
        Map<String, Object> controlMap = new HashMap(1);
        Map<String, Object> titleMap = new HashMap(1);
        // The attribution type's display name replaces %1$s, and Locale.ROOT keeps the formatting
        // independent of the user's locale.
        titleMap.put(ResManager.getLanguage(), String.format(Locale.ROOT, ResManager.loadKDString("%1$s明细信息", "DecAdjApprFormUtils_0", "swc-hcdm-formplugin", new Object[0]), AdjAttributionType.getByCode(attrButionType).getDisplayName()));
        controlMap.put("text", titleMap);
        formView.updateControlMetadata("flexadj", controlMap);
    }
    //更改汇总标签名称及提示
    public static void changeAdjEntryPanelLabelName(String attrButionType, IFormView formView) {
        // Both label controls are required, because the casts and setText calls below assume
        // labelap3 and labelap31 exist on the form.
        Label totalPersonLab = (Label) formView.getControl("labelap3");
        Label totalAmountLab = (Label) formView.getControl("labelap31");
        // Each caption inserts the same display name, so both labels always name the same
        // attribution type.
        String totalPersonText = String.format(Locale.ROOT, ResManager.loadKDString("%1$s总人数", "DecAdjApprFormUtils_1", "swc-hcdm-formplugin", new Object[0]), AdjAttributionType.getByCode(attrButionType).getDisplayName());
        String totalAmountText = String.format(Locale.ROOT, ResManager.loadKDString("%1$s总金额", "DecAdjApprFormUtils_2", "swc-hcdm-formplugin", new Object[0]), AdjAttributionType.getByCode(attrButionType).getDisplayName());

        totalPersonLab.setText(totalPersonText);
        totalAmountLab.setText(totalAmountText);
        //设置tips
        String tipMsg = ResManager.loadKDString("根据“实际调幅（金额）”自动汇总，若明细信息中“本次调薪信息”出现多个币种或多个频度，则相同币种或频度的数据会进行汇总。", "DecAdjApprFormUtils_13", "swc-hcdm-formplugin", new Object[0]);
        // The decision attribution type sums by amount alone, so its tip text replaces the default
        // one.
        if(AdjAttributionType.DECATTRTYPE.getCode().equals(attrButionType)){
            tipMsg = ResManager.loadKDString("根据“金额”自动汇总，若明细信息中出现多个币种或多个频度，则相同币种或频度的数据会进行汇总。", "DecAdjApprFormUtils_14", "swc-hcdm-formplugin", new Object[0]);

        }
        // The tip is attached only to the total-amount label, as plain text.
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(tipMsg));
        totalAmountLab.addTips(tips);
    }
    //更改单据内动态表中头部按钮的名称
    public static void changeAdjEntryOperateButtonName(String attrButionType, IFormView formView) {
        Map<String, Object> controlMap = new HashMap(1);
        Map<String, Object> titleMap = new HashMap(1);
        // This follows the same pattern as the panel title: the type's display name goes into the
        // "add persons" caption, which is written to the advconbaritemap button under the current
        // language.
        String addAdjPersonTitle = String.format(Locale.ROOT, ResManager.loadKDString("添加%1$s人员", "DecAdjApprFormUtils_3", "swc-hcdm-formplugin", new Object[0]), AdjAttributionType.getByCode(attrButionType).getDisplayName());
        titleMap.put(ResManager.getLanguage(), addAdjPersonTitle);
        controlMap.put("text", titleMap);
        formView.updateControlMetadata("advconbaritemap", controlMap);
    }

    /*
     * Static helpers for the salary decision and adjustment approval bill form. They attach the
     * exchange-rate-date tooltip, enable entry fields on single rows, register F7 listeners and set
     * per-row currency formats. They also rebuild the footer total from a cached baseline keyed by
     * currency and frequency: stored amounts of changed rows are subtracted and their current amounts
     * added. The entry operations (copy, delete, currency change, recalculation) first call
     * saveAdjApprChangedEntryRows and then hand the bill entity to DecAdjApprGridHelper, usually after
     * setting isdraft to YES.
     */

    /**
     * 维护汇率日期 - 提示信息
     * @param attributionType
     * @param formView
     */
    public static void changeExchangeRateDateTips(String attributionType, IFormView formView) {
        // The control under KEY_EXCHANGERATEDATE must exist and be a DateEdit; otherwise the cast
        // or the later addTips call throws.
        DateEdit exchangeRateDateEdit = (DateEdit)formView.getControl(DecAdjApprConstants.KEY_EXCHANGERATEDATE);
        Tips tips = new Tips();
        tips.setType("text");
        // 定调薪
        if(AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)){
            // All five placeholders {0} to {4} are filled with CRLF, so each numbered point of the
            // localized text shows on its own line in the tooltip.
            tips.setContent(new LocaleString(ResManager.loadKDString("一、哪种情况会进行汇率换算："
                            + "{0} 1）当定薪币种与薪酬标准币种不一致，定薪金额会使用汇率进行换算。"
                            + "{1} 2）当定薪币种与薪酬标准币种不一致，薪酬比率、薪酬渗透率会使用汇率进行换算。"
                            + "{2} 二、汇率如何进行换算："
                            + "{3} 1）有直接汇率：优先取汇率表中生效日期<=定调薪汇率日期的直接汇率进行换算。"
                            + "{4} 2）无直接汇率：无直接汇率：取汇率表中生效日期<=定调薪汇率日期的间接汇率进行换算。",
                    "DecAdjApprFormUtils_11","swc-hcdm-formplugin", new Object[]{"\r\n","\r\n","\r\n","\r\n","\r\n"})));
        } else {
            // 调薪
            tips.setContent(new LocaleString(ResManager.loadKDString("一、哪种情况会进行汇率换算："
                            + "{0} 1）当上一次与本次调薪币种不一致，计算调薪金额、金额会使用汇率进行换算。"
                            + "{1} 2）当本次调薪币种与薪酬标准表币种不一致，计算薪酬比率、薪酬渗透率会使用汇率进行换算。"
                            + "{2} 二、汇率如何进行换算："
                            + "{3} 1）有直接汇率：优先取汇率表中生效日期<=调薪汇率日期的直接汇率进行换算。"
                            + "{4} 2）无直接汇率：取汇率表中生效日期<=调薪汇率日期的间接汇率进行换算。",
                    "DecAdjApprFormUtils_12", "swc-hcdm-formplugin", new Object[]{"\r\n","\r\n","\r\n","\r\n","\r\n"})));
        }
        exchangeRateDateEdit.addTips(tips);
    }



    /**
     * 设置表单上单据体字段控件的可用状态
     *
     * @param view
     *            表单View
     * @param value
     *            可用状态
     * @param entryRowIndex
     *            单据体行索引
     * @param ctlKeys
     *            表单控件集合
     */
    public static void setEnable(IFormView view, Boolean value, final int entryRowIndex, final String... ctlKeys) {
        // Each key is handled on its own. A key with no control, no bound property, or a property
        // whose parent is not an EntryType is skipped, so header fields passed here change
        // nothing; an empty key list does nothing.
        for (String ctlKey : ctlKeys) {
            Control ctl = view.getControl(ctlKey);
            if (ctl == null) {
                continue;
            }
            // Every control found for these keys is cast to FieldEdit, so a key naming a non-field
            // control throws ClassCastException.
            IDataEntityProperty iDataEntityProperty = ((FieldEdit)ctl).getProperty();
            if (iDataEntityProperty == null) {
                continue;
            }
            IDataEntityType iDataEntityType = iDataEntityProperty.getParent();
            if (!(iDataEntityType instanceof EntryType)) {
                continue;
            }
            ((FieldEdit)ctl).setEnable("", value, entryRowIndex);
        }
    }

    /**
     * 注册 F7事件
     *
     * @param plugin
     * @param baseDataFields
     */
    public static void registerListenerForBaseData(AbstractFormPlugin plugin, Collection<String> baseDataFields) {
        // A null or empty field list, or a plugin that implements neither listener interface,
        // leads to no registration.
        if (!CollectionUtils.isEmpty(baseDataFields)) {
            if (plugin instanceof BeforeF7SelectListener || plugin instanceof AfterF7SelectListener) {
                for (String baseDataField : baseDataFields) {
                    // Keys with no control on the view are skipped instead of failing.
                    BasedataEdit basedataEdit = plugin.getView().getControl(baseDataField);
                    if (basedataEdit == null) {
                        continue;
                    }
                    // The plugin registers itself, so its own beforeF7Select callback runs for
                    // every listed basedata field.
                    if (plugin instanceof BeforeF7SelectListener) {
                        basedataEdit.addBeforeF7SelectListener((BeforeF7SelectListener)plugin);
                    }
                    if (plugin instanceof AfterF7SelectListener) {
                        basedataEdit.addAfterF7SelectListener((AfterF7SelectListener)plugin);
                    }
                }
            }
        }
    }

    /**
    * 设置定调薪每行不同货币的显示格式
    * @param rowIndexes
    * @param formView
    * @param billModel
    * @param buildKey
    */
   public static void setCurrencySign(int[] rowIndexes,IFormView formView,IDataModel billModel,String buildKey){
      // The entry grid must be a DecAdjApprEntryGrid. buildKey names both the entry property and
      // the row field that holds the currency object, and that property is looked up once, outside
      // the loop.
      DecAdjApprEntryGrid entryGrid = (DecAdjApprEntryGrid)formView.getControl("adjapprdetailentry");
      EntityType entityType=(EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
      IDataEntityProperty iDataEntityProperty = entityType.getProperties().get(buildKey);
      for(int rowIndex:rowIndexes){
           DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
           // The currency read from each row is passed with the shared property to setFmtInfo, so
           // every row is formatted by its own currency.
           DynamicObject currencyDyObj = (DynamicObject) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow,buildKey,null);
           entryGrid.setFmtInfo(iDataEntityProperty,currencyDyObj);
      }
   }

    /**
    * 更新定调薪单据体货币与金额的显示格式
    * @param rowIndexes
    * @param formView
    * @param buildKey
    */
   public static void updateCellFmt(int[] rowIndexes,IFormView formView,List<String> buildKey){
      // Each row index gets one updateCellFmt call with the same key list; an empty index array
      // does nothing.
      DecAdjApprEntryGrid entryGrid = (DecAdjApprEntryGrid)formView.getControl("adjapprdetailentry");
      for(int rowIndex:rowIndexes){
         entryGrid.updateCellFmt(buildKey,rowIndex);
      }
   }


    /**
     * 修改表尾汇总信息
     */
    public static void updateFormatAmountResult(IFormView billView, String attributionType) {
        // Example with a cached baseline {"1_2":100}: a changed row of currency 1 and frequency 2
        // stored 30 and now holds 50. The subtraction leaves 70, the merge adds 50 to give 120,
        // and "1_2" is then removed from the changed map so it is not counted twice.
        IDataModel billModel = billView.getModel();
        List<DynamicObject> changedEntryRows = DecAdjApprFormUtils.getChangedEntryRows(billView, billModel);
        // 已修改行按 货币_频率 汇总的金额
        Map<String, BigDecimal> changedEntryRowAmountMap = null;
        // DECATTRTYPE sums dy_amount and other types sum dy_actualamount. This must match the
        // amount or actualamount column used in removeChangedEntryRowAmount, so the same figure is
        // both subtracted and added back.
        if(AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            changedEntryRowAmountMap = getChangedEntryRowAmountMap(changedEntryRows, "dy_amount");
        } else {
            changedEntryRowAmountMap = getChangedEntryRowAmountMap(changedEntryRows, "dy_actualamount");
        }

        // 原定调薪数据
        IPageCache pageCache = billView.getPageCache();
        // The page cache must already hold an "amountResultMap" JSON object; there is no fallback
        // when it is absent.
        Map<Long, Map<Long, BigDecimal>> amountResultMap = parseAmountResultMap(pageCache);

        // 移除已修改数据 BigDecimal总额 - 数据库中的数据 + 修改的数据
        removeChangedEntryRowAmount(attributionType, billModel, changedEntryRows, amountResultMap);

        // 处理剩余未修改的数据
        Map<String, BigDecimal> amountMap = new HashMap<>(amountResultMap.size());
        // The nested baseline is flattened back to "currency_frequency" keys, the same format
        // getChangedEntryRowAmountMap builds, so both maps can be matched by key.
        amountResultMap.keySet()
                .forEach(currencyId -> amountResultMap.get(currencyId).keySet()
                        .forEach(frequencyId -> amountMap.putIfAbsent(String.format("%s_%s", currencyId, frequencyId), amountResultMap.get(currencyId).get(frequencyId))));

        // 处理已修改数据并更新
        Iterator<Map.Entry<String, BigDecimal>> iterator = amountMap.entrySet().iterator();
        // Inside the loop, put only replaces the value of a key that already exists, which is not
        // a structural change to the HashMap, so the iterator stays valid. Removing entries from
        // the other map during the loop is also allowed.
        while (iterator.hasNext()) {
            Map.Entry<String, BigDecimal> amount = iterator.next();
            String amountKey = amount.getKey();
            // Any changed-row sum left in changedEntryRowAmountMap after this loop is for a
            // currency/frequency pair missing from the baseline, such as a newly added pair.
            BigDecimal changedEntryRowAmount = changedEntryRowAmountMap.get(amountKey);
            if (changedEntryRowAmount != null) {
                amountMap.put(amountKey, amount.getValue().add(changedEntryRowAmount));
                changedEntryRowAmountMap.remove(amountKey);
            }
        }

        // 处理格式化汇总金额
        List<String> amountResultList = DecAdjApprGridHelper.getFormatAmountResult(amountMap,billModel);
        // 新增加的数据
        List<String> propChangeAmountResult = DecAdjApprGridHelper.getFormatAmountResult(changedEntryRowAmountMap,billModel);
        // Formatted baseline totals and totals for new pairs are merged and then sorted as
        // strings, so the order is lexicographic, not by amount. An empty result shows "0";
        // otherwise the parts are joined with "+".
        amountResultList.addAll(propChangeAmountResult);
        // 升序排序
        Collections.sort(amountResultList);
        Label totalAmountLabel = billView.getControl("adjtotalamount");
        totalAmountLabel.setText((CollectionUtils.isEmpty(amountResultList)) ? "0" : StringUtils.join(amountResultList.toArray(), "+"));
        // 刷新统计面板
        billView.updateView("statisticpanel");
    }

    /**
     * 处理被变动行的总额 changedEntryRowAmountMap（新增的数据）
     *
     * @param changedEntryRows 被修改的行
     * @return {货币_频率:操作总金额}
     */
    private static Map<String, BigDecimal> getChangedEntryRowAmountMap(List<DynamicObject> changedEntryRows, String columnKey) {
        // Rows whose column is null are left out of the sum. Rows are grouped by
        // "currencyId_frequencyId" and added from zero; for example, two rows of currency 1 and
        // frequency 2 holding 10 and 15 give {"1_2":25}.
        return changedEntryRows.stream()
                .filter(changedEntryRow -> changedEntryRow.getBigDecimal(columnKey) != null)
                .collect(Collectors.groupingBy(key -> String.format("%s_%s", key.getLong("dy_currency.id"),
                                key.getLong("dy_frequency.id")),
                        Collectors.mapping(value -> value.getBigDecimal(columnKey), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
    }

    /**
     * 处理定调薪人员数据总额 amountResultMap（已存在数据）
     *
     * @param pageCache
     * @return {货币:{频率，操作总金额}}
     */
    private static Map<Long, Map<Long, BigDecimal>> parseAmountResultMap(IPageCache pageCache) {
        // Values are parsed as BigDecimal, so cached amounts keep their decimal precision.
        Map<String, BigDecimal> amountResultMap = JSON.parseObject(pageCache.get("amountResultMap"),
                new TypeReference<Map<String, BigDecimal>>() {
                },
                //需保留字段顺序
                Feature.OrderedField);
        Map<Long, Map<Long, BigDecimal>> newAmountResultMap = new HashMap<>(amountResultMap.size());
        Map<Long, BigDecimal> freqToAmountMap;
        for (Map.Entry<String, BigDecimal> entry : amountResultMap.entrySet()) {
            String currFreqGroupKey = entry.getKey();
            BigDecimal amount = entry.getValue();
            // A key such as "1_2" is split and converted to a Long array [1, 2]. Each cached key
            // must have exactly two numeric parts, or the indexing or conversion below fails.
            Long[] currFreqGroupKeys = (Long[]) ConvertUtils.convert(currFreqGroupKey.split("_"), Long.class);
            // computeIfAbsent creates the inner map the first time a currency appears, so the get
            // that follows returns it. putIfAbsent keeps the first amount if a currency/frequency
            // pair repeats.
            newAmountResultMap.computeIfAbsent(currFreqGroupKeys[0], o -> Maps.newHashMap());
            if (newAmountResultMap.get(currFreqGroupKeys[0]) != null) {
                // 存在原货币键值对
                newAmountResultMap.get(currFreqGroupKeys[0]).putIfAbsent(currFreqGroupKeys[1], amount);
            } else {
                // 不存在原货币键值对
                freqToAmountMap = new HashMap<>(1);
                freqToAmountMap.putIfAbsent(currFreqGroupKeys[1], amount);
                newAmountResultMap.put(currFreqGroupKeys[0], freqToAmountMap);
            }
        }
        return newAmountResultMap;
    }

    /**
     * 从currFreqToAmountMap中减去已修改行在数据库中的原金额（对currFreqToAmountMap进行操作）
     *
     * @param billModel
     * @param changedEntryRows    被修改的行
     * @param currFreqToAmountMap {货币:{频率，操作总金额}}
     */
    private static void removeChangedEntryRowAmount(String attributionType, IDataModel billModel, List<DynamicObject> changedEntryRows, Map<Long, Map<Long, BigDecimal>> currFreqToAmountMap) {
        // adjperentryid ties each changed row to its stored person-entry row. The row's own id is
        // the person id, used to limit the query to the people actually changed.
        Set<Long> changeEntryIdSet = changedEntryRows.stream().map(dyObj -> dyObj.getLong("adjperentryid")).collect(Collectors.toSet());

        List<Long> changeAdjPersonIdList = changedEntryRows.stream()
                .map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());

        AdjApprPerQueryParam adjApprPerQueryParam = new AdjApprPerQueryParam();
        // The bill's primary key must be a Long; the query is limited to this bill.
        Long pkValue = (Long)billModel.getDataEntity().getPkValue();
        adjApprPerQueryParam.setAdjApprBillIds(Lists.newArrayList(pkValue));
        adjApprPerQueryParam.setAdjPersonIdList(changeAdjPersonIdList);

        // The currency, frequency and both amount columns are loaded, so either attribution branch
        // below can read its column.
        DynamicObject[] adjApprPersonObjs = DecAdjApprGridHelper.getAdjApprPersonData("id, entryentity, entryentity.currency, entryentity.frequency, entryentity.amount, entryentity.actualamount", adjApprPerQueryParam);
        for (DynamicObject adjApprPersonObj : adjApprPersonObjs) {
            DynamicObjectCollection adjApprPersonEntryObjs = adjApprPersonObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject adjApprPersonEntryObj : adjApprPersonEntryObjs) {
                // Only stored entries that match a changed row are subtracted. Other entries of
                // the same person stay in the baseline because they are not added back later.
                if (changeEntryIdSet.contains(adjApprPersonEntryObj.getLong("id"))) {
                    long currencyId = adjApprPersonEntryObj.getLong("currency.id");
                    long frequencyId = adjApprPersonEntryObj.getLong("frequency.id");
                    BigDecimal entryAmount = null;
                    if(AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                        entryAmount = adjApprPersonEntryObj.getBigDecimal("amount");
                    } else {
                        entryAmount = adjApprPersonEntryObj.getBigDecimal("actualamount");
                    }
                    // A null stored amount subtracts nothing, just as getChangedEntryRowAmountMap
                    // skips null current amounts.
                    if (Objects.isNull(entryAmount)) {
                        continue;
                    }

                    Map<Long, BigDecimal> freqToAmountMap = currFreqToAmountMap.get(currencyId);
                    // If the currency or the frequency is not in the baseline, nothing is
                    // subtracted and no new key is created here.
                    if (MapUtils.isNotEmpty(freqToAmountMap)) {
                        BigDecimal amount = freqToAmountMap.get(frequencyId);
                        if (Objects.isNull(amount)) {
                            continue;
                        } else {
                            // compareTo treats 0 and 0.00 as equal. An exact zero removes the
                            // pair, so it disappears from the footer unless a changed row adds it
                            // back; any other difference is stored and may be negative.
                            if (amount.subtract(entryAmount).compareTo(BigDecimal.ZERO) == 0) {
                                freqToAmountMap.remove(frequencyId);
                            } else {
                                freqToAmountMap.put(frequencyId, amount.subtract(entryAmount));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 添加文件之前，保存单据体已修改行
     *
     * @param billView  表单View
     * @param billModel 表单数据模型
     */
    public static void saveEntryDataBeforeAddFile(IFormView billView, IDataModel billModel) {
        // Does the same as saveEntryDataBeforePageInfoChange: both only call
        // saveAdjApprChangedEntryRows with the same arguments.
        saveAdjApprChangedEntryRows(billView, billModel);
    }

    /**
     * 翻页之前，保存单据体已修改行
     *
     * @param billView  表单View
     * @param billModel 表单数据模型
     */
    public static void saveEntryDataBeforePageInfoChange(IFormView billView, IDataModel billModel){
        saveAdjApprChangedEntryRows(billView, billModel);
    }


    /**
     * 清空分录数据，并将单据标记为草稿
     * @param billModel
     */
    public static void deleteAllEntryRows(IDataModel billModel) {
        // The bill is marked as a draft before every entry row is deleted. The primary key is cast
        // to Long for the helper.
        DynamicObject dataEntity = billModel.getDataEntity(true);
        dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        Object pkValue = dataEntity.getPkValue();
        DecAdjApprGridHelper.deleteAllEntryRows((Long) pkValue, dataEntity);
    }

    /**
     * 删除定调薪项目时删除对应分录
     * @param billView
     * @param stdItemOldIdList
     * @param adjPersonDyObjs
     */
    public static void doDeleteEntryIfDeleteStdItem(IFormView billView, List<Long> stdItemOldIdList,DynamicObject[] adjPersonDyObjs) {
        IDataModel billModel = billView.getModel();
        DynamicObject dataEntity = billModel.getDataEntity(true);
        // The draft flag is set on the same entity object that the helper then uses to remove
        // entries for the deleted standard items.
        dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        DecAdjApprGridHelper.deleteEntryIfDeleteStdItem(dataEntity,stdItemOldIdList,adjPersonDyObjs);
    }

    /**
     * 币种变化，更新分录数据
     * @param billView
     * @param attributionType
     * @param adjPersonEntityType
     */
    public static void updateEntryRowIfCurrencyChange(IFormView billView, String attributionType, DynamicObjectType adjPersonEntityType) {
        IDataModel billModel = billView.getModel();
        // The new currency is read from the header before any change is made. Pending row edits
        // are then saved before the draft flag is set and the helper recalculates the rows.
        Object currency = billModel.getValue("currency");
        DynamicObject dataEntity = billModel.getDataEntity(true);
        EntityType entityType = (EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        saveAdjApprChangedEntryRows(billView, billModel);
        dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        // For DECATTRTYPE, updateEntryRowData runs with the new currency; any other attribution
        // type recalculates through calcAdjRangeAndAmount.
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)){
            DecAdjApprGridHelper.updateEntryRowData(dataEntity,entityType,currency);
        } else {
            DecAdjApprGridHelper.calcAdjRangeAndAmount(dataEntity,entityType,currency);
        }
    }

    /**
     * 更新单据体汇率和金额信息
     * @param billView
     */
    public static void updateEntryRowData(IFormView billView) {
        IDataModel billModel = billView.getModel();
        int rowCount = billModel.getEntryRowCount("adjapprdetailentry");
        // With no entry rows, nothing is saved or recalculated. Unlike a currency change, a null
        // currency is passed to the helper and isdraft is not touched.
        if(rowCount>0){
            DynamicObject dataEntity = billModel.getDataEntity(true);
            EntityType entityType=(EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
            // 先存储用户改动的数据
            saveAdjApprChangedEntryRows(billView,billModel);
            // 重新汇算分录里的金额信息
            DecAdjApprGridHelper.updateEntryRowData(dataEntity,entityType,null);
        }
    }

    /**
     * 复制单据体分录
     *
     * @param billView
     * @param billModel
     * @param adjPersonEntityType
     */
    public static void copyEntryRows(IFormView billView, IDataModel billModel, DynamicObjectType adjPersonEntityType) {
        EntryGrid entryGrid = billView.getControl("adjapprdetailentry");
        // The selected rows are read into objects before saveAdjApprChangedEntryRows runs. If
        // nothing is selected, the save still happens but no copy is made.
        int[] beCopyRows = entryGrid.getSelectRows();
        List<DynamicObject> beCopyRowDyObjList = new ArrayList<>(10);
        for (int beCopyRowIndex : beCopyRows) {
            beCopyRowDyObjList.add(billModel.getEntryRowEntity("adjapprdetailentry", beCopyRowIndex));
        }
        EntityType entityType=(EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        saveAdjApprChangedEntryRows(billView, billModel);
        DynamicObject dataEntity = billModel.getDataEntity(true);
        if(CollectionUtils.isNotEmpty(beCopyRowDyObjList)){
            DecAdjApprGridHelper.copyEntryRowsNew(beCopyRowDyObjList,dataEntity);
        }
    }

    /**
     * 删除分录（删除指定行）
     * @param billView
     * @param billModel
     * @param selectRowIds
     */
    public static void deleteEntryRows(IFormView billView, IDataModel billModel, String selectRowIds) {
        // Changed rows are saved before deletion, and selectRowIds is passed to the helper exactly
        // as received.
        saveAdjApprChangedEntryRows(billView, billModel);
        DynamicObject dataEntity = billModel.getDataEntity(true);
        DecAdjApprGridHelper.deleteEntryRows(dataEntity,selectRowIds);
    }

    /*
     * Helpers for the adjustment approval bill form that record which detail rows were edited, save
     * the bill as a draft, check required header fields, and recompute row amounts after pastes or
     * other changes. Edited row indexes are kept as a JSON integer set under the page cache key
     * "changedEntryRow". collectChangeRowIndex writes that set. getChangedEntryRows and
     * saveAdjApprChangedEntryRows read it, and the save passes the raw string to the "savedraft"
     * operation. batchCopyGradeAndRank runs a fixed chain of steps: record rows, resolve pasted names
     * to ids, look up standards, compute amounts, then derived fields. calcAdjAmountWithChangeData
     * picks the Excel-add, Excel-update or page calculation for each row by scene code.
     */

    /**
     * Holds no state of its own; everything shared between calls lives in the view's page cache or in
     * the bill model, and every entry access goes through "adjapprdetailentry" by row index.
     */

    /**
     * 有修改时将单据标记为暂存，并以暂存操作保存单据。
     */
    public static void saveAdjApprChangedEntryRows(final IFormView billView, final IDataModel billModel) {
        IPageCache pageCache = billView.getPageCache();
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        // Null or empty when no entry row has been recorded; the same string is later forwarded
        // unchanged as the operation variable.
        String changedEntryRowIndexes = pageCache.get("changedEntryRow");

        // 如果修改了信息，将单据状态改为暂存
        DynamicObject dataEntity = billModel.getDataEntity(true);
        if (StringUtils.isNotEmpty(changedEntryRowIndexes)) {
            dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        }
        // Only the set stored under key -1 is consulted here; a non-empty set there marks the bill
        // as a draft even when no entry row changed.
        Map<Integer, Set<String>> changedPropertyMap = JSON.parseObject(pageCache.get("changedPropertyMap"), new TypeReference<Map<Integer, Set<String>>>() {
        }, Feature.OrderedField);
        if (MapUtils.isNotEmpty(changedPropertyMap)) {
            Set<String> changedPropertySet = changedPropertyMap.get(-1);
            if (CollectionUtils.isNotEmpty(changedPropertySet)) {
                dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
            }
        }
        // This check runs after both draft checks so that it wins: on the audit view of an
        // ADJATTRTYPE bill, isdraft ends as NO even if rows or properties changed.
        boolean isWfApprPage = AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)
            && isAuditView(billView.getFormShowParameter());
        // 调薪调岗的审批页面需要将isdraft置为否
        if (isWfApprPage) {
            dataEntity.set("isdraft", YesOrNoEnum.NO.getCode());
        }

        // The configuration id comes from the form's custom parameter and is copied into the
        // adjfieldcfg field before the save so the saved bill carries it.
        Long adjFieldCfgId = (Long) billView.getFormShowParameter().getCustomParam("adjfieldcfgid");
        billModel.setValue("adjfieldcfg", adjFieldCfgId);
        OperateOption option = OperateOption.create();
        option.setVariableValue("changeEntryRowIndex", changedEntryRowIndexes);// 变化的字段所在行的索引

        OperationServiceImpl operationServiceImpl = new OperationServiceImpl();
        List<DynamicObject> adjApprBillDyObjList = Lists.newArrayList(dataEntity);

        // The operation runs in-process on a one-element array holding the whole bill entity, not
        // only the changed rows; the option tells it which row indexes changed.
        operationServiceImpl.localInvokeOperation("savedraft", adjApprBillDyObjList.toArray(new DynamicObject[0]),
            option);

    }

    /**
     * 得到修改过的数据
     */
    public static List<DynamicObject> getChangedEntryRows(final IFormView billView, final IDataModel billModel) {
        // Indexes are grid positions recorded by collectChangeRowIndex; nothing here checks them
        // against the current entry size.
        IPageCache pageCache = billView.getPageCache();
        Set<Integer> changedEntryRowIdSet = JSON.parseObject(pageCache.get("changedEntryRow"),
            new TypeReference<Set<Integer>>() {
            }, Feature.OrderedField);
        List<DynamicObject> changedEntryRows = new ArrayList<DynamicObject>();
        // With nothing cached the method returns an empty list; otherwise rows follow the
        // iteration order of the parsed set, not grid order.
        if (!CollectionUtils.isEmpty(changedEntryRowIdSet)) {
            for (Integer rowIndex : changedEntryRowIdSet) {
                DynamicObject entryRowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                changedEntryRows.add(entryRowEntity);
            }
        }
        return changedEntryRows;
    }

    /**
     * 批量复制薪级和职级，并重新计算粘贴行的金额
     *
     * @param columnMap 被复制的列及其行索引和值
     * @param billView 单据视图
     */
    public static void batchCopyGradeAndRank(Map<String, List<Tuple<Integer, Object>>> columnMap, IFormView billView) {
        // 更新缓存，标记修改行索引
        final IDataModel billModel = billView.getModel();
        // Each key is a pasted column field and each tuple pairs a row index with the pasted
        // value; only dy_amount among the keys is checked by name further down.
        Set<String> beCopyColumnKeys = columnMap.keySet();
        List<Integer> rowIndexesList = new ArrayList<>(columnMap.size());
        columnMap.values().stream().forEach(item -> item.stream().forEach(tuple -> rowIndexesList.add(tuple.item1)));
        // Flattens row indexes from every pasted column and keeps each once in first-seen order,
        // e.g. dy_grade rows 2,3 and dy_rank rows 3,4 give 2,3,4 if grade is iterated first.
        int[] rowIndexes = rowIndexesList.stream().distinct().mapToInt(Integer::intValue).toArray(); // 粘贴的行索引
        // Rows are recorded as changed before any recalculation, so a later save sees them even if
        // values are cleared below.
        collectChangeRowIndex(rowIndexes, billView);
        Set<Long> salaryStdIdSet = getBeCopyEntryRowStdIds(rowIndexes, billModel);
        // 新粘贴的薪级数据是否在薪酬标准中
        compareSetNewGradeOrRankId(columnMap, rowIndexes, salaryStdIdSet, billModel);
        // 查询薪酬项目使用职级
        Map<Long, Map<Long, Boolean>> itemUseRankFlag = getItemUseRankFlag(rowIndexes, billModel);
        Map<Integer, Boolean> itemUseRankMap = checkItemUseRank(rowIndexes, billModel, itemUseRankFlag);
        List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult = getStdAmountQueryResult(rowIndexes,
            billModel);
        // Amounts from grade or rank are computed before the final amounts, which depend on them.
        calcAmountByGradeOrRank(rowIndexes, billModel, itemUseRankMap, salaryStdAmountQueryResult);
        calcDecAdjFinalAmount(rowIndexes, billModel, null);
        // Pasted amounts overwrite the computed ones, and only afterwards are the logic amounts
        // and calculated fields derived, so those follow the pasted values.
        if (beCopyColumnKeys.contains("dy_amount")) {
            setRowAmountByBeCopyedAmount(columnMap, billView);
        }
        setLogicAmount(rowIndexes, billModel);
        setCalcFieldAfter(rowIndexes, billModel);
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        // Only ADJATTRTYPE bills get the extra calculation, with scene code "3" and change type
        // "calcWithAmount" passed literally; the page scene is the only one that reads the change
        // type.
        if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
            calcAdjAmountWithChangeData("3", "calcWithAmount", rowIndexes, billModel, null, null);
        }
        // 字段赋值 是否超过标准
        setOverStandardType(rowIndexes, billView, billModel);
    }

    /**
     * Precondition: columnMap must contain dy_amount, since its list size is read at once;
     * batchCopyGradeAndRank only calls this when the key is present.
     */
    public static void setRowAmountByBeCopyedAmount(Map<String, List<Tuple<Integer, Object>>> columnMap,
        IFormView billView) {
        List<Tuple<Integer, Object>> copyAmountList = columnMap.get("dy_amount");
        List<Integer> rowIndexesList = new ArrayList<>(copyAmountList.size());
        // Row indexes are taken from every pasted column, so a row pasted only in another column
        // has no amount entry and gets dy_amount cleared; e.g. grade at row 5 and amount "100" at
        // row 6 leave row 5 null and row 6 "100".
        columnMap.values().stream().forEach(item -> item.stream().forEach(tuple -> rowIndexesList.add(tuple.item1)));
        // 数值复制
        if (CollectionUtils.isNotEmpty(rowIndexesList)) {
            int[] rowIndexes = rowIndexesList.stream().distinct().mapToInt(Integer::intValue).toArray(); // 粘贴选中的行
            Map<Integer, Object> copyAmountMap = new HashMap<>(copyAmountList.size());
            for (Tuple copyAmountTuple : copyAmountList) {
                // If one row appears twice in the amount list, the later tuple's value replaces
                // the earlier one.
                copyAmountMap.put((Integer) copyAmountTuple.item1, copyAmountTuple.item2);
            }
            IDataModel billModel = billView.getModel();
            for (int rowIndex : rowIndexes) {
                // Pasted values are cast to String; a missing or empty value clears the field
                // rather than leaving the old amount.
                String amount = (String) copyAmountMap.get(rowIndex);
                if (StringUtils.isEmpty(amount)) {
                    modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                } else {
                    modelSetValueIfExist(billModel, "dy_amount", amount, rowIndex);
                }
            }
        }
    }

    /**
     * Pasted grade and rank values are display names; each is turned into an id through the row's
     * own salary standard, and rows that cannot be resolved are cleared and recalculated.
     */
    private static void compareSetNewGradeOrRankId(Map<String, List<Tuple<Integer, Object>>> columnMap,
        int[] rowIndexes, Set<Long> salaryStdIdSet, IDataModel billModel) {
        List<Tuple<Integer, Object>> gradeTuples = columnMap.get("dy_grade");
        List<Tuple<Integer, Object>> rankTuples = columnMap.get("dy_rank");
        Map<Long, Map<Long, SalaryGradeEntity>> gradeMap = GradeRankHelper.queryGradeData(salaryStdIdSet);
        Map<Long, Map<Long, SalaryRankEntity>> rankMap = GradeRankHelper.queryRankData(salaryStdIdSet);

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow =
                billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long salaryStdId = billEntryRow.getLong("dy_salarystd.id");
            String salaryToGradeAndRankRel = billEntryRow.getString("dy_salargrel");
            // dy_salargrel is JSON mapping a grade id to a list of ids; its keys are the grades a
            // pasted grade must belong to.
            Map<Long, List<Long>> matchRangeMap = JSON.parseObject(salaryToGradeAndRankRel,
                new TypeReference<Map<Long, List<Long>>>() {
                }, Feature.OrderedField);
            // Rows with no salary standard or no relation data are skipped and keep whatever the
            // paste left in them.
            if (salaryStdId == 0 || MapUtils.isEmpty(matchRangeMap)) {
                continue;
            }
            Map<Long, SalaryGradeEntity> gradeEntityMap = gradeMap.get(salaryStdId);
            // Collectors.toMap throws if two grades of one standard share a name, so grade names
            // are expected to be unique per standard.
            Map<String, Long> gradeNameToIdMap = gradeEntityMap.values().stream()
                .collect(Collectors.toMap(SalaryGradeEntity::getGradeName, SalaryGradeEntity::getId));

            if (MapUtils.isNotEmpty(gradeNameToIdMap) && !CollectionUtils.isEmpty(gradeTuples)) {
                for (Tuple<Integer, Object> gradeTuple : gradeTuples) {
                    Long gradeId = gradeNameToIdMap.get(gradeTuple.item2);
                    Set<Long> gradeIdSet = matchRangeMap.keySet();
                    // Tuples are checked in list order: the first one that names this row with a
                    // grade that is in the relation keys sets the id and stops the loop. A tuple of
                    // this row whose grade does not resolve clears grade, amount and standard
                    // amount and recalculates this row; tuples of other rows are passed over.
                    if (gradeTuple.item1.equals(rowIndex) && !Objects.isNull(gradeId) && gradeIdSet.contains(gradeId)) {
                        modelSetValueIfExist(billModel, "dy_grade", gradeId, rowIndex);
                        break;
                    } else if (gradeTuple.item1.equals(rowIndex)) {
                        modelSetValueIfExist(billModel, "dy_grade", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_stdamount", null, rowIndex);
                        // calcDataWhenGradeChange is run for this one row so fields that depend on
                        // the grade follow the cleared value.
                        calcDataWhenGradeChange(new int[] {rowIndex}, billModel);
                    }
                }
            }
            // 设置职级
            Map<Long, SalaryRankEntity> rankEntityMap = rankMap.get(salaryStdId);
            Map<String, Long> rankNameToIdMap = rankEntityMap.values().stream()
                .collect(Collectors.toMap(SalaryRankEntity::getRankName, SalaryRankEntity::getId));

            if (MapUtils.isNotEmpty(rankNameToIdMap) && !CollectionUtils.isEmpty(rankTuples)) {
                for (Tuple<Integer, Object> rankTuple : rankTuples) {
                    Long rankId = rankNameToIdMap.get(rankTuple.item2);
                    // Unlike grade, a pasted rank only needs to exist by name in the row's
                    // standard; it is not checked against the relation map.
                    if (rankTuple.item1.equals(rowIndex) && !Objects.isNull(rankId)) {
                        modelSetValueIfExist(billModel, "dy_rank", rankId, rowIndex);
                        break;
                    } else if (rankTuple.item1.equals(rowIndex)) {
                        modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_stdamount", null, rowIndex);
                        calcDataWhenGradeChange(new int[] {rowIndex}, billModel);
                    }
                }
            }
        }
    }

    /**
     * Collects the salary standard of each pasted row; the set drops duplicates, so the grade and
     * rank queries run once per distinct standard.
     */
    private static Set<Long> getBeCopyEntryRowStdIds(int[] rowIndexes, IDataModel billModel) {
        Set<Long> salaryStdIdSet = new HashSet<>(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            Long salaryStdId = billEntryRow.getLong("dy_salarystd.id");
            salaryStdIdSet.add(salaryStdId);
        }
        return salaryStdIdSet;
    }
    /**
     * 采集修改的行数据
     */
    public static void collectChangeRowIndex(int[] rowIndexes, final IFormView billView) {
        // Merges the new indexes into the cached set and writes it back, e.g. cached [1,4] plus
        // new [4,7] gives [1,4,7]; the same indexes end up stored whether or not a set was cached
        // before.
        IPageCache pageCache = billView.getPageCache();
        Set<Integer> changedEntryRowIdSet = JSON.parseObject(pageCache.get("changedEntryRow"),
            new TypeReference<Set<Integer>>() {
            }, Feature.OrderedField);
        if (CollectionUtils.isEmpty(changedEntryRowIdSet)) {
            changedEntryRowIdSet = new HashSet<>(16);
            for (int rowIndex : rowIndexes) {
                changedEntryRowIdSet.add(rowIndex);
            }
        } else {
            for (int rowIndex : rowIndexes) {
                changedEntryRowIdSet.add(rowIndex);
            }
        }
        pageCache.put("changedEntryRow", JSON.toJSONString(changedEntryRowIdSet));
    }

    /**
     * 保存所有分录的调薪调岗上下限和调整幅度
     */
    public static void calcAdjRangeAndAmount(final IFormView billView, final IDataModel billModel) {
        DynamicObjectCollection billEntryRows =
            billModel.getEntryEntity("adjapprdetailentry");
        // With no entry rows nothing is saved or computed.
        if (CollectionUtils.isEmpty(billEntryRows)) {
            return;
        }
        DynamicObject dataEntity = billModel.getDataEntity(true);
        // The entry's entity type is read from the bill's metadata and handed to the range
        // calculation with the bill entity.
        EntityType entityType = (EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        // The draft save runs first, and the range and amount calculation then works on the same
        // data entity fetched above.
        saveAdjApprChangedEntryRows(billView, billModel);
        DecAdjApprGridHelper.calcAdjRangeAndAmount(dataEntity, entityType, null);
    }

    /**
     * 验证调薪调岗必录项数据
     *
     * @return 有必录项未填写时返回true
     */
    public static boolean validateAdjApprBillMustInput(final IFormView billView, final FormOperate source) {
        // Returns true after showing a message whenever a required header field is empty, and
        // false when all are filled, with nothing shown.
        IDataModel billModel = billView.getModel();
        List<LocaleString> checkRequiredList = checkRequired(billModel);
        // 验证是否有必录项未填写
        if (CollectionUtils.isNotEmpty(checkRequiredList)) {
            String content = null;
            // The five row-level operations and all other operations load the same text under
            // different resource ids, so the two can be translated separately.
            if ("donothing_addperson".equals(source.getOperateKey())
                || "donothing_import".equals(source.getOperateKey())
                || "donothing_export".equals(source.getOperateKey())
                || "donothing_deleteentryrow".equals(source.getOperateKey())
                || "donothing_copyentryrow".equals(source.getOperateKey())) {
                // 添加人员、导入EXCEL、导出EXCEL、删除人员、复制人员时的提示
                content = ResManager.loadKDString("请先填写基本信息中的“%1$s”。",
                    "DecAdjApprFormUtils_6", "swc-hcdm-formplugin", new Object[0]);

            } else {
                content = ResManager.loadKDString("请先填写基本信息中的“%1$s”。",
                    "DecAdjApprFormUtils_8", "swc-hcdm-formplugin", new Object[0]);

            }
            // A single missing field is shown as a tip notification; several are listed one per
            // line in an operation result form.
            if (checkRequiredList.size() == 1) {
                LocaleString localeString = checkRequiredList.get(0);
                String errorMsg = String.format(Locale.ROOT, content, localeString.getLocaleValue());
                billView.showTipNotification(errorMsg);
            } else {
                List<String> errorMsgList = new ArrayList<>(checkRequiredList.size());
                for (LocaleString checkRequired : checkRequiredList) {
                    errorMsgList.add(String.format(Locale.ROOT, content, checkRequired.getLocaleValue()));
                }

                LocaleString operateName = source.getOperateName();
                // For adding persons the operation name is rebuilt from the display name of the
                // bill's attribution type, so the title names that type.
                if ("donothing_addperson".equals(source.getOperateKey())) {
                    String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
                    operateName = new LocaleString(String.format(Locale.ROOT,
                        ResManager.loadKDString("添加%1$s人员", "DecAdjApprFormUtils_3",
                            "swc-hcdm-formplugin", new Object[0]),
                        AdjAttributionType.getByCode(attributionType).getDisplayName()));
                }

                String title = null;
                if ("donothing_addperson".equals(source.getOperateKey())
                    || "donothing_import".equals(source.getOperateKey())
                    || "donothing_export".equals(source.getOperateKey())
                    || "donothing_deleteentryrow".equals(source.getOperateKey())
                    || "donothing_copyentryrow".equals(source.getOperateKey())) {
                    // The row-level operations get a title with only the operation name; any other
                    // operation also includes the bill number.
                    title = String.format(Locale.ROOT,
                        ResManager.loadKDString("%1$s失败", "DecAdjApprFormUtils_7", "swc-hcdm-formplugin",
                            new Object[0]),
                        operateName.getLocaleValue());
                } else {
                    // 获取页面单据编号
                    String billNo = billView.getModel().getDataEntity().getString("billno");
                    title = String.format(Locale.ROOT,
                        ResManager.loadKDString("“%1$s”%2$s失败", "AdjApproveBillEdit_0", "swc-hcdm-formplugin",
                            new Object[0]),
                        billNo, operateName.getLocaleValue());
                }

                FormShowParameter parameters =
                    SWCShowFormServiceHelper.getOperationResultParameter(operateName.getLocaleValue(), title,
                        errorMsgList);
                billView.showForm(parameters);
            }
            return true;

        }
        return false;
    }

    /**
     * 必录项检查
     *
     * @return 未填写的必录项名称
     */
    private static List<LocaleString> checkRequired(final IDataModel billModel) {
        // 判断归属类型
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        // Returns the display names of required header fields whose value reads as empty, in the
        // order collectMustInputFieldList gives them.
        Map<String, IDataEntityProperty> propertyMap = billModel.getDataEntityType().getFields();
        // 获取所有必录项
        List<String> mustInputFieldList = DecAdjApprGridHelper.collectMustInputFieldList(propertyMap);

        List<LocaleString> checkRequiredList = new ArrayList<LocaleString>();

        for (String mustInputField : mustInputFieldList) {
            IDataEntityProperty property = propertyMap.get(mustInputField);
            LocaleString displayName = property.getDisplayName();
            String mustInputValue = billModel.getDataEntity().getString(mustInputField);

            // 名称必录项特殊校验
            if ("billname".equals(mustInputField)) {
                if (StringUtils.isEmpty(mustInputValue)) {
                    checkRequiredList.add(displayName);
                }
                // 调薪调岗归属比较方式必录项特殊校验
            } else if ("caltype".equals(mustInputField)) {
                // caltype counts as missing only on ADJATTRTYPE bills; for any other attribution
                // type an empty caltype is never reported.
                if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)
                    && StringUtils.isEmpty(mustInputValue)) {
                    checkRequiredList.add(displayName);
                }
            } else {
                // Every other required field, like billname, is missing when its string value is
                // null or empty.
                if (StringUtils.isEmpty(mustInputValue)) {
                    checkRequiredList.add(displayName);
                }
            }
        }
        return checkRequiredList;
    }

    /**
     * 根据测算结果中是否匹配标准，清空薪级职级及相关字段
     */
    public static void setIsMatchStdGradeRankInfo(int[] rowIndexes, IDataModel billModel,
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // Each row's match result is looked up through getSalaryStdMatchResult from the nested
        // map; the two checks below are independent and both may clear fields.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow =
                billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            String isMatchGradeRank = salaryStdMatchResult.getIsMatchGradeRank();
            // 判断是否有匹配到
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                modelSetValueIfExist(billModel, "dy_grade", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
            }
            // 薪酬标准结果集中薪级为空或为0时，清空百分位相关字段
            if (Objects.isNull(salaryStdMatchResult.getGradeId()) || 0L == salaryStdMatchResult.getGradeId()) {
                modelSetValueIfExist(billModel, "dy_salarypercent", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salaryseeprate", null, rowIndex);
            }
        }
    }

    /**
     * 通用的所有场景下的调薪调岗的计算逻辑，增加场景编码和变动类型编码作为调用区分
     */
    public static void calcAdjAmountWithChangeData(String sceneType, String changeType, int[] rowIndexes, IDataModel model,
        Map<Integer, Map<String, Object>> excelChangeData, String operateType) {

        DynamicObject billEntity = model.getDataEntity();
        // One exchange-rate manager is shared by every row of this call and passed to each
        // calculation.
        BillExRateManager rateManager = new BillExRateManager();

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow =
                model.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // Missing rows are skipped rather than failing the whole batch.
            if (null == billEntryRow) {
                continue;
            }
            // When no calculation is needed, Excel values for the row are applied first and the
            // four amount fields are cleared afterwards, so the clearing wins for those fields.
            if (!isNeedCalculate(billEntity, billEntryRow, rateManager)) {
                // 不需计算，字段值清空
                if (MapUtils.isNotEmpty(excelChangeData)) {
                    coverModelDataWithExcel(rowIndex, excelChangeData.get(rowIndex), model);
                }
                clearAmountRelateFields(rowIndex, model);
                continue;
            }
            // 判断计算场景，对应不同的计算逻辑
            if (sceneType.equals(CalcSceneType.EXCEL_IMPORT_ADD.getCode())) {
                // EXCEl导入新增场景
                excelImportAddCacl(rowIndex, billEntryRow, model, billEntity, rateManager);
                continue;
            }

           if (sceneType.equals(CalcSceneType.EXCEL_IMPORT_UPDATE.getCode())) {
                // Excel导入覆盖场景
                excelImportChangeCacl(rowIndex, billEntryRow, model, billEntity, rateManager, excelChangeData);
                continue;
            }

            // Only the page scene uses changeType and operateType; the Excel scenes take the Excel
            // change data instead.
            if (sceneType.equals(CalcSceneType.PAGE_CALC.getCode())) {
                // 页面场景，根据changeType判断变动类型
                pageChangeCacl(rowIndex, changeType, model, billEntity, rateManager, billEntryRow,
                    CalcSceneType.PAGE_CALC, operateType);
            }
        }
    }

    /**
     * Clears the suggested minimum, suggested maximum, actual amount and amount of one row through
     * modelSetValueIfExist.
     */
    private static void clearAmountRelateFields(int rowIndex, IDataModel model) {
        modelSetValueIfExist(model, "dy_suggestminamount", null, rowIndex);
        modelSetValueIfExist(model, "dy_suggestmaxamount", null, rowIndex);
        modelSetValueIfExist(model, "dy_actualamount", null, rowIndex);
        modelSetValueIfExist(model, "dy_amount", null, rowIndex);
    }

    /*
     * Recalculates the salary-adjustment figures of one detail-entry row (adjustment percentage
     * dy_actualrange, adjustment amount dy_actualamount, post-adjustment salary dy_amount, and the
     * suggested min/max amounts and ranges) after Excel import or a page edit. The entry helpers pick
     * a calculation key string, adjEntryCacl dispatches on it, and each calc method reads the row's
     * current values. Each calc method converts the pre-adjustment salary into the adjusted currency
     * with getCalPresalary and writes results back through modelSetValueIfExist. The row's dy_calctype
     * (ratio or amount) decides which field drives the others and whether suggestion amounts come from
     * ranges or the reverse.
     */

    /**
     * Picks the key for a newly imported row by priority: a non-null dy_amount wins, then
     * dy_actualrange under ratio, then dy_actualamount under amount. Example: amount 12000 and
     * range 10 under ratio gives calcWithAmount, so the percentage is recomputed from the amount.
     * If nothing matches, calType stays null and adjEntryCacl does nothing.
     */
    private static void excelImportAddCacl(int rowIndex,DynamicObject billEntryRow, IDataModel model,  DynamicObject billEntity, BillExRateManager rateManager) {
        String calType=null;
        String calcType = billEntryRow.getString("dy_calctype");
        BigDecimal actualrange =billEntryRow.getBigDecimal("dy_actualrange");
        BigDecimal actualamount =billEntryRow.getBigDecimal("dy_actualamount");
        BigDecimal amount=billEntryRow.getBigDecimal("dy_amount");
        if(amount!=null ) {
            calType="calcWithAmount";
        }else if(actualrange!=null && CalcType.RATIO.getCode().equals(calcType)) {
            calType="calcWithActualRange";
        }else if(actualamount!=null && CalcType.AMOUNT.getCode().equals(calcType)) {
            calType="calcWithActualAmount";
        }
        adjEntryCacl( rowIndex, calType,  model,  billEntity,  rateManager,  billEntryRow, CalcSceneType.EXCEL_IMPORT_ADD,null);
    }

    /**
     * Acts only when import change data exists; judgeCalcType compares the Excel values of this
     * row with the model and returns null when nothing relevant changed.
     */
    private static void excelImportChangeCacl(int rowIndex,DynamicObject billEntryRow, IDataModel model,  DynamicObject billEntity, BillExRateManager rateManager, Map<Integer, Map<String, Object>> excelChangeData) {
        if(MapUtils.isNotEmpty(excelChangeData)) {
        String calType =judgeCalcType(rowIndex,excelChangeData.get(rowIndex),model);
        if(calType==null) {
            return;
        }
        // On a currency-only change the existing figures are reconverted, so Excel values are not
        // copied in; for any other key they are written into the model before the calculation
        // runs.
        if(!calType.equals("calcWithCurExchange")) {
            coverModelDataWithExcel(rowIndex,excelChangeData.get(rowIndex),model);
        }
        adjEntryCacl( rowIndex, calType,  model,  billEntity,  rateManager,  billEntryRow, CalcSceneType.EXCEL_IMPORT_UPDATE,null);
        }
    }
    /**
     * @param rowIndex 
     * @param calType 计算类型
     * @param model
     * @param billEntity
     * @param rateManager
     * @param billEntryRow
     * @param sceneType
     * @param operateType 
     */
    private static void pageChangeCacl(int rowIndex,String calType, IDataModel model,  DynamicObject billEntity, BillExRateManager rateManager, DynamicObject billEntryRow, CalcSceneType sceneType, String operateType) {
        adjEntryCacl( rowIndex, calType,  model,  billEntity,  rateManager,  billEntryRow, sceneType, operateType);
        // adjEntryCacl has no branch for the two suggestion keys, so for them the call above does
        // nothing and the work happens here.
        if (calType.equals("calcWithSuggestAmount")) {
            calcWithSuggestAmount(model, billEntity, rateManager, rowIndex, billEntryRow);

        }else if (calType.equals("calcWithSuggestRange")) {
            calcWithSuggestRange( model, billEntity, rateManager, rowIndex, billEntryRow);

        }
    }

    /**
     * @param rowIndex
     * @param calType
     * @param model
     * @param billEntity
     * @param rateManager
     * @param billEntryRow
     * @param sceneType 场景类型
     * @param operateType 操作类型，"calctypeChange"表示计算依据修改
     */
    private static void adjEntryCacl(int rowIndex, String calType, IDataModel model, DynamicObject billEntity,
        BillExRateManager rateManager, DynamicObject billEntryRow, CalcSceneType sceneType, String operateType) {
        // A null key means nothing to recalculate; an unrecognised key also falls through every
        // branch without effect.
        if (calType == null) {
            return;
        }
        if (calType.equals("calcWithAmount")) {
            calcWithAmount(model, billEntity, rateManager, rowIndex, billEntryRow,sceneType,operateType);
        } else if (calType.equals("calcWithActualRange")) {
            calcWithActualRange(model, billEntity, rateManager, rowIndex, billEntryRow,sceneType);
        } else if (calType.equals("calcWithActualAmount")) {
            calcWithActualAmount(model, billEntity, rateManager, rowIndex, billEntryRow,sceneType);
        } else if (calType.equals("calcWithCurExchange")) {
            calcWithCurExchange(model, billEntity, rateManager, rowIndex, billEntryRow, operateType);
        }
    }

    /**
     * Each non-empty Excel cell is parsed from its toString form, so non-numeric text makes the
     * BigDecimal constructor throw; empty cells become null and writing null clears that model
     * field.
     */
    private static void  coverModelDataWithExcel(int rowIndex,Map<String, Object> excelMap, IDataModel model){
       if(MapUtils.isNotEmpty(excelMap)) {
            BigDecimal actualrange=null;
            BigDecimal actualamount=null;
            BigDecimal amount=null;
            Object excActualrange=excelMap.get("dy_actualrange");
            if(ObjectUtils.isNotEmpty(excActualrange)) {actualrange =new BigDecimal(excActualrange.toString());}
            Object  excActualamount=excelMap.get("dy_actualamount");
            if(ObjectUtils.isNotEmpty(excActualamount)) {actualamount =new BigDecimal(excActualamount.toString());}
            Object excAmount =excelMap.get("dy_amount");
            if(ObjectUtils.isNotEmpty(excAmount)) {amount=new BigDecimal( excAmount.toString());}
            modelSetValueIfExist(model, "dy_actualrange", actualrange, rowIndex);
            modelSetValueIfExist(model, "dy_actualamount", actualamount, rowIndex);
            modelSetValueIfExist(model, "dy_amount", amount, rowIndex);
       } 
    }
    /**
     * 判断调薪依据
     * @param rowIndex
     * @param excelMap
     * @param model
     * @return
     */
    private static String judgeCalcType(int rowIndex,Map<String, Object> excelMap, IDataModel model) {
        if(MapUtils.isNotEmpty(excelMap)) {
           DynamicObject billEntryRow= model.getEntryRowEntity("adjapprdetailentry", rowIndex);
           BigDecimal actualrange =billEntryRow.getBigDecimal("dy_actualrange");
           BigDecimal actualamount =billEntryRow.getBigDecimal("dy_actualamount");
           BigDecimal amount=billEntryRow.getBigDecimal("dy_amount");
           Object excelActualrange =excelMap.get("dy_actualrange");
           Object excelActualamount =excelMap.get("dy_actualamount");
           Object excelAmount =excelMap.get("dy_amount");
           Object isCurrencyChange=excelMap.get("dy_currency");
           if(ObjectUtils.isNotEmpty(excelAmount) ) {
               if (isChange(excelAmount, amount)){
                   return "calcWithAmount";
               }else if(ObjectUtils.isNotEmpty(isCurrencyChange)&&(Boolean)isCurrencyChange){
                   return "calcWithCurExchange";
               }
           }
          String calcType = billEntryRow.getString("dy_calctype");
          if(CalcType.RATIO.getCode().equals(calcType)) {
              if (isChange(excelActualrange, actualrange)){
                  return "calcWithActualRange";
              }
          }else if(CalcType.AMOUNT.getCode().equals(calcType)) {
              if (isChange(excelActualamount, actualamount)){
                  return "calcWithActualAmount";
              }
          }
          if(ObjectUtils.isNotEmpty(isCurrencyChange)&&(Boolean)isCurrencyChange) {
              return  "calcWithCurExchange";
          }
        }
        return null;
    }

    /**
     * Empty and null count as equal, and compareTo ignores scale, so an Excel value "10" against
     * 10.00 in the bill is not a change, while "10" against null is.
     */
    private static boolean isChange(Object excelObj, BigDecimal billObj) {
        boolean isChange = false;
        BigDecimal obj;
        if(ObjectUtils.isEmpty(excelObj)) {
            if (billObj != null) {
                isChange=true;
            }
        }else {
            if (billObj == null) {
                isChange = true;
            }else {
                obj = new BigDecimal( excelObj.toString());
                if(obj.compareTo(billObj)!=0) {
                    isChange=true;
                }
            }
        }
        return isChange;
    }

    /**
     * 根据调薪依据字段【调薪百分比】计算【调薪建议金额】和【调后薪资】
     *
     * @param model
     * @param billEntity
     * @param rateManager
     * @param rowIndex
     * @param billEntryRow
     */
    public static void calcWithActualRange(IDataModel model,DynamicObject billEntity, BillExRateManager rateManager, int rowIndex, DynamicObject billEntryRow,
        CalcSceneType sceneType) {
        String calcType = billEntryRow.getString("dy_calctype");
        // Only rows whose calc type is ratio are touched; other rows are left as they are.
        if (CalcType.RATIO.getCode().equals(calcType)) {
            BigDecimal presalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary", null);
            BigDecimal actualrange = billEntryRow.getBigDecimal("dy_actualrange");
            BigDecimal actualAmount =billEntryRow.getBigDecimal("dy_actualamount");
            BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");

            // Zero pre-salary is allowed here because it is only multiplied; a null or negative
            // pre-salary writes the row's existing values back unchanged.
            if (presalary != null && presalary.compareTo(BigDecimal.ZERO)>=0) {
                if (actualrange != null) {
                    presalary=getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model,presalary);
                    // The percentage is scaled by 0.01. Example: converted pre-salary 10000 and
                    // range 5 give actual amount 500 and amount 10500.
                    actualAmount = presalary.multiply(actualrange.multiply(BigDecimal.valueOf(0.01)));
                    amount = presalary.add(actualAmount);
                }else {
                    actualAmount =null;
                    amount=null;
                }
            }
            modelSetValueIfExist(model, "dy_actualrange", actualrange, rowIndex);
            modelSetValueIfExist(model, "dy_actualamount", actualAmount, rowIndex);
            modelSetValueIfExist(model, "dy_amount", amount, rowIndex);
            // Outside the page-calc scene the suggested amounts are also rebuilt from the
            // suggested ranges, using the pre-salary as converted above when conversion ran.
            if (!(CalcSceneType.PAGE_CALC.getCode().equals(sceneType.getCode()))) {
                calcAmount(rowIndex, presalary,model,billEntryRow);
            }
        }
    }

    /**
     * 当【计算依据】为【调薪金额】，根据调薪依据字段【调薪金额】计算【调整百分比】和【调后薪资】
     *
     * @param model
     * @param billEntity
     * @param rateManager
     * @param rowIndex
     * @param billEntryRow
     *
     */
    public static void calcWithActualAmount(IDataModel model, DynamicObject billEntity, BillExRateManager rateManager,
        int rowIndex, DynamicObject billEntryRow, CalcSceneType sceneType) {
        String calcType = billEntryRow.getString("dy_calctype");
        if (CalcType.AMOUNT.getCode().equals(calcType)) {
            BigDecimal presalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary", null);
            BigDecimal actualamount = billEntryRow.getBigDecimal("dy_actualamount");
            BigDecimal actualrange =null;
            BigDecimal amount =null;
            // Pre-salary must be strictly positive because it is the divisor. When it is positive
            // but the actual amount is null, range and amount both end up null.
            if(presalary != null && presalary.compareTo(BigDecimal.ZERO) > 0) {
                if(actualamount != null) {
                    presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model,presalary);
                    // Ten-decimal division then times 100. Example: actual amount 400 over
                    // converted pre-salary 8000 gives 0.0500000000, so range 5.0000000000 and
                    // amount 8400.
                    actualrange =actualamount.divide(presalary, 10, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100L));
                    amount =presalary.add(actualamount);
                }
            }else {
                actualrange =null;
                amount =actualamount;
            }
            modelSetValueIfExist(model, "dy_actualrange", actualrange, rowIndex);
            modelSetValueIfExist(model, "dy_amount", amount, rowIndex);
            modelSetValueIfExist(model, "dy_actualamount", actualamount, rowIndex);
            // Outside page calc, suggested ranges are rebuilt from the suggested amounts.
            if (!(CalcSceneType.PAGE_CALC.getCode().equals(sceneType.getCode()))) {
                calcRatio(rowIndex, presalary,model,billEntryRow);
            }
        }
    }


    /**
     * 根据调薪依据字段【币别单位】计算【调薪百分比】和【调薪建议金额】
     *
     * @param billEntity
     * @param rateManager
     * @param rowIndex
     * @param billEntryRow
     * @param model
     *
     */
    public static void calcWithCurExchange(IDataModel model, DynamicObject billEntity, BillExRateManager rateManager, int rowIndex, DynamicObject billEntryRow, String operateType) {

        BigDecimal presalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary", null);
        BigDecimal actualrange = billEntryRow.getBigDecimal("dy_actualrange");
        BigDecimal actualamount = billEntryRow.getBigDecimal("dy_actualamount");
        BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
        String calcType = billEntryRow.getString("dy_calctype");
        // A currency change reconverts the pre-salary and then recomputes whatever the calc type
        // derives, plus the matching suggestions; rows with neither calc type keep their values
        // apart from the conversion side effects.
        if ( presalary != null && presalary.compareTo(BigDecimal.ZERO) > 0) {
            presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model, presalary);
            if (CalcType.RATIO.getCode().equals(calcType)) {
                if (actualrange != null) {
                    actualamount = presalary.multiply(actualrange.multiply(BigDecimal.valueOf(0.01)));
                    amount = presalary.add(actualamount);
                }
                calcAmount(rowIndex, presalary, model, billEntryRow);
            } else if (CalcType.AMOUNT.getCode().equals(calcType)) {
                if (actualamount != null) {
                    actualrange = actualamount.divide(presalary, 10, BigDecimal.ROUND_HALF_UP)
                        .multiply(BigDecimal.valueOf(100L));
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
        } else if ((presalary == null || presalary.compareTo(BigDecimal.ZERO) == 0) && operateType != null && operateType.equals("calctypeChange")) {
            actualrange = null;
        }
        modelSetValueIfExist(model, "dy_actualrange", actualrange, rowIndex);
        modelSetValueIfExist(model, "dy_actualamount", actualamount, rowIndex);
        modelSetValueIfExist(model, "dy_amount", amount, rowIndex);
    }

    /**
     * 根据调薪依据字段【调薪建议金额】计算【调薪百分比】和【调薪建议百分比】
     *
     * @param billEntity
     * @param rateManager
     * @param rowIndex
     * @param billEntryRow
     * @param model
     *
     */
    public static void calcWithAmount(IDataModel model, DynamicObject billEntity, BillExRateManager rateManager, int rowIndex, DynamicObject billEntryRow, CalcSceneType sceneType, String operateType) {
        String calcType = billEntryRow.getString("dy_calctype");
        BigDecimal presalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary", null);
        BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
        BigDecimal actualamount ;
        BigDecimal actualrange = billEntryRow.getBigDecimal("dy_actualrange");
        // Derives the adjustment amount and percentage from the post-adjustment salary. Example:
        // converted pre-salary 10000 and amount 11000 give actual amount 1000 and range
        // 10.0000000000.
        if (presalary != null && presalary.compareTo(BigDecimal.ZERO) > 0) {
            if (amount != null) {
                presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model,presalary);
                actualamount = amount.subtract(presalary);
                actualrange =actualamount.divide(presalary, 10, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100L));
            }else {
                actualrange =null;
                actualamount=amount;
            }
        } else {
            // Without a positive pre-salary the existing range is kept unless the calc type was
            // just switched, and the adjustment amount is set equal to the final salary.
            if (operateType != null && operateType.equals("calctypeChange")) {
                actualrange = null;
            }
            actualamount=amount;
        }
        // Suggestions are recomputed before the main fields are written, using the same pre-salary
        // value, which was converted only when the first branch ran.
        if (!(CalcSceneType.PAGE_CALC.getCode().equals(sceneType.getCode()))) {
            if (CalcType.RATIO.getCode().equals(calcType)) {
                calcAmount(rowIndex, presalary,model,billEntryRow);
            } else if (CalcType.AMOUNT.getCode().equals(calcType)) {
                calcRatio(rowIndex, presalary,model,billEntryRow);
            }
        }
        modelSetValueIfExist(model, "dy_actualrange", actualrange, rowIndex);
        modelSetValueIfExist(model, "dy_actualamount", actualamount, rowIndex);
        modelSetValueIfExist(model, "dy_amount", amount, rowIndex);
    }

    /**
     * Turns the row's suggested min and max amounts into ranges relative to the given pre-salary;
     * callers pass the currency-converted value so both sides share a currency.
     */
    public static void calcRatio(int rowIndex, BigDecimal presalary,IDataModel model, DynamicObject billEntryRow) {
        BigDecimal minAmount = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_suggestminamount", null);
        BigDecimal maxAmount = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_suggestmaxamount", null);
        BigDecimal minRange = SalaryStdCalculateHelper.calcRangeWithAmount(presalary, minAmount);
        BigDecimal maxRange = SalaryStdCalculateHelper.calcRangeWithAmount(presalary, maxAmount);
        modelSetValueIfExist(model, "dy_suggestminrange", minRange, rowIndex);
        modelSetValueIfExist(model, "dy_suggestmaxrange", maxRange, rowIndex);
    }

    /**
     * Reverse of calcRatio: turns the suggested min and max ranges into amounts relative to the
     * given pre-salary.
     */
    public static void calcAmount(int rowIndex, BigDecimal presalary,IDataModel model, DynamicObject billEntryRow) {

        BigDecimal minrange = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_suggestminrange", null);
        BigDecimal maxrange = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_suggestmaxrange", null);
        BigDecimal minAmount = SalaryStdCalculateHelper.calcAmountWithRange(presalary, minrange);
        BigDecimal maxAmount = SalaryStdCalculateHelper.calcAmountWithRange(presalary, maxrange);
        modelSetValueIfExist(model, "dy_suggestminamount", minAmount, rowIndex);
        modelSetValueIfExist(model, "dy_suggestmaxamount", maxAmount, rowIndex);

    }

    /**
     * 将【调前薪资】转换成【调后币别】
     * 
     * @param rowIndex
     * @param billEntity
     * @param billEntryRow
     * @param rateManager
     * @param model
     * @param amount
     * @return
     */
    private static BigDecimal getCalPresalary(int rowIndex, DynamicObject billEntity, DynamicObject billEntryRow, BillExRateManager rateManager, IDataModel model, BigDecimal amount) {
        // The pre-adjustment currency comes from dy_precurrency_id, or from the salary standard's
        // currency when that is missing or not positive.
        Long preCurrency = (Long) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow,
            "dy_precurrency_id", "dy_precurrency");
        long adjCurrency = billEntryRow.getLong("dy_currency_id");
        if (preCurrency == null || preCurrency <= 0) {
            DynamicObject salaryStdDyn =
                billEntryRow.getDynamicObject(DecAdjApprCreateGridHelper.buildKey("salarystd"));
            if (salaryStdDyn != null) {
                preCurrency = salaryStdDyn.getLong("currency.id");
            }
        }
        // Conversion runs only when an adjusted currency is set, it differs from the pre-currency,
        // and the bill has a rate table and rate date. Otherwise the input amount is returned
        // unchanged, as it also is when no rate or rate value is found.
        if (adjCurrency > 0 && preCurrency != adjCurrency) {
            long exctableId =billEntity.getLong("exctable.id");
            Date rateDate = billEntity.getDate("exchangeratedate");
            if((adjCurrency > 0) && (preCurrency > 0) && (exctableId > 0) && (rateDate != null)){
                ExchangeRateInfo exrateInfo=rateManager.getExRate(new ExRateKey(adjCurrency, preCurrency,rateDate.getTime(), exctableId));
                if (exrateInfo != null) {
                    Boolean quoteType = exrateInfo.getQuoteType();
                    BigDecimal exchangeRate = exrateInfo.getExchangeRate();
                    if (exchangeRate != null) {
                        // The rate and quote type used are stored on the row, so every call that
                        // converts also overwrites them.
                        model.setValue("dy_exratevalue", exchangeRate,rowIndex);
                        model.setValue("dy_quotetype", quoteType,rowIndex);
                        // A true quote type divides with rounding to two decimals; otherwise the
                        // amount is multiplied without rounding. Example: 1000 with rate 7.1 gives
                        // 7100 when multiplied, or 140.85 when divided.
                        if (quoteType) {
                            amount = amount.divide(exchangeRate, 2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            amount = amount.multiply(exchangeRate);
                        }
                    }
                }
            }
        }
        return amount;
    }

    /**
     * Returns false when no adjusted currency is set, or when the currencies differ but the rate
     * table or date is missing or no rate is found. It returns true when the currencies match or
     * the pre-currency is unknown.
     */
    private static boolean isNeedCalculate(DynamicObject billEntity, DynamicObject billEntryRow,
        BillExRateManager rateManager){
        long adjCurrency = billEntryRow.getLong("dy_currency_id");
        if(adjCurrency <= 0){
            return false;
        }
        Long preCurrency = (Long) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow,
            "dy_precurrency_id", "dy_precurrency");
        if (preCurrency == null || preCurrency <= 0) {
            DynamicObject salaryStdDyn =
                billEntryRow.getDynamicObject(DecAdjApprCreateGridHelper.buildKey("salarystd"));
            if (salaryStdDyn != null) {
                preCurrency = salaryStdDyn.getLong("currency.id");
            }
        }
        long exctableId =billEntity.getLong("exctable.id");
        Date rateDate = billEntity.getDate("exchangeratedate");
        if((preCurrency != null && preCurrency > 0) && adjCurrency != preCurrency && (exctableId <= 0
            || ObjectUtils.isEmpty(rateDate))){
            return false;
        }
        if((preCurrency != null && preCurrency > 0) && adjCurrency != preCurrency && (exctableId > 0)
            && (rateDate != null)){
            ExchangeRateInfo exrateInfo =rateManager.getExRate(new ExRateKey(adjCurrency, preCurrency,rateDate.getTime(), exctableId));
            if (exrateInfo == null) {
                return false;
            }
        }
        return true;
    }
    /**
     * 当【计算依据】为比例时，根据【调薪建议百分比】计算调薪建议金额。
     *
     * @param model
     * @param billEntity
     * @param rateManager
     * @param rowIndex
     * @param billEntryRow
     *
     */
    public static void calcWithSuggestRange(IDataModel model,DynamicObject billEntity, BillExRateManager rateManager,
        int rowIndex, DynamicObject billEntryRow) {
        String calcType = billEntryRow.getString("dy_calctype");
        if(CalcType.RATIO.getCode().equals(calcType)) {
            BigDecimal presalary = (BigDecimal)DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow,"dy_presalary",null);
            // Only suggestions are recomputed here; a zero pre-salary is accepted and a null or
            // negative one leaves the row untouched.
            if (presalary != null && presalary.compareTo(BigDecimal.ZERO) >= 0){
                presalary =getCalPresalary(rowIndex,  billEntity,  billEntryRow,  rateManager,  model,presalary);
                calcAmount( rowIndex,  presalary, model,   billEntryRow);
            }
        }
    }
    
    
    /**
     * 当【计算依据】为金额时，
     * 根据【调薪建议金额】计算调薪建议百分比。
     *
     * @param model
     * @param billEntity
     * @param rateManager
     * @param rowIndex
     * @param billEntryRow
     *
     */
    public static void calcWithSuggestAmount(IDataModel model,DynamicObject billEntity, BillExRateManager rateManager, int rowIndex, DynamicObject billEntryRow) {

        String calcType = billEntryRow.getString("dy_calctype");
        if(CalcType.AMOUNT.getCode().equals(calcType)) {
            BigDecimal presalary =  (BigDecimal)DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow,"dy_presalary",null);
            // Mirror of calcWithSuggestRange for the amount calc type, rebuilding suggested ranges
            // from suggested amounts after currency conversion.
            if (presalary != null && presalary.compareTo(BigDecimal.ZERO)>=0){
                presalary =getCalPresalary(rowIndex,  billEntity,  billEntryRow,  rateManager,  model,presalary);
                calcRatio( rowIndex,  presalary, model,   billEntryRow);
            }
        }  
    }

    /*
     * Keeps the salary declaration and adjustment approval bill form consistent by recomputing derived
     * entry values and refreshing form controls, all through static helpers. Entry rows of
     * "adjapprdetailentry" are read from the IDataModel and results are written back through
     * modelSetValueIfExist, so fields absent from the form are skipped rather than failing. Currency
     * handlers run recalculation, dependent-field filling, field enablement and formatting in a fixed
     * order. Salary-standard match results arrive as a nested map keyed by Long ids and are resolved
     * per row by getSalaryStdMatchResult. Those results drive copying of standard-comparison values,
     * clearing of dependent fields and tip notifications.
     */

    /**
     * Fields that depend on the standard comparison. They are handed to every ShowMatchTipVo, and
     * getClearFieldByMatchResult clears them together with the comparison. These are the same
     * three values setStdScmRelationInfoFromMatchResult copies from a match result, so copying and
     * clearing stay symmetric.
     */

    /**
     * Derives dy_amountlogic, the entry amount expressed in the standard's currency. For
     * declaration attribution the current standard's currency is used. Otherwise the
     * pre-adjustment standard's currency is used when present, falling back to the current
     * standard. Example: amount 100 with rate 7.1 gives 710 when dy_quotetype is true, and 100 /
     * 7.1 = 14.08 when it is false.
     */
    public static void setLogicAmount(int[] rowIndexes, IDataModel billModel) {
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);

            BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
            BigDecimal exrateValue = billEntryRow.getBigDecimal("dy_exratevalue");
            Boolean quoteType = billEntryRow.getBoolean("dy_quotetype");
            DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
            DynamicObject preSalaryStdDyObj = billEntryRow.getDynamicObject("dy_presalarystd");

            // Rows without a standard or an amount are skipped, so their existing dy_amountlogic
            // is left as it was.
            if (salaryStdDyObj == null || amount == null) {
                continue;
            }

            long stdCurrency;
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                stdCurrency = salaryStdDyObj.getLong("currency.id");
            } else {
                if (preSalaryStdDyObj != null) {
                    stdCurrency = preSalaryStdDyObj.getLong("currency.id");
                } else {
                    stdCurrency = salaryStdDyObj.getLong("currency.id");
                }
            }

            // 申报的币种
            long decCurrency = billEntryRow.getLong("dy_currency.id");

            if (billModel != null) {
                // When both currencies match, the amount is copied as is and no exchange rate is
                // needed.
                if (stdCurrency == decCurrency) {
                    modelSetValueIfExist(billModel, "dy_amountlogic", amount, rowIndex);
                } else if (exrateValue != null && BigDecimal.ZERO.compareTo(exrateValue) != 0) {
                    // Reached only with a non-null, non-zero rate. A missing or zero rate leaves
                    // dy_amountlogic untouched, which also keeps the division below from dividing
                    // by zero.
                    if (quoteType) {
                        BigDecimal logicAmount = amount.multiply(exrateValue);
                        modelSetValueIfExist(billModel, "dy_amountlogic", logicAmount, rowIndex);
                    } else {
                        // Division keeps two decimals with half-up rounding, so a non-terminating
                        // quotient cannot raise an ArithmeticException.
                        BigDecimal logicAmount = amount.divide(exrateValue, 2, BigDecimal.ROUND_HALF_UP);
                        modelSetValueIfExist(billModel, "dy_amountlogic", logicAmount, rowIndex);
                    }
                }
            }

        }
    }

    /**
     * 调整币种变化时，需重新计算调整几个字段
     */
    public static void calDataWhenAdjCurrencyChange(int[] rowIndexes, IFormView billView, String operateType) {
        // The three steps below run in this order on the same rows. Only the last step needs the
        // view itself; the first two work on the model alone.
        IDataModel billModel = billView.getModel();

        // 重算 调整数据
        calcAdjAmountWithChangeData("3", "calcWithCurExchange", rowIndexes, billModel, null, operateType);

        // 填充调整计算逻辑相关的一些其它字段
        setAdjCalcFieldAfter(rowIndexes, billModel);

        // 设置字段是否可编辑
        setFieldEnableWithCalcType(rowIndexes, billModel, billView);
    }

    /**
     * 申报币种变化时，重算申报金额并刷新币种符号与金额格式
     */
    public static void calDataWhenDecCurrencyChange(int[] rowIndexes, IFormView billView) {
        // Unlike the adjustment-currency handler, this path recomputes only the final declared
        // amount and then refreshes display concerns.
        IDataModel billModel = billView.getModel();

        // 重算申报金额
        calcDecAdjFinalAmount(rowIndexes, billModel, null);

        // The currency sign is taken from the declared currency field "dy_currency" of each row.
        setCurrencySign(rowIndexes, billView, billModel, "dy_currency");

        // 格式化金额
        formatAmountResult(billView);
    }

    /**
     * 根据职等职级关系设置金额标准范围显示名
     */
    public static void setAmountStdRangeIfCalTypeIsGradeRank(int[] rowIndexes, IFormView billView) {
        // Works in two passes over the rows: it first collects every non-empty dy_salargrel
        // relation string, then resolves grade and rank names for all of them in one call, and
        // finally writes a display name per row.
        IDataModel billModel = billView.getModel();

        // 获取项目是否使用职级的标识
        Map<Long, Map<Long, Boolean>> itemUseRankFlag = getItemUseRankFlag(rowIndexes, billModel);
        // Reduces the per-item flags to a lookup by row index, which the second loop reads with
        // the same row numbers.
        Map<Integer, Boolean> itemUseRankMap = checkItemUseRank(rowIndexes, billModel, itemUseRankFlag);

        // 获取职等职级名称信息并赋值
        List<String> personRangeList = new ArrayList<>(1);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            String personRange = (String) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_salargrel", null);
            if (StringUtils.isNotEmpty(personRange)) {
                personRangeList.add(personRange);
            }
        }
        // If no row has a relation string, no names are looked up and no display value is written
        // for any row.
        if (CollectionUtils.isNotEmpty(personRangeList)) {
            GradeAndRankNameEntity gradeAndRankNameEntity = GradeAndRankNameHelper.getGradeAndRankNameFromMatchGradeRankRel(personRangeList);

            // Every requested row is visited here, including rows whose dy_salargrel was empty;
            // for those, a null relation is passed to the conversion.
            for (int rowIndex : rowIndexes) {
                DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                String personRange = (String) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_salargrel", null);
                Boolean isUseRank = itemUseRankMap.get(rowIndex);
                AmountStdRangeEntity amountStdRangeEntity =
                        GradeAndRankNameHelper.convertMatchGradeRankRelToAmountStdRange(personRange, isUseRank, gradeAndRankNameEntity);
                // The range entity is serialized to JSON before it is formatted against the
                // looked-up names.
                String amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(JSON.toJSONString(amountStdRangeEntity), gradeAndRankNameEntity);
                modelSetValueIfExist(billModel, "dy_amountstdrangedisplay", amountStdRangeName, rowIndex);
            }
        }
    }

    /**
     * 保存entry行下的数据，重新初始化数据集合
     */
    public static void updateEntryRowIfCalTypeChange(IFormView billView, String attributionType, DynamicObjectType adjPersonEntityType) {
        // Changed rows are saved first so that edits held for those rows are persisted before the
        // entry data may be rebuilt.
        IDataModel billModel = billView.getModel();

        //保存当前调整业务表中发生变化的行数据
        saveAdjApprChangedEntryRows(billView, billModel);

        // 重新初始化dataEntity
        if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
            // Only adjustment attribution rebuilds the entries. The data entity and the metadata
            // of "adjapprdetailentry" are handed to the grid helper together with the model.
            DynamicObject dataEntity = billModel.getDataEntity(true);
            EntityType entityType = (EntityType) billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
            DecAdjApprGridHelper.updateEntryRowIfCalTypeChange(dataEntity, entityType, attributionType, billModel);
        }
    }

    /**
     * 业务操作前保存数据
     */
    public static void doSaveBeforeDoOperation(IFormView billFormView) {
        // 调整字段配置id
        Long adjFieldCfgId = (Long) billFormView.getFormShowParameter().getCustomParam("adjfieldcfgid");
        // The custom parameter is cast to Long and stored as the field configuration. After the
        // rows, label, QR code and tab title are refreshed, the "changedEntryRow" page-cache entry
        // is removed last so no stale changed-row data outlives the save.
        billFormView.getModel().setValue("adjfieldcfg", adjFieldCfgId);

        // 保存明细行的数据
        saveEntryDataBeforeAddFile(billFormView, billFormView.getModel());

        // 同步单据编号标签和二维码
        changeLabelWhenBillnoChange(billFormView);

        // 更新tab的标签显示名
        UpdateTabNameHelper.updateTabName(billFormView, "billno");

        // 清除页面缓存中的变化行数据
        billFormView.getPageCache().remove("changedEntryRow");
    }

    /**
     * 单据编号字段值变化时，需要更新标签名和二维码编号
     *
     * @param billView 单据表单视图
     */
    public static void changeLabelWhenBillnoChange(IFormView billView) {
        // The label is always overwritten, even with a null bill number.
        IDataModel billModel = billView.getModel();
        String billNo = (String) billModel.getValue("billno");

        Label billNoLabel = billView.getControl("billno1");
        QRCode qrCode = billView.getControl("qrcodeap");

        billNoLabel.setText(billNo);
        if (!Strings.isNullOrEmpty(billNo)) {
            qrCode.setUrl(billNo);
        } else {
            // A bill with no number yet gets a whitespace-only QR value instead of an empty one.
            qrCode.setUrl("            ");
        }
    }

    /**
     * 设置调整金额计算方式为必填项
     *
     * @param billView 单据表单视图
     */
    public static void setCalTypeMustInput(IFormView billView) {
        // Only adjustment attribution marks "caltype" as required. Other attributions leave the
        // control's required flag as it was; it is never reset to false here.
        IDataModel billModel = billView.getModel();
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);

        // 调整
        if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
            ComboEdit calTypeComboEdit = billView.getControl("caltype");
            calTypeComboEdit.setMustInput(true);
        }
    }

    /**
     * Copies the standard-comparison version, excess control, grade-rank flag and match strategy
     * from each row's match result. Rows with no result, or whose item has been cleared, are logged
     * and skipped, keeping their current values.
     */
    public static void setStdScmRelationInfoFromMatchResult(int[] rowIndexes, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);

            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew) || billEntryRow.getDynamicObject("dy_standarditem") == null) {
                logger.info("DecAdjApprFormUtils.setStdScmRelationInfoFromMatchResult salaryStdMatchResultNew is empty");
                continue;
            }

            modelSetValueIfExist(model, "dy_stdscmvent", salaryStdMatchResultNew.getStdScmVid(), rowIndex);
            modelSetValueIfExist(model, "dy_excesscontrol", salaryStdMatchResultNew.getExcessControl(), rowIndex);
            modelSetValueIfExist(model, "dy_ismatchgraderank", salaryStdMatchResultNew.getIsMatchGradeRank(), rowIndex);
            modelSetValueIfExist(model, "dy_matchstrategy", salaryStdMatchResultNew.getMatchStrategy(), rowIndex);
        }
    }

    /**
     * Applies the single-row tip and clearing logic to each requested row. Rows without a match
     * result are logged and skipped.
     */
    public static void showMatchTipAndClearRelationField(int[] rowIndexes, IFormView view, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult, MatchOperate operate) {
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);

            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjApprFormUtils.setStdScmRelationInfoFromMatchResult salaryStdMatchResultNew is empty");
                continue;
            }
            showMatchTipAndClearRelationFieldOneRow(view, operate, rowIndex, billEntryRow, salaryStdMatchResultNew);
        }
    }

    /**
     * Builds the description of which fields to clear for one row: "dy_standarditem" as the item
     * key, "dy_stdscmvent" as the comparison key, and the three field lists. Row index, seq,
     * person, number and file number identify the row in the tip text.
     */
    public static void showMatchTipAndClearRelationFieldOneRow(IFormView view, MatchOperate operate, int rowIndex, DynamicObject billEntryRow, SalaryStdMatchResultNew salaryStdMatchResultNew) {
        ShowMatchTipVo showMatchTipVo = new ShowMatchTipVo();
        showMatchTipVo.setItemKey("dy_standarditem");
        showMatchTipVo.setItemName(billEntryRow.getString("dy_standarditem.name"));
        showMatchTipVo.setPersonName(billEntryRow.getString("dy_name"));
        showMatchTipVo.setPersonNumber(billEntryRow.getString("dy_number"));
        showMatchTipVo.setFileNumber(billEntryRow.getString("dy_adjfile.number"));
        showMatchTipVo.setScmKey("dy_stdscmvent");
        showMatchTipVo.setRowIndex(rowIndex);
        showMatchTipVo.setSeq(billEntryRow.getInt("seq"));
        showMatchTipVo.setClearFieldsWithStdScm(clearFieldsWithStdScm);
        showMatchTipVo.setClearFieldsWithStdTable(clearFieldsWithStdTable);
        showMatchTipVo.setClearFieldsWithItem(clearFieldsWithItem);

        showTipAndClearFieldValueByMatchResult(view, salaryStdMatchResultNew, showMatchTipVo, operate);
    }

    /**
     * Only shows a message and never clears fields. The operation is fixed to CHANGEBSED, and the
     * VO carries just the item name and seq. Nothing is shown when the result is null or the page
     * flag disables tips.
     */
    public static void showTipNotificationByMatchResult(IFormView view, SalaryStdMatchResultNew salaryStdMatchResultNew, String itemName, Integer seq) {
        if (salaryStdMatchResultNew == null) {
            return;
        }
        // 根据页面标识判断是否需要弹提示消息
        if (!ShowMatchTipHelper.isNeedShowTipWithFlag(view)) {
            return;
        }

        StdTabNotFoundType stdTableNotFoundType = salaryStdMatchResultNew.getStdTableNotFoundType();
        ShowMatchTipVo showMatchTipVo = new ShowMatchTipVo();
        showMatchTipVo.setItemName(itemName);
        showMatchTipVo.setSeq(seq);
        // Blank tips are filtered out before they are shown.
        String clearTips = ShowMatchTipHelper.getFinalMatchTip(showMatchTipVo, stdTableNotFoundType, MatchOperate.CHANGEBSED);
        if (StringUtils.isNotBlank(clearTips)) {
            view.showTipNotification(clearTips);
        }

    }

    /**
     * Resolves which fields the not-found type requires clearing, writes null to each of them, and
     * drops their change flags. It then restores the comparison key in one case and finally shows
     * the tip.
     */
    public static void showTipAndClearFieldValueByMatchResult(IFormView view, SalaryStdMatchResultNew salaryStdMatchResultNew, ShowMatchTipVo vo, MatchOperate operate) {
        if (salaryStdMatchResultNew == null) {
            return;
        }

        StdTabNotFoundType stdTableNotFoundType = salaryStdMatchResultNew.getStdTableNotFoundType();
        // 获取需要清除的字段
        LinkedHashSet<String> clearFields = getClearFieldByMatchResult(vo, stdTableNotFoundType, operate);
        if (CollectionUtils.isNotEmpty(clearFields)) {
            for (String clearField : clearFields) {
                // Fields are nulled in the set's insertion order, so the item key goes first when
                // it is included.
                modelSetValueIfExist(view.getModel(), clearField, null, vo.getRowIndex());
            }


            // The model context holds a map from row index to field key to change flag. Removing
            // the cleared fields for this row means they no longer carry a flag after being
            // nulled.
            Map<Integer, Map<String, AtomicBoolean>> entryFieldChangeBitMap = (Map<Integer, Map<String, AtomicBoolean>>) view.getModel().getContextVariable("entryFieldChangeBitMap");
            if (MapUtils.isNotEmpty(entryFieldChangeBitMap)) {
                Map<String, AtomicBoolean> stringAtomicBooleanMap = entryFieldChangeBitMap.get(vo.getRowIndex());
                if (MapUtils.isNotEmpty(stringAtomicBooleanMap)) {
                    for (String clearField : clearFields) {
                        stringAtomicBooleanMap.remove(clearField);
                    }
                }

            }
            // 特殊处理：项目不在标准对照中时，仍需反写标准对照
            if (stdTableNotFoundType == StdTabNotFoundType.ITEM_NOTEXIST_INSCM && clearFields.contains(vo.getItemKey())) {
                // For ITEM_NOTEXIST_INSCM the comparison key is not in the clear set. The match
                // result's comparison version is still written after the item is cleared.
                modelSetValueIfExist(view.getModel(), vo.getScmKey(), salaryStdMatchResultNew.getStdScmVid(), vo.getRowIndex());
            }
            logger.info("showTipAndClearFieldValueByMatchResult clearFields = {}, stdTableNotFoundType = {}", clearFields, stdTableNotFoundType);
        }

        // 项目被清除时，提示中不显示项目名称
        if (clearFields.contains(vo.getItemKey())) {
            // Once the item is cleared, its name is removed from the VO so the tip does not
            // mention it.
            vo.setItemName(null);
        }

        // 进行Tip提示
        String messageInfo = ShowMatchTipHelper.getFinalMatchTip(vo, stdTableNotFoundType, operate);
        // Unlike showTipNotificationByMatchResult, only null is filtered here, not blank text; the
        // page flag is also checked.
        if (messageInfo != null && ShowMatchTipHelper.isNeedShowTipWithFlag(view)) {

            view.showTipNotification(messageInfo);
        }
    }

    /**
     * Maps the not-found type and operation to the fields to clear. A LinkedHashSet keeps
     * insertion order and drops duplicates shared between lists. Example: a null type (a match was
     * found) with CHANGEBSED clears the comparison and table fields, and with CHANGEITEM only the
     * table fields. NOSTDSCM_INBSED clears the item, comparison key and every list regardless of
     * operation. Any other type, or an unlisted operation for a null type, yields an empty set.
     */
    private static LinkedHashSet<String> getClearFieldByMatchResult(ShowMatchTipVo vo, StdTabNotFoundType stdTableNotFoundType, MatchOperate operate) {
        LinkedHashSet<String> clearFields = Sets.newLinkedHashSetWithExpectedSize(16);
        if (stdTableNotFoundType == null) {
            if (operate == MatchOperate.CHANGEBSED) {
                clearFields.addAll(vo.getClearFieldsWithStdScm());
                clearFields.addAll(vo.getClearFieldsWithStdTable());
            } else if (operate == MatchOperate.CHANGEITEM) {
                clearFields.addAll(vo.getClearFieldsWithStdTable());
            }
        } else if (stdTableNotFoundType == StdTabNotFoundType.NOSTDSCM_INBSED) {
            // 基础字段没有维护标准对照 不区分是调整还是申报
            clearFields.add(vo.getItemKey());
            clearFields.addAll(vo.getClearFieldsWithItem());
            clearFields.add(vo.getScmKey());
            clearFields.addAll(vo.getClearFieldsWithStdScm());
            clearFields.addAll(vo.getClearFieldsWithStdTable());
        } else if (stdTableNotFoundType == StdTabNotFoundType.ITEM_NOTEXIST_INSCM) {
            // 清除项目及其相关字段
            clearFields.add(vo.getItemKey());
            clearFields.addAll(vo.getClearFieldsWithItem());
            clearFields.addAll(vo.getClearFieldsWithStdScm());
            clearFields.addAll(vo.getClearFieldsWithStdTable());
        } else if (stdTableNotFoundType == StdTabNotFoundType.STD_UNUSEABLE
                || stdTableNotFoundType == StdTabNotFoundType.ITEM_NOTEXIST_INSTD
                || stdTableNotFoundType == StdTabNotFoundType.ITEM_NOTSETSTD_INSCM
                || stdTableNotFoundType == StdTabNotFoundType.BSED_NOTMATCHWITH_SCMVID) {
            // 标准表不可用时，按操作类型清除标准对照相关字段和标准表相关字段
            if (operate == MatchOperate.CHANGEBSED) {
                // For the unusable-standard group, comparison fields are cleared only when the
                // basic field changed. The table fields are cleared for either CHANGEBSED or
                // CHANGEITEM.
                clearFields.addAll(vo.getClearFieldsWithStdScm());
            }
            if (operate == MatchOperate.CHANGEBSED || operate == MatchOperate.CHANGEITEM) {
                clearFields.addAll(vo.getClearFieldsWithStdTable());
            }
        }
        return clearFields;
    }

    @Deprecated
    public static int[] clearStdTabRelateInfoWhenTableIdChanged(int[] rowIndexes, IDataModel billModel, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        DecAdjApprGridHelper.getAttributionType(billModel);
        // Collects the indexes of rows whose standard table changed, so the caller learns which
        // rows were cleared.
        ArrayList<Integer> changedRows = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);

            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);

            // A row with no match result counts as having a null new table, so it changes only if
            // the row currently has a table.
            boolean isTabIdChanged = checkStdTableIsChanged(salaryStdMatchResult, billEntryRow);

            if (isTabIdChanged) {
                changedRows.add(rowIndex);
                // Clears the standard and every value derived from it in one pass: interval
                // bounds, percentages, frequency, the grade-rank relation, grade and rank, and the
                // computed matching and amount fields.
                modelSetValueIfExist(billModel, "dy_salarystd", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_intervalmin", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_intervalmax", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salarypercent", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salaryseeprate", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_frequency", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salargrel", null, rowIndex);
                // 清除职等职级相关字段
                modelSetValueIfExist(billModel, "dy_grade", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
                // 补充清除计算结果相关字段
                // 匹配结果
                modelSetValueIfExist(billModel, "dy_overstandardtype", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_actualrange", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_actualamount", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_amountstdrangedisplay", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_amountstdrange", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_itemmin", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_itemmax", null, rowIndex);
            }
        }
        // Converts the boxed row list back into an int array in the order the rows were visited.
        return changedRows.stream().mapToInt(o -> o).toArray();
    }

    private static boolean checkStdTableIsChanged(SalaryStdMatchResultNew salaryStdMatchResultNew, DynamicObject billEntryRow) {
        long oldStdTableId = billEntryRow.getLong("dy_salarystd.id");
        // Treats a missing match result as a null new table version.
        return checkIdChanged((salaryStdMatchResultNew == null ? null : salaryStdMatchResultNew.getStdTableVid()), oldStdTableId);
    }

    /**
     * True in three cases: an existing id was removed (old > 0, new null or 0), an id was added
     * (old 0, new > 0), or an id was replaced by a different one. Examples: old 5, new 5 gives
     * false; old 5, new null gives true; old 0, new 0 gives false.
     */
    public static boolean checkIdChanged(Long newValue, Long oldStdTableId) {
        return oldStdTableId > 0 && (newValue == null || newValue == 0) || oldStdTableId == 0 && newValue != null && newValue > 0 || oldStdTableId > 0 && newValue > 0 && !newValue.equals(oldStdTableId);
    }

    @Deprecated
    public static void clearCoefficientRelateInfoWhenCoefficientChanged(int[] rowIndexes, IDataModel billModel, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        DecAdjApprGridHelper.getAttributionType(billModel);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);

            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);

            boolean isCoefficientIdChanged = checkCoefficientIsChanged(salaryStdMatchResult, billEntryRow);

            // Only the coefficient is cleared; the standard table fields are left alone.
            if (isCoefficientIdChanged) {
                logger.info("clearCoefficientRelateInfoWhenCoefficientChanged");
                modelSetValueIfExist(billModel, "dy_coefficient", null, rowIndex);
            }
        }
    }

    private static boolean checkCoefficientIsChanged(SalaryStdMatchResultNew salaryStdMatchResultNew, DynamicObject billEntryRow) {
        // Uses the same three cases as checkIdChanged, applied to the coefficient version. A
        // missing result counts as removal when the row has a coefficient. The last comparison
        // unboxes the Long, so versions are compared by value.
        long oldCoefficientId = billEntryRow.getLong("dy_coefficient.id");
        return (oldCoefficientId > 0 && (salaryStdMatchResultNew == null || salaryStdMatchResultNew.getCoefficientVid() == null || salaryStdMatchResultNew.getCoefficientVid() == 0))
                || (oldCoefficientId == 0 && salaryStdMatchResultNew != null && salaryStdMatchResultNew.getCoefficientVid() != null && salaryStdMatchResultNew.getCoefficientVid() > 0)
                || (oldCoefficientId > 0 && salaryStdMatchResultNew.getCoefficientVid() != null && salaryStdMatchResultNew.getCoefficientVid() > 0 && salaryStdMatchResultNew.getCoefficientVid() != oldCoefficientId);
    }

}
