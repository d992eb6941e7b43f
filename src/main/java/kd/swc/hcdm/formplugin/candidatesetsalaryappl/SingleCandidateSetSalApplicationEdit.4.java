/*
 * Form plugin for a single candidate's salary-setting application: it narrows F7 pickers and
 * recalculates salary-record rows when their fields change. The picker filters read the country
 * header field, the first "candsetsalperson" row (salary structure and scheme version), and the
 * scheme version matched on each "persetsalrec" row. Change handlers read the row's grade-rank
 * relation JSON ("salarel") and a per-standard map of rank-enabled flags. They then query
 * SalaryStdApplicationService for standard amounts and over-standard types and write back the
 * amount, the over-standard type, the percent and the penetration rate. Every lookup assumes the
 * first person row exists and has a salary structure.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryResult;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;

import org.apache.commons.collections4.MapUtils;

/**
 * Used both as the edit plugin for the form and as the listener for F7 selection and entry-grid
 * binding events.
 */
public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener, EntryGridBindDataListener {

    /**
     * Logs the inputs and outputs of every service call made below, which is the main trace when a
     * computed value looks wrong.
     */
    private static final Log LOGGER = LogFactory.getLog(SingleCandidateSetSalApplicationEdit.class);

    /**
     * 频率类别过滤
     */
    private void beforeF7SelectFrequency(BeforeF7SelectEvent evt) {
        // 校验薪酬管理属地
        DynamicObject countryDy = this.getModel().getDataEntity().getDynamicObject("country");
        // Without a country the filter below could not be built, so the picker is cancelled
        // instead of opening unfiltered.
        if (Objects.isNull(countryDy)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择薪酬管理属地。", "SingleCandidateSetSalApplicationEdit_7", "swc-hcdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        long countryDyId = countryDy.getLong("id");
        // 获取薪资结构过滤参数对象
        ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
        // 过滤频率类别
        QFilter countryFilter = new QFilter("country.id", "=", countryDyId);
        // The OR keeps any record whose areatype is "1" visible whatever its country, so the list
        // is the selected country's entries plus those.
        countryFilter.or(new QFilter("areatype", "=", "1"));
        showSalaryStructureParam.getListFilterParameter().setFilter(countryFilter);
    }


    /**
     * 首次自动将匹配结果上的薪档、货币、工资频率、薪档折算、薪档渗透率、超标类型上带出.
     */
    private void setCurrencyAndFrequency(Map<Long, Map<Long, SalaryStdMatchResultNew>>
                                                 matchResultMap) {
        // Passing null as the row argument of setCurrencyAndFrequencyForRow is how this initial
        // fill differs from a per-row call.
        setCurrencyAndFrequencyForRow(null, matchResultMap);
    }

    /**
     * 薪酬项目F7带出薪酬结构以下节点
     */
    private void beforeF7SelectStandardItem(BeforeF7SelectEvent evt) {
        // Row 0 is always the person row, which holds the applied salary structure and scheme
        // version that every item row is checked against.
        DynamicObject personDy = getModel().getEntryRowEntity("candsetsalperson", 0);
        DynamicObject salaryStructureDy = personDy.getDynamicObject("salarystructure");
        if (Objects.isNull(salaryStructureDy)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择薪酬结构。", "SingleCandidateSetSalApplicationEdit_8", "swc-hcdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        DynamicObject stdScmBoidDyn = personDy.getDynamicObject("stdscmvid");
        if (Objects.isNull(stdScmBoidDyn)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择薪酬体系。", "SingleCandidateSetSalApplicationEdit_40", "swc-hcdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        // 薪酬体系分录中薪酬项目标准
        DynamicObjectCollection entryFromView = this.getModel().getEntryEntity("persetsalrec");
        // The event row indexes "persetsalrec", so the matched scheme version is taken from the
        // item row being edited, not from the person row.
        int row = evt.getRow();
        DynamicObject itemEntryDyn = entryFromView.get(row);

        // This set ends up as the exact "id in" filter. If the row has no matched scheme version
        // it stays empty, and the picker is filtered by an empty id set.
        Set<Long> standardItemIdsFromDB = Sets.newHashSetWithExpectedSize(16);
        // 取匹配结果中与申请薪酬结构对应的薪酬项目
        DynamicObject stdScmVDyn = itemEntryDyn.getDynamicObject("matchedstdscmv");
        if (stdScmVDyn != null) {
            Long applyStructId = salaryStructureDy.getLong("id");
            DynamicObjectCollection stdScmItems = stdScmVDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject stdScmItem : stdScmItems) {
                Long itemStructId = stdScmItem.getLong("salstructurent.id");
                // Only the matched scheme entries under the same salary structure as the
                // application are offered. For example, with structure 5 applied, entries for
                // structure 6 are skipped.
                if (applyStructId.equals(itemStructId)) {
                    standardItemIdsFromDB.add(stdScmItem.getLong("standarditem.id"));
                }
            }
            // 但是如果当前分录行的薪酬项目行有值，则过滤掉。
            Set<Long> standardItemIdsFromView = entryFromView.stream().map(dy -> dy.getLong("standarditem.id")).collect(Collectors.toSet());
            // Removes items already chosen on any row, including this row's own current item. The
            // same item therefore cannot be picked twice, and re-picking the current value is not
            // offered.
            standardItemIdsFromDB.removeAll(standardItemIdsFromView);
        }
        // 获取薪资结构过滤参数对象
        ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
        showSalaryStructureParam.getListFilterParameter().setFilter(new QFilter("id", "in", standardItemIdsFromDB));
    }

    /**
     * 波动等字段变化后重新计算薪档折算、薪档渗透率和超标类型，并锁定分录的部分列。
     *
     * @param args 在系统中数据发生变更时触发的事件
     */
    private void calculateValues(PropertyChangedArgs args) {
        // 变更事件数据
        ChangeData[] changeData = args.getChangeSet();
        // 变更事件当前行数据
        DynamicObject currentRow = changeData[0].getDataEntity();
        // 变更事件当前行序号
        int rowIndex = changeData[0].getRowIndex();
        // 新值为空时清空超标类型
        if (changeData[0].getNewValue() == null) {
            // A cleared field makes any previous over-standard verdict meaningless, so the type is
            // blanked before the early returns below can skip the recalculation.
            this.getModel().setValue("overstandardtype", null, rowIndex);
        }

        String salaryToGradeAndRankRel = currentRow.getString("salarel");
        // With no grade-rank relation there is nothing to match a grade or rank against, so no
        // amounts are recomputed.
        if (Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
            return;
        }

        long salaryStdId = currentRow.getLong("salarystd.id");
        long standardItemId = currentRow.getLong("standarditem.id");
        // 薪酬标准id -> 薪酬项目id -> 是否启用薪级
        Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag = getUseRankMap();
        Map<Long, Boolean> flagMap = salaryItemUseRankFlag.get(salaryStdId);
        // The map is keyed by salary standard id, then item id. A standard missing from it stops
        // the handler silently, with only a log line.
        if (CollectionUtils.isEmpty(flagMap)) {
            LOGGER.info("invoke calculateValues flagMap is null");
            return;
        }
        Boolean useRank = flagMap.get(standardItemId);
        // The changed property's name is passed on as the source. That callee recomputes the
        // amount only when the source is "grade" or "rank"; for other fields it keeps the row's
        // current amount.
        getRatioPermeabilityOverStandardTypeAndSet(rowIndex, currentRow, useRank, args.getProperty().getName());
        // 只要人员分录有值了，就把固定的一些列锁住
        this.lockItemEntrySomeColumn();
    }

    /**
     * 根据波动关系和匹配原则重新取薪等和薪级。
     */
    private Pair<Long, Long> getNewGradeAndRankInfoByReMatch(DynamicObject currentRow) {
        // 薪酬标准id
        final long salaryStdId = currentRow.getLong("salarystd.id");
        // Requires the row's matched scheme version to be non-null, because its entries are read
        // before the relation check below.
        long standardItemId = currentRow.getLong("standarditem.id");
        DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
        DynamicObject stdScmVidDy = currentRow.getDynamicObject("matchedstdscmv");
        DynamicObject salaryStructureDy = personDys.get(0).getDynamicObject("salarystructure");
        DynamicObjectCollection entryEntity = stdScmVidDy.getDynamicObjectCollection("entryentity");
        String matchStrategy = null;
        for (DynamicObject entry : entryEntity) {
            if (entry.getLong("salstructurent.id") == salaryStructureDy.getLong("id")
                    && entry.getLong("standarditem.id") == standardItemId) {
                // When several entries share the structure and item, the last one in entry order
                // decides the strategy. If none match, null is passed on to the service.
                matchStrategy = entry.getString("matchstrategy");
            }
        }
        String salaRel = currentRow.getString("salarel");
        if (Strings.isNullOrEmpty(salaRel)) {
            return new Pair<>(null, null);
        }
        // OrderedField keeps the JSON keys in their original order, so the service sees the grade
        // keys as stored when choosing the minimum or maximum.
        Map<Long, List<Long>> rangeData = JSON.parseObject(salaRel, new TypeReference<Map<Long, List<Long>>>() {
        }, Feature.OrderedField);

        Pair<Long, Long> minOrMaxGradeAndRankIdFromRel = DomainFactory.getInstance(SalaryStdApplicationService.class)
                .getMinOrMaxGradeAndRankIdFromRel(rangeData, salaryStdId, matchStrategy);
        // The result can hold null grade or rank ids; callers map a null to 0.
        LOGGER.info("invoke getMinOrMaxGradeAndRankIdFromRel rangeData = [{}], salaryStdId = [{}], matchStrategy = [{}], result = [{}]",
                rangeData, salaryStdId, matchStrategy, minOrMaxGradeAndRankIdFromRel);
        return minOrMaxGradeAndRankIdFromRel;
    }

    /**
     * 设置超标类型，薪档折算，薪档渗透
     */
    private void setOverStandardTypeAndSalPerAndSalSep(DynamicObject currentRow, BigDecimal amount,
                                                       BigDecimal salaryRatio, BigDecimal salaryPermeability) {
        DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
        long stdScmVid = currentRow.getLong("matchedstdscmv.id");
        // The structure id comes from the first person row, not from the item row, matching how
        // the picker filter works.
        long salaryStructureId = personDys.get(0).getLong("salarystructure.id");
        DynamicObject coefficientDy = currentRow.getDynamicObject("coefficient");
        // 匹配结果信息map
        Map<String, Map<String, String>> stdScmInfoMap = getStdScmInfoMap(stdScmVid);
        long standardItemId = currentRow.getLong("standarditem.id");
        String stdScmIdStr = String.valueOf(stdScmVid);
        String salStructureIdStr = String.valueOf(salaryStructureId);
        String standardItemIdStr = String.valueOf(standardItemId);
        // 薪酬体系版本id+薪酬结构id+薪酬项目id的复合key
        String complexKey = String.join("-", stdScmIdStr, salStructureIdStr, standardItemIdStr);
        Map<String, String> stdScmInfo = stdScmInfoMap.get(complexKey);
        // No info for this combination leaves the over-standard type, percent and penetration rate
        // unchanged on the row.
        if (MapUtils.isEmpty(stdScmInfo)) {
            LOGGER.info("setOverStandardTypeAndSalPerAndSalSep can not find stdscminfo from stdScmInfoMap, complexKey is [{}]", complexKey);
            return;
        }
        // 匹配结果超标控制
        String excessControl = stdScmInfo.get("excesscontrol");
        if (!Strings.isNullOrEmpty(excessControl)) {
            StdOverStandardQueryParam stdOverStandardQueryParam = new StdOverStandardQueryParam();
            // Zero stands for "no coefficient" when the row has none.
            stdOverStandardQueryParam.setCoefficientId(coefficientDy != null ? coefficientDy.getLong("id") : 0);
            Map<Long, List<Long>> rangeData = JSON.parseObject(currentRow.getString("salarel"), new TypeReference<Map<Long, List<Long>>>() {
            }, Feature.OrderedField);
            stdOverStandardQueryParam.setPersonRange(rangeData);
            stdOverStandardQueryParam.setTabId(currentRow.getLong("salarystd.id"));
            stdOverStandardQueryParam.setItemId(currentRow.getLong("standarditem.id"));
            // The item id doubles as the union id, so the single result can be found again by that
            // id in the map built below.
            stdOverStandardQueryParam.setUnionId(Long.toString(currentRow.getLong("standarditem.id")));
            stdOverStandardQueryParam.setAmount(amount);
            stdOverStandardQueryParam.setRateInfo(null);
            List<StdOverStandardQueryParam> params = new ArrayList<>(10);
            params.add(stdOverStandardQueryParam);
            LOGGER.info("before invoke SalaryStdApplicationService params is [{}]", JSON.toJSONString(params));
            List<StdOverStandardQueryResult> overStandardQueryResults = DomainFactory.getInstance(SalaryStdApplicationService.class).getOverStandardType(params);

            LOGGER.info("after invoke SalaryStdApplicationService overStandardQueryResults is [{}]", JSON.toJSONString(overStandardQueryResults));
            // Collectors.toMap throws IllegalStateException if two results share a union id. With
            // one parameter sent, one result per id is expected.
            Map<String, StdOverStandardQueryResult> stdOverStandardQueryResultMap = overStandardQueryResults.stream().collect(Collectors.toMap(StdOverStandardQueryResult::getUnionId, Function.identity()));
            StdOverStandardQueryResult stdOverStandardQueryResult = stdOverStandardQueryResultMap.get(Long.toString(currentRow.getLong("standarditem.id")));
            if (stdOverStandardQueryResult != null) {
                String overStandardType = stdOverStandardQueryResult.getOverStandardTypeEnum().getCode();
                // The row's seq is 1-based while setValue takes a 0-based row index, hence the -1
                // here and below.
                this.getModel().setValue("overstandardtype", overStandardType, currentRow.getInt("seq") - 1);
            }
        } else {
            // Without excess control configured on the matched scheme entry, any previous
            // over-standard type is cleared.
            this.getModel().setValue("overstandardtype", null, currentRow.getInt("seq") - 1);
        }
        // 匹配结果是否匹配薪等薪级
        String isMatchGradeRank = stdScmInfo.get("ismatchgraderank");
        // 匹配原则
        String matchStrategy = stdScmInfo.get("matchstrategy");
        // Percent and penetration are kept when grade-rank matching is on (any non-empty value
        // other than NO) or a match strategy exists; otherwise both are cleared.
        if ((!Strings.isNullOrEmpty(isMatchGradeRank) && !YesOrNoEnum.NO.getCode().equals(isMatchGradeRank))
                || !Strings.isNullOrEmpty(matchStrategy)) {
            // 匹配薪等薪级且薪档为空时，薪档折算与薪档渗透率置空
            long gradeId = currentRow.getLong("grade.id");
            // The row's own grade is read here, not a grade re-derived by the caller. With
            // matching flag "1" and no grade on the row, both values are cleared even though they
            // were computed.
            if (gradeId == 0L && "1".equals(isMatchGradeRank)) {
                this.getModel().setValue("salarypercent", null, currentRow.getInt("seq") - 1);
                this.getModel().setValue("salaryseeprate", null, currentRow.getInt("seq") - 1);
            } else {
                this.getModel().setValue("salarypercent", salaryRatio, currentRow.getInt("seq") - 1);
                this.getModel().setValue("salaryseeprate", salaryPermeability, currentRow.getInt("seq") - 1);
            }
        } else {
            this.getModel().setValue("salarypercent", null, currentRow.getInt("seq") - 1);
            this.getModel().setValue("salaryseeprate", null, currentRow.getInt("seq") - 1);
        }
    }

    /**
     * 根据匹配结果获取超标类型、薪档折算、薪档渗透
     */
    private void getRatioPermeabilityOverStandardTypeAndSet(int rowIndex, DynamicObject currentRow, Boolean useRank,
                                                            String source) {
        // 薪酬标准
        long salaryStdId = currentRow.getLong("salarystd.id");
        // 薪酬项目
        long standardItemId = currentRow.getLong("standarditem.id");
        // A grade or rank id of 0 means the row has no grade or rank selected.
        long gradeId = currentRow.getLong("grade.id");
        long rankId = currentRow.getLong("rank.id");
        // 薪档为空时根据波动关系重新取薪等和薪级
        if (gradeId == 0L) {
            Pair<Long, Long> newGradeAndRankInfo = getNewGradeAndRankInfoByReMatch(currentRow);
            // The re-derived grade and rank are used only for the amount query below and are never
            // written back to the row.
            gradeId = newGradeAndRankInfo.getKey() == null ? 0L : newGradeAndRankInfo.getKey();
            // 未启用薪级时薪级置为0
            if (!useRank) {
                // Unboxes useRank, so the caller must supply a non-null flag whenever the grade is
                // empty.
                rankId = 0L;
            } else {
                rankId = newGradeAndRankInfo.getValue() == null ? 0L : newGradeAndRankInfo.getValue();
            }
        }
        // 查询固定薪酬的参数
        StdAmountQueryParam stdAmountQueryParam = new StdAmountQueryParam();
        stdAmountQueryParam.setStdTabId(salaryStdId);
        stdAmountQueryParam.setItemId(standardItemId);
        stdAmountQueryParam.setGradeId(gradeId);
        stdAmountQueryParam.setRankId(rankId);
        // The union id joins standard, item, grade and rank ids, e.g. "10_20_30_0" for rank-less
        // grade 30.
        String unionId = String.format("%s_%s_%s_%s"
                , currentRow.getLong("salarystd.id")
                , currentRow.getLong("standarditem.id")
                , gradeId
                , rankId);
        stdAmountQueryParam.setUnionId(unionId);
        LOGGER.info("thread is [{}], stdAmountQueryParam is [{}]", Thread.currentThread().getName(), SerializationUtils.toJsonString(stdAmountQueryParam));

        SalaryStdApplicationService salaryStdApplicationService = DomainFactory.getInstance(SalaryStdApplicationService.class);
        List<StdAmountAndSalaryCountQueryResult> salaryStdAmount = salaryStdApplicationService.queryAmountAndSalaryCount(Lists.newArrayList(stdAmountQueryParam));
        StdAmountAndSalaryCountQueryResult stdAmountAndSalaryCountQueryResult = null;
        // An empty service answer becomes a blank result, so the minimum, maximum, middle and
        // amount below all fall back to zero.
        if (CollectionUtils.isEmpty(salaryStdAmount)) {
            stdAmountAndSalaryCountQueryResult = new StdAmountAndSalaryCountQueryResult();
            LOGGER.info("salaryStdAmount is null or size = 0");
        } else {
            stdAmountAndSalaryCountQueryResult = salaryStdAmount.get(0);
            LOGGER.info("salaryStdAmount is [{}]", SerializationUtils.toJsonString(stdAmountAndSalaryCountQueryResult));
        }

        // 下限、上限、中点信息
        BigDecimal intervalMin = stdAmountAndSalaryCountQueryResult.getGradeMinAmount() == null ? BigDecimal.ZERO : stdAmountAndSalaryCountQueryResult.getGradeMinAmount();
        BigDecimal intervalMax = stdAmountAndSalaryCountQueryResult.getGradeMaxAmount() == null ? BigDecimal.ZERO : stdAmountAndSalaryCountQueryResult.getGradeMaxAmount();
        BigDecimal intervalMiddle = stdAmountAndSalaryCountQueryResult.getGradeMiddleAmount() == null ? BigDecimal.ZERO : stdAmountAndSalaryCountQueryResult.getGradeMiddleAmount();
        // 波动
        BigDecimal coefficientValue = BigDecimal.ONE;
        DynamicObject coefficientDy = currentRow.getDynamicObject("coefficient");
        if (Objects.nonNull(coefficientDy)) {
            coefficientValue = coefficientDy.getBigDecimal("coefficientvalue");
        }
        // 币种精度
        DynamicObject currency = CandidateSetSalApplyHelper.getCurrency(currentRow.getLong("currency.id"));
        // Rounding scale for the amount: the currency's amtprecision, or 2 when the currency
        // cannot be loaded.
        int amtPrecision = currency != null ? currency.getInt("amtprecision") : 2;
        LOGGER.info("amtPrecision is [{}]", amtPrecision);
        // 固定薪酬
        BigDecimal amount;
        // 来自offer且已有固定薪酬时保留原值，否则按标准金额乘波动重新计算
        boolean isFromOffer = currentRow.getBoolean("isfromoffer");
        // Only a grade or rank change recalculates the amount; for any other source the amount
        // already on the row is used as entered.
        if (!("grade".equals(source) || "rank".equals(source))) {
            amount = currentRow.getBigDecimal("amount");
        } else {
            // Rows flagged isfromoffer that already carry an amount keep it, so a grade change
            // does not overwrite it.
            if (isFromOffer && currentRow.getBigDecimal("amount") != null) {
                amount = currentRow.getBigDecimal("amount");
            } else {
                amount = stdAmountAndSalaryCountQueryResult.getAmount() == null ? BigDecimal.ZERO : stdAmountAndSalaryCountQueryResult.getAmount();
                // Standard amount × coefficient, rounded half-up. For example, 8000 × 1.05 with
                // precision 2 gives 8400.00.
                BigDecimal finalAmount = coefficientValue.multiply(amount).setScale(amtPrecision, RoundingMode.HALF_UP);
                LOGGER.info("finalAmount is [{}]", finalAmount);
                amount = finalAmount;
                // The write sits between beginInit and endInit, so it is applied as model
                // initialization rather than a user edit. The cell is then refreshed explicitly
                // with updateView.
                this.getModel().beginInit();
                this.getModel().setValue("amount", finalAmount, rowIndex);
                this.getView().updateView("amount", rowIndex);
                this.getModel().endInit();
            }
        }
        // 薪档折算
        BigDecimal salaryRatio = SalaryStdCalculateHelper.calcSalaryRatioNew(amount, intervalMiddle, coefficientValue);
        // 薪档渗透率
        BigDecimal salaryPermeability = SalaryStdCalculateHelper.calcSalaryPermeability(amount, intervalMin, intervalMax, coefficientValue);
        // 设置超标类型，薪档折算，薪档渗透
        this.setOverStandardTypeAndSalPerAndSalSep(currentRow, amount, salaryRatio, salaryPermeability);

    }


    /**
     * 薪档变更后重新计算或清空相关字段。
     */
    private void setValueAfterChangeGrade(PropertyChangedArgs args) {
        // 变更事件数据
        ChangeData[] changeData = args.getChangeSet();
        // 变更事件当前行数据
        DynamicObject currentRow = changeData[0].getDataEntity();
        // 变更事件当前行序号
        int rowIndex = changeData[0].getRowIndex();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
        // 薪档为空时清空薪档折算与薪档渗透率
        if (Objects.isNull(newValue)) {
            // A cleared grade is handed to setGradeAndSalPerAndSalSepIfGradeIsNull, and no
            // recalculation happens.
            setGradeAndSalPerAndSalSepIfGradeIsNull(currentRow);
            return;
        }

        long standardItemId = currentRow.getLong("standarditem.id");
        // 匹配的薪等薪级关系
        String salaryToGradeAndRankRel = currentRow.getString("salarel");
        // A grade chosen on a row with no grade-rank relation is undone. The reset is done under
        // init so it is not handled as a new grade change.
        if (Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
            getModel().beginInit();
            this.getModel().setValue("grade", null, rowIndex);
            getModel().endInit();
            return;
        }

        long salaryStdId = currentRow.getLong("salarystd.id");
        // A row without a salary standard cannot be priced, so the new grade is kept as is.
        if (salaryStdId == 0L) {
            return;
        }
        // 薪酬标准id -> 薪酬项目id -> 是否启用薪级
        Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag = getUseRankMap();
        Map<Long, Boolean> flagMap = salaryItemUseRankFlag.get(salaryStdId);
        if (CollectionUtils.isEmpty(flagMap)) {
            LOGGER.info("invoke setValueAfterChangeGrade flagMap is null");
            return;
        }
        Boolean useRank = flagMap.get(standardItemId);
        // For items without ranks the values are recomputed straight away and the rank is forced
        // to 0, since no rank choice is pending. This unboxing also requires a non-null flag.
        if (!useRank) {
            getRatioPermeabilityOverStandardTypeAndSet(rowIndex, currentRow, useRank, args.getProperty().getName());
            getModel().beginInit();
            this.getModel().setValue("rank", Long.valueOf(0L), rowIndex);
            getModel().endInit();
        } else {
            // For rank-enabled items the results depend on the rank still to be chosen, so the
            // dependent fields are cleared and redrawn instead of recomputed.
            model.beginInit();
            // 启用薪级时清空定薪记录的部分字段并刷新界面
            this.clearSetSalaryRecordSomeValues(rowIndex);
            this.getView().updateView("rank", rowIndex);
            this.getView().updateView("overstandardtype", rowIndex);
            this.getView().updateView("salarypercent", rowIndex);
            this.getView().updateView("salaryseeprate", rowIndex);
            model.endInit();
        }
        // 只要人员分录有值了，就把固定的一些列锁住
        this.lockItemEntrySomeColumn();
    }

}
