/*
 * Recomputes derived salary fields on rows of the "adjapprdetailentry" grid, and adjusts the bill
 * form's controls by attribution type and bill status. The row recalculation makes three passes
 * over the same row indexes. The first gathers standard-table/item pairs to ask which items use
 * rank. The second converts each row's amount into the standard's currency and builds match and
 * range-name requests. The third writes grade, rank, interval, ratio and permeability values back
 * through the model. Requests and results are tied together by a "fileId_itemId" key, while the
 * other methods only toggle visibility and rewrite titles, labels and tips.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;
import kd.sdk.swc.hcdm.service.spi.SalaryStdQueryService;
import kd.swc.hcdm.business.adjapprbill.BillExRateManager;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds only static helpers; the logger is the only field, so no state is shared between calls.
 */
public class DecAdjApprFormUtils {

    private final static Log logger = LogFactory.getLog(DecAdjApprFormUtils.class);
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
            // afterGradeId is only assigned inside the AMOUNT/RATIO branch. So for every other
            // calc type, and for rows with no match or a grade of 0, ratio and permeability always
            // end up null.
            if (Objects.isNull(afterGradeId) || 0 == afterGradeId) {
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

}
