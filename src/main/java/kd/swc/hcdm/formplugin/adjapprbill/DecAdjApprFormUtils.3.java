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
package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.swc.hcdm.business.adjapprbill.BillExRateManager;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.ExRateKey;
import kd.swc.hcdm.business.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.adjapprbill.enums.OverStandardTypeEnum;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryResult;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.constants.DecAdjApprConstants;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 调薪申请单服务类
 *
 */
public class DecAdjApprFormUtils {

  /**
   * Query parameters and results are logged as JSON so the inputs behind each row's outcome can be
   * traced.
   */
  private static final Log logger = LogFactory.getLog(DecAdjApprFormUtils.class);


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
          break;
        }
        // A null final amount, from a missing logic amount, currency or rate, is written too,
        // which clears the row's dy_amount.
        modelSetValueIfExist(model, "dy_amount", finalAmount, rowIndex);
      }
    }
  }
}
