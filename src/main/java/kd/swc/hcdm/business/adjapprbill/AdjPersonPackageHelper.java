/*
 * Builds the detail rows for persons added to an adjustment bill and prepares them for saving and
 * display. setDecAdjApprEntryInfo turns each adjustment file into one row per bill item that the
 * file's salary structure holds and its existing person lacks. setStdInfo then matches salary
 * standards for those rows and, for decision-type bills, fills grade, rank and amounts.
 * calBatchSize and intelligentBatchCalculator size the batches that rows are handled and saved in,
 * and showProgressForm opens the progress page whose close calls back the detail plugin. The
 * remaining public methods copy person head fields between flat rows, or fill person details from
 * dated records or contrast properties.
 */
package kd.swc.hcdm.business.adjapprbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.adj.PersonQueryParam;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.entity.FileBeanForAddPerson;
import kd.swc.hcdm.business.helper.HisDynMatchVersionHelper;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.salarystandard.ContrastConfigHelper;
import kd.swc.hcdm.business.stdapplication.domain.stdtab.entityservice.SalaryStdTabService;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 添加人员：把档案组装为单据的明细行，分批保存，并显示后台添加的进度
 */
public final class AdjPersonPackageHelper {

    /**
     * 一批明细行的上限
     */
    private static final int MAX_ROWS_PER_BATCH = 2000;

    /**
     * 一组保存的明细行的上限
     */
    private static final int MAX_ROWS_PER_GROUP = 500;

    /**
     * 定调薪明细插件，处理进度页面的关闭
     */
    private static final String DETAIL_PLUGIN = "kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprovalDetailPlugin";

    private AdjPersonPackageHelper() {
    }

    /**
     * @param itemCount 每个档案的定调薪项目数
     * @return 一批处理的档案数，使一批的明细行不超过上限
     */
    public static int calBatchSize(int itemCount) {
        // Divides the row cap by the items per file, guarding both ends: 3 items give 2000 / 3 =
        // 666 files, 0 items count as 1 and give 2000, and 5000 items still give 1.
        return Math.max(1, MAX_ROWS_PER_BATCH / Math.max(1, itemCount));
    }

    /**
     * 打开添加人员的进度页面，关闭时回调明细插件的 callbackid_close_adjpro（刷新明细）
     */
    public static void showProgressForm(IFormView view, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hcdm_adjaddperson");
        // Every entry of params becomes a custom parameter of the progress page, under its own
        // key.
        params.forEach(parameter::setCustomParam);
        // The callback names the detail plugin class, so that plugin receives
        // callbackid_close_adjpro when the progress page closes.
        parameter.setCloseCallBack(new CloseCallBack(DETAIL_PLUGIN, "callbackid_close_adjpro"));
        view.showForm(parameter);
    }

    /**
     * @return adjFilePropType：档案的实体类型；billEntryType：明细行的类型；adjPersonType：定调薪人员的类型
     */
    public static Map<String, Object> getBillType(IDataModel model) {
        Map<String, Object> types = new HashMap<>(3);
        types.put("adjFilePropType", ((BasedataProp) model.getProperty("dy_adjfile")).getComplexType());
        // The detail entry type is found among all entities of the bill's type by the shared entry
        // key; the person type comes from the metadata cache, not from the model.
        types.put("billEntryType", model.getDataEntityType().getAllEntities().get(DecAdjApprCreateGridHelper.ENTRY_KEY));
        types.put("adjPersonType", EntityMetadataCache.getDataEntityType(DecAdjApprGridHelper.ENTITY_ADJ_APPR_PERSON));
        return types;
    }

