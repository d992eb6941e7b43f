/*
 * Reads and writes the adjustment-person records behind the detail grid, and recalculates the
 * grid's rows. Person queries go through getAdjApprPersonData, with filters built from
 * AdjApprPerQueryParam. Row edits (delete, copy, currency or calculation-type change,
 * exchange-rate recalculation) are made on the bill's in-memory entry and then written back by
 * syncAdjApprPerson. That method reloads the bill's persons and rebuilds their entries from the
 * rows through DetailFlatStructureService. Deletions also edit persons directly, removing a person
 * once its last entry is gone, and renumber the remaining rows. Each recalculation creates its own
 * BillExRateManager, so each currency pair is looked up once per run.
 */
package kd.swc.hcdm.business.adjapprbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.entity.ExRateKey;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.adjapprbill.flatstructure.DetailFlatStructureService;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.helper.HisDynMatchVersionHelper;
import kd.swc.hcdm.common.entity.adjapprbill.AddFileReturnData;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪申请单明细的数据：定调薪人员（hcdm_adjapprperson，表头为人员和档案，分录 entryentity 为各定调薪项目）与单据明细行
 * （每个人员分录一行：行 id 为人员 id，adjperentryid 为人员分录 id）的读写和重算。
 */
public final class DecAdjApprGridHelper {

    /**
     * 定调薪人员
     */
    public static final String ENTITY_ADJ_APPR_PERSON = "hcdm_adjapprperson";

    /**
     * 薪酬结构
     */
    public static final String ENTITY_SALARY_STRUCTURE = "hcdm_salaystructure";

    /**
     * Uses the same entry key as the grid builder, so rows read here carry the dy_ columns that
     * builder generates.
     */
    private static final String ENTRY_KEY = DecAdjApprCreateGridHelper.ENTRY_KEY;

    private DecAdjApprGridHelper() {
    }

    /**
     * @return 单据定调薪原因的归属类型
     */
    public static String getAttributionType(IDataModel model) {
        return getAttributionType(model.getDataEntity());
    }

    /**
     * @return 单据定调薪原因的归属类型
     */
    public static String getAttributionType(DynamicObject bill) {
        // Reads attributiontype through the bill's salaryadjrsn reference.
        return bill.getString("salaryadjrsn.attributiontype");
    }

