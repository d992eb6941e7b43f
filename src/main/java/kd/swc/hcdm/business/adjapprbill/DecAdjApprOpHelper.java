/*
 * Fills in the derived fields of flat salary-adjustment detail rows before they are saved. The
 * public entry first gathers every row and batches two lookups: standard amounts by table, grade
 * and rank, and each file's latest prior record per item before its effective date. It then walks
 * the rows again to copy the results in. Rows with a recognised calculation type go through
 * calcAdjRow, which sets the pre-adjustment values and works out the range, the change and the new
 * amount. calcStdRatios runs last on every row, because it reads the amount and interval fields
 * the earlier steps wrote.
 */
package kd.swc.hcdm.business.adjapprbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.swc.hcdm.business.adjapplication.domain.adjfile.LastDecAdjSalaryParam;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;

/**
 * 定调薪申请单明细保存前的补充和计算（平铺结构的明细行：字段为定调薪人员及其分录的字段）
 */
public final class DecAdjApprOpHelper {

    /**
     * 由 Excel 导入调用
     */
    private static final String INVOKE_EXCEL_IMPORT = "excelImport";

    private DecAdjApprOpHelper() {
    }

    /**
     * 补充关联信息并计算金额：币种默认取薪酬标准表的币种；按薪酬标准表、薪等、薪档取标准金额和薪等区间；调薪（有调薪方式）的
     * 行取档案该项目在生效日期前最近一次定调薪的金额为调前金额，按调薪方式算出调幅、调薪金额和调后金额；定薪的行金额为空时
     * （Excel 导入）取标准金额；再算标准币种金额、薪酬比率和薪酬渗透率。
     *
     * @param flatRows   档案 id 到明细行，就地修改
     * @param invokeType 调用方，"excelImport" 为 Excel 导入
     */
    public static void supplyAndCalculateRelaInfo(Map<Long, List<DynamicObject>> flatRows, String invokeType) {
        // Flattens all files' rows into one list. A row's position in this list is the key that
        // ties it to its standard-amount result, so both loops below must walk this same list.
        List<DynamicObject> rows = new ArrayList<>(16);
        flatRows.values().forEach(rows::addAll);
        List<StdAmountQueryParam> params = new ArrayList<>(rows.size());
        List<LastDecAdjSalaryParam> lastParams = new ArrayList<>(rows.size());
        for (int index = 0; index < rows.size(); index++) {
            DynamicObject row = rows.get(index);
            long itemId = row.getLong("standarditem.id");
            // Only rows with both a standard table and a grade are looked up; a rank id of 0 is
            // passed through as it is.
            if (row.getLong("salarystd.id") != 0L && row.getLong("grade.id") != 0L) {
                StdAmountQueryParam param = new StdAmountQueryParam();
                param.setUnionId(String.valueOf(index));
                param.setStdTabId(row.getLong("salarystd.id"));
                param.setItemId(itemId);
                param.setGradeId(row.getLong("grade.id"));
                param.setRankId(row.getLong("rank.id"));
                params.add(param);
            }
            // A row whose calctype code maps to a CalcType is an adjustment, and it needs the
            // latest prior record for its file and item as of salbsed.
            if (CalcType.getByCode(row.getString("calctype")) != null) {
                lastParams.add(new LastDecAdjSalaryParam(row.getLong("adjfile.id"), itemId, row.getDate("salbsed")));
            }
        }
        Map<String, StdAmountAndSalaryCountQueryResult> stdAmounts = new HashMap<>(params.size());
        new SalaryStdApplicationService().queryAmountAndSalaryCount(params)
            .forEach(result -> stdAmounts.put(result.getUnionId(), result));
        // Skips the service call when no row is an adjustment. The result is keyed by file id,
        // then by standard item id.
        Map<Long, Map<Long, DynamicObject>> lastRecords = lastParams.isEmpty() ? new HashMap<>(0)
            : DomainFactory.getInstance(AdjFileApplicationService.class)
                .getLastDecAdjSalary("id,salaryadjfile,standarditem,bsed,amount,currency,salarystd,grade,rank,frequency", lastParams);
        for (int index = 0; index < rows.size(); index++) {
            DynamicObject row = rows.get(index);
            DynamicObject std = row.getDynamicObject("salarystd");
            // The currency is defaulted only when unset, and before calcStdRatios, which compares
            // it with the table's currency.
            if (row.get("currency") == null && std != null) {
                row.set("currency", std.get("currency"));
            }
            StdAmountAndSalaryCountQueryResult stdAmount = stdAmounts.get(String.valueOf(index));
            if (stdAmount != null) {
                // stdamount is written before calcAdjRow so that the fallback branch there can
                // read it.
                row.set("stdamount", stdAmount.getAmount());
                row.set("intervalmin", stdAmount.getGradeMinAmount());
                row.set("intervalmax", stdAmount.getGradeMaxAmount());
                row.set("stdmiddlevalue", stdAmount.getGradeMiddleAmount());
            }
            CalcType calcType = CalcType.getByCode(row.getString("calctype"));
            if (calcType != null) {
                Map<Long, DynamicObject> fileRecords = lastRecords.get(row.getLong("adjfile.id"));
                // A missing file or item entry passes null, and calcAdjRow then leaves the row
                // unchanged.
                calcAdjRow(row, calcType, fileRecords == null ? null : fileRecords.get(row.getLong("standarditem.id")));
            } else if (row.getBigDecimal("amount") == null && stdAmount != null && INVOKE_EXCEL_IMPORT.equals(invokeType)) {
                row.set("amount", stdAmount.getAmount());
            }
            calcStdRatios(row, std);
        }
    }

