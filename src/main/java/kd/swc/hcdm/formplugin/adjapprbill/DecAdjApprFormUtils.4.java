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
package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.swc.hcdm.business.adjapplication.domain.adjfile.LastDecAdjSalaryParam;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.adjapprbill.BillExRateManager;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hsbp.common.util.SWCBaseUtils;

public class DecAdjApprFormUtils {

    private static final Log logger = LogFactory.getLog(DecAdjApprFormUtils.class);

    /**
     * Grid keys built through buildKey and grouped by calculation type: the ratio range keys here,
     * the amount keys next, and grade and rank in enableFields. setFieldEnableWithCalcType enables
     * one group per row and disables the others.
     */
    public static final List<String> ratioEnableFields = Lists.newArrayList(DecAdjApprCreateGridHelper.buildKey("suggestminrange"),
            DecAdjApprCreateGridHelper.buildKey("suggestmaxrange"), DecAdjApprCreateGridHelper.buildKey("actualrange"));
    public static final List<String> amountEnableFields = Lists.newArrayList(DecAdjApprCreateGridHelper.buildKey("suggestminamount"),
            DecAdjApprCreateGridHelper.buildKey("suggestmaxamount"), DecAdjApprCreateGridHelper.buildKey("actualamount"));
    public static final List<String> enableFields = Lists.newArrayList(DecAdjApprCreateGridHelper.buildKey("grade"),
            DecAdjApprCreateGridHelper.buildKey("rank"));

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

}