    /**
     * @param selectFields 字段
     * @param param        单据、档案、人员，为空的条件不过滤
     * @return 定调薪人员
     */
    public static DynamicObject[] getAdjApprPersonData(String selectFields, AdjApprPerQueryParam param) {
        // Each non-null list adds one "in" filter. When all three are null, the query runs with no
        // filter.
        List<QFilter> filters = new ArrayList<>(3);
        if (param.getAdjApprBillIds() != null) {
            filters.add(new QFilter("adjapprbill.id", "in", param.getAdjApprBillIds()));
        }
        if (param.getAdjFileIds() != null) {
            filters.add(new QFilter("adjfile.id", "in", param.getAdjFileIds()));
        }
        if (param.getAdjPersonIdList() != null) {
            filters.add(new QFilter("id", "in", param.getAdjPersonIdList()));
        }
        return new SWCDataServiceHelper(ENTITY_ADJ_APPR_PERSON).query(selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * 档案（版本）在日期下的薪酬结构项目，及档案的薪酬体系在该日期的版本中该项目的匹配设置
     *
     * @param fileObjMap 档案（版本）id 到档案
     * @param date       日期
     * @return 每个档案的每个结构项目一条
     */
    public static List<AddFileReturnData> getAddAdjFileReturnData(Map<Object, DynamicObject> fileObjMap, Date date) {
        List<AddFileReturnData> returnDataList = new ArrayList<>(16);
        for (DynamicObject file : fileObjMap.values()) {
            long structureId = file.getLong("salaystructure.id");
            // One query per file. A file whose structure is not found contributes no records.
            DynamicObject structure = new SWCDataServiceHelper(ENTITY_SALARY_STRUCTURE).queryOne("id,entryentity", structureId);
            if (structure == null) {
                continue;
            }
            // Uses the scheme's boid when it is non-zero and its id otherwise. For example, boid 0
            // and id 500 matches the versions of 500 at the given date.
            long scmBoid = file.getLong("stdscm.boid") != 0L ? file.getLong("stdscm.boid") : file.getLong("stdscm.id");
            DynamicObject scmVersion = HisDynMatchVersionHelper.matchVidDynByDate(date, scmBoid,
                AdjApprovalApplicationService.ENTITY_STD_SCM);
            for (DynamicObject structureEntry : structure.getDynamicObjectCollection("entryentity")) {
                AddFileReturnData returnData = new AddFileReturnData();
                returnData.setAdjFileVId(file.getLong("id"));
                returnData.setSalayStructureId(structureId);
                returnData.setStandardItemId(structureEntry.getLong("standarditem.id"));
                // A scheme entry must match both the structure and the standard item. With no
                // version or no matching entry, the three match settings stay unset and the record
                // is still added.
                DynamicObject scmEntry = scmVersion == null ? null : scmVersion.getDynamicObjectCollection("entryentity")
                    .stream().filter(entry -> entry.getLong("salstructurent.id") == structureId
                        && entry.getLong("standarditem.id") == returnData.getStandardItemId()).findFirst().orElse(null);
                if (scmEntry != null) {
                    returnData.setExcessControl(scmEntry.getString("excesscontrol"));
                    returnData.setIsMatchGradeRank(scmEntry.getString("ismatchgraderank"));
                    returnData.setMatchStrategy(scmEntry.getString("matchstrategy"));
                }
                returnDataList.add(returnData);
            }
        }
        return returnDataList;
    }

    /**
     * @return 单据的定调薪人员数
     */
    public static int getAdjApprPersonCount(Long billId) {
        AdjApprPerQueryParam param = new AdjApprPerQueryParam();
        param.setAdjApprBillIds(Arrays.asList(billId));
        // Only ids are selected, since only the number of rows is needed.
        return getAdjApprPersonData("id", param).length;
    }

    /**
     * 按单据现有的定调薪人员重算单据的总人数
     */
    public static void setAdjBillTotalPersonNum(long billId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjapprbill");
        DynamicObject bill = helper.queryOne("id,totalperson", billId);
        if (bill != null) {
            // The total is recounted from stored persons. Persons must therefore already be saved
            // or deleted when this runs, or the count is stale.
            bill.set("totalperson", getAdjApprPersonCount(billId));
            helper.saveOne(bill);
        }
    }

    public static void saveAdjApprPerson(List<DynamicObject> adjApprPersons) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_ADJ_APPR_PERSON);
        // Persons are saved one at a time, in list order.
        adjApprPersons.forEach(helper::saveOne);
    }

