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
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.adjapplication.domain.adjfile.LastDecAdjSalaryParam;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.adjfieldcfg.AdjDetailFieldMappingHelper;
import kd.swc.hcdm.business.adjapprbill.flatstructure.DetailFlatStructureService;
import kd.swc.hcdm.business.adjapprbill.matchbsed.MatchOperate;
import kd.swc.hcdm.business.decadjrecordrevision.DecAdjRecordRevisionHelper;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.stdapplication.domain.stdtab.entityservice.SalaryStdTabService;
import kd.swc.hcdm.common.entity.adjapprbill.AddFileReturnData;
import org.apache.commons.collections4.MapUtils;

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

}
