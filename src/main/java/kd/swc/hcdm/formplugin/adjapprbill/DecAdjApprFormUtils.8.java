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
package kd.swc.hcdm.formplugin.adjapprbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.swc.hcdm.business.adjapprbill.BillExRateManager;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.ExRateKey;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.common.enums.CalcSceneType;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

public class DecAdjApprFormUtils {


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
}