    /**
     * 调薪：调前取最近一次定调薪记录，按调薪方式算调幅、调薪金额和调后金额
     */
    private static void calcAdjRow(DynamicObject row, CalcType calcType, DynamicObject lastRecord) {
        // With no prior record, the row keeps whatever pre-values and amounts it already had.
        if (lastRecord == null) {
            return;
        }
        BigDecimal preSalary = lastRecord.getBigDecimal("amount");
        row.set("presalary", preSalary);
        row.set("precurrency", lastRecord.get("currency"));
        row.set("presalarystd", lastRecord.get("salarystd"));
        row.set("pregrade", lastRecord.get("grade"));
        row.set("prerank", lastRecord.get("rank"));
        row.set("prefrequency", lastRecord.get("frequency"));
        // The pre-fields are still copied when the prior amount is null, but nothing is computed
        // from it.
        if (preSalary == null) {
            return;
        }
        BigDecimal range = row.getBigDecimal("actualrange");
        BigDecimal actualAmount = row.getBigDecimal("actualamount");
        BigDecimal amount = row.getBigDecimal("amount");
        // The entered range wins for RATIO and the entered change wins for AMOUNT; e.g. AMOUNT
        // with prior 10000 and change 500 gives amount 10500 and a range derived from the two.
        if (CalcType.RATIO == calcType && range != null) {
            actualAmount = SalaryStdCalculateHelper.calcAmountWithRange(preSalary, range);
            amount = preSalary.add(actualAmount);
        } else if (CalcType.AMOUNT == calcType && actualAmount != null) {
            range = SalaryStdCalculateHelper.calcRangeWithAmount(preSalary, actualAmount);
            amount = preSalary.add(actualAmount);
        } else {
            // Any other case, including RATIO or AMOUNT without its input, derives the change and
            // range from the new amount, falling back to the standard amount; e.g. amount 12000
            // over a prior 10000 gives a change of 2000.
            if (amount == null) {
                amount = row.getBigDecimal("stdamount");
            }
            actualAmount = amount == null ? null : amount.subtract(preSalary);
            range = SalaryStdCalculateHelper.calcRangeWithAmount(preSalary, actualAmount);
        }
        // All three fields are written in every branch, so the fallback replaces any range or
        // change that was entered.
        row.set("actualrange", range);
        row.set("actualamount", actualAmount);
        row.set("amount", amount);
    }

    /**
     * 标准币种金额（明细币种与标准表币种相同时即金额）、薪酬比率、薪酬渗透率
     */
    private static void calcStdRatios(DynamicObject row, DynamicObject std) {
        BigDecimal amount = row.getBigDecimal("amount");
        // Nothing is set when there is no amount, no standard table, or the row's currency differs
        // from the table's. The standard-currency amount only equals the amount when the two
        // currencies match.
        if (amount == null || std == null || row.getLong("currency.id") != std.getLong("currency.id")) {
            return;
        }
        // With matching currencies, the standard-currency amount is the amount itself.
        row.set("amountlogic", amount);
        // A row without a coefficient uses 1.
        BigDecimal coefficient = row.getDynamicObject("coefficient") == null ? BigDecimal.ONE
            : row.getDynamicObject("coefficient").getBigDecimal("coefficientvalue");
        // The ratio is measured against the grade's middle value and the permeability against its
        // min and max interval, both scaled by the same coefficient.
        row.set("salarypercent", SalaryStdCalculateHelper.calcSalaryRatioNew(amount, row.getBigDecimal("stdmiddlevalue"),
            coefficient));
        row.set("salaryseeprate", SalaryStdCalculateHelper.calcSalaryPermeability(amount, row.getBigDecimal("intervalmin"),
            row.getBigDecimal("intervalmax"), coefficient));
    }
}