    /**
     * @return id 到该类型已保存的数据
     */
    public static Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] ids) {
        // A linked map keeps the order of the ids. Each id costs one query, ids with no saved data
        // are left out, and keys are the loaded records' primary keys.
        Map<Object, DynamicObject> dataMap = new LinkedHashMap<>(ids.length);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(type.getName());
        for (Object id : ids) {
            DynamicObject data = helper.queryOne(id);
            if (data != null) {
                dataMap.put(data.getPkValue(), data);
            }
        }
        return dataMap;
    }

    /**
     * @return 单据中这些档案已有的定调薪人员
     */
    public static DynamicObject[] getAdjPersonDyObjs(long billId, Set<Long> adjFileBoIds) {
        AdjApprPerQueryParam param = new AdjApprPerQueryParam();
        List<Long> billIds = new ArrayList<>(1);
        billIds.add(billId);
        param.setAdjApprBillIds(billIds);
        // Filters by this one bill and the given file ids. The selected fields include each
        // person's item entries, which setDecAdjApprEntryInfo reads to avoid adding an item twice.
        param.setAdjFileIds(adjFileBoIds);
        return DecAdjApprGridHelper.getAdjApprPersonData("id,adjfile,entryentity", param);
    }

    /**
     * 档案组装为明细行：每个档案取单据生效日期（或所选日期）下的档案版本，单据的定调薪项目中档案薪酬结构有、人员还没有的
     * 每个项目一行
     *
     * @param fileObjMap  档案
     * @param fileBeans   处理的档案（输出）
     * @param bill        单据
     * @param types       getBillType 的类型
     * @param itemMap     stdItemChange：只处理这些项目，没有时取单据的定调薪项目
     * @param dbPersons   已有的人员
     * @return 档案 id 到明细行
     */
    public static Map<Long, List<DynamicObject>> setDecAdjApprEntryInfo(Map<Object, DynamicObject> fileObjMap,
        List<FileBeanForAddPerson> fileBeans, DynamicObject bill, Map<String, Object> types, Map<String, List<Long>> itemMap,
        DynamicObject[] dbPersons) {
        // New rows are built with the bill's detail entry type from getBillType.
        DynamicObjectType entryType = (DynamicObjectType) types.get("billEntryType");
        // The temporary effective date, when set, takes precedence over the bill's effective date.
        // The chosen date selects each file's version and is stamped on every new row.
        Date date = bill.getDate("tempeffectivedate") != null ? bill.getDate("tempeffectivedate") : bill.getDate("effectivedate");
        // Items given under stdItemChange replace the bill's own item list, so only those items
        // can get rows.
        List<Long> itemIds = itemMap.get("stdItemChange") != null ? itemMap.get("stdItemChange")
            : bill.getDynamicObjectCollection("stditem").stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> flatRows = new LinkedHashMap<>(fileObjMap.size());
        for (DynamicObject file : fileObjMap.values()) {
            // The file's business id is its boid, or its own id when boid is 0. Person matching,
            // the row's file and the result map all use this id.
            long fileBoId = file.getLong("boid") != 0L ? file.getLong("boid") : file.getLong("id");
            // Each file is recorded in fileBeans with its number, person name and employee number,
            // even when it ends up with no rows.
            fileBeans.add(new FileBeanForAddPerson(file.getLong("id"), file.getString("number"), file.getString("person.name"),
                file.getString("employee.empnumber")));
            // Picks the file version valid on the date. When there is none, or it has no
            // structure, structureItems stays empty and the file gets an empty row list.
            DynamicObject version = HisDynMatchVersionHelper.matchVidDynByDate(date, fileBoId, AdjApprovalApplicationService.ENTITY_ADJ_FILE);
            Set<Long> structureItems = new HashSet<>(8);
            if (version != null && version.getDynamicObject("salaystructure") != null) {
                version.getDynamicObject("salaystructure").getDynamicObjectCollection("entryentity")
                    .forEach(entry -> structureItems.add(entry.getLong("standarditem.id")));
            }
            Set<Long> personItems = new HashSet<>(8);
            long personId = 0L;
            // Every existing person of this file adds its items to personItems. The last matching
            // person supplies the id that the new rows carry.
            for (DynamicObject dbPerson : dbPersons) {
                if (dbPerson.getLong("adjfile.id") == fileBoId) {
                    personId = dbPerson.getLong("id");
                    dbPerson.getDynamicObjectCollection("entryentity").forEach(entry -> personItems.add(entry.getLong("standarditem.id")));
                }
            }
            List<DynamicObject> rows = new ArrayList<>(itemIds.size());
            // 明细行的档案为档案本身（传入的可能是档案版本）
            DynamicObject boFile = fileBoId == file.getLong("id") ? file
                : new SWCDataServiceHelper(AdjApprovalApplicationService.ENTITY_ADJ_FILE).queryOne(fileBoId);
            for (Long itemId : itemIds) {
                // An item gets a row only when the structure has it and the person lacks it; e.g.
                // bill items {A, B, C}, structure {A, B} and a person holding {A} give one row,
                // for B.
                if (structureItems.contains(itemId) && !personItems.contains(itemId)) {
                    rows.add(newRow(entryType, bill, boFile, version, personId, itemId, date));
                }
            }
            // Standard matching runs once per file, over all the new rows of that file.
            setStdInfo(rows, bill, date);
            flatRows.put(fileBoId, rows);
        }
        return flatRows;
    }

    /**
     * 新行如改生效日期、选项目时一样匹配薪酬标准：档案在该日期的薪酬体系版本及其设置，标准表、币种（行没有时）、频度、系数、
     * 薪等薪档范围；定薪时还有匹配的薪等、薪档，标准金额及换算为行币种的金额。未匹配到标准表的行不填
     */
    private static void setStdInfo(List<DynamicObject> rows, DynamicObject bill, Date date) {
        // One match request per row, keyed by the row's file version and item, all on the same
        // effective date.
        List<MatchStdTableWithAdjFileParam> params = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            MatchStdTableWithAdjFileParam param = new MatchStdTableWithAdjFileParam();
            param.setAdjFileId(row.getLong("dy_adjfilevent.id"));
            param.setStdItemId(row.getLong("dy_standarditem.id"));
            param.setBsed(date);
            params.add(param);
        }
        Map<Long, Map<Long, SalaryStdMatchResultNew>> results =
            DomainFactory.getInstance(AdjApprovalApplicationService.class).batchMatchStdTable(params);
        // Only decision-type bills get grade, rank and amounts below; other bills stop after the
        // range data.
        boolean dec = AdjAttributionType.DECATTRTYPE.getCode().equals(DecAdjApprGridHelper.getAttributionType(bill));
        // One rate manager is shared by all rows in this call.
        BillExRateManager rateManager = new BillExRateManager();
        for (DynamicObject row : rows) {
            long itemId = row.getLong("dy_standarditem.id");
            // A version with no results yields an empty map, so the item lookup returns null
            // instead of failing.
            SalaryStdMatchResultNew result = results.getOrDefault(row.getLong("dy_adjfilevent.id"), new HashMap<>(0)).get(itemId);
            // A row with no result, or with a not-found type, keeps only what newRow set.
            if (result == null || result.getStdTableNotFoundType() != null) {
                continue;
            }
            // The standard table is queried separately for each row, by its matched version.
            DynamicObject std = new SalaryStdTabService().queryStdObj(Collections.singleton(result.getStdTableVid()))
                .get(result.getStdTableVid());
            setIfExists(row, "dy_stdscmvent", result.getStdScmVid());
            setIfExists(row, "dy_excesscontrol", result.getExcessControl());
            setIfExists(row, "dy_ismatchgraderank", result.getIsMatchGradeRank());
            setIfExists(row, "dy_matchstrategy", result.getMatchStrategy());
            setIfExists(row, "dy_salarystd", std);
            // A currency already on the row (the bill's, set by newRow) wins over the standard
            // table's.
            setIfExists(row, "dy_currency", row.get("dy_currency") != null ? row.get("dy_currency") : std.get("currency"));
            setIfExists(row, "dy_frequency", std.get("frequency"));
            // The coefficient field receives the version id; its value is read later through this
            // reference.
            setIfExists(row, "dy_coefficient", result.getCoefficientVid());
            // Without range data the row stops here, keeping its table, currency, frequency and
            // coefficient.
            if (result.getRangeData() == null || result.getRangeData().isEmpty()) {
                continue;
            }
            setIfExists(row, "dy_salargrel", JSON.toJSONString(result.getRangeData()));
            if (!dec) {
                continue;
            }
            setIfExists(row, "dy_grade", result.getGradeId());
            setIfExists(row, "dy_rank", result.getRankId());
            StdAmountQueryParam amountParam = new StdAmountQueryParam();
            amountParam.setStdTabId(result.getStdTableVid());
            amountParam.setItemId(itemId);
            amountParam.setGradeId(result.getGradeId());
            amountParam.setRankId(result.getRankId());
            List<StdAmountAndSalaryCountQueryResult> amounts = DomainFactory.getInstance(SalaryStdApplicationService.class)
                .queryAmountAndSalaryCount(Collections.singletonList(amountParam));
            if (amounts.isEmpty() || amounts.get(0).getAmount() == null) {
                continue;
            }
            // A row with no coefficient counts it as 1.
            BigDecimal coefficient = row.get("dy_coefficient") == null ? BigDecimal.ONE
                : row.getBigDecimal("dy_coefficient.coefficientvalue");
            // E.g. coefficient 1.2 and standard amount 10000 give a logic amount of 12000, which
            // is then converted from the table's currency to the row's.
            BigDecimal logicAmount = coefficient.multiply(amounts.get(0).getAmount());
            long stdCurrency = std.getLong("currency.id");
            long currency = row.getLong("dy_currency.id");
            // The raw standard amount is kept alongside the coefficient-adjusted amount and the
            // converted amount.
            setIfExists(row, "dy_stdamount", amounts.get(0).getAmount());
            setIfExists(row, "dy_amountlogic", logicAmount);
            // The rate comes from the bill's exchange table on the bill's exchange-rate date.
            setIfExists(row, "dy_amount", DecAdjApprGridHelper.convertAmountByExrate(DecAdjApprGridHelper.getExchangeRate(rateManager,
                stdCurrency, currency, bill.getLong("exctable.id"), bill.getDate("exchangeratedate")), logicAmount, stdCurrency, currency));
        }
    }

    private static DynamicObject newRow(DynamicObjectType entryType, DynamicObject bill, DynamicObject file, DynamicObject version,
        long personId, long itemId, Date date) {
        DynamicObject row = new DynamicObject(entryType);
        // The row id carries the existing person's id, or 0 when the file has no person yet.
        row.set("id", personId);
        // Each row gets a fresh id from the person entity's id generator as its person-entry id.
        row.set("adjperentryid", ORM.create().genLongId(DecAdjApprGridHelper.ENTITY_ADJ_APPR_PERSON));
        row.set("adjapprbill", bill.getLong("id"));
        setIfExists(row, "dy_adjfile", file);
        setIfExists(row, "dy_adjfilevent", version);
        setIfExists(row, "dy_name", file.getString("person.name"));
        setIfExists(row, "dy_number", file.getString("employee.empnumber"));
        setIfExists(row, "dy_employee", file.get("employee"));
        setIfExists(row, "dy_depemp", file.get("depemp"));
        setIfExists(row, "dy_depempent", version == null ? null : version.get("depemp"));
        setIfExists(row, "dy_salarystructure", version == null ? null : version.get("salaystructure"));
        setIfExists(row, "dy_salbsed", date);
        setIfExists(row, "dy_standarditem", new SWCDataServiceHelper("hsbs_standarditem").queryOne("id,name", itemId));
        setIfExists(row, "dy_currency", bill.get("currency"));
        setIfExists(row, "dy_calctype", bill.getString("caltype"));
        return row;
    }

    private static void setIfExists(DynamicObject row, String key, Object value) {
        // A key that the entry type does not declare is skipped silently instead of set.
        if (row.getDataEntityType().getProperties().containsKey(key)) {
            row.set(key, value);
        }
    }

    /**
     * 平铺结构转来的人员上引用字段的 id：字段可能是数据包，也可能直接是 id
     *
     * @param personDyObj 人员
     * @param refKey      引用字段
     * @return id，没有时为 0
     */
    public static Long tryGetIdForFlatStructDy(DynamicObject personDyObj, String refKey) {
        Object ref = personDyObj.get(refKey);
        if (ref instanceof DynamicObject) {
            ref = ((DynamicObject) ref).getPkValue();
        }
        // E.g. a data package with primary key 1001 gives 1001, and so does a plain Long 1001;
        // null or a non-numeric value such as a String gives 0.
        return ref instanceof Number ? Long.valueOf(((Number) ref).longValue()) : Long.valueOf(0L);
    }

    /**
     * 把各档案的明细行分组，每组的行数不超过上限（一个档案的行总在同一组）
     */
    public static List<List<Map.Entry<Long, List<DynamicObject>>>> intelligentBatchCalculator(
        Map<Long, List<DynamicObject>> flatRows) {
        List<List<Map.Entry<Long, List<DynamicObject>>>> groups = new ArrayList<>(4);
        List<Map.Entry<Long, List<DynamicObject>>> group = new ArrayList<>(16);
        int rowCount = 0;
        for (Map.Entry<Long, List<DynamicObject>> entry : flatRows.entrySet()) {
            // Files with no new rows are skipped and appear in no group.
            if (entry.getValue().isEmpty()) {
                continue;
            }
            // A new group starts only when the current one has rows and this file would push it
            // past 500. E.g. files of 300, 150 and 100 rows give groups of 450 and 100, and a
            // first file of 600 rows forms a group by itself.
            if (rowCount > 0 && rowCount + entry.getValue().size() > MAX_ROWS_PER_GROUP) {
                groups.add(group);
                group = new ArrayList<>(16);
                rowCount = 0;
            }
            group.add(entry);
            rowCount += entry.getValue().size();
        }
        // The last group is kept when it is non-empty, so input with no rows gives an empty list.
        if (!group.isEmpty()) {
            groups.add(group);
        }
        return groups;
    }

    /**
     * @return 各行的档案版本、员工、任职和生效日期
     */
    public static List<PersonQueryParam> getPersonQueryParams(int[] rowIndexes, IDataModel model) {
        List<PersonQueryParam> params = new ArrayList<>(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            // Rows are read from the page model by index, so unsaved edits count.
            DynamicObject row = model.getEntryRowEntity(DecAdjApprCreateGridHelper.ENTRY_KEY, rowIndex);
            PersonQueryParam param = new PersonQueryParam();
            param.setAdjFileVersionId(row.getLong("dy_adjfilevent.id"));
            param.setEmployeeId(row.getLong("dy_employee.id"));
            param.setDepEmpId(row.getLong("dy_depempent.id"));
            param.setBsed(row.getDate("dy_salbsed"));
            params.add(param);
        }
        return params;
    }

    /**
     * 人员在各档案版本和日期下的对比属性值
     *
     * @param params             档案版本和生效日期
     * @param fieldToContrastCfg 明细列到对比属性配置 id
     * @return 档案版本 id 到（日期到（配置 id 到属性值））
     */
    public static Map<Long, Map<Date, Map<Long, Object>>> getContrastPropValueMap(List<PersonQueryParam> params,
        Map<String, Long> fieldToContrastCfg) {
        Map<Long, ContrastPropConfigEntity> configs = ContrastConfigHelper.getAllContrastConfigMap();
        // A config id shared by several columns is used once, and ids with no known config are
        // dropped.
        List<ContrastPropConfigEntity> used = fieldToContrastCfg.values().stream().distinct().map(configs::get)
            .filter(Objects::nonNull).collect(Collectors.toList());
        return DomainFactory.getInstance(AdjApprovalApplicationService.class).getContrastPropValueNew(used, params, false);
    }

    /**
     * 把平铺结构的一行的人员信息（人员表头的字段和所属人员 adjpersonid）复制到另一行，使其属于同一人员
     *
     * @param from     已有的行
     * @param to       新行
     * @param mainType 定调薪人员的类型
     */
    public static void copyHeadInfoFromFlatStruct(DynamicObject from, DynamicObject to, MainEntityType mainType) {
        for (DynamicProperty property : mainType.getProperties()) {
            // Every head property except id and entry-kind properties is copied. adjpersonid is
            // then set separately, so both rows belong to the same person.
            if (!"id".equals(property.getName()) && !"entry".equals(property.getKind())) {
                to.set(property.getName(), from.get(property.getName()));
            }
        }
        to.set("adjpersonid", from.get("adjpersonid"));
    }

    /**
     * 转正日期：员工在各行生效日期下的试用期记录的 realregulardate
     *
     * @param records     员工 id 到（日期到记录）
     * @param flatRows    档案 id 到明细行
     * @param defaultBsed 行没有生效日期时的日期
     * @param pageRow     行是否为页面的明细行（字段带 dy_ 前缀）
     */
    public static void setTrialPeriodInfoNew(Map<Long, Map<Date, DynamicObject>> records,
        Map<Long, List<DynamicObject>> flatRows, Date defaultBsed, boolean pageRow) {
        setFromRecords(records, flatRows, defaultBsed, pageRow, "employee", "realregulardate", "realregulardate");
    }

    /**
     * 入职日期：员工在各行生效日期下的雇佣关系记录的 startdate（参数同 setTrialPeriodInfoNew）
     */
    public static void setEntryDateInfoNew(Map<Long, Map<Date, DynamicObject>> records,
        Map<Long, List<DynamicObject>> flatRows, Date defaultBsed, boolean pageRow) {
        setFromRecords(records, flatRows, defaultBsed, pageRow, "employee", "entrydate", "startdate");
    }

    /**
     * 合同工作地：员工在各行生效日期下的合同工作地记录的 agreedlocation（参数同 setTrialPeriodInfoNew）
     */
    public static void setContrWorkLocInfo(Map<Long, Map<Date, DynamicObject>> records,
        Map<Long, List<DynamicObject>> flatRows, Date defaultBsed, boolean pageRow) {
        setFromRecords(records, flatRows, defaultBsed, pageRow, "employee", "agreedlocation", "agreedlocation");
    }

    /**
     * 工作地：任职版本在各行生效日期下的任职经历的 workplace（按 depempent，参数同 setTrialPeriodInfoNew）
     */
    public static void setWorkPlaceInfo(Map<Long, Map<Date, DynamicObject>> records,
        Map<Long, List<DynamicObject>> flatRows, Date defaultBsed, boolean pageRow) {
        setFromRecords(records, flatRows, defaultBsed, pageRow, "depempent", "baselocation", "workplace");
    }

    private static void setFromRecords(Map<Long, Map<Date, DynamicObject>> records, Map<Long, List<DynamicObject>> flatRows,
        Date defaultBsed, boolean pageRow, String keyField, String field, String recordField) {
        // Page rows name their fields with a dy_ prefix; flat rows use the bare names.
        String prefix = pageRow ? "dy_" : "";
        for (List<DynamicObject> rows : flatRows.values()) {
            for (DynamicObject row : rows) {
                // Records are looked up by the row's employee or depempent id, which may be held
                // as a data package or as a raw id.
                Map<Date, DynamicObject> dateRecords = records.get(tryGetIdForFlatStructDy(row, prefix + keyField));
                // A row without its own effective date falls back to defaultBsed.
                Date bsed = row.getDate(prefix + "salbsed") == null ? defaultBsed : row.getDate(prefix + "salbsed");
                // The date must equal a key of the record map exactly; no nearest-date search is
                // made.
                DynamicObject record = dateRecords == null ? null : dateRecords.get(bsed);
                // The field is written only when a record exists and the row declares the field,
                // so a missing record leaves the old value in place.
                if (record != null && row.getDataEntityType().getProperties().containsKey(prefix + field)) {
                    row.set(prefix + field, record.get(recordField));
                }
            }
        }
    }

    /**
     * 用对比属性值填充人员信息：明细列（dy_&lt;字段&gt;）的配置有值时写入行的该字段
     *
     * @param row                平铺结构的明细行
     * @param contrastPropValues 配置 id 到属性值，可为 null
     * @param fieldToContrastCfg 明细列到对比属性配置 id
     */
    public static void assembleFourPersonInfo(DynamicObject row, Map<Long, Object> contrastPropValues,
        Map<String, Long> fieldToContrastCfg) {
        // A null value map means there is nothing to fill, and the row is left unchanged.
        if (contrastPropValues == null) {
            return;
        }
        fieldToContrastCfg.forEach((column, cfgId) -> {
            // The dy_ prefix is stripped; e.g. the column dy_workplace writes the row field
            // workplace.
            String field = column.startsWith("dy_") ? column.substring(3) : column;
            Object value = contrastPropValues.get(cfgId);
            // A config without a value, or a field the row does not declare, leaves the row as it
            // was.
            if (value != null && row.getDataEntityType().getProperties().containsKey(field)) {
                row.set(field, value);
            }
        });
    }
}