    /**
     * 更新单据的总人数和草稿标识
     */
    public static void updateAdjBill(long billId, int personCount, String isDraft) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjapprbill");
        DynamicObject bill = helper.queryOne("id,totalperson,isdraft", billId);
        if (bill != null) {
            bill.set("totalperson", personCount);
            bill.set("isdraft", isDraft);
            helper.saveOne(bill);
        }
    }

    /**
     * 更新单据的总人数
     */
    public static void updateTotalPerson(int personCount, Long billId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjapprbill");
        DynamicObject bill = helper.queryOne("id,totalperson", billId);
        if (bill != null) {
            bill.set("totalperson", personCount);
            helper.saveOne(bill);
        }
    }

    /**
     * @return 配置中未隐藏、设置了对比属性的明细列到对比属性配置 id
     */
    public static Map<String, Long> getVisibleContrastAdjFields(long adjFieldCfgId) {
        Map<String, Long> fields = new LinkedHashMap<>(8);
        for (DynamicObject detailField : DecAdjApprCreateGridHelper.getDetailFields(adjFieldCfgId)) {
            long contrastId = detailField.getLong("contrastprop.id");
            // A field qualifies only if it has a contrast property and defhidden is not "1". The
            // key uses the same dy_ form as the grid columns, so it can be read directly from a
            // row.
            if (contrastId != 0L && !"1".equals(detailField.getString("defhidden"))) {
                fields.put(DecAdjApprCreateGridHelper.buildKey(detailField.getString("fieldnumber")), contrastId);
            }
        }
        return fields;
    }

    /**
     * @return 对比属性配置 id 到明细行上该属性的值（引用取 id）
     */
    public static Map<Long, List<Long>> getContrastPropValueFromPage(DynamicObject row, Map<String, Long> contrastFields) {
        Map<Long, List<Long>> values = new HashMap<>(contrastFields.size());
        contrastFields.forEach((field, contrastId) -> {
            // Columns absent from the row type give null and are skipped. A reference contributes
            // its id and a number its long value; any other value type is ignored. Each list is a
            // new single-element ArrayList.
            Object value = row.getDataEntityType().getProperties().containsKey(field) ? row.get(field) : null;
            if (value instanceof DynamicObject) {
                values.put(contrastId, new ArrayList<>(Arrays.asList(((DynamicObject) value).getLong("id"))));
            } else if (value instanceof Number) {
                values.put(contrastId, new ArrayList<>(Arrays.asList(((Number) value).longValue())));
            }
        });
        return values;
    }

    /**
     * @return 原币到目标币的汇率；币种相同为 1；缺少币种、汇率表或日期，或汇率表中没有时为 null
     */
    public static ExchangeRateInfo getExchangeRate(BillExRateManager rateManager, long fromCurrencyId, long toCurrencyId,
        long exctableId, Date rateDate) {
        // Runs before the missing-input check, so identical currencies get rate 1 even without a
        // rate table or date.
        if (fromCurrencyId == toCurrencyId) {
            return new ExchangeRateInfo(BigDecimal.ONE, Boolean.TRUE);
        }
        // A zero id means the currency or rate-table reference is empty.
        if (fromCurrencyId == 0L || toCurrencyId == 0L || exctableId == 0L || rateDate == null) {
            return null;
        }
        // The date is passed as milliseconds inside the key, so the same date and pair reuse the
        // manager's cached result.
        return rateManager.getExRate(new ExRateKey(fromCurrencyId, toCurrencyId, rateDate.getTime(), exctableId));
    }

    /**
     * 按汇率把金额从原币换成目标币：直接汇率相乘，间接汇率相除（两位小数）
     *
     * @return 币种相同时为原金额；金额为空或没有汇率时为 null
     */
    public static BigDecimal convertAmountByExrate(ExchangeRateInfo rateInfo, BigDecimal amount, long fromCurrencyId,
        long toCurrencyId) {
        if (amount == null) {
            return null;
        }
        if (fromCurrencyId == toCurrencyId) {
            return amount;
        }
        // A zero rate counts as no rate. This also keeps the indirect branch from dividing by
        // zero.
        if (rateInfo == null || rateInfo.getExchangeRate() == null || rateInfo.getExchangeRate().signum() == 0) {
            return null;
        }
        // Example: amount 100 with direct rate 7.1 gives 710.0, since the multiply keeps the
        // combined scale. With indirect rate 8 it gives 100 / 8 = 12.50, rounded half-up to 2
        // places.
        return Boolean.TRUE.equals(rateInfo.getQuoteType()) ? amount.multiply(rateInfo.getExchangeRate())
            : amount.divide(rateInfo.getExchangeRate(), 2, RoundingMode.HALF_UP);
    }

    /**
     * 按单据的汇率表和汇率日期换算标准值，结果取明细金额的小数位（没有金额时两位）
     *
     * @param value          标准值
     * @param rowAmount      明细金额
     * @param nullWhenNoRate 没有汇率时：true 为 null，false 为原值
     */
    public static BigDecimal convertAmountByExrate(BillExRateManager rateManager, BigDecimal value, BigDecimal rowAmount,
        long fromCurrencyId, long toCurrencyId, long exctableId, Date rateDate, boolean nullWhenNoRate) {
        ExchangeRateInfo rateInfo = getExchangeRate(rateManager, fromCurrencyId, toCurrencyId, exctableId, rateDate);
        BigDecimal converted = convertAmountByExrate(rateInfo, value, fromCurrencyId, toCurrencyId);
        // A null result covers both a null value and a missing rate. If value is null, both
        // branches return null.
        if (converted == null) {
            return nullWhenNoRate ? null : value;
        }
        // Example: rowAmount 5000.000 (scale 3) gives a result of scale 3. rowAmount 12 (scale 0)
        // or a null rowAmount gives scale 2.
        return converted.setScale(rowAmount == null ? 2 : Math.max(rowAmount.scale(), 2), RoundingMode.HALF_UP);
    }

    /**
     * 单据已保存的定调薪人员金额（定薪取金额，调薪取实际调幅金额），按 “币种id_频度id” 汇总
     */
    public static Map<String, BigDecimal> getAmountResultList(IDataModel model) {
        Map<String, BigDecimal> amountMap = new LinkedHashMap<>(4);
        // A bill without a primary key has no stored persons, so the map stays empty.
        Object billId = model.getDataEntity().getPkValue();
        if (billId == null) {
            return amountMap;
        }
        AdjApprPerQueryParam param = new AdjApprPerQueryParam();
        param.setAdjApprBillIds(Arrays.asList((Long) billId));
        // Decision-type reasons sum the set amount; every other attribution type sums the actual
        // adjustment amount.
        String amountKey = AdjAttributionType.DECATTRTYPE.getCode().equals(getAttributionType(model)) ? "amount" : "actualamount";
        for (DynamicObject person : getAdjApprPersonData("id,entryentity", param)) {
            for (DynamicObject entry : person.getDynamicObjectCollection("entryentity")) {
                BigDecimal amount = entry.getBigDecimal(amountKey);
                if (amount != null) {
                    // Example: two entries with currency 1 and frequency 2, holding 3000 and 2000,
                    // merge into "1_2" = 5000. The LinkedHashMap keeps groups in first-seen order.
                    // Entries with a null amount are left out.
                    amountMap.merge(entry.getLong("currency.id") + "_" + entry.getLong("frequency.id"), amount, BigDecimal::add);
                }
            }
        }
        return amountMap;
    }

    /**
     * @param amountMap “币种id_频度id” 到金额
     * @return 每组一项，如 “¥12000.00/月”：币种符号、按币种精度的金额、频度名称
     */
    public static List<String> getFormatAmountResult(Map<String, BigDecimal> amountMap, IDataModel model) {
        List<String> results = new ArrayList<>(amountMap.size());
        amountMap.forEach((key, amount) -> {
            // Splits the key back into its currency id and frequency id.
            String[] ids = key.split("_");
            DynamicObject currency = new SWCDataServiceHelper("bd_currency").queryOne("sign,amtprecision", Long.valueOf(ids[0]));
            DynamicObject frequency = new SWCDataServiceHelper("hsbs_calfrequency").queryOne("name", Long.valueOf(ids[1]));
            // An unknown currency gives scale 2 and no symbol, and an unknown frequency gives no
            // "/name" suffix. Example: sign ¥, precision 2, amount 12000 and name 月 give
            // ¥12000.00/月.
            int precision = currency == null ? 2 : currency.getInt("amtprecision");
            results.add((currency == null ? "" : currency.getString("sign"))
                + amount.setScale(precision, RoundingMode.HALF_UP).toPlainString()
                + (frequency == null ? "" : "/" + frequency.getString("name")));
        });
        return results;
    }

    /**
     * 删除单据的全部定调薪人员和明细
     */
    public static void deleteAllEntryRows(Long billId, DynamicObject bill) {
        AdjApprPerQueryParam param = new AdjApprPerQueryParam();
        param.setAdjApprBillIds(Arrays.asList(billId));
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper(ENTITY_ADJ_APPR_PERSON);
        // Each person is deleted by its id. The bill's entry is then cleared, its total set to 0,
        // and the bill saved under its own entity name.
        for (DynamicObject person : getAdjApprPersonData("id", param)) {
            personHelper.deleteByFilter(new QFilter[] {new QFilter("id", "=", person.getPkValue())});
        }
        bill.getDynamicObjectCollection(ENTRY_KEY).clear();
        bill.set("totalperson", 0);
        new SWCDataServiceHelper(bill.getDynamicObjectType().getName()).saveOne(bill);
    }

    /**
     * 删除定调薪项目时，删除人员中这些项目的分录（没有分录的人员一并删除）及对应明细
     */
    public static void deleteEntryIfDeleteStdItem(DynamicObject bill, List<Long> stdItemIds, DynamicObject[] adjPersons) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper(ENTITY_ADJ_APPR_PERSON);
        for (DynamicObject person : adjPersons) {
            // Drops the person entries for the removed items. savePersonOrDelete deletes any
            // person left with no entries.
            person.getDynamicObjectCollection("entryentity").removeIf(entry -> stdItemIds.contains(entry.getLong("standarditem.id")));
            savePersonOrDelete(personHelper, person);
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY_KEY);
        // Rows are matched on the dy_standarditem column, and the remaining rows are renumbered so
        // seq runs 1..n.
        rows.removeIf(row -> stdItemIds.contains(row.getLong("dy_standarditem.id")));
        renumber(rows);
    }

    /**
     * 删除选中的明细及其人员分录
     *
     * @param selectRowIds “人员id_人员分录id”，逗号分隔
     */
    public static void deleteEntryRows(DynamicObject bill, String selectRowIds) {
        // Example: "11_101,11_102,12_201" touches persons 11 and 12. It removes entries 101 and
        // 102 of person 11 and entry 201 of person 12, plus the rows whose id_adjperentryid form
        // the same keys. Row id equals person id, so one key format serves both.
        Set<String> keys = new HashSet<>(Arrays.asList(selectRowIds.split(",")));
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper(ENTITY_ADJ_APPR_PERSON);
        Set<Long> personIds = new HashSet<>(keys.size());
        // All person ids are parsed before anything is deleted. A key without a numeric leading
        // part makes Long.valueOf throw NumberFormatException with no changes made.
        keys.forEach(key -> personIds.add(Long.valueOf(key.split("_")[0])));
        for (Long personId : personIds) {
            DynamicObject person = personHelper.queryOne("id,entryentity", personId);
            if (person != null) {
                person.getDynamicObjectCollection("entryentity")
                    .removeIf(entry -> keys.contains(personId + "_" + entry.getLong("id")));
                savePersonOrDelete(personHelper, person);
            }
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY_KEY);
        rows.removeIf(row -> keys.contains(row.getLong("id") + "_" + row.getLong("adjperentryid")));
        renumber(rows);
    }

    /**
     * 复制明细：每行复制为同一人员的新分录，定调薪项目待重新选择
     */
    public static void copyEntryRowsNew(List<DynamicObject> copyRows, DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY_KEY);
        for (DynamicObject row : copyRows) {
            DynamicObject copy = row.copy();
            // A fresh id from the ORM generator for the person entity makes the copy a new entry
            // of the same person, since the row id is kept. The standard item is cleared so it
            // must be chosen again.
            copy.set("adjperentryid", ORM.create().genLongId(ENTITY_ADJ_APPR_PERSON));
            setIfExists(copy, "dy_standarditem", null);
            rows.add(copy);
        }
        // Rows are renumbered before syncing, so the persons are written back from the renumbered
        // rows.
        renumber(rows);
        syncAdjApprPerson(bill);
    }

    /**
     * @return 标为必录的字段
     */
    public static List<String> collectMustInputFieldList(Map<String, IDataEntityProperty> propertyMap) {
        List<String> fields = new ArrayList<>(8);
        propertyMap.forEach((name, property) -> {
            // Only DynamicProperty instances report a must-input flag; other property kinds are
            // skipped.
            if (property instanceof DynamicProperty && ((DynamicProperty) property).isMustInput()) {
                fields.add(name);
            }
        });
        return fields;
    }

    /**
     * 定薪：按单据汇率表和汇率日期重算各明细的汇率和金额（金额 = 薪酬标准币种的逻辑金额换算为明细币种），并保存人员
     *
     * @param currency 新的明细币种，为 null 时不改
     */
    public static void updateEntryRowData(DynamicObject bill, EntityType entryType, Object currency) {
        // One manager for the whole call, so rows with the same currency pair share a single
        // lookup.
        BillExRateManager rateManager = new BillExRateManager();
        long exctableId = bill.getLong("exctable.id");
        Date rateDate = bill.getDate("exchangeratedate");
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY_KEY)) {
            if (currency != null) {
                setIfExists(row, "dy_currency", currency);
            }
            DynamicObject std = row.getDynamicObject("dy_salarystd");
            BigDecimal logicAmount = row.getBigDecimal("dy_amountlogic");
            // Rows without a standard or logic amount only receive the currency change; their
            // amount is left as it was.
            if (std == null || logicAmount == null) {
                continue;
            }
            long stdCurrencyId = std.getLong("currency.id");
            long rowCurrencyId = row.getLong("dy_currency.id");
            // The rate is fetched from row currency to standard currency, so a direct rate is
            // divided into the logic amount and an indirect rate multiplied. Example: logic 7100,
            // direct rate 7.1 and precision 2 give 1000.00.
            ExchangeRateInfo rateInfo = getExchangeRate(rateManager, rowCurrencyId, stdCurrencyId, exctableId, rateDate);
            BigDecimal amount = null;
            // Same currency: the logic amount is used as is and the stored rate is cleared.
            if (stdCurrencyId == rowCurrencyId) {
                amount = logicAmount;
                setIfExists(row, "dy_exratevalue", null);
            } else if (rateInfo != null) {
                int scale = row.getInt("dy_currency.amtprecision");
                amount = Boolean.TRUE.equals(rateInfo.getQuoteType())
                    ? logicAmount.divide(rateInfo.getExchangeRate(), scale, RoundingMode.HALF_UP)
                    : logicAmount.multiply(rateInfo.getExchangeRate()).setScale(scale, RoundingMode.HALF_UP);
                setIfExists(row, "dy_exratevalue", rateInfo.getExchangeRate());
                setIfExists(row, "dy_quotetype", rateInfo.getQuoteType());
            } else {
                setIfExists(row, "dy_exratevalue", null);
            }
            setIfExists(row, "dy_amount", amount);
        }
        syncAdjApprPerson(bill);
    }

    /**
     * 调薪：按单据汇率表和汇率日期把调前薪资换算为明细币种，再按各行计算方式重算幅度、调薪金额和调后金额，并保存人员
     *
     * @param currency 新的明细币种，为 null 时不改
     */
    public static void calcAdjRangeAndAmount(DynamicObject bill, EntityType entryType, Object currency) {
        BillExRateManager rateManager = new BillExRateManager();
        long exctableId = bill.getLong("exctable.id");
        Date rateDate = bill.getDate("exchangeratedate");
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY_KEY)) {
            if (currency != null) {
                setIfExists(row, "dy_currency", currency);
            }
            BigDecimal preSalary = row.getBigDecimal("dy_presalary");
            if (preSalary == null) {
                continue;
            }
            long rowCurrencyId = row.getLong("dy_currency.id");
            // Falls back to the salary standard's currency when the row has no previous-salary
            // currency.
            long preCurrencyId = row.getLong("dy_precurrency.id") != 0L ? row.getLong("dy_precurrency.id")
                : row.getLong("dy_salarystd.currency.id");
            if (rowCurrencyId != preCurrencyId) {
                ExchangeRateInfo rateInfo = getExchangeRate(rateManager, rowCurrencyId, preCurrencyId, exctableId, rateDate);
                // Without a rate the row is skipped entirely, keeping its old range and amounts. A
                // currency change made above has already been applied.
                if (rateInfo == null) {
                    continue;
                }
                // A direct rate divides with 2 decimals and an indirect rate multiplies without
                // rounding. Example: previous salary 710 at direct rate 7.1 gives 100.00.
                preSalary = Boolean.TRUE.equals(rateInfo.getQuoteType())
                    ? preSalary.divide(rateInfo.getExchangeRate(), 2, RoundingMode.HALF_UP)
                    : preSalary.multiply(rateInfo.getExchangeRate());
                setIfExists(row, "dy_exratevalue", rateInfo.getExchangeRate());
                setIfExists(row, "dy_quotetype", rateInfo.getQuoteType());
            }
            calcAdjRow(row, preSalary);
        }
        syncAdjApprPerson(bill);
    }

    private static void calcAdjRow(DynamicObject row, BigDecimal preSalary) {
        // Which fields are inputs depends on the calculation type: the range for ratio, the
        // adjustment amount for amount, otherwise the resulting amount.
        CalcType calcType = CalcType.getByCode(row.getString("dy_calctype"));
        BigDecimal range = row.getBigDecimal("dy_actualrange");
        BigDecimal actualAmount = row.getBigDecimal("dy_actualamount");
        BigDecimal amount = row.getBigDecimal("dy_amount");
        // Ratio mode: the adjustment amount comes from the range, and the suggested min and max
        // amounts are recomputed from their ranges.
        if (CalcType.RATIO == calcType && range != null) {
            actualAmount = SalaryStdCalculateHelper.calcAmountWithRange(preSalary, range);
            amount = preSalary.add(actualAmount);
            setIfExists(row, "dy_suggestminamount", SalaryStdCalculateHelper.calcAmountWithRange(preSalary,
                row.getBigDecimal("dy_suggestminrange")));
            setIfExists(row, "dy_suggestmaxamount", SalaryStdCalculateHelper.calcAmountWithRange(preSalary,
                row.getBigDecimal("dy_suggestmaxrange")));
        } else if (CalcType.AMOUNT == calcType && actualAmount != null) {
            // Amount mode mirrors the ratio branch: the range and the suggested ranges are derived
            // from the amounts.
            range = SalaryStdCalculateHelper.calcRangeWithAmount(preSalary, actualAmount);
            amount = preSalary.add(actualAmount);
            setIfExists(row, "dy_suggestminrange", SalaryStdCalculateHelper.calcRangeWithAmount(preSalary,
                row.getBigDecimal("dy_suggestminamount")));
            setIfExists(row, "dy_suggestmaxrange", SalaryStdCalculateHelper.calcRangeWithAmount(preSalary,
                row.getBigDecimal("dy_suggestmaxamount")));
        } else if (amount != null) {
            actualAmount = amount.subtract(preSalary);
            range = SalaryStdCalculateHelper.calcRangeWithAmount(preSalary, actualAmount);
        }
        setIfExists(row, "dy_actualrange", range);
        setIfExists(row, "dy_actualamount", actualAmount);
        setIfExists(row, "dy_amount", amount);
    }

    /**
     * 单据默认计算方式变化：各明细改用单据的计算方式，再按新的计算方式重算
     */
    public static void updateEntryRowIfCalTypeChange(DynamicObject bill, EntityType entryType, String attributionType,
        IDataModel model) {
        String calType = bill.getString("caltype");
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY_KEY)) {
            // Overwrites every row's calculation type, including rows changed individually, before
            // the whole entry is recalculated.
            setIfExists(row, "dy_calctype", calType);
        }
        calcAdjRangeAndAmount(bill, entryType, null);
    }

    /**
     * 把单据的明细写回定调薪人员并保存
     */
    private static void syncAdjApprPerson(DynamicObject bill) {
        AdjApprPerQueryParam param = new AdjApprPerQueryParam();
        param.setAdjApprBillIds(Arrays.asList(bill.getLong("id")));
        // Persons are reloaded by bill id, and the rows are passed as a new list.
        saveRowsToAdjApprPerson(new ArrayList<>(bill.getDynamicObjectCollection(ENTRY_KEY)), param);
    }

    /**
     * 把明细行写回按查询参数取得的定调薪人员并保存
     */
    static void saveRowsToAdjApprPerson(List<DynamicObject> rows, AdjApprPerQueryParam param) {
        DynamicObject[] persons = getAdjApprPersonData("id,entryentity", param);
        // The converter maps the flat rows onto the loaded persons, and each result is then saved.
        saveAdjApprPerson(Arrays.asList(new DetailFlatStructureService().convertFlatStructureToPersonObj(rows, persons)));
    }

    private static void savePersonOrDelete(SWCDataServiceHelper personHelper, DynamicObject person) {
        // A person with no entries left is deleted by id instead of being saved empty.
        if (person.getDynamicObjectCollection("entryentity").isEmpty()) {
            personHelper.deleteByFilter(new QFilter[] {new QFilter("id", "=", person.getPkValue())});
        } else {
            personHelper.saveOne(person);
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int index = 0; index < rows.size(); index++) {
            // seq is 1-based and contiguous after any removal.
            rows.get(index).set("seq", index + 1);
        }
    }

    private static void setIfExists(DynamicObject row, String key, Object value) {
        // Dynamic columns depend on the configuration, so a missing column is skipped instead of
        // being set.
        if (row.getDataEntityType().getProperties().containsKey(key)) {
            row.set(key, value);
        }
    }
}
